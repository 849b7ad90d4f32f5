// Stand-in for Minecraft's SculkSensorBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class SculkSensorBlock {
}
