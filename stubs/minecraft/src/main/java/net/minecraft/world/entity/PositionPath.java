// Stand-in for Minecraft's PositionPath: only what this mod calls.
package net.minecraft.world.entity;

public class PositionPath {
}
