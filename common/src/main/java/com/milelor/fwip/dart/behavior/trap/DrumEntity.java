/*
 * A Minecraft entity that serves as a timed drum in a dart trap, either linked to a live
 * DartEntity or standalone. setup fills the synced values (direction, beat phase, standalone,
 * barbed, dart network id) so clients can read them. On the server, tick advances age, hands each
 * playing tick to DrumDart.get().tickDrum, and ends the drum when age reaches life, when the
 * linked dart is gone, or when it is hit. Each of these three endings calls DrumDart.get()
 * (drumGone or breakDrum) before discard. Save data restores both the plain fields and the synced
 * values.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.item.DartItem;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DrumEntity extends Entity implements TemporaryEntity {
    /**
     * Holds the dart's network id, not its UUID, with -1 meaning none. linkedDart rewrites it
     * whenever the UUID resolves to an entity with a different id.
     */
    private static final EntityDataAccessor<Integer> DATA_DART = SynchedEntityData.defineId(DrumEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(DrumEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_YAW = SynchedEntityData.defineId(DrumEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_PITCH = SynchedEntityData.defineId(DrumEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_STANDALONE = SynchedEntityData.defineId(DrumEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_BARBED = SynchedEntityData.defineId(DrumEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_PLAYING = SynchedEntityData.defineId(DrumEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Server ticks since spawn, kept across saves; lifetime() reports life minus age.
     */
    int age;
    int life = 400;

    @Nullable UUID dartId;
    @Nullable UUID shooter;
    /**
     * The pickup rule that finish writes back onto the linked dart.
     */
    AbstractArrow.Pickup dartPickup = AbstractArrow.Pickup.ALLOWED;
    /**
     * A single item, dropped only when a standalone drum finishes.
     */
    ItemStack stack = ItemStack.EMPTY;

    /**
     * Set before breakDrum, so a second hit before removal returns false instead of breaking the
     * drum twice.
     */
    private boolean broken;
    // Not saved, so it counts ticks since this instance was spawned or loaded.
    private int ticksSinceLoad;

    public DrumEntity(EntityType<? extends DrumEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_DART, -1);
        builder.define(DATA_PHASE, 0);
        builder.define(DATA_YAW, 0f);
        builder.define(DATA_PITCH, 0f);
        builder.define(DATA_STANDALONE, false);
        builder.define(DATA_BARBED, false);
        // Playing starts true and only finish sets it false. It is not saved, so a reloaded drum
        // is playing again.
        builder.define(DATA_PLAYING, true);
    }

    /** Positions the drum and links it to its dart; a null dart makes it standalone. */
    void setup(Vec3 drumCentre, float yaw, float pitch, @Nullable DartEntity dart,
               ItemStack stack, @Nullable Entity shooter, int life, int phase) {
        // setPos takes the bottom of the box, so half the box height is subtracted to put its
        // centre on drumCentre; drumCentre() adds it back.
        setPos(drumCentre.x, drumCentre.y - getBbHeight() * 0.5, drumCentre.z);
        entityData.set(DATA_YAW, yaw);
        entityData.set(DATA_PITCH, pitch);
        entityData.set(DATA_PHASE, phase);
        entityData.set(DATA_STANDALONE, dart == null);
        entityData.set(DATA_BARBED, DartItem.isBarbed(stack));
        if (dart != null) {
            this.dartId = dart.getUUID();
            entityData.set(DATA_DART, dart.getId());
            // The dart's current pickup rule is remembered, with DISALLOWED mapped to ALLOWED.
            this.dartPickup = dart.pickup == AbstractArrow.Pickup.DISALLOWED
                    ? AbstractArrow.Pickup.ALLOWED : dart.pickup;
        }
        // Only one item is kept; a stack of 16 is stored as a count of 1.
        this.stack = stack.copyWithCount(1);
        this.shooter = shooter != null ? shooter.getUUID() : null;
        this.life = life;
    }

    public int dartEntityId() {
        return entityData.get(DATA_DART);
    }

    public int beatPhase() {
        return entityData.get(DATA_PHASE);
    }

    public float dartYaw() {
        return entityData.get(DATA_YAW);
    }

    public float dartPitch() {
        return entityData.get(DATA_PITCH);
    }

    public boolean standalone() {
        return entityData.get(DATA_STANDALONE);
    }

    public boolean barbed() {
        return entityData.get(DATA_BARBED);
    }

    public boolean playing() {
        return entityData.get(DATA_PLAYING);
    }

    public int age() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public @Nullable UUID shooterId() {
        return shooter;
    }

    /** Unit direction built from the stored dart yaw and pitch. */
    public Vec3 dartDir() {
        double yaw = Math.toRadians(dartYaw());
        double pitch = Math.toRadians(dartPitch());
        // Yaw 90 and pitch 0 give (1, 0, 0), and pitch 90 gives (0, 1, 0). The vector has length 1
        // because the sin and cos pairs each square-sum to 1.
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 drumCentre() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients stop after super.tick, so age and both counters advance only on the server.
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        age++;
        ticksSinceLoad++;

        DartEntity dart = linkedDart(server);
        // The check runs after the increment, so the first two ticks after spawn or load tolerate
        // a dart that has not resolved yet. The third tick is the first that can discard a linked
        // drum.
        if (!standalone() && dart == null && ticksSinceLoad > 2) {
            DrumDart.get().drumGone(server, this);
            discard();
            return;
        }

        // With the default life of 400, finish runs on the tick where age reaches 400, so tickDrum
        // is not called on that tick.
        if (playing() && age >= life) {
            finish(server, dart);
            return;
        }

        if (playing()) {
            DrumDart.get().tickDrum(server, this);
        }
    }

    /**
     * Looks the dart up by its saved UUID and accepts it only while it is alive. A dead or missing
     * dart yields null, just as a standalone drum does.
     */
    private @Nullable DartEntity linkedDart(ServerLevel server) {
        if (dartId == null) {
            return null;
        }
        Entity e = server.getEntity(dartId);
        if (e instanceof DartEntity d && d.isAlive()) {
            if (entityData.get(DATA_DART) != d.getId()) {
                entityData.set(DATA_DART, d.getId());
            }
            return d;
        }
        return null;
    }

    private void finish(ServerLevel server, @Nullable DartEntity dart) {
        // Cleared before drumGone runs.
        entityData.set(DATA_PLAYING, false);
        DrumDart.get().drumGone(server, this);
        if (dart != null) {
            dart.pickup = dartPickup;
        } else if (standalone() && !stack.isEmpty()) {
            // A copy is given to the item entity, so the drop never shares the drum's stack.
            ItemEntity item = new ItemEntity(server, getX(), getY(), getZ(), stack.copy());
            item.setDefaultPickUpDelay();
            server.addFreshEntity(item);
        }
        discard();
    }

    @Override
    public boolean isPickable() {
        return isAlive();
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // Returns false without any effect for a drum that is already broken, already removed, or
        // immune to this source.
        if (broken || isRemoved() || isInvulnerableToBase(source)) {
            return false;
        }
        broken = true;
        // breakDrum receives the live dart, or null for a standalone drum or a dart that is gone.
        DrumDart.get().breakDrum(level, this, linkedDart(level));
        discard();
        return true;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Returning false lets a player's attack go through to hurtServer.
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    public int lifetime() {
        // Clamped at zero: with life 400 and age 410 it returns 0 rather than -10.
        return Math.max(0, life - age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.age = input.getIntOr("age", 0);
        this.life = input.getIntOr("life", 400);
        this.dartId = input.read("dart", UUIDUtil.CODEC).orElse(null);
        this.shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
        // The default ordinal 1 is ALLOWED, matching the field's initial value.
        this.dartPickup = AbstractArrow.Pickup.byOrdinal(input.getIntOr("dart_pickup", 1));
        this.stack = input.read("stack", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // The synced values are restored from save. DATA_DART is not saved and stays -1 until
        // linkedDart resolves the dart.
        entityData.set(DATA_PHASE, input.getIntOr("phase", 0));
        entityData.set(DATA_YAW, input.getFloatOr("dart_yaw", 0f));
        entityData.set(DATA_PITCH, input.getFloatOr("dart_pitch", 0f));
        entityData.set(DATA_STANDALONE, input.getBooleanOr("standalone", false));
        // Barbed is not saved but re-derived from the restored stack.
        entityData.set(DATA_BARBED, DartItem.isBarbed(stack));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("age", this.age);
        output.putInt("life", this.life);
        // A null UUID or an empty stack is left out of the save, and the reader falls back to null
        // or EMPTY.
        if (dartId != null) {
            output.store("dart", UUIDUtil.CODEC, dartId);
        }
        if (shooter != null) {
            output.store("shooter", UUIDUtil.CODEC, shooter);
        }
        output.putInt("dart_pickup", this.dartPickup.ordinal());
        if (!stack.isEmpty()) {
            output.store("stack", ItemStack.CODEC, stack);
        }
        output.putInt("phase", beatPhase());
        output.putFloat("dart_yaw", dartYaw());
        output.putFloat("dart_pitch", dartPitch());
        output.putBoolean("standalone", standalone());
    }
}
