package com.milelor.fwip.config;

/** Client-side settings: HUD, accessibility, speech bubbles, menu, audio, visuals, debug, and
 * compatibility. Read with plain getters ({@code .i()}/{@code .on()}/{@code .d()}). */
public final class ClientValues {
    private ClientValues() {}

    /**
     * Must run before the owning config is frozen, since ConfigSpec rejects any value declared
     * after freeze(). A new holder class needs its own touch here.
     */
    public static void init() {
        // Touches one value per holder class so each class loads and registers its keys.
        Hud.SLOT_X.get();
        Accessibility.REDUCE_CAMERA_MOTION.get();
        Speech.IN_CHAT.get();
        Menu.OPTIONS_BUTTON.get();
        Audio.SPEECH_BLIP_VOLUME.get();
        Visuals.STUCK_DARTS.get();
        Debug.OVERLAY_RANGE.get();
        Compat.BONE_LOOKUP.get();
    }

    /** HUD elements and their screen offsets. */
    public static final class Hud {
        private static final ConfigSpec.Builder B = FwipConfig.client("hud", "visuals", "hud");

        // The selected dart marker.
        public static final ConfigValue.Bool SHOW_SLOT = B.bool("showSelectedDart", true);
        // Screen-pixel offsets for the marker.
        public static final ConfigValue.Int SLOT_X = B.integer("selectedDartOffsetX", 0, -1000, 1000);
        /**
         * Both offsets accept -1000..1000 screen pixels; the default 0 leaves the marker
         * unshifted.
         */
        public static final ConfigValue.Int SLOT_Y = B.integer("selectedDartOffsetY", 0, -1000, 1000);
        // The selected dart's name.
        public static final ConfigValue.Bool SHOW_NAME = B.bool("showSelectedDartName", true);
        public static final ConfigValue.Bool SHOW_BREATH = B.bool("showLongBreathMeter", true);
        public static final ConfigValue.Int BREATH_X = B.integer("longBreathOffsetX", 0, -1000, 1000);
        public static final ConfigValue.Int BREATH_Y = B.integer("longBreathOffsetY", 0, -1000, 1000);
        public static final ConfigValue.Bool SHOW_PULL = B.bool("showPullProgress", true);
        public static final ConfigValue.Int PULL_X = B.integer("pullProgressOffsetX", 0, -1000, 1000);
        public static final ConfigValue.Int PULL_Y = B.integer("pullProgressOffsetY", 0, -1000, 1000);

        private Hud() {}
    }

    /** Accessibility switches. */
    public static final class Accessibility {
        private static final ConfigSpec.Builder B = FwipConfig.client("accessibility", "accessibility", "");

        /**
         * ClientPrefs.Motion reads this: while it is on, camera() applies its reduced factor and
         * cameraReduced() returns true whatever the strength slider says.
         */
        public static final ConfigValue.Bool REDUCE_CAMERA_MOTION = B.bool("reduceCameraMotion", false);
        /**
         * Same for flashing: ClientPrefs.Motion.flash() applies the reduced factor and
         * flashReduced() returns true while this is on.
         */
        public static final ConfigValue.Bool REDUCE_FLASHING = B.bool("reduceFlashing", false);

        /** How strong the vignette is (0..1). */
        public static final ConfigValue.Dbl VIGNETTE_STRENGTH = B.number("vignetteStrength",
                1.0, 0.0, 1.0, ConfigValue.Unit.PERCENT);

        /** Extra subtitles. Off by default. */
        public static final ConfigValue.Bool EXTRA_SUBTITLES = B.bool("extraSubtitles", false);

        private Accessibility() {}
    }

    /** Speech bubbles. */
    public static final class Speech {
        private static final ConfigSpec.Builder B = FwipConfig.client("bubbles", "accessibility", "speech");

        // Also show speech in chat. Off by default.
        public static final ConfigValue.Bool IN_CHAT = B.bool("speechInChat", false);
        // Show speech bubbles.
        public static final ConfigValue.Bool BUBBLES = B.bool("showBubbles", true);
        public static final ConfigValue.Dbl BUBBLE_SCALE = B.number("bubbleScale", 1.0, 0.5, 3.0,
                ConfigValue.Unit.MULTIPLIER);

        // Characters per bubble line.
        public static final ConfigValue.Int LINE_CHARS = B.integer("lineCharacters", 24, 8, 64);
        // Lines shown at once, and how long a page stays (ticks).
        public static final ConfigValue.Int MAX_LINES = B.integer("maxLines", 3, 1, 8);
        /**
         * 60 ticks is 3 seconds at 20 ticks per second; the bounds 10..1200 span half a second to
         * one minute. The TICKS unit makes the file comment add "(ticks)" after the default.
         */
        public static final ConfigValue.Int PAGE_TICKS = B.integer("pageTicks",
                60, 10, 1200, ConfigValue.Unit.TICKS);
        // Letters revealed per tick.
        public static final ConfigValue.Int LETTERS_PER_TICK = B.integer("lettersPerTick", 1, 1, 16);
        // One blip per this many revealed letters.
        public static final ConfigValue.Int BLIP_EVERY = B.integer("blipEveryLetters", 2, 1, 16);

        private Speech() {}
    }

    /** Menu-side flourishes. */
    public static final class Menu {
        private static final ConfigSpec.Builder B = FwipConfig.client("menu", "general", "");

        // The button on the options screen.
        public static final ConfigValue.Bool OPTIONS_BUTTON = B.bool("optionsScreenButton", true);
        // The puff on tab switches.
        public static final ConfigValue.Bool TAB_PUFF = B.bool("tabSwitchPuff", true);
        // Spinning preview.
        public static final ConfigValue.Bool PREVIEW_SPIN = B.bool("previewSpin", true);

        private Menu() {}
    }

    /** Audio mixing. */
    public static final class Audio {
        private static final ConfigSpec.Builder B = FwipConfig.client("audio", "audio", "");

        /** Volume of the speech blips. */
        public static final ConfigValue.Dbl SPEECH_BLIP_VOLUME = B.number("speechBlipVolume",
                1.0, 0.0, 1.0, ConfigValue.Unit.PERCENT);

        /** Menu sounds. */
        public static final ConfigValue.Bool MENU_SOUNDS = B.bool("menuSounds", true);

        private Audio() {}
    }

    /** Visual toggles. */
    public static final class Visuals {
        private static final ConfigSpec.Builder B = FwipConfig.client("visuals", "visuals", "");

        /** Darts stuck in entities. */
        public static final ConfigValue.Bool STUCK_DARTS = B.bool("showStuckDarts", true);

        /** The pull animations. */
        public static final ConfigValue.Bool PULL_ANIMATIONS = B.bool("pullAnimations", true);

        /** The asleep pose. */
        public static final ConfigValue.Bool SLEEP_POSE = B.bool("asleepPose", true);

        /** The sleepy vignette. */
        public static final ConfigValue.Bool SLEEPY_VIGNETTE = B.bool("sleepyVignette", true);

        private Visuals() {}
    }

    /** Diagnostics. */
    public static final class Debug {
        private static final ConfigSpec.Builder B = FwipConfig.client("debug", "debug", "");

        /** How far the overlay reaches (blocks). */
        public static final ConfigValue.Dbl OVERLAY_RANGE = B.blocks("overlayRange", 32.0);

        // Show the keybinds in the overlay.
        public static final ConfigValue.Bool OVERLAY_BINDINGS = B.bool("overlayShowBindings", true);

        private Debug() {}
    }

    /** Compatibility options. */
    public static final class Compat {
        /**
         * The file comment writes the default as the lowercase constant name, e.g. "auto", so
         * renaming a constant changes that text.
         */
        public enum BoneLookup { AUTO, ROOT_ONLY }

        private static final ConfigSpec.Builder B = FwipConfig.client("compat", "compat", "");

        /** How stuck darts find the model bone they attach to: AUTO, or ROOT_ONLY to pin them to
         * the root. */
        public static final ConfigValue.Choice<BoneLookup> BONE_LOOKUP = B.choice("stuckDartBoneLookup",
                BoneLookup.class, BoneLookup.AUTO);

        private Compat() {}
    }
}
