package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalShape;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Carving of the world along a seam: which cells the cut covers, turning them into
 * skin, and giving them back.
 */
public final class SeamCarve {

    /**
     * Samples per axis in each cell: 6³ = 216 points, at 1/12, 3/12 … 11/12 of the block.
     */
    private static final int SAMPLES = 6;
    /** The deepest a stayed block still blocks a cell. */
    static final double BLOCKING_DEPTH = 0.9;

    private SeamCarve() {}

    public record Cell(BlockPos pos, double along) {}

    /**
     * The cells the cut touches, nearest the mouth first, each with the smallest
     * {@code along} of its samples inside the cut.
     */
    public static List<Cell> cells(SeamGeometry geometry, double width, double depth, double front) {
        AABB box = geometry.cutBox(width, depth, front);
        var cells = new ArrayList<Cell>();

        // Flooring the max keeps a cell the box only touches on its edge. No sample lies inside
        // such a cell, so it is dropped below.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);

        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    // The nearest sample inside the cut speaks for the cell.
                    double along = Double.MAX_VALUE;
                    for (int i = 0; i < SAMPLES; i++)
                        for (int j = 0; j < SAMPLES; j++)
                            for (int k = 0; k < SAMPLES; k++) {
                                Vec3 point = new Vec3(x + (i + .5) / SAMPLES, y + (j + .5) / SAMPLES, z + (k + .5) / SAMPLES);
                                if (geometry.inCut(point, width, depth, front))
                                    along = Math.min(along, geometry.alongOf(point));
                            }
                    // Cells where no sample fell inside the cut keep the sentinel and are left
                    // out.
                    if (along != Double.MAX_VALUE) cells.add(new Cell(new BlockPos(x, y, z), along));
                }
        // The sort is stable, so cells with equal along keep their x, y, z scan order.
        cells.sort(Comparator.comparingDouble(Cell::along));
        return cells;
    }

    /**
     * Skins the block at {@code pos} and everything depending on it. Returns the
     * positions taken, empty when there was nothing to take, {@code null} when the
     * take was refused.
     */
    static @Nullable List<BlockPos> take(ServerLevel level, BlockPos pos, SeamGeometry geometry,
                                         double width, double depth, double front,
                                         UUID handle, @Nullable Entity shooter, Set<BlockPos> prints) {
        BlockState base = level.getBlockState(pos);
        // Already ours or already skin: nothing to take.
        if (prints.contains(pos) || base.is(WorldSeamDart.SKIN.get())) return List.of();
        // Open space gives an empty list, not a refusal.
        if (SeamWorld.isOpenSpace(base)) return List.of();
        // Refused before anything has changed, so there is nothing to put back.
        if (SeamWorld.skipped(level, pos, base, shooter)) return null;

        var taken = new ArrayList<BlockPos>();
        skin(level, pos, base, geometry, width, depth, front, handle);
        taken.add(pos.immutable());

        // Whatever depends on a taken block goes with it.
        var frontier = new ArrayDeque<BlockPos>();
        frontier.add(pos.immutable());
        while (!frontier.isEmpty()) {
            BlockPos p = frontier.poll();
            for (Direction d : Direction.values()) {
                BlockPos q = p.relative(d);
                // Positions already taken in this call, or already in prints, are not taken again.
                if (taken.contains(q) || prints.contains(q)) continue;
                BlockState state = level.getBlockState(q);
                if (state.is(WorldSeamDart.SKIN.get())) continue;
                if (!SeamWorld.dependsOn(level, q, state, d.getOpposite(), p)) continue;
                // Too many dependents, or one that may not be taken: give everything back.
                if (taken.size() > SeamWorld.MAX_DEPENDANTS || SeamWorld.skipped(level, q, state, shooter)) {
                    putBack(level, taken, handle);
                    return null;
                }
                skin(level, q, state, geometry, width, depth, front, handle);
                taken.add(q.immutable());
                frontier.add(q.immutable());
            }
        }
        // Neighbors are notified only once the whole group is skin, and never for a refused take.
        notifyChanged(level, taken);
        return taken;
    }

    /** Turns a position into the seam's skin, remembering what it was. */
    private static void skin(ServerLevel level, BlockPos pos, BlockState base, SeamGeometry geometry,
                             double width, double depth, double front, UUID handle) {
        WorldChangeLedger.take(level, pos, WorldSeamDart.SKIN.get().defaultBlockState(),
                "fwip:world_seam_dart", handle, SeamWorld.QUIET);
        // The skin keeps the replaced state and the cut's shape. The update sends that block
        // entity to clients.
        if (level.getBlockEntity(pos) instanceof SeamSkinBlockEntity skin) {
            skin.setup(base, level, geometry, width, depth, front);
            level.sendBlockUpdated(pos, skin.getBlockState(), skin.getBlockState(), 2);
        }
    }

    private static void putBack(ServerLevel level, List<BlockPos> taken, UUID handle) {
        // Last taken goes first, so dependents come back before the blocks they rest on. Positions
        // this handle no longer owns are left alone.
        for (int i = taken.size() - 1; i >= 0; i--) {
            BlockPos p = taken.get(i);
            if (SeamWorld.owns(level, p, handle)) WorldChangeLedger.restore(level, p, SeamWorld.QUIET);
        }
    }

    /**
     * Updates neighbors and shapes around the taken positions, for both the skin and
     * the state it replaced.
     */
    private static void notifyChanged(ServerLevel level, List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            BlockState now = level.getBlockState(pos);
            // Null when no original is recorded, and then the removal effects are skipped.
            BlockState was = SeamWorld.original(level, pos);
            level.updateNeighborsAt(pos, now.getBlock());
            if (was != null) {
                was.affectNeighborsAfterRemoval(level, pos, false);
                was.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
            }
            now.updateNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
        }
    }

    /** Gives back what the ledger still owns, last taken first. */
    static List<BlockPos> restore(ServerLevel level, Collection<BlockPos> positions, UUID handle) {
        // Copied so it can be walked backwards. The collection's own order decides what counts as
        // last taken.
        var list = new ArrayList<>(positions);
        var restored = new ArrayList<BlockPos>();
        for (int i = list.size() - 1; i >= 0; i--) {
            BlockPos pos = list.get(i);
            if (SeamWorld.owns(level, pos, handle)) {
                WorldChangeLedger.restore(level, pos, SeamWorld.QUIET);
                restored.add(pos);
            }
        }
        // Neighbor updates only once every block is back.
        for (BlockPos pos : restored) {
            BlockState state = level.getBlockState(pos);
            level.updateNeighborsAt(pos, state.getBlock());
            state.updateNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
            state.updateIndirectNeighbourShapes(level, pos, Block.UPDATE_CLIENTS);
        }
        return restored;
    }

    /**
     * The mask cells of the full lens behind which a stayed block sits, between the
     * front and the blocking depth. {@code null}: no cell is blocked.
     */
    static @Nullable BitSet blocked(SeamGeometry geometry, double width,
                                    double depth, double front, Set<BlockPos> stays) {
        if (stays.isEmpty()) return null;
        PortalFrame frame = geometry.frame(width);
        PortalShape circle = geometry.fullLens(width);
        int cols = PortalShape.maskCols(frame.halfW()), rows = PortalShape.maskRows(frame.halfH());
        BitSet blocked = new BitSet(cols * rows);
        // Blocking stops at 0.9 even for a deeper cut: with depth 2 the scan only reaches -0.9.
        double deepest = Math.min(depth, BLOCKING_DEPTH);
        for (int row = 0; row < rows; row++)
            for (int col = 0; col < cols; col++) {
                // Mask cells are 1/8 block wide, so column 0 is centered at -halfW + 0.0625.
                double x = -frame.halfW() + (col + .5) * 0.125;
                double y = -frame.halfH() + (row + .5) * 0.125;
                // Only cells inside the outline.
                if (!circle.outlineContains(x, y)) continue;
                // Scanned front to back; the first stayed block marks the cell.
                for (double z = front - 0.0625; z >= -deepest; z -= 0.125)
                    if (stays.contains(BlockPos.containing(frame.fromLocal(x, y, z)))) {
                        // Row-major index, matching the cols computed from halfW.
                        blocked.set(row * cols + col);
                        break;
                    }
            }
        // A mask with no bits set returns null, the same as having no stays.
        return blocked.isEmpty() ? null : blocked;
    }
}
