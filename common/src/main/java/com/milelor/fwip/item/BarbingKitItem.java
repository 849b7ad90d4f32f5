package com.milelor.fwip.item;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The <b>Barbing Kit</b> — barbs a stack of darts in the inventory without a craft.
 *
 * <p>The kit works on a right-click inventory gesture:
 * <ul>
 *   <li>{@code overrideStackedOnOther} — the kit is the carried item and is right-clicked onto
 *       darts in a slot;
 *   <li>{@code overrideOtherStackedOnMe} — the kit sits in a slot and carried darts are
 *       right-clicked onto it.
 * </ul>
 * Each accepted gesture barbs up to {@code kitBatch} darts of the stack in place; the barbed darts
 * carry the {@code barbed} component. If the stack is larger than the batch, the unbarbed rest is
 * split off and put back into the player's inventory ({@code placeItemBackInInventory}). The kit
 * loses one durability per accepted use. Non-darts, already barbed darts and a disabled barbed
 * feature are rejected (returning {@code false} keeps the vanilla click behavior).
 */
public class BarbingKitItem extends Item {

    public BarbingKitItem(final Properties properties) {
        super(properties);
    }

	/** Kit on the cursor, right-clicked onto darts in a slot. */
    @Override
    public boolean overrideStackedOnOther(final ItemStack kit, final Slot slot,
                                          final ClickAction clickAction, final Player player) {
        // Only a right-click barbs. Any other click returns false, so vanilla pick-up and swap
        // still happen.
        if (clickAction != ClickAction.SECONDARY) {
            return false;
        }
        final ItemStack darts = slot.getItem();
        if (!canBarb(darts)) {
            return false;
        }

        barbInPlace(kit, darts, player);
        // The stack was changed in place rather than replaced, so the slot has to be told its
        // container changed.
        slot.setChanged();
        return true;
    }

	/** Kit in the slot, carried darts right-clicked onto it. */
    @Override
    public boolean overrideOtherStackedOnMe(final ItemStack kit, final ItemStack other,
                                            final Slot slot, final ClickAction clickAction,
                                            final Player player, final SlotAccess carriedAccess) {
        // A slot that refuses changes from this player is left to the vanilla handling.
        if (clickAction != ClickAction.SECONDARY || !slot.allowModification(player)) {
            return false;
        }
        if (!canBarb(other)) {
            return false;
        }

        barbInPlace(kit, other, player);
        return true;
    }

	/** A non-empty, unbarbed dart stack while the barbed feature is enabled. */
    private static boolean canBarb(final ItemStack darts) {
        // The config switch is read on every click, so turning the feature off stops barbing at
        // once, even for darts already in the inventory.
        return !darts.isEmpty()
            && darts.getItem() instanceof DartItem
            && !DartItem.isBarbed(darts)
            && CoreValues.General.ENABLE_BARBED.on();
    }

	/**
	 * Barbs up to {@code kitBatch} darts of the stack in place. When the stack is larger than the
	 * batch, the unbarbed rest is split off and pushed back into the player's inventory
	 * ({@code placeItemBackInInventory}). The kit loses one durability per accepted use.
	 */
    private static void barbInPlace(final ItemStack kit, final ItemStack darts, final Player player) {
        // The batch caps the count. With 64 darts and a batch of 16, max is 16: 48 are split off
        // and 16 barbed darts stay in the slot.
        final int max = Math.min(darts.getCount(), CoreValues.Barbed.KIT_BATCH.i());
        if (max < darts.getCount()) {
		// Partial gesture: split the rest off, barb the batch left in place, and return the
		// unbarbed rest to the player's inventory.
		final ItemStack remainder = darts.split(darts.getCount() - max);
            // Barbing happens after the split so the returned remainder never carries the barbed
            // component.
            DartItem.barb(darts);
            player.getInventory().placeItemBackInInventory(remainder, Prediction.SERVER_ONLY);
        } else {
		// Whole-stack gesture: barb in place, the stack keeps its spot and count.
		DartItem.barb(darts);
        }

        // Pitch is randomised between 0.9 and 1.1.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), FwipSounds.BARBING_FILE.get(),
            SoundSource.PLAYERS, 0.8F, 0.9F + player.getRandom().nextFloat() * 0.2F);
        // One durability per accepted gesture, however many darts were barbed.
        kit.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
    }
}
