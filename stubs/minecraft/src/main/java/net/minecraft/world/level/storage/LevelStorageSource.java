// Stand-in for Minecraft's LevelStorageSource: only what this mod calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/** Where worlds are kept on disk. */
public class LevelStorageSource {
    /** One world's folder. */
    public record LevelDirectory(Path path) {
        public Path resourcePath(LevelResource resource) {
            return path.resolve(resource.id());
        }
    }

    /** An open world folder. */
    public static class LevelStorageAccess {
        private final LevelDirectory levelDirectory;

        public LevelStorageAccess(Path path) {
            this.levelDirectory = new LevelDirectory(path);
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resourcePath(resource);
        }
    }
}
