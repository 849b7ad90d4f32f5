/*
 * Registers the fight cloud's sound events, one static RegistryEntry per sound, each created by
 * FwipSounds.register with a "fight_cloud."-prefixed id. All sixteen registrations run in the
 * class's static initializer, in the textual order of the fields. Other code reads the entries
 * through these fields. Calling init() is what forces that initialization.
 */
package com.milelor.fwip.dart.behavior.absurd.fightcloud;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/** The fight cloud's sound events. */
public final class FightCloudSounds {
    /**
     * The private constructor keeps other code from creating instances; the class holds only
     * static entries.
     */
    private FightCloudSounds() {}

    /**
     * Each field stores the entry that registration returns, so the same instance is shared
     * wherever the sound is played.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> WHOOMP = FwipSounds.register("fight_cloud.whoomp");
    public static final RegistryEntry<SoundEvent, SoundEvent> SCUFFLE = FwipSounds.register("fight_cloud.scuffle");
    public static final RegistryEntry<SoundEvent, SoundEvent> PUNCH = FwipSounds.register("fight_cloud.punch");
    public static final RegistryEntry<SoundEvent, SoundEvent> BONK = FwipSounds.register("fight_cloud.bonk");
    public static final RegistryEntry<SoundEvent, SoundEvent> YELP = FwipSounds.register("fight_cloud.yelp");
    public static final RegistryEntry<SoundEvent, SoundEvent> YOWL = FwipSounds.register("fight_cloud.yowl");
    public static final RegistryEntry<SoundEvent, SoundEvent> OOF = FwipSounds.register("fight_cloud.oof");
    public static final RegistryEntry<SoundEvent, SoundEvent> BOOF = FwipSounds.register("fight_cloud.boof");
    public static final RegistryEntry<SoundEvent, SoundEvent> MUNCH = FwipSounds.register("fight_cloud.munch");
    public static final RegistryEntry<SoundEvent, SoundEvent> GRAB = FwipSounds.register("fight_cloud.grab");
    public static final RegistryEntry<SoundEvent, SoundEvent> SPROING = FwipSounds.register("fight_cloud.sproing");
    public static final RegistryEntry<SoundEvent, SoundEvent> WRIGGLE = FwipSounds.register("fight_cloud.wriggle");
    public static final RegistryEntry<SoundEvent, SoundEvent> POP = FwipSounds.register("fight_cloud.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> BURST = FwipSounds.register("fight_cloud.burst");
    public static final RegistryEntry<SoundEvent, SoundEvent> KNOCKOUT = FwipSounds.register("fight_cloud.knockout");
    public static final RegistryEntry<SoundEvent, SoundEvent> DAZED = FwipSounds.register("fight_cloud.dazed");

    /**
     * This method has no body: calling it loads and initializes the class, which runs every
     * registration above.
     */
    static void init() {}
}
