/*
 * Connects each server-to-client payload type to its client action: it answers the version
 * handshake, applies synced config, opens the config screen, and stores stuck darts, entity
 * visuals and pull animations in ClientState. Effect payloads are passed to ClientFx. init also
 * registers the logout callbacks that reset this state between sessions.
 */
package com.milelor.fwip.client;

import com.milelor.fwip.client.compat.FwipCompatClient;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.Handshake;
import com.milelor.fwip.network.payload.ConfigSyncPayload;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.network.payload.EntityVisualsPayload;
import com.milelor.fwip.network.payload.HandshakePayload;
import com.milelor.fwip.network.payload.HandshakeReplyPayload;
import com.milelor.fwip.network.payload.OpenConfigScreenPayload;
import com.milelor.fwip.network.payload.PullAnimationPayload;
import com.milelor.fwip.network.payload.StuckDartsPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.pull.PullPhase;

import net.minecraft.client.Minecraft;

/** Registers client-side S2C handlers onto the client network spine. */
final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {}

    static void init() {
        // version handshake: reply, then notify client compat
        FwipPayloads.setClientHandler(HandshakePayload.TYPE, p -> {
            // The reply carries this client's mod version from Handshake.modVersion() together
            // with the literal 1.
            FwipNetwork.INSTANCE.sendToServer(new HandshakeReplyPayload(Handshake.modVersion(), 1));
            FwipCompatClient.onHandshake();
        });
        FwipPayloads.setClientHandler(ConfigSyncPayload.TYPE, p -> {
            // The synced values are applied first, so the disabled-darts state and the compat
            // listeners both see the new config.
            FwipConfig.applySynced(p.values());
            DisabledDartsClient.onServerConfigApplied();
            FwipCompat.fireServerConfigApplied();
        });
        // server request to open the config screen
        FwipPayloads.setClientHandler(OpenConfigScreenPayload.TYPE, p -> {
            Minecraft mc = Minecraft.getInstance();
            // When no config screen is available the request is ignored, and otherwise the current
            // screen is handed to the factory.
            if (FwipClient.hasConfigScreen())
                mc.gui.setScreen(FwipClient.createConfigScreen(mc.gui.screen()));
        });
        // An empty dart list removes the entity's entry, while darts missing from the new list
        // stay findable by serial for a while.
        FwipPayloads.setClientHandler(StuckDartsPayload.TYPE,
                p -> ClientState.setStuck(p.entityId(), p.darts()));
        FwipPayloads.setClientHandler(EntityVisualsPayload.TYPE,
                p -> ClientState.setVisuals(p.entityId(), p.visuals()));
        // The phase arrives as an ordinal, and PullPhase.NONE clears the puller's animation
        // instead of storing one.
        FwipPayloads.setClientHandler(PullAnimationPayload.TYPE,
                p -> ClientState.setPull(p.puller(), p.target(), p.serial(),
                        PullPhase.byOrdinal(p.phase()), p.durationTicks()));
        FwipPayloads.setClientHandler(DartFxPayload.TYPE, p -> {
            Minecraft mc = Minecraft.getInstance();
            // Effects that arrive while no client level exists are dropped.
            if (mc.level != null) ClientFx.play(mc.level, p);
        });
        // On logout all stored state is cleared, so ids from one session never match entities in
        // the next.
        FwipClient.onLogout(ClientState::clear);
        FwipClient.onLogout(DisabledDartsClient::reset);
        FwipClient.onLogout(FwipCompatClient::onLogout);
    }
}
