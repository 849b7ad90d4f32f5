// Stand-in for Minecraft's PositionAndRotation: only what this mod calls.
package net.minecraft.core;

public class PositionAndRotation {
}
