/*
 * Registers client-side content in one fixed sequence: models, visuals, a ClientState tick
 * listener, the dart entity renderer, a stuck-dart layer for living renderers, overlays,
 * particles, the HUD, the pouch menu screen, config entry points and several dev and test
 * harnesses. Loader-specific registrations go through the FwipClientHooks singleton, and
 * FwipClientSetup calls this after config, payload handlers and keys are in place.
 */
package com.milelor.fwip.client;

import com.milelor.fwip.client.debug.DebugOverlay;
import com.milelor.fwip.client.dev.BalloonsResizeHallScene;
import com.milelor.fwip.client.dev.ClientSelfTest;
import com.milelor.fwip.client.dev.DevLaunch;
import com.milelor.fwip.client.dev.PerfBudgetTest;
import com.milelor.fwip.client.dev.RenderCompatScene;
import com.milelor.fwip.client.hud.FwipHud;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.particle.FwipParticleProviders;
import com.milelor.fwip.client.render.ClientVisuals;
import com.milelor.fwip.client.render.DartEntityRenderer;
import com.milelor.fwip.client.render.StuckDartLayer;
import com.milelor.fwip.client.screen.ConfigEntryPoints;
import com.milelor.fwip.client.screen.DartPouchScreen;
import com.milelor.fwip.client.speech.SpeechBubbles;
import com.milelor.fwip.client.test.ClientTestRunner;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.registry.FwipEntities;
import com.milelor.fwip.registry.FwipMenus;

final class FwipClientRegistry {
    private FwipClientRegistry() {}

    static void init() {
        // Fetched once and used for the renderer, layer and menu-screen registrations below; it is
        // also handed to PerfBudgetTest.
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;

        // Models.
        FwipModels.init();
        // Client visuals.
        ClientVisuals.init();
        // Added to FwipClient's end-of-tick list, so it runs after FwipKeys.tick, which
        // FwipClientSetup registers earlier.
        FwipClient.onClientTick(client -> ClientState.tick());

        hooks.registerEntityRenderer(FwipEntities.DART, DartEntityRenderer::new);
        // Stuck-dart layer on every living entity renderer.
        hooks.addLayerToEveryLivingRenderer(StuckDartLayer::create);

        // Debug overlay + speech bubbles.
        DebugOverlay.init();
        SpeechBubbles.init();

        // Particle providers.
        FwipParticleProviders.init();

        // HUD.
        FwipHud.init();

        // Dart Pouch screen.
        hooks.registerMenuScreen(FwipMenus.DART_POUCH, DartPouchScreen::new);

        // Config screen entry points.
        ConfigEntryPoints.init();

        // Dev-only client self-test.
        ClientSelfTest.init();

        // Dev-only render compat scene.
        RenderCompatScene.init();

        // Test-content runner.
        ClientTestRunner.init();
        // Performance budget test harness.
        PerfBudgetTest.init(hooks);
        DevLaunch.init();
        BalloonsResizeHallScene.init();
    }
}
