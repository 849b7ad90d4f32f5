// Stand-in for Minecraft's HolderGetter: only what this mod calls.
package net.minecraft.core;

public class HolderGetter {
    public static class Provider {
    }
}
