// Stand-in for Minecraft's BlockPos: only what this mod calls.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
