/*
 * Drives a scripted client session for the possessed building. When the environment variable holds
 * "1", init registers a per-tick callback and build fills an ordered list of timed steps. Once the
 * title screen appears, tick walks that list one step at a time: it counts down each step's delay,
 * optionally waits on a gate condition, screenshots what the previous step produced, then runs the
 * current action. The actions create a fresh world, raise a cottage with chat commands and possess
 * it. They then exercise the wheel, driving, jumping, sucking in and spitting out mobs, and
 * letting go, using held keys, teleports, a detached armor-stand camera and log lines. The static
 * state (step index, countdowns, held keys, ground height and camera) is advanced by the tick
 * loop, and the final step stops the client.
 */
package com.milelor.fwip.client.absurd.possessed;

import com.mojang.blaze3d.platform.InputConstants;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.possessed.HousePrison;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Dev harness for the possessed riding helm. Armed only by the
 * FWIP_DEV_SCENE_666 environment variable.
 */
final class PossessedHelmScene {
    private PossessedHelmScene() {
    }

    /**
     * One scripted action. Delay is the number of ticks counted after the previous step ran before
     * this one runs. A non-null gate must also return true, or time out, before that countdown
     * moves.
     */
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {
    }

    /**
     * Filled by build in the order the steps run; tick reads it by index.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Stays -1 until the title screen is seen. After that it is the next step to run, and it
     * equals STEPS.size() once the script is finished.
     */
    private static int index = -1;
    /** Ticks to hold the current step open before running it. */
    private static int wait;
    /** Ticks spent waiting for the current step's gate. */
    private static int gateWaited;
    /**
     * Block Y of the player's feet when the world opened. Every build coordinate and summon height
     * is relative to it, so the in_world step must set it before any of them run.
     */
    private static int gy;
    /** Keys the scene is holding right now. Re-asserted EVERY tick. */
    private static final List<InputConstants.Key> HELD = new ArrayList<>();
    /** The detached third-person witness camera, when one is set. */
    private static @Nullable ArmorStand witness;

    static void init() {
        // Any value other than exactly "1", including an unset variable, leaves the client
        // untouched: no tick hook and no steps.
        if (!"1".equals(System.getenv("FWIP_DEV_SCENE_666"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip 6.6.6 scene] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // An empty first step gives the title screen 40 ticks before the world is created.
        step(40, "title", () -> {
        });
        step(5, "create_world", () -> {
            // The fresh title screen is handed to createFreshLevel as the screen to return to. The
            // level name carries the current time, so each run makes a new world folder.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip 6.6.6 scene", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows()
                    .createFreshLevel("fwip_666_" + System.currentTimeMillis(), settings,
                    new WorldOptions(6666L, false, false), WorldPresets::createTestWorldDimensions, mc().gui.screen());
        });
        // Waits until a level and player exist and no screen is open. It then records the ground
        // height and sets rules so time, weather and mobs stay fixed between frames and command
        // feedback stays out of chat.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "in_world", () -> {
            gy = (int) Math.floor(mc().player.getY());
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("difficulty normal");
            cmd("time set 1000");
            cmd("weather clear");
            cmd("gamemode survival");
        });
        // A 7x7 oak cottage with log corners, a stepped spruce roof and a
        // brick chimney.
        step(5, "build_1", () -> {
            // Floor, then the four walls.
            cmd(f("fill -3 %d 8 3 %d 14 oak_planks", gy, gy));
            cmd(f("fill -3 %d 8 3 %d 8 oak_planks", gy + 1, gy + 3));
            cmd(f("fill -3 %d 14 3 %d 14 oak_planks", gy + 1, gy + 3));
            cmd(f("fill -3 %d 8 -3 %d 14 oak_planks", gy + 1, gy + 3));
            cmd(f("fill 3 %d 8 3 %d 14 oak_planks", gy + 1, gy + 3));
            // Logs overwrite the plank corner columns from gy+1 to gy+3, so this must run after
            // the walls. The floor at gy spans x -3..3 and z 8..14.
            for (int[] c : new int[][]{{-3, 8}, {3, 8}, {-3, 14}, {3, 14}}) {
                cmd(f("fill %d %d %d %d %d %d oak_log", c[0], gy + 1, c[1], c[0], gy + 3, c[1]));
            }
        });
        step(5, "build_2", () -> {
            // The roof is a 9x9 eave one block past the walls at gy+4, then 5x5 at gy+5 and 3x3 at
            // gy+6.
            cmd(f("fill -4 %d 7 4 %d 15 spruce_planks", gy + 4, gy + 4));
            cmd(f("fill -2 %d 9 2 %d 13 spruce_planks", gy + 5, gy + 5));
            cmd(f("fill -1 %d 10 1 %d 12 spruce_planks", gy + 6, gy + 6));
            // Chimney.
            cmd(f("fill 2 %d 12 2 %d 12 bricks", gy + 5, gy + 7));
            // Oak front door.
            cmd(f("setblock 0 %d 8 oak_door[facing=north,half=lower]", gy + 1));
            cmd(f("setblock 0 %d 8 oak_door[facing=north,half=upper]", gy + 2));
            // Windows and lanterns.
            cmd(f("fill -3 %d 10 -3 %d 12 glass_pane", gy + 2, gy + 2));
            cmd(f("fill 3 %d 10 3 %d 12 glass_pane", gy + 2, gy + 2));
            cmd(f("fill -1 %d 14 1 %d 14 glass_pane", gy + 2, gy + 2));
            cmd(f("setblock -2 %d 12 lantern[hanging=true]", gy + 3));
            cmd(f("setblock 2 %d 10 lantern[hanging=true]", gy + 3));
            // Frame the cottage from outside.
            look(-9, 6, -2, 0, 3, 11);
        });
        // Possesses the building at the lower door block, the first block above the floor on the
        // front wall at z = 8.
        step(20, "cottage", () -> cmd(f("fwip building possess 0 %d 8", gy + 1)));
        // Hide the HUD, drop back to survival and stand inside the cottage.
        step(6, "waking", () -> {
            // Toggling only when the HUD is shown keeps it hidden, instead of flipping it back on
            // when it is already hidden.
            if (!mc().gui.hud.isHidden()) {
                mc().gui.hud.toggle();
            }
            cmd("gamemode survival");
            if (mc().player != null) {
                mc().player.getAbilities().flying = false;
            }
            // Puts the player inside near the back wall at z = 13.6, at yaw 180 facing the door at
            // z = 8 and pitched 25 degrees down.
            cmd(f("tp @s 0.5 %d 13.6 180 25", gy + 1));
        });
        // Holds until the building reaches the STANDING phase, then logs its state.
        gate(() -> pet() != null && pet().phase() == PossessedBuildingEntity.Phase.STANDING, 1, "standing",
                PossessedHelmScene::logPet);
        // Empty steps are pauses. Each still yields a screenshot named after it when the following
        // step runs.
        step(6, "wheel_grow_1", () -> {
        });
        step(6, "wheel_grow_2", () -> {
        });
        step(8, "wheel_grow_3", () -> {
        });
        step(14, "wheel_grown", PossessedHelmScene::logPet);
        step(4, "w_place", PossessedHelmScene::aim);
        // Watch the helm from a detached camera.
        step(3, "w_view", () -> witnessHelm(1.90, 1.45, 1.30, 0.15, 1.15, 0.0));
        step(3, "w_click", PossessedHelmScene::takeWheel);
        step(2, "w_mount_1", () -> {
        });
        step(3, "w_mount_2", () -> {
        });
        step(3, "w_mount_3", () -> {
        });
        // Logs true only if the player is riding the building that pet finds.
        step(8, "w_mount_done", () -> log("at the wheel (witness): "
                + (mc().player != null && mc().player.getVehicle() == pet())));
        // A key held here stays pressed across the empty steps in between, because tick re-presses
        // it every tick until release runs.
        step(2, "w_turn_start", () -> hold(mc().options.keyLeft));
        step(4, "w_turn_1", () -> {
        });
        step(6, "w_turn_2", PossessedHelmScene::release);
        step(4, "w_turn_right", () -> hold(mc().options.keyRight));
        step(10, "w_turn_right_2", PossessedHelmScene::release);

        // Let go of the wheel, then take it again from the player's own view.
        step(12, "w_release", () -> hold(mc().options.keyShift));
        // Sneak stays held for the two ticks until this step releases it.
        step(2, "w_release_1", PossessedHelmScene::release);
        step(3, "w_release_2", () -> {
        });
        // Returns the view to the player, so the second approach is seen in first person.
        step(10, "w_release_done", PossessedHelmScene::unwitness);
        step(10, "aim", PossessedHelmScene::aim);
        step(4, "click", PossessedHelmScene::takeWheel);
        step(2, "mount_1", () -> {
        });
        step(3, "mount_2", () -> {
        });
        step(4, "mount_3", () -> log("at the wheel: "
                + (mc().player != null && mc().player.getVehicle() == pet())));
        step(8, "mount_done", () -> {
        });
        // Drive forward with W held.
        step(2, "drive_start", () -> hold(mc().options.keyUp));
        // W has been held for 25 ticks when this logs the building, and stays held 2 more ticks
        // until drive_stop.
        step(25, "drive_forward", PossessedHelmScene::logPet);
        step(2, "drive_stop", PossessedHelmScene::release);
        step(8, "turn_left_start", () -> hold(mc().options.keyLeft));
        step(3, "turn_left_1", () -> {
        });
        step(4, "turn_left_2", () -> {
        });
        step(5, "turn_left_3", PossessedHelmScene::logPet);
        step(6, "turn_left_4", PossessedHelmScene::release);
        step(10, "turn_right_start", () -> hold(mc().options.keyRight));
        step(10, "turn_right", PossessedHelmScene::release);

        // A 55-degree turn of the player's own yaw; the next step undoes it, so the heading ends
        // where it was.
        step(12, "settled", () -> {
            if (mc().player != null) {
                mc().player.setYRot(mc().player.getYRot() + 55.0F);
            }
        });
        step(6, "free_look", () -> {
            if (mc().player != null) {
                mc().player.setYRot(mc().player.getYRot() - 55.0F);
            }
        });
        step(8, "third_start", () -> mc().options.setCameraType(CameraType.THIRD_PERSON_BACK));
        step(3, "third_1", () -> {
        });
        step(5, "third_2", () -> {
        });
        // Turns the rider 80 degrees while the camera is behind.
        step(10, "third_out", () -> {
            if (mc().player != null) {
                mc().player.setYRot(mc().player.getYRot() + 80.0F);
            }
        });
        step(8, "third_turn_1", () -> {
        });
        step(22, "third_turn_2", PossessedHelmScene::logPet);
        step(4, "third_drive", () -> hold(mc().options.keyUp));
        step(16, "third_driving", PossessedHelmScene::release);

        // Jump.
        step(12, "jump_start", () -> hold(mc().options.keyJump));
        step(3, "jump_crouch", PossessedHelmScene::release);
        step(5, "jump_air", () -> {
        });
        step(5, "jump_top", PossessedHelmScene::logPet);
        step(14, "jump_land", () -> {
        });

        // Suck in enemies at the mouth, watched from beside the door.
        step(16, "suck_view", () -> {
            // First person is restored before the witness camera takes over, so the player's
            // camera type is normal when unwitness later hands the view back.
            mc().options.setCameraType(CameraType.FIRST_PERSON);
            witnessDoor();
        });
        // The first number only labels the log line.
        step(4, "enemies_1", () -> enemies(0, "husk", "spider"));
        // Suck is held like the movement keys and stays held through the second wave, until
        // suck_done releases it.
        step(10, "suck_start", () -> hold(HelmClient.SUCK));
        step(4, "suck_1", () -> {
        });
        step(4, "suck_2", () -> {
        });
        step(5, "suck_3", () -> {
        });
        step(8, "suck_4", PossessedHelmScene::logPet);

        // Second wave, seen from the player.
        step(6, "door_view", () -> {
            unwitness();
            lookAtDoor(6.0F);
        });
        step(4, "enemies_2", () -> enemies(2, "pillager", "vindicator"));
        step(6, "suck_door_1", () -> {
        });
        step(4, "suck_door_2", () -> {
        });
        step(4, "suck_door_3", () -> {
        });
        step(8, "suck_door_4", PossessedHelmScene::logPet);
        step(16, "suck_done", () -> {
            release();
            logPrisoners();
        });

        // Look at each chain slot in turn.
        step(6, "chains_view", () -> lookAtSlot(0));
        // An index past the slot count wraps around, so fewer than four slots still give a valid
        // slot.
        step(16, "chains_1", () -> lookAtSlot(1));
        step(10, "chains_2", () -> lookAtSlot(2));
        step(10, "chains_3", () -> lookAtSlot(3));

        // Spit a prisoner out of the door.
        step(10, "spit_view", () -> lookAtDoor(10.0F));
        // A single press rather than a hold.
        step(6, "spit_start", () -> click(HelmClient.SPIT));
        step(3, "spit_1", () -> {
        });
        // Switches to the outside door view three ticks after the press.
        step(3, "spit_2", PossessedHelmScene::witnessDoor);
        step(4, "spit_3", () -> {
        });
        step(4, "spit_4", () -> {
        });
        step(6, "spit_5", () -> {
        });
        // Faces the player along the building's heading, tilted up 12 degrees, with the
        // front-facing third-person camera.
        step(12, "spit_front", () -> {
            unwitness();
            if (mc().player != null && pet() != null) {
                mc().player.setYRot(pet().heading());
                mc().player.setXRot(-12.0F);
            }
            mc().options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        });
        step(16, "spit_out", PossessedHelmScene::logPrisoners);

        // Let go of the wheel.
        step(10, "release_view", () -> {
            mc().options.setCameraType(CameraType.FIRST_PERSON);
            if (mc().gui.hud.isHidden()) {
                mc().gui.hud.toggle();
            }
            if (mc().player != null) {
                mc().player.setXRot(15.0F);
            }
        });
        // Sneak is released two ticks later. release_2 then logs true if the player is no longer
        // riding anything.
        step(10, "release_start", () -> hold(mc().options.keyShift));
        step(2, "release_1", PossessedHelmScene::release);
        step(4, "release_2", () -> log("let go: "
                + (mc().player != null && !mc().player.isPassenger())));
        step(12, "release_done", () -> {
        });
        // The screenshot of release_done is taken before this runs. stop ends the client, so this
        // step's own result is never shot.
        step(20, "done", () -> {
            unwitness();
            if (mc().gui.hud.isHidden()) {
                mc().gui.hud.toggle();
            }
            log("PASS: every step ran");
            mc().stop();
        });
    }

    /** Press a key and keep it held until release(). */
    private static void hold(KeyMapping k) {
        // The key is resolved from the mapping's saved binding, so a rebound control presses
        // whatever it is bound to. The same key held twice is listed twice, and release clears
        // both entries.
        InputConstants.Key key = InputConstants.getKey(k.saveString());
        HELD.add(key);
        KeyMapping.set(key, true);
    }

    /**
     * Lets go of every held key at once; no single key can be released on its own.
     */
    private static void release() {
        for (InputConstants.Key k : HELD) {
            KeyMapping.set(k, false);
        }
        HELD.clear();
    }

    /** Press a key once without holding it. */
    private static void click(KeyMapping k) {
        KeyMapping.click(InputConstants.getKey(k.saveString()));
    }

    private static void aim() {
        PossessedBuildingEntity p = pet();
        if (p == null) {
            return;
        }
        // Stand behind the helm and look along the cabin's heading.
        Vec3 stand = p.helmWorld(-0.25, 0.0, 0.0);
        // Stands a quarter block behind the helm point and 0.05 up, facing the building's heading
        // and pitched 32 degrees down. Locale.ROOT keeps the decimals as dots for the command
        // parser.
        cmd(String.format(Locale.ROOT, "tp @s %.3f %.3f %.3f %.1f %.1f",
                stand.x, stand.y + 0.05, stand.z, p.heading(), 32.0));
    }

    private static void takeWheel() {
        PossessedBuildingEntity p = pet();
        if (p == null || mc().player == null || mc().gameMode == null) {
            return;
        }
        // Right-click the wheel hub as the client would.
        Vec3 hub = p.helmWorld(0.55, 1.0, 0.0);
        // The hit point is 0.55 ahead of and 1 above the helm point. looksAtWheel is logged before
        // the interaction, so it reflects the aim set by an earlier aim step.
        log("looks at the wheel (client): " + p.looksAtWheel(mc().player));
        mc().gameMode.interact(mc().player, p,
                new EntityHitResult(p, hub), InteractionHand.MAIN_HAND);
    }

    /** Move the detached camera to eye, looking at target. */
    private static void witness(Vec3 eye, Vec3 target) {
        if (mc().level == null) {
            return;
        }
        ArmorStand cam = witness;
        // One invisible, gravity-free armor stand is reused. A new one is made only when none
        // exists or the old one was removed, and it is added to the client level.
        if (cam == null || cam.isRemoved()) {
            cam = new ArmorStand(EntityTypes.ARMOR_STAND, mc().level);
            cam.setInvisible(true);
            cam.setNoGravity(true);
            cam.setId(-6660);
            mc().level.addEntity(cam);
            witness = cam;
        }
        double dx = target.x - eye.x;
        double dy = target.y - eye.y;
        double dz = target.z - eye.z;
        // Yaw follows the game's convention where 0 faces +Z: a target one block toward -X gives
        // atan2(1, 0) = 90 degrees. Pitch is negative when the target is above the eye.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Subtracting the eye height places the stand so that its eye, not its feet, lands on the
        // requested point.
        cam.snapTo(eye.x, eye.y - cam.getEyeHeight(), eye.z, yaw, pitch);
        cam.setYHeadRot(yaw);
        cam.setYBodyRot(yaw);
        mc().setCameraEntity(cam);
    }

    private static void witnessHelm(double ahead, double up, double right, double la, double lu, double lr) {
        PossessedBuildingEntity p = pet();
        if (p == null) {
            return;
        }
        witness(p.helmWorld(ahead, up, right), p.helmWorld(la, lu, lr));
    }

    /** Put the camera just outside the mouth, looking at the threshold. */
    private static void witnessDoor() {
        PossessedBuildingEntity p = pet();
        if (p == null) {
            return;
        }
        Vec3 m = p.mouthWorld();
        Vec3 dir = p.mouthDir();
        // side is dir turned 90 degrees on the horizontal plane: dir (0, 0, 1) gives side (-1, 0,
        // 0).
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        // The camera sits 7.5 out, 6.5 to the side and 2.2 up from the mouth, aimed 2.2 out and
        // 0.9 below it.
        witness(m.add(dir.scale(7.5)).add(side.scale(6.5)).add(0.0, 2.2, 0.0),
                m.add(dir.scale(2.2)).add(0.0, -0.9, 0.0));
    }

    /**
     * With no witness set, only the camera is reset. A witness stand is discarded and cleared, so
     * the next witness call builds a fresh one.
     */
    private static void unwitness() {
        if (mc().player != null) {
            mc().setCameraEntity(mc().player);
        }
        if (witness != null) {
            witness.discard();
            witness = null;
        }
    }

    /** Summon living targets out of the doorway, spread across the approach. */
    private static void enemies(int from, String... mobs) {
        PossessedBuildingEntity p = pet();
        if (p == null) {
            return;
        }
        Vec3 m = p.mouthWorld();
        Vec3 dir = p.mouthDir();
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        for (int k = 0; k < mobs.length; k++) {
            // Mob k stands 4.5 + 1.4k blocks out and (k - 0.5) * 1.8 to the side. Two mobs land at
            // 4.5 and 5.9 out, 0.9 to either side of the axis, summoned at gy, persistent and
            // tagged helm_enemy.
            Vec3 at = m.add(dir.scale(4.5 + k * 1.4)).add(side.scale((k - 0.5) * 1.8));
            cmd(String.format(Locale.ROOT,
                    "summon %s %.2f %d %.2f {PersistenceRequired:1b,Tags:[\"helm_enemy\"]}",
                    mobs[k], at.x, gy, at.z));
        }
        log("enemies " + from + ": " + String.join(", ", mobs));
    }

    private static void lookAtDoor(float pitch) {
        PossessedBuildingEntity p = pet();
        if (p == null || mc().player == null) {
            return;
        }
        mc().options.setCameraType(CameraType.FIRST_PERSON);
        Vec3 m = p.mouthWorld();
        Vec3 eye = mc().player.getEyePosition();
        // Only yaw is aimed at the mouth; pitch is used as passed in.
        mc().player.setYRot((float) Math.toDegrees(Math.atan2(-(m.x - eye.x), m.z - eye.z)));
        mc().player.setXRot(pitch);
    }

    private static void lookAtSlot(int i) {
        PossessedBuildingEntity p = pet();
        if (p == null || mc().player == null) {
            return;
        }
        List<HousePrison.Slot> slots = p.prisonSlots();
        if (slots.isEmpty()) {
            return;
        }
        // Aims 0.9 above the slot's feet, converted from the building's local frame to world
        // coordinates, with the same yaw and pitch math as the witness camera.
        HousePrison.Slot s = slots.get(i % slots.size());
        Vec3 w = p.localToWorld(s.feet().x, s.feet().y + 0.9, s.feet().z);
        Vec3 eye = mc().player.getEyePosition();
        double dx = w.x - eye.x;
        double dy = w.y - eye.y;
        double dz = w.z - eye.z;
        mc().player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mc().player.setXRot((float) -Math.toDegrees(Math.atan2(dy,
                Math.sqrt(dx * dx + dz * dz))));
    }

    private static void logPet() {
        PossessedBuildingEntity p = pet();
        if (p == null) {
            log("no possessed building");
            return;
        }
        // Prints the building's phase, block count, rotations, position, wheel values, helm spot
        // and prisoner count on one line.
        log(String.format(Locale.ROOT,
                "the house: %s, %d blocks, yaw %.1f, heading %.1f, at %s, wheel %.2f spin %.1f, helm %s, prisoners %d",
                p.phase(), p.shape().size(), p.bodyYaw(), p.heading(),
                p.blockPosition().toShortString(), p.wheelGrowth(0.0F),
                p.wheelSpin(),
                p.helmSpot() == null ? "none" : p.helmSpot().stand.toShortString() + " " + p.helmSpot().facing,
                p.prisoners().size()));
    }

    private static void logPrisoners() {
        PossessedBuildingEntity p = pet();
        if (p == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (LivingEntity e : p.prisoners()) {
            // Each prisoner appears as type@slot.
            sb.append(' ').append(e.getType().toShortString()).append('@').append(p.prisonerSlot(e));
        }
        log("chained:" + sb + " (slots " + p.prisonSlots().size() + ")");
    }

    private static @Nullable PossessedBuildingEntity pet() {
        Minecraft mc = mc();
        if (mc.level == null) {
            return null;
        }
        // The first live possessed building in the level.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof PossessedBuildingEntity p && p.isAlive()) {
                return p;
            }
        }
        return null;
    }

    /** Aim from (x, gy + dy, z) at (fx, gy + fdy, fz). */
    private static void look(double x, double dy, double z, double fx, double fdy, double fz) {
        // Creative mode with flying on keeps the player still at a mid-air viewpoint; the waking
        // step undoes both.
        cmd("gamemode creative");
        if (mc().player != null) {
            mc().player.getAbilities().flying = true;
        }
        cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
                x, gy + dy, z, fx, gy + fdy, fz));
    }

    private static String f(String format, Object... args) {
        // Locale.ROOT keeps number formatting the same whatever the system locale.
        return String.format(Locale.ROOT, format, args);
    }

    private static void tick() {
        // Held keys are re-pressed first, on every tick, even before the script starts or after it
        // ends, so they stay down whatever else changes their state.
        for (InputConstants.Key k : HELD) {
            KeyMapping.set(k, true);
        }
        if (index < 0) {
            // Start once the title screen is up.
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            // The first step's delay is used as is; later delays are clamped to at least 1.
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) {
            return;
        }
        Step s = STEPS.get(index);
        // A false gate holds the step for up to 600 ticks. After that, the countdown goes on as if
        // the gate were open, and the counter starts again at zero only when the step runs, so
        // gate ticks never count toward the step's delay.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            if (gateWaited++ < 600) {
                return;
            }
        }
        // With delay d, a step runs on the d-th counted tick: wait 5 drops to 4, 3, 2, 1, 0, and
        // the step runs when it reaches 0.
        if (--wait > 0) {
            return;
        }
        gateWaited = 0;
        if (index > 0) {
            // Screenshot what the previous step produced.
            shot(STEPS.get(index - 1).name());
        }
        // A failing action is logged and the script still advances, so later steps run even if
        // this one did nothing.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip 6.6.6 scene] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            // The clamp to 1 means a zero or negative delay still waits one tick.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    /**
     * Adds two steps with the same delay: an ungated marker, whose name appears on the screenshot
     * taken when the gated step runs, and the gated step itself. The gate blocks only the second.
     */
    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // An empty marker step before the gated one.
        STEPS.add(new Step(delay, name + "_gate", () -> {
        }, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands are dropped when there is no player, as before the world opens.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        try {
            // Chat is cleared first so log and command messages stay out of the image. The file is
            // named after the step and written under the game directory, and a failure only logs a
            // warning.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory, "fwip_666_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {
                    });
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip 6.6.6 scene] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip 6.6.6 scene] {}", s);
    }
}
