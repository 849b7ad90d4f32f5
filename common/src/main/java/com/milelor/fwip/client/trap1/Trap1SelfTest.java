/*
 * Runs a scripted client walkthrough only when the environment variable equals "1". init registers
 * a client-tick callback and fills the static STEPS list. tick waits for the title screen, then
 * takes the steps in order: each counts down its delay in ticks and runs its action, which is
 * mostly chat commands sent as the player. Before each action, tick takes a screenshot named after
 * the previous step, so every image shows the previous step's result once the current delay has
 * passed. Gated steps hold until their condition is true, and the final step logs a pass and stops
 * the client.
 */
package com.milelor.fwip.client.trap1;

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
 * Scripted client self-test for the trap1 darts, enabled by an environment
 * variable. A tick-stepped script creates a test world, runs commands for each
 * dart and takes a screenshot after every step, then quits.
 */
public final class Trap1SelfTest {

    private Trap1SelfTest() {
    }

    /**
     * delay is the number of eligible ticks to wait before the action runs. name labels the log
     * line and the screenshot file. gate is null for plain steps.
     */
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 means the script has not started; a value equal to STEPS.size() means it has finished.
     */
    private static int index = -1;
    private static int wait;

    static void init() {
        // Unless the variable is exactly "1", nothing is registered and the script never runs.
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_TRAP1"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip trap1 selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // A 40-tick pause on the title screen; its screenshot is named "title" and taken when
        // create_world runs.
        step(40, "title", () -> { });
        // Fresh creative test world with a fixed seed.
        step(5, "create_world", () -> {
            // Setting the title screen first means the screen passed as the last argument below is
            // the title screen.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip trap1 selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            // The timestamp keeps each run's world folder name distinct, and the fixed seed 4321
            // gives the same terrain every run.
            mc().createWorldOpenFlows().createFreshLevel("fwip_trap1_" + System.currentTimeMillis(),
                    settings, new WorldOptions(4321L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // Expands to two steps: a plain 60-tick "in_world_wait", then "in_world", which runs only
        // once a level and player exist and no screen is open.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "in_world", () -> {
            // These rules silence command feedback, freeze the clock and stop mob spawns, so each
            // run sees the same scene.
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("time set noon");
            cmd("weather clear");
            cmd("tp @s 0 ~ -6 0 15");
        });

        // --- ricochet ---
        step(20, "ricochet_setup", () -> {
            cmd("summon creeper -3 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon creeper 0 ~ 5 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon creeper 3 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon creeper 6 ~ 5 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
        });
        step(10, "ricochet_hit", () -> {
            cmd("tp @s 1.5 ~1 -1.5 30 25");
            // sort=nearest picks the creeper closest to the command source, the player, who has
            // just been teleported.
            cmd("fwip dart hit ricochet_dart @e[type=creeper,limit=1,sort=nearest]");
        });
        // One- and two-tick steps give screenshots only a few ticks apart.
        step(1, "ricochet_bouncing", () -> { });
        step(2, "ricochet_bouncing2", () -> { });
        step(25, "ricochet_done", () -> cmd("tp @s 6.5 ~ 3 50 25"));

        // --- phase: fired through a stone wall ---
        step(15, "phase_setup", () -> {
            cmd("tp @s 23 ~ -3 45 10");
            // The wall spans x 17–23 at z 3, between the firing point and the target below.
            cmd("fill 17 ~ 3 23 ~2 3 stone");
        });
        // The path from z -3 to z 12 at x 20 crosses the wall at z 3.
        step(5, "phase_fire", () -> cmd("fwip dart fire phase_dart from 20 ~1.2 -3 at 20 ~1.2 12"));
        step(3, "phase_through", () -> { });
        step(4, "phase_after", () -> { });

        // --- skitter ---
        step(20, "skitter_setup", () -> {
            cmd("tp @s 40 ~ -4 0 25");
            cmd("summon creeper 42 ~ 6 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("fwip dart block skitter_dart 39 ~-1 0 up");
        });
        step(10, "skitter_stuck", () -> cmd("tp @s 39.5 ~ -1.2 0 45"));
        step(14, "skitter_sprouting", () -> { });
        step(12, "skitter_crawl", () -> cmd("tp @s 41.5 ~0.5 1.5 60 45"));
        step(10, "skitter_closeup", () -> { });
        step(15, "skitter_hunting", () -> cmd("tp @s 40 ~ -3 0 30"));
        step(40, "skitter_hit", () -> cmd("tp @s 42 ~ 3.5 0 15"));

        // --- porcupine: three hits on one husk, then whistle the darts back ---
        step(20, "porcupine_setup", () -> {
            cmd("tp @s 60 ~ -2 0 10");
            cmd("summon husk 60 ~ 4 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            // Three separate hits on the same nearest husk.
            cmd("fwip dart hit porcupine_dart @e[type=husk,limit=1,sort=nearest]");
            cmd("fwip dart hit porcupine_dart @e[type=husk,limit=1,sort=nearest]");
            cmd("fwip dart hit porcupine_dart @e[type=husk,limit=1,sort=nearest]");
        });
        step(12, "porcupine_quills", () -> cmd("tp @s 61.8 ~0.3 2.2 40 15"));
        step(5, "porcupine_whistle", () -> {
            cmd("tp @s 64 ~0.5 6 120 15");
            cmd("fwip dart whistle @s");
        });
        step(1, "porcupine_recall", () -> { });
        step(1, "porcupine_recall2", () -> { });
        step(20, "porcupine_home", () -> { });

        // --- seedpod: two darts, one on the floor and one on a stone side ---
        step(10, "seedpod_setup", () -> {
            cmd("tp @s 80 ~ -3 0 20");
            cmd("setblock 82 ~ 0 stone");
            cmd("fwip dart block seedpod_dart 80 ~-1 0 up");
            // The second dart goes on the west face of the stone block placed above.
            cmd("fwip dart block seedpod_dart 82 ~ 0 west");
        });
        step(8, "seedpod_sprout", () -> { });
        step(20, "seedpod_bud", () -> cmd("summon zombie 80 ~ 8 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}"));
        step(20, "seedpod_grown", () -> cmd("tp @s 80.5 ~ -1.2 0 30"));
        step(12, "seedpod_firing", () -> { });

        // --- drum: one dart on the floor, one hitting a pig ---
        step(20, "drum_setup", () -> {
            cmd("tp @s 100 ~ -2.5 0 30");
            cmd("fwip dart block drum_dart 100 ~-1 0 up");
            // The pig is summoned first so the next command has a target.
            cmd("summon pig 101.5 ~ 0.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}");
            cmd("fwip dart hit drum_dart @e[type=pig,limit=1,sort=nearest]");
        });
        step(9, "drum_block", () -> cmd("tp @s 100.5 ~ -0.8 0 50"));
        step(11, "drum_beat", () -> cmd("tp @s 101.5 ~ -1 0 20"));
        step(10, "drum_pig", () -> { });

        // --- tripwire: darts on facing stones, tagged mobs walked across the line ---
        step(20, "tripwire_setup", () -> {
            cmd("tp @s 120 ~ -4 0 15");
            cmd("setblock 116 ~ 2 stone");
            cmd("setblock 124 ~ 2 stone");
            cmd("fwip dart block tripwire_dart 116 ~ 2 east");
            cmd("fwip dart block tripwire_dart 124 ~ 2 west");
            // A third anchor off the lane axis.
            cmd("setblock 118 ~1 7 stone");
            cmd("fwip dart block tripwire_dart 118 ~1 7 north");
            // The fwip_trip tag lets the run steps below move only these two mobs.
            cmd("summon pig 120 ~ -1 {NoAI:1b,PersistenceRequired:1b,Tags:[\"fwip_trip\"],Rotation:[0f,0f]}");
            cmd("summon husk 121.8 ~ -1.4 {NoAI:1b,PersistenceRequired:1b,Tags:[\"fwip_trip\"],Rotation:[0f,0f]}");
        });
        step(10, "tripwire_cord", () -> { });
        step(2, "tripwire_camera", () -> cmd("tp @s 123 ~1 5 130 25"));
        // Move the tagged mobs forward along +Z, one tick per step.
        for (int i = 0; i < 12; i++) {
            step(1, "tripwire_run_" + i, () -> cmd("execute as @e[tag=fwip_trip] at @s run tp @s ~ ~ ~0.4"));
        }
        step(3, "tripwire_falling", () -> { });
        step(6, "tripwire_down", () -> { });
        step(20, "tripwire_up", () -> { });

        // --- spring ---
        step(20, "spring_setup", () -> {
            cmd("tp @s 140 ~ -3 0 25");
            cmd("fwip dart block spring_dart 140 ~-1 0 up");
            cmd("setblock 142 ~ 0 stone");
            cmd("fwip dart block spring_dart 142 ~ 0 west");
        });
        // Unlike the earlier mobs, this pig is summoned without NoAI.
        step(12, "spring_planted", () -> cmd("summon pig 140.5 ~ 0.5 {PersistenceRequired:1b}"));
        step(3, "spring_boing", () -> { });
        step(6, "spring_air", () -> { });

        step(20, "done", () -> {
            log("PASS: every step ran");
            // The screenshot of spring_air is taken just before this action, so it is the last
            // image.
            mc().stop();
        });
    }

    private static void tick() {
        if (index < 0) {
            // Nothing starts until the title screen is showing.
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;  // start only once the title screen is up
            }
            index = 0;
            // The first delay is not raised to at least 1, unlike later ones.
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) {
            return;
        }
        Step s = STEPS.get(index);
        // The gate is checked before the countdown, so wait does not decrease while the condition
        // is false.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            return;
        }
        // Pre-decrement means a delay of d runs the action on the d-th eligible tick; with wait 5,
        // the action runs when wait reaches 0. A delay of 0 therefore behaves like 1.
        if (--wait > 0) {
            return;
        }
        if (index > 0) {
            shot(STEPS.get(index - 1).name());
        }
        // A failing action is logged and the script still advances, so one bad step does not halt
        // the rest.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip trap1 selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // A gated step waits on its condition first; its delay only counts
        // down while the condition holds.
        STEPS.add(new Step(delay, name + "_wait", () -> { }, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // With no player, for example before the world has loaded, the command is dropped without
        // notice.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        // Of the tripwire run steps, only the last one gets a screenshot.
        if (name.startsWith("tripwire_run_") && !name.endsWith("_11")) {
            return;
        }
        try {
            // Clear chat so it does not show in the screenshot.
            mc().gui.hud.getChat().clearMessages(false);
            // Files go under the game directory with a "fwip_trap1_" prefix; the callback does
            // nothing with its argument.
            Screenshot.grab(mc().gameDirectory, "fwip_trap1_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> { });
        } catch (RuntimeException ex) {
            // A failed screenshot only logs a warning, so the script keeps running.
            Fwip.LOGGER.warn("[fwip trap1 selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip trap1 selftest] {}", s);
    }
}
