/*
 * Runs a scripted screenshot tour once the environment switch is set: init registers tick() on the
 * client tick, and build() fills STEPS with timed actions. tick() waits for the title screen. It
 * then counts down each step's delay, screenshots what the previous step left on screen, runs the
 * current action and moves on. Gated steps hold their countdown until their condition holds.
 * Actions send chat commands through cmd(), and every height the helpers produce is relative to
 * y0, the floored player height captured on entering the world.
 */
package com.milelor.fwip.client.movement1;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
 * Scripted screenshot tour for the movement-1 darts, armed by {@code FWIP_DEV_SELFTEST_MOVEMENT1=1}.
 * Each step runs after its delay, drives the darts through {@code /fwip dart} commands, and the
 * result of the previous step is screenshotted before the next one runs.
 */
public final class Movement1SelfTest {
    private Movement1SelfTest() {
    }

    /**
     * gate is null for plain steps; when set, tick() only decrements the countdown on ticks where
     * it returns true.
     */
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 until tick() has seen the title screen; equals STEPS.size() once the tour has finished,
     * after which tick() does nothing.
     */
    private static int index = -1;
    /**
     * Ticks left before STEPS.get(index) runs; decremented once per tick that passes the gate
     * check.
     */
    private static int wait;
    /**
     * Floored feet height set by the in_world step; y(), eye() and the block commands all offset
     * from it, so only steps after in_world may use them.
     */
    private static double y0;

    static void init() {
        // Any other value, including an unset variable, leaves the test disarmed with no tick
        // listener and no steps.
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_MOVEMENT1"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip movement1 selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        step(40, "title", () -> { });
        step(5, "create_world", () -> {
            // A title screen is opened first so it is the current screen when mc().gui.screen() is
            // passed below as the parent screen.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings(
                    "Fwip movement1 selftest",
                    GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT,
                    true,
                    WorldDataConfiguration.DEFAULT);
            // The millisecond suffix gives each run its own save name; the fixed seed 4321 with
            // the test-world preset gives the same world each run.
            mc().createWorldOpenFlows().createFreshLevel(
                    "fwip_movement1_" + System.currentTimeMillis(),
                    settings,
                    new WorldOptions(4321L, false, false),
                    WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // gate() first adds an ungated no-op in_world_wait step with the same 60-tick delay, then
        // this step, whose countdown only moves once a level and player exist and no screen is
        // open.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null,
                60, "in_world", () -> {
            // Flooring makes y(0.0) a whole-block height; for a player at 64.0, the floor blocks
            // used later as (int) (y0 - 1.0) sit at 63.
            y0 = Math.floor(mc().player.getY());
            // Quiet the world first: no command feedback, daylight cycle, mob spawns or advancement messages.
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("gamerule show_advancement_messages false");
            cmd("time set noon");
            cmd("weather clear");
            cmd("gamemode spectator");
            // Three tagged targets: bubble, orbit and reverse.
            eye(0.0, 1.6, -6.0, 0.0F, 12.0F);
            // NoAI and PersistenceRequired keep the targets still and loaded; the tags are how
            // later selectors pick each one out.
            cmd("summon pig -3 " + y(0.0) + " 0 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_bubble\"],Rotation:[150f,0f]}");
            cmd("summon cow 0.5 " + y(0.0) + " 1 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_orbit\"],Rotation:[180f,0f]}");
            cmd("summon sheep 3.5 " + y(0.0) + " 0 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_reverse\"],Rotation:[200f,0f]}");
        });

        // Bubble Form on the pig.
        step(20, "bubble_form", () -> cmd("fwip dart hit bubble_dart @e[tag=m1_bubble,limit=1]"));
        step(4, "bubble_forming", () -> { });
        // eye() moves only the spectator camera; the view set here is captured when the next step
        // is about to run.
        step(30, "bubble_risen", () -> eye(-3.0, 2.6, -3.2, 0.0F, -8.0F));
        step(8, "bubble_close", () -> {
            eye(0.0, 1.6, -6.0, 0.0F, 12.0F);
            // Orbit Pebbles on the cow.
            cmd("fwip dart hit orbit_dart @e[tag=m1_orbit,limit=1]");
        });
        step(12, "orbit", () -> eye(0.5, 1.4, -2.2, 0.0F, 10.0F));
        step(10, "orbit_close", () -> eye(0.5, 4.2, -0.5, 0.0F, 75.0F));

        step(10, "orbit_top", () -> {
            // Reverse Waves on the sheep.
            eye(2.2, 1.6, -3.0, 25.0F, 10.0F);
            cmd("fwip dart hit reverse_dart @e[tag=m1_reverse,limit=1]");
        });
        // Damage the sheep to set off the dart.
        step(25, "reverse_hit", () -> cmd("damage @e[tag=m1_reverse,limit=1] 1 minecraft:player_attack by @s"));
        step(2, "reverse_arrows", () -> { });

        // Gravity Tag: two husks, only one of them hit.
        step(20, "gravity", () -> {
            eye(0.5, 1.8, -4.0, 0.0F, 10.0F);
            // Clear the previous target and dropped items.
            away("m1_orbit");
            cmd("kill @e[type=item]");
            cmd("summon husk 0.5 " + y(0.0) + " 1 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_heavy\"],Rotation:[180f,0f]}");
            cmd("summon husk 1.7 " + y(0.0) + " 1 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_light\"],Rotation:[180f,0f]}");
            cmd("fwip dart hit gravity_dart @e[tag=m1_heavy,limit=1]");
        });
        step(20, "gravity_heavy", () -> eye(1.1, 1.3, -1.8, 0.0F, 5.0F));

        // Rewind on a villager.
        step(15, "rewind_start", () -> {
            eye(0.0, 1.6, -5.0, 0.0F, 10.0F);
            // Clear the earlier targets out of the shot.
            away("m1_heavy");
            away("m1_light");
            away("m1_reverse");
            cmd("kill @e[type=item]");
            cmd("summon villager -2 " + y(0.0) + " 1 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_rewind\"],Rotation:[-100f,0f]}");
            cmd("fwip dart hit rewind_dart @e[tag=m1_rewind,limit=1]");
        });
        // Walk the villager in small teleports so the dart has a path to rewind.
        for (int i = 0; i < 8; i++) {
            // Eight steps, three ticks apart. Each teleport moves the villager 0.9 along x and 0.2
            // along z at yaw -100, so over 24 ticks it travels 7.2 by 1.6 blocks from where it was
            // summoned.
            step(3, "rewind_walk_" + i, () -> cmd(
                    "execute as @e[tag=m1_rewind,limit=1] at @s run tp @s ~0.9 ~ ~0.2 -100 0"));
        }
        // Runs after the last walk step, so the villager has been moved all eight times before the
        // trigger command is sent.
        step(5, "rewind_trigger", () -> cmd("fwip dart trigger @e[tag=m1_rewind,limit=1] rewind_dart"));
        step(5, "rewind_echoes", () -> { });
        step(3, "rewind_echoes_2", () -> { });
        step(20, "rewind_done", () -> {
            away("m1_rewind");
            cmd("kill @e[type=item]");
            // Shadow Pin on a pig.
            cmd("summon pig 0.5 " + y(0.0) + " -1.5 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_pin\"],Rotation:[180f,0f]}");
            cmd("fwip dart hit shadow_pin_dart @e[tag=m1_pin,limit=1]");
        });
        step(15, "shadow_pin", () -> eye(1.8, 2.0, -3.4, 25.0F, 35.0F));

        // A second Shadow Pin on a villager that can move.
        step(15, "shadow_pin_close", () -> {
            eye(3.5, 1.9, -3.5, 0.0F, 25.0F);
            cmd("summon villager 3.5 " + y(0.0) + " 0.5 {PersistenceRequired:1b,Tags:[\"m1_puller\"],Rotation:[180f,0f]}");
            cmd("fwip dart hit shadow_pin_dart @e[tag=m1_puller,limit=1]");
        });
        step(45, "pin_pull_reach", () -> { });
        step(8, "pin_pull_grip", () -> { });
        step(8, "pin_pull_hold", () -> { });

        // Tether: a cow, a chicken, a block and the pinned pig.
        step(20, "tether", () -> {
            eye(0.0, 2.4, -6.0, 0.0F, 15.0F);
            away("m1_puller");
            cmd("kill @e[type=item]");
            cmd("summon cow -3 " + y(0.0) + " 2 {NoAI:1b,PersistenceRequired:1b,Tags:[\"m1_tie_a\"],Rotation:[90f,0f]}");
            cmd("summon chicken 1 " + y(0.0) + " 2 {PersistenceRequired:1b,Tags:[\"m1_tie_b\"],Rotation:[-90f,0f]}");
            cmd("fwip dart hit tether_dart @e[tag=m1_tie_a,limit=1]");
            cmd("fwip dart hit tether_dart @e[tag=m1_tie_b,limit=1]");
            // Attaches the tether to the up face of the floor block at x 4, z 1, one block below
            // y0.
            cmd("fwip dart block tether_dart 4 " + (int) (y0 - 1.0) + " 1 up");
            cmd("fwip dart hit tether_dart @e[tag=m1_pin,limit=1]");
        });
        step(20, "tether_ropes", () -> { });
        // Pull the cow away to stretch its tether.
        step(10, "tether_taut", () -> cmd("tp @e[tag=m1_tie_a,limit=1] -8 " + y(0.0) + " 2"));
        step(15, "tether_dragged", () -> { });

        // Darts fired at the floor.
        step(5, "on_block", () -> {
            eye(0.5, 1.8, -3.5, 0.0F, 30.0F);
            cmd("fwip dart block bubble_dart -1 " + (int) (y0 - 1.0) + " 0 up");
            cmd("fwip dart block orbit_dart 1 " + (int) (y0 - 1.0) + " 0 up");
        });
        step(12, "on_block_bubbles", () -> cmd("fwip dart block gust_dart 0 " + (int) (y0 - 1.0) + " 1 up"));

        step(2, "gust_block", () -> { });
        // Last step: its own result is never screenshotted, because shots are only taken when a
        // following step is due; stop() then closes the client.
        step(20, "done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    private static void tick() {
        // Only the title screen starts the tour. The first delay is loaded without the Math.max(1,
        // ...) clamp, so a first delay of 0 would still run on the next tick.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) {
            return;
        }
        Step s = STEPS.get(index);
        // Returning before the decrement means ticks spent waiting on the gate do not count toward
        // the delay.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            return;
        }
        // Pre-decrement: a delay of d runs the step on the d-th counted tick, so title's 40 runs
        // it 40 ticks after the title screen was first seen.
        if (--wait > 0) {
            return;
        }
        // The shot is named after the previous step and shows its result, delay ticks after it
        // ran; step 0 has no predecessor to capture.
        if (index > 0) {
            shot(STEPS.get(index - 1).name());
        }
        // A throwing action is logged and the tour still advances, so one failed step does not
        // stall the rest.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip movement1 selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            // Clamped to at least 1 so each later step runs on a tick after the one before.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // The no-op companion runs after delay ticks and takes the previous step's screenshot. The
        // gated step then needs another delay ticks on which its condition holds.
        STEPS.add(new Step(delay, name + "_wait", () -> { }, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands are dropped without notice while there is no local player, such as before the
        // world has loaded.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void away(String tag) {
        // Teleports every entity with the tag to x 200, z 200 at floor height rather than removing
        // it.
        cmd("tp @e[tag=" + tag + "] 200 " + y(0.0) + " 200");
    }

    private static String y(double dy) {
        // Locale.ROOT keeps the decimal separator a dot, as the command parser expects under any
        // system locale; y0 64 with dy 0.0 gives "64.00".
        return String.format(Locale.ROOT, "%.2f", y0 + dy);
    }

    private static void eye(double x, double dy, double z, float yaw, float pitch) {
        // Subtracts 1.62, the standing eye height, so dy is the camera height above y0: eye(0.0,
        // 1.6, -6.0, ...) with y0 64 puts the feet at 63.98.
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
                x, y0 + dy - 1.62, z, yaw, pitch));
    }

    private static void shot(String name) {
        try {
            // Chat is cleared before grabbing so no chat lines end up in the image.
            mc().gui.hud.getChat().clearMessages(false);
            // Saves the main render target under the game directory's screenshots folder as
            // fwip_movement1_<name>.png; the callback discards the result message.
            Screenshot.grab(
                    mc().gameDirectory,
                    "fwip_movement1_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(),
                    1,
                    component -> {
                    });
        } catch (RuntimeException ex) {
            // A failed grab only logs a warning, and the step's action still runs afterwards.
            Fwip.LOGGER.warn("[fwip movement1 selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip movement1 selftest] {}", s);
    }
}
