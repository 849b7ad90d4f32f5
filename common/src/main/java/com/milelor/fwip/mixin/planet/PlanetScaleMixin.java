package com.milelor.fwip.mixin.planet;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets an {@link AttributeInstance} that carries one of the planet's scale modifiers
 * ({@link PlanetGravity#SHRINK} / {@link PlanetGravity#CORE_SHRINK}) keep a value outside the attribute's
 * clamp, as long as that value is finite, positive and below {@code 1E30}. All other instances are unchanged.
 */
@Mixin(AttributeInstance.class)
abstract class PlanetScaleMixin {

    /**
     * Keyed by modifier id, so whether a planet modifier is present is a direct lookup.
     */
    @Shadow @Final private Map<Identifier, AttributeModifier> modifierById;

    @WrapOperation(method = "calculateValue",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/ai/attributes/Attribute;sanitizeValue(D)D"),
            require = 1)
    private double fwip$planetUnclamped(Attribute attribute, double value, Operation<Double> original) {
        // Vanilla's clamp is always computed, and it is the result for every case rejected below.
        double clamped = original.call(attribute, value);
        // Value already inside the clamp window ⇒ untouched.
        if (clamped == value) return clamped;
        // Only a planet scale may exceed the clamp; require sanity so a runaway stays capped.
        if (modifierById.get(PlanetGravity.SHRINK) == null
                && modifierById.get(PlanetGravity.CORE_SHRINK) == null) return clamped;
        // NaN, infinities, zero, negative values and anything at or above 1E30 fall back to the
        // clamped value.
        return (Double.isFinite(value) && value > 0 && value < 1.0E30) ? value : clamped;
    }
}
