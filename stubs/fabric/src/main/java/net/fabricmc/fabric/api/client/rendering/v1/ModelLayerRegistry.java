// Stand-in for Fabric API's ModelLayerRegistry: only what this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;

/** Model layer definitions mods add, built when the model layers are baked. */
public final class ModelLayerRegistry {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new LinkedHashMap<>();

    private ModelLayerRegistry() {}

    public static synchronized void registerModelLayer(ModelLayerLocation location, Supplier<LayerDefinition> provider) {
        if (LAYERS.putIfAbsent(location, provider) != null) {
            throw new IllegalArgumentException("Model layer " + location + " is already registered");
        }
    }

    public static synchronized Map<ModelLayerLocation, Supplier<LayerDefinition>> layers() {
        return Map.copyOf(LAYERS);
    }
}
