/*
 * Registers the client side of the trap goods in one pass through init(). It adds particle
 * providers keyed by the darts' particle handles, entity and block entity renderers, a layer on
 * each living renderer, and two item renderer codecs in the special model renderer id map. It then
 * hooks a per-tick call that hands the level's game time to Trap2Layer for clock cleanup. A logout
 * hook empties the frozen mob cache and the layer's clocks.
 */
package com.milelor.fwip.client.trap2;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.trap.AmberDart;
import com.milelor.fwip.dart.behavior.trap.BurrowingDart;
import com.milelor.fwip.dart.behavior.trap.CobwebDart;
import com.milelor.fwip.dart.behavior.trap.DecoyDart;
import com.milelor.fwip.dart.behavior.trap.FungalBridgeDart;
import com.milelor.fwip.dart.behavior.trap.MatryoshkaDart;
import com.milelor.fwip.dart.behavior.trap.PocketDart;
import com.milelor.fwip.mixin.trap2.client.SpecialModelRenderersAccessor;
import com.milelor.fwip.platform.FwipClientHooks;

/**
 * Client bootstrap for the trap.2 goods: particles, renderers, the living layer and the special
 * item renderers, registered through the platform hooks.
 */
public final class Trap2ClientSetup {
    private Trap2ClientSetup() {
    }

    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerParticleProvider(FungalBridgeDart.SPORE, Trap2Particles::spore);
        hooks.registerParticleProvider(DecoyDart.STRAW, Trap2Particles::straw);
        hooks.registerParticleProvider(DecoyDart.FEATHER, Trap2Particles::feather);
        hooks.registerParticleProvider(MatryoshkaDart.RING, Trap2Particles::ring);
        hooks.registerParticleProvider(CobwebDart.THREAD, Trap2Particles::thread);
        hooks.registerParticleProvider(PocketDart.SWIRL, Trap2Particles::swirl);

        hooks.registerEntityRenderer(DecoyDart.DECOY, DecoyRenderer::new);
        hooks.registerEntityRenderer(BurrowingDart.BURROWED, BurrowedDartRenderer::new);
        hooks.registerBlockEntityRenderer(AmberDart.COCOON_ENTITY, AmberCocoonRenderer::new);
        hooks.addLayerToEveryLivingRenderer(Trap2Layer::create);

        // Items: register the special model renderer codecs.
        SpecialModelRenderersAccessor.fwip$idMapper()
                .put(Fwip.id("amber_cocoon"), Trap2ItemRenderers.Cocoon.Unbaked.MAP_CODEC);
        // These ids are the names item model files use to select the two renderers; the unit
        // codecs carry no fields.
        SpecialModelRenderersAccessor.fwip$idMapper()
                .put(Fwip.id("pocketed_mob"), Trap2ItemRenderers.PocketedMob.Unbaked.MAP_CODEC);

        // Periodic clock cleanup while in a level; all cached state is dropped on logout.
        FwipClient.onClientTick(mc -> {
            // Skipped while no level is loaded, so the clock cleanup never reads game time from a
            // null level.
            if (mc.level != null) {
                Trap2Layer.tick(mc.level.getGameTime());
            }
        });
        // Clearing here keeps cached mobs and effect clocks from one session out of the next; the
        // tick only trims the layer's clocks.
        FwipClient.onLogout(() -> {
            FrozenMobs.clear();
            Trap2Layer.clear();
        });
        // Runs last, after every registration above has been made.
        Trap2SelfTest.init();
    }
}
