// Stand-in for Minecraft's Mob: only what this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl<?> moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private boolean canPickUpLoot;
    private Entity leashHolder;
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;
    private int ambientSoundTime;
    private final DropChances dropChances = new DropChances();
    private boolean flier;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl<>(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide()) {
            registerGoals();
        }
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    /** Sets a freshly spawned mob up: a follow-range spread and, now and then, the left hand. */
    public SpawnGroupData finalizeSpawn(ServerLevel level, net.minecraft.world.DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData groupData) {
        net.minecraft.world.entity.ai.attributes.AttributeInstance range = getAttribute(Attributes.FOLLOW_RANGE);
        if (range != null && !range.hasModifier(RANDOM_SPAWN_BONUS_ID)) {
            range.addPermanentModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(RANDOM_SPAWN_BONUS_ID,
                random.nextFloat() * 0.11 - 0.055, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
        setLeftHanded(random.nextFloat() < 0.05F);
        return groupData;
    }

    private static final net.minecraft.resources.Identifier RANDOM_SPAWN_BONUS_ID = net.minecraft.resources.Identifier.withDefaultNamespace("random_spawn_bonus");

    protected void registerGoals() {
    }

    /** Takes the goals the filter accepts out of both selectors. */
    public void removeAllGoals(java.util.function.Predicate<net.minecraft.world.entity.ai.goal.Goal> filter) {
        goalSelector.removeAllGoals(filter);
        targetSelector.removeAllGoals(filter);
    }

    protected PathNavigation createNavigation(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /** Makes this mob a flier (its constructor calls this): it steers with these, and its travel is flight. */
    protected void flies(MoveControl<?> moveControl, PathNavigation navigation) {
        this.moveControl = moveControl;
        this.navigation = navigation;
        this.flier = true;
    }

    /** A flier's travel is travelFlying, which has no gravity; the others walk (or fall). */
    @Override
    public void travel(Vec3 input) {
        if (flier) {
            travelFlying(input, 0.02F, 0.02F, 0.02F);
        } else {
            super.travel(input);
        }
    }

    public GoalSelector getGoalSelector() {
        return goalSelector;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    public MoveControl<?> getMoveControl() {
        return moveControl;
    }

    public JumpControl getJumpControl() {
        return jumpControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = asValidTarget(target);
    }

    /** The target, or null when it is gone or may not be attacked. */
    protected LivingEntity asValidTarget(LivingEntity target) {
        return target != null && target.isAlive() && canAttack(target) ? target : null;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        double reach = getBbWidth() * 0.5 + 0.828;
        AABB box = getBoundingBox().inflate(reach, 0.0, reach);
        return box.intersects(target.getBoundingBox());
    }

    /**
     * Only the shared level and a 128-block distance are checked here; Minecraft's version also
     * casts a ray and returns false when a block stands between the two entities.
     */
    public boolean hasLineOfSight(Entity target) {
        return target.level() == level() && distanceToSqr(target) < 128.0 * 128.0;
    }

    public void setZza(float zza) {
        this.zza = zza;
    }

    public boolean isNoAi() {
        return noAi;
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    private boolean leftHanded;

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    @Override
    public HumanoidArm getMainArm() {
        return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean removeWhenFarAway(double distSqr) {
        return true;
    }

    public boolean canPickUpLoot() {
        return canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public DropChances getDropChances() {
        return dropChances;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.set(slot, chance);
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    /**
     * The broadcast flag is ignored in this stub; in Minecraft a true value sends the new leash
     * link to clients.
     */
    public void setLeashedTo(Entity holder, boolean broadcast) {
        this.leashHolder = holder;
    }

    public void dropLeash() {
        this.leashHolder = null;
    }

    public boolean canBeLeashed() {
        return !isLeashed();
    }

    /** Ties the mob to the area within the radius of the position. */
    public void setHomeTo(BlockPos pos, int radius) {
        this.homePosition = pos;
        this.homeRadius = radius;
    }

    /** Forgets the area the mob was tied to. */
    public void clearHome() {
        this.homeRadius = -1;
    }

    public void setPermanentlyInvulnerable(boolean invulnerable) {
        setInvulnerable(invulnerable);
    }

    public Optional<ResourceKey<LootTable>> getLootTable() {
        return getType().getDefaultLootTable();
    }

    protected int xpReward;
    private boolean skipDropExperience;

    /** This mob's death gives no experience. */
    public void skipDropExperience() {
        this.skipDropExperience = true;
    }

    @Override
    public boolean shouldDropExperience() {
        return !skipDropExperience && super.shouldDropExperience();
    }

    @Override
    protected int getBaseExperienceReward(ServerLevel level) {
        return xpReward;
    }

    public void ate() {
    }

    public int getMaxHeadXRot() {
        return 40;
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    /**
     * Minecraft's Mob returns null here, so a mob that names no ambient sound stays silent; this
     * stub gives every mob a voice sound instead.
     */
    protected SoundEvent getAmbientSound() {
        return voice("ambient");
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        return isAlive() ? mobInteract(player, hand) : InteractionResult.PASS;
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hurt = super.doHurtTarget(level, target);
        if (hurt) {
            playAttackSound();
        }
        return hurt;
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    /**
     * Minecraft ticks the sensing at the start of this step and leaves brain ticking to
     * subclasses; this stub ticks the brain and never ticks the sensing.
     */
    protected void serverAiStep() {
        getBrain().tick();
        if (level() instanceof ServerLevel sl) {
            targetSelector.tick();
            goalSelector.tick();
            navigation.tick();
            customServerAiStep(sl);
            moveControl.tick();
            lookControl.tick();
            jumpControl.tick();
        }
    }

    @Override
    public void aiStep() {
        if (!noAi && !isDeadOrDying()) {
            serverAiStep();
        }
        super.aiStep();
    }

    /** Now and then, more likely the longer it has been quiet, the mob makes its ambient sound. */
    @Override
    public void baseTick() {
        super.baseTick();
        if (isAlive() && random.nextInt(1000) < ambientSoundTime++) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("NoAI", noAi);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        output.putBoolean("LeftHanded", leftHanded);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        noAi = input.getBooleanOr("NoAI", false);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
        leftHanded = input.getBooleanOr("LeftHanded", false);
    }
}
