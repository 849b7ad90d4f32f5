/*
 * Carries one signed scroll step, written as a single VarInt, and TYPE tags it for the channel.
 */
package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * The client asks the server to move the selected dart by a scroll step.
 */
public record SelectDartPayload(int step) implements CustomPacketPayload {

    public static final Type<SelectDartPayload> TYPE = new Type<>(Fwip.id("select_dart"));

    /**
     * A VarInt keeps small positive steps to one byte, but negative steps still encode in full
     * five-byte form.
     */
    public static final StreamCodec<ByteBuf, SelectDartPayload> CODEC =
            ByteBufCodecs.VAR_INT.map(SelectDartPayload::new, SelectDartPayload::step);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
