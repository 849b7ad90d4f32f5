/*
 * Turns a landed dart into a small mob that waits on the surface, sprouts, then crawls after
 * living targets, leaps at them and delivers a dart hit. plant creates and places it, stores the
 * stuck rotation and offset in synced data, and applies config health and speed. On the server,
 * tick runs a phase machine STUCK → SPROUT → CRAWL ⇄ LEAP; on the client it only tracks phase age
 * and a smoothed climb value for rendering. HuntGoal picks prey and calls leap, tickLeap calls
 * strike on contact, and strike or giveUp consume the mob; the struck flag stops die from dropping
 * a second item afterwards.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.EnumSet;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WallClimberNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

public class SkitterDartEntity extends TemporaryMob {
    /**
     * Phase ids are compared by number elsewhere (phase() >= CRAWL, phase() < CRAWL), so CRAWL and
     * LEAP must stay the two highest values.
     */
    public static final byte STUCK = 0;
    public static final byte SPROUT = 1;
    public static final byte CRAWL = 2;
    public static final byte LEAP = 3;

    /**
     * Half the box width and its height, passed to SkitterDart.freeOffset and used for the ceiling
     * fallback position in plant.
     */
    private static final float HALF_WIDTH = 0.175f;
    private static final float HEIGHT = 0.20f;

    private static final EntityDataAccessor<Byte> DATA_PHASE = SynchedEntityData.defineId(SkitterDartEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_STUCK_YAW = SynchedEntityData.defineId(SkitterDartEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_STUCK_PITCH = SynchedEntityData.defineId(SkitterDartEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Vector from the entity's position to the surface point it was planted on, set in plant as
     * surface minus position.
     */
    private static final EntityDataAccessor<Vector3fc> DATA_STUCK_OFFSET = SynchedEntityData.defineId(SkitterDartEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> DATA_BARBED = SynchedEntityData.defineId(SkitterDartEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirrors horizontalCollision on every crawl or leap tick; it drives onClimbable on both sides
     * and the client climb blend.
     */
    private static final EntityDataAccessor<Boolean> DATA_CLIMBING = SynchedEntityData.defineId(SkitterDartEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * phaseTicks is reset by setPhase, while crawlTicks keeps counting across CRAWL and LEAP and
     * is only compared against the giveUp limit.
     */
    private int phaseTicks;
    private int crawlTicks;
    private ItemStack stack = ItemStack.EMPTY;
    private boolean dropsItem = true;
    /**
     * Set once the dart has been used up or dropped, so die does not spawn the item again.
     */
    private boolean struck;
    private @Nullable LivingEntity prey;
    /**
     * Shared by HuntGoal.canUse and HuntGoal.tick; each call counts it down, so findPrey runs
     * about once per 10 calls.
     */
    private int scanCooldown;

    /**
     * Client-only values: clientPhaseAge counts ticks since the client last saw the phase change,
     * and clientClimb/clientClimbO are the current and previous climb blend values for
     * interpolation.
     */
    public int clientPhaseAge;
    private byte clientLastPhase = -1;
    public float clientClimb;
    public float clientClimbO;

    public SkitterDartEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Without gravity a dart planted on a wall or ceiling stays there until the crawl phase
        // turns gravity back on.
        setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /**
     * Plants a stuck skitter at the hit surface, stat-tuned per config, owner recorded.
     * Returns null if it cannot fit there.
     */
    static @Nullable SkitterDartEntity plant(ServerLevel level, Vec3 surface, Direction face, Vec3 dir,
                                             ItemStack stack, @Nullable Entity shooter, boolean dropsItem) {
        SkitterDartEntity e = SkitterDart.ENTITY.get().create(level, EntitySpawnReason.TRIGGERED);
        if (e == null) return null;

        // First tries the surface point moved by freeOffset for this face; shrinking the box by
        // 0.01 lets it touch neighbouring blocks without counting as a collision.
        Vec3 free = surface.add(SkitterDart.freeOffset(face, HALF_WIDTH, HEIGHT));
        e.setPos(free);
        if (!level.noCollision(e, e.getBoundingBox().deflate(0.01))) {
            // fall back to a spot right at the surface
            e.setPos(surface.add(0, face == Direction.DOWN ? -(HEIGHT + 0.02) : 0.02, 0));
            // If neither spot is free the entity is never added to the level and the caller gets
            // null.
            if (!level.noCollision(e, e.getBoundingBox().deflate(0.01))) return null;
        }

        // world heading (yaw 0 = +Z) -> stuck rotation
        float yaw = (float) (Math.atan2(dir.x, dir.z) * 180 / Math.PI);
        // Pitch is the elevation of the shot, for example dir (0,-1,0) gives atan2(-1, 0) = -90
        // degrees, and dir (1,0,0) gives yaw 90.
        float pitch = (float) (Math.atan2(dir.y, dir.horizontalDistance()) * 180 / Math.PI);
        e.entityData.set(DATA_STUCK_YAW, yaw);
        e.entityData.set(DATA_STUCK_PITCH, pitch);
        // Offset from the final entity position back to the hit point; with the fallback on an
        // upward face it is (0, -0.02, 0).
        Vec3 off = surface.subtract(e.position());
        e.entityData.set(DATA_STUCK_OFFSET, new Vector3f((float) off.x, (float) off.y, (float) off.z));
        e.entityData.set(DATA_BARBED, DartItem.isBarbed(stack));

        // wall darts face along the wall's direction; floor/ceiling darts follow the shot heading
        float bodyYaw = face.getAxis().isHorizontal() ? face.toYRot() : -yaw;
        e.setYRot(bodyYaw);
        e.setYBodyRot(bodyYaw);
        e.setYHeadRot(bodyYaw);

        // The entity keeps its own one-item copy, which spawnItem later drops.
        e.stack = stack.copyWithCount(1);
        e.dropsItem = dropsItem;
        e.setOwner(shooter != null ? shooter.getUUID() : null);

        SkitterDart cfg = SkitterDart.get();
        AttributeInstance hp = e.getAttribute(Attributes.MAX_HEALTH);
        // Health is clamped to at least 0.5 so a zero or negative config value cannot spawn a dead
        // mob; the max is raised first because setHealth is capped by max health.
        if (hp != null) hp.setBaseValue(Math.max(0.5, cfg.health.d()));
        e.setHealth((float) Math.max(0.5, cfg.health.d()));
        AttributeInstance sp = e.getAttribute(Attributes.MOVEMENT_SPEED);
        if (sp != null) sp.setBaseValue(cfg.speed.d());

        // Added to the level only after all synced data and stats are set, so clients see the
        // finished state.
        level.addFreshEntity(e);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, STUCK);
        builder.define(DATA_STUCK_YAW, 0f);
        builder.define(DATA_STUCK_PITCH, 0f);
        builder.define(DATA_STUCK_OFFSET, new Vector3f());
        builder.define(DATA_BARBED, false);
        builder.define(DATA_CLIMBING, false);
    }

    public byte phase() {
        return entityData.get(DATA_PHASE);
    }

    /**
     * Every timer in tick counts from the last setPhase call, because this resets phaseTicks.
     */
    private void setPhase(byte p) {
        entityData.set(DATA_PHASE, p);
        phaseTicks = 0;
    }

    public float stuckYaw() {
        return entityData.get(DATA_STUCK_YAW);
    }

    public float stuckPitch() {
        return entityData.get(DATA_STUCK_PITCH);
    }

    public Vector3fc stuckOffset() {
        return entityData.get(DATA_STUCK_OFFSET);
    }

    public boolean isBarbed() {
        return entityData.get(DATA_BARBED);
    }

    public boolean isClimbing() {
        return entityData.get(DATA_CLIMBING);
    }

    public ItemStack dartStack() {
        return stack;
    }

    public int crawlTicks() {
        return crawlTicks;
    }

    public @Nullable LivingEntity prey() {
        return prey;
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Wall-climber navigation lets paths run up walls, which works together with onClimbable
        // below.
        return new WallClimberNavigation(this, level);
    }

    @Override
    public boolean onClimbable() {
        // Reporting the synced flag as climbable gives the mob ladder-like movement while it
        // pushes against a wall.
        return isClimbing();
    }

    @Override
    protected void registerGoals() {
        // The hunt goal outranks strolling and looking around, and those two only run in CRAWL, so
        // a leaping skitter does not wander.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new HuntGoal());
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6) {
            @Override
            public boolean canUse() {
                return SkitterDartEntity.this.phase() == CRAWL && super.canUse();
            }
        });
        goalSelector.addGoal(6, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return SkitterDartEntity.this.phase() == CRAWL && super.canUse();
            }
        });
    }

    @Override
    public boolean isPushable() {
        // Stuck and sprouting skitters cannot be pushed; crawling and leaping ones can.
        return phase() >= CRAWL && super.isPushable();
    }

    @Override
    public boolean isPushedByFluid() {
        return phase() >= CRAWL;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // immune to suffocation and fall damage
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypeTags.IS_FALL)) return false;
        // All other damage goes through the normal path, so with 1 health most hits kill it and
        // die drops the dart.
        return super.hurtServer(level, source, damage);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            byte p = phase();
            if (p != clientLastPhase) {
                clientLastPhase = p;
                clientPhaseAge = 0;
            } else {
                clientPhaseAge++;
            }
            clientClimbO = clientClimb;
            // The target is 1 only while climbing in CRAWL or LEAP; each tick closes a quarter of
            // the gap, so from 0 it goes 0.25, 0.4375, 0.578.
            float target = isClimbing() && p >= CRAWL ? 1f : 0f;
            clientClimb += (target - clientClimb) * 0.25f;
            return;
        }
        // A dead or removed skitter does no phase work.
        if (!isAlive() || !(level() instanceof ServerLevel level)) return;

        SkitterDart cfg = SkitterDart.get();
        // Incremented before the switch, so the first tick after a phase change sees phaseTicks =
        // 1.
        phaseTicks++;
        switch (phase()) {
            case STUCK -> {
                // held in place until it sprouts
                setDeltaMovement(Vec3.ZERO);
                // With a sproutDelay of 0 or less the dart sprouts on its first server tick.
                if (phaseTicks >= cfg.sproutDelay.i()) {
                    setPhase(SPROUT);
                    level.playSound(null, getX(), getY(), getZ(),
                            FwipSounds.SKITTER_CRAWL.get(), SoundSource.NEUTRAL, 0.7F, 1.25F);
                }
            }
            case SPROUT -> {
                setDeltaMovement(Vec3.ZERO);
                // Math.max keeps the sprout phase at least one tick long even if sproutTicks is 0
                // or negative.
                if (phaseTicks >= Math.max(1, cfg.sproutTicks.i())) {
                    setPhase(CRAWL);
                    setNoGravity(false);
                }
            }
            case CRAWL, LEAP -> {
                crawlTicks++;
                entityData.set(DATA_CLIMBING, horizontalCollision);
                // tickLeap may strike and discard the entity, which is why the steps below check
                // isAlive first.
                if (phase() == LEAP) tickLeap(level);
                // Plays a step sound every 7 ticks while moving faster than 0.01 blocks per tick
                // horizontally (the square root of 1.0E-4) and standing or climbing.
                if (isAlive() && tickCount % 7 == 0
                        && getDeltaMovement().horizontalDistanceSqr() > 1.0E-4
                        && (onGround() || isClimbing())) {
                    level.playSound(null, getX(), getY(), getZ(),
                            FwipSounds.SKITTER_CRAWL.get(), SoundSource.NEUTRAL, 0.25F,
                            1.5F + FwipRandom.get(level).nextFloat() * 0.3F);
                }
                // The limit counts all crawl and leap ticks together, so a skitter that keeps
                // missing still gives up in the end.
                if (isAlive() && crawlTicks >= cfg.giveUp.i()) giveUp(level);
            }
            default -> {}
        }
    }

    private void tickLeap(ServerLevel level) {
        LivingEntity t = prey;
        if (t != null && t.isAlive()
                && getBoundingBox().inflate(0.15).intersects(t.getBoundingBox())) {
            strike(level, t);
            return;
        }
        // landed or timed out: back to crawling
        if ((phaseTicks > 2 && onGround()) || phaseTicks > 30) {
            setPhase(CRAWL);
        }
    }

    /**
     * Builds a velocity toward the target's center; for a target 5 blocks away and 1 above, push =
     * min(0.9, 0.2 + 0.9) = 0.9 and up = 0.32 + 0.12 = 0.44; for 2 blocks away on the level, push
     * = 0.56 and up = 0.32.
     */
    void leap(LivingEntity t) {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 to = t.getBoundingBox().getCenter().subtract(position());
        Vec3 flat = new Vec3(to.x, 0, to.z);
        double h = flat.length();
        // A target straight above or below gives a purely vertical jump.
        Vec3 dir = h > 1.0E-4 ? flat.scale(1 / h) : Vec3.ZERO;
        double push = Math.min(0.9, 0.2 + h * 0.18);
        double up = 0.32 + Math.max(-0.1, Math.min(0.3, to.y * 0.12));
        setDeltaMovement(dir.x * push, up, dir.z * push);
        // Marks the velocity for syncing so clients see the jump at once.
        needsSync = true;
        prey = t;
        setPhase(LEAP);
        // Stops path following so navigation does not override the leap velocity.
        getNavigation().stop();
        level.playSound(null, getX(), getY(), getZ(),
                FwipSounds.SKITTER_LEAP.get(), SoundSource.NEUTRAL, 0.8F,
                1.1F + FwipRandom.get(level).nextFloat() * 0.3F);
    }

    private void strike(ServerLevel level, LivingEntity t) {
        SkitterDart cfg = SkitterDart.get();
        boolean barbed = DartItem.isBarbed(stack);
        // Damage is the configured strike damage plus the barbed bonus when the stack is barbed.
        float dmg = (float) (cfg.strikeDamage.d() + (barbed ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0.0));
        Vec3 dir = t.getBoundingBox().getCenter().subtract(position());
        // If the centers coincide, +Z is used as the hit direction.
        dir = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : new Vec3(0, 0, 1);

        // The dart counts as landed when the target's stuck dart list grows during applyDirect.
        int before = StuckDarts.list(t).size();
        Entity shooter = shooter(level);
        DartHits.applyDirect(level, DartTypes.SKITTER, t, shooter, barbed, dmg, dir);

        boolean landed = StuckDarts.list(t).size() > before;
        if (!landed && t.isDeadOrDying()) {
            // killed without the dart sticking: roll the death drop chance
            double chance = barbed ? CoreValues.Stuck.DEATH_DROP_CHANCE_BARBED.d()
                    : CoreValues.Stuck.DEATH_DROP_CHANCE.d();
            if (dropsItem && FwipRandom.get(level).nextDouble() < chance) spawnItem(level);
            // Marked landed even when the roll drops nothing, so a killed target always consumes
            // the skitter.
            landed = true;
        }

        if (landed) {
            struck = true;
            discard();
        } else {
            // On a miss it bounces back 0.3 away from the target and 0.2 up, then returns to
            // crawling and may hunt again.
            setDeltaMovement(dir.scale(-0.3).add(0, 0.2, 0));
            needsSync = true;
            setPhase(CRAWL);
        }
    }

    private void giveUp(ServerLevel level) {
        // Gives up with a puff and a hit sound, drops the dart if allowed, and is removed without
        // going through die.
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.1, getZ(), 3, 0.05, 0.02, 0.05, 0.01);
        level.playSound(null, getX(), getY(), getZ(),
                FwipSounds.DART_HIT_BLOCK.get(), SoundSource.NEUTRAL, 0.6F, 1.4F);
        if (dropsItem) spawnItem(level);
        struck = true;
        discard();
    }

    private void spawnItem(ServerLevel level) {
        // An empty stack drops nothing.
        if (stack.isEmpty()) return;
        // Drops a copy with the default pickup delay, a little above the entity.
        ItemEntity item = new ItemEntity(level, getX(), getY() + 0.05, getZ(), stack.copy());
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    @Override
    public void die(DamageSource source) {
        // Read before super.die, which sets dead, so the drop below happens only on the first
        // call.
        boolean first = !dead;
        super.die(source);
        // killed before striking: drop the dart once
        if (first && !struck && level() instanceof ServerLevel level && dropsItem) {
            struck = true;
            spawnItem(level);
        }
    }

    private @Nullable Entity shooter(ServerLevel level) {
        // Looks the owner up in this level first, then among online players, so a shooter in
        // another dimension is still found.
        if (owner == null) return null;
        Entity e = level.getEntity(owner);
        return e != null ? e : level.getServer().getPlayerList().getPlayer(owner);
    }

    // AI only runs once crawling
    @Override
    public boolean isNoAi() {
        // Stuck and sprouting skitters run no AI at all; the saved NoAI flag uses super.isNoAi
        // instead of this.
        return super.isNoAi() || phase() < CRAWL;
    }

    private final class HuntGoal extends Goal {
        HuntGoal() {
            // These flags make the hunt exclusive with the stroll and look goals while it runs.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            if (phase() != CRAWL) return false;
            // The scan overwrites prey, so prey becomes null when nothing is in range.
            if (--scanCooldown <= 0) {
                scanCooldown = 10;
                prey = findPrey();
            }
            return prey != null;
        }

        @Override
        public boolean canContinueToUse() {
            LivingEntity p = prey;
            // Hunting stops once the skitter leaps, since the phase is then LEAP, or when the prey
            // dies, changes level, or gets farther than 1.5 times the hunt range.
            return phase() == CRAWL && p != null && p.isAlive() && p.level() == level()
                    && p.distanceToSqr(SkitterDartEntity.this) <= sq(SkitterDart.get().huntRange.d() * 1.5);
        }

        @Override
        public void start() {
            scanCooldown = 0; // chase the acquired target at once
        }

        @Override
        public void tick() {
            LivingEntity p = prey;
            if (p == null) return;
            // Every 10 ticks it switches to a nearer target if one is found and renews the path;
            // between rescans it only turns to look.
            if (--scanCooldown <= 0) {
                scanCooldown = 10;
                LivingEntity nearer = findPrey();
                if (nearer != null) p = prey = nearer;
                getNavigation().moveTo(p, 1.0);
            }
            getLookControl().setLookAt(p, 30f, 30f);
            double reach = SkitterDart.get().leapRange.d();
            // Measures roughly to the target's edge: with a leap range of 3, a center distance of
            // 3.3 and a width of 0.6 gives 3.0, so it leaps.
            if (distanceTo(p) - p.getBbWidth() * 0.5 <= reach
                    && hasLineOfSight(p)
                    && (onGround() || isClimbing())) {
                leap(p);
            }
        }

        @Override
        public void stop() {
            getNavigation().stop();
        }
    }

    private @Nullable LivingEntity findPrey() {
        if (!(level() instanceof ServerLevel level)) return null;
        Entity shooter = shooter(level);
        // Searches around the box center within the hunt range, skipping itself and other
        // skitters; the shooter is passed to the candidate check.
        return Trap1Targets.nearest(level, LivingEntity.class, getBoundingBox().getCenter(),
                SkitterDart.get().huntRange.d(),
                e -> e != this && !(e instanceof SkitterDartEntity) && Trap1Targets.skitterCandidate(e, shooter));
    }

    private static double sq(double d) {
        return d * d;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Store the real flag, not the phase-based override, so a reload does not pin the AI off.
        output.putBoolean("NoAI", super.isNoAi());
        // Stored together with the synced values so a reloaded skitter resumes in the same phase
        // with the same timers.
        output.putByte("phase", phase());
        output.putInt("phase_ticks", phaseTicks);
        output.putInt("crawl_ticks", crawlTicks);
        output.putFloat("stuck_yaw", stuckYaw());
        output.putFloat("stuck_pitch", stuckPitch());
        Vector3fc o = stuckOffset();
        output.putFloat("stuck_dx", o.x());
        output.putFloat("stuck_dy", o.y());
        output.putFloat("stuck_dz", o.z());
        output.putBoolean("drops_item", dropsItem);
        // The stack is written only when non-empty, and reading falls back to EMPTY.
        if (!stack.isEmpty()) output.store("dart", ItemStack.CODEC, stack);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A missing phase loads as STUCK, so the skitter waits and sprouts again.
        entityData.set(DATA_PHASE, input.getByteOr("phase", STUCK));
        phaseTicks = input.getIntOr("phase_ticks", 0);
        crawlTicks = input.getIntOr("crawl_ticks", 0);
        entityData.set(DATA_STUCK_YAW, input.getFloatOr("stuck_yaw", 0f));
        entityData.set(DATA_STUCK_PITCH, input.getFloatOr("stuck_pitch", 0f));
        entityData.set(DATA_STUCK_OFFSET, new Vector3f(
                input.getFloatOr("stuck_dx", 0f),
                input.getFloatOr("stuck_dy", 0f),
                input.getFloatOr("stuck_dz", 0f)));
        dropsItem = input.getBooleanOr("drops_item", true);
        stack = input.read("dart", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // The barbed flag is not saved but taken again from the loaded stack.
        entityData.set(DATA_BARBED, DartItem.isBarbed(stack));
        // Gravity follows the loaded phase, as in plant and the SPROUT-to-CRAWL step.
        setNoGravity(phase() < CRAWL);
    }

    /** Skips straight to the crawl phase. */
    public void startCrawling() {
        // Resets phaseTicks but not crawlTicks, so time already spent crawling still counts toward
        // giving up.
        setPhase(CRAWL);
        setNoGravity(false);
    }

}
