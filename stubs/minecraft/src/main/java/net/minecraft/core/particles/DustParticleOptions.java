// Stand-in for Minecraft's DustParticleOptions: only what this mod calls.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Coloured dust of a given size. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
    /**
     * Scale is kept as given here; Minecraft clamps it to between 0.01 and 4, so 10 becomes 4
     * there.
     */
    public static final MapCodec<DustParticleOptions> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.INT.fieldOf("color").forGetter(DustParticleOptions::color),
            Codec.FLOAT.fieldOf("scale").forGetter(DustParticleOptions::scale)).apply(i, DustParticleOptions::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, DustParticleOptions> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, DustParticleOptions::color, ByteBufCodecs.FLOAT, DustParticleOptions::scale, DustParticleOptions::new);

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }
}
