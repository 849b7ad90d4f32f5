// Stand-in for Forge's PlayerInteractEvent: only what this mod calls.
package net.minecraftforge.event.entity.player;

public class PlayerInteractEvent {
    public static class EntityInteractSpecific {
    }
    public static class RightClickBlock {
    }
    public static class RightClickItem {
    }
}
