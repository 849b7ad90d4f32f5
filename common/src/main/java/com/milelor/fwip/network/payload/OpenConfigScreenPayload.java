/*
 * Asks for the config screen to be opened, using a payload with no fields.
 */
package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * An empty payload asking for the config screen to be opened.
 */
public record OpenConfigScreenPayload() implements CustomPacketPayload {

    public static final OpenConfigScreenPayload INSTANCE = new OpenConfigScreenPayload();

    public static final Type<OpenConfigScreenPayload> TYPE = new Type<>(Fwip.id("open_config"));

    /**
     * The unit codec writes no bytes and decodes every packet to the shared INSTANCE, so only the
     * type id travels.
     */
    public static final StreamCodec<ByteBuf, OpenConfigScreenPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
