// Stand-in for Minecraft's StairBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class StairBlock {
}
