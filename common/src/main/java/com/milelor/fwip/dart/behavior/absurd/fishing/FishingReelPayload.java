package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.Fwip;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client tells the server whether its reel key is held. Sent on every change and repeated
 * while held, so the server's reel input stays fresh.
 */
public record FishingReelPayload(boolean reel) implements CustomPacketPayload {

    public static final Type<FishingReelPayload> TYPE = new Type<>(Fwip.id("fishing_reel"));

    /** One boolean on the wire; each message carries the full held state. */
    public static final StreamCodec<ByteBuf, FishingReelPayload> CODEC =
            ByteBufCodecs.BOOL.map(FishingReelPayload::new, FishingReelPayload::reel);

    /** Server side: hands the reel state to the player's line (a release also clears the latch). */
    public static void handle(FishingReelPayload p, ServerPlayer player) {
        FishingLine.onReelInput(player, p.reel());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
