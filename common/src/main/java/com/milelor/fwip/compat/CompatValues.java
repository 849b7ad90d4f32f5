package com.milelor.fwip.compat;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;

/** Typed config values for the compat layer. */
public final class CompatValues {

    private CompatValues() {}

    /**
     * Server values apply to the whole server. Client values are local to each player's game.
     */
    private static final ConfigSpec.Builder SERVER = FwipConfig.server("compat", "compat", "");
    private static final ConfigSpec.Builder CLIENT = FwipConfig.client("compat", "compat", "");

    /**
     * Read on the server by FwipCompat.dynamicLightsCover. It only takes effect when every
     * player's client reports dynamic lights on.
     */
    public static final ConfigValue.Bool DYNAMIC_LIGHTS_REPLACE_BLOCKS =
            SERVER.bool("dynamicLightsReplaceLightBlocks", true);

    // The local dynamic-lights switch.
    public static final ConfigValue.Bool DYNAMIC_LIGHTS = CLIENT.bool("dynamicLights", true);

    // Dynamic light levels (0..15) per light source.
    public static final ConfigValue.Int GLOWING_TIP_LIGHT = CLIENT.integer("glowingTipLight", 12, 0, 15);
    /**
     * The spec bounds these to 0..15, the range of light levels.
     */
    public static final ConfigValue.Int GLOW_DART_LIGHT = CLIENT.integer("glowDartLight", 12, 0, 15);
    public static final ConfigValue.Int EMBER_DART_LIGHT = CLIENT.integer("emberDartLight", 10, 0, 15);
    public static final ConfigValue.Int FIREFLY_DART_LIGHT = CLIENT.integer("fireflyDartLight", 10, 0, 15);

    // The item tooltip segments, one switch apiece (client-only).
    public static final ConfigValue.Bool TOOLTIP_DARTS = CLIENT.bool("tooltipStuckDarts", true);
    public static final ConfigValue.Bool TOOLTIP_EFFECTS = CLIENT.bool("tooltipDartEffects", true);

    /** Touches the statics so their specs register. */
    static void init() {
        DYNAMIC_LIGHTS.get();
    }
}
