// Stand-in for Minecraft's MultifaceBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class MultifaceBlock {
}
