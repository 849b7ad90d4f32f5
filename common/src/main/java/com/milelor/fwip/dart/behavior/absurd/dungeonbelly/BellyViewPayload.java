/*
 * Carries belly view data to the client as a custom payload: the codec frames a version byte, a
 * kind byte and a length-prefixed body, and decoding turns a wrong version or bad length into an
 * empty kind-zero payload. Only the first register call hooks the codec into the platform network,
 * and each received payload goes to whatever handler setClientHandler last installed. reader then
 * wraps the body so its contents can be decoded with registry access.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.FwipNetwork;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Clientbound belly view data: a kind byte and an opaque body, read back through {@link #reader(RegistryAccess)}.
 */
public record BellyViewPayload(byte kind, byte[] body) implements CustomPacketPayload {

    public static final int VERSION = 1;
    /** Largest body the codec writes or accepts. */
    public static final int MAX_BODY = 1_048_512;

    public static final byte STATE = 1;
    public static final byte BLOCKS = 2;
    public static final byte SECTION = 3;
    public static final byte SECTION_DROP = 4;
    public static final byte ENTITIES = 5;
    public static final byte HOST = 6;
    public static final byte TRANSIT = 7;
    public static final byte FORGET = 8;

    public static final Type<BellyViewPayload> TYPE = new Type<>(Fwip.id("belly_view"));

    public static final StreamCodec<ByteBuf, BellyViewPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                if (p.body.length > MAX_BODY) {
                    throw new IllegalArgumentException("belly_view body too large: " + p.body.length);
                }
                buf.writeByte(VERSION);
                buf.writeByte(p.kind);
                VarInt.write(buf, p.body.length);
                buf.writeBytes(p.body);
            },
            buf -> {
                final int v = buf.readByte();
                final byte kind = buf.readByte();
                final int n = VarInt.read(buf);
                // The readableBytes check stops a declared length larger than the bytes left from
                // overrunning readBytes below.
                if (v != VERSION || n < 0 || n > MAX_BODY || n > buf.readableBytes()) {
                    // Unknown version or bad length: drop the rest and return an empty payload.
                    buf.skipBytes(buf.readableBytes());
                    return new BellyViewPayload((byte) 0, new byte[0]);
                }
                final byte[] body = new byte[n];
                buf.readBytes(body);
                return new BellyViewPayload(kind, body);
            });

    /**
     * Starts as a no-op, so payloads arriving before setClientHandler are ignored; volatile makes
     * a handler set on one thread visible to the thread that runs the registered lambda.
     */
    private static volatile Consumer<BellyViewPayload> CLIENT_HANDLER = p -> {
    };

    /** Guards against registering twice. */
    private static boolean registered;

    static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // The lambda reads CLIENT_HANDLER on every call rather than capturing it, so a handler set
        // after registration still takes effect.
        FwipNetwork.INSTANCE.registerClientbound(TYPE, CODEC, p -> CLIENT_HANDLER.accept(p));
    }

    public static void setClientHandler(final Consumer<BellyViewPayload> handler) {
        CLIENT_HANDLER = handler;
    }

    public RegistryFriendlyByteBuf reader(final RegistryAccess access) {
        // Wraps the body array without copying it, so the reader sees the same bytes as this
        // record.
        return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(this.body), access);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
