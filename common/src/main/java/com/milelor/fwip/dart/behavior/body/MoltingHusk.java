/*
 * A husk entity that copies a living entity's size, position and facing, then crumbles. copyFrom
 * fills the synched fields and records the source UUID. WIDTH and HEIGHT feed
 * getDefaultDimensions, so the hitbox follows the copied size wherever those fields change. Damage
 * and timer expiry both end in crumble, which sends particles and sound, notifies the dart when
 * one exists, and discards the husk. Saving persists the UUID, type and size but not the numeric
 * entity id.
 */
package com.milelor.fwip.dart.behavior.body;

import com.milelor.fwip.entity.TemporaryMob;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.util.FwipRandom;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A husk copying a living entity's size and posture.
 *
 * <p>The source's id, type, UUID and size are kept in synched entity data. The
 * husk has no AI and no gravity, cannot be pushed, and crumbles when it takes
 * damage or when its timer expires.
 */
public class MoltingHusk extends TemporaryMob {

    /**
     * The numeric entity id is neither saved nor restored, so a husk loaded from disk reports the
     * default -1 until copyFrom runs again.
     */
    private static final EntityDataAccessor<Integer> SOURCE_ID = SynchedEntityData.defineId(MoltingHusk.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> SOURCE_TYPE = SynchedEntityData.defineId(MoltingHusk.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SOURCE_UUID = SynchedEntityData.defineId(MoltingHusk.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(MoltingHusk.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(MoltingHusk.class, EntityDataSerializers.FLOAT);

    /// Server-side UUID of the copied entity.
    private @Nullable UUID source;

    public MoltingHusk(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        setNoAi(true);
        setNoGravity(true);
        setSilent(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SOURCE_ID, -1);
        builder.define(SOURCE_TYPE, "");
        builder.define(SOURCE_UUID, "");
        builder.define(WIDTH, 0.6F);
        // A 0.6 by 1.8 box is used until copyFrom or a load supplies a real size.
        builder.define(HEIGHT, 1.8F);
    }

    /**
     * Snapshots {@code target}'s size and posture into the synched data,
     * positions the husk over it, and remembers it.
     */
    public void copyFrom(LivingEntity target) {
        this.source = target.getUUID();
        this.entityData.set(SOURCE_ID, target.getId());
        this.entityData.set(SOURCE_TYPE, EntityType.getKey(target.getType()).toString());
        this.entityData.set(SOURCE_UUID, target.getUUID().toString());
        this.entityData.set(WIDTH, target.getBbWidth());
        this.entityData.set(HEIGHT, target.getBbHeight());
        // The bounding box is rebuilt at the new size before snapTo, so it is placed around the
        // target's position at the copied size.
        refreshDimensions();
        snapTo(target.getX(), target.getY(), target.getZ(), target.getYRot(), target.getXRot());
        // Setting the previous-tick rotations too stops the first rendered frames from
        // interpolating from the default facing.
        this.yBodyRot = target.yBodyRot;
        this.yBodyRotO = target.yBodyRot;
        this.yHeadRot = target.getYHeadRot();
        this.yHeadRotO = target.getYHeadRot();
    }

    public int sourceId() {
        return entityData.get(SOURCE_ID);
    }

    public String sourceType() {
        return entityData.get(SOURCE_TYPE);
    }

    public String sourceUuid() {
        return entityData.get(SOURCE_UUID);
    }

    public @Nullable UUID source() {
        return source;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        // Clients receive the new width and height as data updates, and only this refresh resizes
        // their copy of the hitbox to match the server.
        if (WIDTH.equals(accessor) || HEIGHT.equals(accessor)) {
            refreshDimensions();
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The pose is ignored, so every pose uses the same copied box.
        return EntityDimensions.scalable(entityData.get(WIDTH), entityData.get(HEIGHT));
    }

    /**
     * Non-solid: it neither pushes nor gets pushed.
     */
    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity other) {
    }

    @Override
    public void push(Entity other) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    /**
     * Any positive damage it is not invulnerable to makes the husk crumble.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        if (isRemoved() || isInvulnerableTo(level, source)) {
            return false;
        }
        // Zero or negative damage returns false and leaves the husk standing.
        if (damage <= 0.0F) {
            return false;
        }
        crumble(level, true);
        return true;
    }

    @Override
    protected void expire() {
        // Particles and sound need a ServerLevel, so on a client the husk is only discarded.
        if (level() instanceof ServerLevel sl) {
            crumble(sl, false);
        } else {
            discard();
        }
    }

    /**
     * Turns to dust and tells the dart it is gone.
     */
    public void crumble(ServerLevel level, boolean hit) {
        // This guard makes repeat calls harmless, so the dart is told at most once per husk.
        if (isRemoved()) {
            return;
        }
        MoltingDart dart = MoltingDart.get();
        // Without a dart instance the counts are fixed: a hit gives 40 flakes and expiry gives 20.
        int n = dart != null ? dart.flakeCount(hit) : (hit ? 40 : 20);
        double w = getBbWidth();
        double h = getBbHeight();
        // The spread scales with the box: a 0.6 by 1.8 husk centres the burst 0.9 above its feet,
        // with spreads of 0.24, 0.63 and 0.24, and a speed of 0.06 on a hit or 0.02 on expiry.
        level.sendParticles(
                MoltingDart.HUSK_FLAKE.get(), getX(), getY() + h * 0.5, getZ(),
                n, w * 0.4, h * 0.35, w * 0.4, hit ? 0.06 : 0.02);
        level.playSound(null, getX(), getY(), getZ(), FwipSounds.MOLTING_CRUMBLE.get(),
                SoundSource.NEUTRAL, hit ? 1.0F : 0.6F, 0.9F + FwipRandom.get(level).nextFloat() * 0.2F);
        if (dart != null) {
            // The dart is notified while the husk is still in the level, before discard removes
            // it.
            dart.huskGone(this);
        }
        discard();
    }

    @Override
    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    protected @Nullable SoundEvent getDeathSound() {
        return null;
    }

    @Override
    public boolean isAffectedByPotions() {
        return false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (source != null) {
            // The UUID is written only once a source exists, while the type and size are always
            // written.
            output.store("fwip_source", UUIDUtil.CODEC, source);
        }
        output.putString("fwip_source_type", sourceType());
        output.putFloat("fwip_width", entityData.get(WIDTH));
        output.putFloat("fwip_height", entityData.get(HEIGHT));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        this.source = input.read("fwip_source", UUIDUtil.CODEC).orElse(null);
        // SOURCE_UUID is rebuilt from the stored UUID rather than saved on its own, so the two
        // always agree after a load.
        this.entityData.set(SOURCE_UUID, source == null ? "" : source.toString());
        this.entityData.set(SOURCE_TYPE, input.getStringOr("fwip_source_type", ""));
        this.entityData.set(WIDTH, input.getFloatOr("fwip_width", 0.6F));
        this.entityData.set(HEIGHT, input.getFloatOr("fwip_height", 1.8F));
        refreshDimensions();
    }
}
