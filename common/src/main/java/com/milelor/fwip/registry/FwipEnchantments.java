/*
 * Resource keys for the deep_breath and quick_breath enchantments, used to look them up in the
 * enchantment registry; the keys do not create the enchantments.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.Fwip;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

/** Enchantment resource keys. */
public final class FwipEnchantments {

    private FwipEnchantments() {}

    public static final ResourceKey<Enchantment> DEEP_BREATH = ResourceKey.create(Registries.ENCHANTMENT, Fwip.id("deep_breath"));
    public static final ResourceKey<Enchantment> QUICK_BREATH = ResourceKey.create(Registries.ENCHANTMENT, Fwip.id("quick_breath"));
}
