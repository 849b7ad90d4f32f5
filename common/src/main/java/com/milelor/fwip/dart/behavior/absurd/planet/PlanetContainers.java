package com.milelor.fwip.dart.behavior.absurd.planet;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Container block entities that live on a personal planet, tracked so their
 * menus' validity is decided by the owning planet.
 */
public final class PlanetContainers {
    private PlanetContainers() {
    }

    /**
     * The planet is held weakly, so tracking alone never keeps a planet in memory.
     */
    private record Held(WeakReference<PersonalPlanet> planet, int index) {
    }

    /** Block entity → owning planet and block index (weak keys and planet reference). */
    private static final Map<BlockEntity, Held> HELD =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Set once anything has been tracked; reset by {@link #clear}. */
    public static volatile boolean any;

    static void track(BlockEntity be, PersonalPlanet planet, int index) {
        HELD.put(be, new Held(new WeakReference<>(planet), index));
        any = true;
    }

    /**
     * Null if {@code be} is not tracked; otherwise whether its planet is still
     * alive and lets {@code player} keep using it.
     */
    public static @Nullable Boolean stillValid(BlockEntity be, Player player) {
        Held h = HELD.get(be);
        // Null keeps "not ours" apart from "invalid", so the caller can apply its normal check.
        if (h == null) return null;
        PersonalPlanet p = h.planet().get();
        // A collected or removed planet makes the menu invalid.
        return p != null && !p.isRemoved() && p.containerValid(h.index(), player);
    }

    /** Whether any slot of {@code menu} is backed by {@code be}. */
    static boolean isMenuOf(AbstractContainerMenu menu, BlockEntity be) {
        for (Slot s : menu.slots) {
            // Identity comparison: a slot counts only if it is backed by this very block entity.
            if (s.container == be) return true;
        }
        return false;
    }

    static void clear() {
        HELD.clear();
        any = false;
    }
}
