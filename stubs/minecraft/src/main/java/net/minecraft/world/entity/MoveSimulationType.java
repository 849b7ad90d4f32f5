// Stand-in for Minecraft's MoveSimulationType: only what this mod calls.
package net.minecraft.world.entity;

public enum MoveSimulationType {
    NONE,
    APPLY_MOVEMENT,
    SERVER_AND_CLIENT
}
