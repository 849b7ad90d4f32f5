// Stand-in for Minecraft's InterpolationHandler: only what this mod calls.
package net.minecraft.world.entity;

public class InterpolationHandler {
}
