package com.milelor.fwip.forge.client;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.forge.platform.ForgeFwipNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Forge egress for client-to-server payloads: sending, without throwing, when nothing is
 * connected or the server lacks the channel. See {@link ForgeFwipNetwork}.
 */
public final class ForgeFwipClientNetwork {

    private ForgeFwipClientNetwork() {}

    /**
     * Never throws and returns nothing. A payload is dropped with only a debug log when there is
     * no connection or the server lacks the channel, so callers cannot tell a send from a skip.
     */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            Fwip.LOGGER.debug("Fwip payload {} not sent: not connected to a server",
                    payload.type().id());
            return;
        }
        // A server without the channel gets nothing; the skipped send is only logged at debug.
        if (!ForgeFwipNetwork.isRemotePresent(connection.getConnection(), payload.type())) {
            Fwip.LOGGER.debug("Fwip payload {} not sent: the server has no Fwip channel",
                    payload.type().id());
            return;
        }
        // Encoding uses this connection's registry access, so the send must happen while that
        // connection is current.
        ForgeFwipNetwork.sendEncodedToServer(payload, connection.registryAccess());
    }
}
