/*
 * Registers each possessed building sound event through FwipSounds.register and keeps the
 * resulting registry entries as constants. Each id is its string under the "possessed_building."
 * prefix. The fields are static initializers, so registration happens when the class is first
 * loaded, which calling init ensures. Other code refers to these entries rather than looking the
 * ids up again.
 */
package com.milelor.fwip.dart.behavior.absurd.possessed;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/** All Possessed Building sounds, registered in {@link FwipSounds}. */
public final class PossessedSounds {
    /**
     * Only constants live here, so the class is never instantiated.
     */
    private PossessedSounds() {}

    /**
     * Each string is the registry path passed to FwipSounds.register; changing one changes the
     * registered id, which any resource or code that names the sound must then match.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> WAKE = FwipSounds.register("possessed_building.wake");
    public static final RegistryEntry<SoundEvent, SoundEvent> CREAK = FwipSounds.register("possessed_building.creak");
    public static final RegistryEntry<SoundEvent, SoundEvent> STEP = FwipSounds.register("possessed_building.step");
    public static final RegistryEntry<SoundEvent, SoundEvent> BITE = FwipSounds.register("possessed_building.bite");

    /**
     * Declaration order is the order the entries are registered in when the class initializes.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> SIT = FwipSounds.register("possessed_building.sit");

    public static final RegistryEntry<SoundEvent, SoundEvent> STAND = FwipSounds.register("possessed_building.stand");

    public static final RegistryEntry<SoundEvent, SoundEvent> SAD_CREAK =
            FwipSounds.register("possessed_building.sad_creak");

    public static final RegistryEntry<SoundEvent, SoundEvent> GROAN = FwipSounds.register("possessed_building.groan");

    public static final RegistryEntry<SoundEvent, SoundEvent> FIZZLE =
            FwipSounds.register("possessed_building.fizzle");

    public static final RegistryEntry<SoundEvent, SoundEvent> HURT = FwipSounds.register("possessed_building.hurt");

    public static final RegistryEntry<SoundEvent, SoundEvent> HAPPY = FwipSounds.register("possessed_building.happy");

    public static final RegistryEntry<SoundEvent, SoundEvent> WAG = FwipSounds.register("possessed_building.wag");

    /**
     * The wheel ids share a "wheel_" prefix under the same namespace path; they are registered the
     * same way as the others.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> WHEEL_GROW =
            FwipSounds.register("possessed_building.wheel_grow");

    public static final RegistryEntry<SoundEvent, SoundEvent> WHEEL_GRIP =
            FwipSounds.register("possessed_building.wheel_grip");

    public static final RegistryEntry<SoundEvent, SoundEvent> WHEEL_RELEASE =
            FwipSounds.register("possessed_building.wheel_release");

    public static final RegistryEntry<SoundEvent, SoundEvent> WHEEL_CREAK =
            FwipSounds.register("possessed_building.wheel_creak");

    public static final RegistryEntry<SoundEvent, SoundEvent> WHEEL_STRAIN =
            FwipSounds.register("possessed_building.wheel_strain");

    public static final RegistryEntry<SoundEvent, SoundEvent> JUMP = FwipSounds.register("possessed_building.jump");

    public static final RegistryEntry<SoundEvent, SoundEvent> LAND = FwipSounds.register("possessed_building.land");

    public static final RegistryEntry<SoundEvent, SoundEvent> SUCK = FwipSounds.register("possessed_building.suck");

    public static final RegistryEntry<SoundEvent, SoundEvent> GULP = FwipSounds.register("possessed_building.gulp");

    /**
     * The chain ids likewise share a "chain_" prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> CHAIN_CLINK =
            FwipSounds.register("possessed_building.chain_clink");

    public static final RegistryEntry<SoundEvent, SoundEvent> CHAIN_RATTLE =
            FwipSounds.register("possessed_building.chain_rattle");

    public static final RegistryEntry<SoundEvent, SoundEvent> CHAIN_SNAP =
            FwipSounds.register("possessed_building.chain_snap");

    /**
     * Adding a sound means adding another field here; it is registered by the same class load that
     * init triggers, with nothing else to call.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> SPIT = FwipSounds.register("possessed_building.spit");

    /** Forces registration of the holder fields at mod init. */
    static void init() {}
}
