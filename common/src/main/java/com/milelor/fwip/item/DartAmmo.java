package com.milelor.fwip.item;

import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipItems;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Dart ammunition discovery and consumption — the one answer to "what will this draw fire".
 *
 * <p>Order is deterministic: <b>offhand dart, then the pouch's firing slot, then any dart in the
 * main inventory, then the infinite supply for players with infinite materials.</b>
 *
 * <p>Pouch slots keep their positions: a depleted slot is left empty rather than shifting the
 * other slots.
 */
public final class DartAmmo {

	private DartAmmo() {
	}

	public enum Source {
		OFFHAND, POUCH, INVENTORY, CREATIVE
	}

	/** Where the next shot's dart lives. {@code pouch} is set only for {@link Source#POUCH}. */
	public record Ammo(ItemStack stack, Source source, @Nullable ItemStack pouch, int slot) {

		public ItemStack single() {
			// A one-dart copy that keeps the stack's components, such as barbed.
			return stack.copyWithCount(1);
		}
	}

	/** An enabled dart — a disabled dart type is not ammo. */
	public static boolean isDart(final ItemStack stack) {
		// A disabled dart type is skipped by every search below and falls through to the next
		// source.
		return !stack.isEmpty()
			&& stack.getItem() instanceof DartAmmoItem ammo
			&& DartBehaviors.isEnabled(ammo.dartType(stack));
	}

	/** Next shot's ammo, or null for a dry draw. */
	@Nullable
	public static Ammo find(final Player player) {
		final ItemStack off = player.getOffhandItem();
		if (isDart(off)) {
			// The offhand has no inventory index, so the slot is -1.
			return new Ammo(off, Source.OFFHAND, null, -1);
		}
		final ItemStack pouch = firstPouch(player);
		if (pouch != null) {
			// A pouch without the component reads as empty.
			final PouchContents c = pouch.getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY);
			// The pouch decides which of its slots fires next; negative when none holds a dart.
			final int slot = c.firingSlot(DartAmmo::isDart);
			if (slot >= 0) {
				return new Ammo(c.get(slot), Source.POUCH, pouch, slot);
			}
		}
		final Inventory inv = player.getInventory();
		// The first dart in container order wins.
		for (int i = 0; i < inv.getContainerSize(); i++) {
			final ItemStack s = inv.getItem(i);
			if (isDart(s)) {
				return new Ammo(s, Source.INVENTORY, null, i);
			}
		}
		// Checked last, so players with infinite materials use real darts first; consume still
		// spends none.
		if (player.hasInfiniteMaterials()) {
			return new Ammo(new ItemStack(FwipItems.dart(DartTypes.PLAIN)), Source.CREATIVE, null, -1);
		}
		return null;
	}

	/** The worn pouch if any, else the first pouch in the inventory; null when there is none. */
	@Nullable
	public static ItemStack firstPouch(final Player player) {
		final ItemStack worn = FwipCompat.wornPouch(player);
		if (worn != null && !worn.isEmpty()) {
			return worn;
		}
		final Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			final ItemStack s = inv.getItem(i);
			if (s.getItem() instanceof DartPouchItem) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Spends the shot's ammo. A pouch slot empties to {@link ItemStack#EMPTY}, and an emptied
	 * selected slot moves the selection on via {@link PouchContents#cycle}.
	 */
	public static void consume(final Player player, final Ammo ammo) {
		// Infinite materials spend nothing, even when the dart came from a real stack.
		if (player.hasInfiniteMaterials() || ammo.source() == Source.CREATIVE) {
			return;
		}
		if (ammo.source() == Source.POUCH && ammo.pouch() != null) {
			final PouchContents c = ammo.pouch().getOrDefault(FwipComponents.POUCH.get(), PouchContents.EMPTY);
			// The stack is copied before shrinking, and the change is written back as a new
			// PouchContents.
			final ItemStack s = c.get(ammo.slot()).copy();
			s.shrink(1);
			PouchContents after = c.with(ammo.slot(), s.isEmpty() ? ItemStack.EMPTY : s);
			// The selected slot ran out: move the selection on.
			if (s.isEmpty() && ammo.slot() == c.selected()) {
				after = after.cycle(1);
			}
			ammo.pouch().set(FwipComponents.POUCH.get(), after);
			// Lets the worn-pouch integration pick up the new contents.
			FwipCompat.wornPouchChanged(player, ammo.pouch());
			return;
		}
		// Offhand and inventory darts are shrunk directly in their slot.
		ammo.stack().shrink(1);
	}
}
