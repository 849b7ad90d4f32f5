/*
 * Declares the sword constellation settings as config values in named sections, mostly with a
 * default, bounds and a unit. settings() reads every value afresh and packs it into a
 * StarSword.Settings record, except the rune master switch, which is read through runeOn(). The
 * constructor stores itself in a static field, so get() returns the most recently built instance,
 * or null if none was built.
 */
package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.dart.DartTypes;

import org.jspecify.annotations.Nullable;

/** The sword constellation dart: config for the rune, the raised hand, the sword of light,
 * its strike and slit, and the effects, bundled into {@link StarSword.Settings}. */
public final class SwordConstellationDart extends ConstellationShapeDart {
    // ---- the rune ----
    private final ConfigSpec.Builder runeCfg = cfg.section("sword_rune");
    /**
     * Not part of settings(); callers query it through runeOn().
     */
    private final ConfigValue.Bool runeOn = runeCfg.bool("runeAndSword", true);
    private final ConfigValue.Dbl runeHeight = runeCfg.blocks("runeHeight", 18.0);
    /**
     * Default of 22 blocks, bounded from 2 to 128.
     */
    private final ConfigValue.Dbl runeRadius = runeCfg.number(
            "runeRadius", 22.0, 2.0, 128.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl cloudRadius = runeCfg.number(
            "cloudRadius", 60.0, 0.0, 256.0, ConfigValue.Unit.BLOCKS);
    /**
     * Tick values run at 20 per second, so the 50-tick default is 2.5 seconds.
     */
    private final ConfigValue.Int chainTicks = runeCfg.integer("chainTicks", 50, 1, 1_200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int runeTicks = runeCfg.integer("runeTicks", 40, 1, 1_200, ConfigValue.Unit.TICKS);

    // ---- the hand ----
    private final ConfigSpec.Builder handCfg = cfg.section("sword_hand");
    private final ConfigValue.Bool handRaise = handCfg.bool("handRaise", true);
    /** Whether the sword goes into a temporary hotbar slot. */
    private final ConfigValue.Bool stash = handCfg.bool("temporarySlot", true);
    /**
     * The default of 1,200 ticks is one minute; the upper bound of 72,000 is one hour.
     */
    private final ConfigValue.Int holdTicks = handCfg.integer("holdTicks", 1_200, 1, 72_000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int swingTremble = handCfg.integer("swingTremble", 8, 0, 200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int swingTicks = handCfg.integer("swingTicks", 5, 1, 200, ConfigValue.Unit.TICKS);

    // ---- the sword of light ----
    private final ConfigSpec.Builder swordCfg = cfg.section("sword_of_light");
    private final ConfigValue.Int chargeTicks = swordCfg.integer("chargeTicks", 80, 1, 1_200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Dbl swordLength = swordCfg.number("swordLength", 40.0, 2.0, 256.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl swordWidth = swordCfg.number("swordWidth", 4.8, 0.5, 64.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl fireSpeed = swordCfg.number(
            "fireSpeed", 9.0, 0.5, 64.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl aimRange = swordCfg.blocks("aimRange", 160.0);
    private final ConfigValue.Dbl skyAim = swordCfg.blocks("skyAimDistance", 32.0);
    private final ConfigValue.Dbl strikeReach = swordCfg.blocks("strikeReach", 320.0);
    /**
     * A unitless value bounded from 0 to 1.
     */
    private final ConfigValue.Dbl embedDepth = swordCfg.number("embedDepth", 0.3, 0.0, 1.0);
    private final ConfigValue.Int embedTicks = swordCfg.integer("embedTicks", 100, 1, 12_000, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int dissipateTicks = swordCfg.integer("dissipateTicks", 70, 1, 1_200, ConfigValue.Unit.TICKS);
    private final ConfigValue.Int fadeTicks = swordCfg.integer("fadeTicks", 40, 1, 1_200, ConfigValue.Unit.TICKS);

    // ---- the strike ----
    private final ConfigSpec.Builder strikeCfg = cfg.section("sword_strike");
    private final ConfigValue.Dbl killRadius = strikeCfg.blocks("killRadius", 3.0);
    private final ConfigValue.Bool hitsPlayers = strikeCfg.bool("hitsPlayers", true);
    /** Whether the thrower can be struck (off by default). */
    private final ConfigValue.Bool hitsShooter = strikeCfg.bool("hitsShooter", false);
    /** Whether creative players can be struck (off by default). */
    private final ConfigValue.Bool hitsCreative = strikeCfg.bool("hitsCreative", false);
    private final ConfigValue.Bool shock = strikeCfg.bool("shockBlast", true);
    private final ConfigValue.Dbl shockRadius = strikeCfg.blocks("shockRadius", 10.0);
    private final ConfigValue.Dbl shockStrength = strikeCfg.number(
            "shockStrength", 1.4, 0.0, 8.0, ConfigValue.Unit.BLOCKS_PER_TICK);
    private final ConfigValue.Dbl casterRange = strikeCfg.blocks("casterRange", 256.0);

    // ---- the slit ----
    private final ConfigSpec.Builder slitCfg = cfg.section("sword_slit");
    private final ConfigValue.Bool slit = slitCfg.bool("slit", true);
    private final ConfigValue.Dbl slitThickness = slitCfg.number("slitThickness", 1.2, 0.1, 8.0, ConfigValue.Unit.BLOCKS);
    private final ConfigValue.Dbl slitMaxResistance = slitCfg.number("slitMaxResistance", 50.0, 0.0, 10_000_000.0);
    /**
     * Unlike the other tick settings, this one may be 0, which is also its default.
     */
    private final ConfigValue.Int slitRestoreTicks = slitCfg.integer("slitRestoreTicks", 0, 0, 1_728_000, ConfigValue.Unit.TICKS);
    /** Whether blocks cut by the slit drop items (off by default). */
    private final ConfigValue.Bool slitDrops = slitCfg.bool("slitDrops", false);

    // ---- effects ----
    private final ConfigSpec.Builder fxCfg = cfg.section("sword_effects");
    private final ConfigValue.Dbl fxRange = fxCfg.blocks("fxRange", 192.0);
    private final ConfigValue.Dbl shakeRange = fxCfg.blocks("shakeRange", 64.0);

    /** The most recently created instance. */
    private static @Nullable SwordConstellationDart instance;

    public SwordConstellationDart() {
        super(DartTypes.SWORD_CONSTELLATION, Fwip.id("sword"));
        instance = this;
    }

    public static @Nullable SwordConstellationDart get() {
        return instance;
    }

    public boolean runeOn() {
        return runeOn.on();
    }

    public StarSword.Settings settings() {
        // The arguments are positional and many share a type, so reordering them or the record's
        // parameters still compiles but feeds the wrong values; keep this list in step with
        // StarSword.Settings.
        return new StarSword.Settings(
                runeHeight.d(), runeRadius.d(), cloudRadius.d(), chainTicks.i(), runeTicks.i(), chargeTicks.i(),
                holdTicks.i(), swingTremble.i(), swingTicks.i(),
                swordLength.d(), swordWidth.d(), fireSpeed.d(), aimRange.d(), skyAim.d(), strikeReach.d(),
                embedDepth.d(), embedTicks.i(), dissipateTicks.i(), fadeTicks.i(),
                killRadius.d(), shockRadius.d(), shockStrength.d(),
                hitsPlayers.on(), hitsShooter.on(), hitsCreative.on(),
                slitThickness.d(), slitMaxResistance.d(), slitRestoreTicks.i(), slitDrops.on(),
                casterRange.d(), fxRange.d(), shakeRange.d(), handRaise.on(), stash.on(),
                shock.on(), slit.on());
    }
}
