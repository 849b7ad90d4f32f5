/*
 * Registers the body group's particle providers, renderers, the overlay layer on every living
 * renderer, the barnacle extra for stuck darts, a hiccup pose transform and the fx handlers. It
 * then starts the client state and self-test; it is meant to run once during client setup.
 */
package com.milelor.fwip.client.body2;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.client.render.StuckDartLayer;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.body.BrittleDart;
import com.milelor.fwip.dart.behavior.body.ConfettiDart;
import com.milelor.fwip.dart.behavior.body.HiccupDart;
import com.milelor.fwip.dart.behavior.body.MoltingDart;
import com.milelor.fwip.dart.behavior.body.TarDart;
import com.milelor.fwip.platform.FwipClientHooks;

/** Wiring for the body group's client side: particles, renderers, layers, pose hooks and fx. */
public final class Body2ClientSetup {
    private Body2ClientSetup() {}

    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerParticleProvider(ConfettiDart.CONFETTI, Body2Particles.ConfettiProvider::new);
        hooks.registerParticleProvider(BrittleDart.BONE_CHIP, Body2Particles.BoneChipProvider::new);
        hooks.registerParticleProvider(HiccupDart.BUBBLE, Body2Particles.HiccupBubbleProvider::new);
        hooks.registerParticleProvider(MoltingDart.HUSK_FLAKE, Body2Particles.HuskFlakeProvider::new);
        hooks.registerParticleProvider(TarDart.TAR_DRIP, Body2Particles.TarDripProvider::new);
        hooks.registerEntityRenderer(MoltingDart.HUSK, MoltingHuskRenderer::new);
        hooks.registerEntityRenderer(ConfettiDart.DECAL, ConfettiDecalRenderer::new);
        hooks.addLayerToEveryLivingRenderer(Body2OverlayLayer::create);
        // barnacle clusters render with the stuck barnacle dart, sized by its stage
        StuckDartLayer.registerExtra(DartTypes.BARNACLE, BarnacleStages::submit);
        // Render data without a playing hiccup (age -1) is left unscaled. At age 1 the body is
        // scaled by 0.86 in x and z and 1.22 in y.
        ModelPoseHooks.addBodyTransform((state, visual, poseStack) -> {
            if (!(state instanceof Body2RenderData data)) return;
            float age = data.fwip$hiccupAge();
            if (age < 0) return;
            float w = Body2Client.squashWidth(age);
            poseStack.scale(w, Body2Client.squashHeight(age), w);
        });
        // Both handlers are registered before Body2Client.init, so the fx routes exist once its
        // listeners start.
        ClientFx.register(HiccupDart.FX, Body2Client::playHiccup);
        ClientFx.register(ConfettiDart.FX_BURST, Body2Client::playConfettiBurst);
        Body2Client.init();
        Body2SelfTest.init();
    }
}
