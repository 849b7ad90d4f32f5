// Stand-in for Minecraft's MobSpawnSettings: only what this mod calls.
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
    public static class SpawnerData {
    }
}
