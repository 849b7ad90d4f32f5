package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Clientbound: the server's Fwip version, sent when a player joins so a version mismatch can be
 * detected and the session refused cleanly.
 *
 * <p>{@code protocol} is the core payload-schema version.
 */
public record HandshakePayload(String modVersion, int protocol) implements CustomPacketPayload {

    public static final Type<HandshakePayload> TYPE = new Type<>(Fwip.id("handshake"));

    /**
     * The version string comes first, then the protocol as a VarInt. This layout matches
     * HandshakeReplyPayload.
     */
    public static final StreamCodec<ByteBuf, HandshakePayload> CODEC =
            StreamCodec.composite(
                    FwipCodecs.STRING, HandshakePayload::modVersion,
                    ByteBufCodecs.VAR_INT, HandshakePayload::protocol,
                    HandshakePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
