// Stand-in for Minecraft's LevelSettings: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** What a new world is created with. */
public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
        boolean allowCommands, WorldDataConfiguration dataConfiguration) {

    public record DifficultySettings(Difficulty difficulty, boolean hardcore, boolean locked) {
        public static final DifficultySettings DEFAULT = new DifficultySettings(Difficulty.NORMAL, false, false);
    }
}
