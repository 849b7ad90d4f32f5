// Stand-in for NeoForge's ServerTickEvent: only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
}
