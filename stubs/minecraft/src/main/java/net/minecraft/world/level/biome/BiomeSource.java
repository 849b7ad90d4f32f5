// Stand-in for Minecraft's BiomeSource: only what this mod calls.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.Holder;

/** The biomes a generator may place. */
public class BiomeSource {
    private final Set<Holder<Biome>> biomes;

    public BiomeSource(Set<Holder<Biome>> biomes) {
        this.biomes = new LinkedHashSet<>(biomes);
    }

    public Set<Holder<Biome>> possibleBiomes() {
        return biomes;
    }
}
