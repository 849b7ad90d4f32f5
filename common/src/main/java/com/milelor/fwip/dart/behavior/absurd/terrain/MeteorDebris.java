/*
 * A short-lived falling fragment entity. The server calls setup before the first tick to seed the
 * block, scale, shooter and damage. Each tick then applies gravity, moves and drags the velocity
 * on both sides. The client damps sliding and runs the optional static hook, while the server
 * damages the first living entity in the fragment's path or bursts on landing, collision, fluid or
 * age. burst marks the fragment landed, sends particles and a sound, and discards it.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.registry.FwipDamageTypes;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoveSimulationType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A block-textured fragment thrown out by a meteor impact: it falls under gravity, damages the
 * first living entity it strikes, and bursts when it lands.
 */
public class MeteorDebris extends Entity implements TemporaryEntity {
    /**
     * Synced so the client renders the same block the server chose; defaults are set in
     * defineSynchedData.
     */
    private static final EntityDataAccessor<BlockState> BLOCK =
            SynchedEntityData.defineId(MeteorDebris.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<Float> SCALE =
            SynchedEntityData.defineId(MeteorDebris.class, EntityDataSerializers.FLOAT);

    /** Ticks before the fragment bursts on its own. */
    public static final int MAX_AGE = 120;

    /**
     * Client-side per-tick hook; {@code null} when nothing is bound, e.g. on a dedicated server.
     */
    public static @Nullable Consumer<MeteorDebris> clientTick;

    /**
     * Kept as a UUID and resolved through TerrainUtil.find only when a hit is being checked, so
     * the attacker is looked up at damage time.
     */
    @Nullable UUID shooter;
    float damage = 3.0F;
    /**
     * Passed to MeteorImpact.immune to decide which living entities may be struck.
     */
    boolean hitPlayers;

    /** Set once the fragment has burst, so it acts only once. */
    private boolean landed;

    public MeteorDebris(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLOCK, Blocks.COBBLESTONE.defaultBlockState());
        builder.define(SCALE, 0.6F);
    }

    /** Block the fragment is rendered as. */
    public BlockState blockState() {
        return entityData.get(BLOCK);
    }

    /** Size multiplier off a full-size block. */
    public float scale() {
        return entityData.get(SCALE);
    }

    /** Server-side seeding before the first tick of simulation. */
    void setup(BlockState state, float scale, @Nullable Entity shooter, float damage, boolean hitPlayers) {
        entityData.set(BLOCK, state);
        entityData.set(SCALE, scale);
        this.shooter = shooter == null ? null : shooter.getUUID();
        this.damage = damage;
        this.hitPlayers = hitPlayers;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05D;
    }

    @Override
    public MoveSimulationType getMoveSimulationType() {
        return MoveSimulationType.SERVER_AND_CLIENT;
    }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        // Captured before move, because collisions inside move can zero parts of the motion, and
        // the hit sweep needs the full step.
        Vec3 before = getDeltaMovement();
        move(MoverType.SELF, before);
        // Drag of 0.985 per tick: a horizontal speed of 1.0 falls to about 0.74 after 20 ticks.
        setDeltaMovement(getDeltaMovement().scale(0.985D));

        if (level().isClientSide()) {
            // Only the client damps here, keeping 30% of the horizontal speed and none of the
            // vertical, since the server discards the fragment when it lands.
            if (onGround() || horizontalCollision) {
                setDeltaMovement(getDeltaMovement().multiply(0.3D, 0.0D, 0.3D));
            }
            // Read into a local so the static field is checked and called as one value.
            Consumer<MeteorDebris> hook = clientTick;
            if (hook != null) {
                hook.accept(this);
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // Stops a burst fragment from hitting or bursting again.
        if (landed) {
            return;
        }

        // 0.04 is 0.2 squared, so only fragments moving faster than 0.2 blocks per tick can hurt.
        if (damage > 0.0F && before.lengthSqr() > 0.04D) {
            Entity by = TerrainUtil.find(level, shooter);
            // Stretches the moved box along the last step's motion and pads it by 0.1 so fast
            // fragments do not pass through targets.
            AABB box = getBoundingBox().expandTowards(before).inflate(0.1D);
            // The first entity the query returns is taken, not the nearest.
            LivingEntity l = level.getEntitiesOfClass(LivingEntity.class, box,
                            e -> e.isAlive() && !MeteorImpact.immune(e, hitPlayers))
                    .stream().findFirst().orElse(null);
            if (l != null) {
                DamageSource src = FwipDamageTypes.source(level, AbsurdTerrain.METEOR_DEBRIS_DAMAGE, this, by);
                l.hurtServer(level, src, damage);
                burst(level);
                return;
            }
        }

        // Bursts after MAX_AGE ticks even if it never touches anything.
        if (onGround() || horizontalCollision || verticalCollision || tickCount > MAX_AGE
                || isInWater() || isInLava()) {
            burst(level);
        }
    }

    /** Landing: block particles, smoke and a sound, then the fragment is removed. */
    private void burst(ServerLevel level) {
        landed = true;
        BlockState s = blockState();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                getX(), getY() + 0.2D, getZ(), 14, 0.25D, 0.15D, 0.25D, 0.12D);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.3D, getZ(),
                2, 0.2D, 0.1D, 0.2D, 0.01D);
        level.playSound(null, getX(), getY(), getZ(), AbsurdTerrain.DEBRIS_LAND.get(),
                SoundSource.BLOCKS, 0.9F, 0.8F + random.nextFloat() * 0.4F);
        discard();
    }

    @Override
    public int lifetime() {
        // Counts down toward the age burst in tick; it can go negative once tickCount passes
        // MAX_AGE.
        return MAX_AGE - tickCount;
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
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Distances arrive squared, so this is a 160-block render limit.
        return distance < 160.0D * 160.0D;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // A missing key leaves the fragment without a shooter.
        shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        if (shooter != null) {
            output.store("shooter", UUIDUtil.CODEC, shooter);
        }
    }
}
