// Stand-in for Minecraft's LinearInterpolationHandler: only what this mod calls.
package net.minecraft.world.entity;

public class LinearInterpolationHandler {
}
