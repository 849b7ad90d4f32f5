package com.milelor.fwip.client.absurd.possessed;

import com.mojang.blaze3d.platform.InputConstants;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.FwipKeys;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingSync;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedClientHooks;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedParticles;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedPayloads;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Client wiring for the possessed building: renderer, particles, keybinds,
 * client hooks, tick consumers, pose hooks and logout cleanup.
 */
public final class PossessedClientSetup {

    private PossessedClientSetup() {
    }

    /** Pressed to release the possessed building; sends {@link PossessedPayloads.Release}. */
    public static final KeyMapping RELEASE = new KeyMapping("key.fwip.release_building",
            InputConstants.Type.KEYBOARD, 11, FwipKeys.CATEGORY);

    /**
     * Registers the entity renderer, particle providers, key mappings,
     * {@link PossessedClientHooks} functions and the client-tick, render-state
     * and logout consumers.
     */
    public static void init() {
        // Entity renderer, particle providers and key mappings all go through this single platform
        // hooks instance.
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerEntityRenderer(PossessedBuildingDart.BUILDING, BuildingRenderer::new);

        // Each possessed particle type has its own factory in PossessedParticlesClient.
        hooks.registerParticleProvider(PossessedParticles.SPARK, PossessedParticlesClient::spark);
        hooks.registerParticleProvider(PossessedParticles.SMOKE, PossessedParticlesClient::smoke);
        hooks.registerParticleProvider(PossessedParticles.FIZZLE, PossessedParticlesClient::fizzle);
        hooks.registerParticleProvider(PossessedParticles.WIND, PossessedParticlesClient::wind);
        hooks.registerParticleProvider(PossessedParticles.CHAIN_SHARD, PossessedParticlesClient::shard);

        // Key mappings go through the platform keybind channel.
        hooks.registerKeyMapping(RELEASE);
        // The helm suck and spit keys belong to HelmClient but are registered here alongside the
        // release key.
        hooks.registerKeyMapping(HelmClient.SUCK);
        hooks.registerKeyMapping(HelmClient.SPIT);

        // PossessedClientHooks function fields let the shared package reach
        // client-only code without importing it.
        PossessedClientHooks.localPlayer = () ->
                net.minecraft.client.Minecraft.getInstance().player;
        PossessedClientHooks.clientTick = p -> com.milelor.fwip.client.absurd.possessed.BuildingClient.tick(p);
        PossessedClientHooks.shapeChanged = s -> com.milelor.fwip.client.absurd.possessed.BuildingClient.invalidate(s);
        PossessedClientHooks.helmRiderTick = (h, p) ->
                com.milelor.fwip.client.absurd.possessed.HelmClient.riderTick(h, p);
        // Visual state is keyed by entity id, so only the id of the entity reaches ClientState.
        PossessedClientHooks.visual = (e, k) -> com.milelor.fwip.client.ClientState.visual(e.getId(), k);

        // Building sync payloads resolve entities against the current client level.
        com.milelor.fwip.dart.behavior.absurd.possessed.PossessedPayloads.clientHandler = p -> {
            Minecraft mc = Minecraft.getInstance();
            // Payloads that arrive while no level is loaded are dropped, not queued.
            if (mc.level != null) {
                BuildingSync.receive(p,
                        id -> mc.level.getEntity(id));
            }
        };
        // Consumes the release key and sends Release to the server.
        FwipClient.onClientTick(PossessedClientSetup::tick);
        // The helm tick is its own consumer and runs independently of the release-key handler
        // registered above.
        FwipClient.onClientTick(mc -> HelmClient.tick(mc));
        // The helmsman grip is applied through the render state, not the client tick.
        FwipClient.addRenderStateExtractor((player, state, pt) -> HelmPoses.extract(player, state, pt));
        // Arm poses and the body transform for the helmsman.
        com.milelor.fwip.client.render.ModelPoseHooks.addPartPose((model, asset, state, visual) -> HelmPoses.helmsmanArms(model, asset, state, visual));
        com.milelor.fwip.client.render.ModelPoseHooks.addBodyTransform((state, visual, ps) -> HelmPoses.bodyTransform(state, visual, ps));
        PossessedShake.init();
        // Drop client-side state on disconnect so a reconnect starts clean.
        FwipClient.onLogout(() -> {
            // Sync, building and helm state are each cleared, not only the sync store.
            BuildingSync.clear();
            BuildingClient.clear();
            HelmClient.clear();
        });
        PossessedSelfTest.init();
        PossessedHelmScene.init();
    }

    /**
     * Client-tick handler: if the release key was pressed since the last tick
     * and a player and connection exist, sends {@link PossessedPayloads.Release}
     * to the server.
     */
    private static void tick(Minecraft mc) {
        boolean pressed = false;
        // Drain every queued click, so several presses within one tick send a single Release.
        while (RELEASE.consumeClick()) {
            pressed = true;
        }
        // Clicks made with no player or no connection are still consumed above and dropped, never
        // sent on a later tick.
        if (pressed && mc.player != null && mc.getConnection() != null) {
            FwipNetwork.INSTANCE.sendToServer(new PossessedPayloads.Release());
        }
    }

}
