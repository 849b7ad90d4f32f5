// Stand-in for Minecraft's WorldLoader: only what this mod calls.
package net.minecraft.server;

public class WorldLoader {
    public static class DataLoadContext {
    }
}
