// Stand-in for Minecraft's SugarCaneBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SugarCaneBlock {
}
