package com.milelor.fwip.neoforge.client;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.neoforge.platform.NeoForgeFwipNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * NeoForge egress for client-to-server payloads, kept apart from {@link NeoForgeFwipNetwork} so a
 * dedicated server never loads client classes.
 */
public final class NeoForgeClientNetwork {

    private NeoForgeClientNetwork() {}

    /**
     * Sends {@code payload} on the current connection. Without a connection the payload is dropped
     * with a debug log; an over-cap payload is dropped by {@link NeoForgeFwipNetwork#fits}.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            Fwip.LOGGER.debug("Fwip payload {} not sent: not connected to a server", payload.type().id());
            return;
        }
        // Sized against the connection's own registries, the same cap the server side applies.
        if (NeoForgeFwipNetwork.fits(payload, connection.registryAccess(), ConnectionType.NEOFORGE)) {
            connection.send(new ServerboundCustomPayloadPacket(payload));
        }
    }
}
