// Stand-in for Minecraft's LevelSettings: only what this mod calls.
package net.minecraft.world.level;

public class LevelSettings {
    public static class DifficultySettings {
    }
}
