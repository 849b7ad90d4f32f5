// Stand-in for Minecraft's CardinalLighting: only what this mod calls.
package net.minecraft.world.level;

public class CardinalLighting {
}
