/*
 * Lets other code drive a living entity's own air or fluid travel step and ask whether a given
 * fluid state calls for fluid travel; GravityTravelMixin uses these to reroute grounded fliers.
 */
package com.milelor.fwip.mixin.movement1;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invokers for LivingEntity's air and fluid travel methods and its fluid-travel check.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityTravelInvoker {

    @Invoker("travelInAir")
    void fwip$travelInAir(Vec3 input);

    @Invoker("travelInFluid")
    void fwip$travelInFluid(Vec3 input);

    @Invoker("shouldTravelInFluid")
    boolean fwip$shouldTravelInFluid(FluidState fluidState);
}
