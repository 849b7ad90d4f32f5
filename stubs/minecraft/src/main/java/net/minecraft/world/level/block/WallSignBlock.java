// Stand-in for Minecraft's WallSignBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class WallSignBlock {
}
