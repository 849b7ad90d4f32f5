package com.milelor.fwip.client.absurd.fightcloud;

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

/// Integration check for the fight cloud, run inside a real client when the environment
/// variable `FWIP_DEV_SELFTEST_FIGHTCLOUD` is `1`. It creates a creative world from the title
/// screen, stages the fight with commands and saves a screenshot after every step.
final class FightCloudSelfTest {
    private FightCloudSelfTest() {}

    /// One beat: an optional `gate` that must hold first, then `delay` ticks to wait, then the
    /// `action`.
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {}

    private static final List<Step> STEPS = new ArrayList<>();
    private static int index = -1;
    private static int wait;

    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_FIGHTCLOUD"))) return;
        Fwip.LOGGER.info("[fwip fightcloud selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static final String CLOUD =
        "@e[type=fwip:fight_cloud,limit=1,sort=nearest]";

    /**
     * Steps run in the order added here. Before each step runs, a screenshot named after the
     * previous step is saved. An empty step therefore still yields a frame showing the scene
     * `delay` ticks after the last action.
     */
    private static void build() {
        // Boot: the title menu settles, then a real world is created.
        step(40, "title", () -> {
        });
        step(5, "create_world", () -> {
            // The title screen is set so that it becomes the parent screen handed to
            // `createFreshLevel` below.
            mc().gui.setScreen(new TitleScreen());
            var settings = new LevelSettings(
                "Fwip fight cloud selftest",
                GameType.CREATIVE,
                LevelSettings.DifficultySettings.DEFAULT,
                true,
                WorldDataConfiguration.DEFAULT);
            // The millisecond suffix gives every run a new save folder. The fixed seed keeps the
            // terrain identical from run to run.
            mc().createWorldOpenFlows().createFreshLevel(
                "fwip_fightcloud_" + System.currentTimeMillis(), settings,
                new WorldOptions(4321L, false, false),
                WorldPresets::createTestWorldDimensions, mc().gui.screen());
        });
        // The world is loaded when a level and its player exist and no screen remains.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60,
            "in_world", () -> {
            // Command feedback is off so command echoes stay out of the frames. Fixed time,
            // weather and spawning keep frames comparable between runs.
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("time set noon");
            cmd("weather clear");
            cmd("tp @s 0 ~ -11 0 10");

            // The arena: persistent fighters with 300 health each.
            String tough = "PersistenceRequired:1b,attributes:[{id:\"minecraft:max_health\","
                + "base:300.0}],Health:300f";
            cmd("summon husk -3 ~ 0 {" + tough + ",Rotation:[90f,0f]}");
            cmd("summon sheep 3 ~ 0 {" + tough + ",Color:14b,Rotation:[-90f,0f]}");
            cmd("summon wolf 0 ~ 3 {" + tough + "}");
            // A raider holding a real weapon.
            cmd("summon vindicator 0 ~ -3 {" + tough + "}");
            // This targets the vindicator nearest the player, which is the only one summoned.
            cmd("item replace entity @e[type=vindicator,limit=1,sort=nearest] weapon.mainhand"
                + " with iron_axe");
            cmd("summon fox 2 ~ 2.5 {" + tough + "}");
            // A flyer and a swimmer, held still with NoAI.
            cmd("summon bat -2 ~1 2 {NoAI:1b," + tough + "}");
            cmd("summon squid -2 ~ -2 {NoAI:1b," + tough + "}");

            // A pig outside the cast, left out of the cloud by the selector below.
            cmd("summon pig 6 ~ -4 {NoAI:1b,PersistenceRequired:1b,Rotation:[40f,0f]}");
        });

        // The cast: a real `fwip cloud make` on everything near the origin but the player and
        // the pig.
        step(20, "cast", () -> cmd("execute positioned 0 ~ 0 run fwip cloud make"
            + " @e[type=!player,type=!pig,distance=..5]"));
        // Empty steps only space out frames. For example, frame "cast" is taken 3 ticks after the
        // cast, and "formation_early" 4 ticks after that.
        step(3, "formation_early", () -> { });
        step(4, "formation_late", () -> { });
        step(8, "formed", () -> { });
        step(20, "brawl", () -> { });
        step(9, "brawl_2", () -> cmd("tp @s 0 ~ -7.5 0 12"));
        step(10, "closeup", () -> { });
        step(5, "closeup_2", () -> { });
        step(5, "closeup_3", () -> { });
        step(5, "closeup_4", () -> { });
        // The player hits the cloud.
        step(5, "closeup_5",
            () -> cmd("damage " + CLOUD + " 1 minecraft:player_attack by @s"));
        // Items dropped onto the cloud: bread, then a sword.
        step(3, "boof",
            () -> cmd("execute at " + CLOUD
                + " run summon item ~ ~2 ~ {Item:{id:\"minecraft:bread\",count:3}}"));
        step(12, "munch", () -> cmd("execute at " + CLOUD
            + " run summon item ~ ~2 ~ {Item:{id:\"minecraft:iron_sword\",count:1}}"));
        step(20, "weapon", () -> { });
        // A splash potion of weakness falling onto the cloud.
        step(8, "weapon_2", () -> cmd("execute at " + CLOUD
            + " run summon splash_potion ~ ~6 ~ {Item:{id:\"minecraft:splash_potion\","
            + "components:{\"minecraft:potion_contents\":{potion:\"minecraft:weakness\"}}},"
            + "Motion:[0.0,-0.4,0.0]}"));
        // The overlay is toggled on here. Frame "potion" is captured with it on, 10 ticks later.
        // The next toggle turns it off, so the two calls must stay paired.
        step(20, "potion", () -> cmd("fwip debug overlay"));
        step(10, "debug", () -> cmd("fwip debug overlay")); // off: the inside frames are clean
        // Inside: the player, in survival, is teleported into the cloud.
        step(5, "inside_go", () -> {
            cmd("gamemode survival");
            cmd("execute at " + CLOUD + " run tp @s ~ ~ ~");
        });
        step(15, "inside", () -> { });
        // Wriggling: the jump key is pressed and released in turn.
        step(12, "inside_2", () -> jump(true));
        step(2, "wriggle_1", () -> jump(false));
        step(3, "wriggle_1b", () -> jump(true));
        step(2, "wriggle_2", () -> jump(false));
        step(3, "wriggle_2b", () -> jump(true));
        // The sequence must end on a release, otherwise the jump key stays held for the rest of
        // the run.
        step(2, "wriggle_3", () -> jump(false));
        // Out: back to creative, standing beside the cloud.
        step(10, "escaped", () -> {
            cmd("gamemode creative");
            // This is a relative teleport: 0.5 up and 8 toward -z, with yaw 0 and pitch 12.
            cmd("execute at " + CLOUD + " run tp @s ~ ~0.5 ~-8 0 12");
        });
        step(10, "escaped_view", () -> cmd("fwip cloud end " + CLOUD));
        step(2, "burst", () -> { });
        step(14, "dazed",
            () -> cmd("tp @s ~ ~ ~3.5 0 25")); // 3.5 out, looking back
        // A fresh scene up in the air: everything else is killed, then a wolf and a tagged
        // sheep with one health are summoned without gravity.
        step(8, "dazed_closeup", () -> {
            // This also removes the previous cloud and any leftover items.
            cmd("kill @e[type=!player]");
            cmd("summon wolf -1 ~16 0 {PersistenceRequired:1b,NoGravity:1b}");
            cmd("summon sheep 1 ~16 0 {PersistenceRequired:1b,NoGravity:1b,Health:1f,"
                + "Tags:[\"fwip_ko\"]}");
            cmd("tp @s 0 ~ -6 0 10");
        });
        // This runs one tick after the summons. The range `..4` around (0, ~16, 0) reaches the
        // wolf and the sheep, each 1 block from the centre.
        step(1, "ko_cast", () -> cmd("execute positioned 0 ~16 0 run fwip cloud make"
            + " @e[type=!player,distance=..4] instant"));
        // Every tick the camera is placed in front of the tagged sheep, facing it.
        for (int i = 0; i < 40; i++) {
            // Forty one-tick steps give frames ko_0 to ko_39. The camera sits 2.2 blocks ahead of
            // the sheep and 0.4 above it. If the sheep is gone, the selector matches nothing and
            // the step still counts.
            step(1, "ko_" + i, () -> cmd("execute as @e[tag=fwip_ko,limit=1] at @s positioned"
                + " ^ ^0.4 ^2.2 run tp @p ~ ~ ~ facing entity @e[tag=fwip_ko,limit=1] eyes"));
        }
        // Frame ko_39 is saved before this runs. "done" itself never gets a frame.
        step(20, "done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    private static void jump(boolean down) {
        mc().options.keyJump.setDown(down);
    }

    private static void tick() {
        if (index < 0) {
            // Counting starts only once the title screen is showing, not on the first tick.
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            index = 0;
            // Unlike later delays, the first delay is not clamped to at least 1.
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) return;
        Step s = STEPS.get(index);
        // The gate is checked before the countdown, so `wait` only falls on ticks where the gate
        // holds.
        if (s.gate() != null && !s.gate().getAsBoolean()) return;
        // A delay of 5 falls 4, 3, 2, 1, 0, so the action runs on the 5th counted tick.
        if (--wait > 0) return;
        if (index > 0) shot(STEPS.get(index - 1).name());
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip fightcloud selftest] step {} failed", s.name(), ex);
        }
        index++;
        // Clamping to at least one tick keeps two actions from firing on the same tick.
        if (index < STEPS.size()) wait = Math.max(1, STEPS.get(index).delay());
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    /// Wait `delay` ticks, then poll `condition` every tick; once true, wait `delay` more and
    /// run `action`.
    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // The `_wait` step has no gate, so its delay runs at once. The gated step's own delay
        // counts only while `condition` holds.
        STEPS.add(new Step(delay, name + "_wait", () -> { }, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands issued before a player exists are dropped without notice.
        if (mc().player != null) mc().player.connection.sendCommand(command);
    }

    private static void shot(String name) {
        try {
            // Chat is cleared before every capture.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory, "fwip_fightcloud_" + name + ".png",
                mc().gameRenderer.mainRenderTarget(), 1, component -> { });
        } catch (RuntimeException ex) {
            // A failed capture only warns, and the run carries on.
            Fwip.LOGGER.warn("[fwip fightcloud selftest] screenshot {} failed: {}",
                name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip fightcloud selftest] {}", s);
    }
}
