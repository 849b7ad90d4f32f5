/*
 * Runs a scripted walkthrough of the body2 effects on a dev client, but only when the
 * FWIP_DEV_SELFTEST_BODY2 environment variable is exactly "1". init registers a per-tick callback
 * and fills a static list of steps. The callback starts once the title screen shows, counts down
 * each step's delay, saves a screenshot named after the previous step, then runs the step's
 * action. Actions create a test world and drive it with chat commands sent as the player, so
 * commands issued before a player exists are dropped. The last step stops the client.
 */
package com.milelor.fwip.client.body2;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Dev-client walkthrough that applies the body2 dart effects to test mobs and
 * takes a screenshot after each step.
 *
 * Armed by FWIP_DEV_SELFTEST_BODY2=1. Screenshots are saved under the game directory.
 */
public final class Body2SelfTest {
    private Body2SelfTest() {}

    /**
     * delay is the number of counted ticks before the action runs. When gate is set, it must be
     * true on a tick for that tick to count.
     */
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {}

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Stays -1 until the title screen has been seen; after that it is the position of the next
     * step to run.
     */
    private static int index = -1;
    /**
     * Ticks left before the step at index runs.
     */
    private static int wait;

    static void init() {
        // Any value other than "1", or no value at all, leaves the test off with no tick callback
        // registered.
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_BODY2"))) return;
        Fwip.LOGGER.info("[fwip body2 selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        step(40, "title", () -> {});
        step(5, "create_world", () -> {
            // The title screen set here is what mc().gui.screen() hands to the world creation flow
            // as its parent screen.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip body2 selftest",
                    GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT, true,
                    WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows().createFreshLevel("fwip_body2_" + System.currentTimeMillis(),
                    settings, new WorldOptions(4321L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // Adds an in_world_wait no-op with the same 60-tick delay, then this step. This step's
        // countdown only advances while a level and player exist and no screen is open.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60,
                "in_world", () -> {
                    cmd("gamerule send_command_feedback false");
                    cmd("gamerule advance_time false");
                    cmd("gamerule spawn_mobs false");
                    cmd("time set noon");
                    cmd("weather clear");
                    // The player stands at z -5 facing yaw 0, toward +z, with a slight downward
                    // pitch. This view looks at the row of mobs summoned at z 0 from x -3 to 3.
                    cmd("tp @s 0 ~ -5 0 15");
                    // NoAI and PersistenceRequired keep each mob still and present between
                    // screenshots.
                    cmd("summon cow -3 ~ 0 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}");
                    cmd("summon pig -1 ~ 0 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
                    // the vindicator holds an axe for the disarm step
                    cmd("summon vindicator 1 ~ 0 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
                    cmd("item replace entity @e[type=vindicator,limit=1,sort=nearest] weapon.mainhand with iron_axe");
                    cmd("summon villager 3 ~ 0 {NoAI:1b,PersistenceRequired:1b,Rotation:[160f,0f]}");
                });

        // apply the effects, then take close-ups
        step(20, "barnacle", () -> {
            cmd("fwip dart effect barnacle_dart @e[type=cow,limit=1,sort=nearest] 600 5");
            cmd("fwip dart effect barnacle_dart @e[type=pig,limit=1,sort=nearest] 600 2");
            cmd("fwip dart effect brittle_dart @e[type=vindicator,limit=1,sort=nearest] 2000 4");
            cmd("fwip dart effect brittle_dart @e[type=villager,limit=1,sort=nearest] 2000 1");
        });
        step(25, "barnacle_closeup", () -> cmd("tp @s -3 ~ -2.2 0 20"));
        step(20, "brittle_closeup", () -> cmd("tp @s 2 ~ -2.4 0 15"));
        step(20, "molting", () -> {
            cmd("tp @s 0 ~ -5 0 15");
            cmd("fwip dart effect brittle_dart @e[type=villager,limit=1,sort=nearest] 1 1");
            cmd("fwip dart hit molting_dart @e[type=villager,limit=1,sort=nearest]");
        });
        step(3, "molting_moved", () -> cmd(
                "tp @e[type=villager,limit=1,sort=nearest] 4.5 ~ 1.5"));
        step(20, "confetti", () -> {
            cmd("summon sheep -1 ~ 2 {NoAI:1b,PersistenceRequired:1b}");
            cmd("fwip dart hit confetti_dart @e[type=sheep,limit=1,sort=nearest]");
        });
        // a short wait to catch the confetti mid-fall
        step(6, "confetti_shower", () -> {});
        // a confetti dart hitting a block on the floor
        step(10, "confetti_block", () -> cmd("fwip dart block confetti_dart 0 ~-1 -2 up"));
        step(45, "confetti_settled", () -> {});
        // a sheep with the confetti effect moved along a line, watched from above
        step(5, "trail_start", () -> {
            cmd("summon sheep -6 ~ 4 {NoAI:1b,PersistenceRequired:1b,Tags:[\"fwip_trail\"],Rotation:[-90f,0f]}");
            cmd("fwip dart effect confetti_dart @e[tag=fwip_trail,limit=1] 400 1");
        });
        // Eight steps, 4 ticks apart, each shift the tagged sheep 1 block in x and 0.3 in z. Each
        // result is saved as trail_0 to trail_7 when the following step runs.
        for (int i = 0; i < 8; i++) {
            step(4, "trail_" + i, () -> cmd("execute as @e[tag=fwip_trail,limit=1] at @s run tp @s ~1 ~ ~0.3"));
        }
        step(30, "trail", () -> cmd("tp @s -2 ~4 1 0 55"));
        step(20, "husk_closeup", () -> cmd("tp @s 4 ~ -1.6 20 10"));
        step(20, "barnacle_cow", () -> cmd("tp @s -1.2 ~ -1.4 -40 25"));
        // a tar dart on the floor, viewed from above
        step(5, "tar", () -> {
            cmd("fwip dart block tar_dart -2 ~-1 -2 up");
            cmd("tp @s -2 ~2 -4 0 55");
        });
        step(20, "tar_prints", () -> {});
        step(5, "hiccup", () -> {
            cmd("tp @s 0 ~ -5 0 15");
            cmd("fwip dart effect hiccup_dart @e[type=pig,limit=1,sort=nearest] 400 1");
            cmd("fwip dart trigger @e[type=pig,limit=1,sort=nearest] hiccup_dart");
        });
        // a short wait to catch the hiccup mid-squash
        step(2, "hiccup_squash", () -> {});
        step(20, "disarm", () -> cmd("fwip dart hit disarming_dart @e[type=vindicator,limit=1,sort=nearest]"));
        step(10, "disarm_popped", () -> {});

        // Reaching this step saves the last image, disarm_popped. Its action then logs and closes
        // the client.
        step(20, "done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    private static void tick() {
        if (index < 0) {
            // The first step's delay counts from the tick the title screen is first seen.
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            index = 0;
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) return;
        Step s = STEPS.get(index);
        // The gate is checked before the countdown, so a false gate pauses the count rather than
        // resetting it.
        if (s.gate() != null && !s.gate().getAsBoolean()) return;
        // Pre-decrement: a wait of 20 runs the action on the 20th counted tick.
        if (--wait > 0) return;
        // Each image shows the previous step's effect after this step's delay. The first step has
        // no predecessor, so it produces no image.
        if (index > 0) shot(STEPS.get(index - 1).name());
        // A failing action is logged, and index still advances, so the run carries on.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip body2 selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) wait = Math.max(1, STEPS.get(index).delay());
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    /**
     * Two steps are added. A plain <name>_wait no-op spends the delay first, then the gated step
     * needs another delay ticks during which the condition holds.
     */
    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name + "_wait", () -> {}, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Without a player the command is silently dropped.
        if (mc().player != null) mc().player.connection.sendCommand(command);
    }

    private static void shot(String name) {
        try {
            // clear the chat so it doesn't show in the screenshot
            mc().gui.hud.getChat().clearMessages(false);
            // Saved as fwip_body2_<name>.png through the game directory. The callback's message is
            // ignored, and exceptions thrown here become warnings without stopping the run.
            Screenshot.grab(mc().gameDirectory,
                    "fwip_body2_" + name + ".png", mc().gameRenderer.mainRenderTarget(), 1, c -> {});
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip body2 selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip body2 selftest] {}", s);
    }
}
