/*
 * Holds the static registry handles shared by the absurd terrain darts: sound events, simple
 * particle types, the comic-pop entity type, damage-type keys, and one helper for pushing
 * entities. Each handle is a static final field, so its registration call runs once, in
 * declaration order, when the class is initialized, and init() triggers that on demand. Other
 * classes read the registered object through the handle's get(), as ComicPop does with COMIC_POP
 * and ConstellationShapeDart does with STAR_TWINKLE_PARTICLE. The damage-type fields only build
 * ResourceKeys and register nothing, and setVelocity is the only member with behaviour.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.RegistryEntry;
import com.milelor.fwip.registry.FwipParticles;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.registry.Reg;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Sound, particle, entity and damage-type registrations for the absurd terrain darts
 * (ground_is_lava, domino, rubber_world, moonwalk, constellation).
 */
public final class AbsurdTerrain {
    /**
     * Private so the class is never instantiated; everything is reached statically.
     */
    private AbsurdTerrain() {}

    /** Forces class loading so the static registrations below run. */
    public static void init() {}

    // ── Ground Is Lava ───────────────────────────────────────────────────────

    public static final RegistryEntry<SoundEvent, SoundEvent> LAVA_PANIC      = FwipSounds.register("ground_is_lava.panic");
    /**
     * Each sound id is the dart name, a dot and the cue, handed to FwipSounds.register. Field
     * initializers run top to bottom, so this block registers right after LAVA_PANIC and before
     * the Domino sounds.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> LAVA_STONE      = FwipSounds.register("ground_is_lava.stone");
    public static final RegistryEntry<SoundEvent, SoundEvent> LAVA_SIZZLE     = FwipSounds.register("ground_is_lava.sizzle");
    public static final RegistryEntry<SoundEvent, SoundEvent> LAVA_CRUMBLE    = FwipSounds.register("ground_is_lava.crumble");
    public static final RegistryEntry<SoundEvent, SoundEvent> LAVA_PHEW       = FwipSounds.register("ground_is_lava.phew");

    // ── Domino Daze ──────────────────────────────────────────────────────────

    public static final RegistryEntry<SoundEvent, SoundEvent> DOMINO_STIFFEN  = FwipSounds.register("domino.stiffen");
    /**
     * Domino cues follow the same dart.cue id pattern. Each call yields its own handle, and
     * nothing here ties the cues to each other or to an order of play.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> DOMINO_TOPPLE   = FwipSounds.register("domino.topple");
    public static final RegistryEntry<SoundEvent, SoundEvent> DOMINO_CLACK    = FwipSounds.register("domino.clack");
    public static final RegistryEntry<SoundEvent, SoundEvent> DOMINO_GET_UP   = FwipSounds.register("domino.get_up");

    // ── Rubber World ─────────────────────────────────────────────────────────

    public static final RegistryEntry<SoundEvent, SoundEvent> RUBBER_SPREAD   = FwipSounds.register("rubber_world.spread");
    /**
     * The ids use the dart's full name, rubber_world, as their prefix, not the shorter RUBBER used
     * in the field names.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> RUBBER_WOBBLE   = FwipSounds.register("rubber_world.wobble");
    public static final RegistryEntry<SoundEvent, SoundEvent> RUBBER_LAUNCH   = FwipSounds.register("rubber_world.launch");
    public static final RegistryEntry<SoundEvent, SoundEvent> RUBBER_FADE     = FwipSounds.register("rubber_world.fade");

    // ── Moonwalk ─────────────────────────────────────────────────────────────

    public static final RegistryEntry<SoundEvent, SoundEvent> MOONWALK_SHIFT  = FwipSounds.register("moonwalk.shift");
    /**
     * Moonwalk has only these three cues, and every id carries the moonwalk prefix.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> MOONWALK_TREADMILL = FwipSounds.register("moonwalk.treadmill");
    public static final RegistryEntry<SoundEvent, SoundEvent> MOONWALK_RESTORE = FwipSounds.register("moonwalk.restore");

    // ── Constellation ────────────────────────────────────────────────────────

    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_RISE        = FwipSounds.register("constellation.rise");
    /**
     * Every Constellation sound from here down to SWORD_DISSIPATE keeps the constellation prefix
     * in its id, even where the field is named METEOR_, DEBRIS_ or SWORD_.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_TWINKLE     = FwipSounds.register("constellation.twinkle");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_LINK        = FwipSounds.register("constellation.link");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_SUMMON      = FwipSounds.register("constellation.summon");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_ARROW_FALL  = FwipSounds.register("constellation.arrow_fall");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_ARROW_HIT   = FwipSounds.register("constellation.arrow_hit");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_DESCEND     = FwipSounds.register("constellation.descend");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_FIZZLE      = FwipSounds.register("constellation.fizzle");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_FROG_LEAP   = FwipSounds.register("constellation.frog_leap");
    public static final RegistryEntry<SoundEvent, SoundEvent> STAR_FADE        = FwipSounds.register("constellation.fade");
    /**
     * Meteor cues belong to the constellation dart, so their ids read constellation.meteor_
     * followed by the cue, while the field names drop the constellation part.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> METEOR_IGNITE    = FwipSounds.register("constellation.meteor_ignite");
    public static final RegistryEntry<SoundEvent, SoundEvent> METEOR_WHISTLE   = FwipSounds.register("constellation.meteor_whistle");
    public static final RegistryEntry<SoundEvent, SoundEvent> METEOR_IMPACT    = FwipSounds.register("constellation.meteor_impact");
    public static final RegistryEntry<SoundEvent, SoundEvent> METEOR_RUMBLE    = FwipSounds.register("constellation.meteor_rumble");
    public static final RegistryEntry<SoundEvent, SoundEvent> METEOR_SPLASH    = FwipSounds.register("constellation.meteor_splash");
    public static final RegistryEntry<SoundEvent, SoundEvent> DEBRIS_LAND      = FwipSounds.register("constellation.debris_land");
    /**
     * From here on, four fields have a different cue in their id: SWORD_GLYPHS is glyph_chime,
     * SWORD_RUNE is rune_hum, SWORD_THUNDER is storm_thunder and SWORD_RAISE is hand_raise. Search
     * by the id string when matching one of these fields to its sound.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_GLYPHS     = FwipSounds.register("constellation.glyph_chime");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_RUNE       = FwipSounds.register("constellation.rune_hum");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_THUNDER    = FwipSounds.register("constellation.storm_thunder");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_CHARGE     = FwipSounds.register("constellation.sword_charge");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_RAISE      = FwipSounds.register("constellation.hand_raise");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_CRACKLE    = FwipSounds.register("constellation.sword_crackle");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_SWING      = FwipSounds.register("constellation.sword_swing");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_FALL       = FwipSounds.register("constellation.sword_fall");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_STRIKE     = FwipSounds.register("constellation.sword_strike");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_HUM        = FwipSounds.register("constellation.sword_hum");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWORD_DISSIPATE  = FwipSounds.register("constellation.sword_dissipate");

    // ── Particles ────────────────────────────────────────────────────────────

    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PANIC_SWEAT = FwipParticles.simple("panic_sweat");
    /**
     * Particle ids are bare names with no dart prefix, unlike the sound ids above. Each handle
     * holds a SimpleParticleType, which is itself a ParticleOptions, so it can be returned
     * directly where one is expected, as immuneParticle does.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> PANIC_STEAM = FwipParticles.simple("panic_steam");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DOMINO_PUFF = FwipParticles.simple("domino_puff");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> RUBBER_SPLAT = FwipParticles.simple("rubber_splat");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> MOONWALK_DUST = FwipParticles.simple("moonwalk_dust");
    /**
     * The _PARTICLE suffix keeps this field apart from the STAR_TWINKLE sound field, though its id
     * is plain star_twinkle.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> STAR_TWINKLE_PARTICLE = FwipParticles.simple("star_twinkle");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> STARDUST = FwipParticles.simple("stardust");
    /**
     * DOMINO_DAZE sits after the star particles rather than beside DOMINO_PUFF. Because
     * initializers run in textual order, moving it changes only when it is registered, not its id.
     */
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> DOMINO_DAZE = FwipParticles.simple("domino_daze");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> METEOR_SPARK = FwipParticles.simple("meteor_spark");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> IMPACT_FLASH = FwipParticles.simple("impact_flash");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SWORD_EMBER = FwipParticles.simple("sword_ember");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SWORD_SPARK = FwipParticles.simple("sword_spark");
    public static final RegistryEntry<ParticleType<?>, SimpleParticleType> SWORD_MOTE = FwipParticles.simple("sword_mote");

    // ── Entities ──────────────────────────────────────────────────────────────

    public static final RegistryEntry<EntityType<?>, EntityType<ComicPop>> COMIC_POP =
            Reg.keyed(Registries.ENTITY_TYPE, "comic_pop",
                    k -> EntityType.Builder.of(ComicPop::new, MobCategory.MISC)
                            .noLootTable().noSummon().sized(0.25f, 0.25f).clientTrackingRange(8)
                            .updateInterval(20)
                            .build(k));

    // ── Damage types ─────────────────────────────────────────────────────────

    public static final ResourceKey<DamageType> DOMINO_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("domino"));
    /**
     * Like DOMINO_DAMAGE above, this only names a damage type under Fwip.id. Resolving it to a
     * DamageSource needs a damage_type entry with the same id in the loaded data, since nothing
     * here registers one.
     */
    public static final ResourceKey<DamageType> STAR_ARROW_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("star_arrow"));
    /**
     * Kept separate from METEOR_DEBRIS_DAMAGE, so a direct impact and debris hits can resolve to
     * different damage types.
     */
    public static final ResourceKey<DamageType> METEOR_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("meteor"));
    public static final ResourceKey<DamageType> METEOR_DEBRIS_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("meteor_debris"));
    /**
     * Last of the five damage keys, all built once when the class initializes.
     */
    public static final ResourceKey<DamageType> STAR_SWORD_DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, Fwip.id("star_sword"));
    // ── Helpers ──────────────────────────────────────────────────────────────

    /** Set velocity and flag it for sync (players get their velocity synced too). */
    public static void setVelocity(Entity e, Vec3 v) {
        // The motion is set first, so the flags raised below send the new value rather than the
        // old one.
        e.setDeltaMovement(v);
        // Marks the entity so that its changed motion is sent out, rather than kept only on the
        // server.
        e.needsSync = true;
        // Players also get syncVelocity because a player's movement runs on their own client, and
        // this extra flag is how the push reaches that client. For example, launching a zombie and
        // a player with the same Vec3 sets needsSync on both, but syncVelocity only on the player.
        if (e instanceof Player) e.syncVelocity = true;
    }

}
