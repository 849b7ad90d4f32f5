/*
 * Holds the registry entries for the particle types the motion darts use. Seven are created
 * through FwipParticles.simple, each under its own id, and the perspective frame reuses the entry
 * PerspectiveFrame already owns. The entries come into being during static initialization.
 */
package com.milelor.fwip.dart.behavior.absurd.motion;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;

/** Particle types used by the motion darts. */
public final class MotionParticles {

    private MotionParticles() {}

    /**
     * This aliases PerspectiveFrame.TYPE rather than registering a second entry, and its type
     * carries PerspectiveFrame options instead of being a simple particle type.
     */
    public static final RegistryEntry<ParticleType<?>, ParticleType<PerspectiveFrame>> PERSPECTIVE_FRAME =
            PerspectiveFrame.TYPE;
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> TRAIN_SMOKE =
            FwipParticles.simple("train_smoke");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> TRAIN_SPARK =
            FwipParticles.simple("train_spark");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DOOR_PAINT =
            FwipParticles.simple("wrong_door_paint");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DASH_DUST =
            FwipParticles.simple("wrong_door_dust");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DASH_SWEAT =
            FwipParticles.simple("wrong_door_sweat");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> CAMERA_FLASH =
            FwipParticles.simple("camera_flash");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PHOTO_SCRAP =
            FwipParticles.simple("photo_scrap");

    // Loads the class so the entries above are created.
    static void init() {}
}
