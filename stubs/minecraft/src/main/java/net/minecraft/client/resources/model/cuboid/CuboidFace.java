// Stand-in for Minecraft's CuboidFace: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;
import net.minecraft.core.Direction;
import org.jspecify.annotations.Nullable;

/**
 * One face of a model element: the side it is culled against, its tint index, texture reference, UVs (null to
 * take them from the element's bounds) and a quarter-turn of those UVs.
 */
public record CuboidFace(@Nullable Direction cullForDirection, int tintIndex, String texture, @Nullable UVs uvs,
        Quadrant rotation) {
    /** The UV rectangle in pixels. */
    public record UVs(float minU, float minV, float maxU, float maxV) {
    }

    /**
     * The u of a face corner as a fraction of the 16-pixel texture (as a model part's vertex and a sprite's getU take
     * it): corners run (minU,minV), (minU,maxV), (maxU,maxV), (maxU,minV), turned by rotation.
     */
    public static float getU(UVs uvs, Quadrant rotation, int vertex) {
        int corner = (vertex + rotation.shift) % 4;
        return (corner < 2 ? uvs.minU() : uvs.maxU()) / 16.0F;
    }

    public static float getV(UVs uvs, Quadrant rotation, int vertex) {
        int corner = (vertex + rotation.shift) % 4;
        return (corner == 0 || corner == 3 ? uvs.minV() : uvs.maxV()) / 16.0F;
    }
}
