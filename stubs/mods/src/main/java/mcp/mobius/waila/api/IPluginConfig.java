// Stand-in for WTHIT's IPluginConfig: only what this mod calls.
package mcp.mobius.waila.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The plugin's boolean options; an option never declared reads as false. */
public final class IPluginConfig {
    private final Map<Identifier, Boolean> values;

    public IPluginConfig(Map<Identifier, Boolean> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public boolean getBoolean(Identifier key) {
        return values.getOrDefault(key, false);
    }
}
