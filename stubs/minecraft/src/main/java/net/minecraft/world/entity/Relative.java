// Stand-in for Minecraft's Relative: only what this mod calls.
package net.minecraft.world.entity;

public class Relative {
}
