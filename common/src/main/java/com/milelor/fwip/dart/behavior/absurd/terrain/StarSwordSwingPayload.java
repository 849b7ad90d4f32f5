/*
 * Defines a client-server packet body that carries one integer for a star sword swing. TYPE
 * registers it under the "star_sword_swing" id, and CODEC writes and reads the field as a
 * variable-length int.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Network payload for a star sword swing, carrying a single {@code sword} value. */
public record StarSwordSwingPayload(int sword) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StarSwordSwingPayload> TYPE =
            new Type<>(Fwip.id("star_sword_swing"));

    /**
     * A single composite field: writing encodes sword as a VarInt, and reading rebuilds the record
     * through its constructor.
     */
    public static final StreamCodec<ByteBuf, StarSwordSwingPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, StarSwordSwingPayload::sword,
                    StarSwordSwingPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
