/*
 * Registers three simple particle types, rose, juice and dust, through FwipParticles as static
 * fields. Calling init loads the class, which performs those registrations.
 */
package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;

public final class StageParticles {
    private StageParticles() {}

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> ROSE = FwipParticles.simple("stage_rose");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> JUICE = FwipParticles.simple("stage_juice");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DUST = FwipParticles.simple("stage_dust");

    static void init() {
        // Forces class loading so the static registrations above run.
    }
}
