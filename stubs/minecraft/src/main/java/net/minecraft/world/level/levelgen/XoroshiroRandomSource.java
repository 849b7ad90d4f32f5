// Stand-in for Minecraft's XoroshiroRandomSource: only what this mod calls.
package net.minecraft.world.level.levelgen;

public class XoroshiroRandomSource {
}
