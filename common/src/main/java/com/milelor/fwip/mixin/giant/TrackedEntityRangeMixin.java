package com.milelor.fwip.mixin.giant;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.milelor.fwip.entity.BigEntities;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Adjusts the tracking range of entities while big entities exist.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
abstract class TrackedEntityRangeMixin {
    /**
     * The entity this tracker belongs to, handed to BigEntities with the vanilla range.
     */
    @Shadow
    @Final
    Entity entity;

    /** The range is only handed to {@link BigEntities} while a big entity exists. */
    @ModifyReturnValue(method = "getEffectiveRange", at = @At("RETURN"), require = 1)
    private int fwip$bigEntityRange(final int range) {
        // With no big entity, the vanilla range is returned unchanged and trackingRange is never
        // called.
        return BigEntities.any() ? BigEntities.trackingRange(this.entity, range) : range;
    }
}
