/*
 * Makes entities that GravityDart reports as grounded move like walkers even when they would
 * normally fly. At the head of travelFlying, a grounded entity is sent to fluid or air travel
 * instead and the flying path is cancelled; other entities are untouched. Air travel, whether
 * reached that way or through vanilla, then runs GravityDart's hooks before and after it for
 * grounded entities.
 */
package com.milelor.fwip.mixin.movement1;

import com.milelor.fwip.dart.behavior.movement.GravityDart;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Grounded fliers travel like walkers: {@code travelFlying} is replaced by fluid or air travel,
 * and air travel is bracketed by GravityDart's grounded-travel hooks.
 */
@Mixin(LivingEntity.class)
public abstract class GravityTravelMixin {

    @Inject(method = "travelFlying(Lnet/minecraft/world/phys/Vec3;FFF)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void fwip$groundedFlierWalks(Vec3 input, float waterSpeed, float lavaSpeed,
                                         float airSpeed, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (!GravityDart.isGrounded(self)) {
            return;
        }
        // Choose fluid or air travel from the fluid at the entity's position.
        LivingEntityTravelInvoker inv = (LivingEntityTravelInvoker) self;
        if (inv.fwip$shouldTravelInFluid(self.level().getFluidState(self.blockPosition()))) {
            inv.fwip$travelInFluid(input);
        } else {
            inv.fwip$travelInAir(input);
        }
        // Cancelling skips the vanilla flying movement, so the walker step above is the only
        // travel applied this tick.
        ci.cancel();
    }

    @Inject(method = "travelInAir", at = @At("HEAD"), require = 1)
    private void fwip$groundedFlierNoLift(Vec3 input, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (GravityDart.isGrounded(self)) {
            GravityDart.beforeGroundedTravel(self);
        }
    }

    /**
     * TAIL runs after travelInAir has applied its own movement, so afterGroundedTravel sees the
     * result of that step.
     */
    @Inject(method = "travelInAir", at = @At("TAIL"), require = 1)
    private void fwip$groundedFlierFall(Vec3 input, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (GravityDart.isGrounded(self)) {
            GravityDart.afterGroundedTravel(self);
        }
    }
}
