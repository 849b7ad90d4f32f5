// Stand-in for Minecraft's HolderLookup: only what this mod calls.
package net.minecraft.core;

public class HolderLookup<T> {
    public interface Provider {
    }
    public static class RegistryLookup<T> {
    }
}
