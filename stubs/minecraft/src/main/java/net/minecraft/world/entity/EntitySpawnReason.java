// Stand-in for Minecraft's EntitySpawnReason: only what this mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    TRIGGERED,
    LOAD,
    COMMAND,
    MOB_SUMMONED,
    EVENT,
    SPAWN_ITEM_USE,
    NATURAL,
    BREEDING,
    CONVERSION,
    DIMENSION_TRAVEL
}
