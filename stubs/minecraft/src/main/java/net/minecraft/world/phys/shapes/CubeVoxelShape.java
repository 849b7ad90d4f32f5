// Stand-in for Minecraft's CubeVoxelShape: only what this mod calls.
package net.minecraft.world.phys.shapes;

public class CubeVoxelShape {
}
