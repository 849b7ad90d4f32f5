// Stand-in for Minecraft's LevelLightEngine: only what this mod calls.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
