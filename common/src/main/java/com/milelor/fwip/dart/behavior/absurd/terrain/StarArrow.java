package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipDamageTypes;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A falling star that streaks down and strikes the marked entity (or the point
 * it fell to, for a block aim). Server-owned; the client side only renders.
 * Damage names the star as direct source and the shooter as cause.
 */
public class StarArrow extends Entity implements TemporaryEntity {
    private static final EntityDataAccessor<Integer> STUCK =
            SynchedEntityData.defineId(StarArrow.class, EntityDataSerializers.INT);

    @Nullable UUID shooter;
    /** The marked victim (nullable: a block-aimed star just falls there). */
    @Nullable UUID targetUuid;
    /** Where it lands (refreshed toward {@link #targetUuid} while it falls). */
    Vec3 aim = Vec3.ZERO;
    /**
     * Counts server ticks only; the client never advances it.
     */
    int age;
    /**
     * -1 means it has not struck yet.
     */
    int stuckAt = -1;
    float damage = 10f;
    int fallTicks = 30;
    double startY;

    public StarArrow(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(STUCK, 0);
    }

    void setup(@Nullable Entity shooter, @Nullable LivingEntity target, Vec3 aim,
               float damage, int fallTicks) {
        this.shooter = shooter == null ? null : shooter.getUUID();
        this.targetUuid = target == null ? null : target.getUUID();
        this.aim = aim;
        this.damage = damage;
        // fallTicks is clamped to at least 1 so t never divides by zero.
        this.fallTicks = Math.max(1, fallTicks);
        // startY is taken from the current position, so the entity must be placed before setup().
        this.startY = getY();
    }

    /** Set at landing: the client flash trigger. */
    public int stuckStamp() {
        return this.entityData.get(STUCK);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        ServerLevel level = (ServerLevel) level();
        this.age++;
        if (this.stuckAt >= 0) {
            // The flash lingers a moment, then vanishes.
            if (this.age - this.stuckAt > 40) discard();
            return;
        }
        // The target is re-resolved every tick. If it is gone or dead, aim keeps its last value
        // and the star lands there.
        LivingEntity target = this.targetUuid != null && level.getEntity(this.targetUuid) instanceof LivingEntity l && l.isAlive()
                ? l : null;
        // The star aims at the target's mid-height.
        if (target != null) this.aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // Fall eased (slow near the top, accelerating onto the victim).
        double t = Math.min(1.0, this.age / (double) this.fallTicks);
        // Example: fallTicks 30, age 15 gives t = 0.5, so only 25% of the drop is covered.
        double y = this.startY + (this.aim.y - this.startY) * t * t;
        // Each tick closes at least 25% of the remaining horizontal gap, and all of it once t
        // reaches 0.75.
        double k = Math.min(1.0, 0.25 + t);
        double x = getX() + (this.aim.x - getX()) * k;
        double z = getZ() + (this.aim.z - getZ()) * k;
        Vec3 next = new Vec3(x, y, z);
        // noPhysics passes through everything: check what the straight line into
        // this tick's position RUNS THROUGH, so a wall or the ground stops it
        // where it actually hits.
        BlockHitResult hit = level.clip(new ClipContext(position(), next,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        // Hits in the first two ticks are ignored, so a star that spawns touching a block still
        // starts its fall.
        if (hit.getType() == HitResult.Type.BLOCK && this.age > 2) {
            next = hit.getLocation();
        }
        setPos(next);
        if (this.age % 2 == 0) {
            level.sendParticles(AbsurdTerrain.STARDUST.get(), getX(), getY() + 1.5, getZ(),
                    2, 0.2, 0.6, 0.2, 0.01);
        }
        // Strike when the fall completes, the line HIT a block, or it drops onto
        // the mark.
        boolean arrived = t >= 1.0
                || hit.getType() == HitResult.Type.BLOCK && this.age > 2
                || target != null && getBoundingBox().intersects(target.getBoundingBox());
        if (arrived) strike(level, target);
    }

    private void strike(ServerLevel level, @Nullable LivingEntity target) {
        this.stuckAt = this.age;
        entityData.set(STUCK, ConstellationStar.stamp(level.getGameTime()));
        Entity by = TerrainUtil.find(level, this.shooter);
        DamageSource src = FwipDamageTypes.source(level, AbsurdTerrain.STAR_ARROW_DAMAGE, this, by);
        if (target != null) {
            // With a living target, only that entity is damaged.
            target.hurtServer(level, src, this.damage);
        } else {
            // No marked target: hit everything near the landing point except the shooter.
            for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(1.0))) {
                // by may be null, in which case no one is excluded.
                if (l != by) l.hurtServer(level, src, this.damage);
            }
        }
        level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.STAR_ARROW_HIT.get(),
                SoundSource.PLAYERS, 1.5f, 0.8f);
        level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), getX(), getY() + 0.3, getZ(),
                24, 0.8, 0.4, 0.8, 0.15);
        level.sendParticles(AbsurdTerrain.STARDUST.get(), getX(), getY() + 0.3, getZ(),
                30, 1.0, 0.3, 1.0, 0.08);
    }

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
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The star renders within 192 blocks.
        return distance < 192 * 192;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (this.shooter != null) output.store("shooter", UUIDUtil.CODEC, this.shooter);
    }
}
