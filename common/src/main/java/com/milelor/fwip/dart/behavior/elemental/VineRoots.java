/*
 * Runs a non-colliding, non-interactive entity that shows vine roots either wrapped around a host
 * living entity (AROUND) or as a free-standing patch (PATCH). Mode, width, host network id, life,
 * wither start and seed are held in synched entity data so clients can read them, while age, host
 * UUID and owner stay as plain fields. Each server tick does one of three things: it counts a
 * started wither down to discard, it starts withering a patch whose life has run out, or it hands
 * the entity to the VINE dart behavior's rootsTick. Only patches are written to disk, and a patch
 * that has begun withering is not saved.
 */
package com.milelor.fwip.dart.behavior.elemental;

import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.entity.TemporaryEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

public class VineRoots extends Entity implements TemporaryEntity {

    /**
     * Values stored in MODE: AROUND follows a host, and PATCH stands alone with an optional finite
     * life.
     */
    public static final int AROUND = 0;
    public static final int PATCH = 1;
    public static final int GROW_TICKS = 8;
    /**
     * Ticks between the age recorded by wither() and discard.
     */
    public static final int WITHER_TICKS = 12;

    private static final EntityDataAccessor<Integer> HOST =
            SynchedEntityData.defineId(VineRoots.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(VineRoots.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> WIDTH =
            SynchedEntityData.defineId(VineRoots.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(VineRoots.class, EntityDataSerializers.INT);
    /**
     * Age at which withering began, or -1 while the roots are still alive; tick and withering()
     * compare against it.
     */
    private static final EntityDataAccessor<Integer> WITHER_AT =
            SynchedEntityData.defineId(VineRoots.class, EntityDataSerializers.INT);
    /**
     * around derives this from the host's network id times 31, and patch takes it from the caller.
     */
    private static final EntityDataAccessor<Integer> SEED =
            SynchedEntityData.defineId(VineRoots.class, EntityDataSerializers.INT);

    /**
     * Counts ticks on both client and server, because it is incremented before tick's client-side
     * return; only patch save data persists it.
     */
    private int age;
    private @Nullable UUID hostId;
    private @Nullable UUID owner;
    /**
     * Package-private set of entity UUIDs kept only in memory; addAdditionalSaveData does not
     * write it.
     */
    final Set<UUID> inside = new HashSet<>();

    public VineRoots(EntityType<?> type, Level level) {
        super(type, level);
        // With noPhysics set, movement ignores block collision.
        this.noPhysics = true;
    }

    /**
     * Binds to a host: its UUID is kept server-side only, while its network id goes into HOST for
     * clients. Width comes from the host's bounding box, and the seed is the host id times 31 (id
     * 10 gives 310). Position and yaw are copied only once, here.
     */
    void around(LivingEntity host) {
        this.hostId = host.getUUID();
        this.entityData.set(HOST, host.getId());
        this.entityData.set(MODE, AROUND);
        this.entityData.set(WIDTH, host.getBbWidth());
        this.entityData.set(SEED, host.getId() * 31);
        setPos(host.getX(), host.getY(), host.getZ());
        setYRot(host.getYRot());
    }

    /**
     * life is compared against age in tick, so a life of 0 or less never triggers the timed
     * wither. Position is not set here.
     */
    void patch(int life, float width, @Nullable UUID owner, int seed) {
        this.entityData.set(MODE, PATCH);
        this.entityData.set(WIDTH, width);
        this.entityData.set(LIFE, life);
        this.entityData.set(SEED, seed);
        this.owner = owner;
    }

    public int mode() { return entityData.get(MODE); }
    public int hostEntityId() { return entityData.get(HOST); }
    public float rootWidth() { return entityData.get(WIDTH); }
    public int life() { return entityData.get(LIFE); }
    public int witherAt() { return entityData.get(WITHER_AT); }
    public int seed() { return entityData.get(SEED); }
    public int age() { return age; }
    public @Nullable UUID owner() { return owner; }
    public @Nullable UUID hostUuid() { return hostId; }

    /** Start the wither animation; the entity discards after {@link #WITHER_TICKS}. */
    public void wither() {
        // Only the first call records the start age, so repeated calls do not restart the
        // WITHER_TICKS countdown.
        if (witherAt() < 0) entityData.set(WITHER_AT, age);
    }

    public boolean withering() { return witherAt() >= 0; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HOST, -1);
        builder.define(MODE, AROUND);
        builder.define(WIDTH, 0.6f);
        builder.define(LIFE, 0);
        builder.define(WITHER_AT, -1);
        builder.define(SEED, 0);
    }

    @Override
    public void tick() {
        super.tick();
        age++;
        // Clients only advance age; every decision below runs on the server.
        if (level().isClientSide()) return;
        if (withering()) {
            // Withering that starts at age 50 discards at age 62.
            if (age - witherAt() >= WITHER_TICKS) discard();
            return;
        }
        // A patch with life 600 starts withering at age 600 and is gone at 612.
        if (mode() == PATCH && life() > 0 && age >= life()) {
            wither();
            return;
        }
        // If the VINE behavior is not a VineDart, the roots remove themselves.
        if (DartBehaviors.get(DartTypes.VINE) instanceof VineDart vine) {
            vine.rootsTick((ServerLevel) level(), this);
        } else {
            discard();
        }
    }

    @Override
    public int lifetime() {
        // Remaining patch ticks, clamped at 0 (life 600 at age 650 gives 0); AROUND always reports
        // 0.
        return mode() == PATCH ? Math.max(0, life() - age) : 0;
    }

    @Override
    public boolean shouldBeSaved() {
        return mode() == PATCH && !withering() && super.shouldBeSaved();
    }

    @Override
    public boolean savesToDisk() { return mode() == PATCH; }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Missing keys default to a PATCH 3 blocks wide with life 600, which matches that only
        // patches are saved. HOST and WITHER_AT are not read, so a loaded entity keeps their
        // defaults of -1.
        entityData.set(MODE, input.getIntOr("mode", PATCH));
        entityData.set(WIDTH, input.getFloatOr("width", 3f));
        entityData.set(LIFE, input.getIntOr("life", 600));
        entityData.set(SEED, input.getIntOr("seed", 0));
        this.age = input.getIntOr("age", 0);
        this.owner = input.read("owner", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("mode", mode());
        output.putFloat("width", rootWidth());
        output.putInt("life", life());
        output.putInt("seed", seed());
        output.putInt("age", age);
        if (owner != null) output.store("owner", UUIDUtil.CODEC, owner);
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isAttackable() { return false; }

    @Override
    public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }

    @Override
    public boolean isIgnoringBlockTriggers() { return true; }

    @Override
    protected boolean canAddPassenger(Entity passenger) { return false; }

    @Override
    protected boolean couldAcceptPassenger() { return false; }

    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
