// Stand-in for Minecraft's ModelFeatureRenderer: only what this mod calls.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.jspecify.annotations.Nullable;

/** Draws submitted models: poses each from its state, then writes its vertices. */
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

    /** Poses the model from its state, then writes its vertices at the submitted pose into the buffer. */
    public void render(Submit<?> submit, VertexConsumer buffer) {
        this.prepareModel(submit);
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(submit.pose().pose());
        poseStack.last().normal().set(submit.pose().normal());
        submit.model().renderToBuffer(poseStack, buffer, submit.lightCoords(), submit.overlayCoords(),
                submit.tintedColor());
    }

    private <S> void prepareModel(Submit<S> submit) {
        Model<? super S> model = submit.model();
        model.setupAnim(submit.state());
    }
}
