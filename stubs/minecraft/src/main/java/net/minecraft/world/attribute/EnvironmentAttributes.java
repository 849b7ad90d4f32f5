// Stand-in for Minecraft's EnvironmentAttributes: only what this mod calls.
package net.minecraft.world.attribute;

import net.minecraft.world.level.biome.MobSpawnSettings;

public final class EnvironmentAttributes {
    /** Which mobs spawn naturally; none unless a biome says so. */
    public static final EnvironmentAttribute<MobSpawnSettings> NATURAL_MOB_SPAWNS = new EnvironmentAttribute<>("natural_mob_spawns", MobSpawnSettings.EMPTY);

    /** The height of the cloud layer. */
    public static final EnvironmentAttribute<Float> CLOUD_HEIGHT = new EnvironmentAttribute<>("cloud_height", 192.33F);

    private EnvironmentAttributes() {
    }
}
