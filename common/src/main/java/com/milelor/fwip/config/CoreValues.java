/*
 * Declares the mod's tunable values as static fields of small holder classes, each holder getting
 * one builder from FwipConfig and creating its values through it. Every holder but Startup builds
 * into the SERVER spec under its own prefix, category and page, while Startup builds into the
 * STARTUP spec. A holder's values are created only when Java initializes that holder class, so
 * init touches one field in each holder. This makes every holder create its values in a fixed
 * order before the other classes' init methods run.
 */
package com.milelor.fwip.config;

import com.milelor.fwip.speech.Speech;

/**
 * Holds no state itself; each nested class owns a private builder B, and every call on B returns
 * the handle that the rest of the code reads at run time.
 */
public final class CoreValues {
    private CoreValues() {}

    /** Touch the nested holders so each static builder body runs once, in order. */
    public static void init() {
        // Each get() result is thrown away. Reading a static field that is not a compile-time
        // constant forces its holder class to initialize, which runs B and then every field
        // initializer in textual order. A holder left out of this list creates nothing until some
        // other code first reads one of its fields.
        General.ENABLE_BARBED.get();
        Firing.BASE_DAMAGE.get();
        LongBreath.HOLD_TICKS.get();
        Enchant.DEEP_SPEED.get();
        Pouch.SLOTS_MAX_STACK.get();
        Stuck.FALL_OUT_TICKS.get();
        Pulling.REDUCE_FACTOR.get();
        Barbed.DAMAGE_BONUS.get();
        Effects.PVP_DURATION.get();
        Startup.BAMBOO_DURABILITY.get();
        // These four calls come after the local holders, so the SERVER and STARTUP values above
        // already exist when the other classes' init methods run.
        ClientValues.init();
        SystemValues.init();
        ClientPrefs.init();
        Speech.init();
    }

    public static final class General {
        /**
         * B must stay above the values that use it: the fields read it by simple name, and a
         * forward reference to a static field inside an initializer does not compile.
         */
        private static final ConfigSpec.Builder B = FwipConfig.server("general", "general", "");
        /**
         * Field names and keys differ here; for example, ENABLE_BARBED is built under the key
         * barbedDarts, and lookups through FwipConfig.find take a string key, not the field name.
         */
        public static final ConfigValue.Bool ENABLE_BARBED = B.bool("barbedDarts", true);
        public static final ConfigValue.Bool ABSURD_DARTS = B.bool("absurdDarts", true);
        public static final ConfigValue.Bool VILLAGER_TRADES = B.bool("villagerTrades", true);
        public static final ConfigValue.Bool LOOT = B.bool("lootInjection", true);
        public static final ConfigValue.Bool REQUIRE_CLIENT_MOD = B.bool("requireClientMod", true);
        /**
         * At 20 game ticks per second, the default 200 is 10 seconds, and the bounds 20 and 6000
         * span 1 second to 5 minutes.
         */
        public static final ConfigValue.Int HANDSHAKE_TIMEOUT = B.integer("handshakeTimeoutTicks", 200, 20, 6000, ConfigValue.Unit.TICKS);

        private General() {}
    }

    public static final class Firing {
        private static final ConfigSpec.Builder B = FwipConfig.server("firing", "firing", "");
        public static final ConfigValue.Dbl BASE_DAMAGE = B.health("baseDamage", 2.0);
        public static final ConfigValue.Dbl KNOCKBACK = B.number("knockback", 0.2, 0.0, 10.0);
        public static final ConfigValue.Dbl GRAVITY = B.number("gravity", 0.03, 0.0, 1.0, ConfigValue.Unit.BLOCKS_PER_TICK);
        public static final ConfigValue.Dbl DRAG_AIR = B.number("dragAir", 0.99, 0.0, 1.0);
        public static final ConfigValue.Dbl DRAG_WATER = B.number("dragWater", 0.6, 0.0, 1.0);
        public static final ConfigValue.Dbl INACCURACY = B.number("inaccuracy", 0.0, 0.0, 20.0, ConfigValue.Unit.DEGREES);
        public static final ConfigValue.Int PUFF_PARTICLES = B.integer("puffParticles", 3, 0, 32);

        /** Underwater flight speed multiplier. */
        public static final ConfigValue.Dbl UNDERWATER_SPEED = B.multiplier("underwaterSpeedMultiplier", 0.4);
        /** Air cost per dart fired underwater. */
        public static final ConfigValue.Int UNDERWATER_AIR_COST = B.integer("underwaterAirCost", 1, 0, 300);
        /** Dispenser dart launch speed in blocks/tick. */
        public static final ConfigValue.Dbl DISPENSER_SPEED = B.number("dispenserSpeed", 2.0, 0.1, 20.0, ConfigValue.Unit.BLOCKS_PER_TICK);
        /** Ticks a dart stuck in a block survives before despawning. */
        public static final ConfigValue.Int DESPAWN_IN_BLOCK_TICKS = B.integer("blockDespawnTicks", 1200, 1, 32000, ConfigValue.Unit.TICKS);

        private Firing() {}
    }

    /** Long Breath page. */
    public static final class LongBreath {
        /**
         * Passes the category firing, the same as Firing, but gives the page long_breath where
         * Firing passes an empty page.
         */
        private static final ConfigSpec.Builder B = FwipConfig.server("longBreath", "firing", "long_breath");
        /**
         * The default of 20 ticks is one second, and the bound of 1200 ticks is one minute.
         */
        public static final ConfigValue.Int HOLD_TICKS = B.integer("holdTicks", 20, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Dbl SPEED_MULTIPLIER = B.multiplier("speedMultiplier", 1.5);
        public static final ConfigValue.Dbl DAMAGE_BONUS = B.health("damageBonus", 1.0);
        public static final ConfigValue.Dbl COOLDOWN_MULTIPLIER = B.multiplier("cooldownMultiplier", 1.5);

        private LongBreath() {}
    }

    /** Enchantments page. */
    public static final class Enchant {
        private static final ConfigSpec.Builder B = FwipConfig.server("enchantments", "enchantments", "");
        /**
         * Of the four Enchant values, only this one carries the PERCENT unit; DEEP_DAMAGE goes
         * through the health helper, and the two quick-breath values are in ticks.
         */
        public static final ConfigValue.Dbl DEEP_SPEED = B.number("deepBreathSpeedPerLevel", 0.15, 0.0, 10.0, ConfigValue.Unit.PERCENT);
        public static final ConfigValue.Dbl DEEP_DAMAGE = B.health("deepBreathDamagePerLevel", 0.5);
        public static final ConfigValue.Int QUICK_TICKS = B.integer("quickBreathTicksPerLevel", 3, 0, 1200, ConfigValue.Unit.TICKS);
        /**
         * The default of 6 ticks is 0.3 seconds, and the bound of 1200 allows up to one minute.
         */
        public static final ConfigValue.Int QUICK_MIN_COOLDOWN = B.integer("quickBreathMinimumCooldown", 6, 0, 1200, ConfigValue.Unit.TICKS);

        private Enchant() {}
    }

    /** Dart pouch page. */
    public static final class Pouch {
        private static final ConfigSpec.Builder B = FwipConfig.server("pouch", "pouch", "");
        /** Dart-stack cap per pouch slot. */
        public static final ConfigValue.Int SLOTS_MAX_STACK = B.integer("maxStackPerSlot", 64, 1, 99);
        /** Ticks the selected-dart name stays visible. */
        public static final ConfigValue.Int NAME_TICKS = B.integer("selectedNameTicks", 40, 0, 1200, ConfigValue.Unit.TICKS);

        private Pouch() {}
    }

    public static final class Stuck {
        private static final ConfigSpec.Builder B = FwipConfig.server("stuck", "stuck", "");
        /**
         * Uses the ticks helper with only a default, so its bounds are set inside the builder
         * rather than on this line; 1200 ticks is one minute.
         */
        public static final ConfigValue.Int FALL_OUT_TICKS = B.ticks("fallOutTicks", 1200);
        /**
         * This value and the two death-drop values go through the chance helper with defaults
         * between 0 and 1, such as 0.5 here.
         */
        public static final ConfigValue.Dbl FALL_OUT_DROP_CHANCE = B.chance("fallOutDropChance", 0.5);
        public static final ConfigValue.Bool KEEP_IN_WATER = B.bool("noFallOutInWater", true);
        public static final ConfigValue.Dbl DEATH_DROP_CHANCE = B.chance("deathDropChance", 0.6);
        /**
         * The barbed variant defaults lower, at 0.25 against the 0.6 of deathDropChance.
         */
        public static final ConfigValue.Dbl DEATH_DROP_CHANCE_BARBED = B.chance("deathDropChanceBarbed", 0.25);
        /**
         * Bounded at 4096 with a default of 256 per entity.
         */
        public static final ConfigValue.Int MAX_STORED = B.integer("maxStuckPerEntity", 256, 1, 4096);
        public static final ConfigValue.Dbl DEPTH = B.number("depthFraction", 0.4, 0.0, 1.0, ConfigValue.Unit.PERCENT);

        private Stuck() {}
    }

    public static final class Pulling {
        private static final ConfigSpec.Builder B = FwipConfig.server("pulling", "pulling", "");
        public static final ConfigValue.Dbl REDUCE_FACTOR = B.multiplier("reduceDurationFactor", 0.35);
        public static final ConfigValue.Dbl REDUCE_FACTOR_VILLAGER = B.multiplier("reduceDurationFactorVillager", 0.5);
        public static final ConfigValue.Dbl INTACT_CHANCE = B.chance("pulledIntactChance", 0.7);
        public static final ConfigValue.Dbl INTACT_CHANCE_VINDICATOR = B.chance("vindicatorIntactChance", 0.5);
        public static final ConfigValue.Int BETWEEN_PULLS = B.integer("ticksBetweenPulls", 10, 0, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int HOLD_IN_HAND = B.integer("dartInHandTicks", 10, 0, 200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int CRIT_PARTICLES = B.integer("pluckCritParticles", 3, 0, 32);
        public static final ConfigValue.Dbl CLERIC_RANGE = B.blocks("clericRange", 16.0);
        public static final ConfigValue.Int CLERIC_PULL_TICKS = B.integer("clericPullTicks", 60, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int PLAYER_PULL_TICKS = B.integer("playerPullTicks", 20, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int PLAYER_PULL_TICKS_BARBED = B.integer("playerPullTicksBarbed", 60, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Dbl PLAYER_PULL_DAMAGE_BARBED = B.health("playerPullDamageBarbed", 2.0);

        // Per-entity timings: reaction delay before the entity starts on the
        // dart, and pull time until the dart comes out.
        public static final ConfigValue.Int VILLAGER_DELAY = B.integer("villagerReactionDelay", 30, 0, 1200, ConfigValue.Unit.TICKS);
        /**
         * Each pull-time value here has a lower bound of 1 where the matching reaction delay
         * allows 0, so a delay can be zero but a pull lasts at least one tick.
         */
        public static final ConfigValue.Int VILLAGER_PULL = B.integer("villagerPullTime", 24, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Dbl VILLAGER_PANIC_DISTANCE = B.blocks("villagerPanicDistance", 4.0);
        public static final ConfigValue.Int PILLAGER_DELAY = B.integer("pillagerReactionDelay", 15, 0, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int PILLAGER_PULL = B.integer("pillagerPullTime", 16, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Dbl PILLAGER_GLARE_RANGE = B.blocks("pillagerGlareRange", 32.0);
        public static final ConfigValue.Int VINDICATOR_DELAY = B.integer("vindicatorReactionDelay", 12, 0, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int VINDICATOR_PULL = B.integer("vindicatorPullTime", 12, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Dbl VINDICATOR_SPEED = B.multiplier("vindicatorPullSpeedMultiplier", 0.5);
        public static final ConfigValue.Int EVOKER_DELAY = B.integer("evokerReactionDelay", 20, 0, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int EVOKER_PULL = B.integer("evokerPullTime", 20, 1, 1200, ConfigValue.Unit.TICKS);
        /**
         * The vex has a pull time but no reaction delay, and adds a reach, a fly speed and an
         * approach limit of 100 ticks, which is 5 seconds.
         */
        public static final ConfigValue.Int VEX_PULL = B.integer("vexPullTime", 10, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Dbl VEX_REACH = B.blocks("vexReach", 1.0);
        public static final ConfigValue.Dbl VEX_FLY_SPEED = B.multiplier("vexFlySpeed", 1.0);
        public static final ConfigValue.Int VEX_APPROACH_TICKS = B.integer("vexApproachTicks", 100, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int ILLUSIONER_DELAY = B.integer("illusionerReactionDelay", 20, 0, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int ILLUSIONER_PULL = B.integer("illusionerPullTime", 20, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int WARDEN_DELAY = B.integer("wardenReactionDelay", 8, 0, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int WARDEN_PULL = B.integer("wardenPullTime", 8, 1, 1200, ConfigValue.Unit.TICKS);
        /**
         * Carries no unit and is bounded at 150, unlike the tick values around it.
         */
        public static final ConfigValue.Int WARDEN_ANGER = B.integer("wardenAngerPerPull", 20, 0, 150);
        public static final ConfigValue.Int GENERIC_DELAY = B.integer("genericReactionDelay", 20, 0, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Int GENERIC_PULL = B.integer("genericPullTime", 20, 1, 1200, ConfigValue.Unit.TICKS);

        private Pulling() {}
    }

    public static final class Barbed {
        /**
         * damageBonus is also the key of LongBreath.DAMAGE_BONUS; the two differ only in builder
         * prefix, barbed against longBreath.
         */
        private static final ConfigSpec.Builder B = FwipConfig.server("barbed", "barbed", "");
        public static final ConfigValue.Dbl DAMAGE_BONUS = B.health("damageBonus", 0.5);
        public static final ConfigValue.Int FAILED_TUG_TICKS = B.integer("failedTugTicks", 20, 1, 1200, ConfigValue.Unit.TICKS);
        public static final ConfigValue.Dbl FAILED_TUG_DAMAGE = B.health("failedTugDamage", 1.0);
        public static final ConfigValue.Int FAILED_TUG_PARTICLES = B.integer("failedTugParticles", 3, 0, 32);
        /**
         * Shares the 1 to 99 range of Pouch.SLOTS_MAX_STACK.
         */
        public static final ConfigValue.Int KIT_BATCH = B.integer("barbingKitMaxStack", 64, 1, 99);

        private Barbed() {}
    }

    public static final class Effects {
        /**
         * Uses the category general, like General, but on the page effects.
         */
        private static final ConfigSpec.Builder B = FwipConfig.server("effects", "general", "effects");
        public static final ConfigValue.Dbl PVP_DURATION = B.multiplier("pvpDurationMultiplier", 0.5);
        public static final ConfigValue.Dbl BOSS_DURATION = B.multiplier("bossDurationMultiplier", 0.25);
        public static final ConfigValue.Bool PVP_DISARM = B.bool("pvpDisarm", true);

        private Effects() {}
    }

    /** STARTUP values, read from fwip-startup.toml; those marked restart()
     * take effect only after a restart. */
    public static final class Startup {
        /**
         * Builds into the STARTUP spec, unlike every other holder here. The four durability and
         * kit-use values call restart() first, while WHISTLE_COOLDOWN below is declared without
         * it.
         */
        private static final ConfigSpec.Builder B = FwipConfig.startup("items", "blowguns", "");
        /**
         * 100_000 is an underscore-grouped int literal for one hundred thousand.
         */
        public static final ConfigValue.Int BAMBOO_DURABILITY = B.restart().integer("bambooBlowgunDurability", 250, 1, 100_000);
        public static final ConfigValue.Int REED_DURABILITY = B.restart().integer("reedBlowgunDurability", 180, 1, 100_000);
        public static final ConfigValue.Int ELDER_DURABILITY = B.restart().integer("elderBlowgunDurability", 600, 1, 100_000);
        public static final ConfigValue.Int KIT_USES = B.restart().integer("barbingKitUses", 4, 1, 1000);
        /** Cooldown of the dart whistle. */
        public static final ConfigValue.Int WHISTLE_COOLDOWN = B.integer("dartWhistleCooldown", 60, 0, 12000, ConfigValue.Unit.TICKS);

        private Startup() {}
    }
}
