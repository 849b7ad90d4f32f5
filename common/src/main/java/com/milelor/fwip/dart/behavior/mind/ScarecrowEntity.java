package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * The planted scarecrow — a motionless effigy that unfolds, stands for a while,
 * and then falls apart. It is a {@link TemporaryMob}, so it expires on its own;
 * while it stands it holds a radius in {@link ScarecrowZones} as a
 * {@link ScarecrowZones.Kind#PLANTED PLANTED} zone.
 *
 * <p>It never walks, has no goals, and cannot be pushed or knocked back. Killing
 * it makes it collapse early.
 */
public class ScarecrowEntity extends TemporaryMob {

    /** Remaining unfold ticks, synced so the client can render the unfolding; counts down to {@code 0}. */
    private static final EntityDataAccessor<Integer> DATA_UNFOLD =
            SynchedEntityData.defineId(ScarecrowEntity.class, EntityDataSerializers.INT);

    public ScarecrowEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * Zero speed, full knockback resistance and a follow range of 1 keep it in place. Max health 6
     * is overridden by the configured health on planting.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // 0 means fully unfolded, so a scarecrow that never called startUnfolding stands risen.
        builder.define(DATA_UNFOLD, 0);
    }

    public int unfold() { return entityData.get(DATA_UNFOLD); }

    public void startUnfolding(int ticks) { entityData.set(DATA_UNFOLD, ticks); }

    @Override protected void registerGoals() { /* furniture */ }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel level) {
            // Unfold animation counts down toward 0 = fully risen
            int u = unfold();
            // From 10 it reaches 0 after 10 server ticks. The client draws the unfolding from the
            // synced value.
            if (u > 0) entityData.set(DATA_UNFOLD, u - 1);

            // Zones live only in memory, so a scarecrow loaded from a save regains its zone here,
            // at the radius configured now.
            if (!ScarecrowZones.has(this) && isAlive())
                ScarecrowZones.put(this, ScarecrowDart.plantedRadius(), ScarecrowZones.Kind.PLANTED);

            // Once in a while, let ranged hostiles forget who they were aiming at.
            if (tickCount % Math.max(1, ScarecrowDart.decoyInterval()) == 0) lureRangedHostiles(level);
        }
    }

    /** A few nearby ranged hostiles may occasionally target the scarecrow instead. */
    private void lureRangedHostiles(ServerLevel level) {
        RandomSource random = FwipRandom.get(level);
        // Only living hostiles that are ranged or crossbow attackers are considered.
        for (Mob m : MindUtil.near(level, Mob.class, position(), ScarecrowDart.decoyRange(),
                c -> c.isAlive() && c instanceof Enemy
                        && (c instanceof RangedAttackMob || c instanceof CrossbowAttackMob))) {
            // Mobs already aimed at the scarecrow skip the roll.
            if (MindAi.currentTarget(m) == this) continue;
            // Each mob rolls on its own. At the default 0.5, about half of the others switch each
            // interval.
            if (random.nextDouble() < ScarecrowDart.decoyChance()) MindAi.setTarget(m, this);
        }
    }

    // Immovable: no pushing, leashing, despawning by distance or knockback.
    @Override public boolean isPushable() { return false; }
    @Override public void push(Entity entity) {}
    @Override protected void doPush(Entity entity) {}
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean removeWhenFarAway(double dist) { return false; }
    @Override public void knockback(double st, double x, double z, DamageSource src, float dmg) {}

    @Override protected @Nullable SoundEvent getHurtSound(DamageSource src) { return SoundEvents.GRASS_HIT; }
    @Override protected @Nullable SoundEvent getDeathSound() { return FwipSounds.SCARECROW_BREAK.get(); }

    @Override
    public void die(DamageSource src) {
        // The death sound already plays, so no break sound here.
        if (level() instanceof ServerLevel level) fallApart(level, false);
        super.die(src);
    }

    @Override
    protected void expire() {
        // discard also goes through remove, which drops the zone again. That second call changes
        // nothing, because ScarecrowZones.remove does nothing when the zone is already gone.
        if (level() instanceof ServerLevel level) fallApart(level, true);
        discard();
    }

    private void fallApart(ServerLevel level, boolean sound) {
        ScarecrowZones.remove(this);
        // A fixed 18 straws, independent of the configured strawParticles.
        level.sendParticles(MindParticles.SCARECROW_STRAW.get(), getX(), getY() + 0.45, getZ(),
                18, 0.25, 0.3, 0.25, 0.04);
        if (sound) {
            level.playSound(null, getX(), getY(), getZ(), FwipSounds.SCARECROW_BREAK.get(),
                    SoundSource.NEUTRAL, 0.9F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        }
    }

    /**
     * Every removal path, including unload and discard, drops the zone so no ward outlives its
     * entity.
     */
    @Override
    public void remove(RemovalReason reason) {
        ScarecrowZones.remove(this);
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("fwip_unfold", unfold());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A save without the key loads as 0, fully risen. Otherwise a saved scarecrow resumes
        // mid-unfold.
        entityData.set(DATA_UNFOLD, input.getIntOr("fwip_unfold", 0));
    }
}
