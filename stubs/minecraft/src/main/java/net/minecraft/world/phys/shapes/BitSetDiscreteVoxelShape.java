// Stand-in for Minecraft's BitSetDiscreteVoxelShape: only what this mod calls.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

/** A grid of filled cells, xSize by ySize by zSize. */
public class BitSetDiscreteVoxelShape {
    final int xSize;
    final int ySize;
    final int zSize;
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
        this.storage = new BitSet(xSize * ySize * zSize);
    }

    public void fill(int x, int y, int z) {
        storage.set((x * ySize + y) * zSize + z);
    }

    public boolean isFull(int x, int y, int z) {
        return storage.get((x * ySize + y) * zSize + z);
    }
}
