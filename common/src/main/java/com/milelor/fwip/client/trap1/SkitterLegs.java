package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * Six skitter legs drawn from the {@code fwip:skitter/leg} model, each posed by its own bone
 * in a keyframe clip; the left legs are mirrored.
 */
final class SkitterLegs {

	private SkitterLegs() {
	}

	static final Identifier LEG = Fwip.id("skitter/leg");
	static final Identifier TEXTURE = Fwip.id("textures/entity/skitter/legs.png");

	// The six leg bones: left 1-3, then right 1-3.
	static final String[] BONES = {"leg_l1", "leg_l2", "leg_l3", "leg_r1", "leg_r2", "leg_r3"};

	private static @Nullable RenderType type;
	/**
	 * Shared scratch pose, reset for each leg before sampling.
	 */
	private static final KeyframeAnimation.Pose POSE = new KeyframeAnimation.Pose();

	/**
	 * Submit the six legs, each pair at its {@code hipZ} pixel offset. Each leg is the
	 * {@code anim} clip at {@code time} on its own bone, scaled by {@code weight}; if
	 * {@code extra} is given, that clip at {@code extraTime} is sampled on top.
	 */
	static void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay,
			int outline, float[] hipZ, String anim, float time, float weight, @Nullable String extra, float extraTime) {
		FwipModel leg = FwipModels.get(LEG);
		if (leg == null) {
			return;
		}
		if (type == null) {
			type = RenderTypes.entityCutout(TEXTURE);
		}
		// Indices 0–2 are the left legs and 3–5 the right, matching BONES. n picks the pair's
		// hipZ, so hipZ needs at least three entries.
		for (int i = 0; i < 6; i++) {
			boolean left = i < 3;
			int n = i % 3;
			POSE.reset();
			Trap1Anim.sample(anim, BONES[i], time, POSE);
			POSE.rx *= weight;
			POSE.ry *= weight;
			POSE.rz *= weight;
			POSE.px *= weight;
			POSE.py *= weight;
			POSE.pz *= weight;
			// Sampled after the weight scaling, so weight does not affect the extra clip.
			if (extra != null) {
				Trap1Anim.sample(extra, BONES[i], extraTime, POSE);
			}

			poseStack.pushPose();
			// Each leg starts half a pixel to its side of the centre line.
			float sideDir = left ? -0.5f : 0.5f;
			poseStack.translate(sideDir / 16f, 0, hipZ[n] / 16f);
			if (left) {
				// Mirroring X before the pose is applied also mirrors the animation for the left
				// legs.
				poseStack.scale(-1, 1, 1);
			}
			Trap1Anim.apply(poseStack, POSE);
			// Moves the unit-cube model so its centre sits on the posed origin.
			poseStack.translate(-0.5f, -0.5f, -0.5f);
			leg.submit(poseStack, collector, type, null, false, null, light, overlay, -1, outline);
			poseStack.popPose();
		}
	}
}
