/*
 * Registers the trap darts' client pieces through FwipClientHooks: particle providers, entity
 * renderers and the spring block-entity renderer. It also adds extra stuck-dart drawing for the
 * Skitter and Drum, plus a body transform that tips tripped mobs over using the tripwire fall
 * clips. Both hooks work from ClientState's clock plus the partial tick. The body transform shares
 * the static FALL pose, which it resets before each sample. init ends by calling
 * Trap1SelfTest.init.
 */
package com.milelor.fwip.client.trap1;

import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.render.ModelPoseHooks;
import com.milelor.fwip.client.render.StuckDartLayer;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.trap.DrumDart;
import com.milelor.fwip.dart.behavior.trap.PhaseDart;
import com.milelor.fwip.dart.behavior.trap.RicochetDart;
import com.milelor.fwip.dart.behavior.trap.SeedpodDart;
import com.milelor.fwip.dart.behavior.trap.SkitterDart;
import com.milelor.fwip.dart.behavior.trap.SpringBlockEntity;
import com.milelor.fwip.dart.behavior.trap.SpringDart;
import com.milelor.fwip.dart.behavior.trap.TripwireDart;
import com.milelor.fwip.platform.FwipClientHooks;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/** Client registrations for the trap darts: particles, entity and block-entity renderers, and render hooks. */
public final class Trap1ClientSetup {
	private Trap1ClientSetup() {
	}

	/** Leg hip positions for the Skitter while it is stuck in a target. */
	private static final float[] STUCK_HIPS = {5f, 6.5f, 8f};

	public static void init() {
		FwipClientHooks hooks = FwipClientHooks.INSTANCE;
		// BitProvider and FlutterProvider are each registered for two particle types.
		hooks.registerParticleProvider(RicochetDart.SPARK, Trap1Particles.SparkProvider::new);
		hooks.registerParticleProvider(PhaseDart.TRAIL, Trap1Particles.TrailProvider::new);
		hooks.registerParticleProvider(PhaseDart.RIPPLE, Trap1Particles.RippleProvider::new);
		hooks.registerParticleProvider(SeedpodDart.THORN_BITS, Trap1Particles.BitProvider::new);
		hooks.registerParticleProvider(SeedpodDart.WITHER_LEAF, Trap1Particles.FlutterProvider::new);
		hooks.registerParticleProvider(DrumDart.THUMP, Trap1Particles.ThumpProvider::new);
		hooks.registerParticleProvider(DrumDart.SPLINTER, Trap1Particles.BitProvider::new);
		hooks.registerParticleProvider(TripwireDart.FIBRE, Trap1Particles.FlutterProvider::new);

		hooks.registerEntityRenderer(SkitterDart.ENTITY, SkitterRenderer::new);
		hooks.registerEntityRenderer(SeedpodDart.THORN, ThornRenderer::new);
		hooks.registerEntityRenderer(DrumDart.DRUM, DrumRenderer::new);
		hooks.registerEntityRenderer(TripwireDart.CORD, CordRenderer::new);
		// A typed local gives the constructor reference its BlockEntityRendererProvider target
		// with SpringRenderer.State.
		BlockEntityRendererProvider<SpringBlockEntity, SpringRenderer.State> springFactory = SpringRenderer::new;
		hooks.registerBlockEntityRenderer(SpringDart.SPRING_ENTITY, springFactory);

		StuckDartLayer.registerExtra(DartTypes.SKITTER, (dart, pose, collector, light, state) -> {
			if (state.isInvisible) {
				return;
			}
			EntityVisual vs = FwipRenderStateHolder.of(state);
			float partial = vs != null ? vs.partialTick : 0f;
			// Ticks since the dart stuck. The partial tick falls back to 0 when the state carries
			// no EntityVisual.
			float age = ClientState.now() - dart.stuckAt() + partial;
			int span = Math.max(1, SkitterDart.get().wiggleTicks.i());
			// Legs wiggle only in the first span ticks after sticking; a negative age also draws
			// nothing.
			if (age < 0f || age > span) {
				return;
			}
			float clip = Trap1Anim.length(Trap1Anim.SKITTER_WIGGLE);
			// The wiggle window is stretched over the whole clip: span 20, age 5 and clip length 2
			// give time 0.5.
			SkitterLegs.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor,
					STUCK_HIPS, Trap1Anim.SKITTER_WIGGLE, age / span * clip, 1f, null, 0f);
		});
		StuckDartLayer.registerExtra(DartTypes.DRUM, DrumModel::submitStuck);

		// Tips a tripped mob over while the tripwire fall clip plays.
		ModelPoseHooks.addBodyTransform((state, vs, pose) -> {
			if (vs == null) {
				return;
			}
			// 0 means this entity has no tripped visual, so nothing is changed.
			int origin = ClientState.visual(vs.id, "fwip:tripped");
			if (origin == 0 || state.deathTime > 0f) {
				return;
			}
			float age = TripwireDart.fallAge(origin, ClientState.now(), vs.partialTick);
			// Tall mobs use the forward fall and others the sideways fall. Height 1.8 against
			// width 0.6 exceeds 0.78, so it is standing.
			boolean standing = state.boundingBoxHeight > state.boundingBoxWidth * 1.3f;
			String clip = standing ? Trap1Anim.TRIPWIRE_FALL : Trap1Anim.TRIPWIRE_FALL_SIDE;
			float length = Trap1Anim.length(clip);
			if (length <= 0f || age > length) {
				return;
			}
			FALL.reset();
			Trap1Anim.sample(clip, "body", age, FALL);
			// Lift the body in proportion to its tilt so the tipped bounding box stays above the ground.
			float angle = Math.max(Math.abs(FALL.rx), Math.abs(FALL.rz));
			// Width 0.6 at a 90° tilt and scale 1 lifts by 0.27. Dividing by the scale keeps the
			// lift in the model's own units, and the 0.001 floor guards a zero scale.
			float drop = state.boundingBoxWidth * 0.45f * Math.abs(Mth.sin(angle * Mth.DEG_TO_RAD))
					/ Math.max(0.001f, state.scale);
			pose.translate(0f, drop, 0f);
			Trap1Anim.apply(pose, FALL);
		});

		Trap1SelfTest.init();
	}

	/**
	 * Scratch pose used only by the tripwire body transform.
	 */
	private static final KeyframeAnimation.Pose FALL = new KeyframeAnimation.Pose();
}
