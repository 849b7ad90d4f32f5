// Stand-in for NeoForge's FMLPaths: only what this mod calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's directories: the game directory (the working directory unless the launcher sets one) and its config. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }

    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
