package com.milelor.fwip.fabric.mixin;

import com.milelor.fwip.core.FwipCommon;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fabric call-outs for item use, which Fabric API has no events for: {@link FwipCommon#onItemUseStart}
 * may veto {@code startUsingItem}, and {@link FwipCommon#onItemUseFinish} hears of a completed use.
 * Server side only, as on the other loaders.
 */
@Mixin(LivingEntity.class)
abstract class LivingEntityUseItemMixin {

    /** A copy of the stack whose use is being completed, taken before the item changes it. */
    @Unique
    private @Nullable ItemStack fwip$finishing;

    @Inject(method = "startUsingItem", at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$onUseStart(InteractionHand hand, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self.level().isClientSide()) {
            return;
        }
        ItemStack stack = self.getItemInHand(hand);
        if (!stack.isEmpty() && !FwipCommon.onItemUseStart(self, stack, hand)) {
            ci.cancel();
        }
    }

    @Inject(method = "completeUsingItem", at = @At("HEAD"), require = 1)
    private void fwip$beforeUseFinish(CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        fwip$finishing = !self.level().isClientSide() && self.isUsingItem() ? self.getUseItem().copy() : null;
    }

    @Inject(method = "completeUsingItem", at = @At("RETURN"), require = 1)
    private void fwip$afterUseFinish(CallbackInfo ci) {
        ItemStack used = fwip$finishing;
        fwip$finishing = null;
        if (used != null) {
            FwipCommon.onItemUseFinish((LivingEntity) (Object) this, used);
        }
    }
}
