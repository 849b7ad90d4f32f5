package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client -> server: the player grabs a rubber patch or lets go. The client
 * names only WHICH patch and WHICH GRID CELL (0,0 = the recorded center).
 */
public record RubberPullPayload(int patch, boolean grab, int x, int z) implements CustomPacketPayload {
    /**
     * The id must be registered the same way on both sides for the payload to be recognised.
     */
    public static final CustomPacketPayload.Type<RubberPullPayload> TYPE =
            new CustomPacketPayload.Type<>(Fwip.id("rubber_pull"));
    /**
     * Fields are written and read in this order. x and z are grid offsets and may be negative.
     */
    public static final StreamCodec<ByteBuf, RubberPullPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RubberPullPayload::patch,
            ByteBufCodecs.BOOL, RubberPullPayload::grab,
            ByteBufCodecs.VAR_INT, RubberPullPayload::x,
            ByteBufCodecs.VAR_INT, RubberPullPayload::z,
            RubberPullPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
