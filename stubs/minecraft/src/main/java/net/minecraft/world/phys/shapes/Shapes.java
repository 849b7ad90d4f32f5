// Stand-in for Minecraft's Shapes: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/**
 * Builds and combines block shapes as plain box lists, and the or method only concatenates the
 * boxes.
 */
public class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    /**
     * No check that each min is at most its max here, unlike Minecraft, which throws
     * IllegalArgumentException.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> all = new ArrayList<>(first.toAabbs());
        for (VoxelShape s : others) {
            all.addAll(s.toAabbs());
        }
        return new VoxelShape(all);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        for (AABB x : a.toAabbs()) {
            for (AABB y : b.toAabbs()) {
                if (op.apply(true, true) && x.intersects(y)) {
                    return true;
                }
            }
        }
        return op.apply(!a.isEmpty(), false) || op.apply(false, !b.isEmpty());
    }

    /** How far the box may move along the axis, up to {@code desired}, past all the shapes. */
    public static double collide(Direction.Axis axis, AABB moving, Iterable<VoxelShape> shapes, double desired) {
        double out = desired;
        for (VoxelShape shape : shapes) {
            if (Math.abs(out) < 1.0E-7D) {
                return 0.0D;
            }
            out = shape.collide(axis, moving, out);
        }
        return out;
    }
}
