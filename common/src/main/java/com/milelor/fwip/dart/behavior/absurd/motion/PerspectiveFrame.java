/*
 * Describes a particle that carries a single float scale. CODEC reads and writes that scale in map
 * form, and STREAM_CODEC sends it over the network as one float. TYPE registers a particle type
 * whose codec and streamCodec return these two codecs, and getType links each instance back to
 * that type. The around method derives the scale from a mob's own scale.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/// The perspective frame particle, sized by a scale.
public record PerspectiveFrame(float scale) implements ParticleOptions {
    /**
     * A missing "scale" field decodes to 1F, the same value as NORMAL.
     */
    public static final MapCodec<PerspectiveFrame> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
        Codec.FLOAT.optionalFieldOf("scale", 1F).forGetter(PerspectiveFrame::scale)
    ).apply(i, PerspectiveFrame::new));
    /**
     * The record has a single float component, so encoding reads it through the accessor and
     * decoding passes it to the canonical constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PerspectiveFrame> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.FLOAT, PerspectiveFrame::scale,
        PerspectiveFrame::new
    );
    public static final RegistryEntry<ParticleType<?>, ParticleType<PerspectiveFrame>> TYPE = Reg.of(
        Registries.PARTICLE_TYPE,
        "perspective_frame",
        () -> new ParticleType<>(false) {
            @Override public MapCodec<PerspectiveFrame> codec() {return CODEC;}

            @Override
            public StreamCodec<? super RegistryFriendlyByteBuf, PerspectiveFrame> streamCodec() {
                return STREAM_CODEC;
            }
        }
    );
    public static final PerspectiveFrame NORMAL = new PerspectiveFrame(1F);

    /// The frame for a mob's own size, clamped to a sane range.
    public static PerspectiveFrame around(LivingEntity mob) {
        var scale = mob.getScale();
        // A scale of 3.5 stays 3.5, 0.01 becomes 0.02, 250 becomes 100, and NaN or an infinite
        // scale falls back to 1.
        return new PerspectiveFrame(Float.isFinite(scale) ? Mth.clamp(scale, 0.02F, 100F) : 1F);
    }

    /**
     * This returns whatever TYPE.get() yields, which ties each frame to the registered type.
     */
    @Override public ParticleType<PerspectiveFrame> getType() {return TYPE.get();}
}
