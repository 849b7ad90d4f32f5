// Stand-in for Minecraft's SculkSensorPhase: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public enum SculkSensorPhase {
    INACTIVE, ACTIVE, COOLDOWN
}
