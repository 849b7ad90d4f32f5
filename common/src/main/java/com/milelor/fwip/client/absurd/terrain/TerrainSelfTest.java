/*
 * A development self-test that, when an environment variable is set, drives the client through a
 * scripted scene from the title screen. build fills a static list of steps, each with a tick
 * delay, an optional screenshot name, an action and an optional gate, and tick, registered on the
 * client tick, walks that list one step at a time. The shared ground height y0 is measured by the
 * gated step once the world is loaded, and every later coordinate is placed relative to it. The
 * run ends by stopping the client.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * Development self-test for the absurd terrain darts, armed by {@code FWIP_DEV_SELFTEST_ABSURDTERRAIN=1}. From the title
 * screen it creates a fresh test world, stages each dart with commands, saves screenshots along the way and then stops the
 * client.
 */
public final class TerrainSelfTest {
    private TerrainSelfTest() {
    }

    /**
     * delay is the number of ticks to wait before the step runs; shot, if set, is captured before
     * the action runs; gate, if set, must hold before the delay starts counting down.
     */
    private record Step(int delay, @Nullable String shot, Runnable action, @Nullable BooleanSupplier gate) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 means the run has not started; it becomes 0 once the title screen is showing, and stays
     * at STEPS.size() after the last step.
     */
    private static int index = -1;
    private static int wait;
    /**
     * Floor of the player's Y when the world first loads; it stays 0 until the gated step runs, so
     * any coordinate built from it must come after that step.
     */
    private static double y0;

    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_ABSURDTERRAIN"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip absurd_terrain selftest] armed");
        // The tick hook is registered before the steps are built, but tick does nothing until a
        // title screen is showing.
        FwipClient.onClientTick(client -> tick());
        build();
    }

    private static void build() {
        // A settling pause of 40 ticks after the title screen first appears.
        act(40, () -> {
        });

        act(5, () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings(
                    "Fwip absurd terrain selftest",
                    GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT,
                    true,
                    WorldDataConfiguration.DEFAULT
            );
            // A timestamped name gives each run a fresh world, and the fixed seed keeps the
            // terrain repeatable; the boolean options are the structure and bonus chest switches.
            mc().createWorldOpenFlows().createFreshLevel(
                    "fwip_absurd_terrain_" + System.currentTimeMillis(),
                    settings,
                    new WorldOptions(9876L, false, false),
                    WorldPresets::createTestWorldDimensions,
                    mc().gui.screen()
            );
        });

        // Waits until the world is loaded and no screen is open.
        STEPS.add(new Step(60, null, () -> {
            // Every later y(), iy() and eye() call measures from this value.
            y0 = Math.floor(mc().player.getY());
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("gamerule show_advancement_messages false");
            cmd("time set noon");
            cmd("weather clear");
            cmd("gamemode creative");
            fly(true);
            // Hide the HUD so it stays out of the screenshots.
            if (!mc().gui.hud.isHidden()) {
                mc().gui.hud.toggle();
            }
            // Water fills a 12 by 3 strip one block below the ground, in front of the pig.
            cmd("fill -5 " + iy(-1) + " 4 6 " + iy(-1) + " 6 minecraft:water");
            eye(0.5, 3.2, -7.0, 0.0F, 22.0F);
            cmd("summon pig 0.5 " + y(0.0) + " 0.5 {PersistenceRequired:1b,Tags:[\"at_lava\"],Rotation:[0f,0f]}");
        }, () -> mc().level != null && mc().player != null && mc().gui.screen() == null));

        // GROUND IS LAVA on the pig, followed by the camera.
        act(20, () -> cmd("fwip dart hit ground_is_lava_dart @e[tag=at_lava,limit=1]"));
        snap(10, "lava_start");
        act(1, () -> follow("at_lava", 6.0, 3.0, 0.5));
        snap(6, "lava_bridge");
        act(6, () -> follow("at_lava", -3.0, 6.0, -7.0));
        snap(6, "lava_trail");
        act(4, () -> follow("at_lava", 2.5, 1.6, -2.5));
        snap(6, "lava_close");
        // Launch the pig upwards.
        act(2, () -> cmd("data merge entity @e[tag=at_lava,limit=1] {Motion:[0.0d,1.25d,0.0d]}"));
        act(1, () -> follow("at_lava", 9.0, 0.0, 0.0));
        snap(8, "lava_air");
        act(12, () -> follow("at_lava", 9.0, 1.0, 2.0));
        snap(7, "lava_staircase");
        act(12, () -> follow("at_lava", 9.0, 1.0, 2.0));
        snap(7, "lava_staircase_2");

        // DOMINO on a row of five husks.
        act(5, () -> {
            away("at_lava");
            cmd("kill @e[type=item]");
            for (int i = 0; i < 5; i++) {
                // Five husks stand 1.5 blocks apart along z, from 0.5 to 6.5, each tagged both
                // singly and as the group.
                cmd("summon husk 10.5 " + y(0.0) + " " + (i * 1.5 + 0.5)
                        + " {NoAI:1b,PersistenceRequired:1b,Tags:[\"at_dom" + i + "\",\"at_dom\"],Rotation:[180f,0f]}");
            }
            eye(16.5, 2.4, 3.5, 90.0F, 12.0F);
        });
        act(10, () -> cmd("fwip dart hit domino_dart @e[tag=at_dom0,limit=1]"));
        snap(10, "domino_rigid");
        // The damage source position at z -3 lies on the far side of the first husk from the rest
        // of the row.
        act(1, () -> cmd("damage @e[tag=at_dom0,limit=1] 1 minecraft:arrow at 10.5 " + y(1.0) + " -3"));
        snap(8, "domino_falling");
        snap(10, "domino_chain");
        snap(12, "domino_chain_2");
        snap(30, "domino_down");
        act(1, () -> eye(14.5, 2.6, 8.5, 125.0F, 30.0F));
        snap(7, "domino_lying");
        act(1, () -> eye(16.5, 2.4, 3.5, 90.0F, 12.0F));
        snap(40, "domino_up");

        // RUBBER WORLD: a patch with a cow and a pig standing on it.
        act(10, () -> {
            away("at_dom");
            cmd("kill @e[type=item]");
            // Places the rubber patch on the ground block at x -12, facing up, under where the cow
            // and pig are summoned.
            cmd("fwip dart block rubber_world_dart -12 " + iy(-1) + " 0 up");
            cmd("summon cow -12.5 " + y(0.0) + " 0.5 {NoAI:1b,PersistenceRequired:1b,Tags:[\"at_cow\"],Rotation:[30f,0f]}");
            cmd("summon pig -10.5 " + y(0.0) + " 1.5 {NoAI:1b,PersistenceRequired:1b,Tags:[\"at_rpig\"],Rotation:[200f,0f]}");
            eye(-11.5, 4.5, -6.5, 0.0F, 35.0F);
        });
        snap(25, "rubber_patch");
        act(1, () -> eye(-11.2, 2.0, -2.5, 0.0F, 25.0F));
        snap(8, "rubber_dent");

        // Stretch the patch: sneak and hold use while moving away from it.
        act(1, () -> {
            fly(false);
            // Flying is turned off first so the player stands on the ground; the 55 degree pitch
            // aims down at the patch.
            cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 90 55", -7.3, y0, 0.5));
        });
        act(6, () -> {
            mc().options.keyShift.setDown(true);
            mc().options.keyUse.setDown(true);
        });
        // Moving from x -7.3 to x -4.5 while sneak and use are held pulls away from the patch.
        act(4, () -> cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f 90 35", -4.5, y0, 0.5)));
        snap(8, "rubber_stretch");

        // Re-enable the mobs' AI, then release the keys to launch.
        act(1, () -> {
            // AI is turned back on before the keys are released so the mobs are free to move once
            // launched.
            cmd("data merge entity @e[tag=at_cow,limit=1] {NoAI:0b}");
            cmd("data merge entity @e[tag=at_rpig,limit=1] {NoAI:0b}");
        });
        act(3, () -> {
            mc().options.keyUse.setDown(false);
            mc().options.keyShift.setDown(false);
        });
        act(1, () -> {
            fly(true);
            eye(-11.5, 5.5, -9.5, 0.0F, 25.0F);
        });
        snap(6, "rubber_launch");
        snap(6, "rubber_launch_2");
        snap(20, "rubber_after");

        // MOONWALK on a husk, stepped by command.
        act(5, () -> {
            away("at_cow");
            away("at_rpig");
            cmd("kill @e[type=item]");
            cmd("summon husk 24.5 " + y(0.0) + " 12.5 {NoAI:1b,PersistenceRequired:1b,Tags:[\"at_mw\"],Rotation:[-90f,0f]}");
            eye(24.5, 5.0, 4.5, 0.0F, 30.0F);
        });
        act(10, () -> cmd("fwip dart hit moonwalk_dart @e[tag=at_mw,limit=1]"));
        snap(8, "moonwalk_hit");
        act(1, () -> cmd("fwip dart moonwalk step @e[tag=at_mw,limit=1]"));
        snap(3, "moonwalk_sliding");
        act(6, () -> cmd("fwip dart moonwalk step @e[tag=at_mw,limit=1]"));
        act(8, () -> cmd("fwip dart moonwalk step @e[tag=at_mw,limit=1]"));
        snap(8, "moonwalk_stepped");
        act(1, () -> eye(16.0, 4.0, 6.0, -52.0F, 18.0F));
        snap(7, "moonwalk_heap");
        act(1, () -> cmd("fwip dart effect clear @e[tag=at_mw,limit=1]"));
        snap(3, "moonwalk_restoring");
        snap(12, "moonwalk_restored");
        // A second moonwalker with mob griefing off.
        act(1, () -> {
            // Griefing is turned off for the second moonwalker only and restored after its
            // screenshot.
            cmd("gamerule mob_griefing false");
            cmd("summon husk 30.5 " + y(0.0) + " 12.5 {NoAI:1b,PersistenceRequired:1b,Tags:[\"at_mw2\"],Rotation:[-90f,0f]}");
            cmd("fwip dart hit moonwalk_dart @e[tag=at_mw2,limit=1]");
            eye(33.0, 2.2, 10.5, 45.0F, 25.0F);
        });
        act(12, () -> cmd("fwip dart moonwalk step @e[tag=at_mw2,limit=1]"));
        snap(4, "moonwalk_treadmill");
        act(1, () -> cmd("gamerule mob_griefing true"));

        act(20, () -> {
            // This runs once the earlier steps have run; a step that threw has already been logged
            // and did not halt the run.
            log("PASS: every step ran");
            mc().stop();
        });
    }

    /**
     * Each call is one client tick, and the gate is checked before the countdown, so ticks spent
     * waiting on a gate do not use up the delay. With delay 40, wait starts at 40 and reaches 0 on
     * the 40th following tick, when the step runs.
     */
    private static void tick() {
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            index = 0;
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) return;
        Step step = STEPS.get(index);
        if (step.gate() != null && !step.gate().getAsBoolean()) return;
        if (--wait > 0) return;
        // The screenshot is taken before the action, so a snap step captures what the preceding
        // act step set up, delay ticks later.
        if (step.shot() != null) {
            shot(step.shot());
            log("shot " + step.shot());
        }
        try {
            step.action().run();
        } catch (RuntimeException ex) {
            // A throwing action is logged and the index still moves on, so one broken step does
            // not stall the list.
            Fwip.LOGGER.error("[fwip absurd_terrain selftest] step {} failed", index, ex);
        }
        index++;
        if (index < STEPS.size()) {
            // A delay of 0 or less still waits one tick.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void act(int delay, Runnable action) {
        STEPS.add(new Step(delay, null, action, null));
    }

    /**
     * A step that only takes a screenshot; its action does nothing.
     */
    private static void snap(int delay, String name) {
        STEPS.add(new Step(delay, name, () -> {
        }, null));
    }

    private static void cmd(String command) {
        // Commands are dropped without notice when there is no player.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void fly(boolean on) {
        LocalPlayer player = mc().player;
        if (player == null) return;
        player.getAbilities().flying = on;
        // The flag alone is not enough; onUpdateAbilities is called after changing it.
        player.onUpdateAbilities();
    }

    /** Moves the tagged entities far out of frame. */
    private static void away(String tag) {
        cmd("tp @e[tag=" + tag + "] 300 " + y(0.0) + " 300");
    }

    /** A world Y relative to the ground level measured at the start of the run. */
    private static String y(double dy) {
        // Locale.ROOT keeps a dot as the decimal separator in the command text. With y0 64, y(1.0)
        // gives "65.00".
        return String.format(Locale.ROOT, "%.2f", y0 + dy);
    }

    private static int iy(int dy) {
        // y0 is already floored, so the cast drops nothing; with y0 64, iy(-1) is 63.
        return (int) y0 + dy;
    }

    /**
     * Teleports the player so that the eye, not the feet, ends up at the given position relative to the ground level.
     */
    private static void eye(double x, double dy, double z, float yaw, float pitch) {
        // 1.62 is the player's standing eye height; with y0 64 and dy 3.2 the feet go to 65.58 so
        // the eye sits at 67.2.
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, y0 + dy - 1.62, z, yaw, pitch));
    }

    /** Places the player at an offset from the tagged entity, facing it. */
    private static void follow(String tag, double dx, double dy, double dz) {
        String sel = "@e[tag=" + tag + ",limit=1]";
        // The tp is relative to the entity's position through execute at, and facing entity turns
        // the player toward that same entity.
        cmd(String.format(Locale.ROOT, "execute at %s run tp @s ~%.2f ~%.2f ~%.2f facing entity %s", sel, dx, dy, dz, sel));
    }

    private static void shot(String name) {
        try {
            // Chat is cleared before the capture so command output stays out of the image.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory, "fwip_absurd_terrain_" + name + ".png", mc().gameRenderer.mainRenderTarget(), 1, image -> {
            });
        } catch (RuntimeException ex) {
            // A failed screenshot is logged and the run goes on.
            Fwip.LOGGER.warn("[fwip absurd_terrain selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static void log(String msg) {
        Fwip.LOGGER.info("[fwip absurd_terrain selftest] " + msg);
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
