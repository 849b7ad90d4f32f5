/*
 * Describes one pull animation as five integers, each written as a VarInt, and CODEC turns them
 * into bytes and back. TYPE is the id that both ends use to match the payload.
 */
package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A pull animation between {@code puller} and {@code target}, keyed by {@code serial}, with
 * its {@code phase} and duration in ticks.
 */
public record PullAnimationPayload(int puller, int target, int serial, int phase, int durationTicks)
        implements CustomPacketPayload {

    public static final Type<PullAnimationPayload> TYPE =
            new Type<>(Fwip.id("pull_animation"));

    /**
     * Field order here is the wire order: the five values are written puller, target, serial,
     * phase, duration and passed back to the constructor by position. Reordering them on one side
     * only would mix up the fields.
     */
    public static final StreamCodec<ByteBuf, PullAnimationPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PullAnimationPayload::puller,
            ByteBufCodecs.VAR_INT, PullAnimationPayload::target,
            ByteBufCodecs.VAR_INT, PullAnimationPayload::serial,
            ByteBufCodecs.VAR_INT, PullAnimationPayload::phase,
            ByteBufCodecs.VAR_INT, PullAnimationPayload::durationTicks,
            PullAnimationPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
