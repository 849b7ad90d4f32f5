package com.milelor.fwip.client.dev;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.platform.FwipPlatform;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLVideo;

/**
 * Development-only conveniences: skips the accessibility onboarding, keeps the
 * game from pausing when the window loses focus, continues past the loader's
 * warnings screen and can start the window minimized.
 */
public final class DevLaunch {
    private DevLaunch() {}

    private static boolean done;
    private static int warningTicks;

    /**
     * Each handler runs on every client tick once it is registered.
     */
    public static void init() {
        // runs in a development environment, or with -Dfwip.dev=true
        if (!FwipPlatform.INSTANCE.isDevelopmentEnvironment() && !Boolean.getBoolean("fwip.dev")) return;
        FwipClient.onClientTick(DevLaunch::firstTick);
        // continue past the loader's warnings screen if it shows up
        FwipClient.onClientTick(DevLaunch::loadingWarnings);
    }

    /** The fwip.dev.startMinimized property wins; without it, the CLAUDECODE environment variable decides. */
    private static boolean startMinimized() {
        String prop = System.getProperty("fwip.dev.startMinimized");
        // A blank property is ignored. Any value other than "true", in any case, means not
        // minimized.
        if (prop != null && !prop.isBlank()) return Boolean.parseBoolean(prop);
        return "1".equals(System.getenv("CLAUDECODE"));
    }

    private static void loadingWarnings(Minecraft mc) {
        // After 6000 ticks the hook is no longer called.
        if (warningTicks > 6_000) return; // stop looking after 6000 ticks
        warningTicks++;
        // The hook is polled every tick, and a message is logged each time it reports that it
        // continued.
        if (FwipClientHooks.INSTANCE.devContinuePastLoadingWarnings(mc)) {
            Fwip.LOGGER.info(
                    "[fwip dev] continued past the loader's 'warnings while loading mods' screen "
                    + "(the warnings are in the log above)");
        }
    }

    private static void firstTick(Minecraft mc) {
        if (done) return;
        // Set before the work below, so this runs exactly once.
        done = true;
        mc.options.onboardAccessibility = false;
        mc.options.pauseOnLostFocus = false;
        // Saved so the two options persist in the options file.
        mc.options.save();
        // minimize the window at start when asked to
        if (startMinimized() && mc.getWindow() != null) {
            if (SDLVideo.SDL_MinimizeWindow(mc.getWindow().handle())) {
                Fwip.LOGGER.info("[fwip dev] window minimized at start "
                        + "(fwip.dev.startMinimized / CLAUDECODE)");
            } else {
                Fwip.LOGGER.warn("[fwip dev] could not minimize the window");
            }
        }
    }
}
