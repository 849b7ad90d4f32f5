package com.milelor.fwip.mixin.giant;

import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveDart;
import com.milelor.fwip.entity.BigEntities;
import com.milelor.fwip.entity.BigEntityAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to ServerExplosion that computes explosion exposure for big entities.
 */
@Mixin(ServerExplosion.class)
abstract class ServerExplosionMixin {
    /**
     * For a big entity, the exposure to the blast is computed by
     * {@code BigEntities.seenPercent} with the ray count and reach from
     * {@link PerspectiveDart} instead of the vanilla sample points.
     */
    @Inject(method = "getSeenPercent", at = @At("HEAD"), cancellable = true, require = 1)
    private static void fwip$bigEntityExposure(
        final Vec3 center, final Entity entity, final CallbackInfoReturnable<Float> cir
    ) {
        // Only big entities take this path; all others keep the vanilla sample points. Ray count
        // and reach are read fresh on each call.
        if (BigEntityAccess.isBig(entity)) {
            cir.setReturnValue(BigEntities.seenPercent(
                center, entity, PerspectiveDart.explosionRays(), PerspectiveDart.explosionReach()
            ));
        }
    }
}
