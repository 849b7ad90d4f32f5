// Stand-in for Minecraft's LightBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class LightBlock {
}
