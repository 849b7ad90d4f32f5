/*
 * Holds the fishing dart's sound events as static registry entries, each made by
 * FwipSounds.register from its "fishing_reality." id. The registering is a side effect of class
 * loading: the fields run their initializers when the class is first touched, whether through init
 * or any field access. No other state or logic lives here.
 */
package com.milelor.fwip.dart.behavior.absurd.fishing;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Sound events of the fishing reality dart: the line, the hooks, torn terrain, clouds, the Lunar
 * Oddity and the moon jelly. They share the "fishing_reality." prefix.
 */
public final class FishingSounds {

    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private FishingSounds() {
    }

    /**
     * Static initializers run in the order written, so the entries register from this one down to
     * JELLY_GLOW, all in one pass when the class loads.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> LINE_OUT = FwipSounds.register("fishing_reality.line_out");
    public static final RegistryEntry<SoundEvent, SoundEvent> HOOK = FwipSounds.register("fishing_reality.hook");
    /**
     * The hook sound comes in three variants, plain, cloud and moon, each its own entry with its
     * own id.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> CLOUD_HOOK = FwipSounds.register("fishing_reality.cloud_hook");
    public static final RegistryEntry<SoundEvent, SoundEvent> MOON_HOOK = FwipSounds.register("fishing_reality.moon_hook");
    public static final RegistryEntry<SoundEvent, SoundEvent> REEL = FwipSounds.register("fishing_reality.reel");
    public static final RegistryEntry<SoundEvent, SoundEvent> CREAK = FwipSounds.register("fishing_reality.creak");
    public static final RegistryEntry<SoundEvent, SoundEvent> RIP = FwipSounds.register("fishing_reality.rip");
    public static final RegistryEntry<SoundEvent, SoundEvent> TWANG = FwipSounds.register("fishing_reality.twang");
    public static final RegistryEntry<SoundEvent, SoundEvent> UNHOOK = FwipSounds.register("fishing_reality.unhook");
    public static final RegistryEntry<SoundEvent, SoundEvent> CHUNK_BREAK = FwipSounds.register("fishing_reality.chunk_break");
    public static final RegistryEntry<SoundEvent, SoundEvent> CLOUD_PLACE = FwipSounds.register("fishing_reality.cloud_place");
    public static final RegistryEntry<SoundEvent, SoundEvent> CLOUD_PUFF = FwipSounds.register("fishing_reality.cloud_puff");
    /**
     * The Lunar Oddity's sounds share the "fishing_reality.oddity_" id prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> ODDITY_EMERGE = FwipSounds.register("fishing_reality.oddity_emerge");
    public static final RegistryEntry<SoundEvent, SoundEvent> ODDITY_AMBIENT = FwipSounds.register("fishing_reality.oddity_ambient");
    public static final RegistryEntry<SoundEvent, SoundEvent> ODDITY_HURT = FwipSounds.register("fishing_reality.oddity_hurt");
    public static final RegistryEntry<SoundEvent, SoundEvent> ODDITY_DEATH = FwipSounds.register("fishing_reality.oddity_death");
    public static final RegistryEntry<SoundEvent, SoundEvent> ODDITY_FADE = FwipSounds.register("fishing_reality.oddity_fade");
    public static final RegistryEntry<SoundEvent, SoundEvent> ODDITY_STING = FwipSounds.register("fishing_reality.oddity_sting");
    /**
     * Being the last static field, this entry is registered last.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> JELLY_GLOW = FwipSounds.register("fishing_reality.jelly_glow");

    /** Calling this loads the class, which registers every sound above. */
    static void init() {
    }
}
