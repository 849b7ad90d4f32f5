// Stand-in for Minecraft's RedstoneLampBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class RedstoneLampBlock {
}
