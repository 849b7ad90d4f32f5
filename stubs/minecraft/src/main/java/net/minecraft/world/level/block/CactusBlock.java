// Stand-in for Minecraft's CactusBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class CactusBlock {
}
