/*
 * Registers the stage's sound events through FwipSounds.register and keeps each returned registry
 * entry in a static final field, so every registration runs once, when the class is first
 * initialized. Callers read the actual SoundEvent with get() at play time, as StageTomato does for
 * the splat; the empty init() below exists only so setup code can trigger that initialization
 * before anything plays.
 */
package com.milelor.fwip.dart.behavior.absurd.stagefright;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * The stage's sounds.
 */
public final class StageSounds {
    /**
     * Holds constants only, so it is never instantiated.
     */
    private StageSounds() { }

    /**
     * Each key is relative to whatever namespace FwipSounds.register applies, so renaming a key
     * here changes which sound definition it resolves to.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> LIGHT_CLUNK =
            FwipSounds.register("stage.light_clunk");
    public static final RegistryEntry<SoundEvent, SoundEvent> LIGHT_POWER_UP =
            FwipSounds.register("stage.light_power_up");
    public static final RegistryEntry<SoundEvent, SoundEvent> LIGHT_POWER_DOWN =
            FwipSounds.register("stage.light_power_down");
    public static final RegistryEntry<SoundEvent, SoundEvent> TUNING =
            FwipSounds.register("stage.tuning");
    public static final RegistryEntry<SoundEvent, SoundEvent> MURMUR =
            FwipSounds.register("stage.murmur");

    public static final RegistryEntry<SoundEvent, SoundEvent> DRUMROLL =
            FwipSounds.register("stage.drumroll");
    public static final RegistryEntry<SoundEvent, SoundEvent> CHARGE =
            FwipSounds.register("stage.charge");
    public static final RegistryEntry<SoundEvent, SoundEvent> SLAM =
            FwipSounds.register("stage.slam");
    public static final RegistryEntry<SoundEvent, SoundEvent> SPIN =
            FwipSounds.register("stage.spin");

    /** The crowd. */
    public static final RegistryEntry<SoundEvent, SoundEvent> BOO =
            FwipSounds.register("stage.boo");
    public static final RegistryEntry<SoundEvent, SoundEvent> CHEER =
            FwipSounds.register("stage.cheer");
    public static final RegistryEntry<SoundEvent, SoundEvent> GASP =
            FwipSounds.register("stage.gasp");
    public static final RegistryEntry<SoundEvent, SoundEvent> APPLAUSE =
            FwipSounds.register("stage.applause");
    public static final RegistryEntry<SoundEvent, SoundEvent> SLOW_CLAP =
            FwipSounds.register("stage.slow_clap");

    // === The tomato ===
    public static final RegistryEntry<SoundEvent, SoundEvent> TOMATO_THROW =
            FwipSounds.register("stage.tomato_throw");
    /**
     * StageTomato.splatEffects plays this at the hit point on both entity and block hits, with a
     * random pitch from 0.9 up to just under 1.15.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> TOMATO_SPLAT =
            FwipSounds.register("stage.tomato_splat");
    public static final RegistryEntry<SoundEvent, SoundEvent> WHOOSH =
            FwipSounds.register("stage.whoosh");
    public static final RegistryEntry<SoundEvent, SoundEvent> UPGRADE =
            FwipSounds.register("stage.upgrade");

    /**
     * Unlike every other key in this class, this one sits outside the "stage." prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> GOLDEN_TOMATO_DING =
            FwipSounds.register("golden_tomato.ding");

    /** No-op; first static touch installs. */
    static void init() { }
}
