// Stand-in for Minecraft's WallTorchBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class WallTorchBlock {
}
