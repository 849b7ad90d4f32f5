package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.DartEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.projectile.Projectile;

import org.jspecify.annotations.Nullable;

/** Remembers who has been fighting: entities damaged by direct melee or a projectile are recorded
 *  with the game time, and mobs with a live attack target count as fighting too (see
 *  {@link #attackTarget}). */
public final class FightMemory {
    private FightMemory() {}

    // Weak keys: our recency must not pin an entity against GC.
    private static final Map<LivingEntity, Long> LAST = new WeakHashMap<>();

    // The entity currently taking the fight cloud dart's impact; its damage events are ignored.
    private static LivingEntity impact;

    /**
     * Clearing on server stop keeps records and the impact mark from carrying into the next server
     * in the same process.
     */
    static void init() {
        FwipServerHooks.onDamaged(FightMemory::onDamaged);
        FwipServerHooks.onServerStopped(s -> {
            LAST.clear();
            impact = null;
        });
    }

    /** Records attacker and target for living-caused damage that isn't magic, explosion, fire or
     *  lightning. */
    private static void onDamaged(LivingEntity target, DamageSource source, float dealt) {
        // Client-side damage is ignored. The marked impact entity is never recorded as fighting.
        if (!(target.level() instanceof ServerLevel level) || target == impact) return;
        var cause = source.getEntity();
        var direct = source.getDirectEntity();
        // Environmental damage (no living cause) and self-inflicted damage are skipped.
        if (!(cause instanceof LivingEntity attacker) || attacker == target) return;
        // The witch-resistant tag serves as the magic check.
        if (source.is(DamageTypeTags.WITCH_RESISTANT_TO) || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_LIGHTNING)) return;
        // Only direct melee or a projectile counts as "fighting"; a fight cloud dart's own hit does not.
        boolean melee = direct == attacker;
        boolean projectile = direct instanceof Projectile;
        if (!melee && !projectile) return;
        // Checked after the melee test, because a dart is a projectile.
        if (direct instanceof DartEntity dart
                && dart.dartType() == DartTypes.FIGHT_CLOUD) return;
        record(level, attacker, target);
    }

    /** Marks the entity whose following damage events the listener above skips. */
    static void impact(LivingEntity target) { impact = target; }

    /**
     * Both sides get the same timestamp, replacing any earlier one.
     */
    public static void record(ServerLevel level, LivingEntity a, LivingEntity b) {
        long now = level.getGameTime();
        LAST.put(a, now);
        LAST.put(b, now);
    }

    /** Drops the entity's fight record. */
    public static void forget(LivingEntity e) {
        LAST.remove(e);
    }

    /** True if a fight was recorded for the entity within windowTicks. */
    public static boolean foughtRecently(LivingEntity e, int windowTicks) {
        Long t = LAST.get(e);
        // The window is inclusive. For example, a record at tick 100 with a 20-tick window is
        // still true at tick 120 and false at tick 121.
        return t != null && e.level().getGameTime() - t <= windowTicks;
    }

    /** The entity a {@link Mob} is trying to hurt right now, or null: its {@code getTarget()}, else the
     *  brain's {@link MemoryModuleType#ATTACK_TARGET} memory, and only if that target is alive and not
     *  the mob itself. */
    public static @Nullable LivingEntity attackTarget(LivingEntity e) {
        if (!(e instanceof Mob mob)) return null;
        // Brain-driven mobs may set the memory without setTarget(), so check both.
        LivingEntity t = mob.getTarget();
        // The memory is read only when getTarget() gives nothing.
        if (t == null && mob.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            t = mob.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        }
        // Dead targets and self-targeting do not count.
        return t != null && t.isAlive() && t != e ? t : null;
    }

    /** Whether the entity has a live attack target or fought within windowTicks. */
    public static boolean isFighting(LivingEntity e, int windowTicks) {
        // The attack target is checked first, so a mob with a live target counts even with no
        // record.
        return attackTarget(e) != null || foughtRecently(e, windowTicks);
    }
}
