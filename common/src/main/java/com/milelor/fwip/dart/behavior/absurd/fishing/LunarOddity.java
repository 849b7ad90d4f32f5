package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.registry.FwipDamageTypes;
import com.milelor.fwip.util.FwipRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A hovering mob that floats above the surface below it, wanders by night, fades away in daylight
 * unless it is named, and stings whoever hurts it with moonlight before fleeing.
 *
 * <p>It flies by hand in {@code customServerAiStep}. It carries one synced flag — whether it is
 * currently in daylight — which the server computes and the client reads.
 */
public class LunarOddity extends PathfinderMob {
    /** Synced: whether the oddity is currently in daylight. */
    private static final EntityDataAccessor<Boolean> DATA_DIM =
            SynchedEntityData.defineId(LunarOddity.class, EntityDataSerializers.BOOLEAN);

    /** Synced: ticks of the fade-to-nothing remaining (0 = solid). */
    private static final EntityDataAccessor<Integer> DATA_FADE =
            SynchedEntityData.defineId(LunarOddity.class, EntityDataSerializers.INT);

    /** Ticks the fade lasts before the entity is discarded. */
    public static final int FADE_TICKS = 30;

    /** Current wander target (server). */
    private @Nullable Vec3 wander;

    /**
     * Ticks until a new wander target is picked; counted down only on night ticks that are not
     * spent fleeing.
     */
    private int wanderTimer;
    /** Position it flees from after being struck, and the ticks left fleeing. */
    private @Nullable Vec3 fleeFrom;

    /**
     * Only this count is saved, not fleeFrom, so after a reload the flee branch in steer stays
     * idle until the next sting sets a position.
     */
    private int fleeTicks;
    /** Ticks until it may sting again. */
    private int stingCooldown;

    /**
     * Not saved, so the configured health is checked again after every load; the tolerance check
     * makes that a no-op when nothing changed.
     */
    private boolean healthApplied;

    public LunarOddity(EntityType<? extends LunarOddity> type, Level level) {
        super(type, level);
        // Gravity is off, so all vertical motion comes from the hover steering in steer.
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 12.0)
                .add(Attributes.MOVEMENT_SPEED, 0.05)
                .add(Attributes.FLYING_SPEED, 0.05)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_DIM, false);
        builder.define(DATA_FADE, 0);
    }

    /** Whether it is currently in daylight. */
    public boolean isDim() {
        return entityData.get(DATA_DIM);
    }

    public int fadeLeft() {
        return entityData.get(DATA_FADE);
    }

    private static @Nullable FishingRealityDart cfg() {
        return FishingRealityDart.get();
    }

    /** Moves by its own velocity with drag; the steering happens in {@link #steer}. */
    @Override
    public void travel(Vec3 input) {
        // Movement input is ignored: it moves by its own velocity, then keeps 91% of it in air or
        // 80% in water each tick.
        this.move(MoverType.SELF, this.getDeltaMovement());
        this.setDeltaMovement(this.getDeltaMovement().scale(this.isInWater() ? 0.8 : 0.91));
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        FishingRealityDart c = cfg();

        if (!healthApplied && c != null) {
            healthApplied = true;
            AttributeInstance max = this.getAttribute(Attributes.MAX_HEALTH);
            // Example: base 12 changed to 20 while at 12 health gives 20 health; at 6 health it
            // stays 6. Lowering the max clips any excess health.
            if (max != null && Math.abs(max.getBaseValue() - c.oddityHealth.d()) > 1.0e-3) {
                boolean full = this.getHealth() >= this.getMaxHealth();
                max.setBaseValue(c.oddityHealth.d());
                if (full || this.getHealth() > this.getMaxHealth()) this.setHealth(this.getMaxHealth());
            }
        }

        // Sync the daylight flag for the client.
        boolean day = FishingSky.isDay(level, this.position());
        // Written only on change, so the flag is not re-sent every tick.
        if (this.isDim() != day) entityData.set(DATA_DIM, day);

        // Fading: slow down, drift up, discard when done.
        int fade = fadeLeft();
        if (fade > 0) {
            // Counting from FADE_TICKS = 30, it drifts for 29 ticks and is discarded on the 30th.
            // Once started, the fade finishes even if it is named or night falls.
            if (fade <= 1) {
                this.discard();
                return;
            }
            entityData.set(DATA_FADE, fade - 1);
            // Velocity damping on top of travel's drag, plus a slight rise.
            this.setDeltaMovement(this.getDeltaMovement().scale(0.8).add(0, 0.004, 0));
            return;
        }

        // In daylight an unnamed oddity starts fading.
        if (day && !this.hasCustomName()) {
            // Fading begins on the next tick; steering and the sting cooldown stop from here on.
            startFade(level);
            return;
        }

        // The cooldown only runs on ticks that reach steer, never while fading.
        if (stingCooldown > 0) stingCooldown--;
        steer(level, c, day);
    }

    /** Starts the fade-out with a sound and a burst of glow particles. */
    void startFade(ServerLevel level) {
        entityData.set(DATA_FADE, FADE_TICKS);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), FishingSounds.ODDITY_FADE.get(),
                SoundSource.NEUTRAL, 0.8F, 1.0F);
        level.sendParticles(
                FishingContent.MOON_GLOW.get(),
                this.getX(),
                this.getY() + this.getBbHeight() * 0.5,
                this.getZ(),
                12,
                0.3,
                0.3,
                0.3,
                0.02);
    }

    /** Flees after a sting, wanders at night, and bobs at a hover height above the surface below;
     * steers more sluggishly while hooked on a line. */
    private void steer(ServerLevel level, @Nullable FishingRealityDart c, boolean day) {
        double hover = c == null ? 1.0 : c.oddityHover.d();
        double speed = c == null ? 0.03 : c.odditySpeed.d();
        double range = c == null ? 8.0 : c.oddityWander.d();
        boolean onLine = FishingLine.isHooked(this);
        RandomSource r = FwipRandom.get(level);

        Vec3 v = this.getDeltaMovement();
        double wantX = 0;
        double wantZ = 0;
        // Fleeing takes priority over wandering and runs by day as well as by night.
        if (fleeTicks > 0 && fleeFrom != null) {
            fleeTicks--;
            Vec3 away = this.position().subtract(fleeFrom).multiply(1, 0, 1);
            double len = away.length();
            // Directly above the flee point the horizontal offset is zero. A random direction
            // keeps normalize from receiving a zero vector.
            if (len < 1.0e-3) away = new Vec3(r.nextDouble() - 0.5, 0, r.nextDouble() - 0.5);
            away = away.normalize().scale(c == null ? 0.12 : c.oddityFleeSpeed.d());
            wantX = away.x;
            wantZ = away.z;
        } else if (!day) {
            // A new target is picked when the timer runs out, when there is none, or when it is
            // within 1 block horizontally. The distance uses the target's own Y, so height is
            // ignored. The timer is 60 to 139 ticks, and the target lies up to range blocks away
            // at the current height.
            if (--wanderTimer <= 0 || wander == null
                    || wander.distanceToSqr(this.position().x, wander.y, this.position().z) < 1.0) {
                wanderTimer = 60 + r.nextInt(80);
                double a = r.nextDouble() * Math.PI * 2;
                double d = r.nextDouble() * range;
                wander = new Vec3(this.getX() + Math.cos(a) * d, this.getY(), this.getZ() + Math.sin(a) * d);
            }
            Vec3 to = wander.subtract(this.position()).multiply(1, 0, 1);
            double len = to.length();
            // Within 0.3 blocks it asks for no horizontal motion. A named oddity by day that is
            // not fleeing also asks for none, so it drifts to a stop.
            if (len > 0.3) {
                // Caps the step at speed. Example: speed 0.03 at 5 blocks scales by 0.006, giving
                // a 0.03-long step.
                to = to.scale(Math.min(speed, len) / len);
                wantX = to.x;
                wantZ = to.z;
            }
        }

        // Hover above the surface below; a gentle sine bob on the hover altitude.
        double targetY = surfaceBelow(level) + hover + Mth.sin(this.tickCount * 0.05f) * 0.12;
        // Climbs at 8% of the height error, clamped to ±0.04. Example: 2 blocks low gives 0.16,
        // clamped to 0.04.
        double wantY = Mth.clamp((targetY - this.getY()) * 0.08, -0.04, 0.04);

        // Blends toward the wanted velocity each tick: 10% horizontally and 20% vertically, or 2%
        // and 5% while hooked.
        double steer = onLine ? 0.02 : 0.1;
        v = new Vec3(v.x + (wantX - v.x) * steer, v.y + (wantY - v.y) * (onLine ? 0.05 : 0.2), v.z + (wantZ - v.z) * steer);
        this.setDeltaMovement(v);
        if (v.horizontalDistanceSqr() > 1.0e-5) {
            // atan2 gives the angle from +X; subtracting 90° turns it into an entity yaw. Turning
            // is limited to 4° per tick.
            float yaw = (float) (Mth.atan2(v.z, v.x) * 57.29577951308232) - 90.0f;
            this.setYRot(Mth.approachDegrees(this.getYRot(), yaw, 4.0f));
            this.yBodyRot = this.getYRot();
        }
    }

    /** Y of the fluid or solid surface below the oddity within 16 blocks, else one block below it. */
    private double surfaceBelow(ServerLevel level) {
        // Scanning starts 0.2 above its feet so that a surface it already sits in is found. Fluid
        // is tested before collision, so water wins over a solid bed below it.
        BlockPos.MutableBlockPos p = BlockPos.containing(this.getX(), this.getY() + 0.2, this.getZ()).mutable();
        for (int i = 0; i < 16; i++) {
            FluidState f = level.getFluidState(p);
            if (!f.isEmpty()) return p.getY() + f.getHeight(level, p);
            BlockState s = level.getBlockState(p);
            VoxelShape shape = s.getCollisionShape(level, p);
            if (!shape.isEmpty()) return p.getY() + shape.max(Direction.Axis.Y);
            p.move(0, -1, 0);
        }
        return this.getY() - 1.0;
    }

    /** Being hurt by a living attacker stings it back (see {@link #sting}). */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        // It stings back only when damage actually landed, it survived, and the source entity is a
        // living one other than itself.
        if (hurt && this.isAlive() && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            sting(level, attacker);
        }
        return hurt;
    }

    /** Moonlight stings {@code attacker} when in reach and off cooldown — damage, slowness, a visible
     * spark — then it flees from the attacker. */
    void sting(ServerLevel level, LivingEntity attacker) {
        FishingRealityDart c = cfg();
        double reach = c == null ? 6.0 : c.oddityStingRange.d();
        // The 10-tick cooldown is set only by a landed sting. An attacker out of reach or on
        // cooldown is not hit but is still fled from.
        if (stingCooldown <= 0 && attacker.isAlive()) {
            if (this.distanceTo(attacker) <= reach) {
                stingCooldown = 10;
                float dmg = c == null ? 2.0f : (float) c.oddityStingDamage.d();
                int slow = c == null ? 40 : c.oddityStingSlowness.i();

                // The sting is visible: a line of sparks from the oddity to the one it strikes.
                Vec3 from = this.position().add(0, this.getBbHeight() * 0.4, 0);
                Vec3 to = attacker.position().add(0, attacker.getBbHeight() * 0.5, 0);
                Vec3 d = to.subtract(from);
                // About one spark every 0.3 blocks, with at least 2 steps. Example: 3 blocks gives
                // 10 steps and 11 sparks.
                int steps = Math.max(2, (int) (d.length() / 0.3));
                for (int i = 0; i <= steps; i++) {
                    Vec3 p = from.add(d.scale(i / (double) steps));
                    level.sendParticles(FishingContent.MOON_SPARK.get(), p.x, p.y, p.z, 1, 0.03, 0.03, 0.03, 0.0);
                }
                level.sendParticles(FishingContent.MOON_SPARK.get(), to.x, to.y, to.z, 8, 0.25, 0.3, 0.25, 0.04);
                level.playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), FishingSounds.ODDITY_STING.get(),
                        SoundSource.NEUTRAL, 0.9F, 1.1F + getRandom().nextFloat() * 0.2F);

                // A configured damage or slowness of zero or less turns that part off.
                if (dmg > 0)
                    attacker.hurtServer(level, FwipDamageTypes.source(level, FishingContent.MOONLIGHT_STING, this, this), dmg);
                if (slow > 0) attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, slow, 0), this);
            }
        }
        // Either way, it flees from the attacker now.
        fleeFrom = attacker.position();
        fleeTicks = c == null ? 80 : c.oddityFleeTicks.i();
    }

    /** Client-side glow motes while not fading; fewer in daylight. */
    @Override
    public void tick() {
        super.tick();
        // Client-only motes. The synced fade counter hides them while fading; the chance is 8% per
        // tick at night and 2% by day.
        if (this.level().isClientSide() && this.fadeLeft() == 0 && this.random.nextFloat() < (this.isDim() ? 0.02f : 0.08f)) {
            this.level().addParticle(
                    FishingContent.MOON_GLOW.get(),
                    this.getX() + (this.random.nextDouble() - 0.5) * 0.6,
                    this.getY() + this.random.nextDouble() * 0.5,
                    this.getZ() + (this.random.nextDouble() - 0.5) * 0.6,
                    0,
                    -0.004,
                    0);
        }
    }

    @Override
    public boolean removeWhenFarAway(double distSqr) {
        // Never despawns by distance.
        return false;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float damageModifier, DamageSource damageSource) {
        return false;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Silent by day; only night ambience plays.
        return this.isDim() ? null : FishingSounds.ODDITY_AMBIENT.get();
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return FishingSounds.ODDITY_HURT.get();
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return FishingSounds.ODDITY_DEATH.get();
    }

    @Override
    protected float getSoundVolume() {
        return 0.6f;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 160;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only the flee countdown is persisted.
        output.putInt("fwip_flee", fleeTicks);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        fleeTicks = input.getIntOr("fwip_flee", 0);
    }
}
