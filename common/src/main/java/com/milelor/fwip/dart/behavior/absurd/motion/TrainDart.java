/*
 * Turns a dart-hit mob into a self-driving locomotive that moves along a heading every tick,
 * steers toward track markers laid by darts that land on top of blocks, picks up touching mobs as
 * trailing cars, and can be derailed. Two static identity maps hold the live trains: TRAINS keyed
 * by locomotive and BY_CAR keyed by car. The paths that add, drop or stop cars update both maps
 * together. Each tick effectTick runs claimPending, steer, drive, record, couple and pullCars in
 * that order, and every 20 ticks it saves a TrainState on the locomotive so effectResumed can
 * rebuild the train after a reload. A heavy hit or a gust only sets derailFrom; levelTick then
 * performs the derail, which flings the members, gives each a ticking Derailed state and stops the
 * train.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudDart;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.dart.behavior.movement.GustDart;
import com.milelor.fwip.dart.behavior.movement.Movement1;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.util.FwipRandom;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * <b>Train</b>: the hit mob becomes a <i>locomotive</i> that drives along its
 * heading and steers toward track markers; mobs it touches <i>couple</i> on as
 * cars behind it; a heavy hit or a gust <i>derails</i> the whole train, flinging
 * every member sideways and dazing it where it lands.
 */
public final class TrainDart extends DartBehavior {
    /**
     * Visual keys. VISUAL_LOCO carries the train's start tick masked to 30 bits plus one,
     * VISUAL_AHEAD carries the entity id of the mob ahead plus one, and VISUAL_CRASH carries the
     * masked game time plus one and is cleared 30 ticks later.
     */
    public static final String VISUAL_LOCO = "fwip:train_loco";
    public static final String VISUAL_AHEAD = "fwip:train_ahead";
    public static final String VISUAL_CRASH = "fwip:train_crash";

    /**
     * Key of the MindAi program set on the locomotive and on every car; the same string is also
     * used as TRAIN_STATE's id, but the two are handed to different registries.
     */
    static final String PROGRAM = "fwip:train";
    public static final int PRIORITY = 150;
    static final String TRAIN_STATE = "fwip:train";
    static final String CAR_STATE = "fwip:train_car";
    static final String DERAILED_STATE = "fwip:train_derailed";
    /**
     * MobControl hold key, applied while a derailed mob is airborne and released when it lands or
     * dies.
     */
    static final String TOSS_HOLD = "fwip:train_toss";

    /**
     * Effect length in ticks, used as the hit's default and as defaultDuration.
     */
    public final ConfigValue.Int duration = cfg.ticks("duration", 600);

    private final ConfigSpec.Builder locoCfg = cfg.section("locomotive");
    /**
     * Horizontal blocks per tick for the locomotive; cars catching up may move up to speed * 3 +
     * 0.2 per tick.
     */
    public final ConfigValue.Dbl speed = locoCfg.number("speed", 0.3, 0.0, 4.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    /**
     * Largest change of heading per tick, in degrees, applied in steer.
     */
    public final ConfigValue.Dbl turnRate = locoCfg.number("turnRate", 12.0, 0.5, 180.0, ConfigValue.Unit.DEGREES);
    /**
     * Chuffs play whenever the train's age in ticks is a multiple of this interval.
     */
    public final ConfigValue.Int chuffInterval = locoCfg.integer("chuffInterval", 8, 1, 200, ConfigValue.Unit.TICKS);

    private final ConfigSpec.Builder carsCfg = cfg.section("cars");
    private final ConfigValue.Bool couples = carsCfg.bool("couplesMobs", true);
    /**
     * Cap on cars; at 0 the coupling paths refuse every mob.
     */
    public final ConfigValue.Int maxCars = carsCfg.integer("maxCars", 12, 0, 256);
    /**
     * Minimum gap along the path; spacingFor widens it for wide mobs.
     */
    public final ConfigValue.Dbl spacing = carsCfg.blocks("carSpacing", 1.5);
    /**
     * Ticks a newly coupled car spends on its hop arc before it follows normally.
     */
    public final ConfigValue.Int coupleTime = carsCfg.integer("coupleHopTime", 10, 1, 100, ConfigValue.Unit.TICKS);
    /**
     * Amount by which the locomotive's bounding box is grown when looking for mobs to couple.
     */
    public final ConfigValue.Dbl touchMargin = carsCfg.number("touchMargin", 0.1, 0.0, 2.0, ConfigValue.Unit.BLOCKS);

    private final ConfigSpec.Builder derailCfg = cfg.section("derailing");
    private final ConfigValue.Bool bigHitsDerail = derailCfg.bool("bigHitsDerail", true);
    /**
     * Damage at or above this value marks the train for derailing.
     */
    public final ConfigValue.Dbl derailDamage = derailCfg.health("derailDamage", 6.0);
    private final ConfigValue.Bool gustsDerail = derailCfg.bool("gustsDerail", true);
    public final ConfigValue.Dbl derailThrow = derailCfg.blocks("derailThrow", 3.0);
    public final ConfigValue.Int dazeTicks = derailCfg.ticks("dazeDuration", 40);

    private final ConfigSpec.Builder markersCfg = cfg.section("track_markers");
    private final ConfigValue.Bool markers = markersCfg.bool("trackMarkers", true);
    public final ConfigValue.Dbl markerRange = markersCfg.blocks("markerRange", 24.0);
    /**
     * Horizontal distance at which a marker counts as reached; markerRange is the search radius
     * handed to findMarker.
     */
    public final ConfigValue.Dbl markerReach = markersCfg.number("markerReach", 1.25, 0.1, 8.0, ConfigValue.Unit.BLOCKS);
    public final ConfigValue.Int markerLife = markersCfg.ticks("markerLife", 1200);

    public final ConfigValue.Bool trainSounds = cfg.section("feedback").bool("trainSounds", true);

    /**
     * Separate effect for cars; its hooks take a car out of its train when the effect ends and
     * shed the effect from cars that no train holds.
     */
    private final RegistryEntry<MobEffect, MotionEffect> carEffect;

    /**
     * Set in the constructor; get() falls back to the behaviour registry when it is still null.
     */
    private static @Nullable TrainDart instance;

    /**
     * Identity maps keyed by the entity object. A Train's locomotive is its TRAINS key and each of
     * its cars is a BY_CAR key; canCouple rejects any mob already in either map.
     */
    private static final Map<LivingEntity, Train> TRAINS = new java.util.IdentityHashMap<>();
    private static final Map<LivingEntity, Train> BY_CAR = new java.util.IdentityHashMap<>();

    public TrainDart() {
        super(DartTypes.TRAIN);
        // Registers the locomotive's own effect, whose hooks are the effectResumed, effectTick and
        // effectEnded overrides below.
        registerEffect(MobEffectCategory.NEUTRAL, 0x5A5A66);
        instance = this;
        carEffect = registerExtraEffect("train_dart_car", () ->
                new MotionEffect(MobEffectCategory.NEUTRAL, 0x8A6A3A, new MotionEffect.Hooks() {
                    @Override
                    public void resumed(LivingEntity e, int amplifier) {
                    }

                    @Override
                    public void ended(ServerLevel level, LivingEntity e) {
                        // Takes the car out of a train that still lists it, then clears its state,
                        // visual and program even when no train held it.
                        Train t = BY_CAR.get(e);
                        if (t != null) dropCar(t, e, true);
                        DartDataManager.removeState(e, CAR_STATE);
                        DartDataManager.clearVisual(e, VISUAL_AHEAD);
                        if (e instanceof Mob m) MindAi.clear(m, PROGRAM); // the train's Drive dies with its car
                    }

                    @Override
                    public boolean ticks(int tickCount, int amplifier) {
                        // The car hooks run only on every 20th effect tick.
                        return tickCount % 20 == 0;
                    }

                    @Override
                    public void tick(ServerLevel level, LivingEntity e, int amplifier) {
                        // A car that a train holds needs no check.
                        if (BY_CAR.containsKey(e)) return;
                        // Self-heal for a car no train has claimed: after five checks
                        // without one (or with no saved state at all), shed the effect.
                        CarState s = DartDataManager.state(e, CAR_STATE, CarState.class);
                        // With no saved CarState the count jumps to 99, so the effect goes at
                        // once. A saved count of 3 becomes 4 and stays; the next check makes it 5
                        // and sheds the effect. Claiming or coupling writes the count back to 0,
                        // so an unheld car lasts about five 20-tick checks.
                        int lonely = s == null ? 99 : s.lonely() + 1;
                        if (s != null) DartDataManager.putState(e, new CarState(s.loco(), lonely));
                        if (lonely >= 5) e.removeEffect(carHolder());
                    }
                }));

        // The codecs let the three states be written with the entity and read back after a reload.
        DartStates.register(TRAIN_STATE, TrainState.CODEC);
        DartStates.register(CAR_STATE, CarState.CODEC);
        DartStates.register(DERAILED_STATE, Derailed.CODEC);

        // A heavy hit on any member marks the train for derailing, away from the attacker.
        FwipServerHooks.onHurt((target, source, amount) -> {
            // Runs only on the server and only for hits that reach derailDamage; the damage amount
            // is returned unchanged.
            if (bigHitsDerail.on() && amount >= derailDamage.d() && !target.level().isClientSide()) {
                Train t = trainOf(target);
                // Only the first heavy hit marks a train; trains that have ended or are already
                // marked are left alone.
                if (t != null && !t.ended && t.derailFrom == null) {
                    Entity by = source.getDirectEntity() != null ? source.getDirectEntity() : source.getEntity();
                    // Takes the position of the direct entity (such as a projectile) when there is
                    // one, else the source entity, else a point one block toward −Z of the target.
                    // The derail method here reads only whether derailFrom is set, not the
                    // position.
                    t.derailFrom = by != null ? by.position() : target.position().add(0, 0, -1);
                }
            }
            return amount;
        });
        // A dead car leaves its train.
        FwipServerHooks.onDeath((e, source) -> {
            if (!e.level().isClientSide()) {
                // A dying car leaves its train with alive=false, so its car effect is not removed
                // here.
                Train t = BY_CAR.get(e);
                if (t != null) dropCar(t, e, false);
            }
            return true;
        });

        FwipServerHooks.onLevelTick(this::levelTick);
        // On unload or removal, a locomotive's Train leaves TRAINS and its cars leave BY_CAR
        // without stop(), so the saved TrainState stays on the entity for effectResumed. A leaving
        // car is only taken out of its train's list.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (!(e instanceof LivingEntity l)) return;
            Train t = TRAINS.remove(l);
            if (t != null) {
                for (Train.Car c : t.cars) BY_CAR.remove(c.mob);
            }
            Train byCar = BY_CAR.remove(l);
            if (byCar != null) byCar.cars.removeIf(c -> c.mob == l);
        });
        // The maps are static and outlive a world, so they are emptied when the server stops.
        FwipServerHooks.onServerStopped(s -> {
            TRAINS.clear();
            BY_CAR.clear();
            TrackMarkerEntity.clearAll();
        });
    }

    public static TrainDart get() {
        return instance != null ? instance : (TrainDart) DartBehaviors.get(DartTypes.TRAIN);
    }

    public Holder<MobEffect> carHolder() {
        return carEffect.holder();
    }

    /** The train a mob belongs to, as conductor or car. */
    public static @Nullable Train trainOf(LivingEntity e) {
        Train t = TRAINS.get(e);
        return t != null ? t : BY_CAR.get(e);
    }

    public static boolean isLoco(LivingEntity e) {
        return TRAINS.containsKey(e);
    }

    /**
     * Returns a new list of the cars in coupling order, or an empty list for a mob that is not a
     * locomotive.
     */
    public static java.util.List<Mob> cars(LivingEntity loco) {
        Train t = TRAINS.get(loco);
        java.util.List<Mob> out = new java.util.ArrayList<>();
        if (t != null) for (Train.Car c : t.cars) out.add(c.mob);
        return out;
    }

    @Override
    public void onHitEntity(DartHit hit) {
        // Players cannot be driven; controlBlocked handles the refusal.
        if (hit.target() instanceof Player) {
            controlBlocked(hit);
            return;
        }
        // Dead mobs, temporary mobs and living entities that are not mobs are ignored without
        // feedback.
        if (!(hit.target() instanceof Mob mob) || !mob.isAlive() || mob instanceof TemporaryMob) return;
        // The train heads along the dart's flight, or along the mob's own facing for a
        // near-vertical shot.
        start(mob, hit.duration(duration.i()), yawOf(hit.dir(), mob));
    }

    /** Horizontal travel direction as a yaw, defaulting to the mob's own facing. */
    private static float yawOf(Vec3 dir, Mob mob) {
        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        // A near-vertical direction has no usable heading.
        if (flat.lengthSqr() < 1.0e-6) return mob.getYRot();
        // RAD_TO_DEG converts radians to degrees. atan2(−x, z) gives the game's yaw, where 0
        // faces +Z. Example: a dir of (1, 0, 0) gives −90.
        return (float) (net.minecraft.util.Mth.atan2(-flat.x, flat.z) * net.minecraft.util.Mth.RAD_TO_DEG);
    }

    /** Start (or restart) the locomotive: instant effect, fresh chimney, horn, smoke. */
    public void start(Mob mob, int ticks, float heading) {
        // A car that is hit becomes a locomotive, so it leaves its old train and sheds its car
        // effect first.
        Train asCar = BY_CAR.get(mob);
        if (asCar != null) dropCar(asCar, mob, true); // brakes on
        if (mob.hasEffect(carHolder())) mob.removeEffect(carHolder());
        // had is read before addEffect, so install runs only for a new effect or for a mob with no
        // live Train. A second hit on a running locomotive only renews the effect and keeps its
        // heading and cars.
        boolean had = mob.hasEffect(effectHolder());
        mob.addEffect(new MobEffectInstance(effectHolder(), ticks, 0, false, true, true));
        if (!had || !TRAINS.containsKey(mob)) install(mob, heading, null);
        if (mob.level() instanceof ServerLevel level) {
            if (trainSounds.on())
                level.playSound(null, mob.getX(), mob.getY() + mob.getBbHeight(), mob.getZ(),
                        MotionSounds.TRAIN_WHISTLE.get(), SoundSource.NEUTRAL, 1.2f, 1.0f);
            level.sendParticles(MotionParticles.TRAIN_SMOKE.get(),
                    mob.getX(), mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(), 6, 0.2, 0.2, 0.2, 0.02);
        }
    }

    /**
     * Builds and registers a Train. When a saved state is given, its heading replaces the argument
     * and its cars go to pending, to be claimed by UUID once they load.
     */
    private Train install(Mob mob, float heading, @Nullable TrainState saved) {
        long now = mob.level().getGameTime();
        Train t = new Train(mob, saved != null ? saved.heading() : heading, now);
        if (saved != null) {
            t.pending.addAll(saved.cars());
            t.passed.addAll(saved.passed());
            // Example: now is 5000 and the saved age is 300, so started becomes 4700 and the chuff
            // beat and the next saved age carry on from 300.
            t.started = now - saved.age(); // resume the train's age where it left off
        }
        TRAINS.put(mob, t);
        t.noteGusts(mob);
        MindAi.set(mob, PROGRAM, new Drive(t, mob));
        // Masking to 30 bits and adding one gives a positive int from 1 to 2^30 for the visual.
        DartDataManager.setVisual(mob, VISUAL_LOCO, (int) (t.started & 0x3FFFFFFF) + 1);
        // Saves at once, so a TrainState exists before the first 20-tick save.
        save(t);
        return t;
    }

    @Override
    public void effectResumed(LivingEntity e, int amplifier) {
        // Rebuilds a train only for a mob with no live Train; with no saved state it uses the
        // mob's facing and starts with no cars.
        if (!(e instanceof Mob mob) || TRAINS.containsKey(mob)) return;
        TrainState s = DartDataManager.state(mob, TRAIN_STATE, TrainState.class);
        install(mob, s != null ? s.heading() : mob.getYRot(), s);
    }

    @Override
    public void effectEnded(ServerLevel level, LivingEntity e) {
        Train t = TRAINS.get(e);
        // crashed=false lets a living locomotive play the stop sound and puff.
        if (t != null) stop(level, t, false);
        DartDataManager.removeState(e, TRAIN_STATE);
        DartDataManager.clearVisual(e, VISUAL_LOCO);
        if (e instanceof Mob m) MindAi.clear(m, PROGRAM);
    }

    @Override
    public BlockOutcome onHitBlock(DartBlockHit hit) {
        // Only a dart landing on top of a block lays a track marker.
        if (!markers.on() || hit.face() != Direction.UP) return BlockOutcome.STICK;
        ServerLevel level = hit.level();
        TrackMarkerEntity marker = AbsurdMotion.TRACK_MARKER.get().create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        // create may return null; the dart then just sticks.
        if (marker == null) return BlockOutcome.STICK;
        Vec3 at = hit.location();
        Vec3 d = hit.dir();
        // Same yaw formula as yawOf; a near-vertical shot gives yaw 0.
        float yaw = new Vec3(d.x, 0, d.z).lengthSqr() < 1.0e-6 ? 0f
                : (float) (net.minecraft.util.Mth.atan2(-d.x, d.z) * net.minecraft.util.Mth.RAD_TO_DEG);
        marker.snapTo(at.x, at.y, at.z, yaw, 0f);
        ItemStack stack = hit.dart() != null ? hit.dart().getPickupItemStackOrigin() : ItemStack.EMPTY;
        // A dart that could not be picked up leaves a marker that gives nothing back.
        boolean creativeOnly = hit.dart() != null && hit.dart().pickup != AbstractArrow.Pickup.ALLOWED;
        // The shooter and, for pickup-allowed darts, the dart item are stored on the marker.
        marker.setDart(creativeOnly ? ItemStack.EMPTY : stack, hit.shooter());
        level.addFreshEntity(marker);
        if (trainSounds.on())
            level.playSound(null, at.x, at.y, at.z, MotionSounds.TRAIN_MARKER.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        level.sendParticles(MotionParticles.TRAIN_SPARK.get(), at.x, at.y + 0.05, at.z, 4, 0.15, 0.02, 0.15, 0.02);
        // The dart is used up by the marker.
        return BlockOutcome.CONSUMED;
    }

    // ---- ticking -----------------------------------------------------------

    @Override
    public boolean effectTicksEvery(int tickCount, int amplifier) {
        return true; // the locomotive IS the mob: drive every tick
    }

    @Override
    public void effectTick(ServerLevel level, LivingEntity e, int amplifier) {
        Train t = TRAINS.get(e);
        // Ended trains, unregistered mobs and non-mobs are skipped.
        if (t == null || t.ended || !(e instanceof Mob)) return;
        long now = level.getGameTime();
        // Advances a train at most once per game tick, even if effectTick runs again in the same
        // tick.
        if (t.lastTick == now) return;
        t.lastTick = now;
        // claimPending runs first so that reclaimed cars are pulled this tick; record comes after
        // drive and before pullCars, which samples the train at distances back.
        claimPending(level, t);
        steer(level, t);
        drive(level, t);
        t.record();
        couple(level, t);
        pullCars(level, t, now);
        // Example: with an interval of 8 and an age of 16, the chuff plays with beat index 2.
        int beat = (int) (now - t.started);
        if (beat % chuffInterval.i() == 0 && trainSounds.on()) Train.chuffSound(level, t.loco, beat / chuffInterval.i());
        // A gust marks the train for derailing at a point one block behind the locomotive.
        if (t.newGust() && gustsDerail.on() && t.derailFrom == null)
            t.derailFrom = t.loco.position().add(Train.dir(t.heading).scale(-1));
        // Every 20 ticks the train is saved and the car effects are kept ahead of the
        // locomotive's.
        if (now % 20 == 0) {
            save(t);
            // Keep the cars' effects in step with the locomotive's.
            MobEffectInstance mine = t.loco.getEffect(effectHolder());
            int left = mine == null ? 0 : mine.getDuration();
            for (Train.Car c : t.cars) {
                MobEffectInstance ce = c.mob.getEffect(carHolder());
                // Example: the locomotive has 300 ticks left, so a car at 310 (below 320) is reset
                // to 340, while a car at 330 is left as it is. A missing locomotive effect counts
                // as 0.
                if (ce != null && ce.getDuration() < left + 20)
                    c.mob.addEffect(new MobEffectInstance(carHolder(), left + 40, 0, false, true, true));
            }
        }
    }

    /** Re-attaches saved cars by UUID once they are loaded again. */
    private void claimPending(ServerLevel level, Train t) {
        // pendingSince counts ticks with cars still pending; after more than 100 such ticks the
        // rest are given up.
        if (t.pending.isEmpty()) return;
        t.pendingSince++;
        for (int i = 0; i < t.pending.size(); i++) {
            Entity found = level.getEntity(t.pending.get(i));
            // Only living mobs that still have the car effect and belong to no train are
            // reclaimed.
            if (!(found instanceof Mob m) || !m.isAlive() || !m.hasEffect(carHolder()) || BY_CAR.containsKey(m)) continue;
            // The index steps back after the removal so the next entry is not skipped.
            t.pending.remove(i--);
            // coupledAt is set coupleTime ticks in the past, so a reclaimed car skips the hop arc
            // and is pulled straight to its place.
            Train.Car c = new Train.Car(m, level.getGameTime() - coupleTime.i(), m.position());
            c.spacing = spacingFor(t, m);
            t.cars.add(c);
            BY_CAR.put(m, t);
            t.noteGusts(m);
            MindAi.set(m, PROGRAM, new Drive(t, m));
            DartDataManager.putState(m, new CarState(t.loco.getUUID(), 0));
            refreshAhead(t);
        }
        if (t.pendingSince > 100) t.pending.clear(); // they are not coming back
    }

    private void steer(ServerLevel level, Train t) {
        Mob loco = t.loco;
        // Looks for a marker again every 5 ticks, or at once when the current one has been
        // removed.
        if (--t.retarget <= 0 || (t.target != null && t.target.isRemoved())) {
            t.target = t.findMarker(level, markerRange.d());
            t.retarget = 5;
        }
        float want = t.heading;
        if (t.target != null) {
            Vec3 to = t.target.position().subtract(loco.position());
            double flat = Math.sqrt(to.x * to.x + to.z * to.z);
            // A reached marker is recorded as passed, told so, and replaced at once by the next
            // one in range; the train is saved so the passed list survives a reload.
            if (flat <= markerReach.d()) {
                t.passed.add(t.target.getUUID());
                t.target.markPassed(level);
                t.target = t.findMarker(level, markerRange.d());
                t.retarget = 5;
                save(t);
            } else {
                want = (float) (net.minecraft.util.Mth.atan2(-to.x, to.z) * net.minecraft.util.Mth.RAD_TO_DEG);
                t.turnTo = Float.NaN; // a real destination beats any stuck-ride
            }
        }
        // turnTo, an escape heading set when the locomotive is wedged, is used only while no
        // marker is being approached, because approaching one resets it to NaN.
        if (!Float.isNaN(t.turnTo)) want = t.turnTo;
        // wrapDegrees gives the shortest signed turn. Example: heading 170 and want −170 give diff
        // 20; a step of 12 moves the heading to 182, which wraps to −178.
        float diff = net.minecraft.util.Mth.wrapDegrees(want - t.heading);
        float step = (float) turnRate.d();
        t.heading = net.minecraft.util.Mth.wrapDegrees(t.heading + net.minecraft.util.Mth.clamp(diff, -step, step));
        // The escape turn is finished once the heading is within half a degree of it.
        if (!Float.isNaN(t.turnTo) && Math.abs(net.minecraft.util.Mth.wrapDegrees(t.turnTo - t.heading)) < 0.5f)
            t.turnTo = Float.NaN;
    }

    private void drive(ServerLevel level, Train t) {
        Mob loco = t.loco;
        Vec3 dir = Train.dir(t.heading);
        double v = speed.d();
        t.locoVy = Train.vertical(loco, t.locoVy);
        // Flying locomotives with a target climb or sink toward half a block above the marker at a
        // tenth of the gap per tick, limited to ±0.2. Example: a marker at y 64 and a locomotive
        // at y 66 give (64.5 − 66) × 0.1 = −0.15.
        if (Train.flies(loco) && t.target != null) {
            double want = t.target.getY() + 0.5;
            t.locoVy = net.minecraft.util.Mth.clamp((want - loco.getY()) * 0.1, -0.2, 0.2);
        }
        Train.moveBy(loco, new Vec3(dir.x * v, t.locoVy, dir.z * v));
        // After a vertical collision the speed is reset: a small downward value on the ground
        // keeps the mob grounded, and 0 after hitting a ceiling.
        if (loco.verticalCollision) t.locoVy = loco.onGround() ? -0.04 : 0.0;
        // The yaw is set after moving, so Drive's move and look, which read getYRot, follow the
        // train's heading.
        face(loco, t.heading);
        if (loco.horizontalCollision) {
            // A grounded locomotive that can hop over the obstacle jumps at 0.42; otherwise a new
            // escape heading is picked, but only while no escape turn is already under way.
            if (loco.onGround() && Train.canHop(level, loco, dir)) {
                t.locoVy = 0.42;
            } else if (Float.isNaN(t.turnTo)) {
                // Wedged: pick the clearer rail to either side; two, a coin; none, U.
                float left = t.heading - 90, right = t.heading + 90;
                boolean l = Train.open(level, loco, left), r = Train.open(level, loco, right);
                if (l && r) t.turnTo = FwipRandom.get(level).nextBoolean() ? left : right;
                else if (l) t.turnTo = left;
                else if (r) t.turnTo = right;
                else t.turnTo = t.heading + 180;
                t.turnTo = net.minecraft.util.Mth.wrapDegrees(t.turnTo);
                if (trainSounds.on())
                    level.playSound(null, loco.getX(), loco.getY(), loco.getZ(),
                            MotionSounds.TRAIN_COUPLE.get(), SoundSource.NEUTRAL, 0.5f, 0.7f);
            }
        }
        // Resetting fall distance keeps the forced moves and drops from building up fall damage.
        loco.resetFallDistance();
    }

    /**
     * Yaw, body and head are all set so the mob renders and moves along one direction.
     */
    static void face(Mob m, float yaw) {
        m.setYRot(yaw);
        m.setYBodyRot(yaw);
        m.setYHeadRot(yaw);
    }

    /**
     * The gap is measured to the current last car, or to the locomotive, so it must be called
     * before the new car is added. Example: with spacing 1.5 and two mobs 1.4 wide, (1.4 + 1.4) ×
     * 0.5 + 0.2 = 1.6, which wins.
     */
    private double spacingFor(Train t, Mob car) {
        Mob ahead = t.cars.isEmpty() ? t.loco : t.cars.get(t.cars.size() - 1).mob;
        return Math.max(spacing.d(), (ahead.getBbWidth() + car.getBbWidth()) * 0.5 + 0.2);
    }

    // ---- coupling ----------------------------------------------------------

    private void couple(ServerLevel level, Train t) {
        // The cap is checked before and inside the loop because addCar grows the list; only the
        // locomotive's touch couples mobs, not the cars'.
        if (!couples.on() || t.cars.size() >= maxCars.i()) return;
        Mob loco = t.loco;
        for (Mob m : level.getEntitiesOfClass(Mob.class,
                loco.getBoundingBox().inflate(touchMargin.d()), m -> canCouple(t, m))) {
            if (t.cars.size() >= maxCars.i()) break;
            addCar(level, t, m);
        }
    }

    boolean canCouple(Train t, Mob m) {
        if (m == t.loco || !m.isAlive() || m.isRemoved() || m.isSpectator()
                || trainOf(m) != null
                || DartHit.isControlImmune(m)
                || m instanceof TemporaryMob || m instanceof TemporaryEntity
                || m.hasEffect(effectHolder())) return false;
        // Mobs riding a player are refused; mobs riding anything else can couple, and addCar
        // dismounts them.
        if (m.isPassenger() && m.getVehicle() instanceof Player) return false; // other mounts couple
        return !PerspectiveGrabs.isHeld(m);
    }

    /** Couple a mob onto the back of the consist — by collision or API. */
    public boolean addCar(ServerLevel level, Train t, Mob m) {
        // Repeats the checks so API callers follow the same rules as collisions.
        if (t.cars.size() >= maxCars.i() || !canCouple(t, m)) return false;
        // Detaches the mob from any vehicle and any riders before the train starts moving it.
        m.stopRiding();
        m.ejectPassengers();
        Train.Car c = new Train.Car(m, level.getGameTime(), m.position());
        c.spacing = spacingFor(t, m);
        t.cars.add(c);
        BY_CAR.put(m, t);
        t.noteGusts(m);
        MindAi.set(m, PROGRAM, new Drive(t, m));
        MobEffectInstance loco = t.loco.getEffect(effectHolder());
        // The car effect gets the locomotive's remaining time plus 40, at least 41, so it outlasts
        // the locomotive. Example: 200 left gives 240. With no locomotive effect the configured
        // duration is used.
        int left = loco != null ? loco.getDuration() : duration.i();
        m.addEffect(new MobEffectInstance(carHolder(), Math.max(1, left) + 40, 0, false, true, true));
        // The lonely count starts at 0, so the car's own checks leave it alone while it is held.
        DartDataManager.putState(m, new CarState(t.loco.getUUID(), 0));
        refreshAhead(t);
        save(t);
        if (trainSounds.on())
            level.playSound(null, m.getX(), m.getY(), m.getZ(),
                    MotionSounds.TRAIN_COUPLE.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
        level.sendParticles(MotionParticles.TRAIN_SPARK.get(),
                m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(), 5, 0.2, 0.2, 0.2, 0.05);
        return true;
    }

    /** API: couple a mob onto the end of the train driven by the given locomotive. */
    public boolean couple(Mob loco, Mob m) {
        // Returns false when the mob is not a locomotive, when the call runs on the client, or
        // when addCar refuses.
        Train t = TRAINS.get(loco);
        return t != null && loco.level() instanceof ServerLevel level && addCar(level, t, m);
    }

    /**
     * Points each car's visual at the mob directly ahead of it; the first car points at the
     * locomotive.
     */
    private void refreshAhead(Train t) {
        Mob ahead = t.loco;
        for (Train.Car c : t.cars) {
            DartDataManager.setVisual(c.mob, VISUAL_AHEAD, ahead.getId() + 1);
            ahead = c.mob;
        }
    }

    // ---- cars --------------------------------------------------------------

    private void pullCars(ServerLevel level, Train t, long now) {
        // back adds up the gaps, so car i aims at the sum of spacings 0..i along the path, and tan
        // receives the path direction there.
        double back = 0;
        double[] tan = new double[2];
        for (int i = 0; i < t.cars.size(); i++) {
            Train.Car c = t.cars.get(i);
            Mob m = c.mob;
            back += c.spacing;
            Vec3 target = t.sample(back, tan);
            int hop = (int) (now - c.coupledAt);
            Vec3 pos = m.position();
            Vec3 delta;
            if (hop < coupleTime.i()) {
                // The arc: hop from where the car was coupled onto its place in the train.
                float k = (float) (hop + 1) / coupleTime.i();
                float e = k * k * (3 - 2 * k);
                delta = c.hopFrom.lerp(target, e)
                        .add(0, Math.sin(k * Math.PI) * 1.5, 0).subtract(pos);
                c.vy = 0;
            } else {
                // After the hop, horizontal catch-up is capped at speed × 3 + 0.2. Example: speed
                // 0.3 gives 1.1, so a 2.2-block gap is halved.
                double dx = target.x - pos.x, dz = target.z - pos.z;
                double flat = Math.sqrt(dx * dx + dz * dz), max = speed.d() * 3 + 0.2;
                if (flat > max) {
                    dx *= max / flat;
                    dz *= max / flat;
                }
                double vy;
                if (Train.flies(m)) {
                    vy = net.minecraft.util.Mth.clamp(target.y - pos.y, -0.4, 0.4);
                } else {
                    vy = Train.vertical(m, c.vy);
                    // A grounded car whose place is more than 0.45 above it jumps at 0.42,
                    // provided it still has a little way to go.
                    if (m.onGround() && target.y - pos.y > 0.45 && flat > 0.05) vy = 0.42; // curb hop
                }
                c.vy = vy;
                delta = new Vec3(dx, vy, dz);
                // stuckTicks counts ticks in a row spent more than 6 blocks from the car's place.
                c.stuckTicks = flat > 6 ? c.stuckTicks + 1 : 0;
                // The teleport happens only when the car's box fits at the target; otherwise the
                // count keeps growing and the check repeats each tick.
                if (c.stuckTicks > 40 && level.noCollision(m, m.getBoundingBox().move(target.subtract(pos)))) {
                    m.teleportTo(target.x, target.y, target.z); // two seconds stuck far behind its place
                    c.stuckTicks = 0;
                    delta = Vec3.ZERO;
                }
            }
            Train.moveBy(m, delta);
            if (m.verticalCollision) c.vy = m.onGround() ? -0.04 : 0.0;
            // Cars face along the path direction at their own place, not toward the car ahead.
            face(m, (float) (net.minecraft.util.Mth.atan2(-tan[0], tan[1]) * net.minecraft.util.Mth.RAD_TO_DEG));
            m.resetFallDistance();
        }
    }

    // ---- derailment --------------------------------------------------------

    private void levelTick(ServerLevel level) {
        // The values are copied because stop and derail take trains out of TRAINS during the loop;
        // each level handles only its own locomotives.
        if (TRAINS.isEmpty()) return;
        for (Train t : new java.util.ArrayList<>(TRAINS.values())) {
            if (t.loco.level() != level || t.ended) continue;
            // A dead locomotive ends its train quietly and loses its effect.
            if (!t.loco.isAlive()) {
                stop(level, t, false);
                t.loco.removeEffect(effectHolder());
                continue;
            }
            // Derailing is done here, after the tick, rather than inside the hurt hook.
            if (t.derailFrom != null) derail(level, t);
        }
    }

    /** Throw the whole consist off the tracks: flings, tumbles, and dazes. */
    public void derail(ServerLevel level, Train t) {
        if (t.ended) return;
        // Members are indexed as the locomotive first and cars.get(i − 1) after it, so the spacing
        // sum finds each car's place on the path.
        java.util.List<Mob> members = t.members();
        double[] tan = new double[2];
        double[] push = GustDart.sidePush(derailThrow.d(), 1.0, 0.9);
        double back = 0;
        for (int i = 0; i < members.size(); i++) {
            Mob m = members.get(i);
            Vec3 along;
            if (i == 0) {
                along = Train.dir(t.heading);
            } else {
                back += t.cars.get(i - 1).spacing;
                t.sample(back, tan);
                along = new Vec3(tan[0], 0, tan[1]);
            }
            // (−z, x) is the flat direction at right angles to the travel direction; odd members
            // are pushed the other way, so members 0 and 2 go one side and member 1 the other.
            Vec3 side = new Vec3(-along.z, 0, along.x);
            if (i % 2 == 1) side = side.scale(-1); // alternate sides down the train
            // The first two entries of sidePush's result serve as the sideways and upward speeds.
            Vec3 v = side.scale(push[0]).add(0, push[1], 0);
            Movement1.setVelocity(m, v);
            // Each member gets a Derailed state with dazeTicks and age 0, and toss holds it and
            // clears its train program.
            DartDataManager.putState(m, new Derailed(dazeTicks.i(), 0));
            toss(m, true);
            level.sendParticles(MotionParticles.TRAIN_SPARK.get(),
                    m.getX(), m.getY() + 0.2, m.getZ(), 8, 0.3, 0.1, 0.3, 0.12);
            level.sendParticles(MotionParticles.TRAIN_SMOKE.get(),
                    m.getX(), m.getY() + m.getBbHeight() * 0.6, m.getZ(), 4, 0.3, 0.3, 0.3, 0.03);
        }
        if (trainSounds.on())
            level.playSound(null, t.loco.getX(), t.loco.getY(), t.loco.getZ(),
                    MotionSounds.TRAIN_DERAIL.get(), SoundSource.NEUTRAL, 1.4f, 1.0f);
        // The crash visual is cleared 30 ticks later through MotionLater; the locomotive is
        // captured in a local for that callback.
        int now = (int) (level.getGameTime() & 0x3FFFFFFF) + 1;
        Mob loco = t.loco;
        DartDataManager.setVisual(loco, VISUAL_CRASH, now);
        MotionLater.run(level, 30, () -> DartDataManager.clearVisual(loco, VISUAL_CRASH));
        // crashed=true skips the stop sound and puffs; the ended flag set by stop makes any later
        // stop call for this train return at once.
        stop(level, t, true);
        loco.removeEffect(effectHolder());
    }

    // ---- end of the line ---------------------------------------------------

    void stop(ServerLevel level, Train t, boolean crashed) {
        // ended is set first so that repeated calls do nothing.
        if (t.ended) return;
        t.ended = true;
        TRAINS.remove(t.loco);
        MindAi.clear(t.loco, PROGRAM);
        for (Train.Car c : new java.util.ArrayList<>(t.cars)) {
            // A car leaves BY_CAR before its car effect is removed, so if the effect's ended hook
            // runs it finds no train and does not call dropCar during this loop.
            BY_CAR.remove(c.mob);
            MindAi.clear(c.mob, PROGRAM);
            DartDataManager.removeState(c.mob, CAR_STATE);
            DartDataManager.clearVisual(c.mob, VISUAL_AHEAD);
            if (c.mob.hasEffect(carHolder())) c.mob.removeEffect(carHolder());
            if (!crashed && c.mob.isAlive()) {
                // On a normal stop, living cars get a small upward bump and a puff.
                c.mob.setDeltaMovement(c.mob.getDeltaMovement().add(0, 0.25, 0));
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                        c.mob.getX(), c.mob.getY() + 0.3, c.mob.getZ(), 2, 0.2, 0.1, 0.2, 0.01);
            }
        }
        t.cars.clear();
        // With TrainState removed, effectResumed has nothing to rebuild from.
        DartDataManager.removeState(t.loco, TRAIN_STATE);
        DartDataManager.clearVisual(t.loco, VISUAL_LOCO);
        if (!crashed && t.loco.isAlive()) {
            if (trainSounds.on())
                level.playSound(null, t.loco.getX(), t.loco.getY(), t.loco.getZ(),
                        MotionSounds.TRAIN_STOP.get(), SoundSource.NEUTRAL, 1.0f, 1.0f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                    t.loco.getX(), t.loco.getY() + 0.3, t.loco.getZ(), 10, 0.5, 0.2, 0.5, 0.02);
        }
    }

    /**
     * alive=true also removes the car effect; the death hook passes false. A mob that is not a car
     * of this train is ignored.
     */
    void dropCar(Train t, LivingEntity e, boolean alive) {
        Train.Car c = t.car(e);
        if (c == null) return;
        t.cars.remove(c);
        BY_CAR.remove(e);
        if (e instanceof Mob m) MindAi.clear(m, PROGRAM);
        DartDataManager.removeState(e, CAR_STATE);
        DartDataManager.clearVisual(e, VISUAL_AHEAD);
        if (alive && e.hasEffect(carHolder())) e.removeEffect(carHolder());
        // The car behind couples to what is now ahead of it.
        for (int i = 0; i < t.cars.size(); i++) {
            Mob ahead = i == 0 ? t.loco : t.cars.get(i - 1).mob;
            // Uses the spacingFor formula again for every remaining car, because a removed car
            // changes who is ahead of the next one.
            t.cars.get(i).spacing = Math.max(spacing.d(), (ahead.getBbWidth() + t.cars.get(i).mob.getBbWidth()) * 0.5 + 0.2);
        }
        refreshAhead(t);
        save(t);
    }

    private void save(Train t) {
        // Pending UUIDs are listed before current cars, so cars not yet reclaimed stay in the
        // saved list.
        java.util.List<UUID> ids = new java.util.ArrayList<>(t.pending);
        for (Train.Car c : t.cars) ids.add(c.mob.getUUID());
        java.util.List<UUID> passed = new java.util.ArrayList<>(t.passed);
        // Only the last 64 passed markers are kept. Example: with 70, entries 6 to 69 are saved.
        if (passed.size() > 64) passed = passed.subList(passed.size() - 64, passed.size());
        DartDataManager.putState(t.loco, new TrainState(t.heading, ids, passed,
                (int) (t.loco.level().getGameTime() - t.started)));
    }

    static void toss(LivingEntity e, boolean on) {
        // Holding also clears the train program, so a tossed mob no longer follows Drive.
        if (on) MobControl.hold(e, TOSS_HOLD, new MobControl.Hold(true, false, false));
        else MobControl.release(e, TOSS_HOLD);
        if (e instanceof Mob m && on) MindAi.clear(m, PROGRAM);
    }

    @Override
    protected @Nullable ParticleOptions immuneParticle() {
        return MotionParticles.TRAIN_SMOKE.get();
    }

    @Override
    public boolean endPuff() {
        return false;
    }

    // ---- ambush / contract -------------------------------------------------

    @Override
    public int defaultDuration() {
        return duration.i();
    }

    @Override
    public void applyEffect(LivingEntity target, @Nullable Entity shooter, int ticks, int stacks) {
        // Players and non-mobs are skipped; the shooter and stacks are not used, and the heading
        // is the mob's own facing.
        if (!(target instanceof Mob mob) || target instanceof Player) return;
        start(mob, ticks, mob.getYRot());
    }

    @Override
    public void clearEffect(LivingEntity target) {
        // The car leaves its train first, so BY_CAR and the car list stay in step before the
        // shared effect is cleared.
        Train byCar = BY_CAR.get(target);
        if (byCar != null) dropCar(byCar, target, true);
        super.clearEffect(target);
    }

    @Override
    public boolean trigger(LivingEntity target) {
        // Derails the whole train the target belongs to, whether it is the locomotive or a car;
        // returns false on the client or when the target is in no train.
        Train t = trainOf(target);
        if (t == null || !(target.level() instanceof ServerLevel level)) return false;
        derail(level, t);
        return true;
    }

    // ---- control records ---------------------------------------------------

    /** The steering program: keeps the mob walking and looking straight along its facing. */
    private record Drive(Train train, Mob mob) implements MindAi.Program {
        @Override
        public int priority() {
            return PRIORITY;
        }

        @Override
        public MindAi.@Nullable Move move(Mob m) {
            // Walks toward a point 2 blocks ahead along the current yaw, with pitch 0, and looks 4
            // blocks ahead of the eyes. Since drive and pullCars set the yaw, this keeps the mob's
            // own AI aligned with the train.
            Vec3 ahead = m.position().add(Vec3.directionFromRotation(0, m.getYRot()).scale(2));
            return MindAi.Move.direct(ahead, 0);
        }

        @Override
        public @Nullable Vec3 look(Mob m) {
            return m.getEyePosition().add(Vec3.directionFromRotation(0, m.getYRot()).scale(4));
        }

        @Override
        public boolean blocksAllTargets(Mob m) {
            // While the program runs, the mob takes no targets.
            return true;
        }
    }

    // ---- persistence -------------------------------------------------------

    /** On the conductor: heading, the cars in order, the markers passed, and the train's age. */
    public record TrainState(float heading, java.util.List<UUID> cars, java.util.List<UUID> passed,
                             int age) implements DartState {
        /**
         * heading is required; cars and passed default to empty lists, and age to 0.
         */
        static final MapCodec<TrainState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.FLOAT.fieldOf("heading").forGetter(TrainState::heading),
                UUIDUtil.CODEC.listOf().optionalFieldOf("cars", java.util.List.of()).forGetter(TrainState::cars),
                UUIDUtil.CODEC.listOf().optionalFieldOf("passed", java.util.List.of()).forGetter(TrainState::passed),
                Codec.INT.optionalFieldOf("age", 0).forGetter(TrainState::age)).apply(i, TrainState::new));

        @Override
        public String stateId() {
            return TRAIN_STATE;
        }
    }

    /** On a car: its locomotive, and how many checks it has gone without a train. */
    public record CarState(UUID loco, int lonely) implements DartState {
        /**
         * loco is required; lonely defaults to 0.
         */
        static final MapCodec<CarState> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                UUIDUtil.CODEC.fieldOf("loco").forGetter(CarState::loco),
                Codec.INT.optionalFieldOf("lonely", 0).forGetter(CarState::lonely)).apply(i, CarState::new));

        @Override
        public String stateId() {
            return CAR_STATE;
        }
    }

    /** Thrown off the train: tumbles until it lands, then is dazed. */
    public static final class Derailed implements DartDataManager.TickingState {
        static final MapCodec<Derailed> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.INT.fieldOf("daze").forGetter(s -> s.daze),
                Codec.INT.optionalFieldOf("age", 0).forGetter(s -> s.age)).apply(i, Derailed::new));
        /**
         * daze is the daze length handed over on landing; age counts ticks since the throw and is
         * saved with the state.
         */
        final int daze;
        int age;

        Derailed(int daze, int age) {
            this.daze = daze;
            this.age = age;
        }

        @Override
        public String stateId() {
            return DERAILED_STATE;
        }

        @Override
        public boolean tick(ServerLevel level, LivingEntity host) {
            // A dead host is released and the state ends.
            if (!host.isAlive()) {
                toss(host, false);
                return false;
            }
            age++;
            // Puts the toss hold back whenever it is missing.
            if (!MobControl.isHeld(host, TOSS_HOLD)) toss(host, true);
            if (host instanceof Mob m) {
                m.getNavigation().stop();
                // Mobs with no AI get the throw moved by hand: gravity 0.08, vertical drag 0.98
                // and horizontal drag 0.91 in the air, and on the ground the horizontal speed is
                // halved with no vertical speed. Example: v.y = 0.5 becomes (0.5 − 0.08) × 0.98 =
                // 0.4116.
                if (m.isNoAi()) {
                    Vec3 v = m.getDeltaMovement();
                    m.move(net.minecraft.world.entity.MoverType.SELF, v);
                    m.setDeltaMovement(m.onGround() ? v.multiply(0.5, 0, 0.5)
                            : new Vec3(v.x * 0.91, (v.y - 0.08) * 0.98, v.z * 0.91));
                }
            }
            host.resetFallDistance();
            // Landing needs at least 2 ticks, so a mob still on the ground at the moment of the
            // throw is not counted as landed; touching ground, water or lava ends the toss, and 40
            // ticks end it regardless.
            boolean landed = (age >= 2 && host.onGround())
                    || (age >= 2 && (host.isInWater() || host.isInLava()))
                    || age >= 40;
            if (!landed) return true;
            toss(host, false);
            // Horizontal speed is dropped and only downward vertical speed is kept.
            host.setDeltaMovement(0, Math.min(0, host.getDeltaMovement().y), 0);
            FightCloudDart cloud = FightCloudDart.get();
            // The daze applies only when FightCloudDart is available; the state then ends.
            if (cloud != null) cloud.daze(host, daze);
            return false;
        }
    }
}
