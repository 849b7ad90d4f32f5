// Stand-in for Minecraft's RegistryDataLoader: only what this mod calls.
package net.minecraft.resources;

public class RegistryDataLoader {
    public static class RegistryData<T> {
    }
}
