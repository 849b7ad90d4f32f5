/*
 * Drives a scripted walkthrough of the trap2 darts from the client tick. init builds a fixed list
 * of Step records and registers tick, which waits for a title screen, then counts each step's
 * delay down, holds on any gate, screenshots the scene the previous step left and runs the current
 * action. The steps create a creative world, place mobs and blocks and fire darts through chat
 * commands, move the camera with tp, and finally stop the game. The static fields index, wait and
 * ground are shared by the runner and the helpers, and layout heights only mean anything once
 * ground is captured in the in_world step.
 */
package com.milelor.fwip.client.trap2;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;

import java.util.ArrayList;
import java.util.List;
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
 * Scripted demo of the trap2 darts: sets up mobs and blocks via chat commands, moves the camera between marks and
 * screenshots each step. Only runs when the environment variable {@code FWIP_DEV_SELFTEST_TRAP2} is {@code 1}.
 */
public final class Trap2SelfTest {

    private Trap2SelfTest() {
    }

    /**
     * delay is the tick count before the action runs; gate, when not null, pauses that countdown
     * on every tick it is false.
     */
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {
    }

    /**
     * Filled by build, then only read; list order is run order.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Stays -1 until a title screen is seen; afterwards the position of the next step to run,
     * reaching STEPS.size() when the script is over.
     */
    private static int index = -1;
    /**
     * Ticks left before the step at index runs.
     */
    private static int wait;

    /** Ground level Y, captured when the level loads; every layout y is an offset from it. */
    private static int ground;

    /**
     * Example: if the player stands at Y 64 when the world loads, y(-1) is 63, the layer under the
     * mobs' feet.
     */
    private static int y(int dy) {
        return ground + dy;
    }

    static void init() {
        // Any other value, including an unset variable, leaves the tick hook unregistered and the
        // step list empty.
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_TRAP2"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip trap2 selftest] armed");
        // The runner is called on every client tick but stays idle until a title screen is
        // showing.
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // title screen is up
        step(40, "title", () -> {
        });

        // create a creative test world, then wait for the level
        step(5, "create_world", () -> {
            // Opens a fresh title screen so it can be passed as the parent screen to
            // createFreshLevel below.
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings(
                    "Fwip trap2 selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT,
                    true, WorldDataConfiguration.DEFAULT);
            // The timestamp gives a new world folder on each run, while the fixed seed 4321 and
            // the test dimensions keep the terrain the same; structures and the bonus chest are
            // off.
            mc().createWorldOpenFlows().createFreshLevel("fwip_trap2_" + System.currentTimeMillis(),
                    settings, new WorldOptions(4321L, false, false),
                    WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // Ready only when a level and player exist and no screen is open, so loading screens are
        // gone and cmd has a player to send through.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60, "in_world", () -> {
            // Must run before any y(...) is used; every later lambda reads ground when it
            // executes, not when build created it.
            ground = mc().player.blockPosition().getY();
            // static scene: no day→night cycle, no mob spawning, no fire spread
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("gamerule do_fire_tick false");
            cmd("time set noon");
            cmd("weather clear");
            // camera start and the demo mobs
            cmd("tp @s 0 " + y(0) + " -6 0 12");
            // NoAI keeps each mob in place, PersistenceRequired stops despawning, and the tags are
            // how later dart and kill commands select exactly these mobs.
            cmd("summon husk -3 " + y(0) + " 0 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fwip_net\"]}");
            cmd("summon pig 0 " + y(0) + " 0 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f],Tags:[\"fwip_caps\"]}");
            cmd("summon villager 3 " + y(0) + " 0 {NoAI:1b,PersistenceRequired:1b,Rotation:[0f,0f],Tags:[\"fwip_caps2\"]}");
        });

        // ==== cobweb_dart =====================================================
        step(10, "cobweb_net", () -> cmd("fwip dart effect cobweb_dart @e[tag=fwip_net,limit=1] 2000"));
        // An empty action still counts as a step: it pauses the script and gets its own screenshot
        // name, taken when the following step runs.
        step(4, "cobweb_wrap", () -> {
        });
        step(20, "cobweb_closeup", () -> cmd("tp @s -3 " + y(0) + " -2.4 0 12"));

        // ==== fungal_bridge_dart: buddings + bridge growth ====================
        step(5, "fungal_caps", () -> {
            cmd("tp @s 0.8 " + y(0) + " -2.2 0 30");
            cmd("fwip dart effect fungal_bridge_dart @e[tag=fwip_caps,limit=1] 2000");
            cmd("fwip dart effect fungal_bridge_dart @e[tag=fwip_caps2,limit=1] 2000");
        });
        step(20, "fungal_caps_closeup", () -> {
        });
        step(20, "fungal_caps_back", () -> cmd("tp @s 3 " + y(0) + " -1.6 0 20"));
        // a wall to grow a bridge from: stone face at x=6, z 3..7, from y=ground to ground+3
        step(10, "fungal_wall", () -> {
            cmd("tp @s 0 " + y(0) + " -6 0 12");
            cmd("fill 6 " + y(0) + " 3 6 " + y(3) + " 7 stone");
            // Each block dart names a block position and a face: the middle of the wall's west
            // face, the ground block under the start area, and the south face of the wall's end.
            cmd("fwip dart block fungal_bridge_dart 6 " + y(1) + " 5 west");
            cmd("fwip dart block fungal_bridge_dart -6 " + y(-1) + " 5 up");
            cmd("fwip dart block cobweb_dart 6 " + y(1) + " 7 south");
        });
        step(8, "fungal_growing", () -> cmd("tp @s 1 " + y(3) + " 12 180 30")); // elevated view
        step(25, "fungal_shelf", () -> {
        });
        step(20, "fungal_shelf_side", () -> cmd("tp @s -1 " + y(1) + " 5 -90 12"));

        // ==== fungal_pad ======================================================
        step(20, "fungal_pad", () -> cmd("tp @s -6 " + y(2) + " 1.5 0 40")); // looking down at the pad

        // ==== cobweb_dart on a block ==========================================
        step(20, "cobweb_patch", () -> cmd("tp @s 5 " + y(1) + " 11.5 180 10"));

        // ==== decoy_dart facing the camera ====================================
        step(10, "decoy", () -> {
            cmd("tp @s 0 " + y(0) + " -6 0 12");
            // dress the player in show gear before placing the decoy
            cmd("item replace entity @s armor.head with leather_helmet[dyed_color=3368652]");
            cmd("item replace entity @s armor.chest with iron_chestplate[trim={pattern:\"minecraft:coast\",material:\"minecraft:gold\"}]");
            cmd("item replace entity @s armor.legs with leather_leggings[dyed_color=13382451]");
            cmd("item replace entity @s weapon.mainhand with diamond_sword");
            cmd("fwip dart block decoy_dart 0 " + y(-1) + " -3 up");
        });
        step(25, "decoy_standing", () -> cmd("tp @s 0 " + y(0) + " -0.5 180 10"));
        step(10, "decoy_front", () -> cmd("tp @s 0.5 " + y(0) + " -5 0 10"));
        // Selects by entity type rather than tag, so every fwip:decoy in the level is killed.
        step(10, "decoy_pop", () -> cmd("kill @e[type=fwip:decoy]"));
        step(3, "decoy_popped", () -> {
        });

        // ==== amber_dart: seal three mobs, then a cocoon closeup ==============
        step(10, "amber", () -> {
            cmd("tp @s 0 " + y(0) + " -9 0 12");
            // Removes the husk from the cobweb scene before the amber mobs are placed.
            cmd("kill @e[tag=fwip_net]");
            cmd("summon chicken -3 " + y(0) + " -4 {NoAI:1b,PersistenceRequired:1b,Health:1f,Rotation:[160f,0f],Tags:[\"fwip_amber\"]}");
            cmd("summon zombie 0 " + y(0) + " -4 {NoAI:1b,PersistenceRequired:1b,Health:3f,Rotation:[200f,0f],Tags:[\"fwip_amber\"]}");
            cmd("summon spider 3.5 " + y(0) + " -3.5 {NoAI:1b,PersistenceRequired:1b,Health:2f,Rotation:[180f,0f],Tags:[\"fwip_amber\"]}");
        });
        // The selector has no limit, so all three tagged mobs are passed to the command at once.
        step(5, "amber_seal", () -> cmd("fwip dart hit amber_dart @e[tag=fwip_amber]"));
        step(20, "amber_cocoons", () -> {
        }); // three cocoons
        step(20, "amber_closeup", () -> cmd("tp @s 0.5 " + y(1) + " -7.5 0 15"));

        // ==== burrowing_dart: dirt and sand patches ===========================
        step(10, "burrow_setup", () -> {
            // Replaces the layer under the ground with a 3×3 dirt patch and a 1×3 sand strip
            // beside it; the burrowing darts in the next step hit the centre of each.
            cmd("fill -4 " + y(-1) + " -11 -2 " + y(-1) + " -9 dirt");
            cmd("fill -1 " + y(-1) + " -11 -1 " + y(-1) + " -9 sand");
            cmd("tp @s -2 " + y(1) + " -12.8 0 45");
        });
        step(5, "burrow_dig", () -> {
            cmd("fwip dart block burrowing_dart -3 " + y(-1) + " -10 up");
            cmd("fwip dart block burrowing_dart -1 " + y(-1) + " -10 up");
        });
        step(3, "burrow_digging", () -> {
        });
        step(20, "burrow_mound", () -> {
        });

        // ==== matryoshka_dart =================================================
        step(10, "matryoshka", () -> {
            cmd("tp @s 8 " + y(0) + " -15 0 12");
            // Unlike the other demo mobs, this sheep is summoned without NoAI.
            cmd("summon sheep 8 " + y(0) + " -11 {PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fwip_doll\"]}");
        });
        step(5, "matryoshka_mark", () -> cmd("fwip dart hit matryoshka_dart @e[tag=fwip_doll,limit=1]"));
        // The marked sheep is killed as this step runs, 15 ticks after the hit; the two empty
        // steps after it only wait and capture what follows.
        step(15, "matryoshka_marked", () -> cmd("kill @e[tag=fwip_doll]"));
        step(10, "matryoshka_mini", () -> {
        });
        step(20, "matryoshka_following", () -> {
        });

        // ==== pocket_dart =====================================================
        step(10, "pocket", () -> {
            cmd("tp @s -8 " + y(0) + " -14 0 20");
            cmd("summon rabbit -8 " + y(0) + " -11 {NoAI:1b,PersistenceRequired:1b,Tags:[\"fwip_pocket\"]}");
        });
        step(5, "pocket_hit", () -> cmd("fwip dart hit pocket_dart @e[tag=fwip_pocket,limit=1]"));
        step(4, "pocket_swirl", () -> {
        });
        step(12, "pocket_dropped", () -> {
        });

        // ==== fill the hotbar with pocketed darts and amber cocoons ===========
        step(10, "items", () -> {
            // Clearing first empties the inventory, so the five gives fill hotbar slots 0 to 4 in
            // order, which the slot numbers in the held-item steps depend on.
            cmd("clear @s");
            cmd("give @s fwip:pocketed_dart[fwip:pocketed_mob={id:\"minecraft:rabbit\"}]");
            cmd("give @s fwip:pocketed_dart[fwip:pocketed_mob={id:\"minecraft:chicken\"}]");
            // pose + size baked in
            cmd("give @s fwip:amber_cocoon[fwip:amber_mob={mob:{id:\"minecraft:zombie\"},pose:{body_yaw:200f,head_yaw:215f,pitch:0f,walk_pos:0.8f,walk_speed:0.6f,age:0f},size:\"tall\"}]");
            cmd("give @s fwip:amber_cocoon[fwip:amber_mob={mob:{id:\"minecraft:chicken\"},pose:{body_yaw:160f,head_yaw:160f,pitch:0f,walk_pos:0f,walk_speed:0f,age:0f},size:\"small\"}]");
            cmd("give @s fwip:amber_cocoon[fwip:amber_mob={mob:{id:\"minecraft:spider\"},pose:{body_yaw:180f,head_yaw:180f,pitch:0f,walk_pos:0f,walk_speed:0f,age:0f},size:\"big\"}]");
        });
        step(15, "items_hotbar", () -> {
        });

        // ==== held items ======================================================
        step(10, "items_hand", () -> {
            if (mc().player != null) {
                mc().player.getInventory().setSelectedSlot(2); // the zombie cocoon in the hand
            }
        });
        step(10, "items_hand2", () -> {
            if (mc().player != null) {
                mc().player.getInventory().setSelectedSlot(0);
            }
        });

        // This step is never photographed itself: running it takes the items_hand2 screenshot,
        // logs and then stops the client.
        step(20, "done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    // ---- runner --------------------------------------------------------------

    private static void tick() {
        // Before the script starts, wait for a title screen; the first step's full delay is loaded
        // here, and step 0 later runs with no screenshot since nothing precedes it.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            wait = STEPS.get(0).delay();
            return;
        }
        // Script finished: further ticks do nothing.
        if (index >= STEPS.size()) {
            return;
        }
        Step s = STEPS.get(index);
        // Checked before the countdown, so a gated step's delay only counts down while its
        // condition holds.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            return;
        }
        // Pre-decrement: a loaded delay of d runs the step on the d-th tick after loading, and 1
        // runs it on the very next tick.
        if (--wait > 0) {
            return;
        }
        // The previous step's picture is taken just before this action, so it shows that step's
        // result after this step's delay; cobweb_closeup's frame is taken 5 ticks after it ran,
        // when fungal_caps runs.
        if (index > 0) {
            shot(STEPS.get(index - 1).name());
        }
        // A failing action is logged and the runner still advances, so one broken step does not
        // stall the rest.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip trap2 selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    /** A step that only fires once its {@code gate} holds, counting its own delay afterwards. */
    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // Adds two entries with the same delay: an ungated pause named with _wait, then the real
        // step with the condition. For in_world that means 60 ticks of plain wait, then however
        // long loading takes, then 60 more.
        STEPS.add(new Step(delay, name + "_wait", () -> {
        }, null)); // plain wait before the gated step
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Does nothing without a player, as on the title screen; the command text is sent without
        // a leading slash.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        try {
            // clear the chat so it stays out of the screenshot
            mc().gui.hud.getChat().clearMessages(false);
            // Written under the game directory with the step name in the file name and a downscale
            // of 1; the completion callback is ignored.
            Screenshot.grab(mc().gameDirectory, "fwip_trap2_" + name + ".png", mc().gameRenderer.mainRenderTarget(), 1, comp -> {
            });
        } catch (RuntimeException ex) {
            // Screenshot failures are only logged as warnings, so the script carries on.
            Fwip.LOGGER.warn("[fwip trap2 selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip trap2 selftest] {}", s);
    }
}
