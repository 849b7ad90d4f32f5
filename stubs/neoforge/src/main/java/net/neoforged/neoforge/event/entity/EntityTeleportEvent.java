// Stand-in for NeoForge's EntityTeleportEvent: only what this mod calls.
package net.neoforged.neoforge.event.entity;

public class EntityTeleportEvent {
    public static class ItemConsumption {
    }
    public static class SpreadPlayersCommand {
    }
    public static class TeleportCommand {
    }
}
