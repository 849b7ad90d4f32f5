// Stand-in for Minecraft's WorldData: only what this mod calls.
package net.minecraft.world.level.storage;

import net.minecraft.world.flag.FeatureFlagSet;

/** A saved world's settings. */
public interface WorldData {
    FeatureFlagSet enabledFeatures();
}
