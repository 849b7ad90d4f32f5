package com.milelor.fwip.fabric.client;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.fabric.platform.FabricFwipNetwork;
import com.milelor.fwip.network.Handshake;
import com.milelor.fwip.network.payload.HandshakePayload;
import com.milelor.fwip.network.payload.HandshakeReplyPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Fabric glue for the <em>client</em> side of the Fwip network: wires the channel's send seam to
 * the client play/config networking and answers the server's config-phase handshake.
 */
public final class FabricNetworkClient {
    private FabricNetworkClient() {}

    public static void init() {
        // Hands the shared channel its receiver-registration and send hooks.
        FabricFwipNetwork.attachClient(FabricNetworkClient::registerReceiver, FabricNetworkClient::send);

        // Config phase: answer the server's handshake with our mod version.
        ClientConfigurationNetworking.registerGlobalReceiver(HandshakePayload.TYPE,
                (payload, context) -> context.responseSender().sendPacket(new HandshakeReplyPayload(Handshake.modVersion(), 1)));
    }

    // Captures the wildcard payload type so the receiver can be registered with a concrete type.
    private static void registerReceiver(FabricFwipNetwork.PendingClientbound<?> pending) {
        registerTyped(pending);
    }

    private static <T extends CustomPacketPayload> void registerTyped(FabricFwipNetwork.PendingClientbound<T> pending) {
        // Fabric's receive context is dropped, so handlers see only the payload.
        ClientPlayNetworking.registerGlobalReceiver(pending.type(),
                (payload, context) -> pending.handler().accept(payload));
    }

    private static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // There is no connection outside a play session, so the payload is dropped with a warning
        // instead of being sent.
        if (connection == null) {
            Fwip.LOGGER.warn("Fwip: dropped serverbound payload {}: not connected", payload.type().id());
            return;
        }
        // Only payloads that fits accepts against the live connection's registry access are sent.
        // Any others are dropped here without a log line.
        if (FabricFwipNetwork.fits(payload, connection.registryAccess())) {
            ClientPlayNetworking.send(payload);
        }
    }
}
