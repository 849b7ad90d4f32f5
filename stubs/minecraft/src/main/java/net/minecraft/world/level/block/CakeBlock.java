// Stand-in for Minecraft's CakeBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CakeBlock {
}
