package com.milelor.fwip.portal.ip.network;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.portal.ip.api.PortalAPI;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * Wraps a packet meant for another dimension than the player's own, so a client running the engine can apply it
 * to that dimension's world.
 */
public final class PacketRedirection {
    private PacketRedirection() {
    }

    /** A packet and the id of the dimension it belongs to. */
    public record Payload(int dimensionIntId, Packet<?> packet) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(Fwip.id("portal_redirect"));

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    /** {@code packet} wrapped for the client world of {@code dimension}. */
    @SuppressWarnings("unchecked")
    public static Packet<ClientGamePacketListener> createRedirectedMessage(MinecraftServer server,
            ResourceKey<Level> dimension, Packet<ClientGamePacketListener> packet) {
        int id = PortalAPI.serverDimKeyToInt(server, dimension);
        // The custom payload packet is handled by the common listener that every game listener extends.
        return (Packet<ClientGamePacketListener>) (Packet<?>) new ClientboundCustomPayloadPacket(new Payload(id, packet));
    }
}
