/*
 * Pure static math for a sword effect's animation, with radii given on a unit ring scale. Easing
 * curves clamp their input to 0..1, and a chain path rises from a base point and then follows a
 * flat spiral at CHAIN_Y. The per-phase curves turn a phase number, an age and a duration into
 * alpha, size or growth values, and they return 0 or 1 for phases they do not animate. chainLength
 * gives the range of the s argument that chainPoint takes, and both split the path at the same
 * rise length.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.milelor.fwip.dart.behavior.absurd.terrain.StarSword;

import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.joml.Vector3fc;

final class SwordShapes {
	private SwordShapes() {
	}

	static final float RING_OUTER = 1.00f;
	static final float RING_OUTER_2 = 0.962f;
	static final float BAND_INNER = 0.775f;
	static final float BAND_GLYPHS = 0.872f;
	static final float BAND_GLYPH_SIZE = 0.150f;
	static final float STAR = 0.762f;
	static final float INNER_OUT = 0.535f;
	static final float INNER_IN = 0.415f;
	static final float INNER_GLYPHS = 0.475f;
	static final float INNER_GLYPH_SIZE = 0.088f;
	static final int BAND_COUNT = 30;
	static final int INNER_COUNT = 26;
	static final float SPIRAL_IN = 0.120f;
	static final float SPIRAL_OUT = 0.870f;
	static final float SPIRAL_TURNS = 2.5f;
	static final float CHAIN_Y = -1.20f;
	static final float LIGHT_SIZE = 0.30f;

	/**
	 * Mixes the index and salt into a value from 0 to 15; floorMod keeps the result non-negative
	 * even when h is negative.
	 */
	static int glyph(int i, int salt) {
		int h = i * 7 + salt * 13 + i / 3 * 5;
		return Math.floorMod(h ^ (h >> 2), 16);
	}

	static float clamp01(float v) {
		return v < 0f ? 0f : v > 1f ? 1f : v;
	}

	static float smooth(float t) {
		t = clamp01(t);
		// Cubic smoothstep: t=0.25 gives 0.0625*2.5=0.15625, and t=0.5 gives 0.5.
		return t * t * (3f - 2f * t);
	}

	static float smoother(float t) {
		t = clamp01(t);
		return t * t * t * (t * (t * 6f - 15f) + 10f);
	}

	static float outCubic(float t) {
		t = clamp01(t);
		float u = 1f - t;
		return 1f - u * u * u;
	}

	static float outBack(float t) {
		t = clamp01(t);
		float c1 = 1.70158f, c3 = c1 + 1f, u = t - 1f;
		// Overshoots 1 before it settles: t=0.5 gives u=-0.5 and 1 - 0.3377 + 0.4254 = 1.0877, and
		// t=1 gives exactly 1.
		return 1f + c3 * u * u * u + c1 * u * u;
	}

	static float chainLength(float radius, Vector3fc base) {
		return riseLength(radius, base) + spiralLength(radius);
	}

	private static float riseLength(float radius, Vector3fc base) {
		float dx = radius * SPIRAL_IN - base.x();
		float dy = CHAIN_Y - base.y();
		float dz = -base.z();
		// Straight distance from the base to the spiral's start point (radius*SPIRAL_IN, CHAIN_Y,
		// 0), scaled by 1.06.
		return Mth.sqrt(dx * dx + dy * dy + dz * dz) * 1.06f;
	}

	private static float spiralLength(float radius) {
		float mean = radius * (SPIRAL_OUT + SPIRAL_IN) * 0.5f;
		// Approximates the spiral's length as its mean radius times the full angle: for radius 1
		// this is 0.495 * 2π * 2.5 ≈ 7.78.
		return mean * Mth.TWO_PI * SPIRAL_TURNS;
	}

	static void chainPoint(float radius, Vector3fc base, float s, Vector3f out) {
		float rise = riseLength(radius, base);
		float sx = radius * SPIRAL_IN;
		// In the rise, x and z are eased while y moves linearly; sway and the z bulge are zero at
		// both t=0 and t=1, so the path meets the base and the spiral's start.
		if (s < rise) {
			float t = s / rise;
			float e = t * t * (3f - 2f * t);
			float sway = Mth.sin(t * Mth.PI * 1.5f) * radius * 0.06f * (1f - t);
			float x = Mth.lerp(e, base.x(), sx) + sway;
			float y = Mth.lerp(t, base.y(), CHAIN_Y);
			float z = Mth.lerp(e, base.z(), 0f) - Mth.sin(t * Mth.PI) * radius * 0.05f;
			out.set(x, y, z);
			return;
		}
		float spiral = spiralLength(radius);
		// Clamping u holds any s past chainLength at the spiral's outer end.
		float u = Mth.clamp((s - rise) / spiral, 0f, 1f);
		float theta = spiralAngle(u);
		// The radius grows linearly with the angle, from SPIRAL_IN*radius at 0 to
		// SPIRAL_OUT*radius after SPIRAL_TURNS turns.
		float r = radius * (SPIRAL_IN + (SPIRAL_OUT - SPIRAL_IN) * theta / (Mth.TWO_PI * SPIRAL_TURNS));
		out.set(Mth.cos(theta) * r, CHAIN_Y, Mth.sin(theta) * r);
	}

	// Inverts the spiral's arc length: maps a 0..1 fraction of the length to the angle reached.
	private static float spiralAngle(float u) {
		float total = Mth.TWO_PI * SPIRAL_TURNS;
		float a = SPIRAL_IN;
		float b = (SPIRAL_OUT - SPIRAL_IN) / total;
		float target = u * (a * total + b * total * total * 0.5f);
		float disc = a * a + 2f * b * target;
		return (Mth.sqrt(disc) - a) / b;
	}

	static float chainProgress(int phase, float age, int duration) {
		if (phase == 0) return smoother(age / duration);
		return 1f;
	}

	static float chainAlpha(int phase, float age, int duration) {
		if (phase == 0) return clamp01(age / 3f);
		if (phase == 1) return 1f - smooth(age / (duration * 0.65f));
		return 0f;
	}

	static float runeAlpha(int phase, float age, int duration) {
		return switch (phase) {
			// Phase 0 only fades in over the last 30% of its duration and stops at 0.18, where
			// phase 1 takes over: duration 20 and age 17 give (17-14)/6=0.5, so 0.09.
			case 0 -> clamp01((age - duration * 0.7f) / (duration * 0.3f)) * 0.18f;
			case 1 -> 0.18f + 0.82f * smooth(age / (float) duration);
			case 2, 3, 4, 5 -> 1f;
			case 6 -> 1f - smooth(age / 40f);
			case 8 -> 1f - smooth(age / (float) duration);
			default -> 0f;
		};
	}

	static float runeCrisp(int phase, float age, int duration) {
		if (phase == 0) return 0f;
		if (phase == 1) return smooth((age / duration - 0.30f) / 0.70f);
		return 1f;
	}

	static float cloudGrowth(int phase, float age, int duration) {
		if (phase == 0) return 0f;
		if (phase == 1)
			return outCubic(clamp01((age - 2f) / (duration + 10f)) * 1.15f);
		return 1f;
	}

	static float cloudAlpha(int phase, float age, int duration) {
		return switch (phase) {
			case 0 -> 0f;
			case 1 -> smooth((age - 2f) / 12f);
			case 2, 3, 4, 5 -> 1f;
			case 6 -> 1f - smooth(age / 60f);
			case 8 -> 1f - smooth(age / (float) duration);
			default -> 0f;
		};
	}

	static float cloudParting(int phase, float age) {
		if (phase == 2) return outCubic(age / 22f);
		if (phase == 0 || phase == 1) return 0f;
		return 1f;
	}

	static float skyGold(int phase, float age, int duration) {
		return switch (phase) {
			case 2 -> smooth((age - 4f) / 22f);
			case 3, 4, 5 -> 1f;
			case 6 -> 1f - smooth(age / 50f);
			case 8 -> 1f - smooth(age / (float) duration);
			default -> 0f;
		};
	}

	static float skyBands(int phase, float age) {
		if (phase == 5) return smooth(age / 2.5f);
		if (phase == 6) return 1f - smooth(age / 14f);
		return 0f;
	}

	static float lightSize(int phase, float age, int duration) {
		return switch (phase) {
			case 2 -> {
				// Swells to 0.62 by age 14 and overshoots to about 0.68 along the way; from age 14
				// to 30 it blends down to 0.30.
				float swell = outBack(age / 14f) * 0.62f;
				float settle = smooth((age - 14f) / 16f);
				yield Mth.lerp(settle, swell, 0.30f);
			}
			case 3, 4 -> 0.30f;
			case 5 -> 0.30f + 0.25f * Mth.sin(clamp01(age / duration) * Mth.PI);
			case 8 -> 0.30f * (1f - smooth(age / (float) duration));
			default -> 0f;
		};
	}

	static float lightAlpha(int phase, float age, int duration) {
		return switch (phase) {
			case 2 -> smooth(age / 4f);
			case 3, 4 -> 1f;
			case 5 -> 1f - smooth((age / duration - 0.4f) / 0.6f);
			case 6 -> 0f;
			case 8 -> 1f - smooth(age / (float) duration);
			default -> 0f;
		};
	}

	static float swordGrowth(int phase, float age, int duration) {
		if (phase == 2) return 0.10f + 0.90f * outCubic(age / duration);
		return 1f;
	}

	static float tipDistance(StarSword s, int phase, float age, int duration, float blade) {
		Vector3fc t = s.target();
		float end = Mth.sqrt(t.x() * t.x() + t.y() * t.y() + t.z() * t.z());
		return switch (phase) {
			case 2 -> blade * swordGrowth(phase, age, duration);
			case 5 -> {
				// The tip moves from fireStart to the target's distance along u², so it speeds up;
				// age+1 makes the first tick already move it.
				float u = clamp01((age + 1f) / duration);
				yield s.fireStart() + (end - s.fireStart()) * u * u;
			}
			case 6, 7 -> end;
			default -> blade;
		};
	}
}
