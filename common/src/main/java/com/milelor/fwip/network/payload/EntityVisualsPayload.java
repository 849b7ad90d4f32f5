/*
 * Sends one entity's visual states to the client as the entity's network id plus a map from state
 * name to int, encoded in that order by one composite codec.
 */
package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;

import io.netty.buffer.ByteBuf;

import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Clientbound: the visual states of one entity, as a map from name to state.
 */
public record EntityVisualsPayload(int entityId, Map<String, Integer> visuals) implements CustomPacketPayload {

    public static final Type<EntityVisualsPayload> TYPE = new Type<>(Fwip.id("entity_visuals"));

    /**
     * The entity id and every state value go out as var-ints, so values from 0 to 127 take one
     * byte each; the map codec is given a bound of 256 entries.
     */
    public static final StreamCodec<ByteBuf, EntityVisualsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, EntityVisualsPayload::entityId,
            FwipCodecs.map(FwipCodecs.STRING, ByteBufCodecs.VAR_INT, 256),
            EntityVisualsPayload::visuals,
            EntityVisualsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
