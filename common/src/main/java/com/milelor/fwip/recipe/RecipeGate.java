package com.milelor.fwip.recipe;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.item.DartAmmoItem;
import com.milelor.fwip.item.DartItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/**
 * Decides whether a custom dart recipe is available: the dart type must be enabled, and
 * barbed results require barbed darts to be enabled.
 */
final class RecipeGate {

    private RecipeGate() {
    }

    /**
     * Builds a fresh stack from the template on every call. Results that are not DartAmmoItem skip
     * the type check but still face the barbed check.
     */
    static boolean allows(ItemStackTemplate template) {
        ItemStack stack = template.create();
        if (stack.getItem() instanceof DartAmmoItem ammo && !DartBehaviors.isEnabled(ammo.dartType(stack))) {
            return false;
        }
        return !DartItem.isBarbed(stack) || CoreValues.General.ENABLE_BARBED.on();
    }
}
