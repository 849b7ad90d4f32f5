package com.milelor.fwip.client.absurd.possessed;

import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingDart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Camera shake from a possessed building's thumps.
 *
 * <p>The strength falls off with the given distance and fades out over the shake's length.
 */
final class PossessedShake {

	private PossessedShake() {
	}

	/* One shake at a time: a weaker one does not replace a stronger one still running. */
	private static long start = Long.MIN_VALUE;
	private static int length;
	private static float strength;

	static double range() {
		PossessedBuildingDart d = PossessedBuildingDart.get();
		// At least one block, so the falloff never divides by zero.
		return d == null ? 16.0 : Math.max(1.0, d.shakeRange());
	}

	/** A pet thumped somewhere, {@code distance} blocks off, for {@code ticks} ticks. */
	static void start(final double distance, final float power, final int ticks) {
		double range = PossessedShake.range();
		if (distance > range) {
			return;
		}
		/* linear falloff to nothing at the range */
		float s = power * (float) Math.max(0, 1 - Math.max(0, distance) / range);
		if (s <= 0.01F) {
			return;
		}
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		// A running shake of equal or lower strength is replaced.
		if (PossessedShake.current(0) > s) {
			return; /* a stronger shake is still running */
		}
		PossessedShake.start = level.getGameTime();
		// At least one tick, so current() never divides by zero.
		PossessedShake.length = Math.max(1, ticks);
		PossessedShake.strength = s;
	}

	static float current(final float pt) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || PossessedShake.start == Long.MIN_VALUE) {
			return 0;
		}
		// Example: length 10, five ticks in: t is 0.5, a quarter of the strength.
		float t = (level.getGameTime() - PossessedShake.start + pt) / PossessedShake.length;
		if (t < 0 || t >= 1) {
			return 0;
		}
		/* quadratic fade: full at the thump, nothing at the end */
		return PossessedShake.strength * (1 - t) * (1 - t);
	}

	static void init() {
		FwipClient.addCameraModifier((angles, pt) -> {
			float s = PossessedShake.current(pt);
			if (s <= 0) {
				return;
			}
			s *= ClientPrefs.Motion.camera(0.3f);
			ClientLevel level = Minecraft.getInstance().level;
			float t = level == null ? 0 : (float) level.getGameTime() + pt;
			/* three different frequencies, so the tremor does not look regular */
			angles.pitch += s * Mth.sin(t * 2.9f) * 1.4f;
			angles.yaw += s * Mth.sin(t * 3.7f + 1.1f) * 0.9f;
			angles.roll += s * Mth.sin(t * 3.3f + 0.5f) * 1.1f;
		});
		// Game time differs between worlds, so no shake outlives the session.
		FwipClient.onLogout(() -> PossessedShake.start = Long.MIN_VALUE);
	}
}
