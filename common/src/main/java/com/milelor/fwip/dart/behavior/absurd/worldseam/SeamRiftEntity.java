/*
 * Holds one rift opening whose geometry lives entirely in synced data, so server and clients share
 * the frame axes, half sizes, openness, wall block, link id, warning flag and carved mask. setup
 * places and sizes it, and setOpen, setWarning and setMask change it afterwards. liveShape turns
 * the interpolated openness into a lens through lens, then outline mirrors the mask onto it. On
 * the server, keep must be called again within 61 ticks of the last call, or tick discards the
 * entity. Nothing is written to disk, so the save hooks are empty.
 */
package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.milelor.fwip.entity.TemporaryEntity;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalOwner;
import com.milelor.fwip.portal.PortalShape;
import com.milelor.fwip.portal.PortalShapeSource;

import java.util.Base64;
import java.util.BitSet;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * The rift's opening: a lens-shaped portal shape along the seam, optionally restricted by a carved-cell mask.
 *
 * <p>Invisible, {@code noPhysics}, not saved, and discarded unless its owner keeps it alive.</p>
 */
public class SeamRiftEntity extends Entity implements TemporaryEntity, PortalOwner, PortalShapeSource {
    /**
     * The three frame axes are stored as float vectors for the serializer, so frame() gets them
     * back at float precision.
     */
    private static final EntityDataAccessor<Vector3fc> DATA_RIGHT = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_UP = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3fc> DATA_NORMAL = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.VECTOR3);
    /**
     * Half length runs along the seam and half width across it; outline also uses these two values
     * as the mask's column and row extents.
     */
    private static final EntityDataAccessor<Float> DATA_HALF_L = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HALF_W = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Openness is expected in 0..1; lens clamps whatever is stored into that range.
     */
    private static final EntityDataAccessor<Float> DATA_OPEN = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<net.minecraft.world.level.block.state.BlockState> DATA_FABRIC =
            SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<Integer> DATA_LINK = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_WARN = SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The carved-cell mask ({@link PortalShape#maskCols} by {@link PortalShape#maskRows}), base64-encoded.
     * Empty until known; then the plain lens is the shape.
     */
    private static final EntityDataAccessor<String> DATA_MASK =
            SynchedEntityData.defineId(SeamRiftEntity.class, EntityDataSerializers.STRING);

    /**
     * Server-only count of ticks since the last keep; it is neither synced nor saved.
     */
    private int unkept;
    /** Previous {@link #open}, for interpolation. */
    public float openO;

    public SeamRiftEntity(EntityType<? extends SeamRiftEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Until setup runs, the rift has the unit axes, half length 1, half width 0.5, is closed,
        // uses stone as its wall, has no link or warning, and has an empty mask.
        builder.define(DATA_RIGHT, new Vector3f(1, 0, 0));
        builder.define(DATA_UP, new Vector3f(0, 1, 0));
        builder.define(DATA_NORMAL, new Vector3f(0, 0, 1));
        builder.define(DATA_HALF_L, 1.0f);
        builder.define(DATA_HALF_W, 0.5f);
        builder.define(DATA_OPEN, 0.0f);
        builder.define(DATA_FABRIC, Blocks.STONE.defaultBlockState());
        builder.define(DATA_LINK, -1);
        builder.define(DATA_WARN, false);
        builder.define(DATA_MASK, "");
    }

    /** @param link the linked id, or -1 for none.
     *  @param fabric the block state of the wall around it. */
    void setup(PortalFrame frame, double halfL, double halfW, BlockState fabric, int link) {
        // The position becomes the opening's centre, which frame() reads back through position().
        setPos(frame.center());
        entityData.set(DATA_RIGHT, vec(frame.right()));
        entityData.set(DATA_UP, vec(frame.up()));
        entityData.set(DATA_NORMAL, vec(frame.normal()));
        entityData.set(DATA_HALF_L, (float) halfL);
        entityData.set(DATA_HALF_W, (float) halfW);
        entityData.set(DATA_FABRIC, fabric);
        entityData.set(DATA_LINK, link);
        // Runs after all fields are set so the recomputed size sees the new values.
        refreshDimensions();
    }

    /**
     * Narrows to floats because the synced vector serializer stores Vector3f.
     */
    private static Vector3f vec(Vec3 v) {
        return new Vector3f((float) v.x, (float) v.y, (float) v.z);
    }

    private static Vec3 vec(Vector3fc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    /** Position is the opening's centre; the axes come from the synced data, not the entity's facing. */
    public PortalFrame frame() {
        // Rebuilt from the synced fields on every call, so it always reflects the latest setup.
        return new PortalFrame(position(),
                vec(entityData.get(DATA_RIGHT)), vec(entityData.get(DATA_UP)), vec(entityData.get(DATA_NORMAL)),
                entityData.get(DATA_HALF_L), entityData.get(DATA_HALF_W));
    }

    /**
     * The lens for the given openness: it grows from one end along the seam, and its width follows the square
     * root of the opened fraction. A near-zero openness gives an empty lens.
     */
    public PortalShape lens(float open) {
        double hl = entityData.get(DATA_HALF_L);
        double hw = entityData.get(DATA_HALF_W);
        // Example: hl = 2 and open = 0.5 give s = 2, so half = hw * sqrt(2 / 4), about 0.71 * hw,
        // and the first ellipse pair is (0, 2); at open = 1, s = 4, the pair is (-2, 2) and half =
        // hw.
        double s = Math.max(0f, Math.min(1f, open)) * 2f * hl; // opened length along the seam
        // Below a millimetre of opened length, both across bounds are zero, which gives the empty
        // lens.
        if (s <= 1.0e-3) {
            return PortalShape.ellipse(hl, hl, 0.0, 0.0);
        }
        double half = hw * Math.sqrt(s / (2.0 * hl));
        return PortalShape.ellipse(hl - s, hl, -half, half);
    }

    public float open() {
        return entityData.get(DATA_OPEN);
    }

    /** Sets the base64-encoded carved-cell mask. */
    void setMask(String base64) {
        entityData.set(DATA_MASK, base64);
    }

    /** @param open displayed openness, 0..1. The lens, restricted by the mask when one is set and valid. */
    public PortalShape outline(float open) {
        PortalShape lens = lens(open);
        String m = entityData.get(DATA_MASK);
        // With no mask, or nothing open, there is nothing to restrict, so decoding is skipped.
        if (m.isEmpty() || lens.empty()) {
            return lens;
        }
        BitSet mask;
        try {
            // Malformed base64 throws IllegalArgumentException; the plain lens is returned then,
            // so a bad mask never breaks the shape.
            mask = BitSet.valueOf(Base64.getDecoder().decode(m));
        } catch (IllegalArgumentException ignored) {
            return lens;
        }
        // The mask's columns are sized from the half length and its rows from the half width.
        double hw = entityData.get(DATA_HALF_L);
        double hh = entityData.get(DATA_HALF_W);
        int cols = PortalShape.maskCols(hw);
        int rows = PortalShape.maskRows(hh);
        // Mirror each row of the mask horizontally.
        BitSet flipped = new BitSet(cols * rows);
        // Each set bit i is a row-major cell; for example, with cols = 4, bit 5 is row 1, column 1
        // and moves to 1 * 4 + 2 = 6.
        for (int i = mask.nextSetBit(0); i >= 0; i = mask.nextSetBit(i + 1)) {
            int r = i / cols;
            int c = i % cols;
            flipped.set(r * cols + (cols - 1 - c));
        }
        return lens.withMask(flipped, hw, hh);
    }

    @Override
    public @Nullable PortalShape liveShape(int end, float partialTick) {
        // Only end 1 gets a shape; every other end gets null.
        if (end != 1) {
            return null;
        }
        // Blends last tick's openness with the current value so the opening grows smoothly between
        // ticks.
        return outline(Mth.lerp(partialTick, openO, open()));
    }

    void setOpen(float f) {
        entityData.set(DATA_OPEN, f);
    }

    void setWarning(boolean w) {
        entityData.set(DATA_WARN, w);
    }

    public boolean warning() {
        return entityData.get(DATA_WARN);
    }

    public BlockState fabric() {
        return entityData.get(DATA_FABRIC);
    }

    public int link() {
        return entityData.get(DATA_LINK);
    }

    public double halfLength() {
        return entityData.get(DATA_HALF_L);
    }

    public double halfWidth() {
        return entityData.get(DATA_HALF_W);
    }

    /** Resets the discard countdown. */
    void keep() {
        unkept = 0;
    }

    @Override
    public void tick() {
        // Taken before super.tick, so openO always holds the value from the start of this tick for
        // liveShape to blend from.
        openO = open();
        super.tick();
        // The countdown runs only on the server; clients drop the entity when the server removes
        // it.
        if (level() instanceof ServerLevel) {
            // Discarded once it has not been kept for more than 60 ticks.
            if (++unkept > 60) {
                discard();
            }
        }
    }

    @Override
    public Vec3 getLightProbePosition(float partialTicks) {
        // Samples light 0.4 blocks in front of the opening along its normal instead of at its
        // centre.
        return position().add(frame().normal().scale(0.4));
    }

    /** The frame's bounds with a margin around the opening. */
    public AABB riftBounds() {
        return frame().bounds(1.4);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compares squared distances to skip a square root; the 96-block range scales with the
        // entity view-scale setting.
        double d = 96.0 * getViewScale();
        return distance < d * d;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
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
    public boolean canUsePortal(boolean ignorePassenger) {
        return false;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return false;
    }

    @Override
    public int lifetime() {
        // Returning 0 means the rift has no lifetime of its own; removal comes only through the
        // keep countdown in tick.
        return 0; // kept alive by its owner
    }

    @Override
    public boolean savesToDisk() {
        // Together with shouldBeSaved, this keeps the rift out of saved chunks, which is why the
        // save hooks below have nothing to do.
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }
}
