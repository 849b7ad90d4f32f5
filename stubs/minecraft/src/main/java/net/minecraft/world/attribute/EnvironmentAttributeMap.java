// Stand-in for Minecraft's EnvironmentAttributeMap: only what this mod calls.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

/** The attribute values one source (a biome) sets; an attribute it does not set keeps the value passed in. */
public class EnvironmentAttributeMap {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    public <T> EnvironmentAttributeMap set(EnvironmentAttribute<T> attribute, T value) {
        values.put(attribute, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T applyModifier(EnvironmentAttribute<T> attribute, T base) {
        return values.containsKey(attribute) ? (T) values.get(attribute) : base;
    }
}
