// Stand-in for Minecraft's FeatureFlagSet: only what this mod calls.
package net.minecraft.world.flag;

import java.util.Set;

/** A set of enabled feature flags, by name. */
public record FeatureFlagSet(Set<String> flags) {
    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }
}
