/*
 * Each server tick the marker adds itself to a per-level identity set, ages by one, and once age
 * reaches the configured marker life it puffs smoke and discards itself. Removal takes it back out
 * of that set, so loaded() returns only markers still in the world. A player's hit drops a copy of
 * the stored dart and removes the marker, and markPassed stamps a synced game time that passedAt
 * exposes. Age, dart and owner are written to save data and read back on load.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Train Dart's track marker: a temporary entity left where the dart landed, which expires
 * after the configured marker life. Hitting it as a player takes the dart back.
 */
public class TrackMarkerEntity extends Entity implements TemporaryEntity {

    /** Masked game time of the last pass (+1), 0 = never. */
    private static final EntityDataAccessor<Integer> DATA_PASSED =
            SynchedEntityData.defineId(TrackMarkerEntity.class, EntityDataSerializers.INT);

    /**
     * Per-level set of loaded markers, so they can be found without scanning every
     * loaded entity.
     */
    private static final Map<ServerLevel, Set<TrackMarkerEntity>> LOADED = new IdentityHashMap<>();

    /**
     * Ticks lived so far; it is saved and restored so a reloaded marker keeps counting toward
     * markerLife.
     */
    private int age;
    private ItemStack dart = ItemStack.EMPTY;
    private @Nullable UUID owner;

    public TrackMarkerEntity(EntityType<? extends TrackMarkerEntity> type, Level level) {
        super(type, level);
    }

    public static Set<TrackMarkerEntity> loaded(ServerLevel level) {
        Set<TrackMarkerEntity> found = LOADED.get(level);
        return found == null ? Set.of() : found;
    }

    /** Forgets every tracked marker in every level. */
    static void clearAll() {
        LOADED.clear();
    }

    public void setDart(ItemStack stack, @Nullable Entity shooter) {
        // Only a single item is kept, whatever the stack's count; hurtServer later drops a copy of
        // it.
        this.dart = stack.copyWithCount(1);
        this.owner = shooter == null ? null : shooter.getUUID();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PASSED, 0);
    }

    public int passedAt() {
        return entityData.get(DATA_PASSED);
    }

    /** Records the current game time as the last pass and plays the pass sound. */
    void markPassed(ServerLevel level) {
        // Masking to 30 bits keeps the sum a positive int. The +1 keeps a pass at masked time 0
        // apart from the 0 meaning never, so game time 0x40000005 stores 6.
        entityData.set(DATA_PASSED, (int) (level.getGameTime() & 0x3FFFFFFF) + 1);
        level.playSound(null, getX(), getY(), getZ(), MotionSounds.TRAIN_MARKER_PASS.get(),
                SoundSource.NEUTRAL, 0.8f, 1.0f);
    }

    public int age() {
        return age;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel serverLevel))
            return;
        // Registering on every tick rather than once at spawn lets a marker loaded from disk
        // rejoin the set on its first server tick. Repeat adds to the identity set change nothing.
        LOADED.computeIfAbsent(serverLevel, l -> Collections.newSetFromMap(new IdentityHashMap<>())).add(this);
        age++;
        if (age >= TrainDart.get().markerLife.i()) {
            serverLevel.sendParticles(MotionParticles.TRAIN_SMOKE.get(), getX(), getY() + 0.1,
                    getZ(), 3, 0.2, 0.05, 0.2, 0.01);
            // discard leads to onRemoval, which drops this marker from LOADED.
            discard();
        }
    }

    @Override
    public void onRemoval(RemovalReason reason) {
        if (level() instanceof ServerLevel serverLevel) {
            Set<TrackMarkerEntity> set = LOADED.get(serverLevel);
            // The set is null when no marker has ticked on this level since the map was created or
            // cleared.
            if (set != null) set.remove(this);
        }
        super.onRemoval(reason);
    }

    // ---- combat & physics ----

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved())
            return false;
        if (source.getEntity() instanceof Player player) {
            // Players with infinite materials get no drop, and an empty dart, as after loading
            // save data without one, drops nothing.
            if (!dart.isEmpty() && !player.hasInfiniteMaterials()) {
                ItemEntity drop = new ItemEntity(level, getX(), getY() + 0.1, getZ(), dart.copy());
                drop.setNoPickUpDelay();
                level.addFreshEntity(drop);
            }
            level.playSound(null, getX(), getY(), getZ(), MotionSounds.TRAIN_MARKER.get(),
                    SoundSource.PLAYERS, 0.6f, 1.3f);
            discard();
            return true;
        }
        // Damage without a player source leaves the marker in place.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    @Override
    public int lifetime() {
        // Remaining ticks, floored at 1 so the value stays positive even when age has reached or
        // passed markerLife, for example after that setting is lowered.
        return Math.max(1, TrainDart.get().markerLife.i() - age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.age = input.getIntOr("age", 0);
        this.dart = input.read("dart", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("age", age);
        // An empty dart and a null owner are not written, and reading falls back to EMPTY and null
        // for them.
        if (!dart.isEmpty())
            output.store("dart", ItemStack.CODEC, dart);
        if (owner != null)
            output.store("owner", UUIDUtil.CODEC, owner);
    }

    /** Horizontal unit vector along the marker's yaw. */
    public Vec3 direction() {
        // Pitch 0 keeps the vector flat, so only the yaw sets its heading.
        return Vec3.directionFromRotation(0.0f, getYRot());
    }
}
