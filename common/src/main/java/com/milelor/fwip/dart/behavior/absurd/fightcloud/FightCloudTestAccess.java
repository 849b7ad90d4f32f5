package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.Fwip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Test hooks that reach the fight cloud's package-private internals, without reflection. GameTests only. */
public final class FightCloudTestAccess {
    private FightCloudTestAccess() {}

    /** Starts a cloud around the given entities. */
    public static @Nullable FightCloud start(ServerLevel level, List<? extends LivingEntity> who, boolean instant) {
        // Null when no cloud could be started for these entities.
        return FightCloud.start(level, who, instant);
    }

    /** Pins the strike interval. */
    public static void hitInterval(FightCloud cloud, int ticks) {
        cloud.overrideHitInterval(ticks);
    }

    /** Overrides the cloud's wander speed. */
    public static void wander(FightCloud cloud, double speed) {
        // Written straight into the field, with no range check.
        cloud.wanderOverride = speed;
    }

    /** Sets the cloud's duration. */
    public static void duration(FightCloud cloud, int ticks) {
        cloud.duration = ticks;
    }

    /** Makes this attacker swing right away. */
    public static void swingNow(FightCloud cloud, LivingEntity attacker) {
        // Does nothing unless the cloud is in a server level.
        if (cloud.level() instanceof ServerLevel sl) cloud.swingNow(sl, attacker);
    }

    /** Kicks the cloud in a direction, without a kicking player. */
    public static void kick(FightCloud cloud, Vec3 dir) {
        if (cloud.level() instanceof ServerLevel sl) cloud.kick(sl, dir, null);
    }

    /**
     * True only while the player's UUID is a key in the shared player map.
     */
    public static boolean inside(ServerPlayer p) {
        return FightCloud.PLAYERS.containsKey(p.getUUID());
    }
    public static boolean blocked(ServerPlayer p) {
        // These hooks fall back to false or 0.0 when no dart config is loaded.
        var d = FightCloudDart.get();
        return d != null && d.blocked(p);
    }
    public static double kickSpeed() {
        var d = FightCloudDart.get();
        return d == null ? 0.0 : d.kickSpeed();
    }
    public static double rollDistance(double v0) {
        var d = FightCloudDart.get();
        return d == null ? 0.0 : d.rollDistance(v0);
    }
    public static boolean fighting(LivingEntity e) {
        var d = FightCloudDart.get();
        // Uses the configured fight memory window in ticks.
        return d != null && FightMemory.isFighting(e, d.fightMemory.i());
    }

    /** Round-trips a cloud through save/load into a fresh copy and returns each reborn fighter with a
     *  body as "entitytype@health/weapons". */
    public static List<String> saveLoad(FightCloud cloud) {
        // Server-side clouds only; the cast fails on a client level.
        var level = (ServerLevel) cloud.level();
        CompoundTag tag;
        // Closing the collector logs any save problems before the copy is built.
        try (var reporter = new ProblemReporter.ScopedCollector(cloud.problemPath(), Fwip.LOGGER)) {
            var out = TagValueOutput.createWithContext(reporter, level.registryAccess());
            cloud.saveWithoutId(out);
            tag = out.buildResult();
        }
        // Created with the LOAD reason and never added to the level.
        var copy = FightCloudDart.CLOUD.get().create(level, EntitySpawnReason.LOAD);
        // Null when the type cannot create an entity here, so the result is empty.
        if (copy == null) return List.of();
        try (var reporter = new ProblemReporter.ScopedCollector(cloud.problemPath(), Fwip.LOGGER)) {
            copy.load(TagValueInput.create(reporter, level.registryAccess(), tag));
        }
        var out = new ArrayList<String>();
        for (var f : copy.fighters) {
            // Player slots have no body and are skipped, so this list can be shorter than the
            // roster.
            if (f.body == null) continue;
            out.add(EntityType.getKey(f.body.getType()) + "@" + f.body.getHealth() + "/" + f.weapons.size());
            // The copy's bodies are not kept in the shared body registry.
            FightCloud.BODIES.remove(f.body);
        }
        return out;
    }

    /** Each fighter with a body as "entitytype@health/weapons". */
    public static List<String> describe(FightCloud cloud) {
        // Same format as saveLoad, so the two lists can be compared directly.
        var out = new ArrayList<String>();
        for (var f : cloud.fighters) {
            if (f.body == null) continue;
            out.add(EntityType.getKey(f.body.getType()) + "@" + f.body.getHealth() + "/" + f.weapons.size());
        }
        return out;
    }
}
