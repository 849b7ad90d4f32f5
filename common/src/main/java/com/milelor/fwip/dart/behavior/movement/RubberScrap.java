/*
 * Particle options that carry only a colour index, with codecs for saving and for the network and
 * a registered particle type that hands those codecs out. Every path that builds an instance,
 * including decoding, goes through the compact constructor, so the colour is always wrapped into
 * range.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Rubber scrap particle options carrying just a colour index, wrapped into
 * {@code [0, COLOURS)}.
 */
public record RubberScrap(int colour) implements ParticleOptions {

    /** Number of colour variants. */
    public static final int COLOURS = 6;

    /** Number of frames per colour. */
    public static final int FRAMES = 4;

    /**
     * Decoding the "colour" field calls the canonical constructor, so a stored value outside the
     * range is wrapped instead of rejected.
     */
    private static final MapCodec<RubberScrap> CODEC =
            Codec.INT.fieldOf("colour").xmap(RubberScrap::new, RubberScrap::colour);

    /**
     * The colour travels as a variable-length int, and decoding wraps it the same way.
     */
    private static final StreamCodec<ByteBuf, RubberScrap> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(RubberScrap::new, RubberScrap::colour);

    public static final RegistryEntry<ParticleType<?>, ParticleType<RubberScrap>> TYPE =
            Reg.of(Registries.PARTICLE_TYPE, "rubber_scrap",
                    () -> new ParticleType<>(false) {
                        public MapCodec<RubberScrap> codec() { return CODEC; }
                        public StreamCodec<? super RegistryFriendlyByteBuf, RubberScrap> streamCodec() {
                            return STREAM_CODEC;
                        }
                    });

    public RubberScrap {
        // floorMod keeps negative input in range: -1 becomes 5, 7 becomes 1, 6 becomes 0.
        colour = Math.floorMod(colour, COLOURS);
    }

    /**
     * The type is looked up from the registry entry on each call rather than cached in the
     * instance.
     */
    public ParticleType<RubberScrap> getType() {return TYPE.get();}
}
