/*
 * Holds a boss health bar's state as an immutable record, with a Codec for saving and a
 * StreamCodec for network sync.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Health-bar state: the mob, its bar entity, the shown name and the fill fraction. */
public record HealthBarData(UUID mob, UUID bar, Component name, float fill) {
    /**
     * Fill is optional on read and defaults to 1.0, so stored data without it decodes as a full
     * bar; the other three fields are required.
     */
    public static final Codec<HealthBarData> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("mob").forGetter(HealthBarData::mob),
            UUIDUtil.CODEC.fieldOf("bar").forGetter(HealthBarData::bar),
            ComponentSerialization.CODEC.fieldOf("name").forGetter(HealthBarData::name),
            Codec.FLOAT.optionalFieldOf("fill", 1.0f).forGetter(HealthBarData::fill)
    ).apply(i, HealthBarData::new));

    private static final StreamCodec<ByteBuf, UUID> UUID_STREAM = UUIDUtil.STREAM_CODEC;
    /**
     * Writes mob, bar, name and fill in this order and reads them back in the same order; fill is
     * always sent, unlike its optional save field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HealthBarData> STREAM_CODEC =
            StreamCodec.composite(
                    UUID_STREAM, HealthBarData::mob,
                    UUID_STREAM, HealthBarData::bar,
                    ComponentSerialization.STREAM_CODEC, HealthBarData::name,
                    ByteBufCodecs.FLOAT, HealthBarData::fill,
                    HealthBarData::new
            );

    /**
     * Record fields are final, so a new fill means a new instance that keeps the other three
     * values.
     */
    public HealthBarData withFill(float f) {
        return new HealthBarData(this.mob, this.bar, this.name, f);
    }
}
