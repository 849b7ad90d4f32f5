// Stand-in for Minecraft's SculkSensorPhase: only what this mod calls.
package net.minecraft.world.level.block.state.properties;

public class SculkSensorPhase {
}
