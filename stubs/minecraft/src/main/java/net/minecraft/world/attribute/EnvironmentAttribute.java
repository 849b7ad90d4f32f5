// Stand-in for Minecraft's EnvironmentAttribute: only what this mod calls.
package net.minecraft.world.attribute;

/** A value the environment (a biome, a dimension) gives a position, with its default. */
public final class EnvironmentAttribute<T> {
    private final String name;
    private final T defaultValue;

    public EnvironmentAttribute(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
