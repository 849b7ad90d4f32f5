package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.mind.KeyframeAnimation;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/** Client-side keyframe helpers shared by the trap-1 renderers. */
final class Trap1Anim {
	/** Clip names the renderers ask for. */
	static final String SKITTER_WALK = "skitter_walk";
	static final String SKITTER_SPROUT = "skitter_sprout";
	static final String SKITTER_LEAP = "skitter_leap";
	static final String SKITTER_WIGGLE = "skitter_wiggle";
	static final String DRUM_BEAT = "drum_beat";
	static final String SPRING_PLANT = "spring_plant";
	static final String SPRING_IDLE = "spring_idle";
	static final String SPRING_LAUNCH = "spring_launch";
	static final String TRIPWIRE_FALL = "tripwire_fall";
	static final String TRIPWIRE_FALL_SIDE = "tripwire_fall_side";

	private Trap1Anim() {
	}

	/** Scratch quaternion reused by {@link #apply}. */
	private static final Quaternionf ROTATION = new Quaternionf();

	/**
	 * Returns null when the clip is not loaded.
	 */
	static @Nullable KeyframeAnimation get(String name) {
		return KeyframeAnimation.get(Fwip.id(name));
	}

	/**
	 * A missing clip reports 0, and callers treat 0 as "nothing to loop or play".
	 */
	static float length(String name) {
		KeyframeAnimation anim = get(name);
		return anim == null ? 0f : anim.length();
	}

	/**
	 * A missing clip leaves out untouched, so callers reset it first.
	 */
	static void sample(String anim, String bone, float time, KeyframeAnimation.Pose out) {
		KeyframeAnimation a = get(anim);
		if (a != null) {
			a.apply(bone, time, out);
		}
	}

	/** Applies a pose in keyframe space (pixels over a 16-px cube, degrees, scale) to the current part frame. */
	static void apply(PoseStack pose, KeyframeAnimation.Pose p) {
		// Each step is skipped at identity to avoid needless matrix work. The order is translate,
		// rotate, then scale, so rotation and scale happen about the translated point.
		if (p.px != 0f || p.py != 0f || p.pz != 0f) {
			// Pixels to blocks: 8 px becomes 0.5.
			pose.translate(p.px / 16f, p.py / 16f, p.pz / 16f);
		}
		if (p.rx != 0f || p.ry != 0f || p.rz != 0f) {
			// R = Rz · Ry · Rx
			pose.rotate(ROTATION.rotationZYX(p.rz * Mth.DEG_TO_RAD, p.ry * Mth.DEG_TO_RAD, p.rx * Mth.DEG_TO_RAD));
		}
		if (p.sx != 1f || p.sy != 1f || p.sz != 1f) {
			pose.scale(p.sx, p.sy, p.sz);
		}
	}
}
