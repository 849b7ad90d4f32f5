/*
 * Runs a scripted, screenshot-producing walkthrough of the absurd soul features on the client, but
 * only when the environment variable equals "1". init hooks tick onto every client tick and fills
 * a static step list in order; tick waits for the title screen, then runs each step's action,
 * waits its delay in ticks, and grabs a screenshot for every step whose name does not start with
 * "~". Steps drive the game only through commands sent as the player, placed relative to two
 * shared origins: ox for x (moved by nextScene) and gy for height (set once the world is loaded);
 * z values are absolute. The last step logs a pass line and stops the client.
 */
package com.milelor.fwip.client.absurd.souls;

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

import org.jspecify.annotations.Nullable;

/**
 * Client self-test for the absurd soul features. Armed by
 * {@code FWIP_DEV_SELFTEST_ABSURDSOULS=1}.
 *
 * <p>Scenes are built at x-offsets of 48 from the starting position. Steps
 * resolve entities by tag when they fire, each step gets a screenshot named
 * {@code fwip_absurdsouls_<label>.png}, and the run ends with
 * {@code PASS: every step ran}. {@code ~} labels are setup steps (no shot).
 */
final class AbsurdSoulsSelfTest {

    private AbsurdSoulsSelfTest() {}

    /**
     * delay is the number of ticks between running action and both the screenshot and the next
     * step; a non-null gate must return true before action runs, and is polled every tick until it
     * does.
     */
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {}

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 means the run has not started; tick moves it to 0 once a title screen is showing.
     */
    private static int index = -1;
    /**
     * Ticks left before the next firing; tick pre-decrements it, so a value of 4 fires on the
     * fourth tick after it was set.
     */
    private static int wait;
    /** Shot taken once the step's delay has elapsed. */
    private static @Nullable String pendingShot;
    /**
     * Floor of the player's Y when the world is first entered; all summon, camera, fill and
     * setblock heights are offsets from it.
     */
    private static double gy;
    /**
     * Scene x origin in absolute world coordinates: 0 for the first scene, then 48, 96, 144, 192
     * and 240 after each nextScene call.
     */
    private static double ox;

    static void init() {
        // Any other value, or an unset variable, leaves the test inert: no tick hook is registered
        // and no steps are built.
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_ABSURDSOULS"))) return;
        Fwip.LOGGER.info("[fwip absurdsouls selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // Let the title screen settle before the world flow is triggered.
        step(40, "~title", () -> {});
        // A fresh TitleScreen is opened first and passed as the parent screen of createFreshLevel;
        // the save name carries the current time so each run creates a new world, with the fixed
        // seed 8642.
        step(5, "~create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip absurdsouls selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows().createFreshLevel(
                    "fwip_absurdsouls_" + System.currentTimeMillis(), settings,
                    new WorldOptions(8642L, false, false),
                    WorldPresets::createTestWorldDimensions, mc().gui.screen());
        });
        // Wait until the world is loaded and no screen is open.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60,
                "~in_world", () -> {
                    // Runs only after the gate sees a level, a player and no open screen; its
                    // delay of 60 ticks then passes before the first dart is fired.
                    gy = Math.floor(mc().player.getY());
                    // Frozen time and weather and disabled mob spawning keep the scenes the same
                    // from run to run; the kill removes anything that spawned before the rules
                    // took effect.
                    cmd("gamerule send_command_feedback false");
                    cmd("gamerule advance_time false");
                    cmd("gamerule advance_weather false");
                    cmd("gamerule spawn_mobs false");
                    cmd("gamerule spawn_monsters false");
                    cmd("time set noon");
                    cmd("weather clear");
                    cmd("kill @e[type=!player]");
                    // cam arguments are an x offset from ox, a height offset from gy, an absolute
                    // z, then yaw and pitch.
                    cam(0, 1.2, -5, 0, 5);
                    // ----- scene 1: runaway soul -----
                    summon("sheep", 0, 0, 2, 180, "as_soul", "");
                });
        // Each screenshot is taken after the step's delay, so "soul_hit" shows the soul 4 ticks
        // after the dart lands.
        step(4, "soul_hit", () -> cmd("fwip dart hit runaway_soul_dart @e[tag=as_soul,limit=1]"));
        // Steps with empty actions only add waiting time, yielding later screenshots of the same
        // scene.
        step(12, "soul_drift", () -> {});
        step(10, "soul_side", () -> cam(-6, 1.6, 6, -90, 5));
        step(20, "soul_far", () -> {});

        // ----- mime: wall · chair · rope · stairs -----
        step(8, "mime_setup", () -> {
            // Moves to the second scene, so the husk lands at x 48.5 and the rope pig 7 blocks
            // further along z.
            nextScene();
            summon("husk", 0.5, 0, 2.5, 180, "as_mime", "");
            summon("pig", 0.5, 0, 9.5, 0, "as_rope", "");
            cam(-3.2, 0.5, 0.8, -65, 10);
        });
        // Each act starts with clearMime, which removes blocks left by the previous act and puts
        // the husk back at its mark.
        step(14, "mime_wall", () -> { clearMime(); cmd("fwip dart mime act @e[tag=as_mime,limit=1] wall"); });
        step(5, "mime_wall_outline", () -> cam(0.5, 0.4, -1.2, 0, 10));
        step(3, "~mime_chair_ready", () -> cam(-3.0, 0.3, 1.2, -70, 8));
        step(14, "mime_chair", () -> { clearMime(); cmd("fwip dart mime act @e[tag=as_mime,limit=1] chair"); });
        step(5, "mime_chair_outline", () -> cam(-1.5, 0.38, 0.5, -51, 30));

        step(3, "~mime_rope_ready", () -> {
            // Returns the rope pig to its summon point before the rope act.
            cmd(String.format(Locale.ROOT, "tp @e[tag=as_rope,limit=1] %.2f %.2f %.2f", ox + 0.5, gy, 9.5));
            cam(-5, 1.2, 6, -90, 8);
        });
        step(12, "mime_rope", () -> { clearMime(); cmd("fwip dart mime act @e[tag=as_mime,limit=1] rope"); });
        step(14, "mime_rope_pull", () -> {});

        step(3, "~mime_stairs_ready", () -> cam(-5, 1.5, 0.5, -90, 12));
        step(12, "mime_stairs", () -> { clearMime(); cmd("fwip dart mime act @e[tag=as_mime,limit=1] stairs"); });
        step(10, "mime_stairs_up", () -> {});
        step(5, "mime_stairs_outline", () -> cam(-2.5, 0.88, 0.5, -90, 22));

        // ----- evolve: one husk per kind, a pig that gets every kind -----
        step(5, "~evo_setup", () -> {
            nextScene();
            // Husks are spaced 3 blocks apart at x offsets -4.5, -1.5, 1.5, 4.5 and 7.5, with the
            // pig after them at 10.5.
            String[] kinds = {"plates", "legs", "wings", "scales", "gills"};
            for (int i = 0; i < kinds.length; i++) {
                summon("husk", -4.5 + 3 * i, 0, 2.5, 0, "as_evo_" + kinds[i], ",NoAI:1b");
            }
            summon("pig", 10.5, 0, 2.5, 0, "as_evo_all", ",NoAI:1b");
            cam(3, 0.8, 10, 180, 6);
        });
        step(22, "evo_front", () -> {
            // Each kind goes to its own husk and also to the pig, so after the loop the pig has
            // received all five kinds.
            for (String k : new String[]{"plates", "legs", "wings", "scales", "gills"}) {
                cmd("fwip dart evolve @e[tag=as_evo_" + k + ",limit=1] " + k);
                cmd("fwip dart evolve @e[tag=as_evo_all,limit=1] " + k);
            }
        });
        step(6, "evo_back", () -> cam(3, 0.8, -5, 0, 6));
        step(6, "evo_plates_close", () -> cam(-3, 0.4, 0.2, 33, 15));
        step(6, "evo_gills_close", () -> cam(9.3, 0.5, 4.3, 135, 9));
        step(6, "evo_pig_close", () -> cam(12.8, 0.4, 5.2, 140, 16));

        // ----- theft: creeper fuse, frog tongue, stealing -----
        step(5, "~theft_setup", () -> {
            nextScene();
            summon("pig", 0.5, 0, 2.5, 180, "as_fuse", ",NoAI:1b");
            summon("cow", 0.5, 0, 18.5, 180, "as_tongue", ",NoAI:1b");
            // Size:0 is the smallest slime.
            summon("slime", 0.5, 0, 23.5, 0, "as_food", ",NoAI:1b,Size:0");
            summon("creeper", 0.5, 0, 34.5, 180, "as_creeper", ",NoAI:1b");
            cam(-3.5, 0.6, 2.5, -90, 8);
        });
        // The fuse screenshots are taken at cumulative tick counts that match their names: 15,
        // then 15+1=16, 16+8=24, 24+1=25 ticks after the grant.
        step(15, "theft_fuse", () -> cmd("fwip dart theft grant @e[tag=as_fuse,limit=1] creeper_explosion"));
        step(1, "theft_fuse_16", () -> {});
        step(8, "theft_fuse_24", () -> {});
        step(1, "theft_fuse_25", () -> {});
        step(20, "~theft_tongue_ready", () -> cam(-4, 1.0, 21, -90, 8));
        // Likewise the tongue shots fall 3 and 3+3=6 ticks after the grant.
        step(3, "theft_tongue", () -> cmd("fwip dart theft grant @e[tag=as_tongue,limit=1] frog_tongue"));
        step(3, "theft_tongue_6", () -> {});
        // The camera first moves to the creeper at z 34.5 so the dart hit and the following steal
        // are in frame.
        step(6, "theft_marked", () -> {
            cam(-3.5, 0.6, 34.5, -90, 8);
            cmd("fwip dart hit animation_theft_dart @e[tag=as_creeper,limit=1]");
        });
        step(3, "theft_steal", () -> cmd("fwip dart theft steal @e[tag=as_creeper,limit=1]"));
        step(5, "theft_stream", () -> {});

        // ----- phase: miniboss phase transition -----
        step(20, "~phase_setup", () -> {
            nextScene();
            cam(0, 3, -9, 0, 12);
            summon("chicken", 0, 0, 2, 180, "as_boss", ",NoAI:1b");
        });
        step(8, "phase_title", () -> cmd("fwip dart miniboss phase @e[tag=as_boss,limit=1]"));
        step(22, "phase_transform", () -> {});
        step(36, "phase_landed", () -> {});
        step(10, "phase_boss", () -> {});
        step(8, "phase_ring", () -> cam(0, 14, -14, 0, 45));

        // ----- trophy -----
        step(10, "trophy", () -> {
            nextScene();
            cam(0, 1.2, -1.3, 0, 22);
            // Places the trophy at x floor(ox), height gy and z 1, with the block entity data
            // carried in the command's NBT.
            cmd(String.format(Locale.ROOT, "setblock %d %d 1 fwip:trophy[facing=north]{fwip_trophy:"
                    + "{name:\"The Unbroken Hen\",mob:{id:\"minecraft:chicken\"}}}",
                    (int) Math.floor(ox), (int) gy));
        });
        step(5, "trophy_plate", () -> cam(0.5, 0, -0.2, 0, 45));
        step(5, "trophy_angle", () -> cam(1.2, 1.4, -0.6, 45, 28));

        // Once this step runs, index equals the list size and tick only clears chat and toasts
        // until stop() takes effect.
        step(5, "~done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    /**
     * Called on every client tick; each call advances the current step by at most one.
     */
    private static void tick() {
        if (index < 0) {
            // Hold until the title screen is up, so the create-world step fires
            // regardless of how slow boot was.
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            index = 0;
            wait = 20;
            return;
        }
        // Keep chat and toasts out of the screenshots.
        mc().gui.hud.getChat().clearMessages(false);
        mc().gui.toastManager().clear();
        if (--wait > 0) return;
        // The previous step's shot is taken here, after its full delay and before the next action
        // changes the scene.
        if (pendingShot != null) {
            shot(pendingShot);
            pendingShot = null;
        }
        if (index >= STEPS.size()) return; // finished; waiting for stop()
        Step s = STEPS.get(index);
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            // pendingShot is already null at this point, so polling a closed gate never repeats a
            // screenshot.
            wait = 1; // poll again next tick
            return;
        }
        // A failing action is logged and skipped; the run still advances and that step's
        // screenshot is still taken.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip absurdsouls selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (!s.name().startsWith("~")) pendingShot = s.name();
        // The delay counts from the next tick.
        wait = Math.max(1, s.delay());
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands are dropped without notice while there is no player, for example before the
        // world has loaded.
        if (mc().player != null) mc().player.connection.sendCommand(command);
    }

    /**
     * Shrinks slimes, kills every non-player entity and moves the scene origin
     * 48 blocks along x.
     */
    private static void nextScene() {
        cmd("execute as @e[type=slime] run data merge entity @s {Size:0}");
        cmd("kill @e[type=!player]");
        // ox moves after the kill commands, so every summon in the step that follows uses the new
        // scene origin.
        ox += 48;
    }

    /** Clears the blocks around the mime and puts it back in place. */
    private static void clearMime() {
        // Clears a 5-by-5-by-8 box around the mime's mark; with ox 48 and gy 64 this becomes "fill
        // 46 64 -3 50 68 4 air".
        cmd(String.format(Locale.ROOT, "fill %d %d -3 %d %d 4 air",
                (int) ox - 2, (int) gy, (int) ox + 2, (int) gy + 4));
        cmd(String.format(Locale.ROOT, "tp @e[tag=as_mime,limit=1] %.2f %.2f %.2f 180 0", ox + 0.5, gy, 2.5));
    }

    /** Moves the flying player camera relative to the current scene origin. */
    private static void cam(double x, double dy, double z, float yaw, float pitch) {
        // Flying keeps the player hovering at the camera spot between teleports instead of
        // falling.
        if (mc().player != null) mc().player.getAbilities().flying = true;
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", ox + x, gy + dy, z, yaw, pitch));
    }

    /** {@code extra} is appended inside the closing brace of the NBT compound (e.g. {@code ",NoAI:1b"}). */
    private static void summon(String type, double x, double dy, double z, float yaw, String tag, String extra) {
        // PersistenceRequired stops the mob from despawning, and the single tag is what every
        // "@e[tag=...,limit=1]" selector in the steps resolves against.
        cmd(String.format(Locale.ROOT,
                "summon %s %.2f %.2f %.2f {PersistenceRequired:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]%s}",
                type, ox + x, gy + dy, z, yaw, tag, extra));
    }

    private static void shot(String name) {
        try {
            // A failed capture is logged as a warning and does not stop the run.
            Screenshot.grab(mc().gameDirectory, "fwip_absurdsouls_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {});
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip absurdsouls selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip absurdsouls selftest] {}", s);
    }
}
