package com.milelor.fwip.config;

/** Client-only preferences: visual effects, motion and flash strength, audio volume, and the
 * debug overlay. */
public final class ClientPrefs {
    private ClientPrefs() {}

    /**
     * Must run before the owning config is frozen: every value here is declared through a
     * ConfigSpec builder, and one declared after freeze() throws IllegalStateException.
     */
    public static void init() {
        // Touches one value per holder class so each class loads and registers its keys.
        Look.PARTICLES.get();
        Motion.CAMERA.get();
        Sound.FWIP_VOLUME.get();
        Overlay.SHOW_STUCK.get();
    }

    /** How much the mod's visual effects show. */
    public static final class Look {
        private static final ConfigSpec.Builder B = FwipConfig.client("visuals", "visuals", "")
                .section("effects");

        // Scales how many particles the effects spawn (0 = none, 1 = full).
        public static final ConfigValue.Dbl PARTICLES = B.percent("particleAmount", 1.0);
        // The swirl/orbit trails around darts.
        public static final ConfigValue.Bool EFFECT_SWIRLS = B.bool("effectSwirls", true);
        // The comic-book action words (POW, BONK, ...).
        public static final ConfigValue.Bool COMIC_WORDS = B.bool("comicWords", true);
        // The cartoon impact squash when a dart lands.
        public static final ConfigValue.Bool IMPACT_SQUASH = B.bool("impactSquash", true);
        // The glowing tips on darts.
        public static final ConfigValue.Bool GLOWING_TIPS = B.bool("glowingTips", true);

        /**
         * section() returns a new builder and leaves B under "effects", so the stuck-dart values
         * take their own builder to get their own banner.
         */
        private static final ConfigSpec.Builder S = FwipConfig.client("visuals", "visuals", "")
                .section("stuck_darts");

        // How far out stuck darts render (blocks).
        public static final ConfigValue.Dbl STUCK_RANGE = S.blocks("stuckDartRenderDistance", 0.0);
        // The most stuck darts drawn.
        public static final ConfigValue.Int STUCK_MAX = S.count("maxStuckDartsDrawn", 0, 4096);

        private Look() {}
    }

    /** Camera motion and flash strength. */
    public static final class Motion {
        private static final ConfigSpec.Builder B = FwipConfig.client("accessibility", "accessibility", "")
                .section("strength");

        // Scales camera motion effects. 0 = disabled.
        public static final ConfigValue.Dbl CAMERA = B.percent("cameraMotionStrength", 1.0);
        // Scales flash effects.
        public static final ConfigValue.Dbl FLASH = B.percent("flashStrength", 1.0);

        private Motion() {}

        /** The camera strength, further scaled by {@code reduced} while Reduce Camera Motion is on. */
        public static float camera(float reduced) {
            // Example: strength 0.8 with reduced 0.5 gives 0.4 while the switch is on and 0.8
            // while it is off.
            return CAMERA.f() * (ClientValues.Accessibility.REDUCE_CAMERA_MOTION.on() ? reduced : 1.0f);
        }

        /** The flash strength, further scaled by {@code reduced} while Reduce Flashing is on. */
        public static float flash(float reduced) {
            // The switch multiplies on top of the slider, so a flash strength of 0.6 with reduced
            // 0.25 comes out at 0.15.
            return FLASH.f() * (ClientValues.Accessibility.REDUCE_FLASHING.on() ? reduced : 1.0f);
        }

        /** True when Reduce Flashing is on or the flash strength is below half. */
        public static boolean flashReduced() {
            // The threshold is strict: a strength of exactly 0.5 does not count as reduced, 0.49
            // does.
            return ClientValues.Accessibility.REDUCE_FLASHING.on() || FLASH.d() < 0.5;
        }

        /** True when Reduce Camera Motion is on or the camera strength is below half. */
        public static boolean cameraReduced() {
            return ClientValues.Accessibility.REDUCE_CAMERA_MOTION.on() || CAMERA.d() < 0.5;
        }
    }

    /** Audio volumes. */
    public static final class Sound {
        private static final ConfigSpec.Builder B = FwipConfig.client("audio", "audio", "")
                .section("volume");

        /**
         * Stored as a 0..1 fraction shown as a percentage, so 0.5 in the file is 50%.
         */
        public static final ConfigValue.Dbl FWIP_VOLUME = B.percent("fwipVolume", 1.0);
        public static final ConfigValue.Dbl MUSIC_VOLUME = B.percent("fwipMusicVolume", 1.0);

        private Sound() {}
    }

    /** What the debug overlay shows. */
    public static final class Overlay {
        private static final ConfigSpec.Builder B = FwipConfig.client("debug", "debug", "")
                .section("overlay");

        public static final ConfigValue.Bool SHOW_STUCK = B.bool("overlayStuckDarts", true);
        /**
         * Accepts 0 through 64, and 0 is a valid setting; a file value outside that range is
         * logged and left at the default of 8 on load.
         */
        public static final ConfigValue.Int MAX_DART_LINES = B.integer("overlayDartLines", 8, 0, 64);
        public static final ConfigValue.Bool SHOW_EFFECTS = B.bool("overlayEffects", true);
        public static final ConfigValue.Bool SHOW_STATES = B.bool("overlayDartStates", true);
        public static final ConfigValue.Bool SHOW_VISUALS = B.bool("overlayVisuals", true);
        public static final ConfigValue.Bool SHOW_PULL = B.bool("overlayPull", true);
        public static final ConfigValue.Bool SHOW_POSE = B.bool("overlayPose", true);
        public static final ConfigValue.Bool PLAYERS = B.bool("overlayOnPlayers", true);

        // The scale of the overlay's text.
        public static final ConfigValue.Dbl TEXT_SCALE = B.number("overlayTextScale", 1.0, 0.25, 4.0,
                ConfigValue.Unit.MULTIPLIER);

        private Overlay() {}
    }
}
