// Stand-in for Minecraft's XoroshiroRandomSource: only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

/** A xoroshiro128++ generator; the 64-bit seed is spread to 128 bits with splitmix64. */
public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;
    private double nextGaussian = Double.NaN;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    private static long splitMix(long[] state) {
        long z = state[0] += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public void setSeed(long seed) {
        // This stub spreads the seed with two splitmix64 steps, while Minecraft first mixes the
        // seed with fixed constants and then applies its own mixer, so the same seed gives
        // different numbers here.
        long[] s = {seed};
        lo = splitMix(s);
        hi = splitMix(s);
        if ((lo | hi) == 0L) {
            lo = 0x9E3779B97F4A7C15L;
        }
        nextGaussian = Double.NaN;
    }

    @Override
    public long nextLong() {
        long s0 = lo;
        long s1 = hi;
        long result = Long.rotateLeft(s0 + s1, 17) + s0;
        s1 ^= s0;
        lo = Long.rotateLeft(s0, 49) ^ s1 ^ (s1 << 21);
        hi = Long.rotateLeft(s1, 28);
        return result;
    }

    @Override
    public int nextInt() {
        return (int) nextLong();
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        // This takes the high 32 bits of value times bound without a rejection loop, unlike
        // Minecraft, which redraws to remove bias.
        long r = Integer.toUnsignedLong(nextInt()) * bound;
        return (int) (r >>> 32);
    }

    @Override
    public boolean nextBoolean() {
        return (nextLong() & 1L) != 0L;
    }

    @Override
    public float nextFloat() {
        return (nextLong() >>> 40) * 5.9604645E-8F;
    }

    @Override
    public double nextDouble() {
        return (nextLong() >>> 11) * 1.1102230246251565E-16D;
    }

    @Override
    public double nextGaussian() {
        if (!Double.isNaN(nextGaussian)) {
            double g = nextGaussian;
            nextGaussian = Double.NaN;
            return g;
        }
        double v1;
        double v2;
        double s;
        do {
            v1 = 2.0D * nextDouble() - 1.0D;
            v2 = 2.0D * nextDouble() - 1.0D;
            s = v1 * v1 + v2 * v2;
        } while (s >= 1.0D || s == 0.0D);
        double m = Math.sqrt(-2.0D * Math.log(s) / s);
        nextGaussian = v2 * m;
        return v1 * m;
    }
}
