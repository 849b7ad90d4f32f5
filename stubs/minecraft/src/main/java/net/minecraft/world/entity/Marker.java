// Stand-in for Minecraft's Marker: only what this mod calls.
package net.minecraft.world.entity;

public class Marker {
}
