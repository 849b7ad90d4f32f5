/*
 * Declares the server config entries read by the dart systems as static typed handles, grouped
 * into nested holder classes by system area. Each holder first builds a ConfigSpec.Builder from
 * FwipConfig.server(...).section(...) and then creates its handles from that builder. Java runs
 * none of this until a holder class is first initialized, so init reads one handle from each of
 * the eight holders to force it. Callers then read current values through get() on the handles.
 */
package com.milelor.fwip.config;

/**
 * Typed handles to the server config values the dart systems read,
 * nested by system and config section:
 *
 *   SystemValues.Targets.PLAYERS.get()
 */
public final class SystemValues {

    /**
     * Private constructors here and in every holder keep these static-only classes from being
     * instantiated.
     */
    private SystemValues() {}

    /** Touches one handle per nested class so every section gets loaded and registered. */
    public static void init() {
        // Each read exists only for its side effect, and the returned values are dropped. Java
        // initializes a nested class on the first read of one of its static fields, running all of
        // its static initializers in textual order. One handle per holder is therefore enough to
        // create every builder and handle in that holder.
        Targets.PLAYERS.get();
        Protection.BLOCK_CHANGES.get();
        Ledger.CHECK_TICKS.get();
        Trades.FLETCHERS.get();
        Loot.ABSURD_IN_RANDOM.get();
        PullSwitches.SMART_MOBS.get();
        StuckSwitches.FALL_OUT.get();
        FiringSwitches.PUFF_SOUND.get();
    }

    /** What darts may target, plus the effect feedback toggles. */
    public static final class Targets {

        /**
         * Must stay declared above the handles built from it: static initializers run top to
         * bottom, and a handle built from an unassigned builder field would read null and fail
         * class initialization.
         */
        private static final ConfigSpec.Builder B =
                FwipConfig.server("effects", "general", "effects").section("targets");

        public static final ConfigValue.Bool PLAYERS =
                B.bool("affectPlayers",
                        true);

        public static final ConfigValue.Bool OWN_PETS =
                B.bool("affectOwnPets",
                        true);

        public static final ConfigValue.Bool BOSSES_IGNORE_CONTROL =
                B.bool("bossesIgnoreControl",
                        true);

        public static final ConfigValue.Bool SHOOTER_SELF =
                B.bool("canHitShooter",
                        true);

        /**
         * A second builder from the same server arguments but with section "feedback", so the two
         * puff entries land apart from the four target toggles above.
         */
        private static final ConfigSpec.Builder E =
                FwipConfig.server("effects", "general", "effects").section("feedback");

        public static final ConfigValue.Bool END_PUFFS =
                E.bool("endPuffs",
                        true);

        /**
         * count takes the key and two numbers, here 3 and 32, and gives no unit, unlike integer.
         */
        public static final ConfigValue.Int END_PUFF_PARTICLES =
                E.count("endPuffParticles",
                        3, 32);

        private Targets() {}
    }

    /** Limits on dart terrain changes. */
    public static final class Protection {

        /** Mob griefing can be overridden without touching the gamerule. */
        public enum Griefing { FOLLOW_GAMERULE, ALWAYS, NEVER }

        /**
         * The server call is split across lines only for length; it follows the same pattern as
         * every other holder's builder.
         */
        private static final ConfigSpec.Builder B =
                FwipConfig.server("protection", "general", "world")
                        .section("protection");

        public static final ConfigValue.Bool BLOCK_CHANGES =
                B.bool("dartsChangeBlocks",
                        true);

        public static final ConfigValue.Bool CLAIM_EVENTS =
                B.bool("fireClaimEvents",
                        true);

        public static final ConfigValue.Bool SPAWN_PROTECTION =
                B.bool("respectSpawnProtection",
                        true);

        public static final ConfigValue.Bool ADVENTURE_MODE =
                B.bool("respectAdventureMode",
                        true);

        public static final ConfigValue.Bool SHOOTERLESS =
                B.bool("shooterlessChangesBlocks",
                        true);

        /**
         * Passing the enum class next to the default types the handle as Choice<Griefing>.
         * FOLLOW_GAMERULE is the default; ALWAYS and NEVER are the other two constants.
         */
        public static final ConfigValue.Choice<Griefing> MOB_GRIEFING =
                B.choice("mobGriefing",
                        Griefing.class, Griefing.FOLLOW_GAMERULE);

        private Protection() {}
    }

    /** The block ledger's settings. */
    public static final class Ledger {

        private static final ConfigSpec.Builder B =
                FwipConfig.server("ledger", "general", "world").section("ledger");

        /**
         * integer passes 5, then 1 and 200, with the TICKS unit; the first value lies between the
         * other two.
         */
        public static final ConfigValue.Int CHECK_TICKS =
                B.integer("checkIntervalTicks",
                        5, 1, 200, ConfigValue.Unit.TICKS);

        public static final ConfigValue.Bool LOG_RESTORES =
                B.bool("logRestores",
                        true);

        public static final ConfigValue.Bool RESTORE_ON_START =
                B.bool("restoreOnServerStart",
                        true);

        private Ledger() {}
    }

    /** The dart trades and their gates. */
    public static final class Trades {

        /**
         * Trades and Loot both pass "loot" as the third server argument but use their own first
         * argument and section names.
         */
        private static final ConfigSpec.Builder B =
                FwipConfig.server("trades", "general", "loot").section("trades");

        public static final ConfigValue.Bool FLETCHERS =
                B.bool("fletchers",
                        true);

        public static final ConfigValue.Bool WANDERING_TRADER =
                B.bool("wanderingTrader",
                        true);

        public static final ConfigValue.Bool DISTINCT_RANDOM =
                B.bool("distinctRandomDarts",
                        true);

        private Trades() {}
    }

    /** What the Random Darts rolls may include. */
    public static final class Loot {

        private static final ConfigSpec.Builder B =
                FwipConfig.server("loot", "general", "loot").section("loot");

        /**
         * Both Random Darts toggles default to false, the only entries in this holder that do.
         */
        public static final ConfigValue.Bool ABSURD_IN_RANDOM =
                B.bool("absurdDartsInRandomDarts",
                        false);

        public static final ConfigValue.Bool PLAIN_IN_RANDOM =
                B.bool("plainDartInRandomDarts",
                        false);

        private Loot() {}
    }

    /* ---- The pull system: which interactions run, and the cleric settings ---- */

    public static final class PullSwitches {

        /**
         * The section name "switches" recurs in StuckSwitches and FiringSwitches; each holder
         * passes different arguments to server.
         */
        private static final ConfigSpec.Builder B =
                FwipConfig.server("pulling", "pulling", "")
                        .section("switches");

        public static final ConfigValue.Bool SMART_MOBS =
                B.bool("smartMobsPull",
                        true);

        public static final ConfigValue.Bool CLERICS =
                B.bool("clericsHelp",
                        true);

        public static final ConfigValue.Bool CLERICS_GOLEMS =
                B.bool("clericsHelpGolems",
                        true);

        /**
         * Shares the simple name PLAYERS with Targets.PLAYERS, so callers must qualify it by its
         * holder class.
         */
        public static final ConfigValue.Bool PLAYERS =
                B.bool("playersSelfPull",
                        true);

        public static final ConfigValue.Bool VILLAGER_PANIC =
                B.bool("villagersPanic",
                        true);

        public static final ConfigValue.Bool PILLAGER_GLARE =
                B.bool("pillagersGlare",
                        true);

        public static final ConfigValue.Bool VEX_HELPS =
                B.bool("vexesHelp",
                        true);

        public static final ConfigValue.Bool WARDEN_ANGER =
                B.bool("wardenGetsAngry",
                        true);

        public static final ConfigValue.Bool BARBED_TUG =
                B.bool("triesBarbedDarts",
                        true);

        /**
         * NO_AI and HIT_STOPS are the only switches in this holder that default to false.
         */
        public static final ConfigValue.Bool NO_AI =
                B.bool("noAiMobsPull",
                        false);

        public static final ConfigValue.Bool HALVE_STACKS =
                B.bool("reduceHalvesStacks",
                        true);

        public static final ConfigValue.Bool HIT_STOPS =
                B.bool("hitInterruptsPull",
                        false);

        /**
         * The cleric settings reuse the same server arguments with section "cleric". This builder
         * is declared before the three handles built from it, as static initialization order
         * requires.
         */
        private static final ConfigSpec.Builder N =
                FwipConfig.server("pulling", "pulling", "")
                        .section("cleric");

        public static final ConfigValue.Int CLERIC_SCAN =
                N.integer("clericScanTicks",
                        20, 1, 1200, ConfigValue.Unit.TICKS);

        /**
         * blocks takes just a key and a default, here 2.0, with no bounds given; VEX_RANGE below
         * uses the same form with 32.0.
         */
        public static final ConfigValue.Dbl CLERIC_REACH =
                N.blocks("clericReach", 2.0);

        public static final ConfigValue.Dbl VEX_RANGE =
                N.blocks("vexSearchRange", 32.0);

        private PullSwitches() {}
    }

    public static final class StuckSwitches {

        /**
         * Read first by init through FALL_OUT, which initializes this holder and both of its
         * builders.
         */
        private static final ConfigSpec.Builder B =
                FwipConfig.server("stuck", "stuck", "")
                        .section("switches");

        public static final ConfigValue.Bool FALL_OUT =
                B.bool("fallOut",
                        true);

        public static final ConfigValue.Bool IN_PLAYERS =
                B.bool("stickInPlayers",
                        true);

        public static final ConfigValue.Bool DROP_ON_DEATH =
                B.bool("dropOnDeath",
                        true);

        public static final ConfigValue.Bool SNAP_EFFECTS =
                B.bool("snapEffects",
                        true);

        /**
         * A second builder for this holder, section "feedback", holding only the snap particle
         * count.
         */
        private static final ConfigSpec.Builder F =
                FwipConfig.server("stuck", "stuck", "")
                        .section("feedback");

        /**
         * Same count form as END_PUFF_PARTICLES, passing 6 and 64.
         */
        public static final ConfigValue.Int SNAP_PARTICLES =
                F.count("snapParticles",
                        6, 64);

        private StuckSwitches() {}
    }

    public static final class FiringSwitches {

        /**
         * Read first by init through PUFF_SOUND. This holder has a single "switches" section and
         * no second builder.
         */
        private static final ConfigSpec.Builder B =
                FwipConfig.server("firing", "firing", "")
                        .section("switches");

        public static final ConfigValue.Bool PUFF_SOUND =
                B.bool("puffSound",
                        true);

        public static final ConfigValue.Bool IMPACT_PUFF =
                B.bool("impactPuff",
                        true);

        public static final ConfigValue.Bool LONG_BREATH =
                B.bool("longBreath",
                        true);

        public static final ConfigValue.Bool UNDERWATER =
                B.bool("fireUnderwater",
                        true);

        public static final ConfigValue.Bool DISPENSERS =
                B.bool("dispensersFire",
                        true);

        public static final ConfigValue.Bool HIT_DING =
                B.bool("playerHitDing",
                        true);

        /**
         * The last holder touched by init; a new holder needs its own line there to be initialized
         * at startup.
         */
        private FiringSwitches() {}
    }

}
