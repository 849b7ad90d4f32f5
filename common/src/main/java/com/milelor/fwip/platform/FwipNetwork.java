/*
 * Defines the payload transport that common code uses. Each payload type is registered once with
 * its codec and a handler for its direction. The send methods then route instances to one player,
 * an entity's trackers with or without the entity itself, every player, or the server. Clientbound
 * handlers get only the payload, while serverbound handlers also get the sending ServerPlayer.
 */
package com.milelor.fwip.platform;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Loader-neutral payload channels, so callers never branch on the loader.
 */
public interface FwipNetwork {

    FwipNetwork INSTANCE = Services.load(FwipNetwork.class);

    int PROTOCOL_VERSION = 1;

    int MAX_PAYLOAD_BYTES = 1 << 20; // 1 MiB

    <T extends CustomPacketPayload> void registerClientbound(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             Consumer<T> clientHandler);

    <T extends CustomPacketPayload> void registerServerbound(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                             BiConsumer<T, ServerPlayer> serverHandler);

    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    void sendToTracking(Entity entity, CustomPacketPayload payload);

    void sendToTrackingAndSelf(Entity entity, CustomPacketPayload payload);

    void sendToAll(MinecraftServer server, CustomPacketPayload payload);

    void sendToServer(CustomPacketPayload payload);

    /**
     * Lets server code check whether a player's connection accepts a payload type before sending
     * to it.
     */
    boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type);
}
