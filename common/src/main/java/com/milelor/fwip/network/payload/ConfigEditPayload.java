package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Serverbound, from the config screen: set one config key to a new value. The server checks the
 * sender's permission, ignores an unknown key and lets the key itself validate the value.
 */
public record ConfigEditPayload(String key, String value) implements CustomPacketPayload {

    public static final Type<ConfigEditPayload> TYPE = new Type<>(Fwip.id("config_edit"));

    /**
     * The key is written before the value, both as plain strings. Nothing is checked while
     * decoding; the server handler does all checking.
     */
    public static final StreamCodec<ByteBuf, ConfigEditPayload> CODEC =
            StreamCodec.composite(
                    FwipCodecs.STRING, ConfigEditPayload::key,
                    FwipCodecs.STRING, ConfigEditPayload::value,
                    ConfigEditPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
