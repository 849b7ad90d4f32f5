// Stand-in for NeoForge's LevelTickEvent: only what this mod calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
}
