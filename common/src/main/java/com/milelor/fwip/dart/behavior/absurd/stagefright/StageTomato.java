package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.stuck.StuckDarts;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The thrown tomato. A bare projectile that can only hit its target; on a block it
 * splats and fades there.
 */
public class StageTomato extends ThrowableProjectile implements TemporaryEntity {
    private static final EntityDataAccessor<Integer> SEAT = SynchedEntityData.defineId(
            StageTomato.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> STAGE = SynchedEntityData.defineId(
            StageTomato.class, EntityDataSerializers.INT);

    /** The splat. -1 = still airborne. Once it lands on a block: the face struck, a random
     *  variant (from bit 4) and a random roll in degrees (from bit 8). */
    private static final EntityDataAccessor<Integer> SPLAT = SynchedEntityData.defineId(
            StageTomato.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SPLAT_FADE = SynchedEntityData.defineId(
            StageTomato.class, EntityDataSerializers.INT);
    /** Ticks since the splat, the fade's clock. */
    private int splatAge;

    /** The only entity this tomato can hit. */
    private @Nullable LivingEntity target;
    /** Ticks survived, the failsafe. A tomato that never hits must not fly forever; past the
     *  cap it discards. */
    private int life;

    public StageTomato(EntityType<? extends StageTomato> type, Level level) {
        super(type, level);
    }

    void setup(StageEntity stage, LivingEntity target, int seat) {
        this.target = target;
        entityData.set(SEAT, seat);
        entityData.set(STAGE, stage.getId());
    }

    public int seat() { return entityData.get(SEAT); }
    public int stageId() { return entityData.get(STAGE); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(SEAT, -1);
        builder.define(STAGE, -1);
        builder.define(SPLAT, -1);
        builder.define(SPLAT_FADE, 100);
    }

    @Override
    public void tick() {
        if (splatted()) {
            // Once splatted it doesn't move, it fades: pin it and age the splat out.
            this.xo = getX(); this.yo = getY(); this.zo = getZ();
            setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            if (++splatAge > splatFade() && !level().isClientSide()) discard();
            return;
        }
        super.tick();
        if (!level().isClientSide()) {
            if (++life > maxLife() && !splatted()) { discard(); return; }
        }
    }

    /** The failsafe's cap: four times the configured flight time, at least 20 ticks. */
    private static int maxLife() {
        StageFrightDart d = StageFrightDart.get();
        return d == null ? 100 : Math.max(20, d.tomatoFlightTicks.i() * 4);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        return !splatted() && entity == target && super.canHitEntity(entity);
    }

    @Override
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult hit) {
        if (!(level() instanceof ServerLevel level)) return;
        if (!(hit.getEntity() instanceof LivingEntity victim) || victim != target) return;
        StageFrightDart d = StageFrightDart.get();
        float damage = d == null ? 1f : d.tomatoDamage.f();
        victim.hurtServer(level, StageFrightDart.tomatoDamage(level, this), damage);
        int slow = d == null ? 60 : d.tomatoSlownessTicks.i();
        int amp = d == null ? 0 : Math.max(0, d.tomatoSlownessLevel.i() - 1);
        if (slow > 0 && victim.isAlive()) {
            victim.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.SLOWNESS, slow, amp), this);
        }
        // Tell tracking clients to draw the splat at the actual hit point, in the victim's
        // local space.
        Vec3 at = hit.getLocation();
        Vec3 dir = getDeltaMovement().lengthSqr() > 1.0e-6 ? getDeltaMovement().normalize()
                : new Vec3(0, -1, 0);
        Vec3 local = StuckDarts.toLocal(victim, surfacePoint(victim, at, dir));
        Vec3 localDir = StuckDarts.toLocal(victim, victim.position().add(dir));
        net.minecraft.util.RandomSource r = com.milelor.fwip.util.FwipRandom.get(level);
        int fade = d == null ? 100 : d.splatFadeTicks.i();
        com.milelor.fwip.platform.FwipNetwork.INSTANCE.sendToTracking(victim,
                new com.milelor.fwip.network.payload.DartFxPayload(StageFx.SPLAT_MOB, victim.getId(),
                        -1, local, localDir, r.nextInt(3) | (fade << 4)));
        splatEffects(level, at);
        discard();
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
        super.onHitBlock(hit);
        if (!(level() instanceof ServerLevel level)) return;
        // It sticks where it hit and fades there. No bounce, no roll.
        net.minecraft.util.RandomSource r = com.milelor.fwip.util.FwipRandom.get(level);
        StageFrightDart d = StageFrightDart.get();
        int fade = d == null ? 100 : d.splatFadeTicks.i();
        net.minecraft.core.Direction face = hit.getDirection();
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        setNoGravity(true);
        entityData.set(SPLAT, face.get3DDataValue() | (r.nextInt(3) << 4) | (r.nextInt(360) << 8));
        entityData.set(SPLAT_FADE, Math.max(1, fade));
        splatAge = 0;
        splatEffects(level, at);
    }

    public int splat() { return entityData.get(SPLAT); }
    public boolean splatted() { return entityData.get(SPLAT) >= 0; }
    public int splatFade() { return entityData.get(SPLAT_FADE); }
    public int splatAge() { return splatAge; }

    private void splatEffects(ServerLevel level, Vec3 at) {
        net.minecraft.util.RandomSource r = com.milelor.fwip.util.FwipRandom.get(level);
        level.playSound(null, at.x, at.y, at.z, StageSounds.TOMATO_SPLAT.get(),
                SoundSource.NEUTRAL, 1f, 0.9f + r.nextFloat() * 0.25f);
        level.sendParticles(StageParticles.JUICE.get(),
                at.x, at.y, at.z, 10, 0.15, 0.15, 0.15, 0.12);
    }

    /** The point on the victim's box closest to where the tomato struck. */
    private static Vec3 surfacePoint(LivingEntity victim, Vec3 at, Vec3 dir) {
        net.minecraft.world.phys.AABB box = victim.getBoundingBox();
        return new Vec3(Math.max(box.minX, Math.min(box.maxX, at.x)),
                Math.max(box.minY, Math.min(box.maxY, at.y)),
                Math.max(box.minZ, Math.min(box.maxZ, at.z)));
    }

    @Override
    protected double getDefaultGravity() { return 0.03; }

    // === Temporary: never saved to disk ===
    @Override public boolean savesToDisk() { return false; }
    /** Ticks left before the failsafe cap. */
    @Override public int lifetime() { return Math.max(0, maxLife() - life); }
    @Override public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) { super.readAdditionalSaveData(input); }
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) { super.addAdditionalSaveData(output); }
}
