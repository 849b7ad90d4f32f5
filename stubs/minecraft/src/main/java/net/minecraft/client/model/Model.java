// Stand-in for Minecraft's Model: only what this mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

/** A tree of parts posed from a render state of type S. */
public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    protected Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final RenderType renderType(Identifier texture) {
        return this.renderType.apply(texture);
    }

    public final ModelPart root() {
        return this.root;
    }

    /** Puts every part back to its initial pose; subclasses then pose them from the state. */
    public void setupAnim(S state) {
        this.resetPose();
    }

    public final void resetPose() {
        this.resetPose(this.root);
    }

    private void resetPose(ModelPart part) {
        part.resetPose();
    }

    public final void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int lightCoords, int overlayCoords,
            int color) {
        this.root.render(poseStack, buffer, lightCoords, overlayCoords, color);
    }

    public static class Simple extends Model<Unit> {
        public Simple(ModelPart root, Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
