package com.milelor.fwip.network.payload;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.network.FwipCodecs;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Serverbound: the client's report of its optional render mods, whether it handles dynamic lights
 * and which mod ids it reports as active. Ids are at most 96 characters each.
 */
public record ClientCompatPayload(boolean dynamicLights, List<String> active) implements CustomPacketPayload {

    /** The most mod ids one report may carry. */
    public static final int MAX_ENTRIES = 32;

    public static final Type<ClientCompatPayload> TYPE = new Type<>(Fwip.id("client_compat"));

    /**
     * Field order is the wire order, boolean first. Each id is read through stringUtf8(96), and
     * the list codec is capped at MAX_ENTRIES.
     */
    public static final StreamCodec<ByteBuf, ClientCompatPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, ClientCompatPayload::dynamicLights,
            FwipCodecs.list(ByteBufCodecs.stringUtf8(96), MAX_ENTRIES), ClientCompatPayload::active,
            ClientCompatPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
