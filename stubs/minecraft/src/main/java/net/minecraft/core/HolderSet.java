// Stand-in for Minecraft's HolderSet: only what this mod calls.
package net.minecraft.core;

public class HolderSet {
    public static class Named<T> {
    }
}
