package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Every new particle type for the five soul darts.
 */
public final class SoulsParticles {
    private SoulsParticles() {}

    /** Runaway Soul wisp ({@code RunawaySoulDart}). */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SOUL_WISP =
            FwipParticles.simple("runaway_soul_wisp");

    /** Animation Theft echo ({@code AnimationTheftDart}). */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> THEFT_ECHO =
            FwipParticles.simple("animation_theft_echo");

    /** Mime sparkle ({@code MimeDart}). */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MIME_SPARKLE =
            FwipParticles.simple("mime_sparkle");

    /** Evolution spark ({@code EvolutionArgumentDart}). */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> EVOLUTION_SPARK =
            FwipParticles.simple("evolution_spark");

    /** Second Phase aura ({@code SecondPhaseDart}). */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PHASE_AURA =
            FwipParticles.simple("second_phase_aura");

    /**
     * Empty on purpose. Calling it loads the class, which runs the static initialisers and
     * registers every particle above in declaration order.
     */
    static void init() {}
}
