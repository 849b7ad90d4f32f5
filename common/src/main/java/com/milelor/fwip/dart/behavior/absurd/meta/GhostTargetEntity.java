/*
 * A shooting-range target that its ghost creates through place, which turns it toward a point,
 * spawns it and puffs wisps. On the server, each live tick pulls it back to its home position and
 * sometimes sends a wisp. A fading target instead advances its fade counter until it is discarded.
 * The fade counter is shared by tick, vanish, hurtServer and the pick checks: -1 means live, 0 and
 * up means fading. Only the hit flag reaches clients.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.entity.TemporaryEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One target of the Unfinished Business shooting range: a stationary shootable
 * entity placed by its ghost, held at its home position.
 *
 * <p>The first projectile owned by a player marks it hit and reports the hit,
 * with its index and the shooter, to the ghost. A hit target, or one whose ghost
 * is gone, fades out and is discarded.
 */
public class GhostTargetEntity extends Entity implements TemporaryEntity {
    /**
     * Synchronized so clients see the hit as well; isPickable reads it, and the fade counter
     * exists only on the server.
     */
    private static final EntityDataAccessor<Boolean> DATA_HIT =
            SynchedEntityData.defineId(GhostTargetEntity.class, EntityDataSerializers.BOOLEAN);

    private @Nullable UnfinishedGhostEntity ghost;
    private int index;
    private Vec3 home = Vec3.ZERO;
    /**
     * -1 while live; from 0 it counts the ticks spent fading.
     */
    private int fade = -1;

    public GhostTargetEntity(EntityType<? extends GhostTargetEntity> type, Level level) {
        super((EntityType) type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    static GhostTargetEntity place(ServerLevel level, UnfinishedGhostEntity ghost, int index,
                                   Vec3 at, Vec3 faceTo) {
        GhostTargetEntity t = new GhostTargetEntity(AbsurdMeta.GHOST_TARGET.get(), level);
        t.ghost = ghost;
        t.index = index;
        t.home = at;
        Vec3 d = faceTo.subtract(at);
        // Minecraft yaw 0 faces +z, hence the -90 offset on the atan2 angle: a point one block
        // south gives d = (0, 0, 1), atan2(1, 0) = 90 degrees, so yaw 0.
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90.0f;
        t.snapTo(at.x, at.y, at.z, yaw, 0.0f);
        level.addFreshEntity(t);
        level.sendParticles(MetaParticles.GHOST_WISP.get(), at.x, at.y + 0.5, at.z,
                10, 0.3, 0.4, 0.3, 0.02);
        return t;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HIT, false);
    }

    public boolean isHit() {
        return this.entityData.get(DATA_HIT);
    }

    public int index() {
        return this.index;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients run only the base tick; fading, home pinning and wisps happen on the server.
        if (!(this.level() instanceof ServerLevel level)) return;

        // A fading target is discarded after 20 ticks.
        if (this.fade >= 0) {
            // The early return means a fading target is no longer pinned home, sends no wisps and
            // is not checked against its ghost again.
            if (++this.fade >= 20) this.discard();
            return;
        }
        // A target built without place has no ghost and fades at once, as does one whose ghost was
        // removed.
        if (this.ghost == null || this.ghost.isRemoved()) {
            vanish();
            return;
        }

        // Snaps back once it has drifted more than 0.01 blocks (squared distance 1.0E-4), so any
        // movement is undone on the next tick.
        if (this.position().distanceToSqr(this.home) > 1.0E-4) {
            this.setPos(this.home.x, this.home.y, this.home.z);
        }
        if (this.tickCount % 12 == 0) {
            level.sendParticles(MetaParticles.GHOST_WISP.get(), this.getX(), this.getY() + 0.4,
                    this.getZ(), 1, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Starts the fade-out, unless already fading. */
    void vanish() {
        if (this.fade < 0) this.fade = 0;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // A hit or fading target refuses all further damage, so a second projectile landing in the
        // same tick cannot report a second hit.
        if (isHit() || this.fade >= 0) return false;

        if (source.getDirectEntity() instanceof Projectile p
                && p.getOwner() instanceof Player shooter) {
            // The flag and fade are set before the ghost is told, so the target is already out of
            // play when targetHit runs; true is returned only for this counted hit.
            this.entityData.set(DATA_HIT, true);
            this.fade = 0;
            level.sendParticles(ParticleTypes.CRIT, this.getX(), this.getY() + 0.5, this.getZ(),
                    16, 0.3, 0.3, 0.3, 0.2);
            MetaUtil.sound(level, this.position(), MetaSounds.UB_BULLSEYE.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            if (this.ghost != null) this.ghost.targetHit(level, this.index, shooter);
            return true;
        }

        // Anything else only puffs a few wisps and does not count as a hit.
        level.sendParticles(MetaParticles.GHOST_WISP.get(), this.getX(), this.getY() + 0.5,
                this.getZ(), 3, 0.2, 0.2, 0.2, 0.01);
        return false;
    }

    @Override public boolean isPickable() { return !isHit() && this.fade < 0; }
    @Override public boolean canBeHitByProjectile() { return isPickable(); }
    @Override public boolean isPushable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    @Override public boolean ignoreExplosion(Explosion explosion) { return true; }
    @Override public boolean fireImmune() { return true; }
    @Override public boolean displayFireAnimation() { return false; }
    @Override public boolean isIgnoringBlockTriggers() { return true; }
    @Override public int lifetime() { return 0; }
    @Override public boolean savesToDisk() { return false; }
    @Override public boolean shouldBeSaved() { return false; }

    /**
     * Nothing is persisted: the ghost link, index, home and fade live only in memory, in line with
     * the save opt-outs above.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
