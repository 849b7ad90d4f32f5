package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.config.CoreValues;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Shared movement helpers for the darts that move entities: velocity application, blast factor,
 * leashing, and per-kind pull timings.
 *
 * <p>Pull timings and chances come from {@link CoreValues.Pulling}.
 */
public final class Movement1 {
    private Movement1() {
    }

    /** Sets a velocity and marks it for sync; players also get {@code syncVelocity}. */
    public static void setVelocity(Entity e, Vec3 v) {
        e.setDeltaMovement(v);
        e.needsSync = true;
        if (e instanceof Player) {
            e.syncVelocity = true;
        }
    }

    public static void addVelocity(Entity e, Vec3 v) {
        setVelocity(e, e.getDeltaMovement().add(v));
    }

    /** Share of explosion knockback that gets past the entity's resistance, never below zero. */
    public static double blastFactor(LivingEntity target) {
        // Resistance at or above 1 gives 0. A resistance of 0.25 gives 0.75.
        return Math.max(0, 1 - target.getAttributeValue(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE));
    }

    /** One leash tick: once past the slack, the outward part of the motion is cancelled and a
     *  pull toward the pivot is added (weaker vertically, and weaker while already moving
     *  inward), with some damping. Optionally horizontal only. True if a pull was applied. */
    public static boolean leash(Entity e, Vec3 pivot, double slack, boolean horizontal) {
        Vec3 pos = e.position();
        Vec3 d = pivot.subtract(pos);
        if (horizontal) {
            d = new Vec3(d.x, 0, d.z);
        }
        double dist = d.length();
        // There is no pull within the slack. The distance check also guards the division by dist
        // below.
        if (dist <= slack || dist < 1.0e-6) {
            return false;
        }
        Vec3 dir = d.scale(1.0 / dist);
        Vec3 motion = e.getDeltaMovement();
        // Only the outward part of the motion is removed. Sideways and inward motion stay.
        double outward = -motion.dot(dir);
        if (outward > 0) {
            motion = motion.add(dir.scale(outward));
        }
        // Disp is the excess beyond the slack. At dist 5 and slack 3 it is 2, cut to 0.6 when the
        // motion already points toward the pivot.
        Vec3 disp = dir.scale(dist - slack);
        if (motion.dot(disp) >= 0) {
            disp = disp.scale(0.3);
        }
        // Horizontal pull is 0.8 of the excess and vertical pull is 0.2. An excess of 2 gives 1.6
        // horizontally.
        Vec3 force = new Vec3(disp.x * 0.8, disp.y * 0.2, disp.z * 0.8);
        // The damping removes 11% of the motion as it was before the force was added.
        motion = motion.add(force).add(motion.scale(-0.11));
        e.setDeltaMovement(motion);
        e.needsSync = true;
        return true;
    }

    /** Ticks a mob waits before the pull starts, by kind. */
    public static int reactionDelay(LivingEntity e) {
        if (e instanceof Villager) return CoreValues.Pulling.VILLAGER_DELAY.i();
        if (e instanceof Pillager) return CoreValues.Pulling.PILLAGER_DELAY.i();
        if (e instanceof Vindicator) return CoreValues.Pulling.VINDICATOR_DELAY.i();
        if (e instanceof Evoker) return CoreValues.Pulling.EVOKER_DELAY.i();
        if (e instanceof Illusioner) return CoreValues.Pulling.ILLUSIONER_DELAY.i();
        if (e instanceof Warden) return CoreValues.Pulling.WARDEN_DELAY.i();
        // Any kind not listed above uses the generic delay. The same holds for pullTime.
        return CoreValues.Pulling.GENERIC_DELAY.i();
    }

    /** Ticks the pull itself lasts, by kind. */
    public static int pullTime(LivingEntity e) {
        if (e instanceof Villager) return CoreValues.Pulling.VILLAGER_PULL.i();
        if (e instanceof Pillager) return CoreValues.Pulling.PILLAGER_PULL.i();
        if (e instanceof Vindicator) return CoreValues.Pulling.VINDICATOR_PULL.i();
        if (e instanceof Evoker) return CoreValues.Pulling.EVOKER_PULL.i();
        if (e instanceof Illusioner) return CoreValues.Pulling.ILLUSIONER_PULL.i();
        if (e instanceof Warden) return CoreValues.Pulling.WARDEN_PULL.i();
        return CoreValues.Pulling.GENERIC_PULL.i();
    }

    /** The intact chance for a puller, with a separate value for vindicators. */
    public static double intactChance(LivingEntity puller) {
        return puller instanceof Vindicator
                ? CoreValues.Pulling.INTACT_CHANCE_VINDICATOR.d() : CoreValues.Pulling.INTACT_CHANCE.d();
    }

    /** Ease-out cubic over t clamped to [0, 1]: quick at first, slowing toward the end. */
    public static double easeOutCubic(double t) {
        // With t = 0.5 this returns 1 - 0.125 = 0.875. Inputs outside [0, 1] return 0 or 1.
        double c = Math.max(0, Math.min(1, t));
        double u = 1 - c;
        return 1 - u * u * u;
    }
}
