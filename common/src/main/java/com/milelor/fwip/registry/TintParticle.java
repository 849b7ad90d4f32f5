package com.milelor.fwip.registry;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.platform.RegistryEntry;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

/**
 * A particle identified by a {@link #key}, with a fallback ARGB colour, a scale and a {@code dust} flag.
 */
public record TintParticle(Identifier key, int fallback, float scale, boolean dust) implements ParticleOptions {

    /**
     * Data form used when the particle is written as text or saved. Scale defaults to 1 and dust
     * to false when left out, while key and fallback are required.
     */
    public static final MapCodec<TintParticle> CODEC = RecordCodecBuilder.mapCodec(in -> in.group(
                    Identifier.CODEC.fieldOf("key").forGetter(TintParticle::key),
                    ExtraCodecs.ARGB_COLOR_CODEC.fieldOf("fallback").forGetter(TintParticle::fallback),
                    Codec.FLOAT.optionalFieldOf("scale", 1.0F).forGetter(TintParticle::scale),
                    Codec.BOOL.optionalFieldOf("dust", false).forGetter(TintParticle::dust))
            .apply(in, TintParticle::new));

    /**
     * Network form. The fallback is sent as a plain int, so its alpha travels with it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TintParticle> STREAM_CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, TintParticle::key,
            ByteBufCodecs.INT, TintParticle::fallback,
            ByteBufCodecs.FLOAT, TintParticle::scale,
            ByteBufCodecs.BOOL, TintParticle::dust,
            TintParticle::new);

    /**
     * Registered as "tint". The codecs returned here are the ones the type reads and writes its
     * options with.
     */
    public static final RegistryEntry<ParticleType<?>, ParticleType<TintParticle>> TYPE =
            Reg.of(Registries.PARTICLE_TYPE, "tint", () -> new ParticleType<TintParticle>(false) {
                public MapCodec<TintParticle> codec() {return CODEC;}
                public StreamCodec<? super RegistryFriendlyByteBuf, TintParticle> streamCodec() {return STREAM_CODEC;}
            });

    /** Alpha for ambient effects, about 15%. */
    private static final int AMBIENT_ALPHA = 38;

    /** Loading the class registers the particle type. */
    static void init() { }

    @Override
    public ParticleType<TintParticle> getType() {return TYPE.get();}

    /** A dust particle in the given opaque colour. */
    public static TintParticle dust(Identifier key, int rgb, float scale) {
        // ARGB.opaque forces alpha to 255, so any alpha in rgb is dropped: 0x00FF0000 becomes
        // 0xFFFF0000.
        return new TintParticle(key, ARGB.opaque(rgb), scale, true);
    }

    /**
     * A particle coloured by {@code effect} and keyed by the effect's id. Ambient effects draw fainter.
     *
     * <p>If the effect has no registry id, a vanilla entity-effect particle in the same colour is used instead.
     */
    public static ParticleOptions effect(MobEffect effect, MobEffectInstance instance) {
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(effect);
        // Ambient effects get alpha 38, about 15% of 255; all others are fully opaque.
        int alpha = instance.isAmbient() ? AMBIENT_ALPHA : 255;
        // Without a registry id there is nothing to key on, so a vanilla effect particle carries
        // the same ARGB colour.
        if (id == null) return ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, ARGB.color(alpha, effect.getColor()));
        return new TintParticle(id, ARGB.color(alpha, effect.getColor()), 1.0F, false);
    }
}
