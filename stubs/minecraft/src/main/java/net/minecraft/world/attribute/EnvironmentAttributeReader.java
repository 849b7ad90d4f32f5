// Stand-in for Minecraft's EnvironmentAttributeReader: only what this mod calls.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;

/** Reads an attribute's value at a position (what a level answers from its biomes). */
public interface EnvironmentAttributeReader {
    <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos);
}
