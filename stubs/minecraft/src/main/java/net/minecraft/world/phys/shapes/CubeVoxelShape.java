// Stand-in for Minecraft's CubeVoxelShape: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape made of the filled cells of a grid spread over one block. */
public class CubeVoxelShape extends VoxelShape {
    public CubeVoxelShape(BitSetDiscreteVoxelShape grid) {
        super(cells(grid));
    }

    private static List<AABB> cells(BitSetDiscreteVoxelShape g) {
        List<AABB> out = new ArrayList<>();
        for (int x = 0; x < g.xSize; x++) {
            for (int y = 0; y < g.ySize; y++) {
                for (int z = 0; z < g.zSize; z++) {
                    if (g.isFull(x, y, z)) {
                        out.add(new AABB((double) x / g.xSize, (double) y / g.ySize, (double) z / g.zSize,
                                (double) (x + 1) / g.xSize, (double) (y + 1) / g.ySize, (double) (z + 1) / g.zSize));
                    }
                }
            }
        }
        return out;
    }
}
