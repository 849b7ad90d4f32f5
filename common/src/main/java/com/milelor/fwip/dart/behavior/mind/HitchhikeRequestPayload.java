/*
 * Carries a client-to-server hitchhike request that names one entity by its integer id.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → server: a hitchhike request for the entity with id {@link #target()}.
 */
public record HitchhikeRequestPayload(int target) implements CustomPacketPayload {

    public static final Type<HitchhikeRequestPayload> TYPE =
            new Type<>(Fwip.id("hitchhike_request"));

    /**
     * Writes only the target id as a VarInt, so an id such as 100 takes one byte; decoding wraps
     * the int back into a payload without checking it.
     */
    public static final StreamCodec<ByteBuf, HitchhikeRequestPayload> CODEC =
            ByteBufCodecs.VAR_INT.map(HitchhikeRequestPayload::new, HitchhikeRequestPayload::target);

    /**
     * Returns the shared TYPE constant, which identifies this payload.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
