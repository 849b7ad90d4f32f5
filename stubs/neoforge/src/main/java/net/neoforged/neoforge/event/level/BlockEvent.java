// Stand-in for NeoForge's BlockEvent: only what this mod calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class EntityPlaceEvent {
    }
}
