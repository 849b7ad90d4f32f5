// Stand-in for Minecraft's BiomeColors: only what this mod calls.
package net.minecraft.client.renderer;

public class BiomeColors {
}
