// Stand-in for Minecraft's DimensionType: only what this mod calls.
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The fixed settings of a dimension: height range, sky, clock and scale. */
public record DimensionType(boolean hasFixedTime, boolean hasSkyLight, double coordinateScale, int minY, int height,
        int logicalHeight, Skybox skybox, Optional<Identifier> defaultClock) {

    public enum Skybox {
        NONE, OVERWORLD, END
    }
}
