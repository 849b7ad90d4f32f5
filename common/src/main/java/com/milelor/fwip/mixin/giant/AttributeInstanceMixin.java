package com.milelor.fwip.mixin.giant;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveSizes;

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
 * Lets the Perspective trick's amplified value escape the vanilla clamp.
 *
 * <p>{@link AttributeInstance} clamps its final value to the attribute's own
 * range. The mixin captures the clamped value inside {@code calculateValue}
 * and, only when the Perspective modifier is present, lets
 * {@link PerspectiveSizes#unbounded} decide the result. Every other instance
 * keeps the vanilla clamp.
 */
@Mixin(AttributeInstance.class)
abstract class AttributeInstanceMixin {
    /**
     * Live modifier map of this instance, keyed by modifier id. It is used only to test for the
     * Perspective modifier.
     */
    @Shadow
    @Final
    private Map<Identifier, AttributeModifier> modifierById;

    /**
     * Wraps the clamp in {@code calculateValue}. When the clamp changed nothing,
     * or no Perspective modifier is present, the vanilla clamped value is
     * returned.
     */
    @WrapOperation(
        method = "calculateValue",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/ai/attributes/Attribute;sanitizeValue(D)D"
        ),
        require = 1
    )
    private double fwip$perspectiveUnbounded(
        Attribute attribute, double value, Operation<Double> original
    ) {
        // The vanilla clamp runs first and its result is the default answer.
        double clamped = original.call(attribute, value);
        // The exact comparison hands on only values the clamp actually moved. An in-range value
        // keeps its vanilla result even with the Perspective modifier present. A NaN input always
        // counts as moved, since NaN never equals itself.
        if (clamped != value && modifierById.get(PerspectiveSizes.MODIFIER) != null) {
            // Both the raw and the clamped value are passed so unbounded can pick either.
            return PerspectiveSizes.unbounded(value, clamped);
        }
        return clamped;
    }
}
