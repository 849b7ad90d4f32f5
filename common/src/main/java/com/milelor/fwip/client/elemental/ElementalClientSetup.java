/*
 * Hooks the elemental darts' client visuals into shared registries when init runs. Each dart
 * particle type gets an ElementalParticles.Provider, which passes that type's own sprite set to a
 * per-kind particle constructor. Dart entity types get cloud, swarm, shell or root renderers, and
 * every living renderer gains one overlay layer. Stuck darts get extra models and glow predicates,
 * and named effect ids are routed to client effect handlers. Everything goes through
 * FwipClientHooks.INSTANCE or static registries, so the class keeps no state of its own.
 */
package com.milelor.fwip.client.elemental;

import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.client.render.StuckDartLayer;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.elemental.BloomDart;
import com.milelor.fwip.dart.behavior.elemental.EmberDart;
import com.milelor.fwip.dart.behavior.elemental.FireflyDart;
import com.milelor.fwip.dart.behavior.elemental.FrostDart;
import com.milelor.fwip.dart.behavior.elemental.GlowDart;
import com.milelor.fwip.dart.behavior.elemental.HiveDart;
import com.milelor.fwip.dart.behavior.elemental.InkDart;
import com.milelor.fwip.dart.behavior.elemental.SporeDart;
import com.milelor.fwip.dart.behavior.elemental.StaticDart;
import com.milelor.fwip.dart.behavior.elemental.SwarmSwat;
import com.milelor.fwip.dart.behavior.elemental.VineDart;
import com.milelor.fwip.platform.FwipClientHooks;

/**
 * Registers the elemental darts' client-side rendering: particle providers for every
 * burst/trail dart, custom entity renderers for the ambient clouds (frost shell, swarms,
 * ink cloud, spore cloud, vine roots) and the body-overlay layer.
 */
public final class ElementalClientSetup {
    /**
     * Only static setup lives here, so the constructor is private and nothing can create an
     * instance.
     */
    private ElementalClientSetup() {}

    public static void init() {
        // All particle, renderer and layer registrations below go through this single platform
        // hook instance.
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;

        // Particle providers
        hooks.registerParticleProvider(FrostDart.SPARKLE, s -> new ElementalParticles.Provider(s, ElementalParticles.FrostSparkle::new));
        hooks.registerParticleProvider(EmberDart.SPARK, s -> new ElementalParticles.Provider(s, ElementalParticles.EmberSpark::new));
        hooks.registerParticleProvider(StaticDart.SPARK, s -> new ElementalParticles.Provider(s, ElementalParticles.StaticSpark::new));
        hooks.registerParticleProvider(SporeDart.SPORE, s -> new ElementalParticles.Provider(s, ElementalParticles.Spore::new));
        hooks.registerParticleProvider(FireflyDart.GLINT, s -> new ElementalParticles.Provider(s, ElementalParticles.FireflyGlint::new));
        hooks.registerParticleProvider(GlowDart.MOTE, s -> new ElementalParticles.Provider(s, ElementalParticles.GlowMote::new));
        hooks.registerParticleProvider(InkDart.INK, s -> new ElementalParticles.Provider(s, ElementalParticles.InkBlot::new));
        // Petals and leaves share the Flutter motion but are separate particle types, so each
        // provider receives a different sprite set s.
        hooks.registerParticleProvider(BloomDart.PETAL, s -> new ElementalParticles.Provider(s, ElementalParticles.Flutter::new));
        hooks.registerParticleProvider(VineDart.LEAF, s -> new ElementalParticles.Provider(s, ElementalParticles.Flutter::new));

        // Ambient cloud renderers
        hooks.registerEntityRenderer(FrostDart.SHELL, FrostShellRenderer::new);
        // Firefly and hive swarms use two variants of the same swarm renderer family.
        hooks.registerEntityRenderer(FireflyDart.SWARM, SwarmRenderer.Fireflies::new);
        hooks.registerEntityRenderer(HiveDart.SWARM, SwarmRenderer.Bees::new);
        hooks.registerEntityRenderer(InkDart.CLOUD, CloudRenderers.Ink::new);
        hooks.registerEntityRenderer(SporeDart.CLOUD, CloudRenderers.Spores::new);
        hooks.registerEntityRenderer(VineDart.ROOTS, VineRootsRenderer::new);

        // Body overlays (frost / glow / reveal)
        hooks.addLayerToEveryLivingRenderer(ElementalOverlayLayer::create);

        // Extra stuck-dart models
        StuckDartLayer.registerExtra(DartTypes.SPORE, ElementalStuckModels::spore);
        // These models are drawn only for darts of the given type that are stuck in an entity.
        StuckDartLayer.registerExtra(DartTypes.EMBER, ElementalStuckModels::ember);
        StuckDartLayer.registerExtra(DartTypes.TRACKING, ElementalStuckModels::trackingGlint);

        // Glowing stuck skins
        DartModels.registerStuckGlow(DartTypes.EMBER, d -> d.stage() == 1);
        // A predicate that always returns true makes glow and firefly darts glow for as long as
        // they are stuck, unlike ember, which glows only at stage 1.
        DartModels.registerStuckGlow(DartTypes.GLOW, d -> true);
        DartModels.registerStuckGlow(DartTypes.FIREFLY, d -> true);
        // Tracking darts glow only while blinkOn returns true for the dart, so the stuck glint
        // blinks.
        DartModels.registerStuckGlow(DartTypes.TRACKING, ElementalStuckModels::blinkOn);

        // Client effect handlers and pose hooks
        ClientFx.register(StaticDart.FX_ARC, StaticArcs::play);
        ClientFx.register(StaticDart.FX_NODE, StaticArcs::node);
        ClientFx.register(SwarmSwat.FX_SWAT, ElementalClient::playSwat);
        ClientFx.register(HiveDart.FX_STING, ElementalClient::playSting);
        // The swat pose is added as a part-pose hook, so it can change model parts while they are
        // being posed.
        ModelPoseHooks.addPartPose(ElementalClient::swatPose);

        // Runs after every registration above has been made.
        ElementalClient.init();
        ElementalSelfTest.init();
    }
}
