// Stand-in for Minecraft's DimensionDataStorage: only what this mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** The saved data of one level, by id. */
public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.get(type.id());
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T found = get(type);
        if (found == null) {
            found = type.constructor().get();
            cache.put(type.id(), found);
        }
        return found;
    }

    public void set(SavedDataType<?> type, SavedData data) {
        cache.put(type.id(), data);
    }
}
