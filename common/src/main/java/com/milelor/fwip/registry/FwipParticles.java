/*
 * Registers simple particle types by name and records each in an insertion-ordered map, so all()
 * lists them in the order they were registered. The four constants call simple while the class
 * initializes, so their registrations happen when the class first loads.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.platform.RegistryEntry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;

/**
 * Simple particle types by name; {@link #all()} lists every registered one.
 */
public final class FwipParticles {

    private FwipParticles() {
    }

    /**
     * Declared before the constants because static initializers run in textual order; if it came
     * after them, simple would write into a null map.
     */
    private static final Map<String, RegistryEntry<ParticleType<?>, SimpleParticleType>> ALL = new LinkedHashMap<>();

    public static RegistryEntry<ParticleType<?>, SimpleParticleType> simple(String name) {
        RegistryEntry<ParticleType<?>, SimpleParticleType> e = Reg.of(
                Registries.PARTICLE_TYPE, name, () -> new SimpleParticleType(false) {
                });
        // A repeated name replaces the earlier entry in this map.
        ALL.put(name, e);
        return e;
    }

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PUFF = simple("dart_puff");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SLEEPY_Z = simple("sleepy_z");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> IMPACT = simple("dart_impact");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> EFFECT_END = simple("effect_end");

    public static Map<String, RegistryEntry<ParticleType<?>, SimpleParticleType>> all() {
        return ALL;
    }

    /**
     * Calling this loads the class, which registers the four constants, and also runs
     * TintParticle.init.
     */
    public static void init() {
        TintParticle.init();
    }
}
