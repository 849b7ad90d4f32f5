/*
 * An invisible anchor entity that ties a pin to a living target: the target's network id is synced
 * for clients, while its UUID is what gets saved and what re-finds the target later. setup is
 * expected right after construction to fill in target, shooter and geometry. On the server each
 * tick hands off to the ShadowPinDart instance; the pin discards itself if there is none or it is
 * broken. On clients only the static hook runs. Pull state is synced but not saved, and the entity
 * refuses passengers, collisions, pistons and block triggers.
 */
package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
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

import org.jspecify.annotations.Nullable;

/**
 * Anchor entity carrying one {@link ShadowPinDart} pin. Server-side ticking
 * and breaking are delegated to {@link ShadowPinDart}; this class holds the
 * persisted link between the target, the shooter and the pin geometry.
 */
public class ShadowPin extends Entity implements TemporaryEntity {

    /**
     * The entity id can change between loads, so this is only a cache; relink repairs it from
     * targetUuid.
     */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> BARBED =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DISC =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.FLOAT);
    /**
     * Pull state (puller, phase, start time, duration), synced to clients.
     */
    private static final EntityDataAccessor<Integer> PULLER =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PULL_PHASE =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PULL_START =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PULL_TICKS =
            SynchedEntityData.defineId(ShadowPin.class, EntityDataSerializers.INT);

    /**
     * Client-side tick hook; {@code null} unless registered.
     */
    public static @Nullable Consumer<ShadowPin> clientTick;

    /**
     * This persisted identity is the source of truth for the target; if it is null, relink can
     * never find one.
     */
    @Nullable UUID targetUuid;
    @Nullable UUID shooter;
    int unlinkedTicks;
    /** Once set, the pin is discarded on its next server tick. */
    boolean broken;
    /** Persisted with the save. */
    boolean pullRefused;
    /**
     * Unlike pullRefused, this flag is not saved, so it is false again after a reload.
     */
    boolean pulledOut;

    public ShadowPin(EntityType<?> type, Level level) {
        super(type, level);
        // The entity moves without block collision.
        noPhysics = true;
    }

    public void setup(LivingEntity target, @Nullable UUID shooter, float radius, boolean barbed, float yaw) {
        targetUuid = target.getUUID();
        this.shooter = shooter;
        entityData.set(TARGET, target.getId());
        entityData.set(RADIUS, radius);
        entityData.set(BARBED, barbed);
        // Disc size is width * 1.4 + 0.2, clamped to [0.5, 3]: width 0.6 gives 1.04, width 0.1
        // gives 0.34 and is raised to 0.5, and width 3 gives 4.4 and is cut to 3.
        entityData.set(DISC, Math.max(0.5f, Math.min(3f, target.getBbWidth() * 1.4f + 0.2f)));
        setYRot(yaw);
    }

    public int targetId() {return entityData.get(TARGET);}

    public float radius() {return entityData.get(RADIUS);}

    public boolean barbed() {return entityData.get(BARBED);}

    public float discSize() {return entityData.get(DISC);}

    public int pullerId() {return entityData.get(PULLER);}

    public int pullPhase() {return entityData.get(PULL_PHASE);}

    public int pullStart() {return entityData.get(PULL_START);}

    public int pullTicks() {return entityData.get(PULL_TICKS);}

    /**
     * Open a pull {@code phase} against this pin, stamped with the current
     * game time; {@code ticks} is clamped to at least 1.
     */
    void setPull(int puller, int phase, int ticks) {
        entityData.set(PULLER, puller);
        entityData.set(PULL_PHASE, phase);
        // Game time is a long and is cast to an int so it can sit in the synced INT slot.
        entityData.set(PULL_START, (int) level().getGameTime());
        // A duration of 0 or -5 becomes 1, so a pull always lasts at least one tick.
        entityData.set(PULL_TICKS, Math.max(1, ticks));
    }

    public @Nullable LivingEntity target() {
        // This is null while TARGET is still -1, or when the id is unloaded or names a non-living
        // entity.
        return level().getEntity(targetId()) instanceof LivingEntity l ? l : null;
    }

    public @Nullable UUID shooterId() {return shooter;}

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // -1 for TARGET and PULLER means no entity; PULL_TICKS starts at 1 to match setPull's
        // lower bound.
        builder.define(TARGET, -1);
        builder.define(RADIUS, 3f);
        builder.define(BARBED, false);
        builder.define(DISC, 1f);
        builder.define(PULLER, -1);
        builder.define(PULL_PHASE, 0);
        builder.define(PULL_START, 0);
        builder.define(PULL_TICKS, 1);
    }

    @Override
    public void tick() {
        super.tick();

        // Client-side only the hook runs; everything else is the dart's
        // business.
        if (level().isClientSide()) {
            // The field is copied into a local so a reassignment between the null check and the
            // call cannot make it null.
            var c = clientTick;
            if (c != null) c.accept(this);
            return;
        }

        ShadowPinDart d = ShadowPinDart.get();
        // If no dart instance is available, the pin cannot be run and removes itself.
        if (d == null || broken) {
            discard();
            return;
        }
        d.tickPin((ServerLevel) level(), this);
    }

    /** Resolve the target entity, re-resolving a stale id by its UUID. */
    @Nullable LivingEntity relink(ServerLevel level) {
        LivingEntity t = target();
        // The UUID check stops a recycled id that now points at a different entity from being
        // accepted.
        if (t != null && t.getUUID().equals(targetUuid)) return t;
        if (targetUuid == null) return null;
        if (level.getEntity(targetUuid) instanceof LivingEntity l) {
            // Writing the fresh id back lets clients follow the target and lets the next target()
            // call succeed directly.
            entityData.set(TARGET, l.getId());
            return l;
        }
        return null;
    }

    // TemporaryEntity override
    @Override
    public int lifetime() {return 0;}

    protected boolean canAddPassenger(Entity passenger) {return false;}

    protected boolean couldAcceptPassenger() {return false;}

    /**
     * A broken pin stops being targetable at once, even though it is only discarded on its next
     * tick.
     */
    public boolean isPickable() {return !broken && !isRemoved();}

    public boolean isAttackable() {return true;}

    /**
     * Damage with an attacker or a direct source breaks the pin; other
     * damage is ignored.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (broken || isInvulnerableToBase(source)) return false;
        // Damage with no entity behind it, such as falling or fire, leaves the pin intact and
        // reports no hit.
        if (source.getEntity() == null && source.getDirectEntity() == null) return false;
        ShadowPinDart d = ShadowPinDart.get();
        // With no dart instance the hit still counts, and the next tick discards the pin anyway.
        if (d != null) d.breakPin(level, this);
        return true;
    }

    protected void readAdditionalSaveData(ValueInput input) {
        // TARGET is not saved, so after loading it stays -1 until relink finds the entity by this
        // UUID.
        targetUuid = input.read("target", UUIDUtil.CODEC).orElse(null);
        shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
        entityData.set(RADIUS, input.getFloatOr("radius", 3f));
        entityData.set(BARBED, input.getBooleanOr("barbed", false));
        entityData.set(DISC, input.getFloatOr("disc", 1f));
        pullRefused = input.getBooleanOr("pull_refused", false);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
        if (targetUuid != null) output.store("target", UUIDUtil.CODEC, targetUuid);
        if (shooter != null) output.store("shooter", UUIDUtil.CODEC, shooter);
        // The pull fields are not written, so any pull in progress starts again from the defaults
        // after a reload.
        output.putFloat("radius", radius());
        output.putBoolean("barbed", barbed());
        output.putFloat("disc", discSize());
        output.putBoolean("pull_refused", pullRefused);
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {return false;}

    @Override
    public PushReaction getPistonPushReaction() {return PushReaction.IGNORE;}

    public boolean isIgnoringBlockTriggers() {return true;}
}
