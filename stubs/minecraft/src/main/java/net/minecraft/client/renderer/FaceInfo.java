// Stand-in for Minecraft's FaceInfo: only what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.Direction;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The four corners of each box face, counter-clockwise seen from outside, starting at the corner that takes the
 * face's (minU, minV); each corner picks the box's min or max on every axis.
 */
public enum FaceInfo {
    DOWN(corner(false, false, true), corner(false, false, false), corner(true, false, false), corner(true, false, true)),
    UP(corner(false, true, false), corner(false, true, true), corner(true, true, true), corner(true, true, false)),
    NORTH(corner(true, true, false), corner(true, false, false), corner(false, false, false), corner(false, true, false)),
    SOUTH(corner(false, true, true), corner(false, false, true), corner(true, false, true), corner(true, true, true)),
    WEST(corner(false, true, false), corner(false, false, false), corner(false, false, true), corner(false, true, true)),
    EAST(corner(true, true, true), corner(true, false, true), corner(true, false, false), corner(true, true, false));

    private final VertexInfo[] infos;

    FaceInfo(VertexInfo... infos) {
        this.infos = infos;
    }

    private static VertexInfo corner(boolean maxX, boolean maxY, boolean maxZ) {
        return new VertexInfo(maxX, maxY, maxZ);
    }

    public static FaceInfo fromFacing(Direction facing) {
        return switch (facing) {
            case DOWN -> DOWN;
            case UP -> UP;
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
        };
    }

    public VertexInfo getVertexInfo(int index) {
        return this.infos[index];
    }

    /** One corner: for each axis, whether it sits at the box's max. */
    public record VertexInfo(boolean maxX, boolean maxY, boolean maxZ) {
        public Vector3f select(Vector3fc from, Vector3fc to) {
            return new Vector3f(this.maxX ? to.x() : from.x(), this.maxY ? to.y() : from.y(),
                    this.maxZ ? to.z() : from.z());
        }
    }
}
