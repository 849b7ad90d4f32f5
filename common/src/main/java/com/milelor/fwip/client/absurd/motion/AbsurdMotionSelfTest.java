/*
 * Drives a scripted client-side run that opens a fresh creative world, stages the train,
 * wrong-door, camera and perspective dart scenes through chat commands, and saves screenshots
 * along the way. init registers a per-tick driver, then build fills a step list that tick walks
 * through one step at a time. Each step's delay is the number of ticks between its action and both
 * its screenshot and the next step. Scene positions are offsets from shared state: gy for height
 * and ox for the scene's east shift, with z left absolute. The run ends when the last step stops
 * the game.
 */
package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorFrame;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Dev-only self-test for the absurd-motion darts, armed when
 * {@code FWIP_DEV_SELFTEST_ABSURDMOTION=1} is set. It creates a fresh world,
 * stages each scene through commands, and saves a screenshot after every step
 * whose name does not start with {@code ~}.
 */
final class AbsurdMotionSelfTest {
    private AbsurdMotionSelfTest() {
    }

    /** A step with an optional readiness gate. */
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {
    }

    /**
     * Filled once by build and read in order by tick.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 until a title screen has been seen; after that, the position of the next step to run.
     */
    private static int index = -1;
    /**
     * Ticks left before tick may act again; decremented once per tick.
     */
    private static int wait;
    /**
     * Name of the screenshot that is due once wait next runs out, so a step's picture shows the
     * world delay ticks after its action.
     */
    private static @Nullable String pendingShot;
    /** Ground height of the test world. */
    private static double gy;
    /** X offset of the scene being assembled. */
    private static double ox;
    /** Times a pig was drawn since the last {@link #logHeld()} call. */
    private static int pigFrames;

    static void init() {
        // The test stays inert unless the variable equals exactly "1".
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_ABSURDMOTION"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip absurdmotion selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        // Counts how often a pig is drawn; reported by logHeld.
        FwipClient.addRenderStateExtractor((entity, state, pt) -> {
            if (entity instanceof Pig) {
                pigFrames++;
            }
        });
        build();
    }

    private static void build() {
        step(40, "~title", () -> {
        });
        step(5, "~create_world", () -> {
            // createFreshLevel is passed the current screen, which this line sets to the title
            // screen first.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip absurdmotion selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            // The millisecond timestamp gives each run its own save name; the fixed seed keeps the
            // terrain the same between runs.
            mc().createWorldOpenFlows().createFreshLevel("fwip_absurdmotion_" + System.currentTimeMillis(),
                    settings, new WorldOptions(4242L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // Holds until a level and player exist and no screen such as the loading screen is open;
        // only then can gy be read and commands sent.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60,
                "~in_world", () -> {
                    // The player's feet height at spawn becomes the ground for every scene;
                    // floor() lays stone one block below it.
                    gy = Math.floor(mc().player.getY());
                    cmd("gamerule send_command_feedback false");
                    // Keep time and weather fixed.
                    cmd("gamerule advance_time false");
                    cmd("gamerule advance_weather false");
                    // Creatures arrive through summons only.
                    cmd("gamerule spawn_mobs false");
                    cmd("gamerule spawn_monsters false");
                    cmd("time set noon");
                    cmd("weather clear");
                    // Clears everything but the player so only summoned entities appear in shots.
                    cmd("kill @e[type=!player]");
                    floor();
                });

        // ---- Train dart ----
        step(5, "~train_setup", () -> {
            summon("pig", 0.5, 0.0, 6.5, -90.0F, "am_loco", ",NoAI:1b");
            summon("cow", 4.5, 0.0, 7.3, 90.0F, "am_car1", ",NoAI:1b");
            summon("sheep", 7.5, 0.0, 7.9, 90.0F, "am_car2", ",NoAI:1b");
            cmd(String.format(Locale.ROOT, "fwip dart train marker %.2f %.2f %.2f -60", ox + 15.5, gy, 9.5));
            cam(4.5, 0.6, 0.5, -20.0F, 16.0F);
        });
        // Runs 14 ticks after setup, so the spawned entities have settled before the dart is
        // applied.
        step(14, "train_start", () -> cmd("fwip dart effect train_dart @e[tag=am_loco,limit=1] 400"));
        step(34, "~train_run", () -> {
        });
        // Shots flown relative to the locomotive.
        step(3, "train_cars", () -> nearLoco(-1.0, 0.8, -6.5, -2.0, 0.5, 0.0));
        step(3, "train_kit_close", () -> nearLoco(3.0, 0.0, -1.8, 0.0, 0.7, 0.0));
        step(3, "train_side", () -> nearLoco(-1.5, 0.8, -7.0, -1.5, 0.5, 0.0));
        step(4, "train_derail", () -> cmd("fwip dart train derail @e[tag=am_loco,limit=1]"));
        step(22, "train_dazed", () -> {
        });

        // ---- Wrong door ----
        step(5, "~door_setup", () -> {
            // Shifts ox by 64 so the door scene is built on new ground away from the train.
            nextScene();
            // Stone wall behind the door target.
            cmd(String.format(Locale.ROOT, "fill %d %d 10 %d %d 10 stone", (int) ox + 1, (int) gy,
                    (int) ox + 9, (int) gy + 3));
            summon("husk", 5.5, 0.0, 5.5, 0.0F, "am_door", "");
            cam(1.5, 0.0, 4.0, -32.0F, 8.0F);
        });
        step(4, "door_painted", () -> cmd("fwip dart door @e[tag=am_door,limit=1] air"));
        step(14, "door_run", () -> {
        });
        step(2, "door_open", () -> cmd("fwip dart door pass @e[tag=am_door,limit=1]"));
        step(4, "door_open_wide", () -> {
        });
        step(3, "~door_air_look", () -> camAtExitDoor(4.5));
        step(6, "door_air_exit", () -> {
        });

        // ---- Camera dart ----
        step(5, "~camera_setup", () -> {
            nextScene();
            cmd(String.format(Locale.ROOT, "fill %d %d 12 %d %d 12 stone", (int) ox - 4, (int) gy,
                    (int) ox + 10, (int) gy + 4));
            summon("pig", 1.5, 0.0, 6.5, 0.0F, "am_cam1", ",NoAI:1b");
            summon("cow", 5.5, 0.0, 6.5, 0.0F, "am_cam2", ",NoAI:1b");
            cam(1.5, 0.0, 3.0, 0.0F, 8.0F);
        });
        step(2, "photo_flash", () -> cmd("fwip dart effect camera_dart @e[tag=am_cam1,limit=1] 2000"));
        step(12, "photo_developing", () -> {
        });
        step(40, "photo_developed", () -> {
        });
        step(10, "photo_turned", () -> turnPhoto(1.5));
        step(50, "~photo_second", () -> {
            turnPhoto(1.5);
            cmd("fwip dart effect camera_dart @e[tag=am_cam2,limit=1] 2000");
        });
        step(10, "photo_wall", () -> {
            // Hang both photographs on the wall at z = 12.
            cmd(String.format(Locale.ROOT, "execute positioned %.2f %.2f %.2f run fwip dart camera hang @e[type=fwip:photograph,limit=1,sort=nearest] %d %d 12 north",
                    ox + 1.5, gy + 1.0, 6.5, (int) ox + 2, (int) gy + 1));
            cmd(String.format(Locale.ROOT, "execute positioned %.2f %.2f %.2f run fwip dart camera hang @e[type=fwip:photograph,limit=1,sort=nearest] %d %d 12 north",
                    ox + 5.5, gy + 1.0, 6.5, (int) ox + 4, (int) gy + 1));
            cam(3.0, 0.6, 8.5, 0.0F, 5.0F);
        });
        step(26, "photo_wander", () -> cmd(String.format(Locale.ROOT, "execute positioned %.2f %.2f %.2f run fwip dart camera wander @e[type=fwip:photograph,limit=1,sort=nearest]",
                ox + 4.0, gy + 2.0, 11.9)));
        step(20, "photo_wandered", () -> {
        });
        step(8, "photo_released", () -> {
            cmd(String.format(Locale.ROOT, "execute positioned %.2f %.2f %.2f run fwip dart camera tear @e[type=fwip:photograph,limit=1,sort=nearest]",
                    ox + 2.0, gy + 2.0, 11.9));
            cam(2.5, 0.2, 7.0, 0.0F, 12.0F);
        });

        // ---- Perspective dart: grab far, pull near, release. ----
        step(5, "~persp_setup", () -> {
            nextScene();
            // Wall behind the pig.
            cmd(String.format(Locale.ROOT, "fill %d %d 0 %d %d 14 stone", (int) ox + 22, (int) gy,
                    (int) ox + 22, (int) gy + 10));
            summon("pig", 4.5, 0.0, 7.5, 90.0F, "am_persp", "");
            // The blowgun in the main hand goes with the use key held in persp_hold_far.
            cmd("item replace entity @s weapon.mainhand with fwip:blowgun");
            cam(0.5, 0.0, 7.5, -90.0F, -4.0F);
            if (mc().player != null) {
                // cam() turns flying on, so it is switched back off here to leave the player
                // standing on the floor for the perspective grab.
                mc().player.getAbilities().flying = false;
            }
        });
        step(3, "~persp_mark", () -> cmd("fwip dart effect perspective_dart @e[tag=am_persp,limit=1] 400"));
        step(6, "persp_hold_far", () -> {
            // The use key stays held through the following steps until persp_released lets it go.
            mc().options.keyUse.setDown(true);
            cmd("fwip dart perspective grab @s @e[tag=am_persp,limit=1]");
        });
        step(1, "~persp_far_state", AbsurdMotionSelfTest::logHeld);
        // Tilting the view 55 degrees down is the near position; the following logHeld records pig
        // size and distance for comparison with the far state.
        step(6, "persp_hold_near", () -> look(-90.0F, 55.0F));
        step(1, "~persp_near_state", AbsurdMotionSelfTest::logHeld);
        step(5, "~persp_back", () -> look(-90.0F, -4.0F));
        step(6, "persp_released", () -> mc().options.keyUse.setDown(false));
        step(4, "persp_released_side", () -> cam(9.0, 1.5, 1.0, -55.0F, 12.0F));

        step(5, "~done", () -> {
            log("PASS: every step ran");
            // Stopping the client ends the run; the PASS line only confirms the step list was
            // walked through, since failed steps are logged and skipped rather than aborting.
            mc().stop();
        });
    }

    private static void floor() {
        // Covers x from ox-20 to ox+60 and z from -12 to 30, one block under gy; with 64-block
        // scene spacing, neighbouring floors overlap by 16 blocks.
        cmd(String.format(Locale.ROOT, "fill %d %d -12 %d %d 30 smooth_stone", (int) ox - 20, (int) gy - 1,
                (int) ox + 60, (int) gy - 1));
    }

    private static void tick() {
        // Nothing starts until the client reaches the title screen; then a 20-tick pause runs
        // before the first step.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            wait = 20;
            return;
        }
        // Keep chat and toasts out of the screenshots.
        mc().gui.hud.getChat().clearMessages(false);
        mc().gui.toastManager().clear();
        // With wait at 1, this tick proceeds; with a delay of 14, the step's screenshot comes 14
        // ticks after its action.
        if (--wait > 0) {
            return;
        }
        // The previous step's screenshot is taken before the next action runs, so it never shows
        // that action's effect.
        if (pendingShot != null) {
            shot(pendingShot);
            pendingShot = null;
        }
        if (index >= STEPS.size()) {
            return;
        }
        Step s = STEPS.get(index);
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            // A false gate leaves index unchanged and re-checks on the very next tick.
            wait = 1;
            return;
        }
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip absurdmotion selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (!s.name().startsWith("~")) {
            pendingShot = s.name();
        }
        // A delay below 1 is raised to 1 so every step takes at least one tick.
        wait = Math.max(1, s.delay());
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Without a player the command is dropped silently, so steps run before the world loads
        // have no effect.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    /** Clear the entities and move on to fresh ground 64 blocks east. */
    private static void nextScene() {
        cmd("kill @e[type=!player]");
        // Only x moves between scenes; z coordinates in the scene steps stay the same.
        ox += 64.0;
        floor();
    }

    private static void cam(double x, double dy, double z, float yaw, float pitch) {
        if (mc().player != null) {
            // Flying is turned on so the player holds the teleported height instead of falling.
            mc().player.getAbilities().flying = true;
        }
        // With ox 64, gy 70 and cam(1.5, 0.0, 4.0, -32, 8), this sends "tp @s 65.50 70.00 4.00
        // -32.0 8.0".
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", ox + x, gy + dy, z, yaw, pitch));
    }

    /** Teleport relative to the tagged locomotive, facing a point relative to it. */
    private static void nearLoco(double x, double y, double z, double lx, double ly, double lz) {
        if (mc().player != null) {
            mc().player.getAbilities().flying = true;
        }
        // Both the position and the facing point are relative to the locomotive's current
        // position, so the shot follows the moving train.
        cmd(String.format(Locale.ROOT,
                "execute at @e[tag=am_loco,limit=1] run tp @s ~%.2f ~%.2f ~%.2f facing ~%.2f ~%.2f ~%.2f",
                x, y, z, lx, ly, lz));
    }

    /** Fly out in front of the exit door, facing its middle. */
    private static void camAtExitDoor(double dist) {
        if (mc().level == null || mc().player == null) {
            return;
        }
        // The highest door is taken as the exit door.
        WrongDoorEntity best = null;
        for (Entity e : mc().level.entitiesForRendering()) {
            // The one with the greatest Y among loaded, rendered doors wins; on equal Y the first
            // found is kept.
            if (e instanceof WrongDoorEntity d && (best == null || d.getY() > best.getY())) {
                best = d;
            }
        }
        if (best == null) {
            log("no exit door to look at");
            return;
        }
        mc().player.getAbilities().flying = true;
        DoorFrame f = best.frame();
        Vec3 c = f.center();
        // With dist 4.5, the eye sits 4.5 blocks out along the door's normal and 3.15 blocks along
        // its right vector, so the door is viewed at an angle.
        Vec3 eye = c.add(f.normal().scale(dist)).add(f.right().scale(dist * 0.7));
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
                eye.x, eye.y - 1.62, eye.z, c.x, c.y - 0.3, c.z));
    }

    private static void look(float yaw, float pitch) {
        if (mc().player == null) {
            return;
        }
        mc().player.setYRot(yaw);
        mc().player.setXRot(pitch);
        // Setting the previous rotation as well keeps frame interpolation from blending in the old
        // view.
        mc().player.yRotO = yaw;
        mc().player.xRotO = pitch;
    }

    /**
     * Log every pig's position, size and how often it was drawn, along with the
     * perspective client's hold state, then the camera position and rotation.
     */
    private static void logHeld() {
        if (mc().level == null || mc().player == null) {
            return;
        }
        for (Entity e : mc().level.entitiesForRendering()) {
            if (e instanceof net.minecraft.world.entity.animal.pig.Pig) {
                log(String.format(Locale.ROOT,
                        "pig at %.2f %.2f %.2f (%.2f from the eye), box %.2f, holding %s, shown x%.2f, drawn in %d frames since the last check",
                        e.getX(), e.getY(), e.getZ(),
                        e.getBoundingBox().getCenter().distanceTo(mc().player.getEyePosition()),
                        e.getBbHeight(),
                        PerspectiveClient.holding(),
                        PerspectiveClient.shownScale(),
                        pigFrames));
            }
        }
        // Reset once after all pigs are logged, so each logged pig in a call shows the same frame
        // count.
        pigFrames = 0;
        log(String.format(Locale.ROOT, "camera at %s looking %.1f / %.1f",
                mc().gameRenderer.mainCamera().position(), mc().player.getYRot(), mc().player.getXRot()));
    }

    /** Turn the photograph nearest to the given scene x. */
    private static void turnPhoto(double x) {
        // Positioning at the scene x, one block above the ground and z 6.5, where the cameras'
        // targets stand, makes sort=nearest choose the photograph closest to that target.
        cmd(String.format(Locale.ROOT, "execute positioned %.2f %.2f %.2f run fwip dart camera turn @e[type=fwip:photograph,limit=1,sort=nearest]",
                ox + x, gy + 1.0, 6.5));
    }

    private static void summon(String type, double x, double dy, double z, float yaw, String tag, String extra) {
        // extra is appended right after the Tags entry, so it must begin with a comma, as
        // ",NoAI:1b" does; an empty extra adds nothing.
        cmd(String.format(Locale.ROOT,
                "summon %s %.2f %.2f %.2f {PersistenceRequired:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]%s}",
                type, ox + x, gy + dy, z, yaw, tag, extra));
    }

    private static void shot(String name) {
        try {
            // Files go to the game directory as fwip_absurdmotion_<name>.png; the result message
            // passed to the callback is ignored.
            Screenshot.grab(mc().gameDirectory, "fwip_absurdmotion_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {
                    });
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip absurdmotion selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip absurdmotion selftest] {}", s);
    }
}
