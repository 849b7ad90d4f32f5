// Stand-in for Minecraft's ComparatorMode: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum ComparatorMode {
    COMPARE, SUBTRACT
}
