/*
 * Builds a fixed, ordered registry of dart definitions while the class initializes, then answers
 * queries on it. Each public constant calls d, which gives the dart the next sequential index,
 * appends it to ALL and files it under its path in BY_PATH. Both collections are therefore
 * complete before any other class can read a constant or call a query method. all, nonAbsurd and
 * byGroup read ALL in declaration order, while byPath and lookup read BY_PATH. Only d adds
 * entries, and d runs only from the static field initializers, so nothing changes the registry
 * after class initialization.
 */
package com.milelor.fwip.dart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Final, with a private constructor, so it is used only through static members. The JVM runs its
 * static initializers once, top to bottom in source order, and that order is what assigns each
 * dart its index.
 */
public final class DartTypes {

    /**
     * Must stay declared above every constant. Static initializers run in textual order, so if
     * this field moved below a d call, d would find it null and class loading would fail with
     * ExceptionInInitializerError. Its size at each d call becomes the new dart's index.
     */
    private static final List<DartType> ALL = new ArrayList<>();
    /**
     * Keyed by the bare path without a namespace prefix. LinkedHashMap keeps insertion order,
     * matching ALL, although the queries here only use get.
     */
    private static final Map<String, DartType> BY_PATH = new LinkedHashMap<>();

    /**
     * Registers one dart. The index is ALL.size() read before the add, so indices run 0, 1, 2 in
     * declaration order: PLAIN gets 0, POISON 1 and SLEEPY 2. Appending a new constant at the end
     * leaves existing indices unchanged, but inserting one mid-list shifts the index of every dart
     * after it.
     */
    private static DartType d(String path, DartGroup group, DartKind kind, PullRule pull, String tip) {
        DartType t = new DartType(path, group, kind, pull, tip, ALL.size());
        ALL.add(t);
        // A repeated path makes put return the earlier dart, and the throw aborts static
        // initialization. The failure then shows up as ExceptionInInitializerError on the first
        // use of DartTypes, not as a lookup that quietly finds the wrong dart.
        if (BY_PATH.put(path, t) != null) throw new IllegalStateException("duplicate dart " + path);
        return t;
    }

    // ---- Basic ----
    public static final DartType PLAIN = d("plain_dart", DartGroup.BASIC, DartKind.DAMAGE, PullRule.NONE, null);
    /**
     * PLAIN, just above, is the only dart here whose last argument is null. Every other dart
     * passes a namespaced "minecraft:" item id.
     */
    public static final DartType POISON = d("poison_dart", DartGroup.BASIC, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:pufferfish");
    public static final DartType SLEEPY = d("sleepy_dart", DartGroup.BASIC, DartKind.CONTROL, PullRule.REDUCE, "minecraft:glow_lichen");

    // ---- Mind ----
    public static final DartType HALLUCINATION = d("hallucination_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:fermented_spider_eye");
    public static final DartType BERSERK = d("berserk_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:crimson_fungus");
    public static final DartType HUNGER = d("hunger_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:rotten_flesh");
    public static final DartType COWARDICE = d("cowardice_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:rabbit_hide");
    public static final DartType PUPPETEER = d("puppeteer_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:string");
    public static final DartType PACK_LEADER = d("pack_leader_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:bone");
    public static final DartType SCARECROW = d("scarecrow_dart", DartGroup.MIND, DartKind.UTILITY, PullRule.REDUCE, "minecraft:wheat");
    public static final DartType VENTRILOQUIST = d("ventriloquist_dart", DartGroup.MIND, DartKind.UTILITY, PullRule.REDUCE, "minecraft:amethyst_shard");
    public static final DartType HITCHHIKER = d("hitchhiker_dart", DartGroup.MIND, DartKind.UTILITY, PullRule.CANCEL, "minecraft:ender_eye");
    public static final DartType AMNESIA = d("amnesia_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.NONE, "minecraft:poisonous_potato");
    public static final DartType MUTINY = d("mutiny_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:iron_sword");
    public static final DartType HEAD_TURNER = d("head_turner_dart", DartGroup.MIND, DartKind.CONTROL, PullRule.REDUCE, "minecraft:carved_pumpkin");

    // ---- Body ----
    public static final DartType SILENCING = d("silencing_dart", DartGroup.BODY, DartKind.CONTROL, PullRule.REDUCE, "minecraft:white_wool");
    public static final DartType LEECH = d("leech_dart", DartGroup.BODY, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:ghast_tear");
    public static final DartType THORN = d("thorn_dart", DartGroup.BODY, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:cactus");
    public static final DartType SYMPATHY = d("sympathy_dart", DartGroup.BODY, DartKind.UTILITY, PullRule.REDUCE, "minecraft:pink_petals");
    public static final DartType GLASS = d("glass_dart", DartGroup.BODY, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:glass_pane");
    /**
     * DEBT is the only dart registered with PullRule.SPECIAL. Every other dart uses REDUCE, CANCEL
     * or NONE.
     */
    public static final DartType DEBT = d("debt_dart", DartGroup.BODY, DartKind.DAMAGE, PullRule.SPECIAL, "minecraft:gold_nugget");
    public static final DartType SNEEZING = d("sneezing_dart", DartGroup.BODY, DartKind.CONTROL, PullRule.REDUCE, "minecraft:dandelion");
    public static final DartType CHICKEN = d("chicken_dart", DartGroup.BODY, DartKind.UTILITY, PullRule.REDUCE, "minecraft:egg");
    public static final DartType PINATA = d("pinata_dart", DartGroup.BODY, DartKind.UTILITY, PullRule.CANCEL, "minecraft:firework_star");
    public static final DartType BARNACLE = d("barnacle_dart", DartGroup.BODY, DartKind.CONTROL, PullRule.CANCEL, "minecraft:prismarine_crystals");
    public static final DartType DISARMING = d("disarming_dart", DartGroup.BODY, DartKind.CONTROL, PullRule.NONE, "minecraft:fishing_rod");
    public static final DartType SLIME = d("slime_dart", DartGroup.BODY, DartKind.CONTROL, PullRule.REDUCE, "minecraft:slime_ball");
    public static final DartType TAR = d("tar_dart", DartGroup.BODY, DartKind.CONTROL, PullRule.REDUCE, "minecraft:honey_bottle");
    public static final DartType BRITTLE = d("brittle_dart", DartGroup.BODY, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:bone_block");
    public static final DartType HICCUP = d("hiccup_dart", DartGroup.BODY, DartKind.CONTROL, PullRule.REDUCE, "minecraft:glass_bottle");
    public static final DartType MOLTING = d("molting_dart", DartGroup.BODY, DartKind.UTILITY, PullRule.NONE, "minecraft:armadillo_scute");
    public static final DartType CONFETTI = d("confetti_dart", DartGroup.BODY, DartKind.UTILITY, PullRule.NONE, "minecraft:paper");

    // ---- Elemental ----
    public static final DartType FROST = d("frost_dart", DartGroup.ELEMENTAL, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:packed_ice");
    public static final DartType EMBER = d("ember_dart", DartGroup.ELEMENTAL, DartKind.DAMAGE, PullRule.CANCEL, "minecraft:fire_charge");
    public static final DartType STATIC = d("static_dart", DartGroup.ELEMENTAL, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:copper_ingot");
    public static final DartType SPORE = d("spore_dart", DartGroup.ELEMENTAL, DartKind.DAMAGE, PullRule.CANCEL, "minecraft:brown_mushroom");
    public static final DartType FIREFLY = d("firefly_dart", DartGroup.ELEMENTAL, DartKind.UTILITY, PullRule.NONE, "minecraft:firefly_bush");
    public static final DartType GLOW = d("glow_dart", DartGroup.ELEMENTAL, DartKind.UTILITY, PullRule.REDUCE, "minecraft:glow_ink_sac");
    public static final DartType TRACKING = d("tracking_dart", DartGroup.ELEMENTAL, DartKind.UTILITY, PullRule.REDUCE, "minecraft:compass");
    public static final DartType INK = d("ink_dart", DartGroup.ELEMENTAL, DartKind.UTILITY, PullRule.NONE, "minecraft:ink_sac");
    public static final DartType BLOOM = d("bloom_dart", DartGroup.ELEMENTAL, DartKind.UTILITY, PullRule.NONE, "minecraft:bone_meal");
    public static final DartType VINE = d("vine_dart", DartGroup.ELEMENTAL, DartKind.CONTROL, PullRule.REDUCE, "minecraft:vine");
    public static final DartType HIVE = d("hive_dart", DartGroup.ELEMENTAL, DartKind.DAMAGE, PullRule.NONE, "minecraft:honey_block");

    // ---- Movement ----
    public static final DartType BUBBLE = d("bubble_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.NONE, "minecraft:sea_pickle");
    public static final DartType GRAVITY = d("gravity_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.REDUCE, "minecraft:gravel");
    public static final DartType GUST = d("gust_dart", DartGroup.MOVEMENT, DartKind.UTILITY, PullRule.NONE, "minecraft:wind_charge");
    public static final DartType REVERSE = d("reverse_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.REDUCE, "minecraft:lead");
    public static final DartType ORBIT = d("orbit_dart", DartGroup.MOVEMENT, DartKind.DAMAGE, PullRule.REDUCE, "minecraft:flint");
    public static final DartType REWIND = d("rewind_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.CANCEL, "minecraft:clock");
    public static final DartType SHADOW_PIN = d("shadow_pin_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.CANCEL, "minecraft:black_dye");
    public static final DartType TETHER = d("tether_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.REDUCE, "minecraft:iron_chain");
    public static final DartType CHORUS = d("chorus_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.NONE, "minecraft:chorus_fruit");
    public static final DartType SWAP = d("swap_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.CANCEL, "minecraft:ender_pearl");
    public static final DartType MAGNET = d("magnet_dart", DartGroup.MOVEMENT, DartKind.UTILITY, PullRule.REDUCE, "minecraft:raw_iron");
    public static final DartType BALLOON = d("balloon_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.NONE, "minecraft:red_dye");
    public static final DartType MOMENTUM = d("momentum_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.REDUCE, "minecraft:rail");
    public static final DartType FEATHER = d("feather_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.REDUCE, "minecraft:feather");
    public static final DartType ANCHOR = d("anchor_dart", DartGroup.MOVEMENT, DartKind.CONTROL, PullRule.REDUCE, "minecraft:anvil");

    // ---- Trap ----
    public static final DartType RICOCHET = d("ricochet_dart", DartGroup.TRAP, DartKind.DAMAGE, PullRule.NONE, "minecraft:prismarine_shard");
    public static final DartType PHASE = d("phase_dart", DartGroup.TRAP, DartKind.DAMAGE, PullRule.NONE, "minecraft:phantom_membrane");
    public static final DartType SKITTER = d("skitter_dart", DartGroup.TRAP, DartKind.DAMAGE, PullRule.NONE, "minecraft:spider_eye");
    public static final DartType PORCUPINE = d("porcupine_dart", DartGroup.TRAP, DartKind.DAMAGE, PullRule.NONE, "minecraft:arrow");
    public static final DartType SEEDPOD = d("seedpod_dart", DartGroup.TRAP, DartKind.DAMAGE, PullRule.CANCEL, "minecraft:pitcher_pod");
    public static final DartType DRUM = d("drum_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.CANCEL, "minecraft:leather");
    public static final DartType TRIPWIRE = d("tripwire_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.NONE, "minecraft:tripwire_hook");
    public static final DartType SPRING = d("spring_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.NONE, "minecraft:piston");
    public static final DartType FUNGAL_BRIDGE = d("fungal_bridge_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.REDUCE, "minecraft:red_mushroom");
    public static final DartType DECOY = d("decoy_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.NONE, "minecraft:armor_stand");
    public static final DartType AMBER = d("amber_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.NONE, "minecraft:honeycomb");
    public static final DartType MATRYOSHKA = d("matryoshka_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.CANCEL, "minecraft:bundle");
    public static final DartType COBWEB = d("cobweb_dart", DartGroup.TRAP, DartKind.CONTROL, PullRule.REDUCE, "minecraft:light_gray_wool");
    public static final DartType BURROWING = d("burrowing_dart", DartGroup.TRAP, DartKind.DAMAGE, PullRule.NONE, "minecraft:iron_shovel");
    public static final DartType POCKET = d("pocket_dart", DartGroup.TRAP, DartKind.UTILITY, PullRule.NONE, "minecraft:chest");

    // ---- Absurd ----
    public static final DartType RUNAWAY_SOUL = d("runaway_soul_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:soul_lantern");
    /**
     * Every ABSURD dart, from RUNAWAY_SOUL just above down to SECOND_PHASE, is registered with
     * DartKind.CONTROL. Counting the declarations, the group takes indices 73 to 108, the tail of
     * ALL.
     */
    public static final DartType DUNGEON_BELLY = d("dungeon_belly_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:trial_key");
    public static final DartType PERSPECTIVE = d("perspective_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:spyglass");
    public static final DartType FOOD_CHAIN = d("food_chain_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:beef");
    public static final DartType WORLD_SEAM = d("world_seam_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:shears");
    public static final DartType ANIMATION_THEFT = d("animation_theft_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.CANCEL, "minecraft:echo_shard");
    public static final DartType BOSS_AUDITION = d("boss_audition_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:ominous_bottle");
    public static final DartType INVENTORY_ECOSYSTEM = d("inventory_ecosystem_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:item_frame");
    public static final DartType PERSONAL_PLANET = d("personal_planet_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:heavy_core");
    public static final DartType POSSESSED_BUILDING = d("possessed_building_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:golden_apple");
    public static final DartType MIME = d("mime_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:white_dye");
    public static final DartType GROUND_IS_LAVA = d("ground_is_lava_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:magma_cream");
    public static final DartType LOOT_GOBLIN = d("loot_goblin_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:emerald");
    public static final DartType KNOCKBACK_BANK = d("knockback_bank_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:lodestone");
    public static final DartType TRAIN = d("train_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:minecart");
    public static final DartType WRONG_DOOR = d("wrong_door_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:oak_door");
    public static final DartType HEALTH_BAR = d("health_bar_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:glistering_melon_slice");
    public static final DartType WEATHER_ORGAN = d("weather_organ_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:lightning_rod");
    public static final DartType STAGE_FRIGHT = d("stage_fright_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:note_block");
    public static final DartType FISHING_REALITY = d("fishing_reality_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:cod");
    public static final DartType DOMINO = d("domino_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:smooth_stone_slab");
    public static final DartType UNFINISHED_BUSINESS = d("unfinished_business_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.CANCEL, "minecraft:writable_book");
    public static final DartType RUBBER_WORLD = d("rubber_world_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:slime_block");
    public static final DartType CAMERA = d("camera_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:painting");
    public static final DartType EVOLUTION_ARGUMENT = d("evolution_argument_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:sculk");
    public static final DartType MOONWALK = d("moonwalk_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:soul_soil");
    public static final DartType SOUND_TAX = d("sound_tax_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.REDUCE, "minecraft:sculk_sensor");
    public static final DartType FIGHT_CLOUD = d("fight_cloud_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:cobweb");

    /**
     * The darts from CONSTELLATION through SECOND_PHASE take indices 101 to 108, the last eight in
     * ALL, and all of them use PullRule.NONE.
     */
    public static final DartType CONSTELLATION = d("constellation_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:glowstone_dust");
    public static final DartType BOW_CONSTELLATION = d("bow_constellation_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:spectral_arrow");
    public static final DartType HOUND_CONSTELLATION = d("hound_constellation_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:wolf_armor");
    public static final DartType FROG_CONSTELLATION = d("frog_constellation_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:pearlescent_froglight");
    public static final DartType CROWN_CONSTELLATION = d("crown_constellation_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:golden_helmet");
    public static final DartType LILY_CONSTELLATION = d("lily_constellation_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:lily_pad");
    public static final DartType SWORD_CONSTELLATION = d("sword_constellation_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:golden_sword");
    public static final DartType SECOND_PHASE = d("second_phase_dart", DartGroup.ABSURD, DartKind.CONTROL, PullRule.NONE, "minecraft:totem_of_undying");

    /**
     * Blocks instantiation, since every member is static.
     */
    private DartTypes() {}

    /** All darts in declaration order. */
    public static List<DartType> all() {
        // Returns a read-only view of the live list, not a copy. ALL is complete once the class
        // has initialized, so the view never changes afterwards. Mutating calls on it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(ALL);
    }

    public static List<DartType> nonAbsurd() {
        // Scans all 109 darts on every call and returns a new unmodifiable list in declaration
        // order. Which darts count as absurd is decided by DartType.isAbsurd, not by this method.
        return ALL.stream().filter(t -> !t.isAbsurd()).toList();
    }

    public static List<DartType> byGroup(DartGroup group) {
        // Compares groups by identity, which is sound for enum constants. Every dart here is
        // registered with a non-null group, so a null argument matches nothing and yields an empty
        // list. Each call builds a fresh list in declaration order.
        return ALL.stream().filter(t -> t.group() == group).toList();
    }

    public static DartType byPath(String path) {
        // Matches only the exact bare path. "poison_dart" finds POISON, but "poison",
        // "fwip:poison_dart" and any unknown path all return null.
        return BY_PATH.get(path);
    }

    /** Resolve by path, with or without the "fwip:" prefix; accepts both "poison_dart" and "poison". */
    public static DartType lookup(String name) {
        // Strips only the exact "fwip:" prefix, which is five characters long. Any other namespace
        // stays in the string and so never matches a key. A null name throws NullPointerException
        // at startsWith.
        String p = name.startsWith("fwip:") ? name.substring(5) : name;
        DartType t = BY_PATH.get(p);
        // Tries the name as given first, then with "_dart" appended. For example, "fwip:poison"
        // becomes "poison", misses, and then hits "poison_dart". "poison_dart" hits on the first
        // try, so the suffix is never doubled. Returns null when both tries miss.
        return t != null ? t : BY_PATH.get(p + "_dart");
    }
}
