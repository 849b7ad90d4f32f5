// Stand-in for Minecraft's Entity: only what this mod calls.
package net.minecraft.world.entity;

public class Entity {
    public static class MoveFunction {
    }
    public enum RemovalReason {
    }
}
