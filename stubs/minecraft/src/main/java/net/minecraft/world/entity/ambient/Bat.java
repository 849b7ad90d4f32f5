// Stand-in for Minecraft's Bat: only what this mod calls.
package net.minecraft.world.entity.ambient;

public class Bat {
}
