// Stand-in for Forge's RegisterParticleProvidersEvent: only what this mod calls.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.eventbus.api.bus.EventBus;

/** Particle providers by particle type; sprite-based ones are built from their sprite set. */
public final class RegisterParticleProvidersEvent {
    public static final EventBus<RegisterParticleProvidersEvent> BUS = EventBus.create(RegisterParticleProvidersEvent.class);

    private final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> spriteSets =
            new LinkedHashMap<>();

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              Function<SpriteSet, ParticleProvider<T>> factory) {
        // This stub only records the factory by particle type, so a second registration for the
        // same type replaces the first; Forge's event hands the registration straight to the
        // particle engine instead.
        spriteSets.put(type, factory);
    }

    public Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> getSpriteSets() {
        return Collections.unmodifiableMap(spriteSets);
    }
}
