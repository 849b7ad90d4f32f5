// Stand-in for Minecraft's LevelChunkSection: only what this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
