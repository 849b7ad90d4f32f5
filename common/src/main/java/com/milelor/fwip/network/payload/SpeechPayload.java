/*
 * Sends a speaker entity id, a chat Component and an integer of flags. The text goes through
 * BOUNDED_TEXT, which wraps the trusted component codec: decoding enforces MAX_CHARS, while
 * encoding writes the component unchanged.
 */
package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Speech text from a speaker entity, with a flags bitmask.
 */
public record SpeechPayload(int speaker, Component text, int flags) implements CustomPacketPayload {

    public static final Type<SpeechPayload> TYPE = new Type<>(Fwip.id("speech"));

    /** Longest accepted speech text, in characters. */
    public static final int MAX_CHARS = 4096;

    /** Component codec that rejects decoded text longer than {@link #MAX_CHARS}. */
    private static final StreamCodec<RegistryFriendlyByteBuf, Component> BOUNDED_TEXT =
            new StreamCodec<>() {
                @Override
                public Component decode(RegistryFriendlyByteBuf buf) {
                    Component c = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
                    // The length measured is the flattened plain string from getString, in UTF-16
                    // chars, after the whole component has been read. An oversized component is
                    // therefore fully parsed before the DecoderException rejects it.
                    if (c.getString().length() > MAX_CHARS) {
                        throw new DecoderException("Fwip speech text too long");
                    }
                    return c;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, Component c) {
                    // Encoding does no length check, so text over MAX_CHARS can still be written
                    // and only a decoding side rejects it.
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, c);
                }
            };

    /**
     * Wire order is speaker, text, flags. The buffer type is RegistryFriendlyByteBuf because the
     * component codec requires it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeechPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SpeechPayload::speaker,
                    BOUNDED_TEXT, SpeechPayload::text,
                    ByteBufCodecs.VAR_INT, SpeechPayload::flags,
                    SpeechPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
