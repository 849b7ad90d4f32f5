/*
 * Registry entries for every dungeon belly and belly mite sound event. Each static field calls
 * FwipSounds.register with an id under the "dungeon_belly." or "belly_mite." prefix while the
 * class initializes. Code that plays a sound calls get() at that moment, as the lever and roller
 * do.
 */
package com.milelor.fwip.dart.behavior.absurd.dungeonbelly;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Sound events used by the dungeon belly and its mites.
 */
public final class BellySounds {

	/**
	 * The private constructor means the class only holds constants.
	 */
	private BellySounds() {
	}

	/**
	 * Mouth and breathing sounds for the host.
	 */
	public static final RegistryEntry<SoundEvent, SoundEvent> GULP = FwipSounds.register("dungeon_belly.gulp");
	public static final RegistryEntry<SoundEvent, SoundEvent> SPIT = FwipSounds.register("dungeon_belly.spit");
	public static final RegistryEntry<SoundEvent, SoundEvent> OPEN = FwipSounds.register("dungeon_belly.open");
	public static final RegistryEntry<SoundEvent, SoundEvent> TOO_SMALL = FwipSounds.register("dungeon_belly.too_small");
	public static final RegistryEntry<SoundEvent, SoundEvent> BREATH = FwipSounds.register("dungeon_belly.breath");
	public static final RegistryEntry<SoundEvent, SoundEvent> RUMBLE = FwipSounds.register("dungeon_belly.rumble");

	/**
	 * The lever plays LEVER_CLICK when pulled and LEVER_RESET from its scheduled tick.
	 */
	public static final RegistryEntry<SoundEvent, SoundEvent> LEVER_CLICK = FwipSounds.register("dungeon_belly.lever_click");
	public static final RegistryEntry<SoundEvent, SoundEvent> LEVER_RESET = FwipSounds.register("dungeon_belly.lever_reset");

	/**
	 * The lever plays GURGLE together with LEVER_CLICK, using a random pitch from 0.8 to 1.1.
	 */
	public static final RegistryEntry<SoundEvent, SoundEvent> GURGLE = FwipSounds.register("dungeon_belly.gurgle");
	public static final RegistryEntry<SoundEvent, SoundEvent> HEARTBEAT = FwipSounds.register("dungeon_belly.heartbeat");
	public static final RegistryEntry<SoundEvent, SoundEvent> HEART_IDLE = FwipSounds.register("dungeon_belly.heart_idle");
	public static final RegistryEntry<SoundEvent, SoundEvent> ACID_SIZZLE = FwipSounds.register("dungeon_belly.acid_sizzle");
	public static final RegistryEntry<SoundEvent, SoundEvent> ACID_BUBBLE = FwipSounds.register("dungeon_belly.acid_bubble");
	/**
	 * The roller plays ROLLER_GRIND on the client whenever its angle crosses a multiple of 180
	 * degrees.
	 */
	public static final RegistryEntry<SoundEvent, SoundEvent> ROLLER_GRIND = FwipSounds.register("dungeon_belly.roller_grind");
	public static final RegistryEntry<SoundEvent, SoundEvent> PORE_SQUELCH = FwipSounds.register("dungeon_belly.pore_squelch");
	public static final RegistryEntry<SoundEvent, SoundEvent> MITE_POP = FwipSounds.register("dungeon_belly.mite_pop");
	public static final RegistryEntry<SoundEvent, SoundEvent> AMBIENT = FwipSounds.register("dungeon_belly.ambient");
	/**
	 * The mite sounds use their own "belly_mite." prefix instead of the dungeon one.
	 */
	public static final RegistryEntry<SoundEvent, SoundEvent> MITE_AMBIENT = FwipSounds.register("belly_mite.ambient");
	public static final RegistryEntry<SoundEvent, SoundEvent> MITE_HURT = FwipSounds.register("belly_mite.hurt");
	public static final RegistryEntry<SoundEvent, SoundEvent> MITE_DEATH = FwipSounds.register("belly_mite.death");
	public static final RegistryEntry<SoundEvent, SoundEvent> MITE_STEP = FwipSounds.register("belly_mite.step");

	/**
	 * The body is empty. Calling this static method makes Java initialize the class, which
	 * registers every field above.
	 */
	static void init() {
	}
}
