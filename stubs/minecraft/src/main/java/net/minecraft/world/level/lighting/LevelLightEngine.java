// Stand-in for Minecraft's LevelLightEngine: only what this mod calls.
package net.minecraft.world.level.lighting;

/** The light of a level; EMPTY holds none. */
public class LevelLightEngine {
    public static final LevelLightEngine EMPTY = new LevelLightEngine();
}
