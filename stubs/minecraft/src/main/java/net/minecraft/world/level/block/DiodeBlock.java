// Stand-in for Minecraft's DiodeBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class DiodeBlock {
}
