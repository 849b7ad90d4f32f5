package com.milelor.fwip.item;

import com.milelor.fwip.dart.DartType;

import net.minecraft.world.item.ItemStack;

/** Marks an item as dart ammunition without coupling discovery to one item class. */
public interface DartAmmoItem {

    /**
     * Whether the stack counts as ammo depends on this type being enabled in DartBehaviors.
     */
    DartType dartType(ItemStack stack);
}
