package com.milelor.fwip.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.core.FwipCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.monster.Shulker;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hooks the shulker's teleport: calls the shared {@link FwipCommon#onEntityTeleport} seam and
 * suppresses the shift by returning no surface when the seam cancels it.
 */
@Mixin(Shulker.class)
abstract class ShulkerMixin {

    /**
     * Returning null here makes teleportSomewhere treat the candidate spot as having no surface,
     * which suppresses that attempt.
     */
    @WrapOperation(
            method = "teleportSomewhere()Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/monster/Shulker;findAttachableSurface(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/core/Direction;"),
            require = 1
    )
    private @Nullable Direction fwip$onShulkerTeleport(Shulker self, BlockPos target,
                                                       Operation<Direction> original) {
        // The vanilla search runs first, so the seam is only asked about spots that would really
        // be used.
        Direction face = original.call(self, target);
        if (face == null) {
            return null; // no valid surface already; nothing to suppress
        }
        // The seam gets the block's horizontal centre at its floor height; for example, target
        // (10, 64, -3) gives (10.5, 64, -2.5). Client side never consults the seam.
        if (!self.level().isClientSide()
                && !FwipCommon.onEntityTeleport(self, target.getX() + 0.5, target.getY(), target.getZ() + 0.5)) {
            return null;
        }
        return face;
    }
}
