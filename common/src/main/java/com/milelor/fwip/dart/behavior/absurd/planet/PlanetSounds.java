/*
 * Registers thirteen sound events through FwipSounds.register, each under a key prefixed
 * "planet.", and keeps each returned RegistryEntry as a constant. Registration runs in the static
 * initializer when the class first loads, top to bottom in field order.
 */
package com.milelor.fwip.dart.behavior.absurd.planet;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * {@link SoundEvent}s used by the planet, registered under {@code planet.*}.
 */
public final class PlanetSounds {
	private PlanetSounds() {}

	/**
	 * Each initializer calls FwipSounds.register the moment the class loads, so a constant is
	 * never read before its sound has been registered.
	 */
	public static final RegistryEntry<SoundEvent, SoundEvent> RUMBLE = FwipSounds.register("planet.rumble");
	public static final RegistryEntry<SoundEvent, SoundEvent> HUM = FwipSounds.register("planet.hum");
	public static final RegistryEntry<SoundEvent, SoundEvent> THOCK = FwipSounds.register("planet.thock");
	public static final RegistryEntry<SoundEvent, SoundEvent> ROLL = FwipSounds.register("planet.roll");
	public static final RegistryEntry<SoundEvent, SoundEvent> WHOOSH = FwipSounds.register("planet.whoosh");
	public static final RegistryEntry<SoundEvent, SoundEvent> THUD = FwipSounds.register("planet.thud");
	public static final RegistryEntry<SoundEvent, SoundEvent> BOING = FwipSounds.register("planet.boing");
	public static final RegistryEntry<SoundEvent, SoundEvent> FIZZLE = FwipSounds.register("planet.fizzle");
	public static final RegistryEntry<SoundEvent, SoundEvent> SHRINK = FwipSounds.register("planet.shrink");
	public static final RegistryEntry<SoundEvent, SoundEvent> GROW = FwipSounds.register("planet.grow");
	public static final RegistryEntry<SoundEvent, SoundEvent> SUCTION = FwipSounds.register("planet.suction");
	public static final RegistryEntry<SoundEvent, SoundEvent> RAIN = FwipSounds.register("planet.rain");
	public static final RegistryEntry<SoundEvent, SoundEvent> THUNDER = FwipSounds.register("planet.thunder");

	/**
	 * This method has no body. Calling it only forces the class to load, which runs every field
	 * initializer above and so performs all thirteen registrations.
	 */
	static void init() {}
}
