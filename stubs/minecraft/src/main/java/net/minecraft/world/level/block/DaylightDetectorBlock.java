// Stand-in for Minecraft's DaylightDetectorBlock: only what this mod calls.
package net.minecraft.world.level.block;

public class DaylightDetectorBlock {
}
