// Stand-in for Minecraft's ModelFeatureRenderer: only what this mod calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.jspecify.annotations.Nullable;

/** Draws submitted models: poses each from its state, then (not rebuilt) writes its vertices. */
public class ModelFeatureRenderer {
    /** A block's breaking progress drawn over a model. */
    /** A block's breaking progress drawn over a model (drawing not rebuilt). */
    public static class CrumblingOverlay {
    }

    /** One submitted model with the state it is posed from and how it is drawn. */
    public record Submit<S>(PoseStack.Pose pose, Model<? super S> model, S state, RenderType renderType,
            int lightCoords, int overlayCoords, int tintedColor, @Nullable TextureAtlasSprite sprite,
            int outlineColor) {
    }

    public void render(Submit<?> submit) {
        this.prepareModel(submit);
    }

    private <S> void prepareModel(Submit<S> submit) {
        Model<? super S> model = submit.model();
        model.setupAnim(submit.state());
    }
}
