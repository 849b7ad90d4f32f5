// Stand-in for Minecraft's BitSetDiscreteVoxelShape: only what this mod calls.
package net.minecraft.world.phys.shapes;

public class BitSetDiscreteVoxelShape {
}
