/*
 * Defines a hallucinated mob that takes the size of another entity type and stalks one victim,
 * removing itself when that victim is no longer valid. The copied type travels as a registry-id
 * string in synced entity data, so clients resize in onSyncedDataUpdated, and copyType parses it
 * back with a zombie fallback. The victim is held as a UUID and resolved to a live entity through
 * victim(), which only succeeds on the server. The periodic check in tick and the StalkGoal both
 * use that lookup. The goal and the figment share swingCooldown. Both tick's check and expire
 * remove the figment through vanish.
 */
package com.milelor.fwip.dart.behavior.mind;

import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A figment that takes on the appearance and size of another entity type and stalks a single
 * victim. Only the victim can damage it (which just makes it flinch and get knocked back), it
 * cannot be collided with, pushed or picked, it is never saved to disk, and it vanishes once the
 * victim is gone, too far away or no longer hallucinating.
 */
public class FigmentEntity extends TemporaryMob {
    /**
     * Registry id of the mimicked type, for example "minecraft:zombie", synced so client hitboxes
     * match the server's.
     */
    private static final EntityDataAccessor<String> DATA_COPY =
            SynchedEntityData.defineId(FigmentEntity.class, EntityDataSerializers.STRING);

    private @Nullable UUID victim;
    /**
     * Goal ticks left before the next swing; starting at 20 delays the first swing by about a
     * second after the goal begins ticking.
     */
    private int swingCooldown = 20;
    /**
     * Starts far in the past so the first victim hit always passes the 10-tick gap, e.g. tickCount
     * 5 minus -100 gives 105.
     */
    private int lastFlinch = -100;

    /**
     * Silenced here, so the figment makes no sounds of its own and only vanish plays one, through
     * the level.
     */
    public FigmentEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setSilent(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default matches the fallback in copyType, so an unset figment reports zombie
        // dimensions on both sides.
        builder.define(DATA_COPY, "minecraft:zombie");
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // getDefaultDimensions reads DATA_COPY, so clients must recompute their hitbox when a new
        // id arrives.
        if (DATA_COPY.equals(accessor)) refreshDimensions();
    }

    protected void registerGoals() {
        goalSelector.addGoal(1, new StalkGoal(this));
    }

    // -- What is being copied --

    public void setCopy(EntityType<?> type) {
        // Stored as the string form of the registry key; resizing here covers the server, and the
        // sync callback covers clients.
        entityData.set(DATA_COPY, BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        refreshDimensions();
    }

    public EntityType<?> copyType() {
        // tryParse yields null for a malformed string, and an unregistered id becomes null through
        // orElse; both fall back to zombie.
        Identifier id = Identifier.tryParse(entityData.get(DATA_COPY));
        EntityType<?> type = id == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        return type == null ? EntityTypes.ZOMBIE : type;
    }

    protected EntityDimensions getDefaultDimensions(Pose pose) {
        return copyType().getDimensions();
    }

    // -- The subject --

    /** Sets the only entity that can hurt this figment and that it may attack. */
    public void setVictim(LivingEntity target) {
        this.victim = target.getUUID();
    }

    public @Nullable UUID victimId() {
        return victim;
    }

    /**
     * False whenever either side is missing, so a figment without a victim treats nobody as its
     * victim.
     */
    public boolean isVictim(@Nullable Entity entity) {
        return entity != null && victim != null && victim.equals(entity.getUUID());
    }

    /**
     * Always null on the client; on the server also null if the UUID is not loaded in this level
     * or is not a living entity.
     */
    public @Nullable LivingEntity victim() {
        if (victim != null
                && level() instanceof ServerLevel serverLevel
                && serverLevel.getEntity(victim) instanceof LivingEntity living) return living;
        return null;
    }

    // -- Not physically present: no collisions, pushing, picking or name tag --

    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity other) {
        return false;
    }

    public boolean canCollideWith(Entity entity) {
        return false;
    }

    public void push(Entity entity) {}

    protected void doPush(Entity entity) {}

    protected void pushEntities() {}

    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean savesToDisk() {
        return false;
    }

    public boolean shouldShowName() {
        return false;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Limits any targeting to the victim alone.
        return isVictim(target);
    }

    /**
     * Only damage that bypasses invulnerability really hurts. A hit from the victim makes the
     * figment flinch (damage event and knockback) at most once every 10 ticks without losing
     * health; everything else is ignored.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage that ignores invulnerability takes the normal path, so such damage can still hurt
        // and kill the figment.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurtServer(level, source, amount);

        Entity attacker = source.getEntity();
        if (!isVictim(attacker)) return false;

        // With a flinch at tick 40, a hit at tick 47 (gap 7) is ignored, while one at tick 50 (gap
        // 10) flinches again.
        if (tickCount - lastFlinch < 10) return false;
        lastFlinch = tickCount;

        level.broadcastDamageEvent(this, source);
        // The offset points from the figment toward the attacker, so vanilla knockback pushes the
        // figment away from the victim.
        knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ(), source, amount);
        return true;
    }

    // -- Existence --

    @Override
    public void tick() {
        super.tick();
        // Checked every 10 ticks on the server only; 2304 is 48 squared, so a victim more than 48
        // blocks away ends the figment.
        if (level() instanceof ServerLevel && tickCount % 10 == 0) {
            LivingEntity v = victim();
            if (v == null || !v.isAlive()
                    || v.distanceToSqr(this) > 2304.0
                    || !HallucinationDart.hallucinates(v)) {
                vanish();
            }
        }
    }

    @Override
    protected void expire() {
        vanish();
    }

    /** Removes the figment with a puff of particles and a sound. */
    public void vanish() {
        // Returns early so a second call does not repeat the particles and sound.
        if (isRemoved()) return;

        if (level() instanceof ServerLevel serverLevel) {
            // The puff is centred at half height, and its spread scales with the copied hitbox, so
            // larger mimics give a wider cloud.
            serverLevel.sendParticles(MindParticles.HALLUCINATION_PUFF.get(),
                    getX(), getY() + getBbHeight() * 0.5, getZ(),
                    HallucinationDart.puffParticles(),
                    getBbWidth() * 0.4, getBbHeight() * 0.35, getBbWidth() * 0.4, 0.02);
            // The null player sends the sound to everyone nearby; pitch varies from 0.9 to 1.2.
            serverLevel.playSound(null, getX(), getY(), getZ(), FwipSounds.HALLUCINATION_PUFF.get(),
                    SoundSource.HOSTILE, 0.8F, 0.9F + FwipRandom.get(serverLevel).nextFloat() * 0.3F);
        }

        discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The copy id and the victim UUID are written under fwip_ keys, and the victim only when
        // one is set.
        output.putString("fwip_copy", entityData.get(DATA_COPY));
        if (victim != null) output.store("fwip_victim", MindUtil.UUID_CODEC, victim);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Missing keys restore a zombie copy and no victim.
        entityData.set(DATA_COPY, input.getStringOr("fwip_copy", "minecraft:zombie"));
        victim = input.read("fwip_victim", MindUtil.UUID_CODEC).orElse(null);
    }

    /** Circles the victim while looking at it, and swings at it now and then when close enough. */
    private static final class StalkGoal extends Goal {
        private final FigmentEntity figment;
        /**
         * Ticks until a new orbit point is chosen; starting at 0 makes the first tick choose one.
         */
        private int reposition;
        /**
         * Bearing of the figment around the victim, in radians.
         */
        private float angle;

        StalkGoal(FigmentEntity figment) {
            this.figment = figment;
            // Claims movement and looking so goals needing the same controls do not run alongside
            // it.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        public boolean canUse() {
            return figment.victim() != null;
        }

        /**
         * Keeps the countdowns and navigation updated every tick rather than at the selector's
         * reduced rate.
         */
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        public void start() {
            LivingEntity target = figment.victim();
            // Seeds the orbit from the figment's current bearing, so its first move continues
            // around the victim rather than jumping across.
            if (target != null) this.angle = (float) Math.atan2(
                    figment.getZ() - target.getZ(), figment.getX() - target.getX());
        }

        public void tick() {
            LivingEntity target = figment.victim();
            if (target == null) return;

            figment.getLookControl().setLookAt(target, 30.0F, 30.0F);

            RandomSource random = FwipRandom.get(figment.level());
            if (--reposition <= 0) {
                // A new point every 20 to 44 ticks; the angle then drifts by up to 1.1 radians
                // either way.
                reposition = 20 + random.nextInt(25);
                // A drifting circle around the subject.
                angle += (random.nextFloat() - 0.5F) * 2.2F;
                // The radius varies from 0.7 to 1.3 times the base, e.g. 4 to 5.2 blocks for a
                // base of 4 and a roll of 0.5.
                double radius = HallucinationDart.orbitRadius() * (0.7 + random.nextDouble() * 0.6);
                Vec3 destination = target.position().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
                // The point keeps the victim's height, leaving the vertical path to navigation.
                figment.getNavigation().moveTo(destination.x, destination.y, destination.z, 1.0);
            }

            double distanceSq = figment.distanceToSqr(target);
            // swingReady is evaluated first, so the cooldown counts down every tick even while out
            // of range; 2.6 is compared in squared form.
            if (swingReady() && distanceSq < 2.6 * 2.6) {
                // Only the swing animation is played; no attack is made.
                figment.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                // The next swing waits the base interval plus 0 to 14 extra ticks.
                figment.swingCooldown = HallucinationDart.figmentSwingInterval() + random.nextInt(15);
            }
        }

        private boolean swingReady() {
            // The decrement is a side effect; once it reaches zero it keeps going below zero until
            // a swing resets it.
            return --figment.swingCooldown <= 0;
        }
    }
}
