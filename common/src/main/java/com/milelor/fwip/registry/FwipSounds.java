/*
 * Declares the mod's sound events and keeps a name-keyed, insertion-ordered index of them. Each
 * constant and each later register call goes through s, which hands Reg.of a supplier that builds
 * a variable-range SoundEvent from the name's Fwip id, then stores the returned entry in ALL under
 * that same name. The constants are registered in declaration order while the class initializes,
 * and init exists only to trigger that. all then exposes the index to code that must walk every
 * sound.
 */
package com.milelor.fwip.registry;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.platform.RegistryEntry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;

/**
 * All custom sound events. Each constant is registered under {@code fwip:<name>} and recorded, in
 * registration order, in {@link #all()}.
 */
public final class FwipSounds {
    /**
     * No instances: every member is static, and the class serves only as a holder whose
     * initialization performs the registrations.
     */
    private FwipSounds() {}

    /**
     * Must stay declared above the constants. Static initializers run in source order, so if this
     * field came after them, the first s call would see ALL still null and fail with a
     * NullPointerException during class initialization. LinkedHashMap keeps insertion order, so
     * iteration follows the order in which sounds were registered. Putting an existing name again
     * replaces the value but keeps the key's original position.
     */
    private static final Map<String, RegistryEntry<SoundEvent, SoundEvent>> ALL
            = new LinkedHashMap<>();

    /**
     * Shared path for the constants and for register. The name is used twice: Fwip.id turns it
     * into the registry path and the SoundEvent's own location, and it is also the key in ALL. So
     * register("dart.hit") would reuse both the key and the id of DART_HIT. The returned entry
     * comes from Reg, which also records it in its own list.
     */
    private static RegistryEntry<SoundEvent, SoundEvent> s(String name) {
        // createVariableRangeEvent gives a sound whose hearing range grows with the volume it is
        // played at, instead of a fixed range. The lambda is only passed along here. Reg.of wraps
        // it in the function it gives FwipRegistry, so the SoundEvent is built when the platform
        // invokes that function, not on this line.
        var e = Reg.of(Registries.SOUND_EVENT, name, () -> SoundEvent.createVariableRangeEvent(Fwip.id(name)));
        // A duplicate name overwrites the earlier entry here while Reg still lists both, so all()
        // and Reg.all() would then differ in size.
        ALL.put(name, e);
        return e;
    }

    /** Register an additional sound event under the given name and record it in {@link #all()}. */
    public static RegistryEntry<SoundEvent, SoundEvent> register(String name) {
        // Calling this first triggers class initialization if it has not happened yet, which
        // registers every constant. Any name added here therefore always lands after all the
        // built-in entries in all().
        return s(name);
    }

    /**
     * Declaration order below is both registration order and the iteration order of all(), so
     * moving a line changes both.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> BLOWGUN_PUFF = s("blowgun.puff");
    public static final RegistryEntry<SoundEvent, SoundEvent> BLOWGUN_LONG_BREATH = s("blowgun.long_breath");
    public static final RegistryEntry<SoundEvent, SoundEvent> BLOWGUN_EMPTY = s("blowgun.empty");
    public static final RegistryEntry<SoundEvent, SoundEvent> DART_HIT = s("dart.hit");
    public static final RegistryEntry<SoundEvent, SoundEvent> DART_HIT_BLOCK = s("dart.hit_block");
    public static final RegistryEntry<SoundEvent, SoundEvent> DART_PLUCK = s("dart.pluck");
    public static final RegistryEntry<SoundEvent, SoundEvent> DART_SNAP = s("dart.snap");
    public static final RegistryEntry<SoundEvent, SoundEvent> DART_TUG_FAIL = s("dart.tug_fail");
    public static final RegistryEntry<SoundEvent, SoundEvent> POUCH_OPEN = s("pouch.open");
    public static final RegistryEntry<SoundEvent, SoundEvent> POUCH_SELECT = s("pouch.select");
    /**
     * Field names do not always match their paths. This one is barbing_kit.file, and WHISTLE is
     * dart_whistle.whistle. Look entries up in all() by the path string, not by the field name.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> BARBING_FILE = s("barbing_kit.file");
    public static final RegistryEntry<SoundEvent, SoundEvent> WHISTLE = s("dart_whistle.whistle");
    public static final RegistryEntry<SoundEvent, SoundEvent> VILLAGER_WORRIED = s("villager.worried");
    public static final RegistryEntry<SoundEvent, SoundEvent> VINDICATOR_SNARL = s("vindicator.snarl");
    public static final RegistryEntry<SoundEvent, SoundEvent> WARDEN_SWIPE = s("warden.swipe");
    public static final RegistryEntry<SoundEvent, SoundEvent> SPEECH_BLIP = s("speech.blip");
    public static final RegistryEntry<SoundEvent, SoundEvent> SLEEPY_SNORE = s("sleepy.snore");
    public static final RegistryEntry<SoundEvent, SoundEvent> HALLUCINATION_PUFF = s("hallucination.puff");
    public static final RegistryEntry<SoundEvent, SoundEvent> BERSERK_ROAR = s("berserk.roar");
    public static final RegistryEntry<SoundEvent, SoundEvent> HUNGER_CRUNCH = s("hunger.crunch");
    public static final RegistryEntry<SoundEvent, SoundEvent> COWARDICE_WHIMPER = s("cowardice.whimper");
    public static final RegistryEntry<SoundEvent, SoundEvent> PUPPETEER_STRING = s("puppeteer.string");
    public static final RegistryEntry<SoundEvent, SoundEvent> PACK_LEADER_CALL = s("pack_leader.call");
    public static final RegistryEntry<SoundEvent, SoundEvent> SCARECROW_UNFOLD = s("scarecrow.unfold");
    public static final RegistryEntry<SoundEvent, SoundEvent> SCARECROW_BREAK = s("scarecrow.break");
    public static final RegistryEntry<SoundEvent, SoundEvent> HITCHHIKER_ENTER = s("hitchhiker.enter");
    public static final RegistryEntry<SoundEvent, SoundEvent> HITCHHIKER_EXIT = s("hitchhiker.exit");
    public static final RegistryEntry<SoundEvent, SoundEvent> AMNESIA_POOF = s("amnesia.poof");
    public static final RegistryEntry<SoundEvent, SoundEvent> MUTINY_SHOUT = s("mutiny.shout");
    public static final RegistryEntry<SoundEvent, SoundEvent> HEAD_TURNER_CREAK = s("head_turner.creak");
    public static final RegistryEntry<SoundEvent, SoundEvent> SILENCING_HUSH = s("silencing.hush");
    public static final RegistryEntry<SoundEvent, SoundEvent> SILENCING_DUD = s("silencing.dud");
    public static final RegistryEntry<SoundEvent, SoundEvent> LEECH_DRAIN = s("leech.drain");
    public static final RegistryEntry<SoundEvent, SoundEvent> THORN_PRICK = s("thorn.prick");
    public static final RegistryEntry<SoundEvent, SoundEvent> SYMPATHY_LINK = s("sympathy.link");
    public static final RegistryEntry<SoundEvent, SoundEvent> GLASS_WEAK_POINT = s("glass.weak_point");
    public static final RegistryEntry<SoundEvent, SoundEvent> DEBT_COIN = s("debt.coin");
    public static final RegistryEntry<SoundEvent, SoundEvent> DEBT_JINGLE = s("debt.jingle");
    public static final RegistryEntry<SoundEvent, SoundEvent> SNEEZE_WINDUP = s("sneeze.windup");
    /**
     * Paths that repeat their group name, such as sneeze.sneeze and hiccup.hiccup, are used whole:
     * both the map key and the id take the full string.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> SNEEZE = s("sneeze.sneeze");
    public static final RegistryEntry<SoundEvent, SoundEvent> CHICKEN_CLUCK = s("chicken.cluck");
    public static final RegistryEntry<SoundEvent, SoundEvent> PINATA_POP = s("pinata.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> BARNACLE_GROW = s("barnacle.grow");
    public static final RegistryEntry<SoundEvent, SoundEvent> BARNACLE_SCRAPE = s("barnacle.scrape");
    public static final RegistryEntry<SoundEvent, SoundEvent> DISARM_POP = s("disarm.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> SLIME_SQUISH = s("slime.squish");
    public static final RegistryEntry<SoundEvent, SoundEvent> TAR_SPLAT = s("tar.splat");
    public static final RegistryEntry<SoundEvent, SoundEvent> BRITTLE_CRACK = s("brittle.crack");
    public static final RegistryEntry<SoundEvent, SoundEvent> BRITTLE_CRUNCH = s("brittle.crunch");
    public static final RegistryEntry<SoundEvent, SoundEvent> HICCUP = s("hiccup.hiccup");
    public static final RegistryEntry<SoundEvent, SoundEvent> MOLTING_SHED = s("molting.shed");
    public static final RegistryEntry<SoundEvent, SoundEvent> MOLTING_CRUMBLE = s("molting.crumble");
    public static final RegistryEntry<SoundEvent, SoundEvent> CONFETTI_HORN = s("confetti.horn");
    public static final RegistryEntry<SoundEvent, SoundEvent> CONFETTI_SQUEAK = s("confetti.squeak");
    public static final RegistryEntry<SoundEvent, SoundEvent> CONFETTI_CHEER = s("confetti.cheer");
    public static final RegistryEntry<SoundEvent, SoundEvent> FROST_FREEZE = s("frost.freeze");
    public static final RegistryEntry<SoundEvent, SoundEvent> FROST_SHATTER = s("frost.shatter");
    public static final RegistryEntry<SoundEvent, SoundEvent> EMBER_CRACKLE = s("ember.crackle");
    public static final RegistryEntry<SoundEvent, SoundEvent> EMBER_IGNITE = s("ember.ignite");
    public static final RegistryEntry<SoundEvent, SoundEvent> STATIC_CRACKLE = s("static.crackle");
    public static final RegistryEntry<SoundEvent, SoundEvent> STATIC_ZAP = s("static.zap");
    public static final RegistryEntry<SoundEvent, SoundEvent> SPORE_GROW = s("spore.grow");
    public static final RegistryEntry<SoundEvent, SoundEvent> SPORE_BURST = s("spore.burst");
    public static final RegistryEntry<SoundEvent, SoundEvent> FIREFLY_HUM = s("firefly.hum");
    public static final RegistryEntry<SoundEvent, SoundEvent> GLOW_SHIMMER = s("glow.shimmer");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRACKING_PING = s("tracking.ping");
    public static final RegistryEntry<SoundEvent, SoundEvent> INK_BURST = s("ink.burst");
    public static final RegistryEntry<SoundEvent, SoundEvent> BLOOM_BLOSSOM = s("bloom.blossom");
    public static final RegistryEntry<SoundEvent, SoundEvent> VINE_GROW = s("vine.grow");
    public static final RegistryEntry<SoundEvent, SoundEvent> VINE_WITHER = s("vine.wither");
    public static final RegistryEntry<SoundEvent, SoundEvent> HIVE_BUZZ = s("hive.buzz");
    public static final RegistryEntry<SoundEvent, SoundEvent> HIVE_STING = s("hive.sting");
    public static final RegistryEntry<SoundEvent, SoundEvent> BUBBLE_FORM = s("bubble.form");
    public static final RegistryEntry<SoundEvent, SoundEvent> BUBBLE_POP = s("bubble.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> GRAVITY_THUD = s("gravity.thud");
    public static final RegistryEntry<SoundEvent, SoundEvent> REVERSE_YANK = s("reverse.yank");
    public static final RegistryEntry<SoundEvent, SoundEvent> ORBIT_HIT = s("orbit.hit");
    public static final RegistryEntry<SoundEvent, SoundEvent> REWIND_TICK = s("rewind.tick");
    public static final RegistryEntry<SoundEvent, SoundEvent> REWIND_WHOOSH = s("rewind.whoosh");
    public static final RegistryEntry<SoundEvent, SoundEvent> SHADOW_PIN = s("shadow_pin.pin");
    public static final RegistryEntry<SoundEvent, SoundEvent> SHADOW_TUG = s("shadow_pin.tug");
    public static final RegistryEntry<SoundEvent, SoundEvent> TETHER_TIE = s("tether.tie");
    public static final RegistryEntry<SoundEvent, SoundEvent> TETHER_SNAP = s("tether.snap");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWAP_CHARGE = s("swap.charge");
    public static final RegistryEntry<SoundEvent, SoundEvent> SWAP_WHOOSH = s("swap.whoosh");
    public static final RegistryEntry<SoundEvent, SoundEvent> MAGNET_HUM = s("magnet.hum");
    public static final RegistryEntry<SoundEvent, SoundEvent> BALLOON_STRETCH = s("balloon.stretch");
    public static final RegistryEntry<SoundEvent, SoundEvent> BALLOON_POP = s("balloon.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> MOMENTUM_THUD = s("momentum.thud");
    public static final RegistryEntry<SoundEvent, SoundEvent> FEATHER_WHOOSH = s("feather.whoosh");
    public static final RegistryEntry<SoundEvent, SoundEvent> ANCHOR_CLANG = s("anchor.clang");
    public static final RegistryEntry<SoundEvent, SoundEvent> ANCHOR_CLUNK = s("anchor.clunk");
    public static final RegistryEntry<SoundEvent, SoundEvent> CHAIN_CLANK = s("chain.clank");
    public static final RegistryEntry<SoundEvent, SoundEvent> CHAIN_CREAK = s("chain.creak");
    public static final RegistryEntry<SoundEvent, SoundEvent> RICOCHET_PING = s("ricochet.ping");
    public static final RegistryEntry<SoundEvent, SoundEvent> PHASE_PASS = s("phase.pass");
    public static final RegistryEntry<SoundEvent, SoundEvent> SKITTER_CRAWL = s("skitter.crawl");
    public static final RegistryEntry<SoundEvent, SoundEvent> SKITTER_LEAP = s("skitter.leap");
    public static final RegistryEntry<SoundEvent, SoundEvent> PORCUPINE_RECALL = s("porcupine.recall");
    public static final RegistryEntry<SoundEvent, SoundEvent> SEEDPOD_GROW = s("seedpod.grow");
    public static final RegistryEntry<SoundEvent, SoundEvent> SEEDPOD_SHOOT = s("seedpod.shoot");
    public static final RegistryEntry<SoundEvent, SoundEvent> SEEDPOD_WITHER = s("seedpod.wither");
    public static final RegistryEntry<SoundEvent, SoundEvent> DRUM_THUMP = s("drum.thump");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRIPWIRE_TWANG = s("tripwire.twang");
    public static final RegistryEntry<SoundEvent, SoundEvent> TRIPWIRE_TRIP = s("tripwire.trip");
    public static final RegistryEntry<SoundEvent, SoundEvent> SPRING_BOING = s("spring.boing");
    public static final RegistryEntry<SoundEvent, SoundEvent> FUNGAL_GROW = s("fungal.grow");
    public static final RegistryEntry<SoundEvent, SoundEvent> FUNGAL_CRUMBLE = s("fungal.crumble");
    public static final RegistryEntry<SoundEvent, SoundEvent> DECOY_POP = s("decoy.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> AMBER_SEAL = s("amber.seal");
    public static final RegistryEntry<SoundEvent, SoundEvent> AMBER_CRACK = s("amber.crack");
    public static final RegistryEntry<SoundEvent, SoundEvent> MATRYOSHKA_POP = s("matryoshka.pop");
    public static final RegistryEntry<SoundEvent, SoundEvent> COBWEB_RUSTLE = s("cobweb.rustle");
    public static final RegistryEntry<SoundEvent, SoundEvent> BURROW_DIG = s("burrow.dig");
    public static final RegistryEntry<SoundEvent, SoundEvent> BURROW_ERUPT = s("burrow.erupt");
    /**
     * Last constant, so the last built-in key in all(). Names added through register follow it.
     */
    public static final RegistryEntry<SoundEvent, SoundEvent> POCKET_POP = s("pocket.pop");

    /**
     * Returns ALL itself, not a copy. Callers see later register calls, and any change they make
     * writes straight into this index. Reg.all, by contrast, hands out a snapshot.
     */
    public static Map<String, RegistryEntry<SoundEvent, SoundEvent>> all() { return ALL; }

    /**
     * Has no body. Calling it is enough to load and initialize the class, which runs every s call
     * above in order. Further calls do nothing more, since a class initializes only once.
     */
    public static void init() {}
}
