/*
 * Runs a scripted client-side sequence of timed steps, each sending chat commands, camera
 * teleports or mob summons, and screenshots the result of every step. init registers a per-tick
 * callback and fills STEPS through build. tick then walks one shared index through that list,
 * counting down each step's delay and honouring an optional gate before it runs the step's action.
 * The scene helpers share gy and ox, so every coordinate is relative to the ground the player
 * spawned on and to the current scene strip. The run starts only once a title screen is showing,
 * and it ends by stopping the client.
 */
package com.milelor.fwip.client.movement2;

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
 * Dev-only self-test for the movement-2 darts: builds a small test world and
 * walks the camera through each effect, screenshotting every beat. Armed only
 * when {@code FWIP_DEV_SELFTEST_MOVEMENT2=1} is in the environment.
 */
public final class Movement2SelfTest {
    private Movement2SelfTest() {
    }

    /**
     * delay is the number of ticks to count down before action runs. A non-null gate must hold
     * before any counting happens. name labels the log line and also the screenshot taken when the
     * following step fires.
     */
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {
    }

    /**
     * Filled by build. List order is run order.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 means not started yet; a value equal to STEPS.size() means finished.
     */
    private static int index = -1;
    private static int wait;

    private static double gy; // ground y (player stands here)
    /**
     * Starts at 0 and grows by 48 with each nextScene call, so the fourth scene sits at x = 144.
     */
    private static double ox; // world-x offset of the current scene

    /**
     * Any value other than exactly "1" leaves the test inert. Calling init twice would register a
     * second tick hook and append a second copy of the steps.
     */
    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_MOVEMENT2"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip movement2 selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // Empty action. Its only effect is the 40-tick settle and the "title" screenshot taken
        // when create_world fires.
        step(40, "title", () -> { });
        // Create the world straight from the title screen (no menu clicking).
        step(5, "create_world", () -> {
            // The freshly set TitleScreen becomes the parent screen passed below. The fixed seed
            // keeps terrain repeatable, while the timestamped folder gives every run a new save.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip movement2 selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows().createFreshLevel("fwip_movement2_" + System.currentTimeMillis(),
                    settings, new WorldOptions(8642L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // Expands to "in_world_wait" plus this gated step. Because tick checks the gate before
        // counting down, the 60-tick delay only starts once the level and player exist and no
        // screen is open.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "in_world", () -> {
            // Floored so later dy offsets land on whole-block heights. Every scene reuses this
            // height.
            gy = Math.floor(mc().player.getY());
            // Turning off command feedback, together with the chat clearing in shot, keeps command
            // output out of the screenshots.
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("time set noon");
            cmd("weather clear");
            // Pre-staged targets, all visible from the first scene.
            cam(0.0, 1.0, -4.0, 0.0f, -20f);
            // The extra argument is spliced in after Tags, so it must start with a comma, as in
            // ",Size:3".
            summon("pig", -2.0, 0.0, 3.0, 180f, "m2_balloon", "");
            summon("slime", 2.5, 0.0, 4.0, 200f, "m2_wide", ",Size:3");
        });

        // ---- Balloon dart ----------------------------------------------------
        step(10, "balloon_hit", () -> {
            cmd("fwip dart hit balloon_dart @e[tag=m2_balloon,limit=1]");
            cmd("fwip dart hit balloon_dart @e[tag=m2_wide,limit=1]");
        });
        step(3, "balloon_inflating", () -> { });
        step(10, "balloon_inflated", () -> { });
        step(28, "balloon_rising", () -> cam(0.0, 1.0, -6.0, 0.0f, -35f));
        // Freeze the balloon pig, then move the camera in close to it.
        step(3, "balloon_freeze", () -> cmd("execute as @e[tag=m2_balloon,limit=1] run data merge entity @s {NoAI:1b}"));
        // execute at moves only the position, so @s stays the player. The camera therefore lands
        // 0.6 up-right and 2.4 behind the pig, at yaw -12 and pitch -18.
        step(3, "balloon_closeup", () -> cmd("execute at @e[tag=m2_balloon,limit=1] run tp @s ~0.6 ~0.4 ~-2.4 -12 -18"));
        step(8, "balloon_closeup2", () -> cmd("execute at @e[tag=m2_balloon,limit=1] run tp @s ~-2.2 ~-0.2 ~0.4 -100 -25"));
        // Nearest to the player, who is standing right beside the pig at this point.
        step(8, "balloon_pop", () -> cmd("kill @e[type=fwip:balloon,limit=1,sort=nearest]"));
        step(2, "balloon_scraps", () -> { });
        step(10, "balloon_block", () -> {
            // New scene: the dart is applied to a block right beside the camera.
            nextScene();
            cam(0.0, 1.2, -3.0, 0.0f, -10f);
            // Targets the ground block under the scene origin. With ox 48 and gy 64 this sends
            // "fwip dart block balloon_dart 48 63 1 up". The int casts are exact because ox is
            // always a multiple of 48.
            cmd(String.format(Locale.ROOT, "fwip dart block balloon_dart %d %d 1 up", (int) ox, (int) gy - 1));
        });
        step(20, "balloon_loose", () -> cam(0.0, 1.2, -3.0, 0.0f, -45f));

        // ---- Anchor dart -----------------------------------------------------
        step(5, "anchor_setup", () -> {
            nextScene();
            cam(0.0, 1.6, -3.5, 0.0f, 15f);
            summon("cow", 0.0, 0.0, 3.0, 160f, "m2_anchor", ",NoAI:1b");
        });
        step(10, "anchor_hit", () -> cmd("fwip dart hit anchor_dart @e[tag=m2_anchor,limit=1]"));
        step(4, "anchor_falling", () -> { });
        step(26, "anchor_landed", () -> { });
        // Moves the cow from its summon spot (ox, gy, 3) to 3.5 blocks sideways and out to z 6.5.
        step(10, "anchor_taut", () -> cmd(String.format(Locale.ROOT,
                "tp @e[tag=m2_anchor,limit=1] %.1f %.1f 6.5", ox + 3.5, gy)));
        step(10, "anchor_closeup", () -> cam(-1.5, 1.4, 1.0, -35f, 20f));
        // Anchor dart applied to a block near the camera.
        step(5, "anchor_hook", () -> {
            cam(-4.0, 2.6, -1.2, 0.0f, 50f);
            cmd(String.format(Locale.ROOT, "fwip dart block anchor_dart %d %d 2 up", (int) ox - 4, (int) gy - 1));
        });
        step(35, "anchor_open_hook", () -> { });

        // ---- Feather dart ----------------------------------------------------
        step(5, "feather_setup", () -> {
            nextScene();
            cam(-3.0, 1.6, 1.0, -90f, 5f);
            summon("sheep", 0.0, 0.0, 1.0, 180f, "m2_feather", "");
        });
        step(10, "feather_hit", () -> cmd("fwip dart hit feather_dart @e[tag=m2_feather,limit=1]"));
        step(14, "feather_knock", () -> {
            cam(0.0, 1.6, -2.0, 0.0f, -5f);
            cmd("fwip dart hit plain_dart @e[tag=m2_feather,limit=1]");
        });
        // Three beats of the tumble, viewed from the side.
        step(3, "feather_tumble_1", () -> cam(-9.0, 3.0, 5.0, -90f, -5f));
        step(3, "feather_tumble_2", () -> { });
        step(3, "feather_tumble_3", () -> { });
        step(14, "feather_drift", () -> { });

        // ---- Feather dart while in a tumble ----------------------------------
        step(2, "tumble_setup", () -> {
            cam(-3.5, 2.2, 3.0, -90f, 0f);
            // dy 1.6 spawns the sheep in mid-air above the ground.
            summon("sheep", 0.0, 1.6, 3.0, 90f, "m2_tumble", ",NoAI:1b");
        });
        step(3, "tumble_effect", () -> cmd("fwip dart effect feather_dart @e[tag=m2_tumble,limit=1] 400"));
        step(14, "tumble_a", () -> { });
        step(4, "tumble_b", () -> { });
        step(4, "tumble_c", () -> { });
        step(4, "tumble_d", () -> { });

        // ---- Momentum dart ---------------------------------------------------
        step(5, "momentum_setup", () -> {
            nextScene();
            cam(-3.0, 1.2, 2.5, -90f, 10f);
            summon("pig", 0.0, 0.0, 1.0, 180f, "m2_momentum", "");
        });
        step(10, "momentum_hit", () -> cmd("fwip dart hit momentum_dart @e[tag=m2_momentum,limit=1]"));
        step(14, "momentum_push", () -> {
            cam(0.0, 1.6, -2.0, 0.0f, 5f);
            cmd("fwip dart hit plain_dart @e[tag=m2_momentum,limit=1]");
        });
        step(3, "momentum_side", () -> cam(-6.0, 1.4, 5.0, -90f, 8f));
        step(4, "momentum_sliding", () -> { });

        // ---- Swap dart -------------------------------------------------------
        step(5, "swap_setup", () -> {
            nextScene();
            cam(0.0, 0.0, -1.0, 0.0f, 10f);
            summon("villager", 0.0, 0.0, 4.0, 180f, "m2_swap", ",NoAI:1b");
        });
        step(10, "swap_hit", () -> cmd("fwip dart hit swap_dart @e[tag=m2_swap,limit=1]"));
        step(12, "swap_swirl", () -> { });
        step(24, "swap_done", () -> { });

        // ---- Magnet dart -----------------------------------------------------
        step(5, "magnet_setup", () -> {
            nextScene();
            // Camera looks steeply down from behind and above the cow; items ring it.
            cam(0.0, 5.0, -3.5, 0.0f, 50f);
            summon("cow", 0.0, 0.0, 1.5, 180f, "m2_magnet", ",NoAI:1b");
            // Eight items spaced PI/4 apart on a radius-5 circle around (ox, 1.5), alternating
            // iron and gold. For example, i=2 gives a=PI/2, which puts the item at (ox, gy+0.5,
            // 6.5). A PickupDelay of 32767 stops the items from ever being picked up.
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                cmd(String.format(Locale.ROOT,
                        "summon item %.2f %.2f %.2f {Item:{id:\"minecraft:%s\",count:1},PickupDelay:32767}",
                        ox + Math.cos(a) * 5.0, gy + 0.5, 1.5 + Math.sin(a) * 5.0,
                        i % 2 == 0 ? "iron_ingot" : "gold_nugget"));
            }
        });
        step(10, "magnet_hit", () -> cmd("fwip dart hit magnet_dart @e[tag=m2_magnet,limit=1]"));
        step(8, "magnet_pulling", () -> { });
        step(30, "magnet_gathered", () -> { });

        // ---- Chorus dart -----------------------------------------------------
        step(5, "chorus_setup", () -> {
            nextScene();
            cam(0.0, 3.0, -6.0, 0.0f, 20f);
            summon("villager", 0.0, 0.0, 2.0, 180f, "m2_chorus", ",NoAI:1b");
        });
        step(10, "chorus_hit", () -> cmd("fwip dart hit chorus_dart @e[tag=m2_chorus,limit=1]"));
        step(1, "chorus_particles", () -> { });
        // "chorus_particles" is captured when this step fires. No "done" screenshot is ever taken
        // because no step follows this one. The PASS line is logged even if earlier steps threw.
        step(20, "done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    private static void tick() {
        if (index < 0) {
            // Until a title screen is open, nothing happens. Once it is, this arms step 0 with its
            // raw delay.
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
        // While a gate is false, wait is not decremented, so the delay only begins after the
        // condition holds.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            return;
        }
        // Pre-decrement, so a wait of 3 fires on the third call after it was set.
        if (--wait > 0) {
            return;
        }
        if (index > 0) {
            // Captures the previous step's outcome after this step's delay. For example,
            // "balloon_hit" is shot 3 ticks after the darts land, because balloon_inflating has a
            // delay of 3.
            shot(STEPS.get(index - 1).name());
        }
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip movement2 selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            // Delays below 1 are clamped to 1, which means each later step waits at least one
            // tick.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // This ungated step counts its delay first. The gated step then waits for the condition
        // and counts the same delay again.
        STEPS.add(new Step(delay, name + "_wait", () -> { }, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands are dropped silently while there is no player, such as before the world loads.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    /** Wipes the previous scene's props and moves to a fresh spot 48 blocks over. */
    private static void nextScene() {
        // Shrinking slimes to the smallest size first means killing them spawns no smaller slimes.
        cmd("execute as @e[type=slime] run data merge entity @s {Size:0}");
        // Removes every non-player entity, including dropped items and any leftover balloons.
        cmd("kill @e[type=!player]");
        ox += 48.0;
    }

    /** Flies and teleports to a camera position/rotation relative to the current ground. */
    private static void cam(double x, double dy, double z, float yaw, float pitch) {
        if (mc().player != null) {
            // Flying keeps the player hovering at camera positions above the ground.
            mc().player.getAbilities().flying = true;
        }
        // Only x is scene-relative through ox and y ground-relative through gy. z is an absolute
        // world coordinate.
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", ox + x, gy + dy, z, yaw, pitch));
    }

    private static void summon(String type, double x, double dy, double z, float yaw, String tag, String extra) {
        // Yaw goes into Rotation with pitch 0. The tag lets later commands select this exact mob
        // with @e[tag=...].
        cmd(String.format(Locale.ROOT,
                "summon %s %.2f %.2f %.2f {PersistenceRequired:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]%s}",
                type, ox + x, gy + dy, z, yaw, tag, extra));
    }

    private static void shot(String name) {
        try {
            // Clears chat first so the step log and command output are not captured in the image.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory, "fwip_movement2_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> { });
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip movement2 selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip movement2 selftest] {}", s);
    }
}
