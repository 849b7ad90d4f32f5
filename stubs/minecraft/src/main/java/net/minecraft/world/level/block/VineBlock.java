// Stand-in for Minecraft's VineBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class VineBlock {
}
