// Stand-in for Minecraft's BlockAndTintGetter: only what this mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Blocks to draw, with what colours and lights them. */
public interface BlockAndTintGetter extends BlockGetter {
    int getBlockTint(BlockPos pos, ColorResolver resolver);

    CardinalLighting cardinalLighting();

    LevelLightEngine getLightEngine();
}
