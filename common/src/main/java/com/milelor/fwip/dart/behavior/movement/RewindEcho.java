/*
 * A short-lived marker entity with no physics, collisions, damage or saving, spawned by RewindDart
 * during playback. setup writes the source entity's id and a lifetime into synced data and copies
 * its rotation. The server discards it once tickCount reaches that lifetime, and lifetime()
 * reports the ticks left.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.entity.TemporaryEntity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Eco del rebobinado: sin física ni interacción; se autodestruye al agotar su vida.
 */
public class RewindEcho extends Entity implements TemporaryEntity {

    /**
     * Synced so clients can read the id of the entity the echo was taken from.
     */
    private static final EntityDataAccessor<Integer> SOURCE =
        SynchedEntityData.defineId(RewindEcho.class, EntityDataSerializers.INT);
    /**
     * The lifetime is synced too, so both sides compute the same remaining ticks.
     */
    private static final EntityDataAccessor<Integer> LIFE =
        SynchedEntityData.defineId(RewindEcho.class, EntityDataSerializers.INT);

    public RewindEcho(EntityType<?> type, Level level) {
        super((EntityType) type, level);
        // With no physics, the echo stays where snapTo placed it.
        noPhysics = true;
    }

    /** Copia la entidad fuente y su rotación; vida mínima de 1 tick. */
    public void setup(LivingEntity source, int life) {
        entityData.set(SOURCE, source.getId());
        // A life of zero or less is raised to 1 tick.
        entityData.set(LIFE, Math.max(1, life));
        setYRot(source.getYRot());
        setXRot(source.getXRot());
    }

    public int sourceId() { return entityData.get(SOURCE); }
    public int life() { return entityData.get(LIFE); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Default values used before setup runs: no source (-1) and 12 ticks.
        builder.define(SOURCE, -1);
        builder.define(LIFE, 12);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server discards. With a life of 14, the echo is removed on the tick where
        // tickCount reaches 14.
        if (!level().isClientSide() && tickCount >= life()) discard();
    }

    @Override
    public int lifetime() {
        // Never negative, even after the life has passed.
        return Math.max(0, life() - tickCount);
    }

    // Efímero: nunca se guarda.
    @Override public boolean savesToDisk() { return false; }
    /**
     * Neither check allows saving, so an echo never outlives the chunk it is in.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(ValueInput input) {}
    @Override protected void addAdditionalSaveData(ValueOutput output) {}

    // ---- Sin física ni interacción ------------------------------------------------------------

    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Every kind of damage is refused.
        return false;
    }
}
