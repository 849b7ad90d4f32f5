package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.data.DartStates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A player's hand emptied for a drawn star sword.
 *
 * <p>{@link #tick} keeps the emptied slot selected while the sword stays up and gives the
 * item back once it is gone.
 */
public final class SwordHand implements DartDataManager.TickingState {
	public static final String STATE = "fwip:star_sword_hand";

	/** The {@code fwip:star_sword_hand} visual the client uses to animate the raise. */
	public static final String VISUAL = "fwip:star_sword_hand";

	/** Nothing was moved: the hand was empty or its item stayed in place. */
	public static final int NONE = 0;
	/** The selection moved to an empty hotbar slot. */
	public static final int SWITCHED = 1;
	/** The held item moved to an empty inventory slot. */
	public static final int MOVED = 2;
	/** The held item was encoded into {@link #stash}. */
	public static final int STASHED = 3;

	/** The raise phase. */
	public static final int RAISED = 1;
	/** The swing phase. */
	public static final int SWING = 2;
	/** The ready phase. */
	public static final int READY = 3;

	/**
	 * Missing optional fields read back as -1, empty text and not returned.
	 */
	static final MapCodec<SwordHand> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			UUIDUtil.CODEC.optionalFieldOf("sword").forGetter(hand -> Optional.ofNullable(hand.sword)),
			Codec.INT.fieldOf("mode").forGetter(hand -> hand.mode),
			Codec.INT.fieldOf("slot").forGetter(hand -> hand.slot),
			Codec.INT.optionalFieldOf("moved_to", -1).forGetter(hand -> hand.movedTo),
			Codec.STRING.optionalFieldOf("stash", "").forGetter(hand -> hand.stash),
			Codec.BOOL.optionalFieldOf("returned", false).forGetter(hand -> hand.returned)
	).apply(instance, SwordHand::new));

	private static boolean registered;

	static void init() {
		// Registering twice is skipped, so init may be called more than once.
		if (registered) {
			return;
		}
		registered = true;
		DartStates.register(STATE, CODEC);
	}

	/** The drawn sword, or {@code null} if none was stored. */
	final @Nullable UUID sword;
	final int mode;
	/** The slot the host held when the sword was drawn. */
	final int slot;
	/** The hotbar slot selected instead, or the inventory slot the item moved to; -1 otherwise. */
	final int movedTo;
	/** The held item as encoded text, or empty when nothing was stashed. */
	final String stash;
	/** Set once the item has been given back. */
	boolean returned;

	private SwordHand(Optional<UUID> sword, int mode, int slot, int movedTo, String stash, boolean returned) {
		this.sword = sword.orElse(null);
		this.mode = mode;
		this.slot = slot;
		this.movedTo = movedTo;
		this.stash = stash;
		this.returned = returned;
	}

	@Override
	public String stateId() {
		return STATE;
	}

	/** The slot the empty hand sits in. */
	public int handSlot() {
		// With MOVED the item left but the hand stayed in slot, so only SWITCHED changes the hand
		// slot.
		return mode == SWITCHED ? movedTo : slot;
	}

	public int mode() {
		return mode;
	}

	public @Nullable UUID sword() {
		return sword;
	}

	/** The host's own held item is stashed in the temporary slot. */
	public boolean stashed() {
		return mode == STASHED && !returned;
	}

	@Override
	public boolean tick(ServerLevel level, LivingEntity host) {
		if (returned || !(host instanceof ServerPlayer player)) {
			return false;
		}
		StarSword starSword = sword == null ? null : StarSword.byId(sword);
		// The item comes back as soon as the sword is gone, removed, in another level or no longer
		// held up.
		if (starSword == null || starSword.isRemoved() || starSword.level() != host.level()
				|| !starSword.handUp()) {
			giveBack(player);
			return false;
		}
		Inventory inventory = player.getInventory();
		int hand = handSlot();
		// Re-selects the empty slot every tick so the player cannot scroll back onto an item. The
		// packet is needed because the server-side selection change does not reach the client.
		if (Inventory.isHotbarSlot(hand) && inventory.getSelectedSlot() != hand) {
			inventory.setSelectedSlot(hand);
			player.connection.send(new ClientboundSetHeldSlotPacket(hand));
		}
		return true;
	}

	/** The host's live hand state, or {@code null} while no sword sits in its hand. */
	public static @Nullable SwordHand of(ServerPlayer player) {
		SwordHand hand = DartDataManager.state(player, STATE, SwordHand.class);
		return hand == null || hand.returned ? null : hand;
	}

	/**
	 * Empties the player's hand for the sword. If a state is already live, returns it for the
	 * same sword and {@code null} for a different one.
	 */
	public static @Nullable SwordHand raise(ServerPlayer player, StarSword sword, boolean stash) {
		SwordHand old = of(player);
		if (old != null) {
			// A different sword gets null, so a second sword cannot empty the same hand twice.
			return sword.getUUID().equals(old.sword) ? old : null;
		}
		Inventory inventory = player.getInventory();
		int selected = inventory.getSelectedSlot();
		ItemStack held = inventory.getItem(selected);

		SwordHand hand;
		if (held.isEmpty()) {
			hand = new SwordHand(Optional.of(sword.getUUID()), NONE, selected, -1, "", false);
		} else {
			// Order of preference: switch to a free hotbar slot, then move the item into the main
			// inventory, and only then stash it. If stashing is not allowed or encoding fails, the
			// item stays in the hand and the mode is NONE.
			int hotbar = emptyHotbarSlot(inventory, selected);
			if (hotbar >= 0) {
				hand = new SwordHand(Optional.of(sword.getUUID()), SWITCHED, selected, hotbar, "", false);
				inventory.setSelectedSlot(hotbar);
				player.connection.send(new ClientboundSetHeldSlotPacket(hotbar));
			} else {
				int free = emptyInventorySlot(inventory);
				if (free >= 0) {
					hand = new SwordHand(Optional.of(sword.getUUID()), MOVED, selected, free, "", false);
					// Writes the stack into its new slot before clearing the old one, so it is
					// held in a slot throughout.
					inventory.setItem(free, held);
					inventory.setItem(selected, ItemStack.EMPTY);
				} else {
					String encoded = stash ? encode(player.level(), held) : null;
					if (encoded == null) {
						hand = new SwordHand(Optional.of(sword.getUUID()), NONE, selected, -1, "", false);
					} else {
						hand = new SwordHand(Optional.of(sword.getUUID()), STASHED, selected, -1, encoded, false);
						// Clears the slot only after encoding succeeded, so a failed encode loses
						// nothing.
						inventory.setItem(selected, ItemStack.EMPTY);
					}
				}
			}
		}
		DartDataManager.putState(player, hand);
		sync(player);
		setVisual(player, RAISED, player.level().getGameTime());
		return hand;
	}

	/** Puts the host's own item back and removes the state. */
	public static void lower(ServerPlayer player) {
		// Reads the state even after it was returned, so lower always removes it.
		SwordHand hand = DartDataManager.state(player, STATE, SwordHand.class);
		if (hand == null) {
			return;
		}
		hand.giveBack(player);
		DartDataManager.removeState(player, STATE);
	}

	/** Moves the host's visual to {@code phase} while it holds the sword up. */
	public static void phase(ServerPlayer player, int phase) {
		if (of(player) == null) {
			return;
		}
		setVisual(player, phase, player.level().getGameTime());
	}

	private static void setVisual(ServerPlayer player, int phase, long now) {
		// Packs the phase into the top four bits and the game time modulo 2^28 into the low 28.
		// For example, READY at tick 300 gives (3 << 28) | 300. phaseOf reads the phase back with
		// an unsigned shift, so phases up to 15 survive.
		DartDataManager.setVisual(player, VISUAL, (phase << 28) | (int) Math.floorMod(now, 1L << 28));
	}

	/** The phase a raise visual carries. */
	public static int phaseOf(int visual) {
		return visual >>> 28;
	}

	/** Ticks since the visual's phase was stamped. */
	public static float ageOf(int visual, long now, float partialTick) {
		// A zero visual counts as cleared and has no age.
		if (visual == 0) {
			return 0;
		}
		long stamp = visual & ((1L << 28) - 1);
		// Takes the difference modulo 2^28, so a stamp taken just before the wrap still ages
		// correctly. For example, a stamp of 2^28 - 5 with now at 3 (mod 2^28) gives an age of 8.
		return Math.floorMod(Math.floorMod(now, 1L << 28) - stamp, 1L << 28) + partialTick;
	}

	private void giveBack(ServerPlayer player) {
		if (returned) {
			return;
		}
		// Set before anything is moved, so a tick followed by lower gives the item back only once.
		returned = true;

		DartDataManager.clearVisual(player, VISUAL);

		Inventory inventory = player.getInventory();
		switch (mode) {
			case SWITCHED -> {
				if (Inventory.isHotbarSlot(slot)) {
					inventory.setSelectedSlot(slot);
					player.connection.send(new ClientboundSetHeldSlotPacket(slot));
				}
			}
			case MOVED -> {
				// Moves the item back only if the original slot is still empty and the target slot
				// still holds something. Otherwise the item stays where it is.
				if (movedTo >= 0 && movedTo < inventory.getContainerSize()
						&& inventory.getItem(slot).isEmpty() && !inventory.getItem(movedTo).isEmpty()) {
					ItemStack back = inventory.getItem(movedTo);
					inventory.setItem(movedTo, ItemStack.EMPTY);
					inventory.setItem(slot, back);
				}
			}
			case STASHED -> {
				ItemStack back = decode(player.level(), stash);
				if (back == null) {
					Fwip.LOGGER.error("Fwip: could not read back {}'s stashed item: {}",
							player.getScoreboardName(), stash);
				} else if (!back.isEmpty()) {
					if (inventory.getItem(slot).isEmpty()) {
						inventory.setItem(slot, back);
					} else {
						// add takes what fits out of back, and only the remainder is dropped.
						inventory.add(back);
						if (!back.isEmpty()) {
							dropForOwner(player, back);
						}
					}
				}
			}
			default -> {
			}
		}

		// Every mode but SWITCHED kept the original slot; select it again.
		if (Inventory.isHotbarSlot(slot) && mode != SWITCHED && inventory.getSelectedSlot() != slot) {
			inventory.setSelectedSlot(slot);
			player.connection.send(new ClientboundSetHeldSlotPacket(slot));
		}
		sync(player);
	}

	/** Drops an item that no longer fits in the inventory, for the owner alone to pick up. */
	private static void dropForOwner(ServerPlayer player, ItemStack stack) {
		ItemEntity item = new ItemEntity(player.level(), player.getX(), player.getY() + 0.3, player.getZ(), stack);
		// The drop can be picked up at once and is targeted at its owner.
		item.setNoPickUpDelay();
		item.setTarget(player.getUUID());
		item.setThrower(player);
		item.setDeltaMovement(0, 0.1, 0);
		player.level().addFreshEntity(item);
	}

	private static void sync(ServerPlayer player) {
		player.getInventory().setChanged();
		player.inventoryMenu.broadcastChanges();
		player.containerMenu.broadcastChanges();
	}

	private static int emptyHotbarSlot(Inventory inventory, int selected) {
		// Searches outward from the selected slot, right before left at each distance. For
		// example, from slot 4 the order is 5, 3, 6, 2 and so on.
		for (int distance = 1; distance < 9; distance++) {
			for (int side : new int[]{1, -1}) {
				int i = selected + side * distance;
				if (Inventory.isHotbarSlot(i) && inventory.getItem(i).isEmpty()) {
					return i;
				}
			}
		}
		return -1;
	}

	private static int emptyInventorySlot(Inventory inventory) {
		// Slots 9 to 35 are the main inventory. The hotbar was already searched, and armor and
		// offhand are left out.
		for (int i = 9; i < 36; i++) {
			if (inventory.getItem(i).isEmpty()) {
				return i;
			}
		}
		return -1;
	}

	/** Serializes {@code stack} as Base64 NBT text, or {@code null} if it cannot. */
	public static @Nullable String encode(ServerLevel level, ItemStack stack) {
		try {
			Tag tag = ItemStack.CODEC
					.encodeStart(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack)
					.getOrThrow();
			// NbtIo.write takes only a compound tag.
			if (!(tag instanceof CompoundTag compound)) {
				return null;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (DataOutputStream out = new DataOutputStream(bytes)) {
				NbtIo.write(compound, out);
			}
			return Base64.getEncoder().encodeToString(bytes.toByteArray());
		} catch (RuntimeException | IOException ex) {
			Fwip.LOGGER.error("Fwip: could not write down an item for the temporary slot", ex);
			return null;
		}
	}

	/** Restores an item written by {@link #encode}. empty text is the empty item. */
	public static @Nullable ItemStack decode(ServerLevel level, String encoded) {
		// Empty text means nothing was stashed.
		if (encoded.isEmpty()) {
			return ItemStack.EMPTY;
		}
		try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(
				Base64.getDecoder().decode(encoded)))) {
			CompoundTag compound = NbtIo.read(input);
			return ItemStack.CODEC
					.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), compound)
					.getOrThrow();
		} catch (RuntimeException | IOException ex) {
			Fwip.LOGGER.error("Fwip: could not read an item back from the temporary slot", ex);
			return null;
		}
	}
}
