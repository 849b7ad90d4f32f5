package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.portal.FwipPortalClient;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorFrame;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Dev-only visual self-test for the wrong-door dart. Enabled by starting with
 * {@code FWIP_DEV_SELFTEST_WRONGDOOR=1}: creates a creative test world, builds a small stage, has
 * tagged husks get door darts, and takes a screenshot {@code fwip_wrongdoor_<step>.png} after every
 * step whose name does not start with {@code ~}. Finally logs {@code PASS} and stops the client.
 */
final class WrongDoorSelfTest {

    private WrongDoorSelfTest() {
    }

    /** The player's floor y once the world has loaded; all stage heights are relative to it. */
    private static int gy;

    /**
     * Delay is in client ticks: the screenshot (if any) and the next step come that many ticks
     * after the action runs. A non-null gate holds the action back until it returns true.
     */
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Stays -1 until the title screen first shows; tick() does nothing before that.
     */
    private static int index = -1;
    private static int wait;
    /**
     * Counts the ticks a gate has been false so far; reset once the step's action runs.
     */
    private static int gated;
    private static boolean started;

    /**
     * Appends to STEPS and registers a tick listener, so it must be called only once.
     */
    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_WRONGDOOR"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip wrongdoor selftest] armed");
        // Registered only when the variable is exactly "1"; otherwise the test costs nothing.
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static int y(int dy) {
        return gy + dy;
    }

    private static void build() {
        // Boot: title screen, then drive the create-world flow.
        step(40, "~title", () -> {
        });
        step(5, "~create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip wrongdoor selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            // The millisecond suffix gives each run a fresh save folder. The fixed seed keeps the
            // terrain the same between runs; structures and the bonus chest are off.
            mc().createWorldOpenFlows().createFreshLevel("fwip_wrongdoor_" + System.currentTimeMillis(), settings,
                    new WorldOptions(4243L, false, false), WorldPresets::createTestWorldDimensions, mc().gui.screen());
        });
        // In the world: build the stage relative to the player's floor height.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "~in_world", () -> {
            gy = (int) Math.floor(mc().player.getY());
            cmd("gamerule send_command_feedback false");
            // Freeze time and weather at midday, stop spawning and clear other entities.
            cmd("gamerule advance_time false");
            cmd("gamerule advance_weather false");
            cmd("gamerule spawn_mobs false");
            cmd("gamerule spawn_monsters false");
            cmd("time set noon");
            cmd("weather clear");
            cmd("kill @e[type=!player]");
            // Longer dart run timeout and door life so the doors stay up for the shots.
            cmd("fwip config set darts.wrong_door_dart.runTimeout 4000");
            cmd("fwip config set darts.wrong_door_dart.doorLife 600");
            // A stone brick wall at z=10 with flowers in front of it.
            cmd("fill 0 " + y(0) + " 10 9 " + y(3) + " 10 stone_bricks");
            cmd("setblock 2 " + y(0) + " 7 poppy");
            cmd("setblock 7 " + y(0) + " 8 dandelion");
            // A hollow stone box serving as the cave, lit by lanterns and glowstone.
            cmd("fill 16 " + y(0) + " -4 33 " + y(5) + " 13 stone hollow");
            cmd("setblock 19 " + y(1) + " 0 lantern");
            cmd("setblock 27 " + y(1) + " 5 lantern");
            cmd("setblock 22 " + y(1) + " 2 glowstone");
            cmd("setblock 23 " + y(1) + " 9 glowstone");
            cmd("setblock 24 " + y(1) + " 6 red_mushroom");
            cmd("setblock 18 " + y(1) + " 8 lantern");
            cmd("setblock 30 " + y(1) + " 11 lantern");
            fly();
            cmd("tp @s -3.5 " + y(1) + " 2.5 -35 12");
        });

        // --- a husk next to the wall gets a door dart; views of the door from the front and at an angle
        step(10, "~door_husk", () -> summon("husk", 4.5, 0.0, 4.5, 0.0f, "wd_door"));
        step(12, "door_painted_shut", () -> cmd("fwip dart door @e[tag=wd_door,limit=1] air"));
        step(14, "door_open_husk_near", () -> cmd("tp @e[tag=wd_door,limit=1] 3.2 " + y(0) + " 8.3"));
        step(8, "door_view_front", () -> cmd("tp @s 4.5 " + y(0) + " 6.8 facing 4.5 " + y(1) + " 10"));
        step(8, "door_view_angle", () -> cmd("tp @s 2.0 " + y(0) + " 7.0 facing 4.5 " + y(1) + " 10"));
        step(2, "~door_dump", () -> dump("door"));
        // Eye offsets are in the door's own frame, so the shot holds wherever the dart placed the
        // exit.
        step(10, "door_exit_side", () -> camAtDoor(d -> d.isExit() && d.frame().kind() == DoorFrame.Kind.FREE, 2.4, 0.4));

        // Walk forward into the door until the player has been carried above the stage.
        step(6, "~walk_setup", () -> cmd("tp @s 4.5 " + y(0) + " 8.2 0 0"));
        step(2, "~walk", () -> mc().options.keyUp.setDown(true));
        // If the player is never carried above y(10), the 600-tick gate limit still lets the run
        // go on after about that long. Both steps release the key so it is never left held.
        gate(() -> mc().player != null && mc().player.getY() > y(10), 2, "~walked",
                () -> mc().options.keyUp.setDown(false));
        step(8, "door_walked_through", () -> mc().options.keyUp.setDown(false));

        // --- trapdoor: a husk away from the stage gets a door dart
        step(6, "~trap_husk", () -> {
            summon("husk", -24.5, 0.0, -24.5, 0.0f, "wd_trap");
            cmd("tp @s -27.5 " + y(1) + " -27.5 facing -24.5 " + y(0) + " -24.5");
        });
        step(5, "trapdoor_painted", () -> cmd("fwip dart door @e[tag=wd_trap,limit=1] air"));
        step(3, "trapdoor_opening", () -> {
        });
        step(10, "trapdoor_dropped", () -> {
        });
        step(10, "trapdoor_view_down", () -> cmd("tp @s -25.6 " + y(0) + " -24.5 facing -24.5 " + y(-3) + " -24.5"));
        step(2, "~trap_dump", () -> dump("trapdoor"));
        step(10, "trapdoor_exit_below", () -> camAtDoor(d -> d.isExit() && d.frame().kind() == DoorFrame.Kind.HATCH, 2.6, -1.4));

        // --- behind_shooter placement, viewed looking back past the player
        step(6, "~behind_setup", () -> {
            cmd("tp @s 6.5 " + y(0) + " 3.5 0 0");
            summon("husk", 7.5, 0.0, 8.3, 0.0f, "wd_behind");
        });
        step(12, "~behind_paint", () -> cmd("fwip dart door @e[tag=wd_behind,limit=1] behind_shooter"));
        step(10, "behind_shooter", () -> cmd("tp @s 6.5 " + y(0) + " 3.5 180 10"));

        // --- cave door: a wider exit range lets the exit land in the hollow box
        step(6, "~cave_setup", () -> {
            // Removes the earlier husks so their doors cannot be confused with the cave ones.
            cmd("kill @e[type=husk]");
            cmd("fwip config set darts.wrong_door_dart.exitRange 34");
            summon("husk", 1.5, 0.0, 8.3, 0.0f, "wd_cave");
        });
        step(12, "~cave_paint", () -> cmd("fwip dart door @e[tag=wd_cave,limit=1] cave_ceiling"));
        step(10, "cave_door_view", () -> {
            cmd("tp @e[tag=wd_cave,limit=1] -2.5 " + y(0) + " 8.3");
            cmd("tp @s 1.5 " + y(0) + " 7.2 facing 1.5 " + y(1) + " 10");
        });
        // Look at the exit door inside the cave.
        step(10, "cave_door_exit", () -> camAtDoor(d -> d.isExit() && d.frame().kind() == DoorFrame.Kind.FREE && d.getX() > 14.0, 2.2, 0.3));

        // --- cave trapdoor: a second husk with the cave_ceiling placement, moved right after the dart
        step(6, "~cave_trap", () -> {
            summon("husk", 24.5, 0.0, 30.5, 0.0f, "wd_cave_trap");
            cmd("tp @s 23.0 " + y(1) + " 30.5 facing 24.5 " + y(0) + " 30.5");
        });
        step(3, "~cave_trap_paint", () -> {
            cmd("fwip dart door @e[tag=wd_cave_trap,limit=1] cave_ceiling");
            cmd("tp @e[tag=wd_cave_trap,limit=1] 24.5 " + y(0) + " 36.5");
        });
        step(12, "cave_trapdoor_view", () -> cmd("tp @s 23.4 " + y(0) + " 30.5 facing 24.5 " + y(-3) + " 30.5"));
        step(2, "~cave_dump", () -> dump("cave"));

        step(20, "~done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    /** Flies the camera in front of the last rendered door matching {@code which}: {@code dist} along
        its normal, {@code side} along its right axis (lifted a little for a trapdoor), facing its center. */
    private static void camAtDoor(Predicate<WrongDoorEntity> which, double dist, double side) {
        if (mc().level == null || mc().player == null) {
            return;
        }
        @Nullable WrongDoorEntity best = null;
        // Keeps the last match in iteration order, not the nearest one.
        for (Entity e : mc().level.entitiesForRendering()) {
            if (e instanceof WrongDoorEntity d && which.test(d)) {
                best = d;
            }
        }
        if (best == null) {
            log("no such door to look at");
            return;
        }
        fly();
        DoorFrame f = best.frame();
        Vec3 c = f.center();
        Vec3 eye = c.add(f.normal().scale(dist)).add(f.right().scale(side));
        if (f.kind().trapdoor()) {
            eye = eye.add(f.up().scale(0.6));
        }
        log(String.format(Locale.ROOT, "looking at %s door at %s from %s", f.kind(), c, eye));
        // tp places the feet, so subtract the eye height.
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
                eye.x, eye.y - 1.62, eye.z, c.x, c.y, c.z));
    }

    private static void dump(String prefix) {
        for (String line : FwipPortalClient.describe()) {
            log(prefix + ": " + line);
        }
    }

    private static void fly() {
        if (mc().player != null) {
            mc().player.getAbilities().flying = true;
            mc().player.onUpdateAbilities();
        }
    }

    private static void tick() {
        if (index < 0) {
            // Steps that send commands do nothing until a player exists, so the run is held back
            // until the title screen shows.
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            started = false;
        }
        if (index >= STEPS.size()) {
            return;
        }
        Step s = STEPS.get(index);
        if (!started) {
            // Waits at most 600 ticks, then runs the action even though the gate never passed.
            if (s.gate() != null && !s.gate().getAsBoolean() && ++gated < 600) {
                return;
            }
            gated = 0;
            try {
                s.action().run();
                log("step " + s.name());
            } catch (RuntimeException ex) {
                Fwip.LOGGER.error("[fwip wrongdoor selftest] step {} failed", s.name(), ex);
            }
            started = true;
            // A delay of 0 is raised to 1, so every step takes at least one tick after its action.
            wait = Math.max(1, s.delay());
            return;
        }
        if (--wait > 0) {
            return;
        }
        // Steps whose name starts with ~ are setup only and take no screenshot.
        if (!s.name().startsWith("~")) {
            shot(s.name());
        }
        index++;
        started = false;
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void summon(String type, double x, double dy, double z, float yaw, String tag) {
        // NoAI keeps husks where they are teleported, and PersistenceRequired stops them
        // despawning. Locale.ROOT keeps '.' as the decimal separator, e.g. yaw 0 becomes "0.0f".
        cmd(String.format(Locale.ROOT,
                "summon %s %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]}",
                type, x, gy + dy, z, yaw, tag));
    }

    private static void cmd(String command) {
        // Before the world loads there is no player, and commands are silently dropped.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        try {
            // Clear the chat so it doesn't cover the view.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory, "fwip_wrongdoor_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {
                    });
        } catch (RuntimeException ex) {
            // A failed screenshot only warns, so one bad capture does not stop the run.
            Fwip.LOGGER.warn("[fwip wrongdoor selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip wrongdoor selftest] {}", s);
    }
}
