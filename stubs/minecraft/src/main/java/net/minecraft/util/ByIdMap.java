// Stand-in for Minecraft's ByIdMap: only what this mod calls.
package net.minecraft.util;

public class ByIdMap {
    public static class OutOfBoundsStrategy {
    }
}
