// Stand-in for Forge's EntityTeleportEvent: only what this mod calls.
package net.minecraftforge.event.entity;

public class EntityTeleportEvent {
    public static class ChorusFruit {
    }
    public static class EntityRandom {
    }
}
