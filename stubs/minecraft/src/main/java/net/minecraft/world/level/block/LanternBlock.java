// Stand-in for Minecraft's LanternBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class LanternBlock {
}
