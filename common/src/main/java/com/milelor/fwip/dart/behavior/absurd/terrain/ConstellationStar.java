/*
 * An entity for one star of a constellation, whose life runs through the numbered phases and whose
 * state reaches clients through synced data fields. On the server, each tick is handed to
 * ConstellationDart.get().tickStar, which owns the star's progress; ConstellationDart is also told
 * through forget when the star is removed. On the client, the star ticks the sword-dim easing and
 * calls optional static hooks. Once the synced phase turns to FALLING, the client moves the star
 * itself each tick and sweeps the blocks it passes, so falls look smooth. Links to the previous
 * star and to the holding mob are kept twice: as synced entity ids, and as server-side UUIDs that
 * are saved and used to find the id again after a reload.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Phases are plain ints stored in PHASE; only lit() and inPlace() group them, and loading folds
 * the short-lived phases into PINNED.
 */
public class ConstellationStar extends Entity implements TemporaryEntity{
    public static final int RISING = 0;
    public static final int PINNED = 1;
    public static final int DESCENDING = 2;
    public static final int WAITING = 3;
    public static final int FORMING = 4;
    public static final int IGNITING = 5;
    public static final int FALLING = 6;
    public static final int LINKING = 7;

    /**
     * Entity id of the previous star in the chain, or -1 for none; the server also keeps prevUuid
     * so the link can be found again.
     */
    private static final EntityDataAccessor<Integer> PREV = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.INT);
    /**
     * Game-time stamp of the last phase change, as made by stamp(); 0 means never set.
     */
    private static final EntityDataAccessor<Integer> STAMP = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(ConstellationStar.class,EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> FLASH = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.INT);
    /**
     * Entity id of the holding mob, or -1; held() checks it against the saved UUID.
     */
    private static final EntityDataAccessor<Integer> HELD  = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TIMES = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.INT);
    /**
     * Unit-free direction that the client multiplies by its predicted speed each falling tick.
     */
    private static final EntityDataAccessor<Vector3fc> FALL_DIR = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> FALL_SPEED = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.FLOAT);
    /**
     * Start of the fly-in arc as an offset from the star's position, read by flight() with
     * FLY_TICKS as its length.
     */
    private static final EntityDataAccessor<Vector3fc> FLIGHT_FROM = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> FLY_TICKS = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SWORD = SynchedEntityData.defineId(ConstellationStar.class, EntityDataSerializers.BOOLEAN);


    /**
     * Keeps the saved field and the synced flag together; the field is what is written to save
     * data, the flag drives the client's dimming in tick().
     */
    void setWaitingSword(boolean waiting) {
        waitingSword = waiting;
        entityData.set(SWORD, waiting);
    }

    /** Sword dimness in [0 = current, 1 = dark], eased on the client by 0.04 per tick. */
    private float swordDim;
    /**
     * Previous tick's dimness, kept so swordDim(partialTicks) can blend between frames.
     */
    private float swordDimO;

    /**
     * Interpolates from last tick's value to this tick's; partialTicks 0.5 with 0.2 and 0.24 gives
     * 0.22.
     */
    public float swordDim(float partialTicks) {
        return Mth.lerp(partialTicks, swordDimO, swordDim);
    }

    /** Called on every client tick of a star. */
    public static java.util.function.@Nullable Consumer<ConstellationStar> clientTick;

    /** Called on the client when a star's synced phase turns to falling. */
    public static java.util.function.@Nullable Consumer<ConstellationStar> clientFallStarted;

    /**
     * Called on the client from remove() just before the star is removed.
     */
    public static java.util.function.@Nullable Consumer<ConstellationStar> clientRemoved;

    /**
     * Holding mob's UUID; only set through setHeld or save data, so on a client it stays null and
     * held() relies on the synced id alone.
     */
    @Nullable UUID mob;
    @Nullable UUID shooter;
    @Nullable UUID prevUuid;
    @Nullable UUID group;
    int point;
    long index;

    long phaseStart;
    int missing;
    /**
     * Long.MAX_VALUE until a fall time is set; it is also the load default.
     */
    long fallAt = Long.MAX_VALUE;
    int stagger;
    boolean dawned;

    String shape = "";
    boolean summoned;
    boolean waitingSword;
    @Override public int lifetime() { return 0; }
    boolean abandoned;
    double layoutX, layoutY, layoutZ;
    float layoutFx = 0f, layoutFz = 1f;
    double layoutScale = 1;
    int timer = 600;
    double fallSpeed;
    float power = 5f;
    float craterScale = 1f;
    int debrisCount = 10;
    float debrisSpeed = 0.9f;
    boolean wet;


    /**
     * Physics and gravity are turned off; the star moves only by position changes from the server
     * logic or, while falling, from clientFall().
     */
    public ConstellationStar(EntityType<?> type, Level level) {
        super((EntityType)type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    /**
     * Defaults give no link (-1), no holder (-1), an unset stamp (0), a straight-down fall
     * direction and a 60-tick fly-in.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(PREV, -1);
        b.define(PHASE, RISING);
        b.define(STAMP, 0);
        b.define(SIZE, 1f);
        b.define(FLASH, 0);
        b.define(HELD, -1);
        // form 8 ticks, ignite 30 ticks
        b.define(TIMES, 524318);
        b.define(FALL_DIR, new Vector3f(0, -1, 0));
        b.define(FALL_SPEED, 0.3f);
        b.define(FLIGHT_FROM, new Vector3f());
        b.define(SWORD, false);
        b.define(FLY_TICKS, 60);
    }


    /**
     * Synced id only; use prev() to get the star, which also repairs a stale id on the server.
     */
    public int prevId() { return entityData.get(PREV); }
    void setPrev(@Nullable ConstellationStar prev) {
        prevUuid = prev == null ? null : prev.getUUID();
        entityData.set(PREV, prev == null ? -1 : prev.getId());
    }
    /** True once a link is known, even before {@link #prev} can resolve it. */
    public boolean linked() { return prevUuid != null || prevId() >= 0; }

    public int phase() { return entityData.get(PHASE); }
    /**
     * The synced stamp lets clients time animations; phaseStart is the server's own exact start
     * and is what the saved phase_age is built from.
     */
    void setPhase(int phase, long now) {
        entityData.set(PHASE, phase);
        entityData.set(STAMP, stamp(now));
        phaseStart = now;
    }

    public int stampValue() { return entityData.get(STAMP); }
    /**
     * Wraps game time into [0, 2^30) and adds 1, so a real stamp is never 0, which age() treats as
     * unset.
     */
    public static int stamp(long now) {
        return (int)Math.floorMod(now, 1L << 30) + 1;
    }

    /** Ticks since a stamped moment; huge if the stamp is unset. */
    public static float age(int stamp, long now, float partialTicks) {
        // 0 is reserved for "never stamped", so anything reading this sees a very old event.
        if (stamp == 0) return 1_000_000f;
        // Subtraction is done modulo 2^30 so wrap-around still gives the true gap: a stamp made at
        // time 2^30 - 3 holds 2^30 - 2, and at time 2^30 + 5 this gives floorMod(5 - (2^30 - 3),
        // 2^30) = 8.
        long d = Math.floorMod(Math.floorMod(now, 1L << 30) - (stamp - 1), 1L << 30);
        return d + partialTicks;
    }

    public float size() { return entityData.get(SIZE); }
    void setSize(float s) { entityData.set(SIZE, s); }

    public int flashStamp() { return entityData.get(FLASH); }
    void flash(long now) { entityData.set(FLASH, stamp(now)); }

    /**
     * Upper 16 bits of TIMES; held at 1 or more so callers can divide by it.
     */
    public int formTicks() {
        return Math.max(1, entityData.get(TIMES) >>> 16);
    }
    /**
     * Lower 16 bits of TIMES; may be 0.
     */
    public int igniteTicks() {
        return entityData.get(TIMES) & 0xFFFF;
    }
    /**
     * Packs both counts into one synced int: form is clamped to 1..32767 so the shift stays
     * positive, ignite to 0..65535. setTimes(8, 30) stores (8 << 16) | 30 = 524318.
     */
    void setTimes(int form, int ignite) {
        entityData.set(TIMES, (Math.clamp(form, 1, 32767) << 16) | Math.clamp(ignite, 0, 65535));
    }

    public Vector3fc fallDir() { return entityData.get(FALL_DIR); }
    /**
     * Converts to floats because the synced field is a Vector3f; the vector is not normalised
     * here.
     */
    void setFallDir(Vec3 d) {
        entityData.set(FALL_DIR, new Vector3f((float)d.x, (float)d.y, (float)d.z));
    }
    void setFallDir(Vector3fc d) {
        entityData.set(FALL_DIR, new Vector3f(d));
    }

    /** Offset the star flies in from, relative to its own position. */
    public Vector3fc flightFrom() { return entityData.get(FLIGHT_FROM); }
    /**
     * Never less than 1, since flightPoint divides by it.
     */
    public int flyTicks() { return Math.max(1, entityData.get(FLY_TICKS)); }
    /**
     * The tick count is floored at 1 when stored as well as when read.
     */
    void setFlight(Vec3 fromRelative, int ticks) {
        entityData.set(FLIGHT_FROM,
                new Vector3f((float)fromRelative.x, (float)fromRelative.y, (float)fromRelative.z));
        entityData.set(FLY_TICKS, Math.max(1, ticks));
    }

    public int heldId() { return entityData.get(HELD); }
    /**
     * Stores the UUID for saving and the session id for clients; passing null clears both.
     */
    void setHeld(@Nullable LivingEntity e) {
        mob = e == null ? null : e.getUUID();
        entityData.set(HELD, e == null ? -1 : e.getId());
    }

    public @Nullable UUID shooterId() { return shooter; }
    public @Nullable UUID groupId() { return group; }
    public int point() { return point; }
    public String shapeId() { return shape; }
    public long index() { return index; }
    public long fallAt() { return fallAt; }
    public boolean abandoned() { return abandoned; }
    public boolean summoned() { return summoned; }

    /** The client's predicted fall speed on a client, the server's fall speed otherwise. */
    public double speed() {
        return level().isClientSide() ? clientSpeed : fallSpeed;
    }

    /** Visible in the current phase. */
    public boolean lit() {
        // Every phase except WAITING and FORMING counts as visible.
        int p = phase();
        return p == RISING || p == PINNED || p == LINKING || p == IGNITING || p == FALLING || p == DESCENDING;
    }

    /** Down to its spot and held there. */
    public boolean inPlace() {
        int p = phase();
        return p == PINNED || p == LINKING || p == IGNITING;
    }

    /** The holding mob, found by its synced id or, on the server, by the saved UUID. */
    public @Nullable LivingEntity held() {
        // On the server, a star with no saved holder has none; on a client mob is always null, so
        // the lookup goes on with the synced id.
        if (mob == null && !level().isClientSide()) return null;
        Entity e = level().getEntity(heldId());
        // The UUID check stops a reused entity id from being taken for the holder.
        if (e instanceof LivingEntity le && (mob == null || le.getUUID().equals(mob))) return le;
        // Entity ids are not kept across reloads, so the server finds the mob by UUID and writes
        // its current id back into HELD for clients.
        if (mob != null && level() instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getEntity(mob) instanceof LivingEntity found) {
            entityData.set(HELD, found.getId());
            return found;
        }
        return null;
    }

    /**
     * Same two-step lookup as held(): synced id first, then, on the server only, the saved UUID,
     * refreshing PREV when found.
     */
    public @Nullable ConstellationStar prev() {
        Entity e = level().getEntity(prevId());
        // A star that is removed but still found by id is skipped, so the lookup falls through to
        // the UUID.
        if (e instanceof ConstellationStar s && !s.isRemoved()) return s;
        if (prevUuid != null && level() instanceof net.minecraft.server.level.ServerLevel sl
                && sl.getEntity(prevUuid) instanceof ConstellationStar s) {
            entityData.set(PREV, s.getId());
            return s;
        }
        return null;
    }


    /**
     * Maps a fraction of the fly-in to progress along the arc. The straight-up curve is a cubic
     * ease-out with a small sine bump of at most 0.04 that brings it to 1 slightly early; the
     * other is the 6t^5 - 15t^4 + 10t^3 curve, which starts and ends with zero speed and
     * acceleration (t = 0.5 gives 0.5).
     */
    public static double flightEase(double t, boolean straightUp) {
        t = Mth.clamp(t, 0, 1);
        return straightUp
                ? 1 - Math.pow(1 - t, 3) + Math.sin(t * Math.PI) * 0.04
                : t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** Offset from the star along a cubic Bezier arc that starts at the source and ends at the star. */
    public static Vec3 flight(Vector3fc from, double e) {
        double fx = from.x(), fy = from.y(), fz = from.z();
        double horizontal = Math.sqrt(fx * fx + fz * fz);
        // Under 0.25 blocks sideways there is no arc, just a straight line from the source to the
        // star; straightUp() uses the same limit, squared to 0.0625.
        if (horizontal < 0.25) {
            return new Vec3(fx * (1 - e), fy * (1 - e), fz * (1 - e));
        }
        // The first control point sits above the source by at least 3 blocks, more for a long
        // climb or a wide reach.
        double climb = Math.max(0, -fy);
        double rise = Math.max(3, climb * 0.6 + horizontal * 0.15);
        double aboveX = fx, aboveY = fy + rise, aboveZ = fz;
        // The second control point hovers above the star, 2 blocks plus 0.18 per block of
        // horizontal distance, capped at 10.
        double hoverX = 0, hoverY = Math.min(10, 2 + horizontal * 0.18), hoverZ = 0;
        double u = 1 - e;
        // Bernstein weights for source, lifted source and hover point; the end point is the star
        // itself (offset 0), so its weight drops out. With from = (10, 0, 0) and e = 0.5: rise 3,
        // hover 3.8, result (5, 2.55, 0).
        double b0f = u * u * u, b1f = 3 * u * u * e, b2f = 3 * u * e * e;
        return new Vec3(
                b0f * fx + b1f * aboveX + b2f * hoverX,
                b0f * fy + b1f * aboveY + b2f * hoverY,
                b0f * fz + b1f * aboveZ + b2f * hoverZ);
    }

    /**
     * Compares squared horizontal length with 0.0625 (0.25 squared), the same threshold flight()
     * uses to choose a straight line.
     */
    public boolean straightUp() {
        Vector3fc f = flightFrom();
        return f.x() * f.x() + f.z() * f.z() < 0.0625f;
    }

    /**
     * The argument is elapsed fly-in ticks; dividing by the synced length gives the fraction that
     * flightEase clamps to [0, 1].
     */
    public Vec3 flightPoint(float flyTicks) {
        double e = flightEase(flyTicks / (double)flyTicks(), straightUp());
        return position().add(flight(flightFrom(), e));
    }

    @Override public void tick() {
        super.tick();
        // The client never runs the server logic; it only advances its own fall prediction, the
        // dimming and the hook.
        if (level().isClientSide()) {
            if (clientFalling) clientFall();

            // Dimness moves 0.04 per tick toward 1 while SWORD is set and toward 0 otherwise, so a
            // full change takes 25 ticks.
            swordDimO = swordDim;
            swordDim = Mth.clamp(swordDim + (entityData.get(SWORD) ? 0.04f : -0.04f), 0, 1);
            Consumer<ConstellationStar> hook = clientTick;
            if (hook != null) hook.accept(this);
            return;
        }
        // Without ConstellationDart the server has nothing to drive the star, so it is removed at
        // once.
        ConstellationDart d = ConstellationDart.get();
        if (d == null) { discard(); return; }
        d.tickStar((net.minecraft.server.level.ServerLevel)level(), this);
    }


    /**
     * FALL_SPEED is written before the phase, so a client that sees FALLING in onSyncedDataUpdated
     * reads the starting speed from the same update.
     */
    void startFall(long now, double speed) {
        fallSpeed = speed;
        entityData.set(FALL_SPEED, (float)speed);
        setPhase(FALLING, now);
    }

    /** One fall tick's speed: the previous one plus the acceleration, capped. */
    public static double nextSpeed(double speed, double acceleration, double ceiling) {
        return Math.min(ceiling, speed + acceleration);
    }

    /** Whether this client is moving the star along its fall itself. */
    private boolean clientFalling;

    /** Whether this client has already seen the current FALLING phase start. */
    private boolean clientFallSeen;

    /** Fall speed predicted on this client; {@link #fallSpeed} is the server's. */
    private double clientSpeed;

    /** Moves the star one tick along its fall, scanning from the old position to the new one and
     *  stopping at the first solid block it passes through, so a large step cannot tunnel into terrain. */
    private void clientFall() {
        // Falls back to 0.15 acceleration and a 3.5 cap when ConstellationDart is not available on
        // this side.
        ConstellationDart d = ConstellationDart.get();
        double a = d == null ? 0.15 : d.meteorAcceleration();
        double max = d == null ? 3.5 : d.meteorMaxSpeed();
        // Speed grows by a per tick until it reaches max: from 0.3 with 0.15, the steps are 0.45,
        // 0.6, 0.75 and so on.
        clientSpeed = nextSpeed(clientSpeed, a, max);
        Vector3fc dir = fallDir();
        Vec3 from = position();
        Vec3 to = from.add(dir.x() * clientSpeed, dir.y() * clientSpeed, dir.z() * clientSpeed);
        // The whole step is swept, so at a speed of 3.5 the star cannot skip over a block that is
        // thinner than one step.
        Vec3 hit = strikePoint(level(), from, to);
        if (hit != null) {
            to = hit;
            clientFalling = false;
        }
        setPos(to);
    }

    /** Where the segment from → to first meets rock, or {@code null} if it never does. A block
     *  counts as rock unless it is {@link #fragile}. Lava stops it like rock, and an unloaded chunk
     *  stops it at the start. */
    static @Nullable Vec3 strikePoint(Level level, Vec3 from, Vec3 to) {
        // traverseBlocks visits each block the segment passes in order and stops at the first
        // non-null result; the last lambda gives null when the segment hits nothing.
        return BlockGetter.traverseBlocks(from, to, level, (l, p) -> {
            // An unloaded chunk ends the sweep at the start point, so the star does not move into
            // terrain the client cannot see.
            if (!l.hasChunkAt(p)) return from;
            // Lava has no collision shape, so the entry point into its full block box is used, or
            // the block centre if the segment misses that box.
            if (l.getFluidState(p).is(net.minecraft.tags.FluidTags.LAVA)) {
                return new net.minecraft.world.phys.AABB(p).clip(from, to)
                        .orElse(Vec3.atCenterOf(p));
            }
            net.minecraft.world.level.block.state.BlockState s = l.getBlockState(p);
            net.minecraft.world.phys.shapes.VoxelShape shape = s.getCollisionShape(l, p);
            // Blocks with no collision shape, and fragile ones, let the sweep go on to the next
            // block.
            if (shape.isEmpty() || fragile(l, p, s)) return null;
            // A partial shape such as a slab can be passed through without a hit, in which case
            // the sweep continues.
            net.minecraft.world.phys.BlockHitResult r = shape.clip(from, to, p);
            return r == null ? null : r.getLocation();
        }, l -> null);
    }

    /** What a meteor flies through rather than stops at: leaves and soft blocks, but never TNT or blocks with a block entity. */
    static boolean fragile(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
                           net.minecraft.world.level.block.state.BlockState state) {
        // Blocks with a block entity and TNT always stop the star, whatever their hardness.
        if (state.hasBlockEntity() || state.is(net.minecraft.world.level.block.Blocks.TNT)) return false;
        if (state.is(net.minecraft.tags.BlockTags.LEAVES)) return true;
        // A negative destroy speed marks an unbreakable block, so only blocks with hardness from 0
        // up to but not including 0.5 count as fragile.
        float hardness = state.getDestroySpeed(level, pos);
        return hardness >= 0 && hardness < 0.5f;
    }

    @Override public void onSyncedDataUpdated(java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> updated) {
        super.onSyncedDataUpdated(updated);
        // Only clients predict the fall; the server moves the star through its own logic.
        if (!level().isClientSide()) return;
        boolean falling = phase() == FALLING;
        // clientFallSeen stops later data updates during the same fall from resetting the
        // predicted speed or firing the hook again.
        if (falling && !clientFallSeen) {
            clientFallSeen = true;
            clientFalling = true;
            clientSpeed = entityData.get(FALL_SPEED);
            Consumer<ConstellationStar> hook = clientFallStarted;
            if (hook != null) hook.accept(this);
        } else if (!falling) {
            clientFallSeen = false;
            clientFalling = false;
        }
    }

    /** Position updates are not interpolated; while falling the client moves the star itself. */
    @Override protected net.minecraft.world.entity.InterpolationHandler createInterpolationHandler() {
        // With no target and empty steps, server position packets are not smoothed in.
        return new net.minecraft.world.entity.InterpolationHandler() {
            @Override public net.minecraft.core.@Nullable PositionAndRotation target() { return null; }
            @Override public boolean interpolateTo(net.minecraft.world.entity.@Nullable PositionPath position,
                                                   float yRot, float xRot, boolean hasRotation) { return clientFalling; }
            @Override public void interpolate() {}
            @Override public void applyPredictedMovement(Vec3 delta) {}
            @Override public boolean hasActiveInterpolation() { return false; }
            @Override public void cancel() {}
        };
    }


    @Override
    public boolean isPickable() { return false; }
    @Override public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float damage) { return false; }
    public boolean ignoreExplosion(Explosion explosion) { return true; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    /**
     * The passenger hangs with its vertical centre on the star's position.
     */
    @Override protected Vec3 getPassengerAttachmentPoint(Entity passenger, net.minecraft.world.entity.EntityDimensions dimensions, float scale) {
        return new Vec3(0, -passenger.getBbHeight() * 0.5, 0);
    }
    /**
     * Renders within 256 blocks, compared in squared distance.
     */
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return distance < 256 * 256; }

    /**
     * Both branches run before super.remove, so ConstellationDart and the client hook still see
     * the star before removal.
     */
    @Override public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        if (!level().isClientSide()) {
            ConstellationDart d = ConstellationDart.get();
            if (d != null) d.forget(this);
        } else {
            Consumer<ConstellationStar> hook = clientRemoved;
            if (hook != null) hook.accept(this);
        }
        super.remove(reason);
    }


    /**
     * Every field has a default, so data missing a key still loads.
     */
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        mob = input.read("mob", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        shooter = input.read("shooter", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        prevUuid = input.read("prev", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        group = input.read("group", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
        point = input.getIntOr("point", 0);
        index = input.getLongOr("index", 0L);
        fallAt = input.getLongOr("fall_at", Long.MAX_VALUE);
        stagger = input.getIntOr("stagger", 0);
        dawned = input.getBooleanOr("dawned", false);
        // Save data without the key loads as summoned, while a new entity starts unsummoned.
        summoned = input.getBooleanOr("summoned", true);
        setWaitingSword(input.getBooleanOr("waiting_sword", false));
        // When "abandoned" is missing, the star counts as abandoned unless "star_by_star" is true;
        // saves from this class always write star_by_star as true.
        abandoned = input.getBooleanOr("abandoned", !input.getBooleanOr("star_by_star", false));
        shape = input.getStringOr("shape", "");
        // The layout anchor falls back to the entity's current position when no layout was saved.
        layoutX = input.getDoubleOr("layout_x", getX());
        layoutY = input.getDoubleOr("layout_y", getY());
        layoutZ = input.getDoubleOr("layout_z", getZ());
        layoutFx = input.getFloatOr("layout_fx", 0f);
        layoutFz = input.getFloatOr("layout_fz", 1f);
        layoutScale = input.getDoubleOr("layout_scale", 1);
        timer = input.getIntOr("timer", 600);
        fallSpeed = input.getDoubleOr("fall_speed", 0);
        power = input.getFloatOr("power", 5f);
        craterScale = input.getFloatOr("crater_scale", 1f);
        debrisCount = input.getIntOr("debris_count", 10);
        debrisSpeed = input.getFloatOr("debris_speed", 0.9f);
        wet = input.getBooleanOr("wet", false);

        // A saved DESCENDING, WAITING or FORMING phase resumes as PINNED; a missing phase also
        // loads as PINNED.
        int phase = input.getIntOr("phase", PINNED);
        if (phase == DESCENDING || phase == WAITING || phase == FORMING) phase = PINNED;
        entityData.set(PHASE, phase);
        entityData.set(SIZE, input.getFloatOr("size", 1f));
        entityData.set(TIMES, input.getIntOr("times", 524318));

        float dx = input.getFloatOr("dir_x", 0f), dy = input.getFloatOr("dir_y", -1f), dz = input.getFloatOr("dir_z", 0f);
        entityData.set(FALL_DIR, new Vector3f(dx, dy, dz));
        entityData.set(FALL_SPEED, (float)fallSpeed);
        entityData.set(FLIGHT_FROM, new Vector3f(input.getFloatOr("from_x", 0f), input.getFloatOr("from_y", 0f), input.getFloatOr("from_z", 0f)));
        entityData.set(FLY_TICKS, input.getIntOr("fly_ticks", 60));

        // Long.MIN_VALUE marks that the live phase start is unknown after loading; the saved age
        // is kept in phaseAge so the next save writes it again until a new phase is set.
        phaseStart = Long.MIN_VALUE;
        phaseAge = input.getIntOr("phase_age", 0);
    }

    /** Age within the current phase, crossing unloads. */
    int phaseAge;

    /**
     * Writes every field that readAdditionalSaveData reads, with the same keys.
     */
    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {
        if (mob != null) output.store("mob", net.minecraft.core.UUIDUtil.CODEC, mob);
        if (shooter != null) output.store("shooter", net.minecraft.core.UUIDUtil.CODEC, shooter);
        if (prevUuid != null) output.store("prev", net.minecraft.core.UUIDUtil.CODEC, prevUuid);
        if (group != null) output.store("group", net.minecraft.core.UUIDUtil.CODEC, group);
        output.putInt("point", point);
        output.putLong("index", index);
        output.putLong("fall_at", fallAt);
        output.putInt("stagger", stagger);
        output.putBoolean("dawned", dawned);
        output.putBoolean("summoned", summoned);
        output.putBoolean("waiting_sword", waitingSword);
        output.putBoolean("abandoned", abandoned);
        // Always true here, so reloading this data uses the saved "abandoned" value as written.
        output.putBoolean("star_by_star", true);
        output.putString("shape", shape);
        output.putDouble("layout_x", layoutX);
        output.putDouble("layout_y", layoutY);
        output.putDouble("layout_z", layoutZ);
        output.putFloat("layout_fx", layoutFx);
        output.putFloat("layout_fz", layoutFz);
        output.putDouble("layout_scale", layoutScale);
        output.putInt("timer", timer);
        output.putDouble("fall_speed", fallSpeed);
        output.putFloat("power", power);
        output.putFloat("crater_scale", craterScale);
        output.putInt("debris_count", debrisCount);
        output.putFloat("debris_speed", debrisSpeed);
        output.putBoolean("wet", wet);
        output.putInt("phase", phase());
        output.putFloat("size", size());
        output.putInt("times", entityData.get(TIMES));
        Vector3fc d = fallDir();
        output.putFloat("dir_x", d.x());
        output.putFloat("dir_y", d.y());
        output.putFloat("dir_z", d.z());
        Vector3fc f = flightFrom();
        output.putFloat("from_x", f.x());
        output.putFloat("from_y", f.y());
        output.putFloat("from_z", f.z());
        output.putInt("fly_ticks", flyTicks());
        // A live server start gives the age as game time minus phaseStart, clamped into int range,
        // so a start at 940 saved at 1000 gives 60. Otherwise the loaded age is written again
        // unchanged.
        if (level() instanceof net.minecraft.server.level.ServerLevel sl && phaseStart != Long.MIN_VALUE) {
            output.putInt("phase_age", Math.clamp(sl.getGameTime() - phaseStart, 0, Integer.MAX_VALUE));
        } else {
            output.putInt("phase_age", phaseAge);
        }
    }
}
