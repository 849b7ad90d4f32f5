/*
 * Drives a scripted visual check of the elemental darts when the FWIP_DEV_SELFTEST_ELEMENTAL
 * environment variable equals "1". init registers a client-tick handler and fills the shared STEPS
 * list, and tick walks that list once the title screen shows. Each step waits out its delay in
 * ticks, then screenshots the scene the previous step set up, runs its own action and arms the
 * next delay, so a step's delay is really how long the previous scene settles. Actions mostly send
 * commands as the player, with heights relative to the ground layer recorded in by once the world
 * is ready. report reads entity facts on the integrated server thread and logs them.
 */
package com.milelor.fwip.client.elemental;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

/**
 * Dev-only scripted self-test of the elemental darts. Active only when
 * FWIP_DEV_SELFTEST_ELEMENTAL=1. Runs a fixed schedule of client ticks, with
 * gated waits for world creation, takes a screenshot after each step and logs
 * server-side effect facts from the integrated server thread.
 */
public final class ElementalSelfTest {

    private ElementalSelfTest() {}

    /** One script phase: delay in ticks, optional readiness gate, and the action. */
    private record Step(int delay, String name, Runnable action,
                        BooleanSupplier gate) {
    }

    /**
     * Script steps in run order; build fills it once, and tick then reads it by index.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Index of the step being counted down; -1 until the title screen first appears, and equal to
     * STEPS.size() once the script has finished, after which tick does nothing.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step fires; only decremented on ticks where that step's gate,
     * if any, holds.
     */
    private static int wait;
    /**
     * Block Y of the player captured in the in_world step; it stays 0 before that, so every
     * relative coordinate must be built in that step or later.
     */
    private static int by;

    /**
     * Without the variable set to exactly "1", no handler is registered and STEPS stays empty.
     */
    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_ELEMENTAL"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip elemental selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // No action; its 40-tick delay, counted from when the title screen appears, gives the
        // screen time to settle before the world is created.
        step(40, "title", () -> { });

        step(5, "create_world", () -> {
            // Opens a fresh title screen so that the parent screen handed to createFreshLevel
            // below is the title screen.
            mc().gui.setScreen(new TitleScreen());
            var settings = new LevelSettings("Fwip elemental selftest",
                    GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true,
                    WorldDataConfiguration.DEFAULT);
            // The millisecond suffix gives each run its own level name, while the fixed seed 4321
            // (structures and bonus chest off) and the test-world dimension preset keep the
            // terrain the same from run to run.
            mc().createWorldOpenFlows().createFreshLevel(
                    "fwip_elemental_" + System.currentTimeMillis(), settings,
                    new WorldOptions(4321L, false, false),
                    WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // gate adds two steps. in_world_wait counts 60 plain ticks after the world is requested.
        // in_world then counts another 60, but only on ticks where a level and player exist and no
        // screen is open, so loading screens pause the count.
        gate(() -> mc().level != null && mc().player != null
                        && mc().gui.screen() == null, 60, "in_world", () -> {
            by = mc().player.getBlockY();
            // Flying keeps the player from falling after teleports to points above the ground,
            // such as tp(8, 3, 1); onUpdateAbilities sends the change to the server.
            mc().player.getAbilities().flying = true;
            mc().player.onUpdateAbilities();
            // Command feedback off keeps the many commands below out of chat.
            cmd("gamerule send_command_feedback false");
            // Freeze time, weather and mob spawning so every screenshot sees
            // the same scene.
            cmd("gamerule advance_time false");
            cmd("gamerule advance_weather false");
            cmd("gamerule spawn_mobs false");
            cmd("time set noon");
            cmd("weather clear");
            // Puts the camera five blocks in front of the mob row at z 0, looking along +Z with a
            // slight downward pitch.
            tp(0, 0, -5, 0, 15);
            // Each mob has no AI, is kept from despawning and faces yaw 180, toward the camera.
            // Its tag is what later selectors such as @e[tag=fe_pig,limit=1] match.
            cmd("summon pig -4 " + y(0) + " 0 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fe_pig\"]}");
            cmd("summon cow -2 " + y(0) + " 0 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fe_cow\"]}");
            cmd("summon husk 0 " + y(0) + " 0 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fe_zombie\"]}");
            cmd("summon villager 2 " + y(0) + " 0 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fe_villager\"]}");
            cmd("summon sheep 4 " + y(0) + " 0 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fe_sheep\"]}");
        });

        step(20, "frost", () -> {
            cmd("fwip dart effect frost_dart @e[tag=fe_pig,limit=1] 1200 1");
            cmd("fwip dart effect frost_dart @e[tag=fe_cow,limit=1] 1200 4");
            cmd("fwip dart effect frost_dart @e[tag=fe_zombie,limit=1] 1200 5");
            cmd("fwip dart effect glow_dart @e[tag=fe_villager,limit=1] 2000 1");
            cmd("fwip dart effect tracking_dart @e[tag=fe_sheep,limit=1] 2000 1");
        });
        // The frost scene is captured as "frost" when this step fires 25 ticks later. This
        // close-up is captured under its own name when stuck_models fires.
        step(25, "frost_closeup", () -> tp(-1, 0, -2.6, 0, 15));

        step(20, "stuck_models", () -> {
            cmd("fwip dart effect spore_dart @e[tag=fe_pig,limit=1] 35 1");
            cmd("fwip dart effect spore_dart @e[tag=fe_cow,limit=1] 75 1");
            cmd("fwip dart effect spore_dart @e[tag=fe_sheep,limit=1] 115 1");
            // A sixth cow at x 6 carries the fe_ember tag that both report calls below look for.
            cmd("summon cow 6 " + y(0) + " 0 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fe_ember\"]}");
            cmd("fwip dart effect ember_dart @e[tag=fe_ember,limit=1] 60 1");
            tp(-4, 0, -1.2, 0, 42);
        });
        step(8, "spore_stages", () -> tp(-2, 0, -1.3, 0, 31));
        step(8, "spore_stage_2", () -> tp(4, 0, -1.3, 0, 33));
        step(8, "spore_stage_1", () -> tp(2, 0, -1.2, 0, 20));
        step(8, "ember_closeup", () -> {
            tp(6, 0, -1.3, 0, 30);
            // First fact log for the ember cow; spore_burst logs it again 30 ticks later, so the
            // two lines show how its fire, health and effects change over that span.
            report("fe_ember");
        });
        step(8, "ember_stuck", () -> tp(0, 0, -5, 0, 15));

        step(30, "spore_burst", () -> report("fe_ember"));

        step(10, "night_glow", () -> {
            // Removes spore cloud entities before the scene switches to night.
            cmd("kill @e[type=fwip:spore_cloud]");

            cmd("time set midnight");
            tp(3, 0, -3.5, 0, 10);
        });

        step(20, "tracking_wall", () -> {
            // Builds a stone wall four blocks tall from x 1 to 6 at z -1. It stands between the
            // camera at z -6 and the villager and sheep at x 2 and 4.
            cmd("fill 1 " + y(0) + " -1 6 " + y(3) + " -1 stone");
            tp(3, 0, -6, 0, 5);
        });
        // Moves 60 blocks back, behind the wall, one block above the ground layer.
        step(20, "tracking_far", () -> tp(3, 1, -60, 0, 0));

        step(20, "static", () -> {
            cmd("time set noon");
            // Removes the wall by filling the same box with air.
            cmd("fill 1 " + y(0) + " -1 6 " + y(3) + " -1 air");
            // Both husks share fe_st, so the swarms step can kill them with one selector. Each
            // also has its own fe_st1 or fe_st2 tag for the dart command. Rotation 0 faces +Z,
            // toward the camera placed below.
            cmd("summon husk -2 " + y(0) + " 4 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[0f,0f],"
                    + "Tags:[\"fe_st\",\"fe_st1\"]}");
            cmd("summon husk 3 " + y(0) + " 4 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[0f,0f],"
                    + "Tags:[\"fe_st\",\"fe_st2\"]}");
            cmd("fwip dart effect static_dart @e[tag=fe_st1,limit=1] 400 1");
            cmd("fwip dart effect static_dart @e[tag=fe_st2,limit=1] 400 1");
            // Yaw 180 looks back along -Z from z 8.5 toward the husks at z 4.
            tp(0.5, 0.5, 8.5, 180, 10);
        });
        // These empty steps only pace screenshots. With delays 19, 2, 17 and 3, the captures named
        // static, static_charged, static_arc and static_arc_2 are taken 19, 21, 38 and 41 ticks
        // after the static action ran.
        step(19, "static_charged", () -> { });
        step(2, "static_arc", () -> { });
        step(17, "static_arc_2", () -> { });
        step(3, "static_arc_3", () -> { });

        step(10, "swarms", () -> {
            cmd("kill @e[tag=fe_st]");
            cmd("summon cow -6 " + y(0) + " 5 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],"
                    + "Tags:[\"fe_ff\"]}");
            cmd("summon husk -8 " + y(0) + " 8 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],"
                    + "Tags:[\"fe_ghost\"]}");
            // Gives the ghost husk invisibility for 900 seconds at amplifier 0, with particles
            // hidden.
            cmd("effect give @e[tag=fe_ghost,limit=1] invisibility 900 0 true");
            cmd("summon pig 6 " + y(0) + " 5 "
                    + "{NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],"
                    + "Tags:[\"fe_hv\"]}");
            cmd("fwip dart effect firefly_dart @e[tag=fe_ff,limit=1] 900 1");
            cmd("fwip dart effect hive_dart @e[tag=fe_hv,limit=1] 900 1");
            tp(-6, 0.4, 1.5, 0, 12);
        });
        step(30, "firefly_day", () -> {
            cmd("kill @e[type=experience_orb]");
            cmd("time set midnight");
            tp(-6.5, 0.6, 2, 10, 12);
        });
        step(20, "firefly_night", () -> tp(-7.5, 0.6, 4.5, 30, 12));
        step(20, "revealed_ghost", () -> {
            cmd("time set noon");
            tp(6, 0.5, 2.6, 0, 15);
        });
        step(20, "hive_closeup", () -> { });

        step(20, "ink", () -> {
            tp(0, 0, -7, 0, 10);
            cmd("fwip dart block ink_dart 0 " + y(-1) + " 3 up");
        });
        step(12, "ink_thick", () -> { });

        step(40, "vine", () -> {
            cmd("kill @e[type=fwip:ink_cloud]");
            // A seven-block-tall stone wall at z 7, x -8 to -4. The north-facing vine dart at (-6,
            // by+2, 7) names a block inside it.
            cmd("fill -8 " + y(0) + " 7 -4 " + y(6) + " 7 stone");
            cmd("fwip dart block vine_dart -6 " + y(2) + " 7 north");
            cmd("fwip dart block vine_dart -2 " + y(-1) + " 5 up");
            // fe_cow is still alive from the first row, since no command so far has killed it.
            cmd("fwip dart hit vine_dart @e[tag=fe_cow,limit=1]");
            tp(-3.5, 2, -4, 0, 22);
        });
        step(25, "vine_grown", () -> { });

        step(10, "bloom", () -> {
            // Lays a 5 by 5 grass layer one block below the ground, centred on (8, 6), where the
            // bloom dart is placed.
            cmd("fill 6 " + y(-1) + " 4 10 " + y(-1) + " 8 grass_block");
            cmd("fwip dart block bloom_dart 8 " + y(-1) + " 6 up");
            tp(8, 3, 1, 0, 45);
        });
        step(20, "fire", () -> {
            cmd("setblock 8 " + y(0) + " 13 oak_planks");
            // Fires from three blocks above the ground at z 8 toward (8.5, by+0.5, 13.2). That
            // point is 0.2 inside the north face of the plank block set at (8, by, 13).
            cmd("fwip dart fire ember_dart from 8.5 " + y(3) + " 8 "
                    + "at 8.5 " + (by + 0.5) + " 13.2");
            tp(10.8, 1.2, 11.2, 50, 25);
        });
        step(30, "ember_in_block", () -> { });
        step(55, "ember_fire", () -> { });
        step(20, "done", () -> {
            log("PASS: every step ran");
            // Stopping the client right after this step's screenshot, which shows the ember_fire
            // scene, ends the run.
            mc().stop();
        });
    }

    /** Block y coordinate dy blocks from the start layer. */
    private static String y(int dy) {
        // For example, with by = 64, y(-1) gives "63".
        return String.valueOf(by + dy);
    }

    /** Teleports the player; y is relative to the start layer, rotation is absolute. */
    private static void tp(double x, double dy, double z,
                           float yaw, float pitch) {
        // With by = 64, tp(0, 0, -5, 0, 15) sends "tp @s 0.0 64.0 -5.0 0.0 15.0".
        cmd("tp @s " + x + " " + (by + dy) + " " + z + " " + yaw + " "
                + pitch);
    }

    private static void tick() {
        if (index < 0) {
            // Nothing is counted until the first title screen appears. Then the first step's delay
            // is armed, and counting starts on the next tick.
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
        // Keep toasts out of the screenshots.
        mc().gui.toastManager().clear();
        Step s = STEPS.get(index);
        // A closed gate returns before the decrement, so the countdown freezes rather than resets
        // while the condition is false.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            return;
        }
        // A wait of n fires on the n-th counted tick. For example, wait 2 returns once (2 to 1)
        // and fires on the next tick (1 to 0).
        if (--wait > 0) {
            return;
        }
        // The screenshot is named after the previous step because it shows the scene that step set
        // up, after this step's delay; step 0 has no previous step.
        if (index > 0) {
            shot(STEPS.get(index - 1).name());
        }
        // A throwing action is logged and the script still advances to the next step.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip elemental selftest] step {} failed",
                    s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            // Math.max keeps the next wait at least one tick, even for a zero or negative delay.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    /** Adds an ungated wait step, then a step that only counts down once the condition holds. */
    private static void gate(BooleanSupplier condition, int delay, String name,
                             Runnable action) {
        // For example, gate(..., 60, "in_world", ...) yields in_world_wait and in_world, each with
        // delay 60. The screenshot named in_world_wait is taken when in_world fires.
        STEPS.add(new Step(delay, name + "_wait", () -> { }, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    /**
     * Logs fire, health, effects and stuck darts of every living entity
     * tagged {@code tag}, from the integrated server thread.
     */
    private static void report(String tag) {
        IntegratedServer server = mc().getSingleplayerServer();
        if (server == null) {
            return; // not on the integrated server
        }
        // The loop runs as a task on the server thread, so it reads server-side entities and
        // stamps each line with the server's game time.
        server.execute(() -> {
            for (Entity e : server.overworld().getAllEntities()) {
                if (e instanceof LivingEntity l
                        && e.entityTags().contains(tag)) {
                    log(tag + " @" + server.overworld().getGameTime()
                            + ": fire=" + l.getRemainingFireTicks()
                            + " hp=" + l.getHealth()
                            + " effects=" + l.getActiveEffectsMap().keySet()
                            + " stuck="
                            + StuckDarts.list(l));
                }
            }
        });
    }

    /** Sends a command as the player. */
    private static void cmd(String command) {
        // Commands are dropped silently while no player exists.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    /** Writes a screenshot named fwip_elemental_{phase}.png into the game directory. */
    private static void shot(String phase) {
        try {
            // Clears chat so messages do not show in the image.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory,
                    "fwip_elemental_" + phase + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1,
                    component -> { });
        } catch (RuntimeException ex) {
            // A failed capture only warns; the script carries on.
            Fwip.LOGGER.warn("[fwip elemental selftest] screenshot {} failed: {}",
                    phase, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String msg) {
        Fwip.LOGGER.info("[fwip elemental selftest] {}", msg);
    }
}
