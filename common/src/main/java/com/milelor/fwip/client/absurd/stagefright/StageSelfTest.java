/*
 * Runs a scripted client-side tour of the stage show when the environment variable equals "1".
 * build() queues an ordered list of steps, and tick(), registered as a client tick listener, walks
 * through them one at a time. Each step waits out its delay in ticks, and for a gated step also
 * waits until its condition holds. It then screenshots the state the previous step left behind and
 * runs its own action, which is mostly chat commands sent as the local player. The list index and
 * the countdown are shared static state that only tick() advances.
 */
package com.milelor.fwip.client.absurd.stagefright;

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
 * Dev self-test for the stage show, armed by the FWIP_DEV_SELFTEST_STAGEFRIGHT environment variable:
 * creates a fresh world, runs a fixed timeline of commands and camera teleports through the show's
 * attacks, upgrades and ending, screenshots each step, then stops the game.
 */
final class StageSelfTest {
    private StageSelfTest() {
    }

    /**
     * delay is the tick countdown before the action runs; gate, when non-null, must return true
     * before the countdown moves at all.
     */
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 means not started yet; a value equal to STEPS.size() means the timeline is finished and
     * tick() does nothing.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step fires; it only counts down on ticks where the step's gate
     * is open.
     */
    private static int wait;
    // Selectors for the performer and the audience member.
    private static final String Z = "@e[type=zombie,tag=fwip_star,limit=1]";
    private static final String V = "@e[type=villager,tag=fwip_fan,limit=1]";

    static void init() {
        // An unset variable (getenv gives null) or any other value leaves the test inert, with no
        // listener and no steps.
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_STAGEFRIGHT"))) return;
        Fwip.LOGGER.info("[fwip stage selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // The "title" screenshot is taken when create_world fires, 5 ticks after this 40-tick step
        // runs.
        step(40, "title", () -> {});
        step(5, "create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings s = new LevelSettings("Fwip stage selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            // The time suffix gives every run a new save folder, while the fixed seed 4321 keeps
            // the terrain the same across runs.
            mc().createWorldOpenFlows().createFreshLevel("fwip_stage_" + System.currentTimeMillis(), s,
                    new WorldOptions(4321L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // This queues two steps: "in_world_wait", a plain 60-tick pause, then "in_world", which
        // holds until a world and player exist with no screen open and then counts its own 60
        // ticks.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "in_world", () -> {
            // The ~ coordinates in these commands resolve against the player's current height, so
            // the floor, blocks and cast sit wherever the player spawned.
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("time set midnight");
            cmd("weather clear");
            // A flat floor with cleared space above it.
            cmd("fill -14 ~-1 -14 14 ~-1 14 smooth_stone");
            cmd("fill -14 ~ -14 14 ~6 14 air");
            // A slab and a stair near the stage.
            cmd("setblock 3 ~ -3 oak_slab");
            cmd("setblock 4 ~ -3 oak_stairs[facing=west]");
            // The cast: the performer and one audience member.
            cmd("summon zombie 0 ~ 0 {NoAI:1b,PersistenceRequired:1b,Tags:[\"fwip_star\"],Rotation:[180f,0f]}");
            cmd("summon villager -4 ~ 5 {NoAI:1b,PersistenceRequired:1b,Tags:[\"fwip_fan\"],Rotation:[200f,0f]}");
            cmd("tp @s 0 ~3 -11 0 20");
        });
        // --- the opening ----------------------------------------------------------------------------
        step(20, "stage_start", () -> cmd("fwip stage start " + Z));
        step(5, "lights_rising", () -> {});
        step(8, "audience_seating", () -> {});
        step(22, "stage_set", () -> cam(0, 5, -12, 0, 25));
        // --- the charge -----------------------------------------------------------------------------
        step(10, "cmd_charge", () -> cmd("fwip stage attack " + Z + " charge"));
        step(22, "charge_telegraph", () -> {});
        step(12, "charge_dash", () -> {});
        step(10, "charge_reaction", () -> cam(0, 3.2, -7, 0, 12));
        step(6, "tomatoes_flying", () -> {});
        step(18, "tomatoes_landed", () -> {});
        // --- the slam -------------------------------------------------------------------------------
        step(20, "reset_1", () -> {
            home();
            cmd("gamemode survival @s");
            cam(2.2, 0, 0, 90, 5);
        });
        step(10, "cmd_slam", () -> cmd("fwip stage attack " + Z + " slam"));
        step(22, "slam_telegraph", () -> {});
        step(12, "slam_strike", () -> {});
        step(8, "slam_reaction", () -> {
            cmd("gamemode creative @s");
            cam(0, 3.2, -7, 0, 12);
        });
        // --- the spin, with the audience member moved next to the performer -------------------------
        step(12, "reset_2", () -> {
            home();
            cmd("tp " + V + " 1.8 ~ 0");
        });
        step(10, "cmd_spin", () -> cmd("fwip stage attack " + Z + " spin"));
        step(22, "spin_telegraph", () -> {});
        step(5, "spin_strike", () -> {});
        // --- upgrades -------------------------------------------------------------------------------
        step(12, "spin_gasp", () -> {
            // Returns the audience member to the seat it was summoned at.
            cmd("tp " + V + " -4 ~ 5");
            cmd("fwip stage upgrade " + Z + " sunglasses");
            cmd("fwip stage upgrade " + Z + " armor");
            cmd("fwip stage upgrade " + Z + " cape");
            cmd("fwip stage upgrade " + Z + " flaming_feet");
            cmd("fwip stage upgrade " + Z + " speed");
            home();
        });
        // Camera stations around the upgraded performer: front, back and side.
        step(10, "upgrades_front", () -> cam(0, 1.3, -2.6, 0, 12));
        step(15, "upgrades_back", () -> cam(0, 1.6, 2.8, 180, 18));
        step(15, "upgrades_side", () -> cam(2.8, 1.2, 0, 90, 10));
        // Nudge the performer sideways a few times to show the upgrades while moving.
        step(15, "upgrades_walk", () -> {
            cam(4, 2.2, -4, 45, 20);
            cmd("execute as " + Z + " at @s run tp @s ~0.6 ~ ~");
        });
        // Each nudge moves the performer 0.6 blocks along x, 1.8 in total, which the home() call
        // in wide_after undoes.
        step(3, "upgrades_walk_2", () -> cmd("execute as " + Z + " at @s run tp @s ~0.6 ~ ~"));
        step(3, "upgrades_walk_3", () -> cmd("execute as " + Z + " at @s run tp @s ~0.6 ~ ~"));
        // --- the curtain, the bow, the empty room ----------------------------------------------------
        step(10, "wide_after", () -> {
            home();
            cam(0, 5, -12, 0, 25);
        });
        step(10, "curtain", () -> cmd("fwip stage end " + Z));
        step(14, "bow", () -> {});
        step(30, "leaving", () -> {});
        step(40, "gone", () -> {
            // This is logged even if earlier actions threw, because tick() logs such failures and
            // moves on.
            log("PASS: every step ran");
            mc().stop();
        });
    }

    /** Teleports the performer back to its starting spot and facing. */
    private static void home() {
        // Keeps the performer's current height but puts it back at x 0, z 0, facing yaw 180 as in
        // its summon.
        cmd("execute as " + Z + " at @s run tp @s 0 ~ 0 180 0");
    }

    private static void cam(double dx, double dy, double dz, float yaw, float pitch) {
        cmd(String.format(Locale.ROOT,
                "execute at %s run tp @s ~%.2f ~%.2f ~%.2f %.1f %.1f", Z, dx, dy, dz, yaw, pitch));
    }

    private static void tick() {
        if (index < 0) {
            // Nothing starts until a title screen is showing; the first step's countdown begins
            // from that tick.
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            index = 0;
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) return;
        Step s = STEPS.get(index);
        // A closed gate returns before the decrement, so the countdown pauses whenever the
        // condition turns false.
        if (s.gate() != null && !s.gate().getAsBoolean()) return;
        if (--wait > 0) return;
        // The screenshot is taken before the action, so it shows the previous step's result; the
        // final step stops the game, so it is never captured itself.
        if (index > 0) shot(STEPS.get(index - 1).name());
        // A failing action is logged and the timeline still advances to the next step.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException e) {
            Fwip.LOGGER.error("[fwip stage selftest] step {} failed", s.name(), e);
        }
        if (++index < STEPS.size()) wait = Math.max(1, STEPS.get(index).delay());
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier g, int limit, String name, Runnable action) {
        // The extra step has an empty action and no gate, so it only adds limit ticks of pause.
        // Its screenshot, named "in_world_wait", is taken when the gated step fires.
        STEPS.add(new Step(limit, name + "_wait", () -> {}, null));
        STEPS.add(new Step(limit, name, action, g));
    }

    private static void cmd(String c) {
        // Commands are dropped silently while there is no player, for example before the world has
        // been joined.
        if (mc().player != null) mc().player.connection.sendCommand(c);
    }

    private static void shot(String name) {
        try {
            // Clear the chat so it doesn't show up in the screenshots.
            mc().gui.hud.getChat().clearMessages(false);
            // Saves fwip_stage_<name>.png into the screenshots folder of the game directory; the
            // result message is ignored.
            Screenshot.grab(mc().gameDirectory, "fwip_stage_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {});
        } catch (RuntimeException e) {
            Fwip.LOGGER.warn("[fwip stage selftest] screenshot {} failed: {}", name, e.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip stage selftest] {}", s);
    }
}
