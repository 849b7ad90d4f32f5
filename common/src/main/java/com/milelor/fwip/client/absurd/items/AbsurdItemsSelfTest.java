/*
 * Runs a scripted client-side screenshot session when an environment variable is set. init
 * registers tick on every client tick and fills STEPS through build; tick then waits for the title
 * screen and walks STEPS one entry at a time. Each step's action runs, the step's delay counts
 * down, and a screenshot named after the step is saved before the next step starts. Gated steps
 * poll a condition each tick until it holds or their timeout passes. The scene helpers share the
 * static ground height gy and east offset ox, and build world positions from them as commands sent
 * as the player.
 */
package com.milelor.fwip.client.absurd.items;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.items.BankCounterEntity;
import com.milelor.fwip.dart.behavior.absurd.items.LootGoblinEntity;
import com.milelor.fwip.dart.behavior.absurd.items.PocketCritterItem;
import com.milelor.fwip.dart.behavior.absurd.items.SoundSpike;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * Screenshot self-test for the absurd items, armed by {@code FWIP_DEV_SELFTEST_ABSURDITEMS=1}:
 * creates a fresh world, plays a scripted series of scenes and saves a screenshot after each
 * named step.
 */
final class AbsurdItemsSelfTest {

    private AbsurdItemsSelfTest() {}

    /**
     * delay is the number of ticks to wait after the action before the screenshot and the next
     * step; gate is null for plain steps; timeout is how many failed gate checks are tolerated,
     * and is 0 for plain steps.
     */
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate, int timeout) {}

    /**
     * Filled once by build and read in order by tick through index.
     */
    private static final List<Step> STEPS = new ArrayList<>();

    /**
     * -1 means the run has not started; tick sets it to 0 once a title screen is showing.
     */
    private static int index = -1;
    /**
     * Ticks left before tick does anything more; it is decremented before the test, so a value of
     * 1 lets the very next tick proceed.
     */
    private static int wait;
    /**
     * Failed checks of the current gate so far; reset to 0 whenever any step runs.
     */
    private static int gateWaited;
    /**
     * Name of the last step that wants a screenshot, taken once that step's delay has run out.
     */
    private static @Nullable String pendingShot;
    /** Ground height of the current pen, set once the world has landed. */
    private static double gy;
    /** East offset of the current scene, so two clips never share a frame. */
    private static double ox;

    /**
     * Exits without registering anything unless the variable is exactly "1"; registration happens
     * before build, but tick does nothing until a title screen is shown.
     */
    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_ABSURDITEMS"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip absurditems selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    /** The tests, in the order they run. A step prefixed {@code ~} takes no screenshot. */
    private static void build() {
        // tick already waits 20 ticks once the title screen appears; this empty step adds 40 more
        // before the world is created.
        step(40, "~title", () -> {});
        // A fresh TitleScreen is set first, and the current screen is passed to createFreshLevel.
        // The timestamp makes every run create a new save, and the fixed seed 8642 gives the same
        // terrain each run.
        step(5, "~create_world", () -> {
            Minecraft mc = mc();
            mc.gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings(
                    "Fwip absurditems selftest",
                    GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT,
                    true,
                    WorldDataConfiguration.DEFAULT);
            mc.createWorldOpenFlows()
                    .createFreshLevel(
                            "fwip_absurditems_" + System.currentTimeMillis(),
                            settings,
                            new WorldOptions(8642L, false, false),
                            WorldPresets::createTestWorldDimensions,
                            mc.gui.screen());
        });
        // Waits until a level and player exist and no screen is open; the "~in_world" name gives
        // this gate a 6000-tick timeout instead of 200.
        gate(
                () -> {
                    Minecraft mc = mc();
                    return mc.level != null && mc.player != null && mc.gui.screen() == null;
                },
                60,
                "~in_world",
                () -> {
                    // gy is floored once here and used by cam, summon and item as the ground level
                    // of every later scene. The gamerules and the kill stop time, weather,
                    // spawning and command feedback from changing frames between runs.
                    gy = Math.floor(mc().player.getY());
                    cmd("gamerule send_command_feedback false");
                    cmd("gamerule advance_time false");
                    cmd("gamerule advance_weather false");
                    cmd("gamerule spawn_mobs false");
                    cmd("gamerule spawn_monsters false");
                    cmd("time set noon");
                    cmd("weather clear");
                    cmd("kill @e[type=!player]");
                    // Only x and height are offset by ox and gy; z is absolute, so scenes move
                    // along X alone.
                    cam(0, 1.6, -2.5, 0.0f, 18.0f);
                    // NoAI:1b keeps each prop where it was summoned.
                    summon("cow", 0.0, 0, 3.0, 180.0f, "fc_cow", ",NoAI:1b");
                    summon("chicken", -3.0, 0, 3.0, 90.0f, "fc_c1", ",NoAI:1b");
                    summon("chicken", 3.0, 0, 3.0, -90.0f, "fc_c2", ",NoAI:1b");
                    summon("rabbit", 1.5, 0, 5.5, 0.0f, "fc_c3", ",NoAI:1b");
                });

        // ---- Food Chain Dart -------------------------------------------
        step(10, "fc_hungry", () -> cmd("fwip dart hit food_chain_dart @e[tag=fc_cow,limit=1]"));
        // Moves the first chicken onto the cow's current position.
        step(4, "fc_slurp", () -> cmd("execute at @e[tag=fc_cow,limit=1] run tp @e[tag=fc_c1,limit=1] ~ ~ ~"));
        step(6, "fc_gulp", () -> {});
        step(18, "fc_grown", () -> {
            cmd("execute at @e[tag=fc_cow,limit=1] run tp @e[tag=fc_c2,limit=1] ~ ~ ~");
            cmd("execute at @e[tag=fc_cow,limit=1] run tp @e[tag=fc_c3,limit=1] ~ ~ ~");
        });
        // Yaw -90 faces +X, so a camera at x -4.5 looks east at the cow at x 0.
        step(5, "fc_side", () -> cam(-4.5, 1.4, 3.0, -90.0f, 10.0f));
        step(3, "fc_burst", () -> cmd("kill @e[tag=fc_cow,limit=1]"));
        step(10, "fc_burst_after", () -> {});

        // ---- Knockback Bank Dart ---------------------------------------
        step(10, "~kb_setup", () -> {
            // After this call ox is 48, so this scene is built 48 blocks east of the first one.
            nextScene();
            // A camera only 0.3 above the ground and 0.6 in front of the pen.
            cam(0, 0.3, -0.6, 0.0f, 18.0f);
            summon("husk", 0.0, 0, 3.0, 180.0f, "kb", ",NoAI:1b,IsBaby:0b");
        });
        step(14, "kb_open", () -> cmd("fwip dart hit knockback_bank_dart @e[tag=kb,limit=1]"));
        step(4, "~kb_look", () -> {
            fly();
            // Flight is turned on first so the player stays at the mid-air spot: 1.3 above each
            // bank counter and 2.2 toward -Z, facing +Z with a 25-degree downward pitch.
            cmd("execute as @e[type=fwip:bank_counter] at @s run tp @p ~ ~1.3 ~-2.2 0 25");
        });
        step(10, "kb_coins", () -> cmd("fwip dart bank deposit @e[tag=kb,limit=1] 4 90"));
        step(8, "kb_shake", () -> cmd("fwip dart bank deposit @e[tag=kb,limit=1] 3 90"));
        // NoAI off, so it can move again.
        step(8, "kb_rattle", () -> {
            cmd("fwip dart bank deposit @e[tag=kb,limit=1] 11 90");
            // Clearing NoAI here lets the husk move for the later withdraw and launch shots.
            cmd("data merge entity @e[tag=kb,limit=1] {NoAI:0b}");
        });
        // Look at the bank counter before withdrawing.
        step(
                1,
                "~kb_withdraw",
                () -> {
                    // first returns the first living counter in render order; without one the
                    // camera stays put but the withdraw is still sent.
                    BankCounterEntity counter = first(BankCounterEntity.class);
                    if (counter != null)
                        lookFrom(counter, 0.0, 1.9, -3.4, 1.45);
                    cmd("fwip dart bank withdraw @e[tag=kb,limit=1]");
                });
        // Waits until some counter reports pressTime() above 0, with the default 200-tick timeout.
        gate(AbsurdItemsSelfTest::counterPressed, 2, "kb_withdraw", () -> {});
        // A wide shot 9 blocks west of the pen and 9 toward -Z, facing +Z.
        step(1, "~kb_wide", () -> cam(-9.0, 0, -9.0, 0.0f, 6.0f));
        step(7, "kb_launched", () -> {});
        step(
                4,
                "~kb_to_host",
                () -> {
                    fly();
                    // Places the camera 1 block above the husk and 4 blocks toward -Z of it.
                    cmd("execute as @e[tag=kb,limit=1] at @s run tp @p ~ ~1 ~-4 0 12");
                });
        // Removes the dart's effect from the husk before the closing shot.
        step(12, "kb_close", () -> cmd("effect clear @e[tag=kb] fwip:knockback_bank_dart"));

        // ---- Sound Tax Dart --------------------------------------------
        step(10, "~st_setup", () -> {
            // ox becomes 96 for this scene.
            nextScene();
            cam(0, 0.4, 0.2, 0.0f, 22.0f);
            summon("husk", -0.9, 0, 3.0, -90.0f, "st", ",NoAI:1b");
            summon("creeper", 4.0, 0, 7.0, 180.0f, "stc", ",NoAI:1b");
        });
        step(6, "st_levy", () -> cmd("fwip dart hit sound_tax_dart @e[tag=st,limit=1]"));
        // Move it forward six times, making a step sound each time.
        step(10, "st_cubes", () -> {
            // Six moves of 0.3 carry the husk 1.8 blocks east, with one step sound sent after each
            // move.
            for (int i = 0; i < 6; i++) {
                cmd("execute as @e[tag=st,limit=1] at @s run tp @s ~0.3 ~ ~");
                cmd("fwip dart soundtax make @e[tag=st,limit=1] step");
            }
        });
        // Hurt it, then wait for a sound spike to show up.
        step(1, "~st_hurt", () -> cmd("damage @e[tag=st,limit=1] 1"));
        // Waits for any living SoundSpike entity on the client, with the 200-tick default.
        gate(() -> any(SoundSpike.class), 2, "st_spikes", () -> {});
        step(8, "~st_note_1", () -> {
            // The same position as the setup camera, but level with pitch 0.
            cam(0, 0.4, 0.2, 0.0f, 0.0f);
            cmd("fwip dart soundtax make @e[tag=st,limit=1] ambient");
        });
        step(8, "~st_note_2", () -> cmd("fwip dart soundtax make @e[tag=st,limit=1] ambient"));
        step(8, "st_notes", () -> cmd("fwip dart soundtax make @e[tag=st,limit=1] ambient"));
        step(5, "~st_sphere_cam", () -> cam(4.0, 0.6, 1.5, 0.0f, 12.0f));
        // The creeper summoned at x 4, z 7 is hit and then made to play an explosion sound.
        step(5, "st_sphere", () -> {
            cmd("fwip dart hit sound_tax_dart @e[tag=stc,limit=1]");
            cmd("fwip dart soundtax make @e[tag=stc,limit=1] explosion");
        });
        step(20, "st_sphere_rolling", () -> {});

        // ---- Loot Goblin ------------------------------------------------
        step(
                10,
                "~lg_setup",
                () -> {
                    // ox becomes 144; the game mode returns to creative in ~lg_flee_setup.
                    nextScene();
                    cmd("gamemode spectator");
                    cam(0, -0.3, -0.6, 0.0f, 20.0f);
                    // PickupDelay 32767 and zero Motion keep each stack where it is summoned and
                    // out of the player's hands.
                    item("diamond", 3, 0.0, 0, 2.0);
                    item("iron_ingot", 5, 2.5, 0, 4.0);
                    item("gold_ingot", 2, -2.0, 0, 5.0);
                    item("coal", 9, 1.0, 0, 6.5);
                });
        // The selector picks the item nearest the pen spot x 0, z 2.0, the diamond stack; with ox
        // 144 it reads x=144.00,y=<gy>,z=2.00.
        step(
                3,
                "lg_sprout_3",
                () -> cmd(String.format(
                        Locale.ROOT,
                        "fwip dart goblin sprout @e[type=item,limit=1,sort=nearest,x=%.2f,y=%.2f,z=%.2f]",
                        ox,
                        gy,
                        2.0)));
        step(5, "lg_sprout_8", () -> {});
        // Once the goblin is on the ground, look at it from the front.
        gate(
                () -> {
                    // Polls until the goblin with the most stacks exists and reports being on the
                    // ground.
                    LootGoblinEntity g = richestGoblin();
                    return g != null && g.onGround();
                },
                1,
                "~lg_landed",
                () -> faceGoblin(2.2, 0.75, 0.0));
        step(4, "lg_front", () -> {});
        // A 40-tick delay leaves time for the high camera, 3.5 up at a 45-degree pitch, to watch
        // the grabbing.
        step(40, "lg_grabbing", () -> cam(0, 3.5, -2.0, 0.0f, 45.0f));
        step(4, "lg_sack", () -> faceGoblin(-1.4, 0.95, 0.6));
        // A lone dirt stack 24 blocks west of the pen, at z 2.0.
        step(3, "~lg_block_item", () -> item("dirt", 1, -24.0, 0, 2.0));
        step(
                12,
                "~lg_block_sprout",
                () -> cmd(String.format(
                        Locale.ROOT,
                        "fwip dart goblin sprout @e[type=item,limit=1,sort=nearest,x=%.2f,y=%.2f,z=%.2f]",
                        ox - 24.0,
                        gy,
                        2.0)));
        step(
                4,
                "lg_block",
                () -> faceGoblinNear(ox - 24.0, 2.0, 1.6, 0.8));
        step(
                6,
                "~lg_flee_setup",
                () -> {
                    cmd("gamemode creative");
                    LootGoblinEntity g = richestGoblin();
                    if (g != null) {
                        // cam adds ox back, so subtracting it here gives world coordinates: a
                        // goblin at x 146 with ox 144 puts the camera at x 148, 2 blocks east and
                        // 2.5 blocks toward -Z of it, at the pen's ground height plus 0.2.
                        cam(g.getX() - ox + 2.0, 0.2, g.getZ() - 2.5, 40.0f, 22.0f);
                    }
                });
        step(8, "lg_flee", () -> {});
        step(
                8,
                "lg_collapse",
                () -> {
                    LootGoblinEntity g = richestGoblin();
                    if (g != null) {
                        // The goblin is named by its UUID string, since it has no tag to select it
                        // by.
                        cmd("fwip dart goblin collapse " + g.getStringUUID());
                    }
                });
        step(14, "lg_collapsed", () -> {});

        // ---- Inventory Ecosystem ---------------------------------------
        step(
                10,
                "~ie_setup",
                () -> {
                    // ox becomes 192; survival mode and a cleared inventory give the inventory
                    // shots a known starting state.
                    nextScene();
                    cmd("gamemode survival");
                    cmd("clear @s");
                    cam(0, 0, -1.5, 0.0f, 15.0f);
                    summon("rabbit", 0.0, 0, 3.0, 180.0f, "ie_rabbit", ",NoAI:1b");
                    summon("sheep", -2.5, 0, 4.0, 180.0f, "ie_sheep", ",NoAI:1b");
                    summon("creeper", 2.5, 0, 4.0, 180.0f, "ie_creeper", ",NoAI:1b");
                    // Resistance at amplifier 4 for 60 seconds, with the final argument hiding its
                    // particles.
                    cmd("effect give @s minecraft:resistance 60 4 true");
                });
        step(6, "ie_shrink", () -> cmd("fwip dart fire inventory_ecosystem_dart entity @s @e[tag=ie_rabbit,limit=1]"));
        step(12, "ie_shrunk", () -> {});
        step(
                6,
                "~ie_pocket",
                () -> {
                    // The sheep and creeper are pocketed into the player's inventory, and fixed
                    // stacks are placed around them.
                    cmd("fwip dart critter pocket @e[tag=ie_sheep,limit=1] @s");
                    cmd("item replace entity @s hotbar.3 with minecraft:tnt 4");
                    cmd("item replace entity @s inventory.20 with minecraft:gunpowder 3");
                    cmd("item replace entity @s inventory.19 with minecraft:wheat 6");
                    cmd("item replace entity @s hotbar.5 with minecraft:wheat 12");
                    cmd("fwip dart critter pocket @e[tag=ie_creeper,limit=1] @s");
                    cmd("give @s fwip:captured_sound");
                });
        step(8, "ie_hotbar", () -> {});
        // Opens the player's inventory so the next shots show the inventory screen.
        step(8, "ie_inventory", () -> mc().gui.setScreen(new InventoryScreen(mc().player)));
        step(1, "~ie_hop", () -> cmd("fwip dart critter hop @s"));
        // Waits until CritterHopClient.hopping() returns true, with the default 200-tick timeout.
        gate(CritterHopClient::hopping, 3, "ie_hop_mid", () -> {});
        step(8, "ie_hop_landed", () -> {});
        step(4, "~ie_close", () -> mc().gui.setScreen(null));
        step(6, "ie_hiss", () -> {});
        // Wait up to 140 ticks for the pocketed creeper to be gone from the inventory.
        gate(() -> !carriesCritter(EntityTypes.CREEPER), 3, "ie_boom", () -> {}, 140);
        // Runs only after the creeper gate above has passed or timed out, and drops whatever
        // critter is still held.
        step(4, "~ie_release", AbsurdItemsSelfTest::throwCritter);
        step(3, "ie_release", () -> {});
        step(10, "ie_released", () -> {});

        step(
                5,
                "~done",
                () -> {
                    // tick logs any step that throws and then moves on, so reaching this step
                    // means each earlier step was attempted.
                    log("PASS: every step ran");
                    mc().stop();
                });
    }

    private static boolean any(Class<? extends Entity> type) {
        // True when first finds at least one living instance.
        return first(type) != null;
    }

    /**
     * Scans the client's render list rather than the server, and returns the first living match in
     * iteration order; it returns null when no level is loaded.
     */
    private static <T extends Entity> @Nullable T first(Class<T> type) {
        if (mc().level == null) return null;
        for (Entity e : mc().level.entitiesForRendering()) {
            if (type.isInstance(e) && e.isAlive()) {
                return type.cast(e);
            }
        }
        return null;
    }

    /**
     * Teleports the player to an offset from the entity, looking at a point {@code lookUp} above
     * the entity's feet.
     */
    private static void lookFrom(Entity e, double dx, double eyeUp, double dz, double lookUp) {
        // The eye sits at the given offset from the entity, and the target vector runs from that
        // eye to a point lookUp above the entity's feet.
        double ex = e.getX() + dx;
        double ey = e.getY() + eyeUp;
        double ez = e.getZ() + dz;
        double tx = e.getX() - ex;
        double ty = e.getY() + lookUp - ey;
        double tz = e.getZ() - ez;
        // Minecraft's yaw 0 faces +Z, so the atan2 angle from +X is turned back by 90 degrees.
        float yaw = (float) (Math.toDegrees(Math.atan2(tz, tx)) - 90.0);
        // Pitch is negated because positive pitch looks down. For lookFrom(counter, 0, 1.9, -3.4,
        // 1.45): tx 0, tz 3.4 gives yaw 0; ty -0.45 over 3.4 gives atan2 about -7.5, so pitch is
        // about 7.5, slightly downward.
        float pitch = (float) -Math.toDegrees(Math.atan2(ty, Math.sqrt(tx * tx + tz * tz)));
        fly();
        // tp places the feet, so 1.62, the standing eye height, is taken off the eye's Y.
        cmd(String.format(
                Locale.ROOT, "tp @s %.3f %.3f %.3f %.1f %.1f", ex, ey - 1.62, ez, yaw, pitch));
    }

    /** Whether any bank counter is currently being pressed. */
    private static boolean counterPressed() {
        if (mc().level == null) return false;
        for (Entity e : mc().level.entitiesForRendering()) {
            // Any counter with a positive pressTime() counts as pressed.
            if (e instanceof BankCounterEntity c && c.pressTime() > 0) return true;
        }
        return false;
    }

    /** The living goblin carrying the most stacks. */
    private static @Nullable LootGoblinEntity richestGoblin() {
        if (mc().level == null) return null;
        LootGoblinEntity best = null;
        for (Entity e : mc().level.entitiesForRendering()) {
            if (e instanceof LootGoblinEntity g
                    && g.isAlive()
                    && (best == null || g.stacks() > best.stacks())) {
                best = g;
            }
        }
        return best;
    }

    /** The living goblin closest to the given horizontal position. */
    private static @Nullable LootGoblinEntity goblinNear(double x, double z) {
        if (mc().level == null) return null;
        LootGoblinEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity e : mc().level.entitiesForRendering()) {
            if (e instanceof LootGoblinEntity g && g.isAlive()) {
                // Squared horizontal distance is enough, since it is only compared; height is
                // ignored.
                double d = (g.getX() - x) * (g.getX() - x) + (g.getZ() - z) * (g.getZ() - z);
                if (d < bestD) {
                    bestD = d;
                    best = g;
                }
            }
        }
        return best;
    }

    /** Faces the goblin from {@code ahead} blocks along its own facing and {@code eyeH} up. */
    private static void faceGoblin(double ahead, double eyeH, double side) {
        LootGoblinEntity g = richestGoblin();
        if (g != null) {
            lookAt(g, ahead, eyeH, side);
        }
    }

    /** Same, for the goblin nearest a position rather than the richest one. */
    private static void faceGoblinNear(double x, double z, double ahead, double eyeH) {
        LootGoblinEntity g = goblinNear(x, z);
        if (g != null) {
            lookAt(g, ahead, eyeH, 0.0);
        }
    }

    private static void lookAt(Entity g, double ahead, double eyeH, double side) {
        float yaw = g.getYRot();
        // Builds a forward vector from the yaw. Yaw 0 gives forward (0, 1), facing +Z, and right
        // (-1, 0).
        double fx = -Math.sin(Math.toRadians(yaw));
        double fz = Math.cos(Math.toRadians(yaw));
        double rx = -fz; // the body's right, for `side`
        double rz = fx;
        double ex = g.getX() + fx * ahead + rx * side;
        double ey = g.getY() + eyeH;
        double ez = g.getZ() + fz * ahead + rz * side;
        // The camera aims at 55% of the entity's bounding-box height above its feet.
        double tx = g.getX(), ty = g.getY() + g.getBbHeight() * 0.55, tz = g.getZ();
        double dx = tx - ex;
        double dy = ty - ey;
        double dz = tz - ez;
        // Uses the same angle math as lookFrom. For a goblin at yaw 0 with ahead 2.2, the eye is
        // 2.2 toward +Z; dz -2.2, dx 0 gives atan2 -90 and a yaw of -180, facing back toward -Z.
        float camYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float camPitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        // Unlike lookFrom and cam, this method does not call fly() itself.
        cmd(String.format(
                Locale.ROOT, "tp @s %.3f %.3f %.3f %.1f %.1f", ex, ey - 1.62, ez, camYaw, camPitch));
    }

    /** Whether any stack in the inventory carries the given critter. */
    private static boolean carriesCritter(EntityType<?> type) {
        // Checks every container slot, and compares entity types by reference; stacks for which
        // critter returns null are skipped.
        if (mc().player == null) return false;
        Inventory inv = mc().player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            PocketCritterItem.Critter c = PocketCritterItem.critter(inv.getItem(i));
            if (c != null && c.entity().type() == type) return true;
        }
        return false;
    }

    /** Throws the first critter found in the hotbar or main inventory out of its slot. */
    private static void throwCritter() {
        if (mc().player == null || mc().gameMode == null) return;
        LocalPlayer p = mc().player;
        Inventory inv = p.getInventory();
        // Only indices 0 to 35, the hotbar and main inventory, are searched.
        for (int i = 0; i < 36; i++) {
            if (PocketCritterItem.isCritter(inv.getItem(i))) {
                // Inventory menu numbering: main slots 9..35 keep their index, hotbar 0..8 sits
                // at 36..44.
                int menuSlot = i < 9 ? 36 + i : i;
                mc().gameMode.handleContainerInput(
                        p.inventoryMenu.containerId, menuSlot, 0, ContainerInput.THROW, p);
                // Only the first critter found is thrown.
                return;
            }
        }
    }

    private static void tick() {
        // Until a title screen is seen nothing runs; then the first step is scheduled 20 ticks
        // later.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            wait = 20;
            return;
        }

        // Keep chat lines and toasts out of the screenshots.
        mc().gui.hud.getChat().clearMessages(false);
        mc().gui.toastManager().clear();

        if (--wait > 0) return;
        // The previous step's shot is taken before the next action, so each image shows the scene
        // delay ticks after that step ran.
        if (pendingShot != null) {
            shot(pendingShot);
            pendingShot = null;
        }
        // Once every step has run, the only work left each tick is the clearing above.
        if (index >= STEPS.size()) return;

        Step s = STEPS.get(index);
        // Each failed check costs one tick. With timeout 200, checks 1 to 200 wait, and on the
        // 201st the step is logged and run anyway.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            if (++gateWaited <= s.timeout()) {
                wait = 1;
                return;
            }
            log("step " + s.name() + ": its condition never came (waited " + s.timeout()
                    + " ticks), running it anyway");
        }
        gateWaited = 0;
        // A throwing action is logged as an error, but index still advances and its screenshot is
        // still queued.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip absurditems selftest] step {} failed", s.name(), ex);
        }
        index++;
        // Names starting with ~ never queue a screenshot.
        if (!s.name().startsWith("~")) {
            pendingShot = s.name();
        }
        // A delay of 0 is raised to 1, so the next step never runs on the same tick; a gate's
        // delay counts from its action, not from its first poll.
        wait = Math.max(1, s.delay());
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null, 0));
    }

    /**
     * A step that waits for its condition before running; it gives up and runs anyway after
     * 6000 ticks when entering the world and 200 ticks otherwise.
     */
    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // The timeout is chosen by name: only "~in_world" gets 6000 ticks.
        gate(condition, delay, name, action, name.equals("~in_world") ? 6000 : 200);
    }

    private static void gate(
            BooleanSupplier condition, int delay, String name, Runnable action, int timeout) {
        STEPS.add(new Step(delay, name, action, condition, timeout));
    }

    /** Sends a command as the player. */
    private static void cmd(String command) {
        // Without a player the command is silently dropped, so actions that run before a world
        // loads have no effect.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    /** Clears the pen with `/kill @e[type=!player]` and steps one scene east. */
    private static void nextScene() {
        // Each call both clears every non-player entity and moves the pen 48 blocks further east.
        cmd("kill @e[type=!player]");
        ox += 48.0;
    }

    private static void fly() {
        // Only sets flying when the abilities allow it, so in survival the camera moves without
        // flight.
        if (mc().player != null && mc().player.getAbilities().mayfly) {
            mc().player.getAbilities().flying = true;
        }
    }

    private static void cam(double x, double dy, double z, float yaw, float pitch) {
        fly();
        cmd(String.format(
                Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", ox + x, gy + dy, z, yaw, pitch));
    }

    /**
     * extra is spliced in after Tags, so it must start with a comma; with ox 0 and gy 64,
     * summon("cow", 0, 0, 3, 180, "fc_cow", ",NoAI:1b") gives "summon cow 0.00 64.00 3.00
     * {PersistenceRequired:1b,Rotation:[180.0f,0f],Tags:["fc_cow"],NoAI:1b}".
     */
    private static void summon(
            String type, double x, double dy, double z, float yaw, String tag, String extra) {
        cmd(String.format(
                Locale.ROOT,
                "summon %s %.2f %.2f %.2f {PersistenceRequired:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]%s}",
                type, ox + x, gy + dy, z, yaw, tag, extra));
    }

    /**
     * id is given without a namespace and always gets the minecraft: prefix.
     */
    private static void item(String id, int count, double x, double dy, double z) {
        cmd(String.format(
                Locale.ROOT,
                "summon item %.2f %.2f %.2f"
                        + " {Item:{id:\"minecraft:%s\",count:%d},PickupDelay:32767s,Motion:[0.0,0.0,0.0]}",
                ox + x, gy + dy, z, id, count));
    }

    /** Writes {@code fwip_absurditems_<name>.png} to the game dir. */
    private static void shot(String name) {
        try {
            // The image is read from the main render target, and the callback ignores the result
            // message.
            Screenshot.grab(
                    mc().gameDirectory,
                    "fwip_absurditems_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(),
                    1,
                    component -> {});
        } catch (RuntimeException ex) {
            // A failed capture is logged as a warning and the run carries on with the next step.
            Fwip.LOGGER.warn("[fwip absurditems selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip absurditems selftest] {}", s);
    }
}
