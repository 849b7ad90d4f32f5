package com.milelor.fwip.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The single source of randomness for Fwip.
 *
 * <p>Unseeded, callers get the world's own random; seeding swaps in a private source built from a
 * fixed seed, so rolls made through here become reproducible.</p>
 */
public final class FwipRandom {

    @Nullable
    private static RandomSource seeded;
    private static long seed;

    private FwipRandom() {
    }

    /**
     * The generator to roll with: the fixed one while seeded, otherwise the world's, so unseeded
     * play keeps normal randomness.
     */
    public static RandomSource get(Level level) {
        // Read once into a local so the null check and the return see the same value, even if
        // unseed runs in between.
        RandomSource s = seeded;
        return s != null ? s : level.getRandom();
    }

    /** Route the system's random through a fixed seed (reproduces a run). */
    public static void seed(long newSeed) {
        seed = newSeed;
        // A fresh source each time, so seeding the same value again restarts the same sequence.
        seeded = RandomSource.create(newSeed);
    }

    /** Rejoin the world's random. */
    public static void unseed() {
        // The seed field is left as it was, so currentSeed keeps returning the old value after
        // this.
        seeded = null;
    }

    public static boolean isSeeded() {
        return seeded != null;
    }

    /** The last seed set; meaningful only while {@linkplain #isSeeded() seeded}. */
    public static long currentSeed() {
        return seed;
    }
}
