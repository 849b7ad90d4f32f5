package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.entity.TemporaryEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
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
 * A READING taken from the real ground - never placed blocks. It records the
 * walkable surface under a 7x7 column footprint; its *included mask* bounds it.
 *
 * <p>The server ticks it through {@link RubberWorldDart}; the client entity only
 * runs {@link #clientTick}.
 */
public class RubberPatch extends Entity implements TemporaryEntity {
    /**
     * 7 x 7 = 49 cells, so one bit per cell fits in the long MASK.
     */
    public static final int SIZE = 7;
    /**
     * HALF = 3; valid offsets run from -3 to 3 on each axis.
     */
    public static final int HALF = SIZE / 2;

    /** Included offsets (bit index), relative to {@link #center()}. */
    private static final EntityDataAccessor<Long> MASK =
            SynchedEntityData.defineId(RubberPatch.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(RubberPatch.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> MAX_LIFE =
            SynchedEntityData.defineId(RubberPatch.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> GRABBER =
            SynchedEntityData.defineId(RubberPatch.class, EntityDataSerializers.INT);
    /** Position the grabber holds. */
    private static final EntityDataAccessor<BlockPos> GRAB =
            SynchedEntityData.defineId(RubberPatch.class, EntityDataSerializers.BLOCK_POS);
    /** The elastic string's displacement. */
    private static final EntityDataAccessor<Vector3fc> STRETCH =
            SynchedEntityData.defineId(RubberPatch.class, EntityDataSerializers.VECTOR3);
    /** Stamp of the last snap (client trigger). */
    private static final EntityDataAccessor<Integer> SNAP =
            SynchedEntityData.defineId(RubberPatch.class, EntityDataSerializers.INT);

    /** Client-only tick hook; null = inert. */
    public static @Nullable Consumer<RubberPatch> clientTick;

    @Nullable UUID shooter;
    @Nullable UUID grabberUuid;  // the grabber's UUID (entity id is not persistent)
    /** Per-cell surface Y, indexed (dx+HALF)*SIZE + (dz+HALF); MIN_VALUE = none. */
    final int[] surface = new int[SIZE * SIZE];
    /**
     * MIN_VALUE marks "never scanned" and forces the next refreshSurfaces() to read the ground.
     */
    private long surfaceTick = Long.MIN_VALUE;

    public RubberPatch(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        // Every cell reads as "no surface" until the first scan.
        Arrays.fill(this.surface, Integer.MIN_VALUE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(MASK, 0L);
        builder.define(LIFE, 0);
        builder.define(MAX_LIFE, 1);
        builder.define(GRABBER, -1);
        builder.define(GRAB, BlockPos.ZERO);
        builder.define(STRETCH, new Vector3f());
        builder.define(SNAP, 0);
    }

    /**
     * Position is set by the caller; {@link #center} is derived from it.
     */
    public void setup(long mask, int life, @Nullable UUID shooter) {
        this.entityData.set(MASK, mask);
        this.entityData.set(LIFE, life);
        // MAX_LIFE never drops below 1, even for a life of 0 or less.
        this.entityData.set(MAX_LIFE, Math.max(1, life));
        this.shooter = shooter;
    }

    /** The recorded column base: grid (0,0) lives over this cell. */
    public BlockPos center() {
        // The small nudge keeps a Y a hair under a whole number, like 64.99995, in the intended
        // cell 65 after flooring.
        return BlockPos.containing(getX(), getY() + 1.0E-4, getZ());
    }

    /** The reference Y the offsets measure from (the sampled floor level). */
    public int refTop() {
        return Mth.floor(getY() + 1.0E-4);
    }

    public long mask() {
        return this.entityData.get(MASK);
    }

    public int life() {
        return this.entityData.get(LIFE);
    }

    /** The lifetime this patch was created with. */
    public int maxLife() {
        return this.entityData.get(MAX_LIFE);
    }

    void setLife(int life) {
        this.entityData.set(LIFE, life);
    }

    public static int index(int dx, int dz) {
        // Example: (-3,-3) gives 0, (0,0) gives 24 and (3,3) gives 48.
        return (dx + HALF) * SIZE + (dz + HALF);
    }

    public boolean included(int dx, int dz) {
        // The range check must come first: an out-of-range offset would produce a negative or
        // too-large index, and Java masks shift counts to 0..63, so it would read an unrelated
        // bit.
        if (Math.abs(dx) > HALF || Math.abs(dz) > HALF) return false;
        return ((mask() >>> index(dx, dz)) & 1L) != 0;
    }

    public boolean isEdge(int dx, int dz) {
        return included(dx, dz) && (Math.abs(dx) == HALF || Math.abs(dz) == HALF);
    }

    /** The cell's walkable surface Y (MIN_VALUE = none/excluded). */
    public int surfaceY(int dx, int dz) {
        // Reading may trigger a rescan of all 49 columns.
        refreshSurfaces();
        if (!included(dx, dz)) return Integer.MIN_VALUE;
        return this.surface[index(dx, dz)];
    }

    public int surfaceAt(double x, double z) {
        BlockPos c = center();
        // Flooring maps negative coordinates correctly, e.g. x = -0.5 gives column -1.
        return surfaceY(Mth.floor(x) - c.getX(), Mth.floor(z) - c.getZ());
    }

    /**
     * Re-reading ground is expensive, so re-scan at most every 10 ticks.
     * {@link #invalidateSurfaces()} forces a re-scan after terrain rewrites.
     */
    private void refreshSurfaces() {
        long now = level().getGameTime();
        // The now >= surfaceTick test forces a rescan if game time has moved backwards, so a stale
        // stamp cannot block refreshes for long.
        if (this.surfaceTick != Long.MIN_VALUE && now - this.surfaceTick < 10 && now >= this.surfaceTick) {
            return;
        }
        this.surfaceTick = now;
        BlockPos c = center();
        int ref = refTop();
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                // Each column is searched from 2 above the reference level down to 3 below it.
                this.surface[index(dx, dz)] = findSurface(level(), c.getX() + dx, c.getZ() + dz, ref, 2, 3);
            }
        }
    }

    void invalidateSurfaces() {
        this.surfaceTick = Long.MIN_VALUE;
    }

    /**
     * Highest walkable ground Y for the column at (x,z), searched from
     * {@code ref + up} down to {@code ref - down}. MIN_VALUE = none found.
     */
    public static int findSurface(Level level, int x, int z, int ref, int up, int down) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Searching from the top down returns the highest match. A valid level needs a solid top
        // at top - 1 and a passable cell at top; unloaded or out-of-height positions are skipped.
        for (int top = ref + up; top >= ref - down; top--) {
            p.set(x, top - 1, z);
            if (!level.isLoaded(p) || level.isOutsideBuildHeight(p)) continue;
            if (!TerrainUtil.solidTop(level, p)) continue;
            p.set(x, top, z);
            if (TerrainUtil.blocksMovement(level, p)) continue;
            return top;
        }
        return Integer.MIN_VALUE;
    }

    /** True when the entity's feet rest on this surface. */
    public boolean isOn(Entity e, double above) {
        int s = surfaceAt(e.getX(), e.getZ());
        if (s == Integer.MIN_VALUE) return false;
        // Example: s = 64, above = 1 accepts feet from 63.4 to 65.0.
        return e.getY() >= s - 0.6 && e.getY() <= s + above;
    }

    /** World AABB of the recorded column (proximity lookups). */
    public AABB area(double above) {
        BlockPos c = center();
        int ref = refTop();
        // Max X and Z get +1 so the box covers the whole last block column. Y spans 4 below the
        // reference to HALF + above over it.
        return new AABB(c.getX() - HALF, ref - 4, c.getZ() - HALF,
                c.getX() + HALF + 1, ref + HALF + above, c.getZ() + HALF + 1);
    }

    public List<Entity> onPatch(double above) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : level().getEntities(this, area(above),
                e -> !e.isSpectator() && !(e instanceof RubberPatch))) {
            if (isOn(e, above)) out.add(e);
        }
        return out;
    }

    // ---- grab state (synced) ------------------------------------------------

    public int grabberId() {
        return this.entityData.get(GRABBER);
    }

    public BlockPos grabPos() {
        return this.entityData.get(GRAB);
    }

    public Vector3fc stretch() {
        return this.entityData.get(STRETCH);
    }

    public int snapStamp() {
        return this.entityData.get(SNAP);
    }

    void setGrab(@Nullable Entity who, BlockPos at) {
        this.grabberUuid = who == null ? null : who.getUUID();
        // -1 means "not grabbed" and is what isGrabbed() tests for.
        this.entityData.set(GRABBER, who == null ? -1 : who.getId());
        this.entityData.set(GRAB, at);
        // Every grab change resets the stretch to zero.
        this.entityData.set(STRETCH, new Vector3f());
    }

    /** Writes the string displacement. */
    void setStretch(Vec3 v) {
        this.entityData.set(STRETCH, new Vector3f((float) v.x, (float) v.y, (float) v.z));
    }

    void markSnap() {
        // Game-time stamp wrapped below 2^30 so it stays positive; the client
        // reacts to the value changing.
        this.entityData.set(SNAP, Math.floorMod(level().getGameTime(), 1 << 30) + 1);
    }

    public boolean isGrabbed() {
        return grabberId() >= 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // The hook is read once so the null check and the call see the same value.
            Consumer<RubberPatch> c = clientTick;
            if (c != null) c.accept(this);
            return;
        }
        RubberWorldDart d = RubberWorldDart.get();
        if (d == null) {
            discard();  // no dart to drive it
            return;
        }
        d.tickPatch((ServerLevel) level(), this);
    }

    @Override
    public int lifetime() {
        return life();
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    /** The patch entity itself sets off no block triggers. */
    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }

    @Override
    public boolean shouldBeSaved() {
        return !isRemoved();
    }

    /**
     * Grab state and grabberUuid are not saved, so a reloaded patch comes back ungrabbed with
     * GRABBER = -1.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        this.entityData.set(MASK, input.getLongOr("mask", 0L));
        this.entityData.set(LIFE, input.getIntOr("life", 0));
        this.entityData.set(MAX_LIFE, Math.max(1, input.getIntOr("max_life", 1)));
        this.shooter = input.read("shooter", UUIDUtil.CODEC).orElse(null);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putLong("mask", mask());
        output.putInt("life", life());
        output.putInt("max_life", maxLife());
        if (shooter != null) output.store("shooter", UUIDUtil.CODEC, shooter);
    }

    /** Bounding-box volume: width * width * height. */
    public static double volume(Entity e) {
        // Example: width 0.6 and height 1.8 give 0.648.
        return e.getBbWidth() * e.getBbWidth() * e.getBbHeight();
    }

    /** The grabbing LivingEntity, or null. */
    public @Nullable LivingEntity grabber() {
        // Returns null both when the id matches no entity and when it matches a non-living one.
        return level().getEntity(grabberId()) instanceof LivingEntity l ? l : null;
    }
}
