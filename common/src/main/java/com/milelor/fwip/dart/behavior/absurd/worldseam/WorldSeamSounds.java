/*
 * Registers eleven world seam sound events through FwipSounds, each keyed by world_seam. followed
 * by its name. The registrations run while the class is initialised.
 */
package com.milelor.fwip.dart.behavior.absurd.worldseam;

import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipSounds;

import net.minecraft.sounds.SoundEvent;

/**
 * Sound events of the world seam.
 */
public final class WorldSeamSounds {
	private WorldSeamSounds() {
	}

	/**
	 * Java runs static initialisers in declaration order, so the entries are registered from PLANT
	 * down to WHOOSH, all during the first access to this class.
	 */
	public static final RegistryEntry<SoundEvent, SoundEvent> PLANT =
			FwipSounds.register("world_seam.plant");
	public static final RegistryEntry<SoundEvent, SoundEvent> FIZZLE =
			FwipSounds.register("world_seam.fizzle");
	public static final RegistryEntry<SoundEvent, SoundEvent> STITCH =
			FwipSounds.register("world_seam.stitch");
	public static final RegistryEntry<SoundEvent, SoundEvent> UNSTITCH =
			FwipSounds.register("world_seam.unstitch");
	public static final RegistryEntry<SoundEvent, SoundEvent> CLICK =
			FwipSounds.register("world_seam.click");
	public static final RegistryEntry<SoundEvent, SoundEvent> CHATTER =
			FwipSounds.register("world_seam.chatter");
	public static final RegistryEntry<SoundEvent, SoundEvent> PEEL =
			FwipSounds.register("world_seam.peel");
	public static final RegistryEntry<SoundEvent, SoundEvent> MEND =
			FwipSounds.register("world_seam.mend");
	public static final RegistryEntry<SoundEvent, SoundEvent> STRAIN =
			FwipSounds.register("world_seam.strain");
	public static final RegistryEntry<SoundEvent, SoundEvent> RIP =
			FwipSounds.register("world_seam.rip");
	public static final RegistryEntry<SoundEvent, SoundEvent> WHOOSH =
			FwipSounds.register("world_seam.whoosh");

	/** Loads this class so its sound events get registered. */
	static void init() {
	}
}
