// Stand-in for Fabric API's ParticleProviderRegistry: only what this mod calls.
package net.fabricmc.fabric.api.client.particle.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** Particle providers by particle type; sprite-based ones are built from their sprite set when sprites load. */
public final class ParticleProviderRegistry {
    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> providers =
            new LinkedHashMap<>();

    private ParticleProviderRegistry() {}

    public static ParticleProviderRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized <T extends ParticleOptions> void register(ParticleType<T> type,
                                                                  Function<SpriteSet, ParticleProvider<T>> factory) {
        providers.put(type, factory);
    }

    public synchronized Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> providers() {
        return Map.copyOf(providers);
    }
}
