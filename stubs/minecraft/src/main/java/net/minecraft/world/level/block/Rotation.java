// Stand-in for Minecraft's Rotation: only what this mod calls.
package net.minecraft.world.level.block;

public class Rotation {
}
