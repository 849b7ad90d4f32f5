// Stand-in for WTHIT's ICommonRegistrar: only what this mod calls.
package mcp.mobius.waila.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Keeps the declared local options (with defaults) and the entity data providers. */
public final class ICommonRegistrar {
    public record EntityData<T>(IDataProvider<T> provider, Class<? extends T> entityClass) {
    }

    private final Map<Identifier, Boolean> localConfig = new LinkedHashMap<>();
    private final List<EntityData<?>> entityData = new ArrayList<>();

    public void localConfig(Identifier key, boolean defaultValue) {
        localConfig.put(key, defaultValue);
    }

    public <T> void entityData(IDataProvider<T> provider, Class<? extends T> entityClass) {
        entityData.add(new EntityData<>(provider, entityClass));
    }

    public Map<Identifier, Boolean> getLocalConfig() {
        return localConfig;
    }

    public List<EntityData<?>> getEntityData() {
        return entityData;
    }
}
