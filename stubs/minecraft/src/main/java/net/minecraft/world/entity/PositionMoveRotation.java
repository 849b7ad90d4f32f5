// Stand-in for Minecraft's PositionMoveRotation: only what this mod calls.
package net.minecraft.world.entity;

public class PositionMoveRotation {
}
