/*
 * Carries one boolean saying whether the self-pull input is held, and TYPE tags it for the
 * channel.
 */
package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The client tells the server whether the self-pull input is held.
 */
public record SelfPullPayload(boolean holding) implements CustomPacketPayload {

    public static final Type<SelfPullPayload> TYPE = new Type<>(Fwip.id("self_pull"));

    /**
     * BOOL puts the flag on the wire as a single byte, so each change of the held state costs one
     * small payload.
     */
    public static final StreamCodec<ByteBuf, SelfPullPayload> CODEC =
            ByteBufCodecs.BOOL.map(SelfPullPayload::new, SelfPullPayload::holding);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
