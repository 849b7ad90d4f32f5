// Stand-in for Minecraft's PlayerItemInHandLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.HumanoidArm;

/** The items in a player-shaped body's hands, moved to each hand of the model. */
public class PlayerItemInHandLayer<S extends AvatarRenderState, M extends HumanoidModel<S>> extends RenderLayer<S, M> {
    public PlayerItemInHandLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot,
            float xRot) {
        for (HumanoidArm arm : HumanoidArm.values()) {
            var item = arm == HumanoidArm.RIGHT ? state.rightHandItemState : state.leftHandItemState;
            if (item.isEmpty()) continue;
            poseStack.pushPose();
            // The game then turns the pose and shifts it into the grip before drawing; this stub
            // draws at the hand's pivot.
            this.getParentModel().translateToHand(state, arm, poseStack);
            item.submit(poseStack, collector, lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            poseStack.popPose();
        }
    }
}
