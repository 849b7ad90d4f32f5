package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Clientbound: a one-shot dart visual named by {@code fx}, with two entity ids, a position, a
 * vector and one int of extra data.
 */
public record DartFxPayload(
        Identifier fx, int entityA, int entityB, Vec3 pos, Vec3 vec, int data) implements CustomPacketPayload {

    public static final Type<DartFxPayload> TYPE = new Type<>(Fwip.id("dart_fx"));

    /** A vector as three raw doubles. */
    private static final StreamCodec<ByteBuf, Vec3> VEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeDouble(v.x);
                buf.writeDouble(v.y);
                buf.writeDouble(v.z);
            },
            buf -> new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));

    /**
     * Entity ids and data are VarInts: small non-negative values take one or two bytes, and a
     * negative one takes five. The wire order is fx, entityA, entityB, pos, vec, data.
     */
    public static final StreamCodec<ByteBuf, DartFxPayload> CODEC = StreamCodec.composite(
            Identifier.STREAM_CODEC, DartFxPayload::fx,
            ByteBufCodecs.VAR_INT, DartFxPayload::entityA,
            ByteBufCodecs.VAR_INT, DartFxPayload::entityB,
            VEC, DartFxPayload::pos,
            VEC, DartFxPayload::vec,
            ByteBufCodecs.VAR_INT, DartFxPayload::data,
            DartFxPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
