// Stand-in for Minecraft's WorldDataConfiguration: only what this mod calls.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

/** The data packs' feature flags a world runs with. */
public record WorldDataConfiguration(FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(FeatureFlags.VANILLA_SET);
}
