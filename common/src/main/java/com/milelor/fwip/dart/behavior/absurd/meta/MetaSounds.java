/*
 * Declares the sound events for the meta darts in four groups: boss audition, boss health bar,
 * weather organ and unfinished business. Each is registered through FwipSounds.register under a
 * dotted id whose first part names its group. Registration happens in the static initializers, so
 * calling the empty init() is what makes these entries exist before anything calls get() on them.
 */
package com.milelor.fwip.dart.behavior.absurd.meta;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Every field is a handle whose get() returns the registered SoundEvent. Code such as
 * MiniThundercloudEntity reads ORGAN_THUNDER through that handle when it plays the sound.
 */
public final class MetaSounds {
    private MetaSounds() {}

    // Boss Audition
    public static final RegistryEntry<SoundEvent, SoundEvent> AUDITION_CAST =
            FwipSounds.register("boss_audition.cast");
    /**
     * The drumroll and reveal events sit between cast and step-down in the audition group; this
     * class does not fix when each is played.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> AUDITION_DRUMROLL =
            FwipSounds.register("boss_audition.drumroll");
    public static final RegistryEntry<SoundEvent, SoundEvent> AUDITION_REVEAL =
            FwipSounds.register("boss_audition.reveal");
    public static final RegistryEntry<SoundEvent, SoundEvent> AUDITION_STEP_DOWN =
            FwipSounds.register("boss_audition.step_down");
    // Boss Health Bar
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_POP =
            FwipSounds.register("health_bar.pop");
    /**
     * The health bar group has nine events, more than any other group here. Their ids all start
     * with "health_bar.", which keeps them apart from the other darts' sounds.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_GRAB =
            FwipSounds.register("health_bar.grab");
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_CHIP =
            FwipSounds.register("health_bar.chip");
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_CLINK =
            FwipSounds.register("health_bar.clink");
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_KNOCK_LOOSE =
            FwipSounds.register("health_bar.knock_loose");
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_PICKUP =
            FwipSounds.register("health_bar.pickup");
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_SNAP =
            FwipSounds.register("health_bar.snap");
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_RETURN =
            FwipSounds.register("health_bar.return");
    public static final RegistryEntry<SoundEvent, SoundEvent> BAR_BEG =
            FwipSounds.register("health_bar.beg");

    // Weather Organ Interactions
    public static final RegistryEntry<SoundEvent, SoundEvent> ORGAN_APPEAR =
            FwipSounds.register("weather_organ.appear");
    /**
     * The weather organ ids share the "weather_organ." prefix with the ORGAN_SNOW and ORGAN_WIND
     * particles' ids in MetaParticles.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> ORGAN_GIGGLE =
            FwipSounds.register("weather_organ.giggle");
    /**
     * MiniThundercloudEntity plays this once every 20 ticks while it travels, and only when the
     * organSounds option is on.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> ORGAN_THUNDER =
            FwipSounds.register("weather_organ.thunder");
    public static final RegistryEntry<SoundEvent, SoundEvent> ORGAN_BLIZZARD =
            FwipSounds.register("weather_organ.blizzard");
    public static final RegistryEntry<SoundEvent, SoundEvent> ORGAN_TORNADO =
            FwipSounds.register("weather_organ.tornado");
    public static final RegistryEntry<SoundEvent, SoundEvent> ORGAN_FLING =
            FwipSounds.register("weather_organ.fling");
    public static final RegistryEntry<SoundEvent, SoundEvent> ORGAN_POOF =
            FwipSounds.register("weather_organ.poof");

    // Unfinished Business
    public static final RegistryEntry<SoundEvent, SoundEvent> UB_MARK =
            FwipSounds.register("unfinished_business.mark");
    /**
     * The unfinished business events use the "unfinished_business." prefix, which matches the
     * UB_QUILL particle id.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> UB_RISE =
            FwipSounds.register("unfinished_business.rise");
    public static final RegistryEntry<SoundEvent, SoundEvent> UB_REQUEST =
            FwipSounds.register("unfinished_business.request");
    public static final RegistryEntry<SoundEvent, SoundEvent> UB_PROGRESS =
            FwipSounds.register("unfinished_business.progress");
    public static final RegistryEntry<SoundEvent, SoundEvent> UB_BULLSEYE =
            FwipSounds.register("unfinished_business.bullseye");
    public static final RegistryEntry<SoundEvent, SoundEvent> UB_THANKS =
            FwipSounds.register("unfinished_business.thanks");
    public static final RegistryEntry<SoundEvent, SoundEvent> UB_ASCEND =
            FwipSounds.register("unfinished_business.ascend");

    /** Class load registers the entries. */
    static void init() {}
}
