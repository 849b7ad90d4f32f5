package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Serverbound: the client's reply to {@link HandshakePayload}, naming its Fwip version and core
 * protocol version. The server refuses the client when either differs from its own.
 */
public record HandshakeReplyPayload(String modVersion, int protocol) implements CustomPacketPayload {

    public static final Type<HandshakeReplyPayload> TYPE = new Type<>(Fwip.id("handshake_reply"));

    /**
     * The layout is the same as HandshakePayload: version string first, then protocol as a VarInt.
     * The server compares both with its own.
     */
    public static final StreamCodec<ByteBuf, HandshakeReplyPayload> CODEC =
            StreamCodec.composite(
                    FwipCodecs.STRING, HandshakeReplyPayload::modVersion,
                    ByteBufCodecs.VAR_INT, HandshakeReplyPayload::protocol,
                    HandshakeReplyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
