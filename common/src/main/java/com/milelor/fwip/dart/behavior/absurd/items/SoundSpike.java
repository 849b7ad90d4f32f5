/*
 * Runs a projectile that the static fire method launches from a mob's edge along a horizontal
 * angle tilted upward. It flies with very low gravity through the base projectile tick. Hitting a
 * living entity other than its owner damages it and removes the spike. Hitting a block pulls it
 * back slightly, stops it and sets a synced stuck flag, after which both sides skip flight. A
 * server-side countdown pops it when its life ends. It never takes damage.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A spike fired at a shallow angle. It damages the first living entity it hits, or sticks in the
 * block it lands on until its lifetime runs out.
 */
public class SoundSpike extends ThrowableProjectile implements TemporaryEntity, SoundTaxDart.SoundObject {

    /**
     * Synced so clients also stop running flight once the spike is stuck.
     */
    private static final EntityDataAccessor<Boolean> DATA_STUCK =
            SynchedEntityData.defineId(SoundSpike.class, EntityDataSerializers.BOOLEAN);

    /**
     * Ticks left; decremented only on the server.
     */
    private int life = 200;
    /**
     * Copied from the config at fire time and saved, so config changes do not affect spikes
     * already in the world.
     */
    private float damage = 2f;

    public SoundSpike(EntityType<? extends SoundSpike> type, Level level) {
        super(type, level);
    }

    /**
     * Launches a spike along {@code angle} (a horizontal direction, radians), pitched up by the
     * configured tilt.
     */
    public static @Nullable SoundSpike fire(ServerLevel level, LivingEntity mob, Vec3 centre,
                                            double angle, SoundTaxDart cfg) {
        SoundSpike s = new SoundSpike(AbsurdItems.SOUND_SPIKE.get(), level);
        s.setOwner(mob);
        // A configured lifetime of 0 or less becomes 1 tick.
        s.life = Math.max(1, cfg.objectLifetime.i());
        s.damage = (float) cfg.spikeDamage.d();

        double tilt = cfg.spikeTilt.d() * Mth.DEG_TO_RAD;
        double sp = cfg.spikeSpeed.d();
        // Unit direction: the horizontal angle scaled by cos(tilt), with sin(tilt) upward. Angle 0
        // and tilt 10° give about (0.985, 0.174, 0).
        Vec3 dir = new Vec3(Math.cos(angle) * Math.cos(tilt), Math.sin(tilt), Math.sin(angle) * Math.cos(tilt));

        // Starts half the mob's width out from centre; y is then lowered by half the spike's
        // height so its middle sits at centre height.
        Vec3 start = centre.add(dir.x * mob.getBbWidth() * 0.5, 0, dir.z * mob.getBbWidth() * 0.5);
        s.setPos(start.x, start.y - s.getBbHeight() * 0.5, start.z);
        s.setDeltaMovement(dir.scale(sp));
        // Yaw is atan2(x, z) and pitch atan2(y, horizontal length), so a 10° tilt gives a 10°
        // pitch. The previous-rotation fields are set too, so the first tick shows no turn from
        // zero.
        s.setYRot((float) (Mth.atan2(dir.x, dir.z) * Mth.RAD_TO_DEG));
        s.setXRot((float) (Mth.atan2(dir.y, dir.horizontalDistance()) * Mth.RAD_TO_DEG));
        s.yRotO = s.getYRot();
        s.xRotO = s.getXRot();
        // Returns null if the level refuses the entity.
        return level.addFreshEntity(s) ? s : null;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STUCK, false);
    }

    public boolean isStuck() {
        return entityData.get(DATA_STUCK);
    }

    // Very low gravity keeps the flight close to a straight line.
    @Override protected double getDefaultGravity() { return 0.01; }

    @Override
    public void tick() {
        // Only the server counts down; clients drop the spike when the server discards it.
        if (!level().isClientSide()) {
            if (--life <= 0) { pop(); return; }
        }
        if (isStuck()) {
            // Stuck in a block: skip flight and collision, only the base tick runs.
            baseTick();
            return;
        }
        super.tick();
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        // Only living entities can be hit, and never the spike's owner.
        return super.canHitEntity(e) && e instanceof LivingEntity && e != getOwner();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        super.onHitEntity(hit);
        if (!(level() instanceof ServerLevel level)) return;
        if (!(hit.getEntity() instanceof LivingEntity victim)) return;
        Entity owner = getOwner();
        DamageSource src = FwipDamageTypes.source(level, AbsurdItems.SOUND_SPIKE_DAMAGE, this,
                owner != null ? owner : this);
        // The hit sound, particle and discard happen whether or not the damage is accepted.
        victim.hurtServer(level, src, damage);
        ItemsUtil.sound(level, position(), ItemsSounds.TAX_SPIKE_HIT.get(), SoundSource.NEUTRAL,
                0.8f, 1.1f + FwipRandom.get(level).nextFloat() * 0.3f);
        level.sendParticles(ItemsParticles.TAX_WAVE.get(), getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        Vec3 at = hit.getLocation();
        // Pull back slightly along the travel direction and stay stuck there.
        Vec3 v = getDeltaMovement();
        // Backs off 0.05 along travel; e.g. moving +x and hitting at x = 10 leaves it at 9.95.
        // With near-zero velocity it stays at the hit point.
        Vec3 back = v.lengthSqr() > 1.0E-6 ? v.normalize().scale(0.05) : Vec3.ZERO;
        // Subtracting half the height centres the spike on the hit point, since position is its
        // bottom.
        setPos(at.x - back.x, at.y - back.y - getBbHeight() * 0.5, at.z - back.z);
        setDeltaMovement(Vec3.ZERO);
        // Turning off gravity and setting the stuck flag keep it in place; tick then bypasses
        // projectile motion.
        setNoGravity(true);
        entityData.set(DATA_STUCK, true);
        if (level() instanceof ServerLevel level) {
            ItemsUtil.sound(level, at, ItemsSounds.TAX_SPIKE_HIT.get(), SoundSource.NEUTRAL, 0.5f, 1.6f);
        }
    }

    @Override
    public void pop() {
        // Effects play only on the server and only once, but discard runs either way.
        if (level() instanceof ServerLevel level && !isRemoved()) {
            ItemsUtil.sound(level, position(), ItemsSounds.TAX_POP.get(), SoundSource.NEUTRAL, 0.35f, 1.6f);
            level.sendParticles(ItemsParticles.TAX_WAVE.get(), getX(), getY(), getZ(), 1, 0, 0, 0, 0);
        }
        discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Always refuses damage, so attacks never move or remove a spike.
        return false;
    }

    @Override public int lifetime() { return life; }
    public float damage() { return damage; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        life = input.getIntOr("life", 200);
        damage = input.getFloatOr("damage", 2f);
        entityData.set(DATA_STUCK, input.getBooleanOr("stuck", false));
        // Reapplies no-gravity so a stuck spike loaded from save stays in place.
        if (isStuck()) setNoGravity(true);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("life", life);
        output.putFloat("damage", damage);
        output.putBoolean("stuck", isStuck());
    }
}
