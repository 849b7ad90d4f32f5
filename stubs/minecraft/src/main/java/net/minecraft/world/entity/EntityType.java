// Stand-in for Minecraft's EntityType: only what this mod calls.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder {
    }
}
