package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.dart.behavior.absurd.motion.DashBeats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/// Dev-only check of the door dash on a row of movers, judged from the
/// screenshots afterwards. Each scene films in two phases: a side shot
/// during the windup and a door-framed shot during the dash itself.
///
/// The stage that decides how long each phase films is read in-process,
/// through the same [DashBeats] the render applies over the mob's clock.
///
/// Arm: launch with `FWIP_DEV_SELFTEST_DOORDASH=1` (or a comma list of
/// scene names). The runner creates its own test world from the title
/// screen and stops the game when done.
final class DoorDashSelfTest {
    private DoorDashSelfTest() {
    }

    /// One beat of the sequence: run `action`, then wait `delay` ticks. An
    /// empty `action` is a pure wait; `gate` holds the beat until it holds
    /// (bounded); `film`, if set, re-shoots the beat at the delay until the
    /// supplier goes false (capped) — the dash window is a fraction of a
    /// second and the frame of interest is unknown in advance.
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate,
            @Nullable BooleanSupplier film) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    private static int index = -1;
    private static int wait;
    private static int gated;
    private static int frames;
    private static boolean started;
    /// The dev world's floor level, taken from the player's height once the
    /// world is in; every dynamic coordinate derives from it.
    private static int gy;

    /// Empty runs all; otherwise only the named scenes run.
    private static Set<String> only = Set.of();

    static void init() {
        var raw = System.getenv("FWIP_DEV_SELFTEST_DOORDASH");
        if (raw == null || raw.isBlank()) {
            return;
        }
        if (!"1".equals(raw.trim())) {
            // Names are lowercased and may have spaces around commas. Set.of throws on a repeated
            // name, so each name must be listed once.
            only = Set.of(raw.trim().toLowerCase(Locale.ROOT).split("\\s*,\\s*"));
        }
        Fwip.LOGGER.info("[fwip doordash selftest] armed {}", only.isEmpty() ? "(every scene)" : only);
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    /// Scene filter — a name runs when nothing is filtered or it was asked.
    private static boolean wants(String scene) {
        return only.isEmpty() || only.contains(scene);
    }

    /// Converts a floor-relative y offset to a world y.
    private static int y(int dy) {
        return gy + dy;
    }

    private static void build() {
        // Wait on the title screen, then create a fresh test world in code.
        step(40, "~title", () -> {
        });
        step(5, "~create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            var settings = new LevelSettings("Fwip door dash selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            // The timestamp gives every run a new world folder. The fixed seed keeps the terrain
            // the same between runs.
            mc().createWorldOpenFlows().createFreshLevel("fwip_doordash_" + System.currentTimeMillis(), settings,
                    new WorldOptions(6630L, false, false), WorldPresets::createTestWorldDimensions, mc().gui.screen());
        });
        // Waits for the world to load and the screen to clear; after 600
        // ticks the setup runs anyway.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "~in_world", () -> {
            gy = (int) Math.floor(mc().player.getY());
            // This keeps command echoes out of chat and out of the screenshots.
            cmd("gamerule send_command_feedback false");
            // Frozen time and weather, with no natural spawns, keep frames comparable between runs
            // and leave only the scene's mob nearby.
            cmd("gamerule advance_time false");
            cmd("gamerule advance_weather false");
            cmd("gamerule spawn_mobs false");
            cmd("gamerule spawn_monsters false");
            cmd("time set noon");
            cmd("weather clear");
            clear();
            // A stone brick wall along z = 10 and a grass floor in front of it.
            cmd("fill -4 " + y(0) + " 10 120 " + y(3) + " 10 stone_bricks");
            cmd("fill -4 " + y(-1) + " -6 120 " + y(-1) + " 9 grass_block");
            // Spectator mode lets the camera teleports pass through the wall and hang in the air.
            cmd("gamemode spectator");
        });

        mob("husk", "husk", 2.5, 4.5, 180f, "");
        mob("pig", "pig", 10.5, 5.5, 90f, "");
        mob("chicken", "chicken", 17.5, 6.5, 200f, "");
        // Extra NBT is appended inside the braces after Tags, so it must start with a comma.
        mob("slime", "slime", 24.5, 5.5, 160f, ",Size:1");
        mob("villager", "villager", 31.5, 5.5, 180f, "");
        mob("golem", "iron_golem", 38.5, 4.0, 150f, "");
        mob("allay", "allay", 45.5, 5.5, 180f, "");

        mob("spider", "spider", 66.5, 5.0, 200f, "");
        mob("horse", "horse", 73.5, 5.0, 90f, "");
        mob("creeper", "creeper", 80.5, 5.5, 180f, "");
        mob("wolf", "wolf", 87.5, 5.5, 160f, "");
        mob("enderman", "enderman", 94.5, 4.5, 180f, "");
        mob("frog", "frog", 101.5, 6.0, 200f, "");
        mob("bat", "bat", 108.5, 5.5, 180f, "");
        mob("bee", "bee", 115.5, 5.5, 160f, "");

        if (wants("trap")) {
            // The trap scene: a husk on its own patch of grass away from
            // the runway, filmed until the rev and then through the dash.
            step(4, "~trap_setup", () -> {
                clear();
                cmd("fill -44 " + y(-1) + " -44 -24 " + y(-1) + " -24 grass_block");
                summon("husk", -34.5, -34.5, 0f, "dd_trap", "");
                look(-32.2, 1.5, -35.6, -34.5, 0.4, -34.3);
            });
            step(2, "~trap_clear", DoorDashSelfTest::clearSplits);
            step(6, "~trap_go", () -> {
                // The mob was summoned with NoAI so it holds its spot and yaw while the camera
                // frames it. It is released only now.
                cmd("data merge entity @e[tag=dd_trap,limit=1] {NoAI:0b}");
                cmd("fwip dart door @e[tag=dd_trap,limit=1] air");
            });
            step(4, "~trap_wait", () -> {
            });
            // This compares constants by their declaration order in DashBeats.Stage, so reordering
            // that enum changes when the trap film stops.
            film("trap_a", 3, () -> stage(-34.5, -34.5).ordinal() < DashBeats.Stage.REV.ordinal());
            film("trap_b", 2, () -> dashing(-34.5, -34.5));
        }


        // The local player: first person, third person, then first person
        // with reduced camera motion.
        player("player_fp", CameraType.FIRST_PERSON, false);
        player("player_tp", CameraType.THIRD_PERSON_BACK, false);
        player("player_gentle", CameraType.FIRST_PERSON, true);

        // This restores the camera type and the reduced-motion option that the player scenes
        // change.
        step(20, "~done", () -> {
            mc().options.setCameraType(CameraType.FIRST_PERSON);
            ClientValues.Accessibility.REDUCE_CAMERA_MOTION.setTyped(false);
            log("PASS: every step ran");
            mc().stop();
        });
    }

    /// One mob scene: a cleared arena, the mob summoned frozen, then the
    /// two-phase film at the mob's own clock.
    private static void mob(String scene, String type, double x, double z, float yaw, String extra) {
        if (!wants(scene)) {
            return;
        }
        // Centre of the mob's block column, for the door camera.
        var bx = Math.floor(x) + 0.5;
        // Facing direction from the yaw.
        var fx = -Math.sin(Math.toRadians(yaw));
        var fz = Math.cos(Math.toRadians(yaw));
        step(4, "~" + scene + "_setup", () -> {
            clear();
            summon(type, x, z, yaw, "dd_" + scene, extra);
            // Camera a few blocks ahead of the mob and off to one side,
            // looking at it.
            look(x + fx * 3.2 - fz * 1.0, 1.5, z + fz * 3.2 + fx * 1.0, x, 0.85, z);
        });
        step(2, "~" + scene + "_clear", DoorDashSelfTest::clearSplits);
        step(6, "~" + scene + "_go", () -> {
            cmd("data merge entity @e[tag=dd_" + scene + ",limit=1] {NoAI:0b}");
            cmd("fwip dart door @e[tag=dd_" + scene + ",limit=1] air");
        });
        step(4, "~" + scene + "_wait", () -> {
        });
        // Phase a stops once the decoded stage reaches DASH or anything declared after it.
        film(scene + "_a", 3, () -> stage(x, z).ordinal() < DashBeats.Stage.DASH.ordinal());

        // Phase b: the camera moves beside the wall and films the dash.
        step(1, "~" + scene + "_door_camera", () ->
                look(bx - 3.2, 1.8, 6.4, bx - 0.15, 0.95, 9.5));
        film(scene + "_b", 2, () -> dashing(x, z));
    }

    /// Local-player scene: clear everything away, become the mover, film the
    /// dash from the player's own camera.
    private static void player(String scene, CameraType camera, boolean gentle) {
        if (!wants(scene)) {
            return;
        }
        step(4, "~" + scene + "_setup", () -> {
            clear();
            cmd("gamemode creative");
            // Stop flying.
            if (mc().player != null) {
                mc().player.getAbilities().flying = false;
                mc().player.onUpdateAbilities();
            }
            mc().options.setCameraType(camera);
            ClientValues.Accessibility.REDUCE_CAMERA_MOTION.setTyped(gentle);
            // This spot, at x = 53.5, lies in the gap between the allay and spider rows.
            cmd(String.format(Locale.ROOT, "tp @s 53.5 %d 4.5 200 0", y(0)));
        });
        step(10, "~" + scene + "_go", () -> cmd("fwip dart door @s behind_shooter"));
        step(4, "~" + scene + "_wait", () -> {
        });
        film(scene + "_a", 3, () -> selfStage().ordinal() < DashBeats.Stage.DASH.ordinal());
        film(scene + "_b", 2, () -> DoorDashTakeover.active());
        // After the dash, logs whether the takeover let go of the controls.
        step(30, "~" + scene + "_after", () -> {
            var back = !DoorDashTakeover.active();
            log(scene + ": controls given back: " + back);
        });
    }

    private static void clear() {
        cmd("execute as @e[type=!player] run kill @s");
    }

    /// Kills slimes other than the scene's own and any dropped items.
    private static void clearSplits() {
        // clear() may kill the previous scene's slime, which can split into small slimes. This
        // pass removes those and any drops but keeps the tagged one.
        cmd("execute as @e[type=slime,tag=!dd_slime] run kill @s");
        cmd("execute as @e[type=item] run kill @s");
    }

    /// Positions + aims in the dev frame (eye/target y are floor-relative),
    /// converting to world y and the eye-absolute tp coordinate here — one
    /// place for the player's eye offset.
    private static void look(double x, double dy, double z, double fx, double fdy, double fz) {
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
                x, gy + dy - 1.62, z, fx, gy + fdy, fz));
    }

    // ---- mechanics ----------------------------------------------------

    private static void tick() {
        // Nothing runs until the title screen shows; index stays at -1 until then.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            started = false;
        }
        if (index >= STEPS.size()) {
            return;
        }
        var s = STEPS.get(index);
        if (!started) {
            if (s.gate() != null && !s.gate().getAsBoolean()) {
                // The counter is reset below, so each gated step gets its own budget of 600 ticks.
                if (++gated < 600) {
                    return;
                }
            }
            gated = 0;
            frames = 0;
            try {
                // A failing action is only logged; the sequence still advances. The final PASS
                // therefore means every step was reached, not that every step succeeded.
                s.action().run();
            } catch (RuntimeException ex) {
                Fwip.LOGGER.error("[fwip doordash selftest] step {} failed", s.name(), ex);
            }
            started = true;
            // The action runs on this tick and the wait counts down from the next, so a delay of n
            // leaves n ticks before the shot or the advance. A delay of 0 or less still waits one
            // tick.
            wait = Math.max(1, s.delay());
            return;
        }
        if (--wait > 0) {
            return;
        }
        if (s.film() != null) {
            // Re-shoot the beat every `delay` ticks while the window is
            // open, up to 120 frames, each named by its elapsed ticks.
            if (s.film().getAsBoolean() && frames < 120) {
                // Frames are named by elapsed ticks. With a delay of 3, frame 4 is "_012". The
                // 120-frame cap at delay 3 ends at 357, which still fits three digits.
                shot(String.format(Locale.ROOT, "%s_%03d", s.name(), frames * s.delay()));
                frames++;
                wait = Math.max(1, s.delay());
                return;
            }
        } else if (!s.name().startsWith("~")) {
            shot(s.name());
        }
        index++;
        started = false;
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, condition, null));
    }

    /// A wait beat that keeps re-shooting while open, named `name_NNN` by
    /// elapsed ticks — for moments too short to land on by guesswork.
    private static void film(String name, int every, BooleanSupplier open) {
        STEPS.add(new Step(every, name, () -> {
        }, null, open));
    }

    /// The mover's currently decoded stage — read in-process, the same way
    /// the render decodes it, but never written anywhere.
    private static DashBeats.Stage stage(double x, double z) {
        var mc = mc();
        if (mc.level == null) {
            return DashBeats.Stage.NONE;
        }
        for (Entity e : mc.level.entitiesForRendering()) {
            // The entity's own y is used, so only horizontal distance counts. The 100.0 is
            // squared, which means within 10 blocks. The first living entity with a dash start
            // decides the result.
            if (!(e instanceof LivingEntity) || e.distanceToSqr(x, e.getY(), z) > 100.0) {
                continue;
            }
            int start = ClientState.visual(e, "fwip:door_dash");
            // A start of 0 is treated as no dash on this entity.
            if (start == 0) {
                continue;
            }
            int mode = ClientState.visual(e, "fwip:door_dash_mode");
            var c = DashBeats.at(new DashBeats.Clock(), start,
                    ClientState.visual(e, "fwip:door_dash_skid"),
                    ClientState.visual(e, "fwip:door_dash_out"),
                    (mode & 0x10) != 0, (mode & 8) != 0, DashBeats.stamp(ClientState.now()), 0f);
            return c.stage;
        }
        return DashBeats.Stage.NONE;
    }

    private static DashBeats.Stage selfStage() {
        return mc().player == null ? DashBeats.Stage.NONE : stage(mc().player.getX(), mc().player.getZ());
    }

    private static boolean dashing(double x, double z) {
        return stage(x, z) != DashBeats.Stage.NONE;
    }

    private static void summon(String type, double x, double z, float yaw, String tag, String extra) {
        cmd(String.format(Locale.ROOT,
                "summon %s %.2f %d %.2f {NoAI:1b,PersistenceRequired:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]%s}",
                type, x, gy, z, yaw, tag, extra));
    }

    private static void cmd(String command) {
        // Without a player, commands are dropped. Only the title and create-world steps run before
        // there is one, and they send none.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        try {
            // Chat is cleared before every grab so messages never land in a frame.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory,
                    "fwip_doordash_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {
                    });
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip doordash selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip doordash selftest] {}", s);
    }

}
