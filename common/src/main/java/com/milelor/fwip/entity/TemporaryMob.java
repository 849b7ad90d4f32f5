/*
 * Gives a summoned mob a server-side lifetime countdown that removes it when the count reaches
 * zero, an optional owner UUID, and no loot or experience on death. The countdown and owner are
 * written to and read from save data under fwip-prefixed keys. Whether the mob is saved at all
 * depends on both the TemporaryEntity check and the superclass.
 */
package com.milelor.fwip.entity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * Shared logic for a summoned temporary mob: lifetime countdown, owner id, no loot or experience
 * drops, never despawning when far away, plus shared save data.
 */
public abstract class TemporaryMob extends PathfinderMob implements TemporaryEntity {

    /**
     * Remaining server ticks before expiry; zero or negative means the mob never expires on its
     * own.
     */
    protected int lifetime;
    protected @Nullable UUID owner;

    protected TemporaryMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps the mob loaded until its
        // lifetime or something else removes it.
        setPersistenceRequired();
    }

    public void setLifetime(int ticks) {
        this.lifetime = ticks;
    }

    @Override
    public int lifetime() {
        return lifetime;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    public @Nullable UUID ownerId() {
        return owner;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server counts down, and a non-positive lifetime is never decremented. Example:
        // lifetime 3 becomes 2, then 1, then 0 on the third server tick, which calls expire.
        if (!level().isClientSide() && lifetime > 0 && --lifetime == 0) {
            expire();
        }
    }

    /**
     * Subclasses may override this to do more on expiry; the default only discards the entity.
     */
    protected void expire() {
        discard();
    }

    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    /**
     * This and the two overrides below suppress table loot, experience and custom death drops for
     * every temporary mob.
     */
    protected boolean shouldDropLoot(ServerLevel level) {
        return false;
    }

    public boolean shouldDropExperience() {
        return false;
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    @Override
    public boolean shouldBeSaved() {
        return savesToDisk() && super.shouldBeSaved();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("fwip_lifetime", lifetime);
        // The owner key is written only when an owner is set, so reading it back yields null when
        // absent.
        if (owner != null) {
            output.store("fwip_owner", UUIDUtil.CODEC, owner);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing lifetime key reads as 0, so an entity saved without one never expires after
        // loading.
        this.lifetime = input.getIntOr("fwip_lifetime", 0);
        this.owner = input.read("fwip_owner", UUIDUtil.CODEC).orElse(null);
    }

    /** Loader-agnostic predicate: is {@code e} a Fwip-created temporary entity? */
    public static boolean isTemporary(Entity e) {
        return e instanceof TemporaryEntity;
    }

    private static boolean isMob(Object target) {
        return target instanceof Mob;
    }
}
