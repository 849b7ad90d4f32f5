/*
 * Registers five simple particle types for the item darts through FwipParticles.simple, one per
 * static field, each under the id given as its string.
 */
package com.milelor.fwip.dart.behavior.absurd.items;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;

/** Particles for the item darts. */
public final class ItemsParticles {
    private ItemsParticles() {
    }

    /**
     * Ids use underscores only, with a feature prefix that differs from the constant name, so
     * FOOD_CRUMB registers food_chain_crumb.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> FOOD_CRUMB =
            FwipParticles.simple("food_chain_crumb");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> POCKET_SPARKLE =
            FwipParticles.simple("inventory_ecosystem_sparkle");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> GOBLIN_GLINT =
            FwipParticles.simple("loot_goblin_glint");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> BANK_COIN =
            FwipParticles.simple("knockback_bank_coin");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> TAX_WAVE =
            FwipParticles.simple("sound_tax_wave");

    /**
     * The body is empty; calling it still forces the class to initialize, which runs the five
     * registrations in the static fields above.
     */
    static void init() {
    }
}
