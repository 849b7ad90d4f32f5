// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Submits the first-person hands and held items: per hand its item, or for an empty main hand the bare arm of the
 * player's model; the hand-held placement of Minecraft's own is not rebuilt.
 */
public class FirstPersonHandsAndItemsRenderer {
    private final ModelPart playerModel;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public FirstPersonHandsAndItemsRenderer(EntityModelSet models) {
        this.playerModel = models.bakeLayer(ModelLayers.PLAYER);
    }

    public void submitHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector,
            PlayerRenderState playerState, FirstPersonHandsAndItemsRenderState state) {
        this.mainArm = state.mainArm;
        this.submitArmWithItem(partialTick, InteractionHand.MAIN_HAND, state.mainHandItem, poseStack, collector,
                state.lightCoords);
        this.submitArmWithItem(partialTick, InteractionHand.OFF_HAND, state.offHandItem, poseStack, collector,
                state.lightCoords);
    }

    private void submitArmWithItem(float partialTick, InteractionHand hand, ItemStack stack, PoseStack poseStack,
            SubmitNodeCollector collector, int lightCoords) {
        poseStack.pushPose();
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? this.mainArm : this.mainArm.getOpposite();
        if (stack.isEmpty()) {
            if (hand == InteractionHand.MAIN_HAND) this.submitPlayerArm(poseStack, collector, lightCoords, arm);
        } else {
            collector.submitItem(poseStack, stack, arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                    : ItemDisplayContext.FIRST_PERSON_LEFT_HAND, lightCoords, OverlayTexture.NO_OVERLAY, 0);
        }
        poseStack.popPose();
    }

    /** The bare arm of the player's model, in the default skin (the client's players have no other). */
    private void submitPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, HumanoidArm arm) {
        collector.submitModelPart(this.playerModel.getChild(arm == HumanoidArm.RIGHT ? "right_arm" : "left_arm"),
                poseStack, RenderTypes.entityTranslucent(PlayerSkin.DEFAULT.body().texturePath()), lightCoords,
                OverlayTexture.NO_OVERLAY, null);
    }
}
