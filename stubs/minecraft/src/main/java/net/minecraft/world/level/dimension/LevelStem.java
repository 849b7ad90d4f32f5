// Stand-in for Minecraft's LevelStem: only what this mod calls.
package net.minecraft.world.level.dimension;

public class LevelStem {
}
