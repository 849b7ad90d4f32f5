// Stand-in for Minecraft's WorldDimensions: only what this mod calls.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

/** The dimensions a world is created with. */
public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    /** Fixes the dimensions: the registry given (the stems to create levels for). */
    public Complete bake(Registry<LevelStem> stems) {
        return new Complete(stems);
    }

    /** The final set of dimensions a server creates levels for. */
    public record Complete(Registry<LevelStem> dimensions) {
    }
}
