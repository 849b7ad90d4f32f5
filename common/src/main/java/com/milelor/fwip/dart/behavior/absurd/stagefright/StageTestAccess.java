package com.milelor.fwip.dart.behavior.absurd.stagefright;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Test-only access to the stage's package-private seams (the tomato's setup,
 *  {@link StageEntity#lob}). */
public final class StageTestAccess {
    private StageTestAccess() { }

    /** Spawns one tomato above a live target, falling onto it. Returns the
     *  spawned projectile so the test can watch it fly, splat, or vanish. */
    public static StageTomato throwAt(StageEntity stage, LivingEntity target, int seat) {
        ServerLevel level = (ServerLevel) target.level();
        StageTomato t = StageEntities.TOMATO.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (t == null) throw new IllegalStateException("no tomato");
        t.setup(stage, target, seat);
        Vec3 from = target.position().add(0, target.getBbHeight() + 0.6, 0);
        t.snapTo(from.x, from.y, from.z, 0f, 0f);
        t.setDeltaMovement(new Vec3(0, -0.4, 0));
        level.addFreshEntity(t);
        return t;
    }

    /** The lob arc with the tomato's gravity and drag. */
    public static Vec3 lob(Vec3 from, Vec3 to, int ticks) {
        return StageEntity.lob(from, to, ticks, 0.03, 0.99);
    }
}
