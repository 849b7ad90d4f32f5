package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;

import io.netty.buffer.ByteBuf;

import java.util.Map;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Clientbound: the server's Fwip config values by key, sent to a joining player along with the
 * handshake.
 */
public record ConfigSyncPayload(Map<String, String> values) implements CustomPacketPayload {

    public static final Type<ConfigSyncPayload> TYPE = new Type<>(Fwip.id("config_sync"));

    /**
     * The codec is just the map, with 16384 given as its cap, wrapped into the record on read and
     * unwrapped on write.
     */
    public static final StreamCodec<ByteBuf, ConfigSyncPayload> CODEC =
            FwipCodecs.map(FwipCodecs.STRING, FwipCodecs.STRING, 16384)
                    .map(ConfigSyncPayload::new, ConfigSyncPayload::values);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
