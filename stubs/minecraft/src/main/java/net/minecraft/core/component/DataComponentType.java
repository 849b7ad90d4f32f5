// Stand-in for Minecraft's DataComponentType: only what this mod calls.
package net.minecraft.core.component;

public class DataComponentType<T> {
}
