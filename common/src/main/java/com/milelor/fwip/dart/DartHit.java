package com.milelor.fwip.dart;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.SystemValues;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A landed hit: who was struck, who shot, the damage dealt, and where the
 * dart came in.
 */
public record DartHit(ServerLevel level, @Nullable DartEntity dart, LivingEntity target,
        @Nullable Entity shooter, DartType type, boolean barbed, boolean longBreath,
        Vec3 pos, Vec3 dir, float damageDealt) {
    public boolean targetIsPlayer() { return target instanceof Player; }

    public boolean isBoss() { return isBoss(target); }

    /** Whether the entity carries the dart boss tag. */
    public static boolean isBoss(LivingEntity e) {
        return e.is(FwipTags.DART_BOSS);
    }

    /**
     * Immunity to control effects: the control-immune tag, or any boss.
     */
    public static boolean isControlImmune(LivingEntity e) {
        return e.is(FwipTags.DART_CONTROL_IMMUNE) || isBoss(e);
    }

    /**
     * Whether this hit's control effect is refused. Only control darts can be
     * blocked: always on control-immune targets, and on bosses when the dart is
     * absurd or bosses are configured to ignore control.
     */
    public boolean controlBlocked() {
        if (!type.isControl()) return false;
        if (target.is(FwipTags.DART_CONTROL_IMMUNE)) return true;
        // This is narrower than isControlImmune, which treats every boss as immune regardless of
        // dart type or config.
        return isBoss(target) && (type.isAbsurd()
                || SystemValues.Targets.BOSSES_IGNORE_CONTROL.on());
    }

    /**
     * A timer length scaled for this target by the boss and PvP multipliers.
     */
    public int duration(int base) { return scaledDuration(target, base); }

    public static int scaledDuration(LivingEntity target, int base) {
        // Zero and negative bases are returned unchanged, so they are never raised to 1.
        if (base <= 0) return base;
        double d = base;
        // The multipliers stack, so a target that is both a boss and a player gets both.
        if (isBoss(target)) d *= CoreValues.Effects.BOSS_DURATION.d();
        if (target instanceof Player) d *= CoreValues.Effects.PVP_DURATION.d();
        // Rounded to nearest and floored at 1. Base 10 with a multiplier of 0.5 gives 5, and base
        // 1 with 0.3 rounds to 0, which becomes 1.
        return Math.max(1, (int) Math.round(d));
    }

    public @Nullable LivingEntity shooterLiving() {
        return shooter instanceof LivingEntity l ? l : null;
    }

    public @Nullable Player shooterPlayer() {
        return shooter instanceof Player p ? p : null;
    }

    public RandomSource random() { return FwipRandom.get(level); }

    /** A hit on a non-living entity. */
    public record NonLiving(ServerLevel level, DartEntity dart, Entity target,
            @Nullable Entity shooter, DartType type, boolean barbed, Vec3 pos) {}
}
