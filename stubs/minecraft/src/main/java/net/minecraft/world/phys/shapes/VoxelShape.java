// Stand-in for Minecraft's VoxelShape: only what this mod calls.
package net.minecraft.world.phys.shapes;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.doubles.DoubleList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape kept as a plain list of boxes (block-local coordinates, 0..1 for a full block). */
public class VoxelShape {
    protected final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB out = boxes.get(0);
        for (AABB b : boxes) {
            out = out.minmax(b);
        }
        return out;
    }

    /** The lowest coordinate of the shape on the axis (+infinity when empty). */
    public double min(Direction.Axis axis) {
        double out = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) {
            out = Math.min(out, axis.choose(b.minX, b.minY, b.minZ));
        }
        return out;
    }

    /** The highest coordinate of the shape on the axis (-infinity when empty). */
    public double max(Direction.Axis axis) {
        double out = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            out = Math.max(out, axis.choose(b.maxX, b.maxY, b.maxZ));
        }
        return out;
    }

    /** Every box edge on the axis, ascending, each once. */
    public DoubleList getCoords(Direction.Axis axis) {
        java.util.TreeSet<Double> set = new java.util.TreeSet<>();
        for (AABB b : boxes) {
            set.add(axis.choose(b.minX, b.minY, b.minZ));
            set.add(axis.choose(b.maxX, b.maxY, b.maxZ));
        }
        DoubleList out = new DoubleArrayList();
        set.forEach(out::add);
        return out;
    }

    /**
     * How far a box may move along the axis (up to {@code desired}) before it touches this shape; only boxes
     * that overlap it on the other two axes stop it.
     */
    public double collide(Direction.Axis axis, AABB moving, double desired) {
        double out = desired;
        for (AABB b : boxes) {
            if (!overlapsOthers(axis, moving, b)) {
                continue;
            }
            double movingMin = axis.choose(moving.minX, moving.minY, moving.minZ);
            double movingMax = axis.choose(moving.maxX, moving.maxY, moving.maxZ);
            double boxMin = axis.choose(b.minX, b.minY, b.minZ);
            double boxMax = axis.choose(b.maxX, b.maxY, b.maxZ);
            if (out > 0 && boxMin >= movingMax - 1.0E-7D) {
                out = Math.min(out, boxMin - movingMax);
            } else if (out < 0 && boxMax <= movingMin + 1.0E-7D) {
                out = Math.max(out, boxMax - movingMin);
            }
        }
        return out;
    }

    private static boolean overlapsOthers(Direction.Axis axis, AABB a, AABB b) {
        boolean x = axis == Direction.Axis.X || a.minX < b.maxX - 1.0E-7D && a.maxX > b.minX + 1.0E-7D;
        boolean y = axis == Direction.Axis.Y || a.minY < b.maxY - 1.0E-7D && a.maxY > b.minY + 1.0E-7D;
        boolean z = axis == Direction.Axis.Z || a.minZ < b.maxZ - 1.0E-7D && a.maxZ > b.minZ + 1.0E-7D;
        return x && y && z;
    }

    public VoxelShape optimize() {
        return this;
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) {
            out.add(b.move(x, y, z));
        }
        return new VoxelShape(out);
    }

    public VoxelShape move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public void forAllBoxes(BoxConsumer consumer) {
        for (AABB b : boxes) {
            consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
        }
    }

    /** The nearest entry of the segment into this shape placed at {@code pos}, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB b : boxes) {
            AABB box = b.move(pos);
            var at = box.clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < bestDist) {
                bestDist = at.get().distanceToSqr(from);
                best = new BlockHitResult(at.get(), face(box, at.get()), pos, box.contains(from));
            }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 p) {
        double[] d = {Math.abs(p.x - box.minX), Math.abs(p.x - box.maxX), Math.abs(p.y - box.minY),
                Math.abs(p.y - box.maxY), Math.abs(p.z - box.minZ), Math.abs(p.z - box.maxZ)};
        Direction[] f = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) {
            if (d[i] < d[best]) {
                best = i;
            }
        }
        return f[best];
    }

    @FunctionalInterface
    public interface BoxConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
