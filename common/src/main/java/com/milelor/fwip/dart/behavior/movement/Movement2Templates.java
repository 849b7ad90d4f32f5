package com.milelor.fwip.dart.behavior.movement;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Attribute-modifier bookkeeping for the movement darts' effects. */
final class Movement2Templates {
    /**
     * Static helpers only; never instantiated.
     */
    private Movement2Templates() {}

    /** Ensure the ADD_MULTIPLIED_TOTAL modifier with {@code id} on {@code effect} for
     *  {@code attr} has {@code amount}. Checks the existing value first and only re-adds
     *  when it differs; returns true if the modifier was (re)added. */
    static boolean template(MobEffect effect, Holder<Attribute> attr, Identifier id, double amount) {
        // NaN never equals any amount, so a missing modifier always gets added.
        double[] cur = {Double.NaN};
        // At amplifier 0 the created modifiers carry the template's own amount.
        effect.createModifiers(0, (attribute, modifier) -> {
            if (attribute.equals(attr) && modifier.id().equals(id)) cur[0] = modifier.amount();
        });
        // Exact double comparison. Only an identical amount counts as unchanged.
        if (cur[0] == amount) return false;
        effect.addAttributeModifier(attr, id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        return true;
    }

    /** Remove and re-add an effect's attribute modifiers on the entity, so changed values
     *  take hold on an effect that is still running. */
    static void reapply(LivingEntity e, Holder<MobEffect> effect, int amplifier) {
        // Removal must come first; adding first and then removing would strip the fresh modifiers.
        effect.value().removeAttributeModifiers(e.getAttributes());
        effect.value().addAttributeModifiers(e.getAttributes(), amplifier);
    }
}
