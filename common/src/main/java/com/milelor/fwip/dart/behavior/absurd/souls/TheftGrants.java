/*
 * Runs stolen mob behaviours on a thief mob, either as one-shot actions or as passive modes that
 * stay on for a while. once() sends each action kind to its own method. All of them except the
 * teleport queue a Runner in the per-level RUNNERS list, and the tongue does so only when it finds
 * a target. The level-tick hook installed by init() walks that list once a tick and drops each
 * runner that returns false or throws. Passive modes go through start(), then tick() every tick,
 * then end(). end() undoes what start() set, using FLOATING to know which mobs had their gravity
 * switched off and the GALLOP_ID modifier for speed. The flight goals in FLIGHT carry bat flight
 * from one tick to the next.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.cubemob.AbstractCubeMob;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Carries out stolen actions and modes on the thief: one-shot actions run as per-tick runners
 * until each says it is done, and passive modes are set up, ticked and undone.
 *
 * <p>The projectiles the thief fires carry {@link #GRANTED_TAG}.
 */
final class TheftGrants {

    /**
     * Static holder only; nothing creates an instance.
     */
    private TheftGrants() {
    }

    /** Tag put on projectiles fired by a granted action. */
    static final String GRANTED_TAG = "fwip_granted_action";
    /**
     * Used both as the MobControl hold key and as the DartDataManager visual key, so one release
     * and one clearVisual with it undo both for the creeper fuse.
     */
    static final String FUSE_HOLD = "fwip:stolen_fuse";
    /**
     * Shared hold and visual key for the goat ram, released as a pair by endRam().
     */
    static final String RAM_HOLD = "fwip:stolen_ram";

    /** Id of the movement-speed modifier applied while galloping. */
    static final Identifier GALLOP_ID = Fwip.id("stolen_gallop");

    /** Active runners per level, ticked once a tick until each says it is done. */
    private static final Map<ServerLevel, List<Runner>> RUNNERS = new IdentityHashMap<>();
    /** Mobs whose gravity was switched off by a grant, so only those get it back. */
    private static final Set<Entity> FLOATING = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Runners queued through run() are only ticked once this has registered the level-tick hook.
     */
    static void init() {
        FwipServerHooks.onLevelTick(level -> {
            // A level with no list, or an empty one, costs a single map lookup per tick.
            List<Runner> list = RUNNERS.get(level);
            if (list == null || list.isEmpty()) {
                return;
            }
            // The loop walks a copy, so list.remove(r) below cannot break the iteration. A runner
            // that queues another runner for the same level also leaves this pass untouched, and
            // the new one is first ticked on the next pass.
            for (Runner r : new ArrayList<>(list)) {
                boolean go;
                try {
                    go = r.tick(level);
                } catch (RuntimeException ex) {
                    // A broken runner only ends its own action and never takes the server tick down.
                    Fwip.LOGGER.warn("Fwip: a stolen action failed", ex);
                    go = false;
                }
                if (!go) {
                    // Runners are lambdas or anonymous classes compared by identity, so
                    // remove(Object) drops only this one.
                    list.remove(r);
                }
            }
        });
        // Clearing on server stop keeps levels and entities from one server run out of the static
        // maps of the next. FLIGHT is not cleared here because its keys are weak.
        FwipServerHooks.onServerStopped(s -> {
            RUNNERS.clear();
            FLOATING.clear();
        });
    }

    /**
     * The list for a level is made the first time a runner is queued there and is kept afterwards,
     * even when empty.
     */
    private static void run(ServerLevel level, Runner r) {
        RUNNERS.computeIfAbsent(level, l -> new ArrayList<>()).add(r);
    }

    /** Performs a one-shot stolen action. */
    static void once(ServerLevel level, StolenActionKind kind, Mob thief, AnimationTheftDart d) {
        // Passive kinds reach default and do nothing here, so calling once() with a mode is
        // harmless.
        switch (kind) {
            case CREEPER_EXPLOSION -> explode(level, thief, d);
            case ENDERMAN_TELEPORT -> teleport(level, thief, d);
            case GHAST_FIREBALL -> ghastFireball(level, thief, d);
            case GOAT_RAM -> ram(level, thief, d);
            case FROG_TONGUE -> tongue(level, thief, d);
            case BLAZE_FIRE -> blazeFire(level, thief, d);
            default -> {
                // Passives are handled by start/tick/end.
            }
        }
    }

    // ── Creeper detonation ─────────────────────────────────────────────────────

    private static void explode(ServerLevel level, Mob thief, AnimationTheftDart d) {
        // A fuse value of zero or below still waits one tick; a fuse of 30 means the blast comes
        // 30 game ticks after this call.
        int fuse = Math.max(1, d.explosionFuse.i());
        level.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.CREEPER_PRIMED,
                thief.getSoundSource(), 1f, 0.5f);
        // Rooted and flashing like a primed creeper until the fuse runs out.
        MobControl.hold(thief, FUSE_HOLD, MobControl.Hold.ROOTED);
        // The visual carries the fuse length in ticks.
        DartDataManager.setVisual(thief, FUSE_HOLD, fuse);
        long boom = level.getGameTime() + fuse;
        run(level, lvl -> {
            // If the thief dies or leaves the level during the fuse, the hold and visual are
            // undone and no explosion happens.
            if (!thief.isAlive() || thief.level() != lvl) {
                MobControl.release(thief, FUSE_HOLD);
                DartDataManager.clearVisual(thief, FUSE_HOLD);
                return false;
            }
            // Until the game time reaches boom the runner only waits, so it is ticked about fuse
            // times before the blast.
            if (lvl.getGameTime() < boom) {
                return true;
            }
            // Hold and visual are cleared before the explosion, and the runner then returns false,
            // so each call explodes exactly once.
            MobControl.release(thief, FUSE_HOLD);
            DartDataManager.clearVisual(thief, FUSE_HOLD);
            // The thief is the source of the explosion, centred on its feet, with the power cast
            // to float.
            lvl.explode(thief, thief.getX(), thief.getY(), thief.getZ(), (float) d.explosionPower.d(),
                    Level.ExplosionInteraction.MOB);
            return false;
        });
    }

    // ── Enderman blink ─────────────────────────────────────────────────────────

    private static void teleport(ServerLevel level, Mob thief, AnimationTheftDart d) {
        RandomSource r = FwipRandom.get(level);
        double range = d.teleportRange.d();
        Vec3 from = thief.position();
        // Each try picks a point within range on x and z. y uses nextInt(max(2, range*2)) - range,
        // so range 16 gives -16..15 and range 0.5 gives -0.5 or 0.5.
        for (int i = 0; i < Math.max(1, d.teleportTries.i()); i++) {
            double x = thief.getX() + (r.nextDouble() - 0.5) * range * 2;
            double y = thief.getY() + (r.nextInt((int) Math.max(2, range * 2)) - range);
            double z = thief.getZ() + (r.nextDouble() - 0.5) * range * 2;
            // Dismounts before the try, since a rider cannot be moved on its own; after the first
            // try it is no longer riding.
            if (thief.isPassenger()) {
                thief.stopRiding();
            }
            // The first successful try ends the method with effects; failed tries just move on to
            // the next random point.
            if (thief.randomTeleport(x, y, z, true, BlockTags.ENDERMAN_DOES_NOT_TELEPORT_TO)) {
                // The warp sound at both ends, portal particles where it left.
                level.playSound(null, from.x, from.y, from.z, SoundEvents.ENDERMAN_TELEPORT,
                        thief.getSoundSource(), 1f, 1f);
                thief.playSound(SoundEvents.ENDERMAN_TELEPORT, 1f, 1f);
                // from was taken before the loop, so the portal cloud marks the spot the thief
                // left, not where it arrived.
                level.sendParticles(ParticleTypes.PORTAL, from.x, from.y + thief.getBbHeight() * 0.5,
                        from.z, 32, thief.getBbWidth() * 0.5, thief.getBbHeight() * 0.4,
                        thief.getBbWidth() * 0.5, 0.4);
                return;
            }
        }
        // Only reached when every try failed.
        TheftVictim.fizzle(level, thief);
    }

    // ── Ghast fireball — charged gaze, then one huge orb ───────────────────────

    /** Where the granted gaze points: the thief's own target, else the nearest creature in sight. */
    private static Vec3 aimPoint(ServerLevel level, Mob thief, double range) {
        // A dead or missing target falls through to a search for the nearest creature within range
        // that the thief can see.
        LivingEntity t = thief.getTarget();
        if (t == null || !t.isAlive()) {
            t = SoulsUtil.nearest(level, LivingEntity.class, thief, range,
                    e -> e != thief && SoulsUtil.isCreature(e) && thief.hasLineOfSight(e));
        }
        // With nothing to aim at, it returns a point range blocks straight along the thief's look,
        // so callers always get a point.
        return t != null ? t.getBoundingBox().getCenter()
                : thief.getEyePosition().add(thief.getLookAngle().scale(range));
    }

    private static void ghastFireball(ServerLevel level, Mob thief, AnimationTheftDart d) {
        level.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.GHAST_WARN,
                thief.getSoundSource(), 1f, 1.2f);
        // A charge of zero or below means the fireball leaves on the first tick the runner runs.
        long shoot = level.getGameTime() + Math.max(0, d.ghastCharge.i());
        run(level, lvl -> {
            if (!thief.isAlive() || thief.level() != lvl) {
                return false;
            }
            // Re-aimed every tick, range 32, so the gaze follows a moving target during the charge
            // and the shot uses the latest aim.
            Vec3 aim = aimPoint(lvl, thief, 32);
            thief.getLookControl().setLookAt(aim.x, aim.y, aim.z);
            if (lvl.getGameTime() < shoot) {
                return true;
            }
            Vec3 eye = thief.getEyePosition();
            Vec3 dir = aim.subtract(eye).normalize();
            // The power is clamped to zero or more before it goes to the fireball.
            LargeFireball fb = new LargeFireball(lvl, thief, dir, Math.max(0, d.ghastPower.i()));
            // Spawned half the thief's width plus 0.6 out along the horizontal aim and 0.3 below
            // the eyes, so it does not start inside the thief; dir.y does not offset the spawn
            // point.
            fb.setPos(eye.x + dir.x * (thief.getBbWidth() * 0.5 + 0.6), eye.y - 0.3,
                    eye.z + dir.z * (thief.getBbWidth() * 0.5 + 0.6));
            // The tag marks the fireball as coming from a granted action.
            fb.addTag(GRANTED_TAG);
            lvl.addFreshEntity(fb);
            lvl.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.GHAST_SHOOT,
                    thief.getSoundSource(), 1f, 1f);
            return false;
        });
    }

    // ── Blaze fire — charged burst of small fireballs ──────────────────────────

    private static void blazeFire(ServerLevel level, Mob thief, AnimationTheftDart d) {
        // Shots and spacing are at least 1 and the charge is at least 0, so the modulo below never
        // divides by zero.
        int shots = Math.max(1, d.blazeShots.i());
        int spacing = Math.max(1, d.blazeSpacing.i());
        long start = level.getGameTime() + Math.max(0, d.blazeCharge.i());
        run(level, new Runner() {
            // The shot counter lives across ticks, which is why this is an anonymous class rather
            // than a lambda.
            int fired;

            @Override
            public boolean tick(ServerLevel lvl) {
                if (!thief.isAlive() || thief.level() != lvl) {
                    return false;
                }
                Vec3 c = thief.getBoundingBox().getCenter();
                // Flames show every tick, through the charge and between shots.
                lvl.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 2,
                        thief.getBbWidth() * 0.4, thief.getBbHeight() * 0.3, thief.getBbWidth() * 0.4, 0.01);
                long now = lvl.getGameTime();
                // Shots go on ticks where now - start is a multiple of spacing: start 100, spacing
                // 6 fires at 100, 106, 112 and so on.
                if (now < start || (now - start) % spacing != 0) {
                    return true;
                }
                Vec3 aim = aimPoint(lvl, thief, 24);
                thief.getLookControl().setLookAt(aim.x, aim.y, aim.z);
                Vec3 eye = thief.getEyePosition();
                RandomSource r = FwipRandom.get(lvl);
                // Horizontal scatter grows with the square root of the distance to the aim point.
                double spread = Math.sqrt(Math.max(0, aim.distanceTo(eye))) * 0.5;
                // Only x and z are scattered; the vertical part aims straight at the aim point.
                Vec3 dir = new Vec3(
                        aim.x - eye.x + r.triangle(0.0, 2.297 * spread * 0.1),
                        aim.y - eye.y,
                        aim.z - eye.z + r.triangle(0.0, 2.297 * spread * 0.1)).normalize();
                SmallFireball fb = new SmallFireball(lvl, thief, dir);
                // The spawn point is pushed half the thief's width plus 0.4 along the horizontal
                // direction and 0.2 below the eyes.
                fb.setPos(eye.x + dir.x * (thief.getBbWidth() * 0.5 + 0.4), eye.y - 0.2,
                        eye.z + dir.z * (thief.getBbWidth() * 0.5 + 0.4));
                fb.addTag(GRANTED_TAG);
                lvl.addFreshEntity(fb);
                lvl.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.BLAZE_SHOOT,
                        thief.getSoundSource(), 1f, 1f);
                // Pre-increment counts this shot: with shots 3 the runner returns true after the
                // first and second shots and false after the third.
                return ++fired < shots;
            }
        });
    }

    // ── Goat ram ───────────────────────────────────────────────────────────────

    private static void ram(ServerLevel level, Mob thief, AnimationTheftDart d) {
        // Aim range is 16, and the direction is flattened so the ram stays horizontal.
        Vec3 aim = aimPoint(level, thief, 16);
        Vec3 dir = new Vec3(aim.x - thief.getX(), 0, aim.z - thief.getZ());
        // When the aim is almost straight above or below, the horizontal part is under 0.01 blocks
        // long, so the flattened look direction is used instead.
        if (dir.lengthSqr() < 1.0e-4) {
            dir = thief.getLookAngle().multiply(1, 0, 1);
        }
        Vec3 ramDir = dir.normalize();
        int windup = Math.max(0, d.ramWindup.i());
        // Phase 1: frozen in place while winding up.
        MobControl.hold(thief, RAM_HOLD, MobControl.Hold.FROZEN);
        // Visual value 1 marks the windup; it becomes 2 when the charge starts.
        DartDataManager.setVisual(thief, RAM_HOLD, 1);
        // With windup 20 and ramTicks 10 called at tick T, the charge starts at T+20 and ends by
        // T+30 at the latest.
        long go = level.getGameTime() + windup;
        long stop = go + Math.max(1, d.ramTicks.i());
        run(level, lvl -> {
            // Every exit path calls endRam(), so hold and visual never outlive the runner.
            if (!thief.isAlive() || thief.level() != lvl) {
                endRam(thief);
                return false;
            }
            long now = lvl.getGameTime();
            // Keep facing the ram direction.
            float yaw = (float) (Mth.atan2(ramDir.z, ramDir.x) * Mth.RAD_TO_DEG) - 90f;
            thief.setYRot(yaw);
            thief.setYBodyRot(yaw);
            thief.setYHeadRot(yaw);
            if (now < go) {
                // Counting down to go, dust shows every fifth tick.
                if ((go - now) % 5 == 0) {
                    // Dust kicks up under the thief during the windup.
                    BlockPos under = thief.blockPosition().below();
                    lvl.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, lvl.getBlockState(under)), thief.getX(),
                            thief.getY() + 0.05, thief.getZ(), 4,
                            thief.getBbWidth() * 0.4, 0.02, thief.getBbWidth() * 0.4, 0.05);
                }
                return true;
            }
            // The swap from the freeze to the charging hold happens only on the tick whose game
            // time equals go.
            if (now == go) {
                // Phase 2: swap the freeze for the charging hold.
                DartDataManager.setVisual(thief, RAM_HOLD, 2);
                MobControl.release(thief, RAM_HOLD);
                MobControl.hold(thief, RAM_HOLD, new MobControl.Hold(true, false, true));
            }
            double v = d.ramSpeed.d();
            // Horizontal speed is forced every tick, while the vertical speed is kept so the thief
            // still falls and lands.
            thief.setDeltaMovement(ramDir.x * v, thief.getDeltaMovement().y, ramDir.z * v);
            // The hit box reaches 0.4 blocks ahead along the ram direction, so contact is found
            // just before the bodies overlap.
            AABB box = thief.getBoundingBox().expandTowards(ramDir.scale(0.4));
            List<LivingEntity> hit = lvl.getEntitiesOfClass(LivingEntity.class, box, e ->
                    e != thief && e.isAlive() && !e.isSpectator()
                            && !(e instanceof TemporaryEntity));
            if (!hit.isEmpty()) {
                // Only the first entity found takes the hit, and the ram ends there.
                LivingEntity target = hit.get(0);
                // The thief's own attack damage when it has one, else the configured ram damage.
                float impact = thief.getAttribute(Attributes.ATTACK_DAMAGE) != null
                        ? (float) thief.getAttributeValue(Attributes.ATTACK_DAMAGE)
                        : (float) d.ramDamage.d();
                // An attack-damage attribute of zero or below also falls back to the configured
                // ram damage.
                if (impact <= 0) {
                    impact = (float) d.ramDamage.d();
                }
                // Damage uses the no-aggro mob source, while the knockback below is given the
                // ordinary mob-attack source.
                DamageSource src = lvl.damageSources().noAggroMobAttack(thief);
                target.hurtServer(lvl, src, impact);
                // Speed 0.25 gives 0.4125, kept within 0.2..3.0, and that times ramKnockback is
                // the knockback strength.
                float speedFactor = Mth.clamp(thief.getSpeed() * 1.65f, 0.2f, 3.0f);
                target.knockback(speedFactor * d.ramKnockback.d(), -ramDir.x, -ramDir.z,
                        lvl.damageSources().mobAttack(thief), impact);
                lvl.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.GOAT_RAM_IMPACT,
                        thief.getSoundSource(), 1f, 1f);
                endRam(thief);
                return false;
            }
            // Running into a wall ends the ram.
            if (thief.horizontalCollision && now > go + 2) {
                lvl.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.GOAT_RAM_IMPACT,
                        thief.getSoundSource(), 0.8f, 0.8f);
                endRam(thief);
                return false;
            }
            // Without a hit or a wall, the charge stops at stop.
            if (now >= stop) {
                endRam(thief);
                return false;
            }
            return true;
        });
    }

    private static void endRam(Mob thief) {
        MobControl.release(thief, RAM_HOLD);
        DartDataManager.clearVisual(thief, RAM_HOLD);
    }

    // ── Frog tongue lash ───────────────────────────────────────────────────────

    private static void tongue(ServerLevel level, Mob thief, AnimationTheftDart d) {
        // Frog food is preferred. Cube mobs count only at size 1, and the food must be within
        // range and in sight.
        double range = d.tongueRange.d();
        LivingEntity food = SoulsUtil.nearest(level, LivingEntity.class, thief, range, e -> e != thief
                && e.isAlive()
                && e.getType().builtInRegistryHolder().is(EntityTypeTags.FROG_FOOD)
                && (!(e instanceof AbstractCubeMob s) || s.getSize() == 1)
                && thief.hasLineOfSight(e));
        // With no food in reach, any visible creature becomes the target; it is pulled instead of
        // eaten.
        LivingEntity target = food != null ? food : SoulsUtil.nearest(level, LivingEntity.class, thief,
                range, e -> e != thief && SoulsUtil.isCreature(e) && thief.hasLineOfSight(e));
        level.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.FROG_TONGUE,
                thief.getSoundSource(), 2f, 1f);
        // The tongue shows whether or not there is a target.
        Vec3 tip = target != null ? target.getBoundingBox().getCenter()
                : thief.getEyePosition().add(thief.getLookAngle().scale(range * 0.5));
        // The effect gets the target's entity id, or -1 when there is none, with the tip at the
        // target's centre or half range ahead.
        SoulsUtil.fx(thief, AnimationTheftDart.FX_TONGUE, target != null ? target.getId() : -1,
                tip, Vec3.ZERO, d.tongueTicks.i());
        // This visual is cleared by its own delayed task tongueTicks + 2 ticks later, whether or
        // not a runner is queued.
        DartDataManager.setVisual(thief, "fwip:stolen_tongue", 1);
        Later.run(level, d.tongueTicks.i() + 2, () ->
                DartDataManager.clearVisual(thief, "fwip:stolen_tongue"));
        // Without a target only the sound and visuals play.
        if (target == null) {
            return;
        }
        thief.getLookControl().setLookAt(target);
        boolean eat = target == food;
        // The grab lands halfway through the lash: tongueTicks 10 gives 5 ticks, and 1 gives 0,
        // raised to 1.
        int reach = Math.max(1, d.tongueTicks.i() / 2);
        long grab = level.getGameTime() + reach;
        run(level, lvl -> {
            // If either side dies or leaves the level before the grab, nothing is eaten or pulled.
            if (!thief.isAlive() || !target.isAlive() || thief.level() != lvl || target.level() != lvl) {
                return false;
            }
            if (lvl.getGameTime() < grab) {
                return true;
            }
            if (eat) {
                lvl.playSound(null, thief.getX(), thief.getY(), thief.getZ(), SoundEvents.FROG_EAT,
                        thief.getSoundSource(), 2f, 1f);
                Vec3 c = target.getBoundingBox().getCenter();
                lvl.sendParticles(ParticleTypes.ITEM_SLIME, c.x, c.y, c.z, 8, 0.2, 0.2, 0.2, 0.05);
                // Food is removed outright rather than killed.
                target.discard();
            } else {
                Vec3 pull = thief.position().subtract(target.position());
                double dist = pull.length();
                if (dist > 1.0e-3) {
                    // The pull stops short of the thief's width: distance 6, width 0.6 and
                    // tonguePull 4 give min(4, 5.4) = 4, then a speed of 4 * 0.33 = 1.32 along the
                    // line.
                    double want = Math.min(d.tonguePull.d(), Math.max(0, dist - thief.getBbWidth()));
                    Vec3 v = pull.normalize().scale(want * 0.33);
                    // Only the horizontal part of the pull is used; the vertical speed is set to a
                    // small 0.25 hop.
                    target.setDeltaMovement(v.x, 0.25, v.z);
                    // Flags the entity so the new velocity is synced.
                    target.needsSync = true;
                }
            }
            return false;
        });
    }

    // ── Passive modes ──────────────────────────────────────────────────────────

    /** Entering the mode: physics touches that must be set rather than per-tick. */
    static void start(StolenActionKind kind, Mob thief, AnimationTheftDart d) {
        switch (kind) {
            case SQUID_SWIMMING, BAT_FLIGHT -> {
                // Gravity is switched off only when it was on, and FLOATING records that, so end()
                // never gives gravity to a mob that floated before.
                if (!thief.isNoGravity()) {
                    thief.setNoGravity(true);
                    FLOATING.add(thief);
                }
                // An initial lift into the air.
                if (kind == StolenActionKind.SQUID_SWIMMING) {
                    thief.setDeltaMovement(thief.getDeltaMovement().add(0, 0.15, 0));
                } else {
                    thief.setDeltaMovement(thief.getDeltaMovement().add(0, 0.3, 0));
                }
            }
            case HORSE_GALLOP -> {
                AttributeInstance a = thief.getAttribute(Attributes.MOVEMENT_SPEED);
                if (a != null) {
                    // Removing the old modifier first lets a repeated start() replace it rather
                    // than add a second one with the same id.
                    a.removeModifier(GALLOP_ID);
                    double base = a.getBaseValue();
                    // The added value is gallopSpeed minus the base value, so base plus modifier
                    // equals gallopSpeed: base 0.25 and gallopSpeed 0.45 add 0.2.
                    a.addTransientModifier(new AttributeModifier(GALLOP_ID,
                            d.gallopSpeed.d() - base, AttributeModifier.Operation.ADD_VALUE));
                }
            }
            default -> {
                // Nothing to set up.
            }
        }
    }

    /** The mode's every-tick frame: stroke, glide, gallop scuff or wall climb. */
    static void tick(ServerLevel level, StolenActionKind kind, Mob thief, AnimationTheftDart d) {
        switch (kind) {
            case SQUID_SWIMMING -> swimInAir(level, thief, d);
            case BAT_FLIGHT -> flyLikeABat(level, thief, d);
            case HORSE_GALLOP -> {
                // Hoofbeats play only on the ground, above 0.12 horizontal speed, and on every
                // fifth tick of the mob's own counter.
                if (thief.onGround() && thief.getDeltaMovement().horizontalDistance() > 0.12
                        && thief.tickCount % 5 == 0) {
                    // Hoof sound and dust while running on the ground.
                    thief.playSound(SoundEvents.HORSE_GALLOP, 0.35f, 1f);
                    BlockPos under = thief.blockPosition().below();
                    level.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, level.getBlockState(under)), thief.getX(),
                            thief.getY() + 0.05, thief.getZ(), 3,
                            thief.getBbWidth() * 0.3, 0, thief.getBbWidth() * 0.3, 0.02);
                }
            }
            case SPIDER_CLIMBING -> {
                // Climbing applies only while pressed against a wall. The vertical speed is
                // replaced by climbSpeed, and the fall distance is reset so the climb does not add
                // up fall damage.
                if (thief.horizontalCollision) {
                    Vec3 m = thief.getDeltaMovement();
                    thief.setDeltaMovement(m.x, d.climbSpeed.d(), m.z);
                    thief.resetFallDistance();
                    if (thief.tickCount % 6 == 0) {
                        thief.playSound(SoundEvents.SPIDER_STEP, 0.3f, 1f);
                    }
                }
            }
            default -> {
                // Action kinds are one-shots, handled by once().
            }
        }
    }

    /** The mode wears off: physics set back, the float handed back to gravity softly. */
    static void end(StolenActionKind kind, Mob thief) {
        switch (kind) {
            case SQUID_SWIMMING, BAT_FLIGHT -> {
                // Gravity comes back only for mobs that start() put into FLOATING.
                if (FLOATING.remove(thief)) {
                    thief.setNoGravity(false);
                }
                // Three seconds of slow falling so the landing is soft.
                thief.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 60, 0, false, false, true));
            }
            case HORSE_GALLOP -> {
                AttributeInstance a = thief.getAttribute(Attributes.MOVEMENT_SPEED);
                if (a != null) {
                    // Removing the modifier by id leaves any other movement-speed modifiers as
                    // they are.
                    a.removeModifier(GALLOP_ID);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Squid-like swimming through air: drag every tick, and every few ticks a stroke toward the
     * target, the navigation goal, or a random direction. The stroke is pushed upward when the
     * mob is too close to the ground.
     */
    private static void swimInAir(ServerLevel level, Mob thief, AnimationTheftDart d) {
        // Reset every tick so no fall damage builds up while the mob swims through the air.
        thief.resetFallDistance();
        // Drag between strokes: a speed of 1.0 falls to 0.9, then 0.81, until the next stroke
        // replaces it.
        Vec3 m = thief.getDeltaMovement().scale(0.9);
        RandomSource r = FwipRandom.get(level);
        // Strokes fall on multiples of the mob's own tick counter, with an interval of at least 2.
        int interval = Math.max(2, d.swimStrokeInterval.i());
        if (thief.tickCount % interval == 0) {
            // The stroke points toward the target, the path, or a random meander.
            Vec3 want = null;
            LivingEntity t = thief.getTarget();
            if (t != null && t.isAlive()) {
                want = t.getBoundingBox().getCenter().subtract(thief.position());
            } else if (thief.getNavigation().getTargetPos() != null) {
                want = Vec3.atCenterOf(thief.getNavigation().getTargetPos())
                        .subtract(thief.position());
            }
            // A wish shorter than one block, or no wish at all, turns into a random heading: any
            // angle, with a vertical part in -0.5..0.5.
            if (want == null || want.lengthSqr() < 1) {
                float a = r.nextFloat() * (float) (Math.PI * 2);
                want = new Vec3(Mth.cos(a), -0.5 + r.nextFloat(), Mth.sin(a));
            }
            // Ground is searched within 3 blocks; NaN means none was found and the hover check is
            // skipped.
            double ground = SoulsUtil.groundBelow(level, thief.position(), 3);
            // Too close to the ground, the stroke always points up by at least 0.5: a y of -0.3
            // becomes 0.8.
            if (!Double.isNaN(ground) && thief.getY() - ground < d.swimHover.d()) {
                want = new Vec3(want.x, Math.abs(want.y) + 0.5, want.z);
            }
            // A stroke replaces the velocity outright, at swimStrokeSpeed in the chosen direction.
            m = want.normalize().scale(d.swimStrokeSpeed.d());
            thief.playSound(SoundEvents.SQUID_SQUIRT, 0.25f, 1.4f);
            // Face the way it swims.
            float yaw = (float) (Mth.atan2(m.z, m.x) * Mth.RAD_TO_DEG) - 90f;
            thief.setYRot(yaw);
            thief.setYBodyRot(yaw);
        }
        thief.setDeltaMovement(m);
    }

    /**
     * Bat-like flight: steers toward the target's eyes, or toward a random nearby goal that is
     * re-picked when reached or now and then at random.
     */
    private static void flyLikeABat(ServerLevel level, Mob thief, AnimationTheftDart d) {
        thief.resetFallDistance();
        RandomSource r = FwipRandom.get(level);
        // The stored goal carries from tick to tick; a live target overrides it without being
        // stored.
        Vec3 goal = FLIGHT.get(thief);
        LivingEntity t = thief.getTarget();
        if (t != null && t.isAlive()) {
            goal = t.getEyePosition();
        } else if (goal == null || r.nextInt(30) == 0 || goal.distanceToSqr(thief.position()) < 4) {
            // Offsets run -6..6 on x and z and -2..3 on y around the thief.
            goal = new Vec3(
                    thief.getX() + r.nextInt(7) - r.nextInt(7),
                    thief.getY() + r.nextInt(6) - 2,
                    thief.getZ() + r.nextInt(7) - r.nextInt(7));
            // Keep the goal at least 1.5 blocks above the ground.
            double ground = SoulsUtil.groundBelow(level, new Vec3(
                    goal.x, Math.max(goal.y, thief.getY()) + 1, goal.z), 8);
            if (!Double.isNaN(ground) && goal.y < ground + 1.5) {
                goal = new Vec3(goal.x, ground + 1.5, goal.z);
            }
            FLIGHT.put(thief, goal);
        }
        double s = d.flightSpeed.d();
        double dx = goal.x - thief.getX();
        double dy = goal.y - thief.getY();
        double dz = goal.z - thief.getZ();
        Vec3 m = thief.getDeltaMovement();
        // Each axis eases 10% toward ±s, or ±1.4s vertically, by sign alone, so speed does not
        // grow with distance: s 0.1, m.x 0 and dx > 0 give 0.01.
        Vec3 n = m.add(
                (Math.signum(dx) * s - m.x) * 0.1,
                (Math.signum(dy) * s * 1.4 - m.y) * 0.1,
                (Math.signum(dz) * s - m.z) * 0.1);
        thief.setDeltaMovement(n);
        float yaw = (float) (Mth.atan2(n.z, n.x) * Mth.RAD_TO_DEG) - 90f;
        // wrapDegrees takes the short way round, so the body turns smoothly instead of spinning
        // through 360°.
        thief.setYRot(thief.getYRot() + Mth.wrapDegrees(yaw - thief.getYRot()));
        thief.setYBodyRot(thief.getYRot());
        // Flap sound every 12 ticks of the mob's counter.
        if (thief.tickCount % 12 == 0) {
            level.playSound(null, thief.getX(), thief.getY(), thief.getZ(),
                    SoulsSounds.EVOLVE_FLAP.get(), thief.getSoundSource(),
                    0.4f, 1.6f);
        }
    }

    /** Current flight goal per flying thief. */
    private static final Map<Entity, Vec3> FLIGHT = new WeakHashMap<>();

    /** The current flight goal of a flying thief, if it has one. */
    static @Nullable Vec3 flightGoal(Entity e) {
        // Null when none is stored. Entries are only written while flying and stay until
        // overwritten or the entity is collected from the weak map.
        return FLIGHT.get(e);
    }

    /**
     * Returns true to be ticked again next tick and false to be dropped; a thrown RuntimeException
     * counts as false.
     */
    interface Runner {
        boolean tick(ServerLevel level);
    }
}
