/*
 * Keeps a stationary, collision-free sphere alive for a fixed number of ticks, with synced radius
 * and life and an optional owner id held only as a server field. On the server each tick ages the
 * cloud, discards it once its age reaches its life, and otherwise passes the cloud to the spore
 * dart behavior's cloudTick. Radius, life, age and, when present, the owner are saved and
 * restored.
 */
package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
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

import org.jspecify.annotations.Nullable;

/**
 * The spore cloud: a short-lived, pure-data sphere with a synced radius and life and an optional
 * owner. While it lives, each server tick is handed to the spore dart behavior.
 */
public class SporeCloud extends Entity implements TemporaryEntity {
    /**
     * Only radius and life are synced; age and owner are plain fields, so clients never receive
     * them through this data.
     */
    private static final EntityDataAccessor<Float> RADIUS = SynchedEntityData.defineId(SporeCloud.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(SporeCloud.class, EntityDataSerializers.INT);

    private int age;
    /**
     * May be null; a cloud without an owner saves no owner key and reloads as null.
     */
    private @Nullable UUID owner;

    public SporeCloud(EntityType<?> type, Level level) {
        super((EntityType<? extends SporeCloud>) type, level);
        this.noPhysics = true;
    }

    /**
     * Must run before the cloud joins the level so clients first see the intended radius and life.
     */
    void setup(float radius, int life, @Nullable UUID owner) {
        entityData.set(RADIUS, radius);
        // Life below 1 becomes 1: life -5 becomes 1 and the cloud expires on its first server
        // tick.
        entityData.set(LIFE, Math.max(1, life));
        this.owner = owner;
    }

    public float radius() { return entityData.get(RADIUS); }

    public int life() { return entityData.get(LIFE); }

    public int age() { return age; }

    public @Nullable UUID owner() { return owner; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(RADIUS, 3.0f);
        builder.define(LIFE, 100);
    }

    @Override
    public void tick() {
        super.tick();
        age++;
        if (level().isClientSide()) {
            return;
        }
        // Expiry comes first, so the spore behavior never receives a cloud on the tick it is
        // discarded.
        if (age >= life()) {
            discard();
            return;
        }
        // Runs only while the registered spore behavior is a SporeDart; otherwise the cloud just
        // ages out.
        if (DartBehaviors.get(DartTypes.SPORE) instanceof SporeDart spore) {
            spore.cloudTick((ServerLevel) level(), this);
        }
    }

    @Override
    public int lifetime() {
        // Remaining ticks, never negative: life 100 at age 120 gives 0.
        return Math.max(0, life() - age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        entityData.set(RADIUS, input.getFloatOr("radius", 3.0f));
        entityData.set(LIFE, input.getIntOr("life", 100));
        // Restoring age keeps a reloaded cloud from living its full life again.
        age = input.getIntOr("age", 0);
        // A missing owner key reads back as null, matching a cloud saved without an owner.
        owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("radius", radius());
        output.putInt("life", life());
        output.putInt("age", age);
        // Written only when set; a cloud without an owner omits the key rather than storing a
        // null.
        if (owner != null) {
            output.store("owner", UUIDUtil.CODEC, owner);
        }
    }

    /**
     * Inert to players and the world: not pickable, attackable, pushable or rideable, and all
     * damage is refused.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }
    @Override public final boolean hurtServer(ServerLevel level, DamageSource source, float damage) { return false; }
}
