package com.milelor.fwip.dart.behavior.movement;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.function.Consumer;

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

/**
 * A marker entity for one bubbled target. Its state is carried in synced entity data and is
 * never saved; it can't be hurt, pushed, picked or ridden, and it ignores block triggers.
 *
 * <p>On the server it discards itself once the target is gone, dead, or no longer confirmed as
 * bubbled by {@link BubbleDart#get()}. On the client each tick is handed to {@link #clientTick}.
 */
public class DartBubble extends Entity implements TemporaryEntity {

    /**
     * Synced state is set once by setup and read on the client to draw the bubble; nothing here is
     * written to disk.
     */
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(DartBubble.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(DartBubble.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> START = SynchedEntityData.defineId(DartBubble.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> ANCHOR_Y = SynchedEntityData.defineId(DartBubble.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> RISE_TO = SynchedEntityData.defineId(DartBubble.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> RISE_TICKS = SynchedEntityData.defineId(DartBubble.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> WATER = SynchedEntityData.defineId(DartBubble.class, EntityDataSerializers.BOOLEAN);

    /** Client-side tick hook; null when none is installed. */
    public static @Nullable Consumer<DartBubble> clientTick;

    public DartBubble(EntityType<?> type, Level level) {
        super(type, level);
        // With noPhysics set, the bubble does not collide with blocks when it moves.
        this.noPhysics = true;
    }

    /** Sets all synced state in one call; the rise takes at least one tick. */
    public void setup(LivingEntity target, float size, long start, double anchorY, double riseTo, int riseTicks, boolean water) {
        entityData.set(TARGET, target.getId());
        entityData.set(SIZE, size);
        // The game time is truncated to int here, and age() truncates the current time the same
        // way, so their difference stays correct.
        entityData.set(START, (int) start);
        entityData.set(ANCHOR_Y, (float) anchorY);
        entityData.set(RISE_TO, (float) riseTo);
        // A riseTicks of zero or a negative value is stored as 1.
        entityData.set(RISE_TICKS, Math.max(1, riseTicks));
        entityData.set(WATER, water);
        // This updates the server-side box at once; clients update theirs when SIZE arrives
        // through onSyncedDataUpdated.
        refreshDimensions();
    }

    /* ------------------------------ synced state ------------------------------ */

    public int targetId() {
        return entityData.get(TARGET);
    }

    public float size() {
        return entityData.get(SIZE);
    }

    public int start() {
        return entityData.get(START);
    }

    public double anchorY() {
        return entityData.get(ANCHOR_Y);
    }

    public double riseTo() {
        return entityData.get(RISE_TO);
    }

    public int riseTicks() {
        return entityData.get(RISE_TICKS);
    }

    public boolean underwater() {
        return entityData.get(WATER);
    }

    /** The bubbled entity, or null if it isn't loaded or isn't a living entity. */
    public @Nullable LivingEntity target() {
        return level().getEntity(targetId()) instanceof LivingEntity le ? le : null;
    }

    /** Game ticks since {@link #start()}, plus the partial tick. */
    public float age(float partialTick) {
        // For example, start 100, game time 130 and partial tick 0.5 give an age of 30.5.
        return (int) level().getGameTime() - start() + partialTick;
    }

    /* ------------------------------ Entity lifecycle ------------------------------ */

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The target id stays -1 until setup runs.
        builder.define(TARGET, -1);
        builder.define(SIZE, 1.0f);
        builder.define(START, 0);
        builder.define(ANCHOR_Y, 0.0f);
        builder.define(RISE_TO, 0.0f);
        // This default of 30 applies only to a bubble that never had setup called.
        builder.define(RISE_TICKS, 30);
        builder.define(WATER, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Only SIZE affects the bounding box, so other keys don't trigger a dimension refresh.
        if (SIZE.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // A size of zero or below still gives a 0.1 by 0.1 box.
        float s = Math.max(0.1f, size());
        return EntityDimensions.scalable(s, s);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients return early and never discard the bubble themselves. Removal is decided only on
        // the server.
        if (level().isClientSide()) {
            Consumer<DartBubble> c = clientTick;
            if (c != null) {
                c.accept(this);
            }
            return;
        }
        LivingEntity t = target();
        // A missing BubbleDart instance also discards the bubble, so bubbles can't outlive their
        // behavior.
        if (t == null || !t.isAlive() || BubbleDart.get() == null || !BubbleDart.get().isBubbled(t)) {
            discard();
        }
    }

    /* ------------------------------ persistence vetoes ------------------------------ */

    @Override
    public int lifetime() {
        return 0;
    }

    @Override
    public boolean savesToDisk() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    /* ------------------------------ invulnerability and immobility ------------------------------ */

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true; // doesn't set off pressure plates or tripwires
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }
}
