/*
 * Declares the sound events used by the soul darts, the miniboss abilities and trophy placement,
 * each registered through FwipSounds.register under a dotted path whose prefix groups it. All
 * constants are created when the class initialises, in declaration order, and the empty init
 * method exists so a caller can force that to happen.
 */
package com.milelor.fwip.dart.behavior.absurd.souls;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Every new sound for the five soul darts, registered together.
 */
public final class SoulsSounds {
    /**
     * Holds only static constants and is never instantiated.
     */
    private SoulsSounds() {}

    // runaway_soul
    public static final RegistryEntry<SoundEvent, SoundEvent> SOUL_POP =
            FwipSounds.register("runaway_soul.pop");
    /**
     * Each registered key comes from the string passed to register, not from the field name; this
     * group uses the "runaway_soul." prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> SOUL_WAIL =
            FwipSounds.register("runaway_soul.wail");
    public static final RegistryEntry<SoundEvent, SoundEvent> SOUL_KNOCK =
            FwipSounds.register("runaway_soul.knock");
    public static final RegistryEntry<SoundEvent, SoundEvent> SOUL_RETURN =
            FwipSounds.register("runaway_soul.return");
    public static final RegistryEntry<SoundEvent, SoundEvent> SOUL_REJOIN =
            FwipSounds.register("runaway_soul.rejoin");

    // animation_theft
    public static final RegistryEntry<SoundEvent, SoundEvent> THEFT_MARK =
            FwipSounds.register("animation_theft.mark");
    /**
     * The animation theft group shares the "animation_theft." prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> THEFT_STEAL =
            FwipSounds.register("animation_theft.steal");
    public static final RegistryEntry<SoundEvent, SoundEvent> THEFT_GRANT =
            FwipSounds.register("animation_theft.grant");
    public static final RegistryEntry<SoundEvent, SoundEvent> THEFT_FIZZLE =
            FwipSounds.register("animation_theft.fizzle");

    // mime
    public static final RegistryEntry<SoundEvent, SoundEvent> MIME_ACT =
            FwipSounds.register("mime.act");
    /**
     * The mime group shares the "mime." prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> MIME_APPEAR =
            FwipSounds.register("mime.appear");
    public static final RegistryEntry<SoundEvent, SoundEvent> MIME_VANISH =
            FwipSounds.register("mime.vanish");
    public static final RegistryEntry<SoundEvent, SoundEvent> MIME_ROPE =
            FwipSounds.register("mime.rope");

    // evolution_argument
    public static final RegistryEntry<SoundEvent, SoundEvent> EVOLVE_ADAPT =
            FwipSounds.register("evolution.adapt");
    /**
     * These constants are named EVOLVE_ but register under "evolution.", so the key differs from
     * the field name.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> EVOLVE_REVERT =
            FwipSounds.register("evolution.revert");
    public static final RegistryEntry<SoundEvent, SoundEvent> EVOLVE_FLAP =
            FwipSounds.register("evolution.flap");
    public static final RegistryEntry<SoundEvent, SoundEvent> EVOLVE_GASP =
            FwipSounds.register("evolution.gasp");

    // second_phase
    public static final RegistryEntry<SoundEvent, SoundEvent> PHASE_REFUSE =
            FwipSounds.register("second_phase.refuse");
    /**
     * The second phase group shares the "second_phase." prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> PHASE_TRANSFORM =
            FwipSounds.register("second_phase.transform");
    public static final RegistryEntry<SoundEvent, SoundEvent> PHASE_TITLE =
            FwipSounds.register("second_phase.title");
    public static final RegistryEntry<SoundEvent, SoundEvent> PHASE_MUSIC =
            FwipSounds.register("second_phase.music");
    public static final RegistryEntry<SoundEvent, SoundEvent> PHASE_RING =
            FwipSounds.register("second_phase.ring");
    public static final RegistryEntry<SoundEvent, SoundEvent> PHASE_NOT_YET =
            FwipSounds.register("second_phase.not_yet");

    // miniboss
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_BURROW =
            FwipSounds.register("boss.burrow");
    /**
     * The miniboss constants use the shorter "boss." prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_EGG_LOB =
            FwipSounds.register("boss.egg_lob");
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_CHARGE =
            FwipSounds.register("boss.charge");
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_SUMMON =
            FwipSounds.register("boss.summon");
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_SLAM =
            FwipSounds.register("boss.slam");
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_SANDSTORM =
            FwipSounds.register("boss.sandstorm");
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_GEYSER =
            FwipSounds.register("boss.geyser");
    public static final RegistryEntry<SoundEvent, SoundEvent> BOSS_FIRE_TRAIL =
            FwipSounds.register("boss.fire_trail");

    /**
     * Registered under its own "trophy." prefix, apart from the boss group above it.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> TROPHY_PLACE =
            FwipSounds.register("trophy.place");

    /**
     * Empty on purpose: calling it makes the JVM initialise this class, which runs every register
     * call above.
     */
    static void init() {}
}
