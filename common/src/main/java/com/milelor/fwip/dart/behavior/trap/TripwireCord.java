/*
 * A temporary, non-physical entity that models a cord between two ends: end A is the entity's own
 * position and end B is held as a synced offset from it. Setup needs setEndA before setEndB,
 * because setEndB measures its offset from the position setEndA sets. Synced data carries the
 * geometry, the bare-end bits, the trip count and the end angles to clients for rendering.
 * Server-only fields (anchors, dart UUIDs, saved pickup modes) persist in save data. Each server
 * tick advances age and hands the cord to TripwireDart for its behaviour, and clients record the
 * twang event's game time.
 */
package com.milelor.fwip.dart.behavior.trap;

import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.entity.TemporaryEntity;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The cord strung between two tripwire ends. Server-side ticking is handed to TripwireDart.
 */
public class TripwireCord extends Entity implements TemporaryEntity {

    // End B, relative to this entity's position
    private static final EntityDataAccessor<Vector3fc> DATA_B =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.VECTOR3);
    /**
     * Set true only by setEndB; until then isAnchor ignores end B and cordBounds uses a short box
     * under end A.
     */
    private static final EntityDataAccessor<Boolean> DATA_STRUNG =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.BOOLEAN);

    /**
     * Read and written only through trips() and setTrips(), and persisted under "trips".
     */
    private static final EntityDataAccessor<Integer> DATA_TRIPS =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.INT);

    /** Bit 1 set means end A has no dart, bit 2 set means end B has none. */
    private static final EntityDataAccessor<Integer> DATA_BARE =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.INT);

    /** One yaw/pitch pair per end. */
    private static final EntityDataAccessor<Float> DATA_YAW_A =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.FLOAT);

    /**
     * Only the end angles are stored here; they are read through their accessors and are not used
     * in any calculation in this class.
     */
    private static final EntityDataAccessor<Float> DATA_PITCH_A =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_YAW_B =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.FLOAT);

    private static final EntityDataAccessor<Float> DATA_PITCH_B =
            SynchedEntityData.defineId(TripwireCord.class, EntityDataSerializers.FLOAT);

    /** Entity event from the server: the wire twanged. */
    public static final byte EVENT_TWANG = 70;

    // Server-side state -----------------------------------------------------------------------

    int age;
    /**
     * Lifetime in ticks measured against age; lifetime() reports what remains, and a load without
     * "life" falls back to 400.
     */
    int life;

    /** Who fired this wire. */
    @Nullable UUID shooter;

    /** The block and face each end is anchored to. */
    BlockPos anchorA = BlockPos.ZERO, anchorB = BlockPos.ZERO;
    /**
     * Defaults to UP with anchor ZERO, so an unset end B would look like the UP face of block
     * (0,0,0) if strung() did not gate it.
     */
    Direction faceA = Direction.UP, faceB = Direction.UP;

    /** The darts at each end, by UUID. Null for a bare end. */
    @Nullable UUID dartA, dartB;
    /**
     * Pickup mode to give back to each dart in releaseDarts; defaults to ALLOWED, matching the
     * load default ordinal 1.
     */
    AbstractArrow.Pickup pickupA = AbstractArrow.Pickup.ALLOWED;
    AbstractArrow.Pickup pickupB = AbstractArrow.Pickup.ALLOWED;

    /** Last known position per entity. In-memory only. */
    final Map<LivingEntity, Vec3> lastPos = new IdentityHashMap<>();

    /** Per-entity cooldown times, keyed by UUID. In-memory only. */
    final Map<UUID, Long> cooldown = new HashMap<>();

    /** Client-side only: the game time of the last twang. */
    public long clientTwang = Long.MIN_VALUE / 2;

    /**
     * Built with the standard entity constructor so it can be created from its EntityType.
     */
    public TripwireCord(EntityType<? extends TripwireCord> type, Level level) {
        super(type, level);
        // With noPhysics set, the cord's position stays where setEndA put it.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A zero offset means endB() equals endA() until setEndB stores the real offset.
        builder.define(DATA_B, new Vector3f());
        builder.define(DATA_STRUNG, false);
        builder.define(DATA_TRIPS, 0);
        // Zero means both ends hold darts; setEndA and setEndB add bits only for ends without one.
        builder.define(DATA_BARE, 0);
        builder.define(DATA_YAW_A, 0f);
        builder.define(DATA_PITCH_A, 0f);
        builder.define(DATA_YAW_B, 0f);
        builder.define(DATA_PITCH_B, 0f);
    }

    // -----------------------------------------------------------------------------------------
    // Setup
    // -----------------------------------------------------------------------------------------

    void setEndA(Vec3 at, BlockPos anchor, Direction face, float yaw, float pitch, @Nullable DartEntity dart, int life) {
        entityData.set(DATA_YAW_A, yaw);
        entityData.set(DATA_PITCH_A, pitch);
        this.anchorA = anchor.immutable();
        this.faceA = face;

        if (dart != null) {
            this.dartA = dart.getUUID();
            // A dart marked DISALLOWED is remembered as ALLOWED, so releaseDarts never hands back
            // DISALLOWED.
            this.pickupA = dart.pickup == AbstractArrow.Pickup.DISALLOWED
                    ? AbstractArrow.Pickup.ALLOWED : dart.pickup;
        } else {
            // OR-ing keeps bit 2 if it is already set; the bare bits are never cleared here.
            entityData.set(DATA_BARE, entityData.get(DATA_BARE) | 1);
        }

        // setEndB resets life and age again, so the remaining lifetime counts from whichever setup
        // call came last.
        this.life = life;
        this.age = 0;
        // Positioned last; end B's offset is computed from this position, so setEndB must follow.
        setPos(at);
    }

    /**
     * Complete the wire. End B is stored as an offset from end A, which is the entity's position.
     */
    void setEndB(Vec3 at, BlockPos anchor, Direction face, float yaw, float pitch, @Nullable DartEntity dart, int life) {
        // Example: end A at (10, 64, 10) and end B at (13, 65, 9) give an offset of (3, 1, -1),
        // stored as floats for syncing.
        Vec3 off = at.subtract(position());
        entityData.set(DATA_B, new Vector3f((float) off.x, (float) off.y, (float) off.z));
        entityData.set(DATA_YAW_B, yaw);
        entityData.set(DATA_PITCH_B, pitch);
        this.anchorB = anchor.immutable();
        this.faceB = face;

        if (dart != null) {
            this.dartB = dart.getUUID();
            this.pickupB = dart.pickup == AbstractArrow.Pickup.DISALLOWED
                    ? AbstractArrow.Pickup.ALLOWED : dart.pickup;
        } else {
            entityData.set(DATA_BARE, entityData.get(DATA_BARE) | 2);
        }

        // Marking the cord strung enables end B in isAnchor and switches cordBounds to the full
        // span.
        entityData.set(DATA_STRUNG, true);
        this.life = life;
        this.age = 0;
    }

    // -----------------------------------------------------------------------------------------
    // Accessors
    // -----------------------------------------------------------------------------------------

    /** End A, in world space. */
    public Vec3 endA() {
        return position();
    }

    /** End B, in world space. */
    public Vec3 endB() {
        // Adds the float offset back to the current position, so end B moves with the entity.
        return position().add(offsetB());
    }

    public Vec3 offsetB() {
        Vector3fc v = entityData.get(DATA_B);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public boolean strung() {
        return entityData.get(DATA_STRUNG);
    }

    public int trips() {
        return entityData.get(DATA_TRIPS);
    }

    void setTrips(int n) {
        entityData.set(DATA_TRIPS, n);
    }

    public boolean bareA() {
        return (entityData.get(DATA_BARE) & 1) != 0;
    }

    public boolean bareB() {
        return (entityData.get(DATA_BARE) & 2) != 0;
    }

    public float yawA() {
        return entityData.get(DATA_YAW_A);
    }

    public float pitchA() {
        return entityData.get(DATA_PITCH_A);
    }

    public float yawB() {
        return entityData.get(DATA_YAW_B);
    }

    public float pitchB() {
        return entityData.get(DATA_PITCH_B);
    }

    public int age() {
        return age;
    }

    public int life() {
        return life;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public @Nullable UUID shooterId() {
        return shooter;
    }

    boolean sameShooter(@Nullable Entity e) {
        // A null entity matches only when no shooter was recorded; otherwise the UUIDs must be
        // equal.
        UUID id = e == null ? null : e.getUUID();
        return id == null ? shooter == null : id.equals(shooter);
    }

    /** True if the given block and face anchor an end of this wire. */
    boolean isAnchor(BlockPos pos, Direction face) {
        // End B counts only once strung, since its default anchor and face would otherwise match a
        // real block face.
        return (anchorA.equals(pos) && faceA == face)
                || (strung() && anchorB.equals(pos) && faceB == face);
    }

    // -----------------------------------------------------------------------------------------
    // Tick
    // -----------------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        // Clients return here, so age advances and cord behaviour runs only on the server.
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        age++;
        TripwireDart.get().tickCord(level, this);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_TWANG) {
            // Starting at Long.MIN_VALUE / 2 lets code subtract clientTwang from the game time
            // without overflowing.
            clientTwang = level().getGameTime();
        } else {
            // Any other event id goes to the base Entity handling.
            super.handleEntityEvent(id);
        }
    }

    /** Restore each dart's saved pickup setting, so it can be picked up again. */
    void releaseDarts(ServerLevel level) {
        // If the dart is not found as a DartEntity in this level, its pickup mode is left
        // unchanged.
        if (dartA != null && level.getEntity(dartA) instanceof DartEntity a) {
            a.pickup = pickupA;
        }
        if (dartB != null && level.getEntity(dartB) instanceof DartEntity b) {
            b.pickup = pickupB;
        }
    }

    /** The dart at end B if {@code end} is true, else at end A, if it is still alive. */
    @Nullable DartEntity dart(ServerLevel level, boolean end) {
        // true selects end B, false selects end A.
        UUID id = end ? dartB : dartA;
        // Yields null for a bare end, an unloaded or missing entity, a non-dart, or a dead dart.
        return id != null && level.getEntity(id) instanceof DartEntity d && d.isAlive() ? d : null;
    }

    // -----------------------------------------------------------------------------------------
    // Bounds
    // -----------------------------------------------------------------------------------------

    public AABB cordBounds() {
        Vec3 a = endA();
        // Unstrung example: end A at (0, 64, 0) gives a box from (-0.5, 63, -0.5) to (0.5, 64.5,
        // 0.5) after inflating by 0.5.
        return (strung() ? new AABB(a, endB()) : new AABB(a, a.subtract(0, 0.5D, 0))).inflate(0.5D);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compares squared distances: with view scale 1 the cord renders while within 96 blocks,
        // i.e. a squared distance under 9216.
        double d = 96.0D * getViewScale();
        return distance < d * d;
    }

    @Override
    public boolean isPickable() {
        // Returning false here and from isAttackable keeps the cord from being a pickable or
        // attackable entity.
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    /** The cord cannot be damaged. */
    @Override
    public final boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        // Pistons leave the cord in place rather than pushing or breaking it.
        return PushReaction.IGNORE;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Returning false here and from couldAcceptPassenger keeps entities from riding the cord.
        return false;
    }

    @Override
    protected boolean couldAcceptPassenger() {
        return false;
    }

    @Override
    public int lifetime() {
        // Example: life 400 and age 150 leave 250; once age passes life the result is clamped to
        // 0.
        return Math.max(0, life - age);
    }

    // -----------------------------------------------------------------------------------------
    // Persistence
    // -----------------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        // Each field falls back to its default when its key is missing, so partial tags still
        // load.
        age = input.getIntOr("age", 0);
        life = input.getIntOr("life", 400);
        shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
        dartA = input.read("dart_a", UUIDUtil.CODEC).orElse(null);
        dartB = input.read("dart_b", UUIDUtil.CODEC).orElse(null);
        // Ordinal 1 of AbstractArrow.Pickup is ALLOWED, matching the field defaults.
        pickupA = AbstractArrow.Pickup.byOrdinal(input.getIntOr("pickup_a", 1));
        pickupB = AbstractArrow.Pickup.byOrdinal(input.getIntOr("pickup_b", 1));
        anchorA = input.read("anchor_a", BlockPos.CODEC).orElse(BlockPos.ZERO);
        anchorB = input.read("anchor_b", BlockPos.CODEC).orElse(BlockPos.ZERO);
        // Faces are stored as 3D data values; a missing key restores UP.
        faceA = Direction.from3DDataValue(input.getIntOr("face_a", Direction.UP.get3DDataValue()));
        faceB = Direction.from3DDataValue(input.getIntOr("face_b", Direction.UP.get3DDataValue()));
        // Synced values are written straight into entity data, so clients see the loaded geometry
        // and state.
        entityData.set(DATA_B, new Vector3f(
                input.getFloatOr("bx", 0f), input.getFloatOr("by", 0f), input.getFloatOr("bz", 0f)));
        entityData.set(DATA_STRUNG, input.getBooleanOr("strung", false));
        entityData.set(DATA_TRIPS, input.getIntOr("trips", 0));
        entityData.set(DATA_BARE, input.getIntOr("bare", 0));
        entityData.set(DATA_YAW_A, input.getFloatOr("yaw_a", 0f));
        entityData.set(DATA_PITCH_A, input.getFloatOr("pitch_a", 0f));
        entityData.set(DATA_YAW_B, input.getFloatOr("yaw_b", 0f));
        entityData.set(DATA_PITCH_B, input.getFloatOr("pitch_b", 0f));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("age", age);
        output.putInt("life", life);
        if (shooter != null) {
            output.store("shooter", UUIDUtil.CODEC, shooter);
        }
        if (dartA != null) {
            output.store("dart_a", UUIDUtil.CODEC, dartA);
        }
        if (dartB != null) {
            output.store("dart_b", UUIDUtil.CODEC, dartB);
        }
        // Pickup modes are saved as enum ordinals, so reordering AbstractArrow.Pickup would change
        // their meaning on load.
        output.putInt("pickup_a", pickupA.ordinal());
        output.putInt("pickup_b", pickupB.ordinal());
        // Anchors are always written, even for an unstrung cord, where anchor B is still ZERO.
        output.store("anchor_a", BlockPos.CODEC, anchorA);
        output.store("anchor_b", BlockPos.CODEC, anchorB);
        output.putInt("face_a", faceA.get3DDataValue());
        output.putInt("face_b", faceB.get3DDataValue());
        Vec3 b = offsetB();
        output.putFloat("bx", (float) b.x);
        output.putFloat("by", (float) b.y);
        output.putFloat("bz", (float) b.z);
        output.putBoolean("strung", strung());
        output.putInt("trips", trips());
        // The raw bare bits are saved, so both ends' flags come back together.
        output.putInt("bare", entityData.get(DATA_BARE));
        output.putFloat("yaw_a", yawA());
        output.putFloat("pitch_a", pitchA());
        output.putFloat("yaw_b", yawB());
        output.putFloat("pitch_b", pitchB());
    }
}
