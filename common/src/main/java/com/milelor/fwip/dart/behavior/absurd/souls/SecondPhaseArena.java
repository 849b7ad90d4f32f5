/*
 * Marks a circular arena around a boss during its second phase: it draws a slowly turning ring of
 * particles at its radius and tears itself down once the boss no longer qualifies. open places it
 * on the boss with a radius and a tick budget. Each server tick then looks the boss up by UUID and
 * counts the budget down; any failing check calls close, which starts a synced fade counter that
 * runs up to FADE_TICKS before discard. Radius and fade travel as synced data, while the boss UUID
 * and the remaining life stay on the server.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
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
 * The arena marker a {@link SecondPhaseDart}-infected boss does its second phase in.
 *
 * <p>A temporary, untouchable {@link Entity} centered where the boss stood. It draws a ring of
 * particles at its radius and fades out once the boss dies, leaves phase two, or its life runs out.
 */
public class SecondPhaseArena extends Entity implements TemporaryEntity {

    /**
     * Synced so that clients resize the box too: onSyncedDataUpdated refreshes the dimensions
     * whenever this changes.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.defineId(SecondPhaseArena.class, EntityDataSerializers.FLOAT);
    /** -1 while open; 0..{@link #FADE_TICKS} while fading out. */
    private static final EntityDataAccessor<Integer> DATA_FADE = SynchedEntityData.defineId(SecondPhaseArena.class, EntityDataSerializers.INT);

    public static final int FADE_TICKS = 30;

    private @Nullable UUID boss;
    /**
     * Ticks left while open; it only counts down in tick's boss check, and reaching zero closes
     * the arena.
     */
    private int life;

    public SecondPhaseArena(EntityType<? extends SecondPhaseArena> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns an open arena centered where the boss stood. {@code boss} drives its lifetime. */
    static SecondPhaseArena open(ServerLevel level, LivingEntity boss, double radius, int life) {
        SecondPhaseArena a = new SecondPhaseArena(AbsurdSouls.SECOND_PHASE_ARENA.get(), level);
        a.boss = boss.getUUID();
        a.life = life;
        a.entityData.set(DATA_RADIUS, (float) radius);
        // Rebuilds the bounding box from the new radius before the entity is placed and added.
        a.refreshDimensions();
        a.snapTo(boss.getX(), boss.getY(), boss.getZ(), 0, 0);
        level.addFreshEntity(a);
        return a;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_RADIUS, 12.0F);
        builder.define(DATA_FADE, -1);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_RADIUS.equals(key)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // Width covers the whole diameter plus half a block, so radius 12 gives a box 24.5 wide
        // and 3 tall.
        return EntityDimensions.scalable(radius() * 2.0F + 0.5F, 3.0F);
    }

    public float radius() { return this.entityData.get(DATA_RADIUS); }
    public int fade() { return this.entityData.get(DATA_FADE); }
    public @Nullable UUID bossUuid() { return this.boss; }

    @Override
    public void tick() {
        super.tick();
        if (!(this.level() instanceof ServerLevel level)) return;

        int fade = fade();
        if (fade >= 0) {
            // Fade reads 0 on the first fading tick and discards once it reaches 30, so the arena
            // lingers about 31 ticks after close.
            if (fade >= FADE_TICKS) {
                discard();
            } else {
                this.entityData.set(DATA_FADE, fade + 1);
            }
            return;
        }

        Entity b = boss == null ? null : level.getEntity(boss);
        // The chain stops at the first failing check, so life only decrements when the boss is
        // found alive.
        if (!(b instanceof LivingEntity l) || !l.isAlive() || --life <= 0 || !SecondPhaseDart.isPhaseTwo(l)) {
            close();
            return;
        }

        // A slowly turning ring of aura particles at the rim.
        if (tickCount % 10 == 0) {
            float r = radius();
            for (int i = 0; i < 12; i++) {
                // Integer division shifts the ring by one slot, 30 degrees, per burst, plus a slow
                // drift; at tickCount 20, point i sits at (2+i)·30° plus 0.2 radians.
                double a = (tickCount / 10 + i) * Mth.TWO_PI / 12.0 + tickCount * 0.01;
                level.sendParticles(SoulsParticles.PHASE_AURA.get(),
                        getX() + Math.cos(a) * r, getY() + 0.1, getZ() + Math.sin(a) * r,
                        1, 0.1, 0.2, 0.1, 0.01);
            }
        }
    }

    /** Starts the fade-close. */
    public void close() {
        // Only an open arena starts fading, so repeated calls never restart the fade.
        if (fade() < 0) this.entityData.set(DATA_FADE, 0);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false; // not targetable
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }

    @Override
    public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Keeps the whole ring in view from farther out: radius 12 renders within 76 blocks.
        double r = radius() + 64.0;
        return distance < r * r;
    }

    @Override public int lifetime() { return life; }
    @Override public boolean savesToDisk() { return false; }
    @Override public boolean shouldBeSaved() { return false; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.boss = input.read("boss", UUIDUtil.CODEC).orElse(null);
        this.life = input.getIntOr("life", 0);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (this.boss != null) output.store("boss", UUIDUtil.CODEC, this.boss);
        output.putInt("life", this.life);
    }
}
