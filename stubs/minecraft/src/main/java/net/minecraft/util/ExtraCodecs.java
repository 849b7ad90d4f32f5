// Stand-in for Minecraft's ExtraCodecs: only what this mod calls.
package net.minecraft.util;

import com.mojang.serialization.Codec;

/** Codecs for common value shapes. */
public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    /** A packed ARGB int, or a list of four 0..1 floats (alpha, red, green, blue). */
    public static final Codec<Integer> ARGB_COLOR_CODEC = Codec.either(Codec.INT, Codec.FLOAT.listOf(4, 4)).xmap(
            e -> e.map(i -> i, l -> ARGB.colorFromFloat(l.get(0), l.get(1), l.get(2), l.get(3))),
            com.mojang.datafixers.util.Either::left);
}
