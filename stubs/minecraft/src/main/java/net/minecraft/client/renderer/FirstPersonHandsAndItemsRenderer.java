// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: only what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Draws the first-person hands and held items: per hand, the bare arm or the item; drawing is not rebuilt. */
public class FirstPersonHandsAndItemsRenderer {
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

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
        }
        poseStack.popPose();
    }

    /** The bare arm; its model drawing is not rebuilt. */
    private void submitPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, HumanoidArm arm) {
    }
}
