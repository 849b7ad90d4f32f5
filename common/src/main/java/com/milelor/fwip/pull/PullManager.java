package com.milelor.fwip.pull;

import com.milelor.fwip.advancement.FwipTriggers;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.data.FwipEntityData;
import com.milelor.fwip.mixin.SpellcasterIllagerAccessor;
import com.milelor.fwip.network.payload.PullAnimationPayload;
import com.milelor.fwip.platform.FwipNetwork;
import com.milelor.fwip.platform.FwipPlatform;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.SpellcasterIllager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Who pulls stuck darts out of whom, and when.
 *
 * <p>Per-host jobs go through a small phase machine ({@link PullPhase}):
 * react, then pull darts one at a time, with kind-specific moments in between
 * (Warden swipes, players pull by hand, failed barbed tugs, clerics and vexes
 * that come to help). Mobs with the {@link FwipTags#PULLS_DARTS} tag start
 * jobs on their own; hits can interrupt a pull.
 */
public final class PullManager {

    private PullManager() {}

    enum Kind { VILLAGER, PILLAGER, VINDICATOR, EVOKER, ILLUSIONER, WARDEN, GENERIC, CLERIC, VEX, PLAYER }

    /** One pull's state machine. The puller is the host itself, or a helper (cleric, vex). */
    static final class Job {
        final LivingEntity host;
        LivingEntity puller;
        Kind kind;
        PullPhase phase = PullPhase.NONE;
        int ticks;
        /**
         * -1 means no dart has been chosen yet.
         */
        int serial = -1;
        boolean started;
        @Nullable StuckDart inHand;
        /** Our {@code PullGoal} on a Mob puller (null for players and goal-less kinds). */
        @Nullable Goal goal;
        /** Resolved pull length, for the animation duration. */
        int pullTime;
        boolean lastWasBarbedFail;
        /** Stop after a single dart. */
        boolean onlyOne;
        /** A forced barbed tug on a player host, ticked as a regular job. */
        boolean forcedTug;

        Job(LivingEntity host, LivingEntity puller, Kind kind) {
            this.host = host;
            this.puller = puller;
            this.kind = kind;
        }
    }

    /** Open jobs, keyed by the HOST — one pull per host at a time. */
    private static final Map<LivingEntity, Job> JOBS = new IdentityHashMap<>();

    /** Players currently holding their pull button: player → [ticks held this dart]. */
    private static final Map<ServerPlayer, int[]> PLAYER_HOLDS = new IdentityHashMap<>();

    /** Players whose forced pull stops after one dart. */
    private static final Set<ServerPlayer> FORCED_ONCE =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /** Every observable beat of a pull, as it actually landed (game time rides along). */
    public enum Step { PHASE, BEFORE_TEAR_OUT, TORN_OUT, DROPPED_INTACT, SNAPPED, BARBED_FAILED, DONE }

    public record PullEvent(Step step, @Nullable PullPhase phase, @Nullable StuckDart dart,
                            int ticks, int pullTime, long gameTime) {}

    @FunctionalInterface
    public interface PullObserver { void step(PullEvent event); }

    /** Host entity identity → observer. Usually empty, so reporting is skipped. */
    private static final Map<LivingEntity, PullObserver> OBSERVERS = new IdentityHashMap<>();

    /** Watch (or stop watching) one host's pull. */
    public static void observe(LivingEntity host, @Nullable PullObserver observer) {
        if (observer == null) OBSERVERS.remove(host);
        else OBSERVERS.put(host, observer);
    }

    private static void report(Job j, Step step, @Nullable PullPhase phase,
                               @Nullable StuckDart dart, int ticks) {
        // There is no event allocation when nobody is watching.
        if (OBSERVERS.isEmpty()) return;
        PullObserver o = OBSERVERS.get(j.host);
        if (o != null) o.step(new PullEvent(step, phase, dart, ticks, j.pullTime, j.host.level().getGameTime()));
    }

    /* ================================= events ================================= */

    /** A fresh dart embedded in {@code host}. Only tagged mobs react. */
    public static void onDartStuck(LivingEntity host, StuckDart dart) {
        if (!(host.level() instanceof ServerLevel)) return;
        if (host instanceof Player) return;
        if (!host.is(FwipTags.PULLS_DARTS)) return;
        if (JOBS.containsKey(host)) return;
        if (!SystemValues.PullSwitches.SMART_MOBS.on()) return;
        startJob(host);
    }

    public static void onHostDamaged(LivingEntity host, float dealt) {
        if (!SystemValues.PullSwitches.HIT_STOPS.on()) return;
        if (dealt <= 0) return;
        if (host instanceof Player) return; // hit-stops only apply to mobs
        Job j = JOBS.get(host);
        if (j == null || j.kind == Kind.WARDEN) return; // wardens don't get interrupted
        // A hit only interrupts a pull before the dart is torn out, which happens at the end of
        // GRIP. A failed tug can also be cut short.
        if (j.phase == PullPhase.REACH || j.phase == PullPhase.GRIP || j.phase == PullPhase.TUG_FAIL) {
            JOBS.remove(host);
            endJob(j);
        }
    }

    /* ================================== queries ================================== */

    /** Is this host mid pull? */
    public static boolean isBusy(LivingEntity e) {
        Job j = JOBS.get(e);
        return j != null && j.phase != PullPhase.NONE;
    }

    /** Is this specific dart (by serial) the one being pulled right now? */
    public static boolean isBeingPulled(LivingEntity host, int serial) {
        Job j = JOBS.get(host);
        return j != null && j.serial == serial && j.phase != PullPhase.NONE;
    }

    /** Is this entity held in place by a pull right now? */
    public static boolean isPulling(LivingEntity e) {
        for (Job j : JOBS.values()) {
            if (j.puller == e && j.phase.restrictsPuller()) return true;
        }
        return false;
    }

    /**
     * Drop everything tied to an entity that leaves the world: its own job and
     * any non-generic jobs it was pulling for. A held dart is put back unless
     * the entity is being destroyed.
     */
    public static void forget(LivingEntity e) {
        var reason = e.getRemovalReason();
        // A removal that does not destroy (unloading, for instance) gives the held dart back to
        // the host. Destruction drops or snaps it.
        boolean destroyed = reason != null && reason.shouldDestroy();
        Job j = JOBS.remove(e);
        if (j != null) endJob(j, destroyed);
        // endJob never touches JOBS, which is why it can be called inside this removeIf without
        // breaking the iteration. Keep it that way.
        JOBS.values().removeIf(job -> {
            // This ends jobs where the entity was a helper for another host. The entity's own job
            // was removed just above.
            if (job.puller == e && job.kind != Kind.GENERIC) {
                endJob(job, destroyed);
                return true;
            }
            return false;
        });
        if (e instanceof ServerPlayer sp) { PLAYER_HOLDS.remove(sp); FORCED_ONCE.remove(sp); }
        OBSERVERS.remove(e);
    }

    /* ================================ forced pulls ================================ */

    /**
     * Forced "Pull" / "Pull All" with the normal animation.
     *
     * @param all pull every pullable dart instead of just one
     */
    public static boolean forcePull(LivingEntity host, boolean all) {
        return forcePull(host, all, false);
    }

    /**
     * Forced pull. Players get a held pull button; mobs get a job that skips
     * the reaction delay; {@code instant} pulls right away without animation.
     *
     * @return false if nothing is stuck or nothing can be pulled
     */
    public static boolean forcePull(LivingEntity host, boolean all, boolean instant) {
        if (StuckDarts.list(host).isEmpty()) return false;
        if (instant) return pullInstantly(host, all);
        if (host instanceof ServerPlayer player) {
            // Players are only checked with canPull, so they may pull darts that mobs have
            // refused.
            if (StuckDarts.newest(player, s -> canPull(player, s)) == null) return false;
            // With FORCED_ONCE, tickPlayer ends the hold after one dart. "All" keeps the hold
            // running until nothing is pullable.
            if (all) FORCED_ONCE.remove(player);
            else FORCED_ONCE.add(player);
            // A new array restarts the held count at zero.
            PLAYER_HOLDS.put(player, new int[]{0});
            DartDataManager.dataFor(player);
            return true;
        }
        Job j = JOBS.get(host);
        // APPROACH means a cleric or vex is still on its way. The helper job is dropped and the
        // host takes over.
        if (j != null && j.phase == PullPhase.APPROACH) {
            // a helper still on its way: the host pulls itself instead
            JOBS.remove(host);
            endJob(j);
            j = null;
        }
        // REACT, PANIC and NONE are only waits, so a forced pull restarts from them. Any other
        // phase is a pull under way.
        if (j != null && j.phase != PullPhase.NONE && j.phase != PullPhase.REACT && j.phase != PullPhase.PANIC) {
            // already pulling: only widen the job if asked
            if (all) j.onlyOne = false;
            return true;
        }
        if (j == null) {
            j = new Job(host, host, kindOf(host));
            JOBS.put(host, j);
        }
        // forced=true below skips the reaction delay.
        j.onlyOne = !all;
        j.started = true;
        beginNextDart(j, true);
        // beginNextDart removes and ends the job when no dart is pullable. The identity check
        // reports whether the job survived.
        return JOBS.get(host) == j;
    }

    /**
     * Pull right now, without animation. {@code all} empties the stack;
     * barbed darts fail their tug unless the host is a player, who tears
     * them out like any other.
     */
    private static boolean pullInstantly(LivingEntity host, boolean all) {
        if (!(host.level() instanceof ServerLevel level)) return false;
        boolean player = host instanceof ServerPlayer;
        int done = 0;
        for (;;) {
            // Players skip the refused filter, but their darts are torn out each pass. A mob's
            // barbed dart is only marked refused by failBarbed and stays stuck, so without this
            // filter an "all" loop would pick the same dart again forever. Each pass either
            // removes a dart or marks it refused, which is what ends the loop.
            StuckDart d = StuckDarts.newest(host, s -> (player || !s.pullRefused()) && canPull(host, s));
            if (d == null) break;
            // This throwaway job is never put in JOBS, so it gets no goal, phase or animation. Its
            // reports still reach the host's observer.
            Job j = new Job(host, host, kindOf(host));
            j.serial = d.serial();
            j.pullTime = pullTime(j.kind);
            if (d.barbed() && !player) {
                failBarbed(level, j);
            } else if (host instanceof ServerPlayer sp) {
                tearOut(level, j);
                finishPlayerPull(level, sp, j, d);
            } else {
                tearOut(level, j);
                dropFromHand(level, j);
            }
            done++;
            if (!all) break;
        }
        return done > 0;
    }

    /** Force one failed tug on the newest barbed dart. */
    public static boolean forceBarbedFail(LivingEntity host, boolean instant) {
        if (!(host.level() instanceof ServerLevel level)) return false;
        // There is no refused filter, so a dart that already failed can be forced to fail again.
        StuckDart d = StuckDarts.newest(host, StuckDart::barbed);
        if (d == null) return false;
        Job j = JOBS.get(host);
        if (instant) {
            Job t = new Job(host, host, kindOf(host));
            t.serial = d.serial();
            t.pullTime = pullTime(t.kind);
            failBarbed(level, t);
            return true;
        }
        // A pull already in a restricting phase is left alone.
        if (j != null && j.phase.restrictsPuller()) return false; // already mid pull
        if (j != null) { JOBS.remove(host); endJob(j); }
        boolean player = host instanceof Player;
        // A player host gets GENERIC, not PLAYER. Releasing the pull button then leaves this tug
        // alone, restrict and installGoal do nothing for a non-Mob, and tick routes it through
        // tickJob via forcedTug.
        j = new Job(host, host, player ? Kind.GENERIC : kindOf(host));
        j.started = true;
        j.onlyOne = true;
        j.forcedTug = player;
        j.serial = d.serial();
        j.pullTime = pullTime(j.kind);
        JOBS.put(host, j);
        DartDataManager.dataFor(host);
        installGoal(j);
        setPhase(j, PullPhase.TUG_FAIL, CoreValues.Barbed.FAILED_TUG_TICKS.i());
        return true;
    }

    /** A player starts or stops holding the pull button. */
    public static void playerHold(ServerPlayer player, boolean holding) {
        // The switch only blocks starting a hold. Releasing always clears.
        if (holding && !SystemValues.PullSwitches.PLAYERS.on()) return;
        if (!holding) {
            PLAYER_HOLDS.remove(player);
            FORCED_ONCE.remove(player);
            Job j = JOBS.get(player);
            // Only button-driven jobs end on release. A forced tug (GENERIC) runs on.
            if (j != null && j.kind == Kind.PLAYER) {
                sendPhase(j, PullPhase.NONE, 0);
                JOBS.remove(player);
            }
            return;
        }
        if (StuckDarts.list(player).isEmpty()) return;
        PLAYER_HOLDS.put(player, new int[]{0});
        DartDataManager.dataFor(player);
    }

    /* ================================== the tick ================================== */

    /** Per-host server tick. */
    public static void tick(ServerLevel level, LivingEntity host, FwipEntityData data) {
        if (host instanceof ServerPlayer player) {
            // a forced barbed tug runs as a job; otherwise the held button drives the pull
            Job forced = JOBS.get(player);
            if (forced != null && forced.forcedTug) { tickJob(level, forced); return; }
            tickPlayer(level, player);
            return;
        }
        Job j = JOBS.get(host);
        if (j == null) {
            // Refused darts do not count here, so a failed barbed dart does not restart a job
            // every tick.
            if (host.is(FwipTags.PULLS_DARTS) && SystemValues.PullSwitches.SMART_MOBS.on()
                    && hasPullable(host)) startJob(host);
            return;
        }
        tickJob(level, j);
    }

    /** Every CLERIC_SCAN ticks: send a nearby cleric to hurt hosts with pullable darts. */
    public static void tickHelpers(ServerLevel level) {
        if (!SystemValues.PullSwitches.CLERICS.on()) return;
        // Math.max(1, ...) keeps the modulo from dividing by zero, so a scan value of 0 or less
        // scans every tick. With 40, it scans when game time is a multiple of 40.
        if (level.getGameTime() % Math.max(1, SystemValues.PullSwitches.CLERIC_SCAN.i()) != 0L) return;
        double range = CoreValues.Pulling.CLERIC_RANGE.d();
        for (LivingEntity host : DartDataManager.tracked(level)) {
            // Iron golems are only helped when CLERICS_GOLEMS is on.
            if (!(host instanceof Villager) && !(host instanceof IronGolem
                    && SystemValues.PullSwitches.CLERICS_GOLEMS.on())) continue;
            if (host.getHealth() >= host.getMaxHealth()) continue;
            // There is one job per host, so a host that is already pulling or being helped is
            // skipped.
            if (JOBS.containsKey(host)) continue;
            if (StuckDarts.list(host).isEmpty() || !hasPullable(host)) continue;

            AABB box = host.getBoundingBox().inflate(range);
            List<Villager> clerics = level.getEntitiesOfClass(Villager.class, box,
                    v -> v != host && v.isAlive() && !v.isSleeping() && !v.isNoAi()
                            && v.getVillagerData().profession().is(VillagerProfession.CLERIC)
                            && !isHelping(v));
            if (clerics.isEmpty()) continue;

            Villager cleric = clerics.stream()
                    .min((a, b) -> Double.compare(a.distanceToSqr(host), b.distanceToSqr(host))).get();
            // started is true, so beginNextDart adds no reaction delay once the cleric arrives.
            Job j = new Job(host, cleric, Kind.CLERIC);
            j.started = true;
            JOBS.put(host, j);
            // The 200-tick timer counts down only in tickApproach.
            setPhase(j, PullPhase.APPROACH, 20 * 10); // give up after ~10s of trying
        }
    }

    private static boolean isHelping(LivingEntity cleric) {
        for (Job j : JOBS.values()) if (j.puller == cleric) return true;
        return false;
    }

    /* ================================= one job's tick ================================= */

    private static void tickJob(ServerLevel level, Job j) {
        LivingEntity host = j.host;
        // A helper's death ends the job too. The puller != host check avoids re-testing the host.
        if (!host.isAlive() || (j.puller != host && !j.puller.isAlive())) {
            // host or helper gone: the job ends
            JOBS.remove(host);
            endJob(j);
            return;
        }
        restrict(level, j);
        // APPROACH keeps its own countdown in tickApproach, so it skips the shared decrement.
        if (j.phase == PullPhase.APPROACH) { tickApproach(j); return; }
        // Pre-decrement means a phase set to N ticks advances on the Nth tick. For example,
        // setPhase(j, REACH, 4) returns at 3, 2 and 1, then advances on the fourth call.
        if (--j.ticks > 0) {
            // mid-phase beats: the swipe tears out halfway, the failed tug sounds halfway
            if (j.phase == PullPhase.SWIPE && j.ticks == Math.max(1, j.pullTime / 2)) tearOut(level, j);
            // When FAILED_TUG_TICKS is below 2, the halfway value is 0 and this sound never plays,
            // since ticks is above 0 here.
            if (j.phase == PullPhase.TUG_FAIL && j.ticks == CoreValues.Barbed.FAILED_TUG_TICKS.i() / 2)
                level.playSound(null, host.getX(), host.getY(), host.getZ(),
                        FwipSounds.DART_TUG_FAIL.get(), SoundSource.HOSTILE, 0.7F, 0.9F);
            return;
        }
        advance(level, j);
    }

    /** The phase timer ran out — move the job where it goes next. */
    private static void advance(ServerLevel level, Job j) {
        switch (j.phase) {
            case REACT, PANIC, NONE -> beginNextDart(j, false);
            case REACH -> {
                // The dart may have left the host since REACH began, so move on to the next one.
                StuckDart d = StuckDarts.bySerial(j.host, j.serial);
                if (d == null) { beginNextDart(j, false); return; }
                if (d.barbed()) setPhase(j, PullPhase.TUG_FAIL, CoreValues.Barbed.FAILED_TUG_TICKS.i());
                else setPhase(j, PullPhase.GRIP, Math.max(1, j.pullTime / 2));
            }
            case GRIP -> {
                tearOut(level, j);
                setPhase(j, PullPhase.JERK, jerkTicks(j));
            }
            case JERK -> setPhase(j, PullPhase.HOLD,
                    Math.max(1, CoreValues.Pulling.HOLD_IN_HAND.i() - jerkTicks(j)));
            case SWIPE, SHAKE -> {
                // The halfway swipe beat may not have fired (very short pullTime), so tear out
                // here if nothing is in hand yet.
                if (j.inHand == null) tearOut(level, j);
                dropFromHand(level, j);
                cooldownOrFinish(j, 0); // no cooldown between swipes
            }
            case HOLD -> {
                dropFromHand(level, j);
                cooldownOrFinish(j, CoreValues.Pulling.BETWEEN_PULLS.i());
            }
            case TUG_FAIL -> {
                // failBarbed marks the dart refused, so the next-dart search and hasPullable skip
                // it from now on.
                failBarbed(level, j);
                cooldownOrFinish(j, CoreValues.Pulling.BETWEEN_PULLS.i());
            }
        }
    }

    private static void cooldownOrFinish(Job j, int cooldown) {
        // A single-dart job, or a host with nothing pullable left, finishes here instead of
        // waiting out a cooldown.
        if (j.onlyOne || !hasPullable(j.host)) {
            JOBS.remove(j.host);
            endJob(j);
        } else if (j.kind == Kind.WARDEN || cooldown <= 0) {
            // wardens and zero-cooldown phases go straight on to the next dart
            beginNextDart(j, false);
        } else {
            setPhase(j, PullPhase.REACT, cooldown);
        }
    }

    /** Arm the job on the next pullable dart (or finish if none are left). */
    private static void beginNextDart(Job j, boolean forced) {
        // This is the newest dart that is neither refused nor blocked by canPull.
        StuckDart d = StuckDarts.newest(j.host, s -> !s.pullRefused() && canPull(j.host, s));
        if (d == null) {
            JOBS.remove(j.host);
            endJob(j);
            return;
        }
        if (!j.started && !forced) {
            // first contact: a reaction delay (or villager panic) before any pulling
            j.started = true;
            int delay = reactionDelay(j.kind);
            if (j.kind == Kind.VILLAGER && SystemValues.PullSwitches.VILLAGER_PANIC.on()) {
                panic(j);
                setPhase(j, PullPhase.PANIC, delay);
            } else {
                setPhase(j, PullPhase.REACT, delay);
            }
            return;
        }
        j.started = true;
        // The serial is set before setPhase, so the PHASE report and animation carry this dart.
        j.serial = d.serial();
        // a vex, if one is around, pulls for its evoker
        if (j.kind == Kind.EVOKER || j.kind == Kind.VEX) {
            Vex vex = SystemValues.PullSwitches.VEX_HELPS.on() ? findVex(j.host) : null;
            LivingEntity puller = vex != null ? vex : j.host;
            if (puller != j.puller) removeGoal(j);
            j.puller = puller;
            j.kind = vex != null ? Kind.VEX : Kind.EVOKER;
        }
        j.pullTime = pullTime(j.kind);
        installGoal(j);
        // An out-of-reach vex first flies in. tickVexApproach then starts REACH, or hands the pull
        // back to the evoker.
        if (j.kind == Kind.VEX && !vexInReach(j, d)) {
            setPhase(j, PullPhase.APPROACH, CoreValues.Pulling.VEX_APPROACH_TICKS.i());
            return;
        }
        // A barbed dart on a warden still goes REACH then TUG_FAIL.
        if (j.kind == Kind.WARDEN && !d.barbed()) {
            // wardens swipe the dart out instead of reaching for it
            setPhase(j, PullPhase.SWIPE, j.pullTime);
        } else {
            setPhase(j, PullPhase.REACH, Math.max(1, j.pullTime / 4));
        }
    }

    /* ============================== what can be pulled ============================== */

    private static boolean canPull(LivingEntity host, StuckDart d) {
        // Players may always try a barbed dart. Mobs only may when BARBED_TUG is on.
        if (d.barbed() && !(host instanceof Player) && !SystemValues.PullSwitches.BARBED_TUG.on())
            return false; // mobs leave barbed darts alone unless barbed tugs are on
        DartBehavior b = DartBehaviors.get(StuckDarts.typeOf(d));
        // This per-type switch only limits mobs.
        if (!(host instanceof Player) && !b.mobsCanPull.on()) return false;
        return b.canBePulled(host, d);
    }

    private static boolean hasPullable(LivingEntity host) {
        return StuckDarts.newest(host, s -> !s.pullRefused() && canPull(host, s)) != null;
    }

    /* ====================================== actions ====================================== */

    /** Take the job's dart out of the host and into the puller's hand. */
    private static void tearOut(ServerLevel level, Job j) {
        StuckDart d = StuckDarts.bySerial(j.host, j.serial);
        if (d == null) return;
        // The dart leaves the host before onPulled runs. inHand lets endJob drop or restore it if
        // the job ends early.
        StuckDarts.remove(j.host, d.serial());
        j.inHand = d;

        Vec3 wound = woundOf(j.host, d);
        level.playSound(null, wound.x, wound.y, wound.z, FwipSounds.DART_PLUCK.get(), SoundSource.NEUTRAL,
                1.0F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        level.sendParticles(ParticleTypes.CRIT, wound.x, wound.y, wound.z,
                CoreValues.Pulling.CRIT_PARTICLES.i(), 0.1, 0.1, 0.1, 0.1);

        DartBehavior b = DartBehaviors.get(StuckDarts.typeOf(d));
        report(j, Step.BEFORE_TEAR_OUT, null, d, 0); // observers see the host before the pull hooks run
        b.onPulled(new PullContext(level, j.host, j.puller, d, b,
                DartBehavior.reduceFactor(j.host), j.kind == Kind.PLAYER));
        report(j, Step.TORN_OUT, null, d, 0);

        // kind-specific reactions at the moment the dart comes out
        switch (j.kind) {
            case VILLAGER -> {
                j.host.playSound(SoundEvents.VILLAGER_HURT, 1.0F, 1.0F);
                j.host.playSound(SoundEvents.VILLAGER_HURT, 1.0F, 1.1F);
                level.playSound(null, j.host.getX(), j.host.getY(), j.host.getZ(),
                        FwipSounds.VILLAGER_WORRIED.get(), SoundSource.NEUTRAL, 1.0F, 1.0F);
            }
            case VINDICATOR -> level.playSound(null, j.host.getX(), j.host.getY(), j.host.getZ(),
                    FwipSounds.VINDICATOR_SNARL.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
            case WARDEN -> {
                level.playSound(null, j.host.getX(), j.host.getY(), j.host.getZ(),
                        FwipSounds.WARDEN_SWIPE.get(), SoundSource.HOSTILE, 1.2F, 0.8F);
                // getEntity finds the shooter only if it is in this level, so anger goes nowhere
                // otherwise.
                Entity shooter = shooterOf(level, d);
                if (shooter != null && j.host instanceof Warden w && SystemValues.PullSwitches.WARDEN_ANGER.on())
                    w.increaseAngerAt(shooter, CoreValues.Pulling.WARDEN_ANGER.i(), true);
            }
            default -> {}
        }
    }

    /** The held dart leaves the puller's hands: dropped intact, or snapped apart. */
    private static void dropFromHand(ServerLevel level, Job j) {
        StuckDart d = j.inHand;
        j.inHand = null;
        if (d == null) return;
        // The dart lands at the puller, which is the helper when one is pulling.
        LivingEntity dropper = j.puller;
        double intact = j.kind == Kind.VINDICATOR ? CoreValues.Pulling.INTACT_CHANCE_VINDICATOR.d()
                : CoreValues.Pulling.INTACT_CHANCE.d();
        if (FwipRandom.get(level).nextDouble() < intact) {
            StuckDarts.dropAt(level, dropper, StuckDarts.itemOf(d));
            report(j, Step.DROPPED_INTACT, null, d, 0);
        } else {
            StuckDarts.breakEffect(level, dropper, d.withStuckAt(0L));
            report(j, Step.SNAPPED, null, d, 0);
        }

        // The glare only applies when the shooter is alive and within PILLAGER_GLARE_RANGE.
        if (j.kind == Kind.PILLAGER && j.host instanceof Mob mob && SystemValues.PullSwitches.PILLAGER_GLARE.on()) {
            Entity shooter = shooterOf(level, d);
            if (shooter instanceof LivingEntity ls && ls.distanceTo(mob) <= CoreValues.Pulling.PILLAGER_GLARE_RANGE.d()
                    && ls.isAlive()) {
                mob.getLookControl().setLookAt(ls, 30f, 30f);
                mob.setTarget(ls);
            }
        }
    }

    /** A barbed dart won't come out: the host is hurt and the dart is marked as refused. */
    private static void failBarbed(ServerLevel level, Job j) {
        StuckDart d = StuckDarts.bySerial(j.host, j.serial);
        if (d == null) return;
        // The refused mark lands before the damage, so anything reacting to the hurt already sees
        // the dart as refused.
        StuckDarts.update(j.host, d.withPullRefused());
        j.host.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.BARB_TUG),
                CoreValues.Barbed.FAILED_TUG_DAMAGE.f());
        level.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                j.host.getX(), j.host.getEyeY() + 0.3, j.host.getZ(),
                CoreValues.Barbed.FAILED_TUG_PARTICLES.i(), 0.3, 0.2, 0.3, 0.0);
        Entity shooter = shooterOf(level, d);
        // Only a player shooter gets the advancement trigger.
        if (shooter instanceof ServerPlayer sp) FwipTriggers.BARBED_PULL_FAILED.get().trigger(sp);
        report(j, Step.BARBED_FAILED, null, d, 0);
    }

    /* ===================================== restraints ===================================== */

    /**
     * Keep the puller on its pull while the phase restricts it: stop walking,
     * stop casting, hold off attacks — per kind.
     */
    private static void restrict(ServerLevel level, Job j) {
        LivingEntity p = j.puller;
        // The restraints only apply while the current phase restricts the puller.
        boolean pulling = j.phase.restrictsPuller();
        switch (j.kind) {
            case VILLAGER, CLERIC -> {
                if (pulling && p instanceof Villager v) {
                    // Clearing WALK_TARGET as well stops the brain from re-pathing the next tick.
                    v.getNavigation().stop();
                    v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                }
            }
            case PILLAGER -> {
                if (pulling && p instanceof Pillager pil) {
                    pil.setChargingCrossbow(false);
                    if (pil.isUsingItem()) pil.stopUsingItem();
                    pil.getNavigation().stop();
                }
            }
            case EVOKER, ILLUSIONER -> {
                if (pulling && p instanceof SpellcasterIllager caster) {
                    caster.setIsCastingSpell(SpellcasterIllager.IllagerSpell.NONE);
                    // keep the spell casting counter low so no new spell goes off
                    ((SpellcasterIllagerAccessor) caster).fwip$setSpellCastingTickCount(2);
                }
            }
            case WARDEN -> {
                if (pulling && p instanceof Warden w) {
                    // attacks and sonic boom are gated by cooldown memories
                    w.getBrain().setMemoryWithExpiry(MemoryModuleType.ATTACK_COOLING_DOWN, true, 2L);
                    w.getBrain().setMemoryWithExpiry(MemoryModuleType.SONIC_BOOM_COOLDOWN, Unit.INSTANCE, 2L);
                }
            }
            case VINDICATOR, VEX -> {} // PullGoal handles their movement
            case PLAYER -> {}
            default -> {
                if (pulling && p instanceof Mob m) m.getNavigation().stop();
            }
        }
    }

    /** Install the pull goal on a Mob puller. */
    private static void installGoal(Job j) {
        if (j.goal != null || !(j.puller instanceof Mob mob)) return;
        // Villagers, clerics and wardens are held by restrict through their brains, not by a goal.
        if (j.kind == Kind.VILLAGER || j.kind == Kind.CLERIC || j.kind == Kind.WARDEN) return;
        Goal g = new PullGoal(mob, j);
        j.goal = g;
        // stop whatever is running so the pull goal takes over
        for (WrappedGoal wrapped : mob.getGoalSelector().getAvailableGoals()) {
            if (wrapped.isRunning() && !(wrapped.getGoal() instanceof PullGoal)) wrapped.stop();
        }
        mob.getGoalSelector().addGoal(0, g);
    }

    /** Tear down the job: deal with a held dart, remove our goal, stop the animation. */
    private static void endJob(Job j) {
        endJob(j, true);
    }

    private static void endJob(Job j, boolean dropHeld) {
        // A restored dart goes back before the drop check below, so it is never dropped as well.
        if (j.inHand != null && !dropHeld) {
            // not destroyed: the held dart goes back into the host
            StuckDarts.restore(j.host, j.inHand);
            j.inHand = null;
        }
        if (j.inHand != null && j.host.level() instanceof ServerLevel sl) dropFromHand(sl, j);
        removeGoal(j);
        sendPhase(j, PullPhase.NONE, 0);
        // With NONE, isBusy and isBeingPulled report false for any stale reference, and
        // PullGoal.canUse fails.
        j.phase = PullPhase.NONE;
        report(j, Step.DONE, null, null, 0);
    }

    private static void removeGoal(Job j) {
        if (j.goal != null && j.puller instanceof Mob mob) mob.getGoalSelector().removeGoal(j.goal);
        j.goal = null;
    }

    /* ====================================== helpers ====================================== */

    private static int jerkTicks(Job j) {
        return Math.max(1, j.pullTime / 4);
    }

    private static Vec3 woundOf(LivingEntity host, StuckDart d) {
        return StuckDarts.woundPos(host, d);
    }

    private static boolean vexInReach(Job j, StuckDart d) {
        return j.puller.getBoundingBox().getCenter().distanceTo(woundOf(j.host, d)) <= CoreValues.Pulling.VEX_REACH.d();
    }

    /* ====================================== the goal ====================================== */

    /** Keeps a mob puller on its pull: a vex hovers at the wound, a vindicator keeps after its target, others stand still. */
    private static final class PullGoal extends Goal {

        private final Mob mob;
        private final Job job;

        PullGoal(Mob mob, Job job) {
            this.mob = mob;
            this.job = job;
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            // Once the job is replaced or the puller changes, this goal lets go.
            if (JOBS.get(job.host) != job || job.puller != mob) return false;
            // A vex is also driven during APPROACH, while it flies to the wound.
            return job.phase.restrictsPuller() || (job.kind == Kind.VEX && job.phase == PullPhase.APPROACH);
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            if (job.kind == Kind.VINDICATOR) {
                LivingEntity target = mob.getTarget();
                if (target != null) mob.getNavigation().moveTo(target, CoreValues.Pulling.VINDICATOR_SPEED.d());
            } else if (job.kind == Kind.VEX && job.puller instanceof Vex vex) {
                StuckDart d = StuckDarts.bySerial(job.host, job.serial);
                Vec3 wound = d != null ? PullManager.woundOf(job.host, d)
                        : job.host.getEyePosition();
                // This aims the vex's centre 0.2 above the wound. For example, a 0.8-high vex gets
                // a wanted y of wound.y - 0.2.
                Vec3 at = wound.add(0, 0.2 - vex.getBbHeight() / 2.0, 0); // centre the vex just above the wound
                boolean flying = job.phase == PullPhase.APPROACH;
                // damp drift while gripping
                if (!flying) vex.setDeltaMovement(vex.getDeltaMovement().scale(0.3));
                vex.getMoveControl().setWantedPosition(at.x, at.y, at.z,
                        flying ? CoreValues.Pulling.VEX_FLY_SPEED.d() : 0.2);
                vex.getLookControl().setLookAt(wound.x, wound.y, wound.z);
            } else {
                mob.getNavigation().stop();
            }
        }
    }

    /* ===================================== job starts ===================================== */

    /** Start a mob host's own job (skipped for no-AI mobs unless allowed). */
    private static void startJob(LivingEntity host) {
        if (JOBS.containsKey(host)) return;
        // No-AI mobs only start their own pulls when NO_AI is on.
        if (host instanceof Mob mob && mob.isNoAi() && !SystemValues.PullSwitches.NO_AI.on()) return;
        Job j = new Job(host, host, kindOf(host));
        JOBS.put(host, j);
        beginNextDart(j, false);
    }

    private static Kind kindOf(LivingEntity host) {
        if (host instanceof Villager) return Kind.VILLAGER;
        if (host instanceof Pillager) return Kind.PILLAGER;
        if (host instanceof Vindicator) return Kind.VINDICATOR;
        if (host instanceof Evoker) return Kind.EVOKER;
        if (host instanceof Illusioner) return Kind.ILLUSIONER;
        if (host instanceof Warden) return Kind.WARDEN;
        if (host instanceof Player) return Kind.PLAYER;
        return Kind.GENERIC;
    }

    /** The delay before the first pull. */
    private static int reactionDelay(Kind k) {
        return switch (k) {
            case VILLAGER -> CoreValues.Pulling.VILLAGER_DELAY.i();
            case PILLAGER -> CoreValues.Pulling.PILLAGER_DELAY.i();
            case VINDICATOR -> CoreValues.Pulling.VINDICATOR_DELAY.i();
            case EVOKER, VEX -> CoreValues.Pulling.EVOKER_DELAY.i();
            case ILLUSIONER -> CoreValues.Pulling.ILLUSIONER_DELAY.i();
            case WARDEN -> CoreValues.Pulling.WARDEN_DELAY.i();
            case GENERIC -> CoreValues.Pulling.GENERIC_DELAY.i();
            // Helpers and players pull with no reaction delay.
            case CLERIC, PLAYER -> 0;
        };
    }

    private static int pullTime(Kind k) {
        return switch (k) {
            case VILLAGER -> CoreValues.Pulling.VILLAGER_PULL.i();
            case PILLAGER -> CoreValues.Pulling.PILLAGER_PULL.i();
            case VINDICATOR -> CoreValues.Pulling.VINDICATOR_PULL.i();
            case EVOKER -> CoreValues.Pulling.EVOKER_PULL.i();
            case ILLUSIONER -> CoreValues.Pulling.ILLUSIONER_PULL.i();
            case WARDEN -> CoreValues.Pulling.WARDEN_PULL.i();
            case GENERIC -> CoreValues.Pulling.GENERIC_PULL.i();
            case CLERIC -> CoreValues.Pulling.CLERIC_PULL_TICKS.i();
            case VEX -> CoreValues.Pulling.VEX_PULL.i();
            case PLAYER -> CoreValues.Pulling.PLAYER_PULL_TICKS.i();
        };
    }

    private static @Nullable Vex findVex(LivingEntity evoker) {
        if (!(evoker.level() instanceof ServerLevel level)) return null;
        List<Vex> vexes = level.getEntitiesOfClass(Vex.class,
                evoker.getBoundingBox().inflate(SystemValues.PullSwitches.VEX_RANGE.d()),
                v -> v.isAlive() && v.getOwner() == evoker);
        // This takes the first vex found, not the nearest.
        return vexes.isEmpty() ? null : vexes.get(0);
    }

    /** A villager runs away from the shooter (or straight back if there is none). */
    private static void panic(Job j) {
        if (!(j.host instanceof Villager v)) return;
        StuckDart d = StuckDarts.newest(v, s -> true);
        // This points opposite the body's facing, on the horizontal plane.
        Vec3 away = Vec3.directionFromRotation(0, v.yBodyRot + 180f); // back away by default
        if (d != null && v.level() instanceof ServerLevel sl) {
            Entity shooter = shooterOf(sl, d);
            if (shooter != null) {
                // This is horizontal only. A shooter at the same x and z gives a zero vector, and
                // the target is then the villager's own position.
                away = v.position().subtract(shooter.position()).multiply(1, 0, 1).normalize();
            }
        }
        Vec3 target = v.position().add(away.scale(CoreValues.Pulling.VILLAGER_PANIC_DISTANCE.d()));
        v.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(target, 0.6F, 0));
    }

    /** APPROACH: a vex flies in, or a cleric walks over and starts pulling once in reach. */
    private static void tickApproach(Job j) {
        if (j.kind == Kind.VEX) { tickVexApproach(j); return; }
        if (!(j.puller instanceof Villager cleric)) return;
        // In reach, the pull starts at once with no reaction delay.
        if (cleric.distanceTo(j.host) <= SystemValues.PullSwitches.CLERIC_REACH.d()) {
            j.kind = Kind.CLERIC;
            j.started = true;
            beginNextDart(j, true);
            return; // beginNextDart queued the first pull (or found nothing to pull)
        }
        // The walk target is set again each tick so the brain keeps heading to the host.
        cleric.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(j.host, 0.6F, 1));
        if (--j.ticks <= 0) {
            // the cleric never arrived
            JOBS.remove(j.host);
            endJob(j);
        }
    }

    /** A vex flies to the wound and takes the pull itself. */
    private static void tickVexApproach(Job j) {
        StuckDart d = StuckDarts.bySerial(j.host, j.serial);
        // The dart is gone, so move on to the next one, skipping the delay.
        if (d == null) { beginNextDart(j, true); return; } // the dart is already gone
        if (vexInReach(j, d)) {
            // The vex's momentum is cut on arrival so it does not overshoot the wound.
            j.puller.setDeltaMovement(j.puller.getDeltaMovement().scale(0.2));
            setPhase(j, PullPhase.REACH, Math.max(1, j.pullTime / 4));
        } else if (--j.ticks <= 0) {
            // the vex never reached the wound: the evoker pulls it itself
            removeGoal(j);
            j.puller = j.host;
            j.kind = Kind.EVOKER;
            j.pullTime = pullTime(Kind.EVOKER);
            installGoal(j);
            setPhase(j, PullPhase.REACH, Math.max(1, j.pullTime / 4));
        }
    }

    /* ===================================== player hosts ===================================== */

    /** A player holding the pull button pulls the newest dart once held long enough. */
    private static void tickPlayer(ServerLevel level, ServerPlayer player) {
        int[] held = PLAYER_HOLDS.get(player);
        if (held == null) return;
        StuckDart d = StuckDarts.newest(player, s -> canPull(player, s));
        if (d == null) { PLAYER_HOLDS.remove(player); FORCED_ONCE.remove(player); return; }
        // This job is never given a phase through setPhase, so it stays NONE and isBusy reports
        // false for a player holding the button.
        Job j = JOBS.computeIfAbsent(player, p -> new Job(p, p, Kind.PLAYER));
        if (j.serial != d.serial()) {
            // fresh dart: the animation restarts with it, the held time does not carry over
            j.serial = d.serial();
            held[0] = 0;
            // This goes through sendPhase, not setPhase, so the animation starts without a job
            // timer or a PHASE report.
            sendPhase(j, PullPhase.GRIP, d.barbed() ? CoreValues.Pulling.PLAYER_PULL_TICKS_BARBED.i()
                    : CoreValues.Pulling.PLAYER_PULL_TICKS.i());
        }
        int need = d.barbed() ? CoreValues.Pulling.PLAYER_PULL_TICKS_BARBED.i()
                : CoreValues.Pulling.PLAYER_PULL_TICKS.i();
        // Pre-increment means a need of 20 pulls on the 20th tick held, and a need of 1 or less
        // pulls on the first tick.
        if (++held[0] < need) return;
        // held long enough: the dart comes out (with tug damage if barbed)
        j.kind = Kind.PLAYER;
        j.pullTime = need;
        tearOut(level, j);
        finishPlayerPull(level, player, j, d);
        held[0] = 0;
        // -1 makes the next dart count as fresh, so its held time starts from zero.
        j.serial = -1;
        sendPhase(j, PullPhase.NONE, 0);
        // The hold stays, so a player who keeps holding goes on to the next dart.
        JOBS.remove(player);
        // a single forced pull ends the hold
        if (FORCED_ONCE.remove(player)) PLAYER_HOLDS.remove(player);
    }

    /**
     * Finish a player's own pull: barbed darts hurt, and the dart either goes
     * back into the inventory intact or snaps.
     */
    private static void finishPlayerPull(ServerLevel level, ServerPlayer player, Job j, StuckDart d) {
        // Barbed tug damage applies even if nothing ended up in hand.
        if (d.barbed()) player.hurtServer(level,
                FwipDamageTypes.source(level, FwipDamageTypes.BARB_TUG),
                CoreValues.Pulling.PLAYER_PULL_DAMAGE_BARBED.f());
        StuckDart out = j.inHand;
        j.inHand = null;
        if (out == null) return;
        if (FwipRandom.get(level).nextDouble() < CoreValues.Pulling.INTACT_CHANCE.d()) {
            ItemStack stack = StuckDarts.itemOf(out);
            // Overflow from a full inventory is dropped at the player.
            player.getInventory().placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
            report(j, Step.DROPPED_INTACT, null, out, 0);
        } else {
            StuckDarts.breakEffect(level, player, out.withStuckAt(0L));
            report(j, Step.SNAPPED, null, out, 0);
        }
    }

    /* ===================================== conveniences ===================================== */

    private static @Nullable Entity shooterOf(ServerLevel level, StuckDart d) {
        UUID id = d.shooterOrNull();
        return id == null ? null : level.getEntity(id);
    }

    /** Enter a phase: start its timer and replicate the animation to viewers. */
    private static void setPhase(Job j, PullPhase phase, int ticks) {
        j.phase = phase;
        // A phase lasts at least one tick.
        j.ticks = Math.max(1, ticks);
        sendPhase(j, phase, j.ticks);
        report(j, Step.PHASE, phase,
                j.serial < 0 ? null : StuckDarts.bySerial(j.host, j.serial), j.ticks);
    }

    /** Broadcast the pull animation to the puller's and the host's viewers. */
    private static void sendPhase(Job j, PullPhase phase, int ticks) {
        // without the platform there is nothing to broadcast through
        if (FwipPlatform.INSTANCE == null) return;
        FwipNetwork.INSTANCE.sendToTrackingAndSelf(j.puller,
                new PullAnimationPayload(
                        j.puller.getId(), j.host.getId(), j.serial, phase.ordinal(), ticks));
        // a helper pulling: the host's viewers get it too
        if (j.puller != j.host) FwipNetwork.INSTANCE.sendToTrackingAndSelf(j.host,
                new PullAnimationPayload(
                        j.puller.getId(), j.host.getId(), j.serial, phase.ordinal(), ticks));
    }

}
