/*
 * Declares the particle types used by possessed buildings as static finals, each created through
 * FwipParticles.simple under its own id string. The registrations run when the class is first
 * initialized, and init exists only to force that moment from mod setup.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Particle types used by possessed buildings.
 */
public final class PossessedParticles {
    private PossessedParticles() {}

    /**
     * Because these are static finals, each type is registered exactly once per class load, in
     * declaration order.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SPARK = FwipParticles.simple("possessed_spark");

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SMOKE = FwipParticles.simple("building_smoke");

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> FIZZLE = FwipParticles.simple("possessed_fizzle");

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> WIND = FwipParticles.simple("house_wind");

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> CHAIN_SHARD = FwipParticles.simple("chain_shard");

    static void init() {
        // Calling this loads the class, which runs the registrations above.
    }
}
