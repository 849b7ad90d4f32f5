package com.milelor.fwip.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.llamalad7.mixinextras.sugar.Local;
import com.milelor.fwip.client.absurd.motion.DoorDashTakeover;
import com.milelor.fwip.client.render.ModelPoseHooks;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Joins the first-person hooks of {@link ModelPoseHooks}: the long-breath hold on the held item,
 * and the registered poses and light overrides of the empty arm; and the door dash's main hand.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class FirstPersonArmMixin {

    /**
     * Inside the hand's own push, so the hold and the door dash's reach, yank, let-go and dive
     * move only this hand.
     */
    @Inject(
            method = "submitArmWithItem",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;pushPose()V",
                    shift = At.Shift.AFTER, ordinal = 0),
            require = 1)
    private void fwip$longBreath(CallbackInfo ci, @Local(argsOnly = true) InteractionHand hand,
            @Local(argsOnly = true) ItemStack stack, @Local(argsOnly = true, ordinal = 0) float partialTick,
            @Local(argsOnly = true) PoseStack poseStack) {
        ModelPoseHooks.firstPersonLongBreath(hand, stack, partialTick, poseStack);
        DoorDashTakeover.firstPersonHand(hand, partialTick, poseStack);
    }

    /** Before the arm's own placement, so the poses pivot in the view's frame. */
    @Inject(method = "submitPlayerArm", at = @At("HEAD"), require = 1)
    private void fwip$emptyArm(CallbackInfo ci, @Local(argsOnly = true) HumanoidArm arm,
            @Local(argsOnly = true) PoseStack poseStack) {
        ModelPoseHooks.firstPersonEmptyArm(arm, poseStack);
    }

    /** The light is the method's only int argument. */
    @ModifyVariable(method = "submitPlayerArm", at = @At("HEAD"), argsOnly = true, require = 1)
    private int fwip$armLight(int lightCoords, @Local(argsOnly = true) HumanoidArm arm) {
        return ModelPoseHooks.firstPersonArmLight(arm, lightCoords);
    }
}
