package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * The hittable part of a {@link BellyContent#HEART}: an invisible, pickable entity standing on
 * the heart block that forwards player hits to {@link BellyDungeons#heartHit}.
 */
public final class BellyHeartHitbox extends Entity {
    public BellyHeartHitbox(EntityType<? extends BellyHeartHitbox> type, Level level) {
        super(type, level);
        // No physics and no gravity keep it fixed where it was placed.
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvisible(true);
    }

    BlockPos heartPos() {
        // The 0.1 nudge keeps a y sitting at or just under a block boundary from flooring into the
        // block below.
        return BlockPos.containing(getX(), getY() + 0.1, getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        // Every 40 ticks: go away once the heart block is gone.
        if (level() instanceof ServerLevel sl
                && tickCount % 40 == 0 && !sl.getBlockState(heartPos()).is((Block) BellyContent.HEART.get())) {
            discard();
        }
    }

    @Override
    public boolean isPickable() {
        // Pickable lets the crosshair target it until it is removed.
        return !isRemoved();
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    /* A player's direct attack counts as a heart hit; the attack itself is always skipped. */
    @Override
    public boolean skipAttackInteraction(Entity source) {
        // Only a player on the server counts. Returning true means a vanilla attack never happens,
        // so the hitbox takes no damage from melee.
        if (source instanceof Player p && level() instanceof ServerLevel sl)
            BellyDungeons.heartHit(sl, heartPos(), p);
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Indirect player damage (e.g. a projectile) also counts as a heart hit.
        if (source.getEntity() instanceof Player p && source.getDirectEntity() != p) {
            BellyDungeons.heartHit(level, heartPos(), p);
            return true;
        }
        // All other damage is ignored.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        // Pistons ignore it.
        return PushReaction.IGNORE;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written to disk, so it does not outlive a reload.
        return false;
    }

    @Override
    public boolean canTeleport(Level from, Level to) {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
