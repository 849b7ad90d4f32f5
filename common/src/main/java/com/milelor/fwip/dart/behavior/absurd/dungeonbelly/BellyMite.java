package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A belly mite: a small biter that squeezes out of a {@link BellyPoreBlock} and goes for the
 * swallowed players. It belongs to one dungeon {@link #cell} and lives only there: outside its
 * stomach it pops, and it refuses to be moved to another world.
 */
public class BellyMite extends Monster {

    private static final EntityDataAccessor<Integer> EMERGE =
            SynchedEntityData.defineId(BellyMite.class, EntityDataSerializers.INT);

    /** Ticks a mite takes to squeeze out of its pore; the renderer eases it in over these. */
    public static final int EMERGE_TICKS = 12;

    /** The dungeon cell this mite belongs to; -1 for none. */
    public int cell = -1;

    public BellyMite(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Defaults; {@link BellyDungeons} sets health, attack and speed from the dart's config. */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 6.0D)
                .add(Attributes.ATTACK_DAMAGE, 2.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.35D)
                .add(Attributes.FOLLOW_RANGE, 24.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(EMERGE, 0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new EmergeGoal());
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2D, true));
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new HuntGoal());
    }

    /** Ticks left until the mite is fully out of its pore; 0 once out. */
    public int emergeTicks() {
        return entityData.get(EMERGE);
    }

    /** Starts squeezing out of a pore: still and growing for {@link #EMERGE_TICKS} ticks. */
    public void startEmerging() {
        entityData.set(EMERGE, EMERGE_TICKS);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel sl)) return;
        int left = emergeTicks();
        if (left > 0) entityData.set(EMERGE, left - 1);
        // Once a second: a mite that is not in its own live stomach pops.
        if (tickCount % 20 == 0 && isAlive() && !BellyDungeons.miteBelongs(sl, this)) {
            BellyDungeons.popMite(sl, this);
        }
    }

    /** A mite never leaves its dungeon's world. */
    @Override
    public @Nullable Entity teleport(TeleportTransition transition) {
        if (transition.newLevel() != level()) return null;
        return super.teleport(transition);
    }

    @Override
    public boolean canTeleport(Level from, Level to) {
        return from == to;
    }

    /** The experience a mite is worth is the dart's {@code miteXp}. */
    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return DungeonBellyDart.get().miteXp();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return BellySounds.MITE_AMBIENT.get();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return BellySounds.MITE_HURT.get();
    }

    @Override
    protected SoundEvent getDeathSound() {
        return BellySounds.MITE_DEATH.get();
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(BellySounds.MITE_STEP.get(), 0.15F, 1.0F);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("cell", cell);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        cell = input.getIntOr("cell", -1);
    }

    /** Holds the mite still while it squeezes out. */
    private final class EmergeGoal extends Goal {
        EmergeGoal() {
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
        }

        @Override
        public boolean canUse() {
            return emergeTicks() > 0;
        }

        @Override
        public void start() {
            getNavigation().stop();
        }
    }

    /** Goes for the nearest player in survival within its follow range, once out. */
    private final class HuntGoal extends Goal {
        @Override
        public boolean canUse() {
            if (emergeTicks() > 0 || getTarget() != null) return false;
            Player p = level().getNearestPlayer(getX(), getY(), getZ(),
                    getAttributeValue(Attributes.FOLLOW_RANGE), true);
            if (p == null) return false;
            setTarget(p);
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            return false;
        }
    }
}
