package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The mouth opening of a host, placed just ahead of its eyes along the head's
 * facing and sized by the dart's configured mouth width and height.
 */
public final class BellyMouth {

	private BellyMouth() {
	}

	public static BellyFrame frame(LivingEntity entity) {
		DungeonBellyDart behavior = DungeonBellyDart.get();
		double halfWidth = behavior.mouthWidth() / 2.0;
		double halfHeight = behavior.mouthHeight() / 2.0;
		float yaw = entity.getYHeadRot();
		float pitch = entity.getXRot();
		Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
		// Perpendicular to forward, so the mouth tilts with the head's pitch.
		Vec3 up = Vec3.directionFromRotation(pitch - 90.0F, yaw);
		// Ahead of the eyes by 0.45 of the hitbox width, capped at 0.6: width 1.0 gives 0.45, and
		// width 2.0 gives 0.6.
		double forwardOffset = Math.min(0.6, entity.getBbWidth() * 0.45);
		Vec3 center = entity.getEyePosition().add(forward.scale(forwardOffset)).subtract(up.scale(halfHeight * 0.25));
		return BellyFrame.facing(center, yaw, pitch, halfWidth, halfHeight);
	}
}
