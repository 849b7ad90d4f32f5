package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A straw copy of the shooter. Copies the shooter's profile and gear, stands still, lures nearby hostiles, and pops when it
 * dies or its lifetime runs out.
 *
 * <p>Only <em>hostiles</em> ({@link Enemy}) are lured. Idle ones are drawn to the decoy, and ones targeting the decoy's
 * owner are drawn off the owner. Behavior tuning (lure toggles, interval, range, pop sound) comes from {@link DecoyDart}. See
 * {@link TemporaryMob} for the lifecycle and {@link #lure} for the lure policy.
 */
public class DecoyEntity extends TemporaryMob {

    // --- cosmetic mirror of the shooter ---
    private static final EntityDataAccessor<ResolvableProfile> DATA_PROFILE =
            SynchedEntityData.defineId(DecoyEntity.class, EntityDataSerializers.RESOLVABLE_PROFILE);
    private static final EntityDataAccessor<Byte> DATA_PARTS =
            SynchedEntityData.defineId(DecoyEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<HumanoidArm> DATA_ARM =
            SynchedEntityData.defineId(DecoyEntity.class, EntityDataSerializers.HUMANOID_ARM);
    private static final byte ALL_PARTS = (byte) 0b01111111; // every player skin layer shown
    private boolean popped;

    public DecoyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        for (EquipmentSlot s : EquipmentSlot.values()) setDropChance(s, 0f); // decoy drops nothing
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 4.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)    // can't be shoved anywhere
                .add(Attributes.FOLLOW_RANGE, 16.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PROFILE, ResolvableProfile.Static.EMPTY);
        builder.define(DATA_PARTS, ALL_PARTS);
        builder.define(DATA_ARM, HumanoidArm.RIGHT);
    }

    @Override
    protected void registerGoals() {
        // A lower number means higher priority, so watching players wins over random looking.
        goalSelector.addGoal(1, new LookAtPlayerGoal(this, Player.class, 8.0F, 0.2F));
        goalSelector.addGoal(2, new RandomLookAroundGoal(this));
        // No target goals: the decoy only looks around and draws hostiles through its lure.
    }

    /**
     * Copy the shooter's game profile (drives the player-skin render), name and gear, and set the decoy's health.
     */
    public void copyFrom(@Nullable LivingEntity shooter, double health) {
        copyFrom(shooter, health, /* full */ true);
    }

    /**
     * Mirror the shooter (profile, name, gear, hand) and set the decoy's health.
     *
     * @param full {@code true} also copies every gear slot of the shooter. {@code false} copies the body and name only and
     *     reproduces no gear.
     */
    public void copyFrom(@Nullable LivingEntity shooter, double health, boolean full) {
        // The maximum is raised before setHealth because setHealth clamps to the current maximum.
        // Asking for 10 health while the maximum is still 4 would leave the decoy at 4. Health is
        // set even when the shooter is null.
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);
        if (max != null) max.setBaseValue(health);
        setHealth((float) health);
        // A null shooter leaves no owner, so the draw-off branch of lure can never fire for this
        // decoy. Profile, parts and arm keep their defaults.
        if (shooter == null) return;
        setOwner(shooter.getUUID());

        if (shooter instanceof Player player) {
            // Player shooter: copy the skin profile, shown skin layers, main arm and a visible nameplate.
            entityData.set(DATA_PROFILE, ResolvableProfile.createResolved(player.getGameProfile()));
            byte parts = 0;
            // Each shown layer ORs its mask into the byte. If only two layers are shown, only
            // those two bits are set.
            for (PlayerModelPart part : PlayerModelPart.values()) if (player.isModelPartShown(part)) parts |= (byte) part.getMask();
            entityData.set(DATA_PARTS, parts);
            entityData.set(DATA_ARM, player.getMainArm());
            setCustomName(player.getDisplayName());
            setCustomNameVisible(true);
        } else {
            // Non-player shooter: copy the name only.
            setCustomName(shooter.getDisplayName());
        }
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND}) {
            // When full is false this breaks on the first slot, so no slot is written and any gear
            // the decoy already holds stays.
            if (!full) break; // no gear copied
            ItemStack s = shooter.getItemBySlot(slot);
            setItemSlot(slot, s.isEmpty() ? ItemStack.EMPTY : s.copy());
            setDropChance(slot, 0f);
        }
        // This reads DATA_ARM, so a non-player shooter leaves the decoy right-handed unless the
        // arm was set earlier.
        setLeftHanded(getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT);
    }

    public ResolvableProfile profile() { return entityData.get(DATA_PROFILE); }
    /**
     * A part counts as shown only when every bit of its mask is set.
     */
    public boolean isModelPartShown(PlayerModelPart part) { return (entityData.get(DATA_PARTS) & part.getMask()) == part.getMask(); }
    public HumanoidArm getMainArm() { return entityData.get(DATA_ARM); }
    public java.util.@Nullable UUID ownerUuid() { return ownerId(); }

    @Override
    public void tick() {
        super.tick();

        // Only the server lures and tracks. Once popped, a decoy that is still ticking stays
        // inert.
        if (!(level() instanceof ServerLevel level) || popped) return;
        DecoyDart behavior = DartBehaviors.get(DartTypes.DECOY) instanceof DecoyDart d ? d : null;
        if (behavior != null) DecoyDart.track(this);

        // Scan for enemies only every lureInterval ticks.
        if (behavior == null || tickCount % Math.max(1, behavior.lureInterval()) != 0) return; // dart inactive, or between scans
        lure(level, behavior.lureRange());
    }

    /**
     * Lure rule, split by each hostile's <em>current target</em> and the knobs: an <em>idle</em> hostile (no target) is
     * lured to the decoy if {@code luresIdle}; one targeting the decoy's owner is drawn off if {@code drawsOff}. Hostiles
     * targeting anything else are left alone. Only {@link net.minecraft.world.entity.monster.Enemy} mobs are lured.
     */
    void lure(ServerLevel level, double range) {
        java.util.UUID owner = ownerId();
        DecoyDart b = DartBehaviors.get(DartTypes.DECOY) instanceof DecoyDart d ? d : null;
        // Without a DecoyDart behavior, both lure modes default to on.
        boolean idle = b == null || b.luresIdle(), off = b == null || b.drawsOff();
        if (!idle && !off) return;
        for (Mob m : level.getEntitiesOfClass(Mob.class, getBoundingBox().inflate(range),
                mob -> mob.isAlive() && mob instanceof net.minecraft.world.entity.monster.Enemy)) {
            if (m.distanceToSqr(this) > range * range) continue; // the AABB is a cube; keep it a sphere
            LivingEntity target = MindAi.currentTarget(m);
            // A hostile already on the decoy is skipped, so its target is not reset on every scan.
            if (target == this) continue;
            boolean hasTarget = target != null;
            // A hostile with a target is drawn off only when off is set and that target is the
            // owner. A hostile with no target is lured only when idle is set.
            if (hasTarget ? off && owner != null && owner.equals(target.getUUID()) : idle) {
                MindAi.setTarget(m, this);
            }
        }
    }

    // --- inert: no armour or magic absorption, never pushed, never leashed, never knocked back ---
    @Override protected float getDamageAfterArmorAbsorb(DamageSource s, float d) { return d; }
    @Override protected float getDamageAfterMagicAbsorb(DamageSource s, float d) { return d; }
    @Override public boolean isPushable() { return false; }
    @Override public void push(Entity e) { }
    @Override protected void doPush(Entity e) { }
    @Override public boolean canBeLeashed() { return false; }
    @Override public void knockback(double s, double x, double z, net.minecraft.world.damagesource.DamageSource source, float damage) { /* immovable */ }
    @Override protected @Nullable SoundEvent getHurtSound(DamageSource s) { return SoundEvents.GRASS_HIT; }
    @Override protected @Nullable SoundEvent getDeathSound() { return null; }

    // On death the decoy pops once and is removed instead of playing the usual death animation.
    @Override
    protected void tickDeath() {
        // tickDeath runs every tick while dead. The popped flag keeps the pop to once, and
        // removing right away skips the vanilla death animation. On the client nothing happens
        // here.
        if (level() instanceof ServerLevel level && !popped) {
            pop(level);
            remove(RemovalReason.KILLED);
        }
    }

    // Lifetime over: pop and discard.
    @Override
    protected void expire() {
        // Particles and sound only come from the server side, but both sides discard.
        if (level() instanceof ServerLevel level) pop(level);
        discard();
    }

    private void pop(ServerLevel level) {
        popped = true;
        // remove also untracks, so on the death path untrack runs twice and has to tolerate a
        // second call.
        DecoyDart.untrack(this); // free its registry slot before it discards
        // Particles start at mid-height of the bounding box.
        double cy = getY() + getBbHeight() * 0.5;
        level.sendParticles(DecoyDart.STRAW.get(), getX(), cy, getZ(), 18, 0.25, 0.45, 0.25, 0.06);
        level.sendParticles(DecoyDart.FEATHER.get(), getX(), cy + 0.3, getZ(), 8, 0.3, 0.3, 0.3, 0.03);
        // The sound plays when the behavior is missing, or when it allows the pop sound.
        if (!(DartBehaviors.get(DartTypes.DECOY) instanceof DecoyDart db) || db.popSound()) {
            // The pitch is spread between 0.9 and 1.1.
            level.playSound(null, getX(), getY(), getZ(), FwipSounds.DECOY_POP.get(), SoundSource.NEUTRAL, 1f, 0.9f + FwipRandom.get(level).nextFloat() * 0.2f);
        }
    }

    /** Free the registry slot whenever the decoy is removed, not just on the pop path. */
    @Override
    public void remove(RemovalReason reason) {
        DecoyDart.untrack(this);
        super.remove(reason);
    }

    // --- persistence ---
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("fwip_profile", ResolvableProfile.CODEC, profile());
        output.putByte("fwip_parts", entityData.get(DATA_PARTS));
        output.store("fwip_arm", HumanoidArm.CODEC, getMainArm());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("fwip_profile", ResolvableProfile.CODEC).ifPresent(p -> entityData.set(DATA_PROFILE, p));
        // Older saves without these keys fall back to all layers shown and a right main arm. A
        // missing profile keeps the EMPTY default.
        entityData.set(DATA_PARTS, input.getByteOr("fwip_parts", ALL_PARTS));
        entityData.set(DATA_ARM, input.read("fwip_arm", HumanoidArm.CODEC).orElse(HumanoidArm.RIGHT));
    }
}
