// Stand-in for Minecraft's DataComponents: only what this mod calls.
package net.minecraft.core.component;

public class DataComponents {
}
