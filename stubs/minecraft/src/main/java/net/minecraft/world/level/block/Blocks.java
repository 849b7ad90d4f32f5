// Stand-in for Minecraft's Blocks: only what this mod calls.
package net.minecraft.world.level.block;

public class Blocks {
}
