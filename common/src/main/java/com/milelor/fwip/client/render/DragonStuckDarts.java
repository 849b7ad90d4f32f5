package com.milelor.fwip.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ClientValues;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EnderDragonRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Darts stuck into the Ender Dragon.
 * <p>
 * The pose at a reference origin is recorded first; at submit time the
 * live pose is compared against it to get the transform into model space
 * and the model's uniform scale, which the binder then uses for every
 * stuck dart. A failure to draw is logged once and leaves the pose stack
 * as it was.
 */
public final class DragonStuckDarts {
	private DragonStuckDarts() { }

	/**
	 * Shared static scratch: submit and the binder must run on one thread and must not nest.
	 */
	private static final Matrix4f ORIGIN = new Matrix4f();
	private static final Matrix4f CURRENT = new Matrix4f();
	private static final Matrix4f TO_MODEL = new Matrix4f();
	private static final Matrix4f TMP = new Matrix4f();
	private static final Quaternionf SCRATCH = new Quaternionf();
	private static final LivingEntityRenderState EXTRAS_STATE = new LivingEntityRenderState();
	/**
	 * Cleared at each submit, so TO_MODEL is computed once, by the first dart bound.
	 */
	private static boolean toModelReady;
	private static float modelScale = 1f;
	private static boolean failedOnce;

	/** Binds darts through the origin-to-model transform, computed once per submit. */
	private static final StuckDartLayer.Binder BINDER = (dart, bones, state, visual, owner, generation) -> {
		if (!toModelReady) {
			// origin -> current pose, and its uniform scale
			TMP.set(ORIGIN).invertAffine().mul(CURRENT);
			// The cube root of |det| is the uniform scale. A scale of 2 on every axis gives det 8
			// and scale 2. A degenerate transform falls back to 1.
			float s = (float) Math.cbrt(Math.abs(TMP.determinant3x3()));
			modelScale = s > 1.0e-4f ? s : 1f;
			// The body yaw is undone here, so darts bind in the model's unrotated frame.
			TO_MODEL.set(TMP).invertAffine().rotateY((float) -Math.toRadians(owner.bodyYaw));
			toModelReady = true;
		}
		return StuckBinding.bindLive(dart, bones, TO_MODEL, modelScale, visual, owner, generation);
	};

	// -- the reference origin -----------------------------------------------

	public static void origin(EntityRenderState state, PoseStack poseStack) {
		EntityVisual v = FwipRenderStateHolder.of(state);
		// Recorded only when darts exist, matching the case where submit draws.
		if (v != null && !v.stuck.isEmpty()) ORIGIN.set(poseStack.last().pose());
	}

	// -- the submit ---------------------------------------------------------

	public static void submit(EntityModel<EnderDragonRenderState> model, EnderDragonRenderState state,
							  PoseStack poseStack, SubmitNodeCollector collector) {
		EntityVisual v = FwipRenderStateHolder.of(state);
		if (v == null || v.stuck.isEmpty() || !ClientValues.Visuals.STUCK_DARTS.on()) return;
		PoseStack.Pose top = poseStack.last();
		// On failure the stack is popped back to the entry pose, so the caller's push and pop
		// pairs stay balanced.
		try {
			// Poses the bones for this state before they are read for binding.
			model.setupAnim(state);
			ModelBones bones = ModelBones.of(model, state.entityType);
			CURRENT.set(poseStack.last().pose());
			toModelReady = false;
			StuckDartLayer.submitStuck(poseStack, collector, state.lightCoords, extrasState(state, v), v,
				v.stuck, bones, BINDER, SCRATCH);
		} catch (RuntimeException ex) {
			while (poseStack.last() != top && !poseStack.isEmpty()) poseStack.popPose();
			// Logged at most once per session, at debug level.
			if (!failedOnce) {
				failedOnce = true;
				Fwip.LOGGER.debug("Fwip: could not draw stuck darts on the Ender Dragon ({}): {}",
					model.getClass().getName(), ex.toString());
			}
		}
	}

	/**
	 * The dragon's base state copied into the plain living state the shared
	 * drawing path reads.
	 */
	private static LivingEntityRenderState extrasState(EnderDragonRenderState s, EntityVisual v) {
		// One shared instance, overwritten on every call. It must not be kept past this submit.
		LivingEntityRenderState extras = EXTRAS_STATE;
		extras.entityType = s.entityType;
		extras.x = s.x;
		extras.y = s.y;
		extras.z = s.z;
		extras.ageInTicks = s.ageInTicks;
		extras.boundingBoxWidth = s.boundingBoxWidth;
		extras.boundingBoxHeight = s.boundingBoxHeight;
		extras.eyeHeight = s.eyeHeight;
		extras.isInvisible = s.isInvisible;
		extras.lightCoords = s.lightCoords;
		extras.outlineColor = s.outlineColor;
		extras.deathTime = s.deathTime;
		extras.hasRedOverlay = s.hasRedOverlay;
		// The visual's yaw is used, so this matches the yaw the binder undoes.
		extras.bodyRot = v.bodyYaw; // the dragon's interpolated body yaw
		((FwipRenderStateHolder) extras).fwip$setVisual(v);
		return extras;
	}
}
