// Stand-in for Minecraft's FrostedIceBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class FrostedIceBlock {
}
