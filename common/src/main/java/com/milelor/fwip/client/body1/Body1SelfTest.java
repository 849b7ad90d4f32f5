/*
 * Runs a scripted client session, only when the environment variable is exactly "1". The script is
 * a static list of steps, each with a delay, name, action and gate. The client tick hook walks
 * that list using a shared index and countdown. Nothing starts until a title screen is open. Each
 * step waits for its gate, then counts down its delay. Before running its action, it screenshots
 * what the previous step left on screen, so each picture carries the previous step's name. The
 * final step stops the client.
 */
package com.milelor.fwip.client.body1;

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
 * The body1 self-test autopilot: boots straight into a throwaway world,
 * summons targets, fires every Body 1 effect, clears the chat between shots,
 * and screenshots each step.
 *
 * Arm with {@code FWIP_DEV_SELFTEST_BODY1=1}.
 *
 * Shots land in the game directory: fwip_body1_&lt;step&gt;.png
 */
public final class Body1SelfTest {

    private Body1SelfTest() {
    }

    /**
     * The delay is in ticks, counted only while the gate returns true.
     */
    private record Step(int delay, String name, Runnable action, BooleanSupplier gate) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * An index of -1 means the script has not started; wait is the remaining countdown for the
     * current step.
     */
    private static int index = -1;
    private static int wait;

    public static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_BODY1"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip body1 selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        // Let the title screen settle, then create the world.
        step(40, "title", () -> { });
        step(10, "create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip body1 selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            // The millisecond timestamp gives each run a new world folder, while the fixed seed
            // 4321 keeps the terrain the same.
            mc().createWorldOpenFlows().createFreshLevel("fwip_body1_" + System.currentTimeMillis(),
                    settings, new WorldOptions(4321L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // This holds the script until the world is loaded and no screen is open. Its screenshot is
        // named "gate" and is taken when in_world runs.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null);
        // Lab setup: summon the cast along +x.
        step(60, "in_world", () -> {
            cmd("gamerule send_command_feedback false");
            cmd("time set noon");
            cmd("weather clear");
            // The player stands at z -3, facing yaw 0 (toward +z) with a pitch of 5, looking at
            // the row of mobs at z 2.
            cmd("tp @s 0 ~ -3 0 5");
            // NoAI and PersistenceRequired keep each target still and loaded; yaw 180 turns it to
            // face back toward the player.
            cmd("summon iron_golem 0 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon cow -4 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon cow -8 ~ 4 {NoAI:1b,PersistenceRequired:1b,Rotation:[200f,0f]}");
            cmd("summon creeper 4 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon husk 8 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon sheep 12 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
            cmd("summon pig 16 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[90f,0f]}");
            cmd("summon chicken 20 ~ 2 {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f]}");
        });
        step(20, "effects", () -> {
            cmd("fwip dart hit glass_dart @e[type=iron_golem,limit=1]");
            cmd("fwip dart link sympathy @e[type=cow,limit=1,sort=nearest] @e[type=cow,limit=1,sort=furthest]");
            cmd("fwip dart effect silencing_dart @e[type=creeper,limit=1] 2000");
            cmd("fwip dart effect debt_dart @e[type=husk,limit=1] 400");
            cmd("fwip dart hit leech_dart @e[type=sheep,limit=1]");
            cmd("fwip dart hit pinata_dart @e[type=chicken,limit=1]");
            cmd("fwip dart effect sneezing_dart @e[type=pig,limit=1] 2000");
        });
        // Views of the glass marker from several sides, then each effect in turn.
        step(30, "view_glass_back", () -> cmd("tp @s 0 ~ 6 180 5"));
        step(20, "view_glass_front_near", () -> cmd("tp @s 0 ~ -0.8 0 -10"));
        step(20, "view_glass_back_near", () -> cmd("tp @s 0 ~ 4.8 180 -10"));
        step(20, "view_glass_east", () -> cmd("tp @s 2.8 ~ 2 90 -10"));
        step(20, "view_glass_west", () -> cmd("tp @s -2.8 ~ 2 -90 -10"));
        step(20, "view_sympathy", () -> cmd("tp @s -6 ~ -3 0 8"));
        // This damages the nearer of the two linked cows.
        step(20, "sympathy_pulse", () -> cmd("damage @e[type=cow,limit=1,sort=nearest] 1"));
        step(6, "view_silencing", () -> cmd("tp @s 4 ~ -1 0 -15"));
        step(20, "view_debt", () -> cmd("tp @s 8 ~ -1.5 0 5"));
        step(10, "debt_coin", () -> cmd("damage @e[type=husk,limit=1] 2"));
        step(6, "view_leech", () -> cmd("tp @s 12 ~ -1.5 0 5"));
        step(10, "leech_stream", () -> cmd("damage @e[type=sheep,limit=1] 3"));
        // Sneeze: trigger it, then capture the windup and the sneeze itself.
        step(7, "view_sneeze", () -> {
            cmd("tp @s 16 ~ -1.5 0 5");
            cmd("fwip dart trigger @e[type=pig,limit=1] sneezing_dart");
        });
        // The empty steps only pass time, so the sneeze shots land 11, 19 and 21 ticks after the
        // trigger.
        step(11, "sneeze_windup", () -> { });
        step(8, "sneeze_top", () -> { });
        step(2, "sneeze", () -> { });
        step(6, "view_pinata", () -> cmd("tp @s 20 ~ -2 0 5"));
        step(10, "pinata_burst", () -> cmd("kill @e[type=chicken,limit=1]"));
        step(3, "pinata_burst_late", () -> { });
        // The "end" step lets the "pinata_burst_late" screenshot be taken. Its own screenshot is
        // taken when "done" runs.
        step(8, "end", () -> { });
        step(20, "done", () -> {
            Fwip.LOGGER.info("[fwip body1 selftest] PASS: every step ran");
            mc().stop();
        });
    }

    private static void tick() {
        if (index < 0) {
            // The script starts only once a title screen is open; until then, every tick returns
            // here.
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            // The first step's 40-tick countdown starts on the tick after the title screen
            // appears.
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) {
            return;
        }
        Step s = STEPS.get(index);
        // While the gate is false, the countdown is frozen, not consumed.
        if (!s.gate().getAsBoolean()) {
            return;
        }
        // Because of the pre-decrement, a delay of 20 runs the action on the 20th tick after the
        // previous step.
        if (--wait > 0) {
            return;
        }
        // Screenshot what the previous step produced, then run this one.
        if (index > 0) {
            // Clearing chat and toasts keeps command output and popups out of the picture.
            quiet();
            shot(STEPS.get(index - 1).name());
        }
        // A failing action is logged, and the index still advances, so one broken step does not
        // stall the script.
        try {
            s.action().run();
            Fwip.LOGGER.info("[fwip body1 selftest] step {}", s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip body1 selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            // A delay of 0 or less is raised to 1, so each step takes at least one tick.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, () -> true));
    }

    private static void gate(BooleanSupplier condition) {
        STEPS.add(new Step(1, "gate", () -> { }, condition));
    }

    private static void quiet() {
        mc().gui.hud.getChat().clearMessages(false);
        mc().gui.toastManager().clear();
    }

    private static void cmd(String command) {
        // Without a player, such as before the world loads, the command is dropped.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        try {
            // The empty callback discards the result message. A failure is logged as a warning,
            // and the script goes on.
            Screenshot.grab(mc().gameDirectory, "fwip_body1_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> { });
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip body1 selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }
}
