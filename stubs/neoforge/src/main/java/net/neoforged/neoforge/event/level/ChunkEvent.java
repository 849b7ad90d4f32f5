// Stand-in for NeoForge's ChunkEvent: only what this mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
    public static class Unload {
    }
}
