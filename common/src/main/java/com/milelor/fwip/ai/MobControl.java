package com.milelor.fwip.ai;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;

import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Reason-keyed holds that restrict a living entity's moving, turning and
 * attacking; stacked holds combine to the most restrictive of them.
 */
public final class MobControl {
    /** What a hold allows the controlled mob to DO. */
    public record Hold(boolean move, boolean turn, boolean attack) {
        public static final Hold FROZEN = new Hold(false, false, false);
        /** Can turn and attack, but not move. */
        public static final Hold ROOTED = new Hold(false, true, true);
        /** Moves and looks but never attacks or targets anything. */
        public static final Hold NO_ATTACK = new Hold(true, true, false);
    }

    /**
     * Shared by the walk and fly speed modifiers; each attribute instance holds its own modifiers,
     * so the two do not clash.
     */
    private static final Identifier SPEED_ID = Fwip.id("control_immobile");
    private static final Identifier JUMP_ID = Fwip.id("control_no_jump");

    // reason-keyed, insertion-ordered: all predicates are reductions across
    // reasons, so stacked effects compose by construction.
    private static final Map<LivingEntity, Map<String, Hold>> HOLDS = new IdentityHashMap<>();
    // per-mob "do nothing" goal claiming the flags of every restricted control
    private static final Map<LivingEntity, Goal> GOALS = new IdentityHashMap<>();

    private MobControl() {}

    /** Registers the server hooks. */
    public static void init() {
        FwipServerHooks.onLevelTick(MobControl::tick);
        // direct hits from an entity that may not attack are rejected
        FwipServerHooks.onHurt((target, source, amount) -> {
            Entity attacker = source.getEntity();
            // Only direct hits count. A projectile is its own direct entity, so a held shooter's
            // shots still land.
            if (attacker instanceof LivingEntity l
                    && source.getDirectEntity() == attacker
                    && !mayAttack(l)) {
                return -1.0f;
            }
            return amount;
        });
        // a mob that may not attack takes no new target
        FwipServerHooks.onChangeTarget((mob, proposed) ->
                proposed == null || mayAttack(mob) ? proposed : null);
        // forget holds and goals of entities leaving the level
        FwipServerHooks.onEntityLeave((e, level) -> {
            if (e instanceof LivingEntity l) {
                HOLDS.remove(l);
                GOALS.remove(l);
            }
        });
    }

    public static void hold(LivingEntity e, String reason, Hold hold) {
        // Re-holding under an existing reason replaces its Hold but keeps that reason's place in
        // the order.
        HOLDS.computeIfAbsent(e, k -> new LinkedHashMap<>()).put(reason, hold);
        apply(e);
    }

    public static void release(LivingEntity e, String reason) {
        var m = HOLDS.get(e);
        // An unknown entity or reason is a no-op, so apply runs only when a hold was really
        // removed.
        if (m == null || m.remove(reason) == null) return;
        // Dropping the entry once its last reason goes lets the may* checks return true without a
        // loop.
        if (m.isEmpty()) HOLDS.remove(e);
        apply(e);
    }

    public static boolean isHeld(LivingEntity e, String reason) {
        var m = HOLDS.get(e);
        return m != null && m.containsKey(reason);
    }

    public static boolean mayMove(LivingEntity e) {
        var m = HOLDS.get(e);
        if (m == null) return true;
        // A single hold that forbids moving wins over all others. mayTurn and mayAttack reduce the
        // same way.
        for (Hold h : m.values()) if (!h.move) return false;
        return true;
    }

    public static boolean mayTurn(LivingEntity e) {
        var m = HOLDS.get(e);
        if (m == null) return true;
        for (Hold h : m.values()) if (!h.turn) return false;
        return true;
    }

    public static boolean mayAttack(LivingEntity e) {
        var m = HOLDS.get(e);
        if (m == null) return true;
        for (Hold h : m.values()) if (!h.attack) return false;
        return true;
    }

    private static void apply(LivingEntity e) {
        boolean move = mayMove(e), turn = mayTurn(e), attack = mayAttack(e);
        // a -100% transient modifier on walk, fly and jump holds the entity in place
        modifier(e, Attributes.MOVEMENT_SPEED, SPEED_ID, move);
        modifier(e, Attributes.FLYING_SPEED, SPEED_ID, move);
        modifier(e, Attributes.JUMP_STRENGTH, JUMP_ID, move);
        // Other living entities, players included, get only the attribute modifiers, because goals
        // exist only on Mob.
        if (!(e instanceof Mob mob)) return;
        // one priority-0 goal claims the flags of every restricted control,
        // rebuilt whenever the effective control changes
        Goal g = GOALS.remove(e);
        // The old goal is always removed, so its flags never outlive the holds that set them.
        if (g != null) mob.getGoalSelector().removeGoal(g);
        if (!move || !turn || !attack) {
            EnumSet<Goal.Flag> flags = EnumSet.noneOf(Goal.Flag.class);
            if (!move) {
                flags.add(Goal.Flag.MOVE);
                flags.add(Goal.Flag.JUMP);
            }
            if (!turn) flags.add(Goal.Flag.LOOK);
            if (!attack) flags.add(Goal.Flag.TARGET);
            if (!flags.isEmpty()) {
                Goal hold = new HoldGoal(mob, flags);
                GOALS.put(e, hold);
                // Priority 0 lets this goal outrank other goals using the same flags, so those
                // goals cannot run while it holds them.
                mob.getGoalSelector().addGoal(0, hold);
            }
            if (!attack) mob.setTarget(null); // in case a target was set earlier
        }
    }

    private static void modifier(LivingEntity e, Holder<Attribute> attr,
            Identifier id, boolean free) {
        AttributeInstance inst = e.getAttribute(attr);
        // Entities without this attribute are skipped.
        if (inst == null) return;
        // -1.0 with ADD_MULTIPLIED_TOTAL scales the final value by (1 - 1) = 0, e.g. speed 0.25
        // becomes 0. The hasModifier check stops the same id being added twice, which vanilla
        // rejects with an exception.
        if (free) inst.removeModifier(id);
        else if (!inst.hasModifier(id))
            inst.addTransientModifier(new AttributeModifier(id, -1.0,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    /** The "do nothing" goal: canUse always true, flags adapted. */
    private static final class HoldGoal extends Goal {
        HoldGoal(Mob mob, EnumSet<Goal.Flag> flags) {
            setFlags(flags);
        }
        @Override public boolean canUse() { return true; }
        /**
         * Never ends by itself; only apply() removes it.
         */
        @Override public boolean canContinueToUse() { return true; }
    }

    private static void tick(ServerLevel level) {
        if (HOLDS.isEmpty()) return;
        for (var en : HOLDS.entrySet()) {
            LivingEntity e = en.getKey();
            // Each level's tick handles only its own entities. Removed entities stay in HOLDS
            // until the leave hook drops them.
            if (e.level() != level || e.isRemoved()) continue;
            boolean move = mayMove(e), turn = mayTurn(e), attack = mayAttack(e);
            if (e instanceof Mob mob) {
                // re-assert the restrictions every tick
                if (!move) mob.getNavigation().stop();     // path down NOW
                if (!attack && mob.getTarget() != null)
                    mob.setTarget(null);                   // no target while attacks are held
                if (!move) mob.getBrain().eraseMemory(
                        MemoryModuleType.WALK_TARGET);     // drop any walk order
                if (!attack) {                             // keep attacks cooling down
                    mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                    // The 2-tick expiry is renewed on every tick while attacks are held, and it
                    // lapses within 2 ticks of release.
                    mob.getBrain().setMemoryWithExpiry(
                            MemoryModuleType.ATTACK_COOLING_DOWN, true, 2L);
                }
                if (!turn) {
                    mob.setYHeadRot(mob.yBodyRot);         // head follows the body
                    mob.setXRot(0f);
                }
            }
            // Players keep their velocity; only the attribute modifiers restrict them.
            if (!move && !(e instanceof Player)) {
                // horizontal motion and upward motion stop; falling still applies
                Vec3 v = e.getDeltaMovement();
                // E.g. (0.3, 0.4, -0.2) becomes (0, 0, 0), and (0.1, -0.5, 0) becomes (0, -0.5,
                // 0).
                e.setDeltaMovement(0, Math.min(0, v.y), 0);
            }
        }
    }
}
