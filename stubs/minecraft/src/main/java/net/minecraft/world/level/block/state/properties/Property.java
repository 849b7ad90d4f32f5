// Stand-in for Minecraft's Property: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;
import net.minecraft.util.StringRepresentable;

/** A named block-state property with a fixed list of possible values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;
    private final List<T> values;

    protected Property(String name, Class<T> valueClass, List<T> values) {
        this.name = name;
        this.valueClass = valueClass;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    /** How a value is written in a state string: its serialized name, or its text. */
    public String getName(T value) {
        return value instanceof StringRepresentable s ? s.getSerializedName() : value.toString();
    }

    /** The value written as {@code name}, if this property has one. */
    public Optional<T> getValue(String name) {
        for (T v : values) {
            if (getName(v).equals(name)) {
                return Optional.of(v);
            }
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
