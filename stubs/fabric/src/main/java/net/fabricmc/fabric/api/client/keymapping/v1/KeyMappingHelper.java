// Stand-in for Fabric API's KeyMappingHelper: only what this mod calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** The key mappings mods add to the controls. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {}

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MAPPINGS.contains(mapping)) {
            throw new IllegalArgumentException("Key mapping " + mapping + " is already registered");
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    public static synchronized List<KeyMapping> mappings() {
        return List.copyOf(MAPPINGS);
    }
}
