package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.stuck.StuckDart;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Pure math for {@code FishingRealityDart}: the dart's aim frame and nock
 * point, the reel point, and the pulls on hooked mobs and on movers toward
 * an anchor. No entities are mutated here; everything returns a velocity or
 * a point.
 */
public final class FishingPhysics {

    /** How far behind a dart-tip the line knots, fired and embedded. */
    static final double NOCK = 0.62;
    static final double NOCK_STUCK = 0.45;

    private FishingPhysics() {
    }

    /** Direction the dart is travelling (or pointing, once it is in the ground). */
    public static Vec3 dartDirection(DartEntity d) {
        Vec3 v = d.getDeltaMovement();
        // A squared speed above 1.0E-6 (a speed above 0.001) counts as moving; a still or grounded
        // dart falls back to its rotation.
        if (v.lengthSqr() > 1.0E-6 && !d.isInGroundPublic()) return v.normalize();
        double yaw = Math.toRadians(d.getYRot());
        double pitch = Math.toRadians(d.getXRot());
        // Yaw 0 and pitch 0 give (0, 0, 1), yaw 90 gives (1, 0, 0), and positive pitch points up.
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** The point the line visually knots to on a loose dart. */
    public static Vec3 dartNock(DartEntity d, float partialTick) {
        // A dart moving along +x has its nock 0.62 behind its position on x.
        return d.getPosition(partialTick).subtract(dartDirection(d).scale(NOCK));
    }

    /**
     * Where a <em>buried</em> dart's line visually knots: behind the wound
     * point along the embedded axis, both rotated by the host's interpolated
     * body yaw.
     */
    public static Vec3 stuckAttach(LivingEntity host, StuckDart d, float partialTick) {
        // rotLerp takes the short way around the ±180 wrap, so the knot does not swing a full turn
        // between ticks.
        float bodyYaw = Mth.rotLerp(partialTick, host.yBodyRotO, host.yBodyRot);
        double yaw = Math.toRadians(bodyYaw);
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        // The wound offset is in the host's body frame and scales with the host.
        Vec3 l = d.woundLocal(host.getScale());
        Vec3 base = host.getPosition(partialTick);
        Vec3 hit = new Vec3(
                base.x + l.x * cos - l.z * sin,
                base.y + l.y,
                base.z + l.x * sin + l.z * cos);
        // The embedded axis uses the same yaw and pitch convention as dartDirection, then gets the
        // same body rotation as the wound point.
        double ly = Math.toRadians(d.localYaw());
        double lp = Math.toRadians(d.localPitch());
        double lx = Math.sin(ly) * Math.cos(lp);
        double lyy = Math.sin(lp);
        double lz = Math.cos(ly) * Math.cos(lp);
        Vec3 dir = new Vec3(
                lx * cos - lz * sin,
                lyy,
                lx * sin + lz * cos);
        return hit.subtract(dir.scale(NOCK_STUCK));
    }

    /** The reel point: 0.3 below the owner's eyes. */
    public static Vec3 reelPoint(Entity owner, float partialTick) {
        return owner.getEyePosition(partialTick).add(0.0, -0.3, 0.0);
    }

    /** Cube-root size scaling against the reference volume, clamped to the min/max factors. */
    public static double sizeFactor(FishingRealityDart c, Entity e) {
        double vol = Math.max(0.001, e.getBbWidth() * e.getBbWidth() * e.getBbHeight());
        // With reference volume 1, a 2×2×2 box (volume 8) gives cbrt(1/8) = 0.5, so bigger mobs
        // are pulled less; the 0.001 floor above keeps a zero-size box from dividing by zero.
        double f = Math.cbrt(c.pullReferenceVolume.d() / vol);
        return Mth.clamp(f, c.pullMinFactor.d(), c.pullMaxFactor.d());
    }

    /**
     * The extra line velocity applied to a hooked mob, or zero. Reeling pulls
     * at full strength once the line is taut; holding pulls only when the mob
     * is stretched past the line length.
     */
    public static Vec3 mobPull(FishingRealityDart c, Entity host, Vec3 reel, float length, boolean reeling) {
        Vec3 centre = host.position().add(0.0, host.getBbHeight() * 0.5, 0.0);
        Vec3 to = reel.subtract(centre);
        double dist = to.length();
        // No pull within the minimum length plus half the host's width; the 1.0E-4 check keeps the
        // division below finite.
        if (dist <= c.minLineLength.d() + host.getBbWidth() * 0.5 || dist < 1.0E-4) return Vec3.ZERO;

        Vec3 dir = to.scale(1.0 / dist);
        double f = sizeFactor(c, host) * (host instanceof Player ? c.playerPullFactor.d() : 1.0);

        if (reeling && dist >= length - 0.05) {
            return dir.scale(c.mobPull.d() * f);
        }
        // Holding leaves 0.25 of slack; line length 10, distance 12 and holdPull 0.1 give 0.2
        // before the size factor, never more than mobPull.
        if (!reeling && dist > length + 0.25) {
            return dir.scale(Math.min(c.mobPull.d(), (dist - length) * c.holdPull.d()) * f);
        }
        return Vec3.ZERO;
    }

    /**
     * The pull on a mover toward an anchor point once the line is taut,
     * capped so the speed toward the anchor never exceeds the anchor pull.
     */
    public static Vec3 anchorPull(FishingRealityDart c, Entity mover, Vec3 anchor, float length) {
        Vec3 centre = mover.position().add(0.0, mover.getBbHeight() * 0.5, 0.0);
        Vec3 to = anchor.subtract(centre);
        double dist = to.length();
        if (dist <= c.minLineLength.d() || dist < length - 0.05) return Vec3.ZERO;
        Vec3 dir = to.scale(1.0 / dist);
        double max = c.anchorPull.d();
        // Only push while moving slower than the cap toward the anchor.
        double along = mover.getDeltaMovement().dot(dir);
        if (along >= max) return Vec3.ZERO;
        // With a cap of 0.5, moving 0.2 toward the anchor adds 0.3; moving away still adds at most
        // 0.5.
        return dir.scale(Math.min(max - along, max));
    }
}
