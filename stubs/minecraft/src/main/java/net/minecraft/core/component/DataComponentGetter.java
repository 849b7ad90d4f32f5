// Stand-in for Minecraft's DataComponentGetter: only what this mod calls.
package net.minecraft.core.component;

/** Something that holds component values by type. */
public interface DataComponentGetter {
    <T> T get(DataComponentType<? extends T> type);

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }
}
