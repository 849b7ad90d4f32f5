/*
 * Sends the darts stuck in one entity as its entity id followed by a list of StuckDart values.
 * CODEC builds that list codec from StuckDart's own stream codec.
 */
package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;
import com.milelor.fwip.stuck.StuckDart;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The set of darts stuck in an entity; the list is capped at 4096 entries.
 */
public record StuckDartsPayload(int entityId, List<StuckDart> darts) implements CustomPacketPayload {

    public static final Type<StuckDartsPayload> TYPE = new Type<>(Fwip.id("stuck_darts"));

    /**
     * The entity id is written first, then the list, whose codec is given StuckDart.STREAM_CODEC
     * and a limit of 4096.
     */
    public static final StreamCodec<ByteBuf, StuckDartsPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StuckDartsPayload::entityId,
            FwipCodecs.list(StuckDart.STREAM_CODEC, 4096),
            StuckDartsPayload::darts,
            StuckDartsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
