package com.milelor.fwip.mixin.elemental;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.milelor.fwip.dart.behavior.elemental.TrackingDart;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps a Tracking Dart's target and its waypoints streamed past their tracking range
 * ({@link TrackingDart#streamRange}).
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
abstract class TrackingRangeMixin {
    /** The entity this tracker belongs to. */
    @Shadow
    @Final
    Entity entity;

    @ModifyReturnValue(method = "getEffectiveRange", at = @At("RETURN"), require = 1)
    private int fwip$trackedRange(final int range) {
        return TrackingDart.streamRange(this.entity, range);
    }
}
