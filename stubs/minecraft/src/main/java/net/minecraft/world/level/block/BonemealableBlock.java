// Stand-in for Minecraft's BonemealableBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class BonemealableBlock {
}
