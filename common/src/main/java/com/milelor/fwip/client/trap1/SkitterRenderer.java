/*
 * Draws the Skitter dart entity in a look chosen by the phase byte copied from the entity each
 * frame. extractRenderState snapshots entity data into State, blending between ticks with the
 * partial tick, and submit reads only that snapshot. Phase 0 poses the dart where it is stuck.
 * Phase 1 blends from that stuck pose to a standing pose while the legs play the sprout clip. Any
 * other phase stands the body up, flips it while dying and tilts it while climbing, then drives
 * the legs with the leap clip in phase 3 or the walk clip otherwise.
 */
package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.trap.SkitterDart;
import com.milelor.fwip.dart.behavior.trap.SkitterDartEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Renders the Skitter dart in every phase: stuck, sprouting legs, and walking or leaping. */
public final class SkitterRenderer extends EntityRenderer<SkitterDartEntity, SkitterRenderer.State> {
	/**
	 * Hip positions handed to SkitterLegs in the sprouting, leaping and walking phases, one value
	 * per leg pair.
	 */
	private static final float[] HIPS = {3f, 4.6f, 6.2f};
	/**
	 * Standing height in model pixels, divided by 16 where used, so the body sits 2.4 / 16 = 0.15
	 * blocks up.
	 */
	private static final float STAND_PX = 2.4f;

	public SkitterRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		this.shadowRadius = 0.12f;
	}

	public static final class State extends EntityRenderState {
		byte phase;
		float phaseAge;
		float stuckYaw;
		float stuckPitch;
		final Vector3f stuckOffset = new Vector3f();
		float bodyYaw;
		float walkPos;
		float walkSpeed;
		float climb;
		boolean barbed;
		float deathTime;
		boolean hurt;
		/**
		 * Overwritten in extractRenderState with a value of at least 1, so the phase-1 divisions
		 * never divide by zero.
		 */
		int sproutTicks = 10;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(SkitterDartEntity entity, State state, float partial) {
		super.extractRenderState(entity, state, partial);
		state.phase = entity.phase();
		// The partial tick is added so the sprout and leap clips advance smoothly between ticks.
		state.phaseAge = entity.clientPhaseAge + partial;
		state.stuckYaw = entity.stuckYaw();
		state.stuckPitch = entity.stuckPitch();
		state.stuckOffset.set(entity.stuckOffset());
		state.bodyYaw = Mth.rotLerp(partial, entity.yBodyRotO, entity.yBodyRot);
		state.walkPos = entity.walkAnimation.position(partial);
		// Walk speed is boosted and capped to a 0..1 leg-animation weight: a speed of 0.2 gives
		// 0.5, and 0.5 gives 1.25, which is capped to 1.
		state.walkSpeed = Math.min(1f, entity.walkAnimation.speed(partial) * 2.5f);
		state.climb = Mth.lerp(partial, entity.clientClimbO, entity.clientClimb);
		state.barbed = entity.isBarbed();
		// Stays exactly 0 while alive, so submit can test deathTime > 0 both for the hurt overlay
		// and for the death flip.
		state.deathTime = entity.deathTime > 0 ? entity.deathTime + partial : 0f;
		state.hurt = entity.hurtTime > 0;
		// The clip length is clamped to at least 1 tick because submit divides phaseAge by it.
		state.sproutTicks = Math.max(1, SkitterDart.get().sproutAnimationTicks());
	}

	@Override
	public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		DartModels.Visual v = DartModels.get(DartTypes.SKITTER, s.barbed);
		// The hurt-tinted overlay is shown while the entity is hurt and throughout its death.
		int overlay = s.hurt || s.deathTime > 0f ? OverlayTexture.pack(0f, true) : OverlayTexture.NO_OVERLAY;
		int light = s.lightCoords;

		pose.pushPose();
		if (s.phase == 0) {
			// stuck in a target
			stuckPose(s, pose, v, 1f);
			v.submit(pose, collector, light, overlay, s.outlineColor, false);
		} else if (s.phase == 1) {
			// sprouting legs and pulling free
			float rise = Ease.inOutCubic(Mth.clamp(s.phaseAge / s.sproutTicks, 0f, 1f));
			// draw uses half the sprout time, so it finishes first. With sproutTicks 10 and
			// phaseAge 5, rise = inOutCubic(0.5) = 0.5 but draw = outCubic(1) = 1, so the dart is
			// fully pulled out halfway through the lift.
			float draw = Ease.outCubic(Mth.clamp(s.phaseAge / (s.sproutTicks * 0.5f), 0f, 1f));
			// The stuck offset fades to zero as rise goes 0→1, while the height climbs to the
			// STAND_PX standing height.
			pose.translate(s.stuckOffset.x() * (1f - rise),
					s.stuckOffset.y() * (1f - rise) + STAND_PX / 16f * rise,
					s.stuckOffset.z() * (1f - rise));
			// rotLerp turns the shortest way from the stuck yaw to the walking yaw, 180 - bodyYaw,
			// which phase 2 and later also use.
			float yaw = Mth.rotLerp(rise, s.stuckYaw + 180f, 180f - s.bodyYaw);
			pose.rotateDegrees(Axis.YP, yaw);
			pose.rotateDegrees(Axis.XP, Mth.lerp(rise, s.stuckPitch, 0f));
			// At rise 0 this matches stuckPose with sink 1, and at rise 1 it matches the -22/64
			// shift of the standing branch, so there is no jump entering or leaving phase 1.
			pose.translate(0f, 0f, -v.length() * DartModels.sinkFraction() * (1f - draw) - 22f / 64f * rise);
			v.submit(pose, collector, light, overlay, s.outlineColor, false);
			SkitterLegs.submit(pose, collector, light, overlay, s.outlineColor, HIPS,
					Trap1Anim.SKITTER_SPROUT, s.phaseAge, 1f, null, 0f);
		} else {
			pose.translate(0f, STAND_PX / 16f, 0f);
			pose.rotateDegrees(Axis.YP, 180f - s.bodyYaw);
			if (s.deathTime > 0f) {
				// The body flips onto its back over 8 ticks, and outBack overshoots before
				// settling. For example, deathTime 4 samples the ease at 0.5.
				float k = Ease.outBack(Mth.clamp(s.deathTime / 8f, 0f, 1f), 1.4f);
				pose.rotateDegrees(Axis.ZP, 180f * k);
			}
			if (s.climb > 0.01f) {
				// Climbing tilts the body back by up to 80°, and values at or below 0.01 skip the
				// rotation.
				pose.rotateDegrees(Axis.XP, -80f * Ease.inOutCubic(s.climb));
			}
			pose.translate(0f, 0f, -22f / 64f);
			v.submit(pose, collector, light, overlay, s.outlineColor, false);
			if (s.phase == 3) {
				// leaping
				SkitterLegs.submit(pose, collector, light, overlay, s.outlineColor, HIPS,
						Trap1Anim.SKITTER_LEAP, s.phaseAge, 1f, null, 0f);
			} else {
				float period = Trap1Anim.length(Trap1Anim.SKITTER_WALK);
				// Walk distance is scaled by 6 and wrapped into the clip length. If the clip is
				// missing, its length is 0 and the cycle is held at 0.
				float cycle = period > 0f ? (s.walkPos * 6f) % period : 0f;
				SkitterLegs.submit(pose, collector, light, overlay, s.outlineColor, HIPS,
						Trap1Anim.SKITTER_WALK, cycle, s.walkSpeed, null, 0f);
			}
		}
		pose.popPose();
		// Called after popPose, so the base renderer works in the entity's frame without the
		// dart's rotations.
		super.submit(s, pose, collector, camera);
	}

	/**
	 * sink scales how far the dart is pushed back along its own -Z into the target; the only
	 * caller passes 1.
	 */
	private static void stuckPose(State s, PoseStack pose, DartModels.Visual v, float sink) {
		pose.translate(s.stuckOffset.x(), s.stuckOffset.y(), s.stuckOffset.z());
		pose.rotateDegrees(Axis.YP, s.stuckYaw + 180f);
		pose.rotateDegrees(Axis.XP, s.stuckPitch);
		pose.translate(0f, 0f, -v.length() * DartModels.sinkFraction() * sink);
	}
}
