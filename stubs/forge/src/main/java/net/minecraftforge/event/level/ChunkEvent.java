// Stand-in for Forge's ChunkEvent: only what this mod calls.
package net.minecraftforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
