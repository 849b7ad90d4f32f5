/*
 * Sits on a frozen living entity, sized to the host's bounding box plus padding. bind writes the
 * host id, size and integrity into synced data, so clients resize the shell when that data
 * arrives. Each server tick it follows the host and discards itself once the host is gone or dead,
 * or FrostDart no longer reports it as encased. Damage dealt to it is passed to
 * FrostDart.damageShell. It is never saved and takes no passengers.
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** The body-fitted encasement a {@link FrostDart} builds around its victim. */
public class FrostShell extends Entity implements TemporaryEntity {

    /**
     * HOST holds the host's level-local entity id, not its UUID, with -1 until bind runs.
     */
    private static final EntityDataAccessor<Integer> HOST =
        SynchedEntityData.defineId(FrostShell.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WIDTH =
        SynchedEntityData.defineId(FrostShell.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT =
        SynchedEntityData.defineId(FrostShell.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> INTEGRITY =
        SynchedEntityData.defineId(FrostShell.class, EntityDataSerializers.FLOAT);

    /** Padding beyond the host's bounding box, per side and on top. */
    public static final float SIDE = 0.12f;
    /**
     * Width gets SIDE on both sides, but height only gets TOP once: a 0.6 by 1.8 host gives a 0.84
     * by 1.94 shell.
     */
    public static final float TOP  = 0.14f;

    /**
     * Counted on both client and server; it is neither synced nor saved.
     */
    private int age;

    public FrostShell(EntityType<?> type, Level level) {
        super(type, level);
        // With noPhysics set, the shell does not collide with blocks while it is moved onto the
        // host.
        this.noPhysics = true;
    }

    void bind(LivingEntity host, float freezeIntegrity) {
        entityData.set(HOST, host.getId());
        entityData.set(WIDTH, host.getBbWidth() + SIDE * 2);
        entityData.set(HEIGHT, host.getBbHeight() + TOP);
        entityData.set(INTEGRITY, freezeIntegrity);
        setPos(host.getX(), host.getY(), host.getZ());
        setYRot(host.getYRot());
        // Applies the new size to the bounding box on the server now; clients resize in
        // onSyncedDataUpdated.
        refreshDimensions();
    }

    public int hostId() { return entityData.get(HOST); }
    public float shellWidth() { return entityData.get(WIDTH); }
    public float shellHeight() { return entityData.get(HEIGHT); }
    public float integrity() { return entityData.get(INTEGRITY); }
    /**
     * Clamps the value to 0 to 1, so 1.3 is stored as 1 and -0.2 as 0.
     */
    void setIntegrity(float value) { entityData.set(INTEGRITY, Math.max(0f, Math.min(1f, value))); }
    public int age() { return age; }

    // ---- Synched data -------------------------------------------------------------------------

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults in effect until bind overwrites them.
        builder.define(HOST, -1);
        builder.define(WIDTH, 0.8f);
        builder.define(HEIGHT, 2.0f);
        builder.define(INTEGRITY, 1.0f);
    }

    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Keeps a client's bounding box in step with a width or height received from the server.
        if (WIDTH.equals(accessor) || HEIGHT.equals(accessor)) refreshDimensions();
    }

    @Override public EntityDimensions getDimensions(Pose pose) {
        // Fixed size regardless of pose.
        return EntityDimensions.fixed(shellWidth(), shellHeight());
    }

    // ---- Tick ---------------------------------------------------------------------------------

    @Override public void tick() {
        super.tick();
        age++;
        // Only the server checks the host and moves the shell. The shell is only moved when it is
        // more than 0.01 blocks (the square root of 1.0e-4) from the host.
        if (level().isClientSide()) return;

        // The host is looked up by id on every tick, so a host that is unloaded or has despawned
        // ends the shell on the next tick.
        Entity host = level().getEntity(hostId());
        if (!(host instanceof LivingEntity living) || !living.isAlive()
            || !(DartBehaviors.get(DartTypes.FROST) instanceof FrostDart frost)
            || !frost.isEncased(living)) {
            discard();
            return;
        }
        // Ride the host.
        if (living.position().distanceToSqr(position()) > 1.0e-4) setPos(living.getX(), living.getY(), living.getZ());
    }

    // ---- Shooting at the shell ----------------------------------------------------------------

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        Entity host = level.getEntity(hostId());
        // Returning true counts the hit as taken by the shell; with no host or no FrostDart
        // registered, it returns false.
        if (host instanceof LivingEntity living && DartBehaviors.get(DartTypes.FROST) instanceof FrostDart frost) {
            frost.damageShell(living, source, amount);
            return true;
        }
        return false;
    }

    /**
     * Raycasts can select the shell until it is removed, while it neither blocks movement, gets
     * pushed, reacts to pistons nor triggers blocks.
     */
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean isAttackable() { return true; }
    @Override public boolean canBeCollidedWith(@Nullable Entity other) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }

    // ---- Lifetime -----------------------------------------------------------------------------

    @Override public boolean shouldBeSaved() { return false; }
    @Override public boolean savesToDisk() { return false; }
    @Override public int lifetime() { return 0; }
    /**
     * No entity can ride the shell.
     */
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }

    // No custom state; the shell is never saved.
    @Override protected void readAdditionalSaveData(ValueInput in) {}
    @Override protected void addAdditionalSaveData(ValueOutput out) {}
}
