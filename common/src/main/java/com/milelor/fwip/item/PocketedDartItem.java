/*
 * Pocket dart item that counts as pocket-type dart ammo whatever the stack holds. Its name names
 * the stored mob when the pocketed-mob component is present.
 */
package com.milelor.fwip.item;

import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipComponents;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;

/** A pocket dart that may carry a stored mob; its name shows the stored entity type. */
public class PocketedDartItem extends Item implements DartAmmoItem {

    public PocketedDartItem(final Properties properties) {
        super(properties);
    }

    @Override
    public DartType dartType(final ItemStack stack) {
        // Every stack reports the pocket type, so a dart with a stored mob and an empty one are
        // the same ammo.
        return DartTypes.POCKET;
    }

    @Override
    public Component getName(final ItemStack stack) {
        final TypedEntityData<EntityType<?>> pocketed = stack.get(FwipComponents.POCKETED_MOB.get());
        // With no stored mob the stack keeps the item's plain name.
        if (pocketed == null) {
            return super.getName(stack);
        }

        // The translation receives the entity type's description, so the name follows the player's
        // language.
        return Component.translatable("item.fwip.pocketed_dart.with", pocketed.type().getDescription());
    }
}
