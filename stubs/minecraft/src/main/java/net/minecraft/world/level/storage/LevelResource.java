// Stand-in for Minecraft's LevelResource: only what this mod calls.
package net.minecraft.world.level.storage;

/** A place inside a world's folder, by relative path. */
public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
