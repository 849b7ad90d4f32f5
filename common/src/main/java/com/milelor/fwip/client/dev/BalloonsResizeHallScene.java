/*
 * Runs a scripted, screenshot-driven scene inside the development client. init registers tick on
 * each client tick and fills the static STEPS list through step and gate. tick waits for the title
 * screen, then walks STEPS one at a time: it counts down each step's delay, takes a screenshot of
 * the previous step's result, and runs the action. Actions mostly send chat commands through the
 * local player, so they do nothing until a world is joined, and they place things relative to the
 * ground height gy captured on joining. Readings of cow height and pig hitboxes run on the
 * integrated server thread through onServer.
 */
package com.milelor.fwip.client.dev;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.absurd.possessed.PossessedClientSetup;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * Drives the development client through a scripted scene: balloons on a cow, resized pigs and a
 * possessed hall, taking a screenshot after each step. Armed only by {@code FWIP_DEV_SCENE_65=1}.
 */
public final class BalloonsResizeHallScene {

    private BalloonsResizeHallScene() {}

    /**
     * delay is the number of client ticks tick counts down before running action. A non-null gate
     * must return true before that countdown even starts.
     */
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {}
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * A value of -1 means the scene has not started; a value equal to STEPS.size() means it has
     * finished and tick does nothing.
     */
    private static int index = -1;
    private static int wait;
    /**
     * Counts the ticks a gate has held the current step. It is reset only when a step runs.
     */
    private static int gateWaited;
    /**
     * Stays 0 until the in_world action sets it. Every later position passed to summon, look,
     * eyeAt and the hall fills is offset from it.
     */
    private static int gy; // ground level of the test field

    public static void init() {
        // Without the variable, no tick callback is registered, so the scene never runs.
        if (!"1".equals(System.getenv("FWIP_DEV_SCENE_65"))) return;
        Fwip.LOGGER.info("[fwip 6.5 scene] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // Does nothing itself. The first countdown of 40 ticks starts only once the title screen
        // is shown, and the "title" screenshot is taken 5 ticks later, just before create_world
        // runs.
        step(40, "title", () -> {});
        step(5, "create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip 6.5 scene", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            // The millisecond suffix gives each run a new save folder, while the fixed seed keeps
            // the terrain the same between runs.
            mc().createWorldOpenFlows().createFreshLevel("fwip_65_" + System.currentTimeMillis(),
                    settings, new WorldOptions(6565L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // Expands into an empty "in_world_gate" step followed by this gated step. Its countdown of
        // 60 ticks starts only once a level and player exist and no screen is open, or after 600
        // ticks of waiting.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60,
                "in_world", () -> {
                    // Taken from the player's spawn height, so the cow, pigs and hall all sit on
                    // the same reference ground.
                    gy = (int) Math.floor(mc().player.getY());
                    cmd("gamerule send_command_feedback false");
                    cmd("gamerule advance_time false");
                    cmd("gamerule spawn_mobs false");
                    cmd("time set noon");
                    cmd("weather clear");
                    // The tag lets the later dart, freeze, teleport and logCow selectors find this
                    // one cow at (0, gy, 8).
                    summon("cow", 0, 0, 8, "balloon_cow", "");
                    look(0, 1.2, 0, 0, 1.5, 8);
                });

        // Four balloon darts at the cow.
        step(10, "balloon_1", () -> cmd("fwip dart hit balloon_dart @e[tag=balloon_cow,limit=1]"));
        step(14, "balloon_2", () -> cmd("fwip dart hit balloon_dart @e[tag=balloon_cow,limit=1]"));
        step(14, "balloon_3", () -> cmd("fwip dart hit balloon_dart @e[tag=balloon_cow,limit=1]"));
        step(14, "balloon_4", () -> cmd("fwip dart hit balloon_dart @e[tag=balloon_cow,limit=1]"));

        // Freeze the cow and move the camera next to it.
        step(24, "balloons_inflated", () -> {
            freezeCow(true);
            // Because of execute at, the offsets are relative to the cow. The player lands 3.5
            // blocks east and 3.5 blocks north of it, half a block lower, and faces a point one
            // block above its feet.
            cmd("execute at @e[tag=balloon_cow,limit=1] run tp @s ~3.5 ~-0.5 ~-3.5 facing ~ ~1 ~");
        });
        step(10, "balloons_four", () -> {
            // Let the cow rise for four seconds before the next reading.
            freezeCow(false);
            logCow("four balloons, inflated");
        });
        step(80, "balloons_rising", () -> {
            freezeCow(true);
            logCow("rising, no ceiling");
            cmd("execute at @e[tag=balloon_cow,limit=1] run tp @s ~4 ~-0.5 ~-4 facing ~ ~1 ~");
        });
        // Kills one balloon entity chosen at random, wherever it is attached.
        step(10, "balloons_high", () -> cmd("kill @e[type=fwip:balloon,limit=1,sort=random]"));
        // One balloon popped; three remain.
        step(8, "balloon_one_popped", () -> { logCow("one popped"); freezeCow(false); });
        step(30, "balloon_three_rising", () -> {
            freezeCow(true);
            logCow("three balloons, still rising");
            cmd("execute at @e[tag=balloon_cow,limit=1] run tp @s ~4 ~-0.5 ~-4 facing ~ ~1 ~");
        });
        step(10, "balloon_three_lifting", () -> {
            // All balloons are gone, so the cow falls. The camera is moved 10 blocks out and 6
            // below it to watch the fall.
            cmd("kill @e[type=fwip:balloon]");
            cmd("execute at @e[tag=balloon_cow,limit=1] run tp @s ~10 ~-6 ~-10 facing ~ ~-3 ~");
        });
        step(10, "balloon_falling_setup", () -> freezeCow(false));
        step(10, "balloon_falling", () -> logCow("falling"));
        step(40, "balloon_fallen", () -> logCow("fallen"));

        // Two pigs shrunk to different scales and viewed up close.
        step(10, "tiny_setup", () -> {
            cmd("gamemode spectator");
            summon("pig", 20.5, 0, 8.5, "tiny_pig", ",NoAI:1b");
            summon("pig", 21.7, 0, 8.5, "small_pig", ",NoAI:1b");
        });
        step(10, "tiny_resize", () -> {
            // The two pigs end at different sizes, 0.03 and 0.2, so both scales appear in the same
            // shot.
            cmd("fwip dart perspective resize @e[tag=tiny_pig,limit=1] 0.03");
            cmd("fwip dart perspective resize @e[tag=small_pig,limit=1] 0.2");
            // eyeAt rather than look, because the close-ups need the eye itself only a fraction of
            // a block above the floor.
            eyeAt(21, 0.25, 7.2, 21.1, 0.08, 8.5);
        });
        step(20, "tiny_pigs", () -> eyeAt(20.5, 0.07, 8.05, 20.5, 0.015, 8.5));

        // A pig grown to giant scales, then restored.
        step(10, "tiny_closer", () -> summon("pig", 70, 0, 60, "giant_pig", ",NoAI:1b"));
        step(10, "giant_setup", () -> {
            cmd("fwip dart perspective resize @e[tag=giant_pig,limit=1] 40");
            look(70, 20, -25, 70, 18, 60);
        });
        step(30, "giant_40", () -> look(40, 3, 30, 70, 14, 60));
        step(10, "giant_40_below", () -> {
            // Grows the same pig from scale 40 to 90. The camera moves further out and up to keep
            // it in frame.
            cmd("fwip dart perspective resize @e[tag=giant_pig,limit=1] 90");
            look(70, 60, -70, 70, 40, 60);
        });
        step(40, "giant_90", () -> {
            logPig("giant_pig");
            cmd("fwip dart perspective restore @e[tag=giant_pig,limit=1]");
        });
        step(60, "giant_restoring", () -> {
            logPig("giant_pig");
            cmd("kill @e[tag=giant_pig]");
            cmd("kill @e[tag=tiny_pig]");
            cmd("kill @e[tag=small_pig]");
        });

        // The hall: built, possessed, then released.
        step(5, "hall_build_1", () -> {
            cmd("gamemode creative");
            // Stone brick floor of 32 by 32 blocks at ground level (x from -80 to -49, z from 10
            // to 41). The next four fills raise oak plank walls on its edges, from gy+1 to gy+11.
            cmd(f("fill -80 %d 10 -49 %d 41 stone_bricks", gy, gy));
            cmd(f("fill -80 %d 10 -49 %d 10 oak_planks", gy + 1, gy + 11));
            cmd(f("fill -80 %d 41 -49 %d 41 oak_planks", gy + 1, gy + 11));
            cmd(f("fill -80 %d 10 -80 %d 41 oak_planks", gy + 1, gy + 11));
            cmd(f("fill -49 %d 10 -49 %d 41 oak_planks", gy + 1, gy + 11));
        });
        step(5, "hall_build_2", () -> {
            // Upper floor at gy+6, filling only the 30 by 30 inside of the walls. The brick roof
            // covers the full 32 by 32 at gy+12.
            cmd(f("fill -79 %d 11 -50 %d 40 spruce_planks", gy + 6, gy + 6));
            cmd(f("fill -80 %d 10 -49 %d 41 bricks", gy + 12, gy + 12));
            // Oak log pillars on the four corners run from gy+1 to gy+13, one above the roof.
            for (int[] c : new int[][] {{-80, 10}, {-49, 10}, {-80, 41}, {-49, 41}}) {
                cmd(f("fill %d %d %d %d %d %d oak_log", c[0], gy + 1, c[1], c[0], gy + 13, c[1]));
            }
            // x takes the values -76, -72, -68, -64, -60 and -56, giving six 2-wide windows in the
            // north wall (z=10), with one row at gy+3 to gy+4 and another at gy+8 to gy+9.
            for (int x = -76; x <= -54; x += 4) {
                cmd(f("fill %d %d 10 %d %d 10 glass_pane", x, gy + 3, x + 1, gy + 4));
                cmd(f("fill %d %d 10 %d %d 10 glass_pane", x, gy + 8, x + 1, gy + 9));
            }
            // The two halves of the door are placed one at a time, with the lower half at (-64,
            // gy+1, 10).
            cmd(f("setblock -64 %d 10 oak_door[facing=north,half=lower]", gy + 1));
            cmd(f("setblock -64 %d 10 oak_door[facing=north,half=upper]", gy + 2));
            cmd(f("fill -55 %d 30 -55 %d 30 bricks", gy + 13, gy + 16)); // chimney
            // Far enough back to see the whole house.
            look(-64, 18, -30, -64, 7, 25);
        });
        // Targets the block of the door's lower half, which lies inside the hall just built.
        step(30, "hall", () -> cmd(f("fwip building possess -64 %d 10", gy + 1)));
        // An empty one-tick step exists only so a screenshot named after it is taken 6 ticks
        // later, when hall_waking runs.
        step(1, "hall_lifting", () -> {});
        step(6, "hall_waking", () -> logPet());
        step(14, "hall_legs", () -> {});
        step(30, "hall_standing", () -> {
            logPet();
            look(-30, 8, -12, -64, 9, 25);
        });
        // Clicks by the default key of RELEASE, so it reaches that mapping only while that key is
        // still bound to it.
        step(10, "hall_standing_side", () -> KeyMapping.click(PossessedClientSetup.RELEASE.getDefaultKey()));
        step(10, "hall_released", () -> logPet());
        // Waits until the client no longer renders a live possessed building, or 600 ticks,
        // whichever comes first.
        gate(() -> pet() == null, 40, "hall_settled", () -> {
            // Prints false only if the gate gave up before the building settled.
            log("the hall settled into an ordinary house: " + (pet() == null));
            look(-64, 18, -30, -64, 7, 25);
        });
        step(20, "hall_house", () -> {});
        step(20, "done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    // Logs the cow's height above the ground, read on the server.
    private static void logCow(String when) {
        // Reads the cow from the server overworld. For example, a cow at gy+12.34 is logged as
        // "12.3". The Locale.ROOT format keeps the decimal point a dot.
        onServer(level -> {
            for (Entity e : level.getAllEntities()) {
                if (e.entityTags().contains("balloon_cow")) {
                    log(when + ": the cow is "
                            + String.format(java.util.Locale.ROOT, "%.1f", e.getY() - gy)
                            + " blocks above the ground");
                }
            }
        });
    }

    // Logs the hitbox of each entity with the tag, read on the server.
    private static void logPig(String tag) {
        // Prints width and height to three decimals, for example "giant_pig: box 36.000 x 36.000".
        onServer(level -> {
            for (Entity e : level.getAllEntities()) {
                if (e.entityTags().contains(tag)) {
                    log(tag + ": box "
                            + String.format(java.util.Locale.ROOT, "%.3f x %.3f", e.getBbWidth(), e.getBbHeight()));
                }
            }
        });
    }

    private static void logPet() {
        PossessedBuildingEntity p = pet();
        log(p == null ? "no possessed building"
                : "the hall: " + p.phase() + ", " + p.shape().size() + " blocks, progress " + p.progress());
    }

    private static @Nullable PossessedBuildingEntity pet() {
        Minecraft mc = mc();
        if (mc.level == null) return null;
        // Returns the first live possessed building in the client's render list, or null when
        // there is none or no level is loaded.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof PossessedBuildingEntity p && p.isAlive()) return p;
        }
        return null;
    }

    private static void freezeCow(boolean frozen) {
        // Sets NoAI to 1b or 0b.
        cmd("execute as @e[tag=balloon_cow,limit=1] run data merge entity @s {NoAI:"
                + (frozen ? 1 : 0) + "b}");
    }

    /** Stand with the eye at ({@code x},{@code dy},{@code z}) — relative to the floor — photographing ({@code fx},{@code fdy},{@code fz}). */
    private static void eyeAt(double x, double dy, double z, double fx, double fdy, double fz) {
        // Yaw uses the game's convention, where 0 faces +z and 90 faces -x. For a target straight
        // ahead in +z, ex=0 and ez>0, so the yaw is 0. Pitch is negative when the target is above
        // the eye.
        double ex = fx - x, ey = fdy - dy, ez = fz - z;
        double yaw = Math.toDegrees(Math.atan2(-ex, ez));
        double pitch = -Math.toDegrees(Math.atan2(ey, Math.sqrt(ex * ex + ez * ez)));
        // The feet go 1.62 below the wanted eye height, so the eye lands at gy+dy. For tiny_pigs,
        // the eye is at gy+0.07 and the feet at gy-1.55.
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.3f %.3f %.3f %.2f %.2f",
                x, gy + dy - 1.62, z, yaw, pitch));
    }

    private static void look(double x, double dy, double z, double fx, double fdy, double fz) {
        // Turns on flying so the player holds the teleported spot instead of dropping.
        if (mc().player != null) mc().player.getAbilities().flying = true;
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
                x, gy + dy, z, fx, gy + fdy, fz));
    }

    private static void summon(String type, double x, double dy, double z, String tag, String extra) {
        // PersistenceRequired keeps the mob from despawning. extra is pasted into the NBT as it
        // is, so it must be empty or begin with a comma, as ",NoAI:1b" does.
        cmd(String.format(java.util.Locale.ROOT,
                "summon %s %.2f %.2f %.2f {PersistenceRequired:1b,Tags:[\"%s\"]%s}",
                type, x, gy + dy, z, tag, extra));
    }

    private static String f(String format, Object... args) {
        return String.format(java.util.Locale.ROOT, format, args);
    }

    private static void tick() {
        if (index < 0) {
            // Nothing starts until the title screen is shown, so the first step's delay is
            // measured from that point.
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            index = 0;
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) return;
        Step s = STEPS.get(index);
        // A gate holds the countdown until its condition is true, but gives up after 600 ticks (30
        // seconds at 20 ticks per second) and runs the action anyway. Each step, gated or not,
        // resets the counter when it runs.
        if (s.gate() != null && !s.gate().getAsBoolean() && gateWaited++ < 600) return;
        // With wait set to 5, the action runs on the fifth call that reaches this line.
        if (--wait > 0) return;
        gateWaited = 0;

        // The screenshot shows the previous step's result, taken before this action changes the
        // scene.
        if (index > 0) shot(STEPS.get(index - 1).name());
        try {
            // A failing action is logged, and the scene still moves on to the next step.
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip 6.5 scene] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) wait = Math.max(1, STEPS.get(index).delay());
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // The placeholder step counts the same delay before the gated step becomes current. A
        // screenshot named name_gate is taken when the gated step finally runs.
        STEPS.add(new Step(delay, name + "_gate", () -> {}, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands are silently dropped while no player exists.
        if (mc().player != null) mc().player.connection.sendCommand(command);
    }

    private static void shot(String name) {
        try {
            // Chat is cleared so messages do not appear in the picture.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory, "fwip_65_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {});
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip 6.5 scene] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** Runs the callback on the integrated server's thread with its overworld, if a server is running. */
    private static void onServer(Consumer<net.minecraft.server.level.ServerLevel> read) {
        IntegratedServer server = mc().getSingleplayerServer();
        // The reading is queued on the server thread, so its log line can appear after the step's
        // own "step" line.
        if (server != null) server.execute(() -> read.accept(server.overworld()));
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip 6.5 scene] {}", s);
    }
}
