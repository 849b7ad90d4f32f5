// Stand-in for Minecraft's WorldOptions: only what this mod calls.
package net.minecraft.world.level.levelgen;

/** A new world's seed and whether structures and a bonus chest are generated. */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
