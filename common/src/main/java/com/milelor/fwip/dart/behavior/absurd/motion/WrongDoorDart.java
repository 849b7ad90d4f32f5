package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.portal.Portals;
import com.milelor.fwip.util.FwipRandom;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Wrong Door</b> — hit a mob or player and a door opens on <b>its nearest wall</b>
 * (or a trapdoor under it). Going through it, you always come out somewhere else.
 */
public final class WrongDoorDart extends DartBehavior {
    static final String PROGRAM = "fwip:wrong_door";

    public WrongDoorDart() {
        super(DartTypes.WRONG_DOOR);
        registerEffect(MobEffectCategory.NEUTRAL, 0xC0452B);
        instance = this;
        Portals.init();
        DoorDash.init();
        // air-exit hangs are released on the level tick; marks that leave or a stopped server are forgotten
        FwipServerHooks.onLevelTick(WrongDoorDart::tickHanging);
        // Both maps are keyed by object identity. A body that leaves and comes back as a new
        // entity is a new key, so the old entries must go here.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity m) {
                RUNNING.remove(m);
                HANGING.remove(m);
            }
        });
        // The maps are static, so they would outlive a stopped server without this clear.
        FwipServerHooks.onServerStopped(server -> { RUNNING.clear(); HANGING.clear(); });
    }

    private final ConfigSpec.Builder doorCfg = cfg.section("the_door");
    public final ConfigValue.Bool liveView = doorCfg.bool("liveView", true);
    public final ConfigValue.Bool anyoneCanUse = doorCfg.bool("anyoneCanUse", true);
    public final ConfigValue.Bool trapdoors = doorCfg.bool("trapdoors", true);
    public final ConfigValue.Dbl wallRange = doorCfg.blocks("wallRange", 12.0);
    public final ConfigValue.Int doorLife = doorCfg.ticks("doorLife", 100);
    public final ConfigValue.Int runTimeout = doorCfg.ticks("runTimeout", 300);
    public final ConfigValue.Dbl openRange = doorCfg.number("openRange", 3.0, 0.5, 16.0, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Int closeDelay = doorCfg.integer("closeDelay", 10, 0, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int useCooldown = doorCfg.integer("useCooldown", 20, 1, 400, ConfigValue.Unit.TICKS);
    /**
     * The design count is limited to 1 to 3.
     */
    public final ConfigValue.Int designs = doorCfg.integer("doorDesigns", 3, 1, 3);

    private final ConfigSpec.Builder exitCfg = cfg.section("the_exit");
    /** Where the ridiculous exit may land — each kind of place its own switch. */
    public final ConfigValue.Bool exitInAir = exitCfg.bool("exitInAir", true);
    public final ConfigValue.Bool exitUnderCaveCeiling = exitCfg.bool("exitUnderCaveCeiling", true);
    public final ConfigValue.Bool exitInTreetop = exitCfg.bool("exitInTreetop", true);
    public final ConfigValue.Bool exitUnderwater = exitCfg.bool("exitUnderwater", true);
    public final ConfigValue.Bool exitBehindShooter = exitCfg.bool("exitBehindShooter", true);
    public final ConfigValue.Bool exitInVillageHouse = exitCfg.bool("exitInVillageHouse", true);

    /** Whether {@code place} is a door-exit location the settings allow.
     *  (A switch over the enum is exhaustive, so a new place can't be missed.) */
    boolean placeAllowed(DoorPlaces.Place place) {
        return switch (place) {
            case AIR                -> exitInAir.on();
            case CAVE_CEILING       -> exitUnderCaveCeiling.on();
            case TREETOP            -> exitInTreetop.on();
            case UNDERWATER         -> exitUnderwater.on();
            case BEHIND_SHOOTER     -> exitBehindShooter.on();
            case VILLAGE_HOUSE      -> exitInVillageHouse.on();
        };
    }
    public final ConfigValue.Dbl exitRange = exitCfg.blocks("exitRange", 64.0);
    public final ConfigValue.Dbl airHeight = exitCfg.blocks("airHeight", 20.0);
    public final ConfigValue.Dbl waterDepth = exitCfg.blocks("waterDepth", 10.0);
    public final ConfigValue.Dbl behindDistance = exitCfg.number("behindDistance", 1.5, 0.5, 8.0, ConfigValue.Unit.BLOCKS);
    /** Ticks a non-player spat into the sky hangs frozen before gravity lands them. */
    public final ConfigValue.Int hangTime = exitCfg.integer("airHangTime", 16, 0, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl exitSpeed = exitCfg.number("exitSpeed", 0.3, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);

    /** Whether doors play their sounds. */
    public final ConfigValue.Bool doorSounds = cfg.section("feedback").bool("doorSounds", true);

    private final ConfigSpec.Builder dashCfg = cfg.section("cartoon_dash");
    /** Whether marks run for the door in a cartoon dash. */
    public final ConfigValue.Bool cartoonDash = dashCfg.bool("cartoonDash", true);
    /** Whether players get dashed too. */
    public final ConfigValue.Bool takesOverPlayers = dashCfg.bool("takesOverPlayers", true);
    public final ConfigValue.Int startleTime = dashCfg.integer("startleTime", 8, 1, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int searchTime = dashCfg.integer("searchTime", 46, 1, 400, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int takeTime = dashCfg.integer("takeTime", 18, 1, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int revTime = dashCfg.integer("revTime", 10, 1, 200, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl dashSpeed = dashCfg.number("dashSpeed", 0.42, 0.05, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl backSpeed = dashCfg.number("backSpeed", 0.16, 0.02, 1.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Dbl turnRate = dashCfg.number("turnRate", 35.0, 1.0, 180.0, ConfigValue.Unit.DEGREES);
    public final ConfigValue.Int skidTime = dashCfg.integer("skidTime", 6, 1, 100, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int reachTime = dashCfg.integer("reachTime", 7, 1, 100, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int flingTime = dashCfg.integer("flingTime", 9, 1, 100, ConfigValue.Unit.TICKS);
    public final ConfigValue.Int diveTime = dashCfg.integer("diveTime", 30, 1, 400, ConfigValue.Unit.TICKS);
    public final ConfigValue.Dbl diveSpeed = dashCfg.number("diveSpeed", 0.24, 0.02, 2.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    public final ConfigValue.Int burstTime = dashCfg.integer("burstTime", 10, 1, 100, ConfigValue.Unit.TICKS);
    /** How close the dash body closes on the exit before it's spat there. */
    public final ConfigValue.Dbl arriveDistance = dashCfg.number("arriveDistance", 0.7, 0.1, 4.0, ConfigValue.Unit.BLOCKS);
    /** Multiplier on a dashing player's speed. */
    public final ConfigValue.Dbl playerDashBoost = dashCfg.number("playerDashBoost", 0.5, 0.0, 4.0, ConfigValue.Unit.MULTIPLIER);

    /** Live instance, set on construction; {@code get()} falls back to the registry. */
    private static @Nullable WrongDoorDart instance;
    public static WrongDoorDart get() { return instance != null ? instance : (WrongDoorDart) DartBehaviors.get(DartTypes.WRONG_DOOR); }

    public static final int PRIORITY = 125;

    /** Marks currently travelling through a door pair. Cleared when the mark
     *  leaves the level (entity-leave hook). */
    private static final Map<LivingEntity, DoorPair> RUNNING = new IdentityHashMap<>();
    /** Bodies held mid-air after an air exit, with the game time their hang ends. */
    private static final Map<LivingEntity, Long> HANGING = new IdentityHashMap<>();

    /** Holds hanging bodies still until their time runs out, then lets them drop. */
    private static void tickHanging(ServerLevel level) {
        if (HANGING.isEmpty()) return;
        long now = level.getGameTime();
        HANGING.entrySet().removeIf(entry -> {
            LivingEntity mark = entry.getKey();
            // Returning false keeps the entry, so a body in another level waits for that level's
            // tick.
            if (mark.level() != level) return false;     // handled by its own level's tick
            // A hang ends on the first tick where now >= end. For example, put at game time 1000
            // with hangTime 16, the body is held on ticks 1000 to 1015 and released on 1016.
            if (mark.isRemoved() || !mark.isAlive() || now >= entry.getValue()) return true;
            mark.setDeltaMovement(0, 0, 0); // held at the last spot
            // Fall distance is reset on every held tick, so the fall only counts from where the
            // hang lets go.
            mark.resetFallDistance();       // and lands square when it drops
            if (mark instanceof Mob mob) mob.setXRot(40); // the head tipped down
            return false;
        });
    }

    /** Whether a body is held mid-air, by the exit hang or by the dash. */
    public static boolean isHanging(LivingEntity mark) { return HANGING.containsKey(mark) || DoorDash.stageOf(mark) == DashBeats.Stage.HANG; }

    @Override protected @Nullable ParticleOptions immuneParticle() { return MotionParticles.DOOR_PAINT.get(); }

    @Override public boolean endPuff() { return false; }
    @Override public int defaultDuration() { return runTimeout.i(); }
    @Override public void applyEffect(LivingEntity target, @Nullable Entity shooter, int duration, int amplifier) {
        // Only mobs and players in a server level get a door. A null place asks for a ridiculous
        // exit.
        if ((target instanceof Mob || target instanceof Player) && target.level() instanceof ServerLevel level)
            open(target, shooter, null, FwipRandom.get(level));
    }
    @Override public void clearEffect(LivingEntity target) {
        // The dash is stopped before the effect is cleared and the pair is dropped.
        DoorDash.stop(target, DoorDash.End.CLEARED);
        super.clearEffect(target);
        DoorPair pair = RUNNING.remove(target);
        // A pair with its own lifetime (life >= 0) is not peeled here.
        if (pair != null && pair.life < 0) pair.peel(); // a pair without its own lifetime is peeled here
    }
    @Override public boolean trigger(LivingEntity target) {
        // This is false when the mark has no standing entrance.
        WrongDoorEntity d = entranceOf(target);
        return d != null && d.pass(target);
    }

    @Override public void onHitEntity(DartHit hit) {
        LivingEntity target = hit.target();
        // Dead targets, temporary mobs, spectators, and living entities that are neither mob nor
        // player never get a door.
        if (!target.isAlive() || target instanceof TemporaryMob) return;
        if (target instanceof Player player && player.isSpectator()) return;
        if (!(target instanceof Mob) && !(target instanceof Player)) return;
        open(target, hit.shooter(), null, hit.random());
    }

    /** The entrance's ground, in order: a doorway on the nearest wall within
     *  {@code wallRange}, else (if enabled) a trapdoor in the floor under the
     *  target, else nothing. */
    public @Nullable DoorFrame entranceFor(ServerLevel level, LivingEntity target) {
        // Height is rounded up and is at least 1. A 1.8-tall body needs 2 and a 0.5-tall body
        // needs 1. The wall search below is capped at 2 even for taller bodies.
        int height = Math.max(1, (int) Math.ceil(target.getBbHeight()));
        DoorFrame wall = DoorPlaces.nearestWall(level, target.blockPosition(), wallRange.d(), Math.min(height, 2));
        if (wall != null) return wall;
        return trapdoors.on() ? DoorPlaces.trapdoorUnder(level, target, wallRange.d()) : null;
    }

    /** Opens an entrance near the target and an exit at {@code exitPlace} (or a
     *  ridiculous place when null). Returns the entrance door, or null if none opened. */
    public @Nullable WrongDoorEntity open(LivingEntity target, @Nullable Entity shooter,
                                          DoorPlaces.@Nullable Place exitPlace, RandomSource random) {
        if (!(target.level() instanceof ServerLevel level)) return null;

        // Re-opening always tears down the previous trip first, even if no new door opens below. A
        // failed re-open leaves the target with no trip at all.
        DoorPair old = RUNNING.remove(target);
        if (old != null && old.life < 0) old.peel();   // pairs without their own lifetime are peeled here
        DoorDash.stop(target, DoorDash.End.CLEARED);   // re-opening tears the old trip down, dash and all

        DoorFrame entrance = entranceFor(level, target);
        DoorPlaces.Exit exit = null;
        if (entrance != null) {
            if (exitPlace != null) {
                DoorFrame found = DoorPlaces.find(level, exitPlace, entrance, shooter, exitRange.d(), random);
                exit = found == null ? null : new DoorPlaces.Exit(found, exitPlace);
            } else {
                exit = DoorPlaces.ridiculous(level, entrance, shooter, exitRange.d(), random);
            }
        }
        // A failed open never adds the effect.
        if (entrance == null || exit == null) {
            // no entrance or no exit: a small puff, and nothing opens
            Vec3 center = target.getBoundingBox().getCenter();
            level.sendParticles(MotionParticles.DOOR_PAINT.get(), center.x, center.y, center.z, 6, 0.3, 0.3, 0.3, 0.02);
            return null;
        }

        WrongDoorEntity door = AbsurdMotion.WRONG_DOOR.get().create(level, EntitySpawnReason.TRIGGERED);
        // If the door entity can't be created, nothing opens and no puff is shown.
        if (door == null) return null;
        // The pair outlives the effect by 20 ticks. With an unscaled runTimeout of 300, the pair
        // lasts 320.
        int duration = DartHit.scaledDuration(target, runTimeout.i());
        // The design index is in [0, designs). With the default of 3, that is 0 to 2. Math.max
        // keeps nextInt from getting 0.
        door.setFrame(entrance, random.nextInt(Math.max(1, designs.i())), false);
        DoorPair pair = new DoorPair(level, door, exit, target.getUUID(),
                shooter == null ? null : shooter.getUUID(), duration + 20);
        door.join(pair, -1);
        level.addFreshEntity(door);
        pair.link();
        RUNNING.put(target, pair);

        // a dash sets its own length; the pair then waits 20 ticks past it
        boolean dashing = DoorDash.canDash(target);
        if (dashing) {
            // The dash decides the effect length, replacing the scaled timeout. The pair then
            // lives 20 ticks past it.
            duration = DoorDash.start(level, target, pair, duration, random);
            pair.waitFor(duration + 20);
        }
        target.addEffect(new MobEffectInstance(effectHolder(),
                duration, 0, false, !dashing, true), shooter);

        // paint sound and puff at the entrance, flatter for a trapdoor
        Vec3 paint = entrance.center();
        if (doorSounds.on())
            level.playSound(null, paint.x, paint.y, paint.z, MotionSounds.DOOR_PAINT.get(), SoundSource.NEUTRAL, 1f, 1f);
        level.sendParticles(MotionParticles.DOOR_PAINT.get(), paint.x, paint.y, paint.z,
                14, 0.3, entrance.kind().trapdoor() ? 0.1 : 0.7, 0.3, 0.03);
        return door;
    }

    /** The entrance currently taking this mark, while its pair and door still stand. */
    public static @Nullable WrongDoorEntity entranceOf(LivingEntity mark) {
        DoorPair pair = RUNNING.get(mark);
        // This is null once the pair is peeled or the entrance entity is removed, even if the mark
        // is still mapped.
        return pair != null && !pair.peeled && !pair.entrance.isRemoved() ? pair.entrance : null;
    }

    /** Whether the block just outside the exit opening is still loaded and free. */
    boolean stillFits(ServerLevel level, DoorPlaces.Exit exit) {
        DoorFrame f = exit.frame();
        // The probe sits half a block out along the normal. For a wall door it is also half a
        // block above the bottom, so a bottom at y=64 probes y=64.5, which is block 64. For a
        // trapdoor it starts from the center.
        Vec3 out = f.kind().trapdoor() ? f.center().add(f.normal().scale(0.5))
                : f.bottom().add(f.normal().scale(0.5)).add(f.up().scale(0.5));
        var into = BlockPos.containing(out);
        // A block in an unloaded area counts as not fitting.
        return level.isLoaded(into) && DoorPlaces.free(level, into);
    }

    /** The door hands a body back: the target's trip ends here, and an air exit
     *  leaves a non-player hanging for a moment. */
    void passed(ServerLevel level, LivingEntity body, DoorPair pair, int remaining, boolean hit) {
        // The second test still counts the body as the owner when RUNNING no longer points at this
        // pair, as long as it carries the effect and its UUID matches the pair's target. Note that
        // && binds tighter than || here.
        boolean owner = RUNNING.get(body) == pair
                || body.hasEffect(effectHolder()) && pair.target != null && pair.target.equals(body.getUUID());
        // This is read before cameOut runs. The hang check further down asks DoorDash again, so it
        // sees the dash state after coming out.
        boolean dashed = DoorDash.dashing(body);
        if (owner && remaining == 0) {
            RUNNING.remove(body);
            WrongDoorEntity exit = pair.exit;
            if (dashed) {
                // the dash handles its own facing, so none of the placement below applies
                DoorDash.cameOut(body, pair, exit);
            } else {
                // Only mobs going through a wall exit are turned to face outward. Trapdoor exits
                // and players keep their facing.
                if (body instanceof Mob mob && exit != null && !exit.frame().kind().trapdoor()) {
                    float yaw = exit.frame().exitYaw();
                    mob.setYRot(yaw);
                    mob.setYHeadRot(yaw);
                    mob.setYBodyRot(yaw);
                }
                body.removeEffect(effectHolder());
            }
        }
        // spat into the sky: hang there frozen before gravity lands them
        if (remaining == 0 && pair.plannedExit.place() == DoorPlaces.Place.AIR
                && !(body instanceof Player) && hangTime.i() > 0 && !DoorDash.dashing(body)) {
            HANGING.put(body, level.getGameTime() + hangTime.i());
            // a gulp where the target comes out
            if (owner && doorSounds.on())
                level.playSound(null, body.getX(), body.getY(), body.getZ(), MotionSounds.DOOR_GULP.get(), SoundSource.NEUTRAL, 1f, 1f);
        }
    }

    /** The door pair is gone — stop the dashes riding on it and drop the effect
     *  from every mark travelling through it. */
    void doorGone(ServerLevel level, DoorPair pair) {
        // Dashes on the pair are stopped before its marks lose the effect.
        DoorDash.stopFor(pair);
        RUNNING.entrySet().removeIf(entry -> {
            // Marks travelling through other pairs are kept.
            if (entry.getValue() != pair) return false;
            LivingEntity mark = entry.getKey();
            if (mark.hasEffect(effectHolder())) mark.removeEffect(effectHolder());
            return true;
        });
    }

    /** A dash on this pair ran its course — forget the mark, and peel a pair
     *  without its own lifetime. */
    void dashOver(LivingEntity mark, DoorPair pair) {
        // This only forgets the mark if it still maps to this pair, so a newer pair from a re-open
        // is left in place.
        if (RUNNING.get(mark) == pair) RUNNING.remove(mark);
        // The peeled check keeps a pair from being peeled twice.
        if (pair.life < 0 && !pair.peeled) pair.peel();
    }

    @Override public void effectEnded(ServerLevel level, LivingEntity target) {
        // This is the same teardown as clearEffect: stop the dash, forget the mark, and peel only
        // a pair that has no lifetime of its own.
        DoorDash.stop(target, DoorDash.End.CLEARED);
        DoorPair pair = RUNNING.remove(target);
        if (pair != null && pair.life < 0) pair.peel(); // a pair without its own lifetime is peeled here
    }

    @Override public void effectResumed(LivingEntity target, int amplifier) {
        // no door left to walk through: drop the effect
        if (entranceOf(target) == null) target.removeEffect(effectHolder());
    }

    /** Every wrong door within range of a point. */
    public static List<WrongDoorEntity> doorsNear(ServerLevel level, Vec3 center, double range) {
        // The box is a cube of side 2 * range around the point, not a sphere. A range of 3
        // searches a 6x6x6 box.
        return level.getEntitiesOfClass(WrongDoorEntity.class,
                new AABB(center, center).inflate(range), door -> !door.isRemoved());
    }
}
