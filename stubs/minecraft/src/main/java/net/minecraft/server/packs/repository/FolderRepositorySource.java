// Stand-in for Minecraft's FolderRepositorySource: the folder packs in a folder (the game folder's resourcepacks/).
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Each folder in the folder that holds a {@code pack.mcmeta} is a pack, {@code file/<folder name>}. */
public class FolderRepositorySource implements Supplier<Map<String, Path>> {
    private final Path folder;

    public FolderRepositorySource(Path folder) {
        this.folder = folder;
    }

    @Override
    public Map<String, Path> get() {
        Map<String, Path> packs = new TreeMap<>();
        if (!Files.isDirectory(this.folder)) return packs;
        try (Stream<Path> entries = Files.list(this.folder)) {
            entries.filter(p -> Files.isRegularFile(p.resolve("pack.mcmeta")))
                    .forEach(p -> packs.put("file/" + p.getFileName(), p));
        } catch (IOException e) {
            throw new IllegalStateException("Could not list " + this.folder, e);
        }
        return packs;
    }
}
