/*
 * A short-lived flat entity that confetti darts place on the ground. It cannot be interacted with,
 * pushed, damaged or ridden. Its seed, kind, delay and life are synced entity data, so values set
 * by `setup` on the server reach clients. Each side counts `age` on its own, but only the server
 * discards the decal, once `age` reaches delay plus life. `lifetime` reports the ticks that
 * remain. All four values and `age` survive a save.
 */
package com.milelor.fwip.dart.behavior.body;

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

import org.jspecify.annotations.Nullable;

public class ConfettiDecal extends Entity implements TemporaryEntity {

    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(ConfettiDecal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(ConfettiDecal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DELAY =
            SynchedEntityData.defineId(ConfettiDecal.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(ConfettiDecal.class, EntityDataSerializers.INT);

    /**
     * Not synced. Each side increments it in `tick`, and only the saved value carries across
     * reloads.
     */
    private int age;

    /** Client-side height cache; null until generated. */
    public float @Nullable [] clientHeights;
    /** Value of {@link #age} the cached heights were generated for. */
    public int clientHeightsAge = -1000;

    public ConfettiDecal(EntityType<?> type, Level level) {
        super(type, level);
        // No physics, so the decal stays where it is snapped and does not fall or collide.
        noPhysics = true;
    }

    /** The decal is discarded after `delay` + `life` ticks; `delay` is clamped to 0 and `life` to 1 at least. */
    public void setup(int seed, int kind, int delay, int life) {
        entityData.set(SEED, seed);
        entityData.set(KIND, kind);
        // A negative delay becomes 0, and a life below 1 becomes 1. The decal therefore lasts at
        // least one tick.
        entityData.set(DELAY, Math.max(0, delay));
        entityData.set(LIFE, Math.max(1, life));
    }

    public int seed() { return entityData.get(SEED); }
    public int kind() { return entityData.get(KIND); }
    public int delay() { return entityData.get(DELAY); }
    public int life() { return entityData.get(LIFE); }
    public int age() { return age; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(SEED, 0);
        b.define(KIND, 0);
        b.define(DELAY, 0);
        // Matches the fallback in `readAdditionalSaveData`.
        b.define(LIFE, 200);
    }

    @Override
    public void tick() {
        age++;
        // With delay 8 and life 200, the server discards the decal on the tick `age` reaches 208.
        if (!level().isClientSide() && age >= delay() + life()) discard();
    }

    @Override
    public int lifetime() {
        // Never negative, even if `age` has already passed the end.
        return Math.max(0, delay() + life() - age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // Missing keys fall back to the synced defaults. Loading sets values directly, so the
        // clamps in `setup` are not applied again.
        entityData.set(SEED, in.getIntOr("seed", 0));
        entityData.set(KIND, in.getIntOr("kind", 0));
        entityData.set(DELAY, in.getIntOr("delay", 0));
        entityData.set(LIFE, in.getIntOr("life", 200));
        age = in.getIntOr("age", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putInt("seed", seed());
        out.putInt("kind", kind());
        out.putInt("delay", delay());
        out.putInt("life", life());
        out.putInt("age", age);
    }

    /**
     * Rays and attacks pass through, pistons leave it alone, and block triggers such as pressure
     * plates ignore it.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean isAttackable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override protected boolean couldAcceptPassenger() { return false; }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Always refuses damage, so no source can remove the decal early.
        return false;
    }
}
