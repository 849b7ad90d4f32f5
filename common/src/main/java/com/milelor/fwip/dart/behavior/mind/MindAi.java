package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.mixin.mind.MobAccessor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Mind-control layer. Owners register prioritized programs on a mob; while any program is present, goals installed at the head of the mob's goal and target selectors carry out
 * the winning movement, look and target each tick. When the last program is cleared the goals are removed and vanilla behaviour resumes.
 *
 * <p>
 * Multiple programs can coexist on one mob. Each owner tags its program with an id; the highest-priority program with an opinion provides the movement, look and forced target,
 * while target vetoes are merged from all programs.
 */
public final class MindAi {
    private MindAi() {
    }

    // Program priorities. Higher preempts lower.
    public static final int P_PUPPETEER = 100;
    public static final int P_HUNGER = 80;
    public static final int P_ZONE = 75;
    public static final int P_COWARDICE = 70;
    public static final int P_HALLUCINATION = 60;
    public static final int P_BERSERK = 55;
    public static final int P_MUTINY = 50;
    public static final int P_SULK = 49;
    public static final int P_PACK = 40;
    public static final int P_FOLLOW_PLAYER = 35;
    public static final int P_AMNESIA = 20;

    // ===== Per-owner programs ==================================================================

    public enum MoveKind {
        STAND, PATH, DIRECT, FOLLOW, FLEE, ATTACK
    }

    /** Where the mob wants to go this tick. */
    public record Move(MoveKind kind, Vec3 pos, @Nullable Entity entity, double speed, double within) {
        public static Move stand() {
            return new Move(MoveKind.STAND, Vec3.ZERO, null, 0, 0);
        }

        public static Move path(Vec3 pos, double speed) {
            return new Move(MoveKind.PATH, pos, null, speed, 0);
        }

        public static Move direct(Vec3 pos, double speed) {
            return new Move(MoveKind.DIRECT, pos, null, speed, 0);
        }

        public static Move follow(Entity e, double speed, double within) {
            // The entity is what gets followed; pos is only a snapshot taken at creation.
            return new Move(MoveKind.FOLLOW, e.position(), e, speed, within);
        }

        /**
         * Here pos is the point to get away from, not a destination.
         */
        public static Move flee(Vec3 from, double speed) {
            return new Move(MoveKind.FLEE, from, null, speed, 0);
        }

        public static Move attack(LivingEntity target, double speed) {
            return new Move(MoveKind.ATTACK, target.position(), target, speed, 0);
        }
    }

    /**
     * One owner's demands on a mob. Override only what you need — everything defaults to "no opinion".
     */
    public interface Program {
        int priority();

        /**
         * Desired movement, or null for no opinion.
         */
        default @Nullable Move move(Mob mob) {
            return null;
        }

        /**
         * Position to look at, or null.
         */
        default @Nullable Vec3 look(Mob mob) {
            return null;
        }

        /**
         * Target the mob must attack, or null.
         */
        default @Nullable LivingEntity forcedTarget(Mob mob) {
            return null;
        }

        /**
         * Veto attacking this particular entity.
         */
        default boolean blocksTarget(Mob mob, LivingEntity candidate) {
            return false;
        }

        /**
         * Veto targeting anything at all — amnesia.
         */
        default boolean blocksAllTargets(Mob mob) {
            return false;
        }
    }

    // ===== Registry + goal installation ========================================================

    private static final Map<Mob, Controlled> CONTROLLED = new IdentityHashMap<>();

    static void init() {
        // Every target change of a controlled mob funnels through here.
        FwipServerHooks.onChangeTarget(MindAi::filterTarget);
        // A controlled mob that unloads or despawns must release its goals.
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof Mob m) {
                // The entry is removed before uninstalling, so nothing can find a half-torn-down
                // controller.
                Controlled c = CONTROLLED.remove(m);
                if (c != null) c.uninstall();
            }
        });
        // Safety net: filterTarget only sees target changes, so each level tick any controlled
        // mob still holding a vetoed target gets it cleared and its attack memory wiped.
        FwipServerHooks.onLevelTick(MindAi::sweep);
        // CONTROLLED maps mobs to entries whose strong `mob` field keeps them alive — without
        // this the static map leaks every mob ever controlled.
        FwipServerHooks.onServerStopped(s -> CONTROLLED.clear());
    }

    /**
     * Assign (or replace) a program for {@code mob} under owner {@code id}.
     */
    public static void set(Mob mob, String id, Program program) {
        // Client-side mobs are ignored; control exists only on the server.
        if (!(mob.level() instanceof ServerLevel)) return;
        // Goals are installed only when the first program arrives for a mob. Later programs reuse
        // the same controller.
        Controlled c = CONTROLLED.computeIfAbsent(mob, Controlled::new);
        c.programs.put(id, program);
        c.cacheTick = -1;
    }

    /**
     * Release one owner's claim; drops control entirely when no programs remain.
     */
    public static void clear(Mob mob, String id) {
        Controlled c = CONTROLLED.get(mob);
        // Unknown mobs and ids not registered are a no-op, and the cache is left alone.
        if (c == null || c.programs.remove(id) == null) return;
        c.cacheTick = -1;
        if (c.programs.isEmpty()) {
            CONTROLLED.remove(mob);
            c.uninstall();
        }
    }

    public static boolean has(Mob mob, String id) {
        Controlled c = CONTROLLED.get(mob);
        return c != null && c.programs.containsKey(id);
    }

    public static @Nullable Program get(Mob mob, String id) {
        Controlled c = CONTROLLED.get(mob);
        return c == null ? null : c.programs.get(id);
    }

    /**
     * Winning force-target under current arbitration, or null.
     */
    public static @Nullable LivingEntity forcedTarget(Mob mob) {
        Controlled c = CONTROLLED.get(mob);
        if (c == null) return null;
        c.evaluate();
        return c.forced;
    }

    /** Debug dump of a mob's programs, arbitration result, running goals and navigation state. */
    public static String debug(Mob mob) {
        Controlled c = CONTROLLED.get(mob);
        if (c == null) return "not controlled";
        c.evaluate();
        StringBuilder sb = new StringBuilder("programs=").append(c.programs.keySet()).append(" move=")
            .append(c.move).append(" forced=").append(c.forced).append(" native=").append(c.nativeAttack)
            .append(" running=[");
        for (WrappedGoal w : mob.getGoalSelector().getAvailableGoals())
            if (w.isRunning()) sb.append(w.getGoal().getClass().getSimpleName()).append('@').append(w.getPriority()).append(' ');
        return sb.append("] nav=").append(mob.getNavigation().isDone() ? "done" : "moving")
            .append(" pos=").append(mob.position()).toString();
    }

    /** Does this mob attack on its own; uses the cached flag when controlled. */
    public static boolean hasNativeAttack(Mob mob) {
        Controlled c = CONTROLLED.get(mob);
        // Controlled mobs report the flag captured when control began, not a fresh detection.
        return c != null ? c.nativeAttack : detectNativeAttack(mob);
    }

    // ===== The arbiter =========================================================================

    /**
     * {@link FwipServerHooks#onChangeTarget} funnel: controlled mobs get the forced target, nothing under amnesia, or the proposed target unless it is vetoed.
     */
    private static @Nullable LivingEntity filterTarget(LivingEntity e, @Nullable LivingEntity proposed) {
        // Non-Mob living entities are never controlled and pass through unchanged.
        if (!(e instanceof Mob mob)) return proposed;
        Controlled c = CONTROLLED.get(mob);
        if (c == null) return proposed;
        c.evaluate();
        // The forced target is returned without consulting blocksTarget vetoes. It also replaces a
        // proposed null, so a controlled mob cannot drop a forced target through setTarget.
        if (c.forced != null) return c.forced;   // owner directly commands who to hit
        if (c.blocksAll) return null;            // amnesia: hit nobody
        if (proposed != null && c.blocks(proposed)) return null;
        return proposed;
    }

    /** Per-tick pass over controlled mobs in this level: clear vetoed targets and wipe their attack memory. */
    private static void sweep(ServerLevel level) {
        if (CONTROLLED.isEmpty()) return;
        // Iterates over a copy because entries are removed below. Programs called from evaluate()
        // may also call set or clear.
        for (Controlled c : new ArrayList<>(CONTROLLED.values())) {
            Mob mob = c.mob;
            // The hook fires once per level, so each pass only handles that level's mobs.
            if (mob.level() != level) continue;
            // A removed mob is dropped without uninstalling, since its goals go with it.
            if (mob.isRemoved()) { CONTROLLED.remove(mob); continue; }
            c.evaluate();
            LivingEntity t = mob.getTarget();
            // With a forced target present nothing is cleared here. TargetGoal pins that target
            // instead.
            if (c.forced == null && t != null && (c.blocksAll || c.blocks(t))) {
                mob.setTarget(null);
                eraseAttackMemory(mob);
            }
            // Brain-driven mobs keep their target in ATTACK_TARGET memory, which the goal target
            // above doesn't cover — clear it too when it is vetoed.
            if (c.forced == null && (c.blocksAll || c.blocksBrainTarget())) {
                LivingEntity bt = brainTarget(mob);
                if (bt != null && (c.blocksAll || c.blocks(bt))) eraseAttackMemory(mob);
            }
        }
    }

    // ===== Target authority — the target-selector head goal on every controlled mob ===========

    /** Pins the forced target, or holds the blanket veto, from the head of the target selector. */
    private static final class TargetGoal extends Goal {
        private final Controlled c;

        TargetGoal(Controlled c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            c.evaluate();
            // Active whenever there's anything to enforce: a forced target to pin, or a veto to hold.
            return c.forced != null || c.blocksAll;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean isInterruptable() {
            // Not interruptable, so no other goal can take the TARGET flag from it while it runs,
            // even one at a lower priority number.
            return false;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Makes tick() run on every game tick rather than only on the selector's full passes.
            return true;
        }

        @Override
        public void start() {
            // Applies the target in the same tick the goal activates, instead of waiting a tick.
            tick();
        }

        @Override
        public void tick() {
            c.evaluate();
            if (c.forced != null) setTarget(c.mob, c.forced);
            else if (c.blocksAll) setTarget(c.mob, null);  // amnesia: hit nobody this frame
        }
    }

    // ===== Per-mob controller ==================================================================

    private static final class Controlled {
        final Mob mob;
        final Map<String, Program> programs = new LinkedHashMap<>();
        final boolean nativeAttack;
        final MoveGoal moveGoal = new MoveGoal(this);
        final LookGoal lookGoal = new LookGoal(this);
        final TargetGoal targetGoal = new TargetGoal(this);
        long cacheTick = -1;
        @Nullable
        Move move;
        @Nullable
        Vec3 look;
        @Nullable
        LivingEntity forced;
        boolean blocksAll;
        final List<Program> sorted = new ArrayList<>(); // reused across evaluate() — no per-tick alloc
        // MoveGoal state
        int repath, attackCooldown;
        @Nullable
        Vec3 lastPathPos;

        Controlled(Mob mob) {
            this.mob = mob;
            // Captured once, before this class's own goals are added. It is not refreshed if the
            // mob's goals or brain change later.
            this.nativeAttack = MindAi.detectNativeAttack(mob);
            // Priority -1 puts these goals ahead of the mob's own goals.
            mob.getGoalSelector().addGoal(-1, moveGoal);
            mob.getGoalSelector().addGoal(-1, lookGoal);
            ((MobAccessor) mob).fwip$targetSelector().addGoal(-1, targetGoal);
        }

        void uninstall() {
            mob.getGoalSelector().removeGoal(moveGoal);
            mob.getGoalSelector().removeGoal(lookGoal);
            ((MobAccessor) mob).fwip$targetSelector().removeGoal(targetGoal);
            mob.getNavigation().stop();
        }

        /** Sort once per tick: winning move/look/forced target + merged veto flags. */
        void evaluate() {
            long now = mob.level().getGameTime();
            // Results are cached per game tick. set and clear reset cacheTick to -1 so a change
            // made mid-tick is seen on the next evaluate().
            if (now == cacheTick) return;
            cacheTick = now;
            sorted.clear();
            sorted.addAll(programs.values());
            // Sorts descending by priority. List.sort is stable and LinkedHashMap keeps
            // first-insertion order, so equal priorities resolve by which owner id was registered
            // first. Replacing a program under an existing id keeps that id's original slot.
            sorted.sort((a, b) -> Integer.compare(b.priority(), a.priority()));
            move = null;
            look = null;
            forced = null;
            blocksAll = false;
            for (Program p : sorted) {
                // Each channel takes the first non-null answer independently. A high-priority
                // program with no move opinion still lets a lower one supply the move while it
                // supplies the look.
                if (move == null) move = p.move(mob);
                if (look == null) look = p.look(mob);
                if (forced == null) {
                    LivingEntity f = p.forcedTarget(mob);
                    // A dead forced target, or the mob itself, is ignored, and the next program
                    // down gets its chance to force one.
                    if (f != null && f.isAlive() && f != mob) forced = f;
                }
                // Amnesia is OR-merged across every program, regardless of priority.
                if (p.blocksAllTargets(mob)) blocksAll = true;
            }
            // A forced target overrides blanket amnesia.
            if (forced != null) blocksAll = false;
        }

        boolean blocks(LivingEntity candidate) {
            // Consults all programs regardless of priority; any single veto is enough.
            for (Program p : programs.values()) if (p.blocksTarget(mob, candidate)) return true;
            return false;
        }

        /** Whether the brain's ATTACK_TARGET memory is subject to clearing: true while any program is present. */
        boolean blocksBrainTarget() {
            // Every entry in CONTROLLED holds at least one program, since set adds one and clear
            // removes the entry when the last goes. So this is true for every mob the sweep
            // visits.
            return !programs.isEmpty();
        }

        // ===== Move execution — driven by MoveGoal ==============================================

        void execute(Move m) {
            PathNavigation nav = mob.getNavigation();
            Brain<?> brain = mob.getBrain();
            // Brain-driven mobs steer by their WALK_TARGET memory and would overwrite navigation.
            // Each move kind therefore also sets or erases that memory, but only when it is
            // registered and the brain is active.
            boolean hasBrain = !brain.isBrainDead() && brain.checkMemory(MemoryModuleType.WALK_TARGET, MemoryStatus.REGISTERED);
            switch (m.kind()) {
                case STAND -> {
                    // Stop both navigation and the brain's walk target, then hold position.
                    nav.stop();
                    if (hasBrain) brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                    mob.getMoveControl().setWait();
                    // Halves horizontal velocity each tick while leaving vertical untouched, so
                    // gravity and falling still work.
                    mob.setDeltaMovement(mob.getDeltaMovement().multiply(0.5, 1, 0.5)); // dampen the slide
                }
                case PATH -> {
                    pathTo(nav, m.pos(), m.speed());
                    if (hasBrain) brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(m.pos(), (float) m.speed(), 0));
                }
                case DIRECT -> {
                    nav.stop();
                    if (hasBrain) brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                    mob.getMoveControl().setWantedPosition(m.pos().x, m.pos().y, m.pos().z, m.speed());
                    // Straight-line movement has no pathfinder to handle steps, so the mob hops
                    // when blocked on the ground.
                    if (mob.horizontalCollision && mob.onGround()) mob.getJumpControl().jump();
                }
                case FOLLOW -> {
                    Entity e = m.entity();
                    if (e == null) return;
                    if (mob.distanceTo(e) > m.within()) {
                        if (--repath <= 0 || nav.isDone()) {
                            nav.moveTo(e, m.speed());
                            repath = REPATH_TICKS.i();
                        }
                        if (hasBrain)
                            brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(e, (float) m.speed(), (int) Math.max(0, m.within() - 1)));
                    } else {
                        nav.stop();
                        if (hasBrain) brain.eraseMemory(MemoryModuleType.WALK_TARGET);
                    }
                }
                case FLEE -> {
                    Vec3 from = m.pos();
                    if (--repath <= 0 || nav.isDone()) {
                        // With the default of 10 ticks, a flee re-picks every 20 ticks.
                        repath = REPATH_TICKS.i() * 2; // fleeing re-picks less often than chasing
                        // Searches up to 16 blocks horizontally and 7 vertically. Mobs that are
                        // not PathfinderMobs get null and take the fallback.
                        Vec3 away = mob instanceof PathfinderMob pm ? DefaultRandomPos.getPosAway(pm, 16, 7, from) : null;
                        // A candidate that ends nearer the source than the mob already is counts
                        // as no escape.
                        if (away == null || away.distanceToSqr(from) < mob.position().distanceToSqr(from)) {
                            // Fallback: 8 blocks horizontally straight away from the source.
                            Vec3 dir = mob.position().subtract(from);
                            // A squared length under 1.0e-4 means the mob sits within 0.01 blocks
                            // of the source, so it flees along +X. Dropping y keeps the flight
                            // horizontal.
                            dir = dir.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : new Vec3(dir.x, 0, dir.z).normalize();
                            away = mob.position().add(dir.scale(8));
                        }
                        lastPathPos = away;
                        if (!nav.moveTo(away.x, away.y, away.z, m.speed()))
                            mob.getMoveControl().setWantedPosition(away.x, away.y, away.z, m.speed());
                    }
                    // The brain walk target is refreshed every tick from the last picked point,
                    // even between re-picks.
                    if (hasBrain && lastPathPos != null)
                        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(lastPathPos, (float) m.speed(), 0));
                }
                case ATTACK -> {
                    if (!(m.entity() instanceof LivingEntity t)) return;
                    // Turns at most 30 degrees of yaw and pitch per tick toward the target.
                    mob.getLookControl().setLookAt(t, 30, 30);
                    if (--repath <= 0 || nav.isDone()) {
                        nav.moveTo(t, m.speed());
                        repath = REPATH_TICKS.i();
                    }
                    if (hasBrain) {
                        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(t, (float) m.speed(), 0));
                        if (brain.checkMemory(MemoryModuleType.LOOK_TARGET, MemoryStatus.REGISTERED))
                            brain.setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(t, true));
                    }
                    // The cooldown only counts down while an ATTACK move executes. It carries over
                    // across other move kinds.
                    if (attackCooldown > 0) attackCooldown--;
                    if (attackCooldown <= 0 && BRAWLS.on() && mob.isWithinMeleeAttackRange(t) && mob.getSensing().hasLineOfSight(t)) {
                        attackCooldown = BRAWL_COOLDOWN.i();
                        brawlHit(mob, t);
                    }
                }
            }
        }

        private void pathTo(PathNavigation nav, Vec3 pos, double speed) {
            // Also repaths at once if the requested point moved more than one block (squared
            // distance over 1.0) from the last one pathed to.
            if (--repath <= 0 || nav.isDone() || lastPathPos == null || lastPathPos.distanceToSqr(pos) > 1.0) {
                repath = REPATH_TICKS.i();
                lastPathPos = pos;
                if (!nav.moveTo(pos.x, pos.y, pos.z, speed)) // unreachable target → walk straight-line
                    mob.getMoveControl().setWantedPosition(pos.x, pos.y, pos.z, speed);
            }
        }

        void applyLook(Vec3 at) {
            mob.getLookControl().setLookAt(at.x, at.y, at.z);
            Brain<?> brain = mob.getBrain();
            if (!brain.isBrainDead() && brain.checkMemory(MemoryModuleType.LOOK_TARGET, MemoryStatus.REGISTERED))
                brain.setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(at));
        }
    }

    /** Movement + attacking on MOVE|JUMP, installed at priority -1; runs while the winning program has a move. */
    private static final class MoveGoal extends Goal {
        private final Controlled c;

        MoveGoal(Controlled c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        private @Nullable Move current() {
            c.evaluate();
            // ATTACK on a mob with a native attack is left to the target layer —
            // the move layer stands down so the two never fight.
            Move m = c.move;
            if (m == null) return null;
            // This is also why brawlHit only ever runs for mobs without a native attack.
            if (m.kind() == MoveKind.ATTACK && c.nativeAttack) return null;
            return m;
        }

        @Override
        public boolean canUse() {
            return current() != null;
        }

        @Override
        public boolean canContinueToUse() {
            return current() != null;
        }

        @Override
        public boolean isInterruptable() {
            return false;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void start() {
            // Zeroing the counter makes the first tick path immediately, since --repath is then
            // negative.
            c.repath = 0;
        }

        @Override
        public void tick() {
            Move m = current();
            if (m != null) c.execute(m);
        }

        @Override
        public void stop() {
            c.mob.getNavigation().stop();
            // A null lastPathPos forces pathTo to repath when the goal starts again.
            c.lastPathPos = null;
        }
    }

    /** Look control on LOOK — faces the winning program's look position, otherwise stands down. */
    private static final class LookGoal extends Goal {
        private final Controlled c;

        LookGoal(Controlled c) {
            this.c = c;
            setFlags(EnumSet.of(Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            c.evaluate();
            return c.look != null;
        }

        @Override
        public boolean canContinueToUse() {
            return canUse();
        }

        @Override
        public boolean isInterruptable() {
            return false;
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            c.evaluate();
            if (c.look != null) c.applyLook(c.look);
        }
    }

    // ===== Shared target-manipulation helpers ==================================================

    /**
     * Attack target held in the brain's memory, or null.
     */
    public static @Nullable LivingEntity brainTarget(Mob mob) {
        Brain<?> brain = mob.getBrain();
        if (brain.isBrainDead() || !brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED))
            return null;
        return brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
    }

    public static void eraseAttackMemory(Mob mob) {
        Brain<?> brain = mob.getBrain();
        if (brain.isBrainDead() || !brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) return;
        brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
    }

    public static void setTarget(Mob mob, @Nullable LivingEntity target) {
        // Calls setTarget only when the goal target actually changes, and below writes brain
        // memory only when it differs.
        if (mob.getTarget() != target) mob.setTarget(target);
        Brain<?> brain = mob.getBrain();
        if (brain.isBrainDead() || !brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) return;
        if (target == null) brain.eraseMemory(MemoryModuleType.ATTACK_TARGET);
        else if (brain.getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null) != target)
            brain.setMemory(MemoryModuleType.ATTACK_TARGET, target);
    }

    /**
     * Best known current target, goal side and brain side.
     */
    public static @Nullable LivingEntity currentTarget(Mob mob) {
        LivingEntity t = mob.getTarget();
        // Prefers the goal-side target; the brain memory is only read when that is null.
        return t != null ? t : brainTarget(mob);
    }

    // ===== Detection + the brawl fallback ======================================================

    /**
     * Can this mob attack on its own? Brain mobs qualify when they have an ATTACK_TARGET memory and attack damage or a ranged attack (listed passive brain mobs never do); goal
     * mobs qualify when they carry an attack-like goal.
     */
    static boolean detectNativeAttack(Mob mob) {
        Brain<?> brain = mob.getBrain();
        if (!brain.isBrainDead()) {
            // These brain mobs are never treated as attackers, whatever memories or attributes
            // they carry.
            if (mob instanceof net.minecraft.world.entity.animal.frog.Frog
                || mob instanceof net.minecraft.world.entity.animal.goat.Goat
                || mob instanceof net.minecraft.world.entity.animal.allay.Allay
                || mob instanceof net.minecraft.world.entity.animal.camel.Camel
                || mob instanceof net.minecraft.world.entity.animal.sniffer.Sniffer
                || mob instanceof net.minecraft.world.entity.animal.armadillo.Armadillo
                || mob instanceof AbstractVillager
                || mob instanceof net.minecraft.world.entity.animal.frog.Tadpole) return false;
            if (brain.checkMemory(MemoryModuleType.ATTACK_TARGET, MemoryStatus.REGISTERED)) {
                // A registered ATTACK_TARGET memory alone is not enough; the mob also needs attack
                // damage or a ranged attack.
                return mob.getAttribute(Attributes.ATTACK_DAMAGE) != null || mob instanceof RangedAttackMob;
            }
            return false;
        }
        for (WrappedGoal w : mob.getGoalSelector().getAvailableGoals()) {
            Goal g = w.getGoal();
            if (g instanceof MeleeAttackGoal || g instanceof RangedAttackGoal || g instanceof RangedBowAttackGoal
                || g instanceof RangedCrossbowAttackGoal) return true;
            // Name matching is case-sensitive and catches attack-like goals that do not extend the
            // vanilla classes. Any goal whose name merely contains these words also counts.
            String n = g.getClass().getSimpleName();
            if (n.contains("Attack") || n.contains("Swell") || n.contains("Shoot") || n.contains("Fireball") || n.contains("Charge"))
                return true;
        }
        return false;
    }

    /**
     * One brawl hit: the mob's own melee attack when it has attack damage, otherwise a hand-built hit with configured damage and knockback.
     */
    public static void brawlHit(Mob mob, LivingEntity target) {
        if (!(mob.level() instanceof ServerLevel level)) return;
        mob.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
        // Mobs with an attack-damage attribute use their own melee attack, so BRAWL_DAMAGE and
        // BRAWL_KNOCKBACK apply only to mobs without one.
        if (mob.getAttribute(Attributes.ATTACK_DAMAGE) != null) {
            mob.doHurtTarget(level, target);
            return;
        }
        // Scaled by any berserk multiplier on the mob.
        float dmg = (float) (BRAWL_DAMAGE.d() * BerserkDart.damageMultiplier(mob));
        DamageSource src = mob.damageSources().mobAttack(mob);
        // If the hit is refused, for example by invulnerability, no knockback is applied and the
        // last-hurt mob is not recorded.
        if (target.hurtServer(level, src, dmg)) {
            // dx and dz point from the target toward the mob.
            double dx = mob.getX() - target.getX(), dz = mob.getZ() - target.getZ();
            target.knockback(BRAWL_KNOCKBACK.d(), dx, dz, src, dmg);
            mob.setLastHurtMob(target);
        }
    }

    // ===== Config ==============================================================================

    private static final ConfigSpec.Builder CFG = FwipConfig.server("darts.mind", "darts_mind", "");
    public static final ConfigValue.Bool BRAWLS = CFG.bool("brawlFallback", true);
    public static final ConfigValue.Dbl BRAWL_DAMAGE = CFG.health("brawlDamage", 1.0);
    /**
     * Default 20 ticks allows one brawl hit per second at 20 ticks per second; the range is 1 to
     * 1200.
     */
    public static final ConfigValue.Int BRAWL_COOLDOWN = CFG.integer("brawlCooldown", 20, 1, 1200, ConfigValue.Unit.TICKS);
    public static final ConfigValue.Dbl BRAWL_KNOCKBACK = CFG.number("brawlKnockback", 0.4, 0, 10);
    /**
     * Range 1 to 200 ticks, applied to path, follow and attack; fleeing uses twice this.
     */
    public static final ConfigValue.Int REPATH_TICKS = CFG.integer("repathTicks", 10, 1, 200, ConfigValue.Unit.TICKS);

}
