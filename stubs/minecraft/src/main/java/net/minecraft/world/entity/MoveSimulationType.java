// Stand-in for Minecraft's MoveSimulationType: only what this mod calls.
package net.minecraft.world.entity;

public class MoveSimulationType {
}
