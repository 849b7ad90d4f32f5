// Stand-in for Minecraft's ColorResolver: only what this mod calls.
package net.minecraft.world.level;

public class ColorResolver {
}
