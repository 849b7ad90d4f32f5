/*
 * Keeps a stationary, collision-free sphere alive for a fixed number of ticks and then discards
 * it, holding radius, life and an underwater flag in synced data so clients see the server's
 * values. On the server each tick ages the cloud, discards it once its age reaches its life, and
 * otherwise registers it with the ink dart behavior. Every removal path unregisters it from that
 * behavior. Radius, life, flag and age are saved and restored, so a reloaded cloud resumes where
 * it stopped.
 */
package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The ink cloud: a short-lived, pure-data sphere that the ink dart behavior uses to break mob
 * targeting and to blind players standing inside it. It keeps itself registered with that behavior
 * while it lives and removes itself once its life runs out.
 */
public class InkCloud extends Entity implements TemporaryEntity {
    /**
     * Synced so clients receive the values set by setup or loaded from save; age stays a plain
     * field counted separately on each side.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(InkCloud.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(InkCloud.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> WATER = SynchedEntityData.defineId(InkCloud.class, EntityDataSerializers.BOOLEAN);

    private int age;

    public InkCloud(EntityType<?> type, Level level) {
        super((EntityType<? extends InkCloud>) type, level);
        // No physics, so the cloud never moves or collides and stays where its position was set.
        this.noPhysics = true;
    }

    /**
     * Must run before the cloud is added to the level so the first synced values clients see are
     * the real ones.
     */
    void setup(float radius, int life, boolean underwater) {
        entityData.set(RADIUS, radius);
        // A life of zero or less becomes 1, so the cloud lasts one tick: life 0 becomes 1, the
        // first tick makes age 1, and 1 >= 1 discards it.
        entityData.set(LIFE, Math.max(1, life));
        entityData.set(WATER, underwater);
    }

    public float radius() { return entityData.get(RADIUS); }

    public int life() { return entityData.get(LIFE); }

    public boolean underwater() { return entityData.get(WATER); }

    public int age() { return age; }

    public Vec3 center() { return position(); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 3.0f);
        builder.define(LIFE, 100);
        builder.define(WATER, false);
    }

    @Override
    public void tick() {
        super.tick();
        // Counted on the client too, but the client returns before the expiry check and never
        // discards by itself.
        age++;
        if (level().isClientSide()) {
            return;
        }
        // Checked before registering, and the return matters: discard unregisters the cloud, and
        // falling through would add it straight back.
        if (age >= life()) {
            discard();
            return;
        }
        // Adding to the identity set is a no-op when already present; repeating it each tick puts
        // back clouds loaded from save or dropped when the registry was cleared on server stop.
        if (DartBehaviors.get(DartTypes.INK) instanceof InkDart ink) {
            ink.register((ServerLevel) level(), this);
        }
    }

    // Run on every removal path rather than only when discarded by its age, so a cloud removed any
    // other way is dropped from the registry too.
    @Override
    public void remove(RemovalReason reason) {
        if (!level().isClientSide() && DartBehaviors.get(DartTypes.INK) instanceof InkDart ink) {
            ink.unregister((ServerLevel) level(), this);
        }
        super.remove(reason);
    }

    @Override
    public int lifetime() {
        // Remaining ticks, clamped at zero: life 100 at age 30 gives 70.
        return Math.max(0, life() - age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Fallbacks equal the defineSynchedData defaults, so a save missing a key behaves like a
        // fresh cloud.
        entityData.set(RADIUS, input.getFloatOr("radius", 3.0f));
        entityData.set(LIFE, input.getIntOr("life", 100));
        entityData.set(WATER, input.getBooleanOr("underwater", false));
        // Without restoring age, a reloaded cloud would restart its full life.
        age = input.getIntOr("age", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("radius", radius());
        output.putInt("life", life());
        output.putBoolean("underwater", underwater());
        output.putInt("age", age);
    }

    /**
     * The cloud cannot be picked, attacked, pushed, ridden or damaged, and it triggers no blocks.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }
    @Override public final boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }
}
