// Stand-in for Minecraft's LightCoordsUtil: only what this mod calls.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Block and sky light packed in one int: block light in bits 4-7, sky light in bits 20-23. */
public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    public static int pack(int block, int sky) {
        return (block & 0xF) << 4 | (sky & 0xF) << 20;
    }

    public static int block(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xF;
    }

    /** The brighter of each channel. */
    public static int max(int a, int b) {
        return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
    }

    /** The light with its block channel raised to at least the emission. */
    public static int lightCoordsWithEmission(int packed, int emission) {
        return emission <= 0 ? packed : max(packed, pack(emission, 0));
    }

    /** The 16-bit block channel, fraction included. */
    public static int smoothBlock(int packed) {
        return packed & 0xFFFF;
    }

    /** The 16-bit sky channel, fraction included. */
    public static int smoothSky(int packed) {
        return packed >>> 16 & 0xFFFF;
    }

    public static int smoothPack(int block, int sky) {
        return block & 0xFFFF | (sky & 0xFFFF) << 16;
    }

    /** The light at a position: full sky where the sky is visible, no block light. */
    public static int getLightCoords(Level level, BlockPos pos) {
        return pack(0, level.canSeeSky(pos) ? 15 : 0);
    }
}
