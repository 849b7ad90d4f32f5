package com.milelor.fwip.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * The dart pouch's immutable contents: an 8-slot list of stacks plus the
 * selected slot.
 * <p>Invariants: the list is always exactly 8 stacks and the selection is a
 * valid slot index. Empty slots are
 * {@link net.minecraft.world.item.ItemStack#EMPTY}, so the list is persisted with
 * the {@link net.minecraft.world.item.ItemStack#OPTIONAL_CODEC optional} stack
 * codecs.</p>
 */
public record PouchContents(List<ItemStack> stacks, int selected) {

    /**
     * Fixed slot count. Every list is padded or truncated to this size, and every selection is
     * wrapped into 0..7.
     */
    public static final int SLOTS = 8;

    public static final PouchContents EMPTY = new PouchContents(emptyList(), 0);

    private static List<ItemStack> emptyList() {
        List<ItemStack> l = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) l.add(ItemStack.EMPTY);
        // An unmodifiable list, so the shared EMPTY constant cannot be changed through stacks().
        return List.copyOf(l);
    }

    /**
     * The normalising entry point that both codecs and every with-method go through. Extra entries
     * are dropped, missing ones become EMPTY, and each kept stack is copied.
     */
    public static PouchContents of(List<ItemStack> stacks, int selected) {
        List<ItemStack> fixed = new ArrayList<>(SLOTS);
        for (int i = 0; i < SLOTS; i++) {
            // `copy` guards the caller's stacks; EMPTY is immutable empty
            fixed.add(i < stacks.size() ? stacks.get(i).copy() : ItemStack.EMPTY);
        }
        // Wraps any int into range, e.g. -1 becomes 7 and 9 becomes 1.
        return new PouchContents(List.copyOf(fixed), Math.floorMod(selected, SLOTS));
    }

    /**
     * Decodes through of, so a stored list of another length is padded or truncated. A missing
     * "selected" reads as slot 0.
     */
    public static final Codec<PouchContents> CODEC = RecordCodecBuilder.create(i -> i.group(
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("stacks").forGetter(PouchContents::stacks),
            Codec.INT.optionalFieldOf("selected", 0).forGetter(PouchContents::selected))
            .apply(i, PouchContents::of));

    /** Optional-stack list of up to 8 entries, then the selected slot as a var-int. */
    public static final StreamCodec<RegistryFriendlyByteBuf, PouchContents> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(SLOTS)),
            PouchContents::stacks,
            ByteBufCodecs.VAR_INT,
            PouchContents::selected,
            PouchContents::of);

    public ItemStack get(int slot) {
        return stacks.get(slot);
    }

    public ItemStack selectedStack() {
        return stacks.get(selected);
    }

    /**
     * The slot a dispatch would fire: the selected slot if {@code canFire}
     * accepts its stack, else the next accepted slot walking forward. -1 if
     * nothing may fire.
     */
    public int firingSlot(java.util.function.Predicate<ItemStack> canFire) {
        // Each slot is tested once, starting at the selection and wrapping. With selected 6 the
        // order is 6, 7, 0, 1 … 5.
        for (int n = 0; n < SLOTS; n++) {
            int s = Math.floorMod(selected + n, SLOTS);
            if (canFire.test(stacks.get(s))) return s;
        }
        return -1;
    }

    /**
     * The slot must be 0..7, or the list rejects it. The stack is copied, so later changes by the
     * caller don't reach the pouch.
     */
    public PouchContents with(int slot, ItemStack stack) {
        List<ItemStack> s = new ArrayList<>(stacks);
        s.set(slot, stack.copy());
        return of(s, selected);
    }

    public PouchContents withSelected(int slot) {
        return of(stacks, slot);
    }

    /** Scroll-cycle to the next (or previous) non-empty slot; unchanged if empty. */
    public PouchContents cycle(int step) {
        // Only the sign of step counts: 3 moves like 1, 0 moves forward, and any negative moves
        // back.
        int dir = step >= 0 ? 1 : -1;
        // Starting at n = 1 checks the current slot last. If it is the only filled slot, it stays
        // selected.
        for (int n = 1; n <= SLOTS; n++) {
            int s = Math.floorMod(selected + dir * n, SLOTS);
            if (!stacks.get(s).isEmpty()) return withSelected(s);
        }
        return this;
    }

    /** Whether every slot of the pouch is empty. */
    public boolean isEmpty() {
        for (ItemStack s : stacks) if (!s.isEmpty()) return false;
        return true;
    }

    /**
     * The slot an insert of {@code stack} would use: the first slot already
     * holding the same item and components with room to merge, else the first
     * empty slot, else -1 (a full pouch refuses the insert).
     */
    public int slotFor(ItemStack stack) {
        // Merging into a matching stack with room wins over an empty slot that comes earlier.
        for (int i = 0; i < SLOTS; i++) {
            ItemStack s = stacks.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)
                    && s.getCount() < s.getMaxStackSize()) return i;
        }
        for (int i = 0; i < SLOTS; i++) {
            if (stacks.get(i).isEmpty()) return i;
        }
        return -1;
    }
}
