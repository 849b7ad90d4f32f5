// Stand-in for Minecraft's ComparatorBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class ComparatorBlock {
}
