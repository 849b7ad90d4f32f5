package com.milelor.fwip.entity;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Visits the non-air blocks of a world box chunk by chunk, skipping unloaded chunks and sections
 * that hold only air. Large footprints only walk loaded chunks near the anchor entity or a player,
 * and the walk's strides widen so the number of visited cells stays within a budget.
 */
public final class BlockScan {
    /** Chunk-column count up to which every touched chunk is walked directly. */
    static final int DIRECT_COLUMNS = 64 * 64;

    /** Chebyshev radius, in chunks, around the anchor's own chunk that counts as live. */
    static final int LIVE_RADIUS = 8;

    private BlockScan() {}

    /** Sees one non-air block of a scan. */
    @FunctionalInterface
    public interface Visitor {
        /**
         * @param pos   the block's position; a cursor the scan reuses, so keep {@code pos.immutable()}
         * @param faces on how many axes the cell lies in the scan's edge, outside the box itself (0 to 3)
         * @return whether the scan goes on
         */
        boolean visit(BlockPos pos, BlockState state, int faces);
    }

    /**
     * Visits the non-air blocks of the cells {@code box} touches, widened by {@code edge} cells on every side, in
     * loaded chunks only, until the visitor says stop. Over {@code budget} cells, every {@code stride}-th cell is
     * visited on each axis instead, the smallest stride that keeps within the budget, on a grid through the box's
     * own first cell (so the one layer of a thin box, the floor under a giant, is never stepped over).
     */
    public static void scan(Level level, AABB box, int edge, int budget, @Nullable Entity anchor, Visitor visitor) {
        // The box's own cells; touching a face by 1e-7 does not reach the next cell.
        // A box thinner than that still has its one cell.
        int bx0 = Mth.floor(box.minX + 1.0E-7), bx1 = Math.max(bx0, Mth.floor(box.maxX - 1.0E-7));
        int by0 = Mth.floor(box.minY + 1.0E-7), by1 = Math.max(by0, Mth.floor(box.maxY - 1.0E-7));
        int bz0 = Mth.floor(box.minZ + 1.0E-7), bz1 = Math.max(bz0, Mth.floor(box.maxZ - 1.0E-7));
        int x0 = bx0 - edge, x1 = bx1 + edge;
        int z0 = bz0 - edge, z1 = bz1 + edge;
        int y0 = Math.max(level.getMinY(), by0 - edge), y1 = Math.min(level.getMaxY(), by1 + edge);
        if (y0 > y1) return;
        long cells = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        int stride = 1;
        while (cells > (long) Math.max(1, budget) * stride * stride * stride) stride++;
        int ox = bx0 - (bx0 - x0) / stride * stride, oy = by0 - (by0 - y0) / stride * stride;
        int oz = bz0 - (bz0 - z0) / stride * stride;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (long column : columns(level, x0 >> 4, x1 >> 4, z0 >> 4, z1 >> 4, anchor)) {
            int cx = (int) (column >> 32), cz = (int) column;
            if (!level.hasChunk(cx, cz)) continue;
            ChunkAccess chunk = level.getChunk(cx, cz);
            for (int sy = SectionPos.blockToSectionCoord(y0); sy <= SectionPos.blockToSectionCoord(y1); sy++) {
                LevelChunkSection section = chunk.getSection(chunk.getSectionIndexFromSectionY(sy));
                if (section.hasOnlyAir()) continue;
                int lowY = Math.max(y0, sy << 4), highY = Math.min(y1, (sy << 4) + 15);
                for (int x = first(ox, cx << 4, stride); x <= Math.min(x1, (cx << 4) + 15); x += stride) {
                    for (int y = first(oy, lowY, stride); y <= highY; y += stride) {
                        for (int z = first(oz, cz << 4, stride); z <= Math.min(z1, (cz << 4) + 15); z += stride) {
                            BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                            if (state.isAir()) continue;
                            int faces = (x < bx0 || x > bx1 ? 1 : 0) + (y < by0 || y > by1 ? 1 : 0)
                                    + (z < bz0 || z > bz1 ? 1 : 0);
                            if (!visitor.visit(pos.set(x, y, z), state, faces)) return;
                        }
                    }
                }
            }
        }
    }

    /** The first cell at or after {@code from} on the stride grid that starts at {@code origin}. */
    private static int first(int origin, int from, int stride) {
        if (from <= origin) return origin;
        return origin + (from - origin + stride - 1) / stride * stride;
    }

    /**
     * The chunk columns to walk, each packed as x in the high and z in the low 32 bits: all of them up to
     * {@link #DIRECT_COLUMNS}, past that only those within {@link #LIVE_RADIUS} of the anchor or of a player.
     */
    private static LongArrayList columns(Level level, int cx0, int cx1, int cz0, int cz1, @Nullable Entity anchor) {
        LongArrayList out = new LongArrayList();
        if ((long) (cx1 - cx0 + 1) * (cz1 - cz0 + 1) <= DIRECT_COLUMNS) {
            for (int cx = cx0; cx <= cx1; cx++) {
                for (int cz = cz0; cz <= cz1; cz++) out.add(((long) cx << 32) | (cz & 0xFFFFFFFFL));
            }
            return out;
        }
        LongOpenHashSet seen = new LongOpenHashSet();
        java.util.List<Entity> centres = new java.util.ArrayList<>();
        if (anchor != null) centres.add(anchor);
        for (Player p : level.players()) centres.add(p);
        for (Entity e : centres) {
            int ex = SectionPos.blockToSectionCoord(Mth.floor(e.getX()));
            int ez = SectionPos.blockToSectionCoord(Mth.floor(e.getZ()));
            for (int cx = Math.max(cx0, ex - LIVE_RADIUS); cx <= Math.min(cx1, ex + LIVE_RADIUS); cx++) {
                for (int cz = Math.max(cz0, ez - LIVE_RADIUS); cz <= Math.min(cz1, ez + LIVE_RADIUS); cz++) {
                    long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
                    if (seen.add(key)) out.add(key);
                }
            }
        }
        return out;
    }

    /**
     * Whether {@code box} overlaps no block's collision shape, as {@code entity} meets them. Cells in the one-cell
     * edge count only for shapes that reach out of their cell.
     */
    public static boolean noCollision(Level level, @Nullable Entity entity, AABB box, int budget) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        VoxelShape body = Shapes.create(box);
        boolean[] clear = {true};
        scan(level, box, 1, budget, entity, (pos, state, faces) -> {
            if ((faces != 1 || state.hasLargeCollisionShape()) && faces < 2) {
                VoxelShape shape = context.getCollisionShape(state, level, pos);
                if (!shape.isEmpty() && Shapes.joinIsNotEmpty(shape.move(pos), body, BooleanOp.AND)) clear[0] = false;
            }
            return clear[0];
        });
        return clear[0];
    }

    /** Whether a line from {@code from} to {@code to} meets no block collider; fluids do not block it. */
    public static boolean rayClear(Level level, Vec3 from, Vec3 to, Entity entity) {
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity))
                .getType() == HitResult.Type.MISS;
    }
}
