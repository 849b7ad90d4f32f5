/*
 * Declares six simple particle types for the meta darts, each created through FwipParticles.simple
 * under a fixed registry id. Their static initializers run when the class loads, so the empty
 * init() exists only to force that load at the point where registration must happen.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;

public final class MetaParticles {
    private MetaParticles() {}

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> AUDITION_OMEN =
            FwipParticles.simple("boss_audition_omen");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> BAR_SHARD =
            FwipParticles.simple("health_bar_shard");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> ORGAN_SNOW =
            FwipParticles.simple("weather_organ_snow");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> ORGAN_WIND =
            FwipParticles.simple("weather_organ_wind");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> UB_QUILL =
            FwipParticles.simple("unfinished_business_quill");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> GHOST_WISP =
            FwipParticles.simple("unfinished_business_wisp");

    /** Class load registers the entries. */
    static void init() {}
}
