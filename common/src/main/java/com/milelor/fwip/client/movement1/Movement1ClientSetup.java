/*
 * Wires movement_1 into the client once at startup through the platform hooks and the FX registry.
 * It registers providers for three particle types and renderers for five entity types. It then
 * adds a body-transform hook and the two rewind FX handlers. Last, it starts Movement1Client's
 * behavior hooks and tick and logout listeners, then the self-test.
 */
package com.milelor.fwip.client.movement1;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.dart.behavior.movement.BubbleDart;
import com.milelor.fwip.dart.behavior.movement.OrbitDart;
import com.milelor.fwip.dart.behavior.movement.ReverseDart;
import com.milelor.fwip.dart.behavior.movement.RewindDart;
import com.milelor.fwip.dart.behavior.movement.ShadowPinDart;
import com.milelor.fwip.dart.behavior.movement.TetherDart;
import com.milelor.fwip.platform.FwipClientHooks;

/** Client wiring for movement_1: particle providers, the custom renderers, the body transform,
 * and the FX handlers. */
public final class Movement1ClientSetup {
    /**
     * Holds only static setup and is never instantiated.
     */
    private Movement1ClientSetup() {}

    /**
     * Each particle and entity type comes from its dart behavior class and is paired with its
     * client-side factory here.
     */
    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerParticleProvider(BubbleDart.SMALL_BUBBLE, Movement1Particles.DartBubbleProvider::new);
        hooks.registerParticleProvider(ReverseDart.ARROW, Movement1Particles.ReverseArrowProvider::new);
        hooks.registerParticleProvider(RewindDart.CLOCK, Movement1Particles.RewindClockProvider::new);

        hooks.registerEntityRenderer(BubbleDart.BUBBLE, BubbleRenderer::new);
        hooks.registerEntityRenderer(OrbitDart.PEBBLES, OrbitPebblesRenderer::new);
        hooks.registerEntityRenderer(RewindDart.ECHO, RewindEchoRenderer::new);
        hooks.registerEntityRenderer(ShadowPinDart.PIN, ShadowPinRenderer::new);
        hooks.registerEntityRenderer(TetherDart.ROPE, TetherRopeRenderer::new);

        // The hook's visual argument is dropped; bodyTransform reads everything it needs from the
        // render state.
        ModelPoseHooks.addBodyTransform((state, visual, poseStack) -> Movement1Client.bodyTransform(state, poseStack));

        // rewind path replay for the local player
        ClientFx.register(RewindDart.FX_PATH, Movement1Client::path);
        // FX_PATH payloads fill the recorded path two points at a time. FX_GO then trims the path
        // and starts the replay, so the path points have to arrive before the go.
        ClientFx.register(RewindDart.FX_GO, Movement1Client::go);

        // This sets the behavior classes' client hooks and adds the extractor, tick and logout
        // listeners.
        Movement1Client.init();
        Movement1SelfTest.init();
    }
}
