package com.milelor.fwip.client.movement2;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.client.render.StuckDartLayer;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.movement.AnchorDart;
import com.milelor.fwip.dart.behavior.movement.BalloonDart;
import com.milelor.fwip.dart.behavior.movement.FeatherDart;
import com.milelor.fwip.dart.behavior.movement.MagnetDart;
import com.milelor.fwip.dart.behavior.movement.MomentumDart;
import com.milelor.fwip.dart.behavior.movement.RubberScrap;
import com.milelor.fwip.dart.behavior.movement.SwapDart;
import com.milelor.fwip.platform.FwipClientHooks;

/// Client wiring for the movement add-on: particles, renderers, model pose, FX handlers, ticks.
public final class Movement2ClientSetup {
    private Movement2ClientSetup() {}

    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;

        // Particles.
        hooks.registerParticleProvider(SwapDart.SWIRL, Movement2Particles.SwirlProvider::new);
        hooks.registerParticleProvider(MagnetDart.FLECK, Movement2Particles.FleckProvider::new);
        hooks.registerParticleProvider(MomentumDart.SPEED_LINE, Movement2Particles.SpeedLineProvider::new);
        hooks.registerParticleProvider(FeatherDart.FEATHER, Movement2Particles.DriftFeatherProvider::new);
        hooks.registerParticleProvider(AnchorDart.IRON_CHIP, Movement2Particles.IronChipProvider::new);
        hooks.registerParticleProvider(RubberScrap.TYPE, Movement2Particles.ScrapProvider::new);

        // Renderers for the balloon and anchor entities.
        hooks.registerEntityRenderer(BalloonDart.BALLOON, BalloonRenderer::new);
        hooks.registerEntityRenderer(AnchorDart.ANCHOR, AnchorRenderer::new);

        // Record where each stuck balloon dart is rendered.
        StuckDartLayer.registerExtra(DartTypes.BALLOON, (dart, poseStack, collector, light, state) -> DartTiePoints.captureBalloon(dart, poseStack, state));
        // Record where the stuck anchor dart is rendered.
        StuckDartLayer.registerExtra(DartTypes.ANCHOR, (dart, poseStack, collector, light, state) -> DartTiePoints.captureAnchor(dart, poseStack, state));

        // The tumble is applied as a body transform on the model's pose stack.
        ModelPoseHooks.addBodyTransform(Movement2Client::tumbleTransform);

        // FX handlers.
        ClientFx.register(FeatherDart.FX_TUMBLE, Movement2Client::startTumble);
        ClientFx.register(AnchorDart.FX_SHAKE, Movement2Client::shake);

        // Ticks, camera and reset.
        Movement2Client.init();

        Movement2SelfTest.init();
    }
}
