// Stand-in for Minecraft's DataComponentGetter: only what this mod calls.
package net.minecraft.core.component;

public class DataComponentGetter {
}
