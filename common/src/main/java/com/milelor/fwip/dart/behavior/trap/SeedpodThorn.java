/*
 * Runs a short-lived thorn projectile whose gravity, damage and lifespan are read from the Seedpod
 * dart's config each time they are needed. On the server, each tick advances a counter and removes
 * the thorn once it passes the configured life. An entity hit damages the target, plays a prick
 * sound and sprays particles before removal, while a block hit only sprays particles. lifetime
 * reports the ticks left.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

/**
 * A single thorn shot out of a {@link SeedpodDart}'s volley: a short-lived, gravity-affected projectile that
 * pricks whatever it hits and then dissolves. Never saved to disk.
 */
public class SeedpodThorn extends ThrowableProjectile implements TemporaryEntity {
    /**
     * Ticks lived, counted only on the server and never written to save data, so it starts at zero
     * for each new thorn.
     */
    private int life;

    public SeedpodThorn(EntityType<? extends SeedpodThorn> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {}

    @Override
    protected double getDefaultGravity() {
        // Read on every call, so a config change affects thorns already in flight.
        return SeedpodDart.get().thornGravity.d();
    }

    @Override
    public void tick() {
        super.tick();
        // The pre-increment means that with thornLife 20 the thorn is removed on its 21st server
        // tick; client copies never remove themselves here.
        if (!level().isClientSide() && ++life > SeedpodDart.get().thornLife.i()) {
            discard();
        }
    }

    // Never hits another thorn or anything the Seedpod spares.
    @Override
    protected boolean canHitEntity(Entity target) {
        return super.canHitEntity(target)
                && !(target instanceof SeedpodThorn)
                && !(target instanceof LivingEntity l && SeedpodDart.spared(l));
    }

    // A small poke, then it dissolves — the thorn doesn't stick around after the hit.
    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        // Clients stop after the base handling, so damage, sound, particles and removal happen
        // once, on the server.
        if (!(level() instanceof ServerLevel level)) return;
        Entity t = hit.getEntity();
        // The thorn is the direct source and its owner, possibly null, is the causing entity.
        t.hurtServer(level, FwipDamageTypes.source(level, FwipDamageTypes.DART, this, getOwner()),
                (float) SeedpodDart.get().thornDamage.d());
        level.playSound(null, getX(), getY(), getZ(), FwipSounds.THORN_PRICK.get(), SoundSource.NEUTRAL,
                0.6F, 1.4F);
        level.sendParticles(SeedpodDart.THORN_BITS.get(), getX(), getY(), getZ(), 3, 0.05, 0.05, 0.05, 0.03);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        if (!(level() instanceof ServerLevel level)) return;
        level.sendParticles(SeedpodDart.THORN_BITS.get(), hit.getLocation().x, hit.getLocation().y,
                hit.getLocation().z, 3, 0.03, 0.03, 0.03, 0.02);
        discard();
    }

    @Override
    public int lifetime() {
        // With thornLife 20 and life 5 this gives 15; it is clamped so it never goes below zero if
        // life runs past the limit.
        return Math.max(0, SeedpodDart.get().thornLife.i() - life);
    }

    @Override
    public boolean savesToDisk() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * Since both save flags are false, these only delegate and the life counter is not persisted.
     */
    @Override protected void addAdditionalSaveData(ValueOutput out) { super.addAdditionalSaveData(out); }
    @Override protected void readAdditionalSaveData(ValueInput in) { super.readAdditionalSaveData(in); }
}
