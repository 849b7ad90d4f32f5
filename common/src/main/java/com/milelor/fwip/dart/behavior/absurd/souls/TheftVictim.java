package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.mixin.HiccupCreeperAccessor;
import com.milelor.fwip.mixin.absurd.souls.TheftCreeperAccessor;
import com.milelor.fwip.mixin.absurd.souls.TheftSquidAccessor;
import com.milelor.fwip.util.FwipRandom;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.squid.Squid;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.phys.Vec3;

/**
 * Per-{@link StolenActionKind} hooks run on the <b>mob whose action is being stolen</b>: detecting the
 * action, cancelling it, and keeping it locked out for a while afterwards.
 */
final class TheftVictim {
    private TheftVictim() {
    }

    /** Id of the movement-speed modifier that slows a {@link StolenActionKind#HORSE_GALLOP} victim during the lockout. */
    static final Identifier GALLOP_LOCK_ID = Fwip.id("animation_theft_no_gallop");

    /** The creeper's current fuse counter. */
    static int swell(Creeper c) {
        return ((HiccupCreeperAccessor) c).fwip$getSwell();
    }

    /** The creeper's fuse length, read through the accessor. */
    static int maxSwell(Creeper c) {
        return ((TheftCreeperAccessor) c).fwip$maxSwell();
    }

    /** Reset the fuse and clear the ignited flag. */
    static void defuse(Creeper c) {
        ((HiccupCreeperAccessor) c).fwip$setSwell(0);
        c.setSwellDir(-1);
        // Without this, a creeper whose ignited flag stays set would start swelling again on its
        // next tick.
        c.getEntityData().set(TheftCreeperAccessor.fwip$ignitedKey(), false);
    }

    /** {@code true} while the victim is performing the action. */
    static boolean happening(StolenActionKind kind, Mob mob, AnimationTheftDart d) {
        return switch (kind) {
            // Only the last two fuse ticks count. With a fuse of 30, swell 28 or 29 while rising
            // is detected, but swell 27 is not.
            case CREEPER_EXPLOSION -> mob instanceof Creeper c && c.getSwellDir() > 0
                    && swell(c) >= maxSwell(c) - 2;
            // Mobs other than spiders count as climbing only when they are pressed against a wall
            // on a climbable block and off the ground.
            case SPIDER_CLIMBING -> mob instanceof Spider s ? s.isClimbing()
                    : mob.horizontalCollision && mob.onClimbable() && !mob.onGround();
            // Squared lengths avoid a square root. A threshold of 0.3 compares against 0.09.
            case SQUID_SWIMMING -> mob.isInWater()
                    && mob.getDeltaMovement().lengthSqr() > d.swimThreshold.d() * d.swimThreshold.d();
            case HORSE_GALLOP -> mob.getDeltaMovement().horizontalDistance() > d.gallopThreshold.d();
            case GOAT_RAM -> mob.getBrain().hasMemoryValue(MemoryModuleType.RAM_TARGET);
            case FROG_TONGUE -> mob instanceof Frog f ? f.getTongueTarget().isPresent()
                    : mob.getPose() == Pose.USING_TONGUE;
            case BAT_FLIGHT -> mob instanceof Bat b ? !b.isResting() && !b.onGround()
                    : !mob.onGround() && mob.isNoGravity();
            /// These are never detected as in progress.
            case ENDERMAN_TELEPORT, GHAST_FIREBALL, BLAZE_FIRE -> false;
        };
    }

    /** Interrupt the action now and show the fizzle at the victim. */
    static void cancel(ServerLevel level, StolenActionKind kind, Mob mob, AnimationTheftDart d) {
        switch (kind) {
            // The cast assumes the mob is a Creeper; any other mob throws ClassCastException.
            case CREEPER_EXPLOSION -> defuse((Creeper) mob);
            case SPIDER_CLIMBING -> {
                if (mob instanceof Spider s) s.setClimbing(false);
                /// Push it gently backwards from where it faces and drop any upward motion.
                Vec3 m = mob.getDeltaMovement();
                // The push is 0.25 blocks per tick opposite the facing yaw. Falling speed is kept,
                // but any upward speed is zeroed.
                Vec3 off = Vec3.directionFromRotation(0.0F, mob.getYRot()).scale(-0.25);
                mob.setDeltaMovement(off.x, Math.min(m.y, 0.0), off.z);
            }
            case SQUID_SWIMMING -> {
                /// Clear the squid's own movement vector as well as slowing it down.
                if (mob instanceof Squid s) ((TheftSquidAccessor) s).fwip$setMovementVector(Vec3.ZERO);
                // Keeps 10% of the current velocity on all axes.
                mob.setDeltaMovement(mob.getDeltaMovement().scale(0.1));
            }
            case HORSE_GALLOP -> {
                // Keeps 15% of the horizontal speed and leaves vertical motion alone.
                mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.15, 1.0, 0.15));
                level.playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                        SoundEvents.HORSE_ANGRY, mob.getSoundSource(), 0.8F, 1.0F);
            }
            case GOAT_RAM -> {
                mob.getBrain().eraseMemory(MemoryModuleType.RAM_TARGET);
                // The ram cooldown is set to the lockout length, so the goat cannot ram again
                // before the lockout ends.
                mob.getBrain().setMemory(MemoryModuleType.RAM_COOLDOWN_TICKS, d.victimLockout.i());
                mob.getNavigation().stop();
            }
            case FROG_TONGUE -> {
                if (mob instanceof Frog f) f.eraseTongueTarget();
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                if (mob.getPose() == Pose.USING_TONGUE) mob.setPose(Pose.STANDING);
            }
            case BAT_FLIGHT -> ground(mob);
            case ENDERMAN_TELEPORT, GHAST_FIREBALL, BLAZE_FIRE -> {
            }
        }
        // Runs for every kind, including the three that have nothing to interrupt.
        fizzle(level, mob);
    }

    /** Slow a galloping victim for the lockout; the modifier is not added twice. */
    static void lockStart(StolenActionKind kind, Mob mob, AnimationTheftDart d) {
        if (kind != StolenActionKind.HORSE_GALLOP) return;
        AttributeInstance a = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (a != null && !a.hasModifier(GALLOP_LOCK_ID)) {
            // The slow is negated, and the multiplied-total operation scales the final speed. A
            // slow of 0.4 leaves 60% of the speed.
            a.addTransientModifier(new AttributeModifier(GALLOP_LOCK_ID, -d.gallopLockSlow.d(),
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Re-cancel the action on each tick of the lockout. */
    static void lockTick(ServerLevel level, StolenActionKind kind, Mob mob, AnimationTheftDart d) {
        switch (kind) {
            case CREEPER_EXPLOSION -> {
                // Same test as in happening, so a fizzle plays only when the creeper re-arms, not
                // on every lockout tick.
                if (mob instanceof Creeper c && c.getSwellDir() > 0 && swell(c) >= maxSwell(c) - 2) {
                    defuse(c);
                    fizzle(level, mob);
                }
            }
            case SPIDER_CLIMBING -> {
                if (mob instanceof Spider s && s.isClimbing()) s.setClimbing(false);
            }
            case SQUID_SWIMMING -> {
                if (mob instanceof Squid s) ((TheftSquidAccessor) s).fwip$setMovementVector(Vec3.ZERO);
                if (mob.isInWater()) {
                    Vec3 v = mob.getDeltaMovement();
                    // Halves the velocity on every tick the squid stays in water.
                    mob.setDeltaMovement(v.multiply(0.5, 0.5, 0.5));
                }
            }
            case GOAT_RAM -> {
                if (mob.getBrain().hasMemoryValue(MemoryModuleType.RAM_TARGET)) {
                    mob.getBrain().eraseMemory(MemoryModuleType.RAM_TARGET);
                }
            }
            case FROG_TONGUE -> {
                if (mob instanceof Frog f && f.getTongueTarget().isPresent()) {
                    f.eraseTongueTarget();
                    if (f.getPose() == Pose.USING_TONGUE) f.setPose(Pose.STANDING);
                    fizzle(level, mob);
                }
            }
            case BAT_FLIGHT -> ground(mob);
            // The gallop lockout works through the speed modifier alone, so it needs no per-tick
            // step.
            default -> {
            }
        }
    }

    /** Remove the gallop slow once the lockout ends. */
    static void lockEnd(StolenActionKind kind, Mob mob) {
        if (kind != StolenActionKind.HORSE_GALLOP) return;
        AttributeInstance a = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        // Removal by id also works when lockStart added nothing, for example when the mob has no
        // speed attribute.
        if (a != null) a.removeModifier(GALLOP_LOCK_ID);
    }

    /** Wake a resting bat, damp its horizontal motion and push it downwards. */
    private static void ground(Mob mob) {
        if (mob instanceof Bat b && b.isResting()) b.setResting(false);
        Vec3 v = mob.getDeltaMovement();
        // Forces a downward speed of at least 0.25 per tick and keeps 60% of the horizontal speed.
        mob.setDeltaMovement(v.x * 0.6, Math.min(v.y, -0.25), v.z * 0.6);
    }

    /** Smoke, a theft echo and a fizzle sound at the victim. */
    static void fizzle(ServerLevel level, Mob mob) {
        Vec3 c = mob.getBoundingBox().getCenter();
        level.sendParticles(ParticleTypes.SMOKE, c.x, c.y + mob.getBbHeight() * 0.2, c.z,
                8, mob.getBbWidth() * 0.3, 0.2, mob.getBbWidth() * 0.3, 0.02);
        level.sendParticles(SoulsParticles.THEFT_ECHO.get(), c.x, c.y, c.z,
                3, mob.getBbWidth() * 0.3, 0.2, mob.getBbWidth() * 0.3, 0.0);
        level.playSound(null, c.x, c.y, c.z, SoulsSounds.THEFT_FIZZLE.get(), mob.getSoundSource(),
                0.8F, 1.3F + FwipRandom.get(level).nextFloat() * 0.3F);
    }

    /** Game time of each mob's last {@link #fizzleAt}; weakly keyed so unloaded mobs drop out. */
    private static final Map<Mob, Long> LAST_FIZZLE = new WeakHashMap<>();

    /** Fizzle at a given point, at most once per game tick for the same mob. */
    static void fizzleAt(ServerLevel level, Mob mob, Vec3 at) {
        Long last = LAST_FIZZLE.get(mob);
        // A second call in the same game tick is ignored, so overlapping triggers give one burst
        // of smoke and sound.
        if (last != null && last == level.getGameTime()) return;
        LAST_FIZZLE.put(mob, level.getGameTime());
        level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 10, 0.15, 0.15, 0.15, 0.02);
        level.playSound(null, at.x, at.y, at.z, SoulsSounds.THEFT_FIZZLE.get(), mob.getSoundSource(), 0.9F, 1.1F);
    }
}
