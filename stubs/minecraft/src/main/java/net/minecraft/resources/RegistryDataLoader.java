// Stand-in for Minecraft's RegistryDataLoader: only what this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;

/** The registries loaded from data packs, with the codec of their entries. */
public class RegistryDataLoader {
    public static final List<RegistryData<?>> WORLD_REGISTRIES = List.of(
            new RegistryData<>(Registries.BIOME, null),
            new RegistryData<>(Registries.DAMAGE_TYPE, null),
            new RegistryData<>(Registries.ENCHANTMENT, null));
    public static final List<RegistryData<?>> DIMENSION_REGISTRIES = List.of(
            new RegistryData<>(Registries.LEVEL_STEM, null));

    /** One data pack registry: its key and the codec its files are read with (null when not read here). */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }
}
