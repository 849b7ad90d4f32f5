// Stand-in for Minecraft's GameEvent: only what this mod calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    public static class Context {
    }
}
