// Stand-in for Minecraft's DimensionDataStorage: only what this mod calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.logging.LogUtils;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * The saved data of one level, by id: each kind is read from {@code <folder>/<namespace>/<path>.dat} (compressed NBT,
 * {@code {"data": ..., "DataVersion": n}}, through its type's codec) the first time it is asked for, and the dirty
 * ones are written back the same way when the level saves.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The data version written beside the data (this stand-in's only one). */
    private static final int DATA_VERSION = 1;

    private final Map<Identifier, Optional<SavedData>> cache = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** The data, read from its file if not yet asked for; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        Optional<SavedData> found = cache.get(type.id());
        if (found == null) {
            found = Optional.ofNullable(readSavedData(type));
            cache.put(type.id(), found);
            types.put(type.id(), type);
        }
        return (T) found.orElse(null);
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T found = get(type);
        if (found == null) {
            found = type.constructor().get();
            set(type, found);
        }
        return found;
    }

    public void set(SavedDataType<?> type, SavedData data) {
        cache.put(type.id(), Optional.of(data));
        types.put(type.id(), type);
        data.setDirty();
    }

    private Path dataFile(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    private <T extends SavedData> T readSavedData(SavedDataType<T> type) {
        Path file = dataFile(type.id());
        if (!Files.exists(file)) return null;
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            Tag data = root.get("data");
            if (data == null) throw new IOException("no data in " + file);
            return type.codec().parse(RegistryOps.create(NbtOps.INSTANCE, registries), data)
                    .resultOrPartial(error -> LOGGER.error("Failed to parse saved data {}: {}", type.id(), error))
                    .orElse(null);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Error loading saved data: {}", type.id(), e);
            return null;
        }
    }

    /** Writes every dirty data to its file (and marks it clean). */
    public void saveAndJoin() {
        cache.forEach((id, data) -> {
            if (data.isEmpty() || !data.get().isDirty()) return;
            write(types.get(id), data.get());
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = dataFile(type.id());
        try {
            Tag encoded = type.codec().encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), (T) data)
                    .getOrThrow();
            CompoundTag root = new CompoundTag();
            root.put("data", encoded);
            root.putInt("DataVersion", DATA_VERSION);
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
            data.setDirty(false);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Could not save data to {}", file, e);
        }
    }
}
