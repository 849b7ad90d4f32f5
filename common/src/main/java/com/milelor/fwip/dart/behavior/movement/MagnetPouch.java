package com.milelor.fwip.dart.behavior.movement;

import com.mojang.serialization.Codec;
import com.milelor.fwip.Fwip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Saved pouches of loot collected by magnetized pets, keyed by the pet's UUID.
 *
 * <p>Stored with the overworld's data so the loot lasts across saves. See {@link MagnetDart#deliver}.
 */
public final class MagnetPouch extends SavedData {
    /**
     * The pouches are saved as a map from UUID string to a stack list. The optional codec accepts
     * empty stacks, which loading then drops.
     */
    private static final Codec<MagnetPouch> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC,
        ItemStack.OPTIONAL_CODEC.listOf()).xmap(MagnetPouch::new, p -> p.pouches);

    public static final SavedDataType<MagnetPouch> TYPE = new SavedDataType<>(Fwip.id("magnet_pouches"),
        MagnetPouch::new, CODEC, null);

    private final Map<UUID, List<ItemStack>> pouches = new HashMap<>();

    public MagnetPouch() { }

    /**
     * Copies into fresh ArrayLists because store adds to these lists. It also drops empty stacks
     * and empty pouches so that has() matches what is actually held.
     */
    private MagnetPouch(Map<UUID, List<ItemStack>> saved) {
        saved.forEach((id, stacks) -> {
            List<ItemStack> l = new ArrayList<>();
            for (ItemStack s : stacks) if (!s.isEmpty()) l.add(s);
            if (!l.isEmpty()) pouches.put(id, l);
        });
    }

    /**
     * The data is always kept in the overworld's storage, so one set of pouches serves every
     * dimension.
     */
    public static MagnetPouch get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean has(UUID pet) {
        List<ItemStack> l = pouches.get(pet);
        return l != null && !l.isEmpty();
    }

    /**
     * What this pet has collected so far.
     *
     * @param pet the pet's entity UUID.
     * @return a copy of its pouch: merged stacks of collected items.
     */
    public List<ItemStack> contents(UUID pet) {
        List<ItemStack> l = pouches.get(pet);
        // The list is a copy, but the stacks are the stored ones; changing them changes the pouch
        // without marking it dirty.
        return l == null ? List.of() : List.copyOf(l);
    }

    /**
     * Add loot to the pet's pouch, merging into stacks already held. Leaves whatever didn't fit in
     * the stack, so the caller can leave the rest on the ground.
     *
     * @param pet   the pet's entity UUID.
     * @param stack the collected loot; its leftovers stay in here.
     * @param slots the pouch's size, in stacks.
     * @return the loot count stored.
     */
    public int store(UUID pet, ItemStack stack, int slots) {
        if (stack.isEmpty()) return 0;
        List<ItemStack> l = pouches.computeIfAbsent(pet, k -> new ArrayList<>());
        int stored = 0;
        // Merges into matching stacks first, then opens new slots. With all 27 slots used and one
        // stack at 60 of 64, storing 10 returns 4 and leaves 6 in stack.
        for (ItemStack s : l) {
            if (stack.isEmpty()) break;
            if (!ItemStack.isSameItemSameComponents(s, stack)) continue;
            int room = s.getMaxStackSize() - s.getCount();
            if (room <= 0) continue;
            int n = Math.min(room, stack.getCount());
            s.grow(n);
            stack.shrink(n);
            stored += n;
        }
        while (!stack.isEmpty() && l.size() < slots) {
            // Each new slot takes at most one full stack. For example, 100 arrows with a max of 64
            // fill two slots of 64 and 36.
            int n = Math.min(stack.getMaxStackSize(), stack.getCount());
            l.add(stack.split(n));
            stored += n;
        }
        if (l.isEmpty()) pouches.remove(pet); // never key an empty list.
        if (stored > 0) setDirty();
        return stored;
    }

    /**
     * Would the pouch refuse another {@code stack}?
     *
     * @param pet   the pet's entity UUID.
     * @param stack the candidate stack.
     * @param slots the pouch's size, in stacks.
     * @return true if there is no room.
     */
    public boolean isFull(UUID pet, ItemStack stack, int slots) {
        List<ItemStack> l = pouches.get(pet);
        // This mirrors store: there is room while a slot is free or a matching stack is below its
        // max.
        if (l == null || l.size() < slots) return false;
        for (ItemStack s : l) if (ItemStack.isSameItemSameComponents(s, stack)
            && s.getCount() < s.getMaxStackSize()) return false;
        return true;
    }

    /** Empty the pouch and give up its contents (for delivery, death and removal). */
    public List<ItemStack> takeAll(UUID pet) {
        // Hands over the stored list itself; the entry has been removed, so the caller owns the
        // list.
        List<ItemStack> l = pouches.remove(pet);
        if (l == null) return List.of();
        setDirty();
        return l;
    }
}
