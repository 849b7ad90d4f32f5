/*
 * Wires up the client side of one batch of darts. It registers particle providers for each dart's
 * particle types and adds glass and sneeze hooks for render-state extraction, a living-renderer
 * layer and a camera modifier. It also routes effect broadcasts into the leech, sympathy and
 * pinata client handlers, then ticks the leech and sympathy state every client tick and clears it
 * on logout. The self-test is started only after all of this registration is done.
 */
package com.milelor.fwip.client.group;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.body1.Body1Particle;
import com.milelor.fwip.client.body1.Body1SelfTest;
import com.milelor.fwip.client.body1.Body1Sprites;
import com.milelor.fwip.client.body1.GlassClient;
import com.milelor.fwip.client.body1.LeechClient;
import com.milelor.fwip.client.body1.PinataClient;
import com.milelor.fwip.client.body1.SneezeClient;
import com.milelor.fwip.client.body1.SympathyClient;
import com.milelor.fwip.dart.behavior.body.DebtDart;
import com.milelor.fwip.dart.behavior.body.LeechDart;
import com.milelor.fwip.dart.behavior.body.PinataDart;
import com.milelor.fwip.dart.behavior.body.SilencingDart;
import com.milelor.fwip.dart.behavior.body.SneezingDart;
import com.milelor.fwip.dart.behavior.body.SympathyDart;
import com.milelor.fwip.dart.behavior.body.ThornDart;
import com.milelor.fwip.platform.FwipClientHooks;

/** Client init for the first body batch — every particle provider, the stateful-effect hooks. */
public final class ClientBody1 {
    /**
     * This class only holds a static init, so it is never instantiated.
     */
    private ClientBody1() {}

    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;

        // particle providers (silenced / dud / leech / thorn / heart / thread / coin / spray / spark)
        hooks.registerParticleProvider(SilencingDart.HUSH,
                s -> new Body1Particle.Provider(s, Body1Particle.HUSH));
        hooks.registerParticleProvider(SilencingDart.DUD,
                s -> new Body1Particle.Provider(s, Body1Particle.DUD));
        // The leech, heart and thread providers pass their sprite set to Body1Sprites before
        // building the provider. The other providers use the set directly.
        hooks.registerParticleProvider(LeechDart.DROP, s -> {
            Body1Sprites.leech(s);
            return new Body1Particle.Provider(s, Body1Particle.LEECH);
        });
        hooks.registerParticleProvider(ThornDart.PRICK,
                s -> new Body1Particle.Provider(s, Body1Particle.THORN));
        hooks.registerParticleProvider(SympathyDart.HEART, s -> {
            Body1Sprites.heart(s);
            return new Body1Particle.Provider(s, Body1Particle.HEART);
        });
        hooks.registerParticleProvider(SympathyDart.THREAD, s -> {
            Body1Sprites.thread(s);
            return new Body1Particle.Provider(s, Body1Particle.THREAD);
        });
        hooks.registerParticleProvider(DebtDart.COIN,
                s -> new Body1Particle.Provider(s, Body1Particle.COIN));
        hooks.registerParticleProvider(SneezingDart.SPRAY,
                s -> new Body1Particle.Provider(s, Body1Particle.SPRAY));
        hooks.registerParticleProvider(PinataDart.SPARK,
                s -> new Body1Particle.Provider(s, Body1Particle.SPARK));

        // glass and sneeze render hooks
        FwipClient.addRenderStateExtractor(GlassClient::extract);
        // The glass layer is attached to every living-entity renderer, not to any single entity
        // type.
        hooks.addLayerToEveryLivingRenderer(renderer -> GlassClient.layer(renderer));
        // Sneeze contributes both extracted render state and a camera modifier.
        FwipClient.addRenderStateExtractor(SneezeClient::extract);
        FwipClient.addCameraModifier(SneezeClient::camera);

        // signal broadcasts → held state
        ClientFx.register(LeechDart.FX_STREAM, LeechClient::play);
        ClientFx.register(SympathyDart.FX_PULSE, SympathyClient::pulse);
        ClientFx.register(SympathyDart.FX_SNAP, SympathyClient::snap);
        ClientFx.register(PinataDart.FX_BURST, PinataClient::burst);

        // lifecycle: tick the leech and sympathy effects, clear them on logout
        FwipClient.onClientTick(mc -> {
            LeechClient.tick(mc);
            SympathyClient.tick(mc);
        });
        // Clearing on logout keeps held leech and sympathy state from one session from carrying
        // into the next.
        FwipClient.onLogout(() -> {
            LeechClient.clear();
            SympathyClient.clear();
        });

        // The self-test starts last, once every provider and hook above is registered.
        Body1SelfTest.init();
    }
}
