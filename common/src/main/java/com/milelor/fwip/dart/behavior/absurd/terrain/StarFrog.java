/*
 * Defines a rideable frog that the server removes once the night check fails. The rider charges a
 * leap on the jump bar: onPlayerJump stores the charge in pendingLeap, and tickRidden launches it
 * through leap() on the next tick the frog stands on the ground. While the leaping flag is set and
 * the frog is airborne, steering input is dropped; tick clears the flag on landing. On the server,
 * tick also times croaks through the pose, checks for night every 10 ticks and calls fade() when
 * it fails. Pose changes reach clients through onSyncedDataUpdated, which starts or stops the jump
 * and croak animations, and StayNearOwnerGoal keeps an unridden frog near its owner.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.entity.TemporaryMob;

import java.util.EnumSet;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Star Frog — a rideable frog that exists only at night and fades away once night ends.
 *
 * <p>Riding: the player mounts the frog and steers it. Charging a jump queues a leap that
 * launches once the frog is on the ground; there is no steering while airborne.
 * {@link PlayerRideableJumping} gives the rider the vanilla jump bar for charging the leap. */
public class StarFrog extends TemporaryMob implements PlayerRideableJumping {

    /**
     * Client-side animation states: jump and croak follow the synced pose in onSyncedDataUpdated,
     * and swim idle is updated each client tick.
     */
    public final AnimationState jumpAnimationState = new AnimationState();
    public final AnimationState croakAnimationState = new AnimationState();
    public final AnimationState swimIdleAnimationState = new AnimationState();

    /** Charge of the leap the rider has queued; 0 = no leap pending. */
    private float pendingLeap;
    /** Airborne from a leap: steering is suspended until landing. */
    private boolean leaping;
    /** Ticks until the next croak. */
    private int croakTimer = 100;

    public StarFrog(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    /**
     * A step height of 1.0 lets it walk up full blocks; the large safe fall distance goes with
     * causeFallDamage returning false.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 1024.0);
    }

    // ---- AI: stay near the owner ----

    @Override
    protected void registerGoals() {
        // Lower numbers take priority, so floating comes first and the owner-follow goal, which
        // claims MOVE, outranks looking around.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(2, new StayNearOwnerGoal(this));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    // ---- Riding ----

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // A frog that already has a rider, or a sneaking player, gets the default interaction, so
        // sneak-use does not mount.
        if (isVehicle() || player.isSecondaryUseActive()) {
            return super.mobInteract(player, hand);
        }
        // Mounting happens only on the server, but both sides report SUCCESS.
        if (!level().isClientSide()) {
            player.startRiding(this);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        // Only a player in the first passenger slot steers; any other first passenger falls back
        // to the default.
        return getFirstPassenger() instanceof Player p ? p : super.getControllingPassenger();
    }

    @Override
    protected void tickRidden(Player controller, Vec3 riddenInput) {
        super.tickRidden(controller, riddenInput);
        // Yaw follows the rider; pitch follows at half strength.
        Vec2 rot = new Vec2(controller.getXRot() * 0.5F, controller.getYRot());
        setRot(rot.y, rot.x);
        float yRot = getYRot();
        // Copying the yaw into the head, body and previous yaw makes the frog face the rider's way
        // at once, with no interpolated turn.
        yHeadRot = yRot;
        yBodyRot = yRot;
        yRotO = yRot;
        // A charge released mid-air waits in pendingLeap until landing; pendingLeap is cleared on
        // every grounded tick, so it fires at most once.
        if (isLocalInstanceAuthoritative() && onGround()) {
            if (pendingLeap > 0) {
                leap(pendingLeap);
            }
            pendingLeap = 0;
        }
    }

    @Override
    protected Vec3 getRiddenInput(Player controller, Vec3 selfInput) {
        // Horizontal input stays zero until landing, so the leap velocity alone carries the frog.
        if (leaping && !onGround()) {
            return Vec3.ZERO; // no mid-air steering once the leap begins
        }
        // Strafing runs at half strength and backing up at 30%, so a full back input of zza -1
        // becomes -0.3.
        float side = controller.xxa * 0.5F;
        float forward = controller.zza;
        if (forward < 0) {
            forward *= 0.3F; // backing up is slow
        }
        return new Vec3(side, 0.0, forward);
    }

    @Override
    protected float getRiddenSpeed(Player controller) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The rider sits at 85% of the frog's height and slightly behind its centre.
        return new Vec3(0.0, dimensions.height() * 0.85F, -0.05F);
    }

    /** Launches a leap along the frog's facing. {@code charge} (0..1) scales both the lift and
     * the forward range of the leap. */
    public void leap(float charge) {
        ConstellationDart d = ConstellationDart.get();
        // With no ConstellationDart there is no leap, but tickRidden still clears the queued
        // charge.
        if (d == null) return;
        // Lift scales as 0.6 + 0.4c, so even a zero charge gets 60% of frogLift, while forward
        // range scales linearly; c = 0.5 gives 0.8× lift and 0.5× range.
        float c = clampCharge(charge);
        double[] v = d.frogLeapSpeeds(getGravity(),
                d.frogLift.d() * (0.6 + 0.4 * c),
                d.frogLeap.d() * c);
        // frogLeapSpeeds returns the vertical launch speed in slot 0 and the horizontal speed in
        // slot 1.
        double vy = v[0];
        double vh = v[1];
        Vec3 dir = TerrainUtil.yawDir(getYRot());
        // The horizontal speed is split along the facing direction; the vertical speed is set
        // directly.
        setDeltaMovement(dir.x * vh, vy, dir.z * vh);
        // Marks the velocity change for sending to clients.
        needsSync = true;
        leaping = true;
        setPose(Pose.LONG_JUMPING);
    }

    // PlayerRideableJumping — the client renders the vanilla jump bar for this entity.
    @Override
    public void onPlayerJump(int jumpAmount) {
        // Negative bar values are floored at 0 before scaling; leap() clamps the result to 0..1
        // again.
        if (jumpAmount < 0) {
            jumpAmount = 0;
        }
        // Only stores the charge; tickRidden launches it on the next grounded tick.
        pendingLeap = getPlayerJumpPendingScale(jumpAmount);
    }

    @Override
    public boolean canJump() {
        return true;
    }

    @Override
    public void handleStartJump(int jumpScale) {
        // Setting the flag here suspends steering and switches to the jump pose, whose sync starts
        // the client jump animation.
        leaping = true;
        setPose(Pose.LONG_JUMPING);
        level().playSound(null, getX(), getY(), getZ(), AbsurdTerrain.STAR_FROG_LEAP.get(),
                SoundSource.NEUTRAL, 1.0F, 1.0F);
    }

    @Override
    public void handleStopJump() {
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false; // muscular little legs
    }

    // ---- Tick: leap landing, croaking, day/night cycle ----

    @Override
    public void tick() {
        super.tick();
        // The y <= 0 check keeps the flag from clearing on the launch tick, while the frog still
        // touches the ground but moves upward.
        if (leaping && onGround() && getDeltaMovement().y <= 0) {
            leaping = false;
            if (getPose() == Pose.LONG_JUMPING) setPose(Pose.STANDING);
            // The landing puff and step sound are played only on the server.
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(AbsurdTerrain.STARDUST.get(), getX(), getY() + 0.1, getZ(),
                        10, 0.5, 0.05, 0.5, 0.02);
                playSound(SoundEvents.FROG_STEP, 1.0F, 0.8F);
            }
        }

        // Clients only update the swim-idle animation; everything below runs on the server.
        if (level().isClientSide()) {
            swimIdleAnimationState.animateWhen(isInWater() && !walkAnimation.isMoving(), tickCount);
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // The timer counts down only while not leaping, and resets to between 160 and 359 ticks.
        // The croak pose lasts until the timer drops below 150; from a reset of 160, that is 11
        // ticks later.
        if (!leaping && --croakTimer <= 0) {
            croakTimer = 160 + getRandom().nextInt(200);
            setPose(Pose.CROAKING);
            playSound(SoundEvents.FROG_AMBIENT, 1.0F, 0.8F);
        } else if (getPose() == Pose.CROAKING && croakTimer < 150) {
            setPose(Pose.STANDING);
        }

        // The night check and twinkle run only every 10th tick.
        if (tickCount % 10 != 0) {
            return;
        }
        ConstellationDart d = ConstellationDart.get();
        // Without a ConstellationDart instance the frog fades as if day had come.
        if (d == null || !d.isNight(level)) {
            fade(level);
            return;
        }
        // Checked only on 10-tick multiples, so the twinkle appears every 20 ticks.
        if (tickCount % 20 == 0) {
            level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(),
                    getX(), getY() + getBbHeight() * 0.6, getZ(), 1, 0.5, 0.3, 0.5, 0.0);
        }
    }

    /** The gentle starry goodbye: riders drift down slowly, stardust puff + soft chime, the little star dissolving. */
    public void fade(ServerLevel level) {
        // Riders get 100 ticks of slow falling before ejection, so they drift down from where the
        // frog stood.
        for (Entity p : getPassengers()) {
            if (p instanceof LivingEntity l) {
                l.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 100, 0));
            }
        }
        ejectPassengers();
        level.sendParticles(AbsurdTerrain.STARDUST.get(), getX(), getY() + 0.5, getZ(),
                36, 0.6, 0.4, 0.6, 0.05);
        level.sendParticles(AbsurdTerrain.STAR_TWINKLE_PARTICLE.get(), getX(), getY() + 0.6,
                getZ(), 10, 0.5, 0.3, 0.5, 0.05);
        level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.STAR_FADE.get(),
                SoundSource.NEUTRAL, 1.0F, 0.9F);
        // discard() removes the frog for good; nothing in tick runs after fade returns.
        discard();
    }

    /** Pose flag (LONG_JUMPING) → client jump animation; croak pose → croak animation. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        // Only pose changes matter here: LONG_JUMPING and CROAKING each start their animation, and
        // any other pose stops it.
        if (DATA_POSE.equals(accessor)) {
            Pose pose = getPose();
            if (pose == Pose.LONG_JUMPING) {
                jumpAnimationState.start(tickCount);
            } else {
                jumpAnimationState.stop();
            }
            if (pose == Pose.CROAKING) {
                croakAnimationState.start(tickCount);
            } else {
                croakAnimationState.stop();
            }
        }
        super.onSyncedDataUpdated(accessor);
    }

    /** Keeps the leg cycle out of the way of the jump pose. */
    @Override
    protected void updateWalkAnimation(float distance) {
        // During the jump animation the leg cycle targets 0; otherwise distance × 25 is capped at
        // 1, so moving 0.02 per tick gives 0.5.
        float target = jumpAnimationState.isStarted() ? 0.0F : Math.min(distance * 25.0F, 1.0F);
        walkAnimation.update(target, 0.4F, 1.0F);
    }

    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        // Returning null turns off the timed ambient sound; tick plays the croak sound itself.
        return null; // ambient is croak-driven, not the stock timed gurgle
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.FROG_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.FROG_DEATH;
    }

    /** Walks the frog to its owner when beyond 6 blocks; teleports fallback beyond 24. */
    static final class StayNearOwnerGoal extends Goal {
        private final StarFrog frog;
        /**
         * Countdown between path recalculations; it starts at 0, so the goal paths on its first
         * tick.
         */
        private int repath;

        StayNearOwnerGoal(StarFrog frog) {
            this.frog = frog;
            // Claims only MOVE, so look goals can run at the same time.
            setFlags(EnumSet.of(Flag.MOVE));
        }

        private @Nullable Player owner() {
            // Null when the frog has no owner id or that player is not in this level.
            return frog.ownerId() == null ? null : frog.level().getPlayerByUUID(frog.ownerId());
        }

        @Override
        public boolean canUse() {
            Player o = owner();
            // Starts only when unridden and the living, non-spectator owner is more than 6 blocks
            // away (36 = 6²).
            return !frog.isVehicle() && o != null && o.isAlive() && !o.isSpectator()
                    && frog.distanceToSqr(o) > 36.0;
        }

        @Override
        public boolean canContinueToUse() {
            Player o = owner();
            // Continues until within 3 blocks (9 = 3²), so it does not flicker at the 6-block
            // start threshold. The spectator check is not repeated here.
            return !frog.isVehicle() && o != null && o.isAlive() && frog.distanceToSqr(o) > 9.0;
        }

        @Override
        public void tick() {
            Player o = owner();
            if (o == null) return;
            frog.getLookControl().setLookAt(o, 10.0F, frog.getMaxHeadXRot());
            // Beyond 24 blocks, and only while the owner stands on the ground, it tries a spot 2
            // blocks behind the owner (yaw + 180). It teleports only if the frog's box fits there;
            // otherwise it falls through to pathing.
            if (frog.distanceToSqr(o) > 24 * 24 && o.onGround()) {
                Vec3 at = o.position().add(TerrainUtil.yawDir(o.getYRot() + 180f).scale(2.0));
                if (frog.level().noCollision(frog,
                        frog.getDimensions(frog.getPose()).makeBoundingBox(at.x, o.getY(), at.z))) {
                    frog.snapTo(at.x, o.getY(), at.z, frog.getYRot(), frog.getXRot());
                    frog.getNavigation().stop();
                    return;
                }
            }
            // The path to the owner is recalculated every 10 ticks at 1.2× speed.
            if (--repath <= 0) {
                repath = 10;
                frog.getNavigation().moveTo(o, 1.2);
            }
        }

        @Override
        public void stop() {
            // Stops the last path so the frog does not keep walking after the goal ends.
            frog.getNavigation().stop();
        }
    }

    public float leapCharge() { return pendingLeap; }

    public boolean isLeaping() { return leaping; }

    /**
     * Limits a leap charge to 0..1; leap() uses it before scaling lift and range.
     */
    static float clampCharge(float c) { return Mth.clamp(c, 0.0F, 1.0F); }
}
