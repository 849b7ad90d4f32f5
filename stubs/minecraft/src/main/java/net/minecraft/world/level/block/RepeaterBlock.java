// Stand-in for Minecraft's RepeaterBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class RepeaterBlock {
}
