/*
 * Runs a scripted client walkthrough of the fishing dart, but only when the environment variable
 * equals "1". init registers a per-tick callback, and build fills a static list of steps, each
 * with a delay in ticks, a name, an action and an optional gate condition. tick starts the script
 * once a title screen shows and counts down the current step's delay. When the count runs out, it
 * screenshots under the previous step's name and then runs the action, which is mostly chat
 * commands sent as the player, key presses or camera changes. y0 is recorded in the in_world step
 * and anchors every later ground-relative coordinate, and the last step stops the client.
 */
package com.milelor.fwip.client.absurd.fishing;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingLine;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingRealityDart;
import com.milelor.fwip.dart.behavior.absurd.fishing.MoonReflection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * A client walkthrough of the fishing reality dart, armed only when
 * {@code FWIP_DEV_SELFTEST_FISHING} is {@code 1}. Driven by the client tick: it
 * creates a world, issues commands in creative, takes a screenshot per step,
 * then stops the game.
 */
final class FishingSelfTest {
    private FishingSelfTest() {
    }

    /** One step: a delay in ticks, a shot name, the action, and an optional gate. */
    private record Step(int delay, String name, Runnable action, java.util.function.BooleanSupplier gate) {
    }

    /**
     * Filled once by build and then read by tick through index, so step order here is execution
     * order.
     */
    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * -1 means the script has not started; a value equal to the list size means it has finished.
     */
    private static int index = -1;
    /**
     * Ticks left before the step at index fires; tick only decrements it while that step's gate,
     * if any, holds.
     */
    private static int wait;
    /** Ground level under the player, read once the world exists. */
    private static int y0;

    /**
     * Does nothing unless the variable is exactly "1", so a normal launch registers no callback
     * and builds no steps.
     */
    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_FISHING"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip fishing selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    // --- the script --------------------------------------------------------

    private static void build() {
        // Wait on the title screen before opening the world.
        step(40, "title", () -> {
        });

        // Creates a fresh creative world with a fixed seed and a timestamped folder name, so each
        // run starts in a new save.
        step(5, "create_world", () -> {
            // The screen set here is the one createFreshLevel receives below through
            // mc().gui.screen().
            mc().gui.setScreen(new TitleScreen());
            var settings = new net.minecraft.world.level.LevelSettings("Fwip fishing selftest",
                    GameType.CREATIVE, net.minecraft.world.level.LevelSettings.DifficultySettings.DEFAULT, true,
                    net.minecraft.world.level.WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows().createFreshLevel(
                    "fwip_fishing_" + System.currentTimeMillis(), settings,
                    new net.minecraft.world.level.levelgen.WorldOptions(4321L, false, false),
                    net.minecraft.world.level.levelgen.presets.WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // Wait until the world is loaded and no screen is open.
        gate(() -> mc().level != null && mc().player != null
                && mc().gui.screen() == null, 60, "in_world", () -> {
            // These gamerules freeze time, weather and mob spawning and silence command feedback,
            // so the screenshots differ only by what the steps change.
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("gamerule advance_weather false");
            cmd("effect give @s night_vision infinite 0 true");
            cmd("weather clear");
            cmd("time set 15000");
            // One below the player's block is the ground layer, so y(0) is that layer. For
            // example, a player at block y 64 gives y0 63 and y(6) "69".
            y0 = mc().player.getBlockY() - 1;
            // A water pool and a stone pillar to stand on.
            cmd("fill 4 " + y(0) + " -6 22 " + y(0) + " 6 water");
            cmd("fill 0 " + y(0) + " -1 0 " + y(5) + " 1 stone");
            cmd("tp @s 0.5 " + y(6) + " 0.5 -90 32");
            // A blowgun goes in the main hand and sixteen fishing darts in the offhand; later
            // steps read the offhand count.
            cmd("item replace entity @s weapon.mainhand with fwip:blowgun");
            cmd("item replace entity @s weapon.offhand with fwip:fishing_reality_dart 16");
        });

        // Empty actions only add waiting time, so the screenshot under this name is taken after
        // the next step's delay.
        step(40, "moon_shimmer", () -> {
        });
        // Cast at the moon's reflection, if one is visible.
        step(20, "moon_shimmer_2", () -> {
            // reflection returns null when there is no dart instance, no world, or no visible
            // spot, and that case only logs.
            Vec3 spot = reflection();
            if (spot != null) {
                cmd(String.format(java.util.Locale.ROOT, "fwip fishing cast @s %.2f %.2f %.2f instant",
                        spot.x, spot.y - 0.3, spot.z));
            } else {
                log("no reflection visible");
            }
        });
        step(12, "moon_hook", () -> {
        });
        step(10, "moon_hook_2", () -> cmd("fwip fishing reel @s 400"));
        step(3, "oddity_emerge", () -> {
        });
        step(6, "oddity_reeled", () -> {
        });
        // Cuts the line and removes the reeled oddity, then spawns a fresh one away from the pool
        // for close-up shots.
        step(30, "oddity_landed", () -> {
            cmd("fwip fishing cut @s");
            cmd("kill @e[type=fwip:lunar_oddity]");
            cmd("effect clear @s night_vision");
            // The double overload of y formats the height with two decimals.
            cmd("fwip fishing spawn_oddity 0.5 " + y(2.0) + " 30.5");
            cmd("tp @s 0.5 " + y(1) + " 27.5 0 -8");
        });
        step(40, "oddity_close", () -> {
            // Name the oddity so its name tag shows.
            cmd("data merge entity @e[type=fwip:lunar_oddity,limit=1,sort=nearest] {CustomName:\"Glim\"}");
            cmd("tp @s 2.5 " + y(1) + " 28.5 60 -6");
        });
        // Switches to daytime so that the next screenshot, named oddity_close_2, shows the oddity
        // in daylight.
        step(30, "oddity_close_2", () -> cmd("time set 6000"));
        step(30, "oddity_day", () -> {
            cmd("effect give @s night_vision infinite 0 true");
            cmd("time set 15000");
            cmd("kill @e[type=fwip:lunar_oddity]");
            cmd("kill @e[type=item]");
            cmd("tp @s 0.5 " + y(1) + " 12.5 -90 8");
            // NoAI:0b leaves this cow free to move, unlike the cow summoned for the pose steps.
            cmd("summon cow 10.5 " + y(1) + " 12.5 {NoAI:0b,PersistenceRequired:1b}");
        });

        step(4, "mob_cast", () -> cmd("fwip fishing cast @s 10.5 " + y(1.8) + " 12.5 instant"));
        step(10, "mob_hooked", () -> cmd("fwip fishing reel @s 60"));
        step(30, "mob_reeled", () -> {
            cmd("fwip fishing cut @s");
            cmd("kill @e[type=cow]");
            cmd("tp @s 0.5 " + y(1) + " -14.5 -90 35");
        });

        step(15, "terrain_view", () -> cmd("fwip fishing cast @s 7.5 " + y(1) + " -14.5 instant"));
        step(10, "terrain_hook", () -> cmd("fwip fishing reel @s 200"));
        step(8, "terrain_strain", () -> {
        });
        step(5, "terrain_rip", () -> {
        });
        step(3, "terrain_flight", () -> {
        });
        step(20, "terrain_landed", () -> {
            cmd("time set 6000");
            // A glass platform high up to stand on.
            cmd("fill -3 184 -3 3 184 3 glass");
            cmd("tp @s 0.5 185 0.5 -90 -10");
        });
        step(30, "cloud_view", () -> cmd("fwip fishing cast @s 10.5 191 0.5 instant"));
        step(10, "cloud_hooked", () -> cmd("fwip fishing reel @s 200"));
        step(8, "cloud_reeling", () -> cmd("tp @s 0.5 185 0.5 -90 40"));
        step(30, "cloud_placed", () -> {
        });
        step(10, "cloud_close", () -> cmd("tp @s 3.5 186.5 0.5 -90 70"));
        step(20, "cloud_standing", () -> {
            cmd("item replace entity @s weapon.mainhand with fwip:moon_jelly 3");
            cmd("tp @s 0.5 185 0.5 -90 10");
        });
        step(20, "moon_jelly", () -> {
            cmd("item replace entity @s weapon.mainhand with fwip:blowgun");
            cmd("time set 15000");
            cmd("tp @s 0.5 " + y(1) + " 12.5 -90 8");
            // NoAI keeps the cow in place.
            cmd("summon cow 9.5 " + y(1) + " 12.5 {NoAI:1b,PersistenceRequired:1b}");
        });

        // Cast at the cow in third person, hold use to reel, then sneak to cut the line.
        step(20, "pose_cast", () -> {
            // The third-person camera puts the player model in the pose_cast screenshot.
            cmd("fwip fishing cast @s 9.5 " + y(1.8) + " 12.5 instant");
            mc().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        // The use key stays held from here until pose_reel releases it.
        step(10, "pose_hold", () -> mc().options.keyUse.setDown(true));
        step(12, "pose_reel", () -> {
            lineLog("holding use");
            mc().options.setCameraType(CameraType.FIRST_PERSON);
            mc().options.keyUse.setDown(false);
            // Shift stays held through the next step's delay, and sneak_cut releases it.
            mc().options.keyShift.setDown(true);
        });
        step(4, "sneak_cut", () -> {
            lineLog("after sneak (expect no line)");
            mc().options.keyShift.setDown(false);
            cmd("kill @e[type=cow]");
            cmd("tp @s 0.5 " + y(1) + " 12.5 -90 35");
            // Records the offhand count before the latch test, so latch_after can compare it.
            darts = offhandDarts();
        });
        // Hold use past the landing; the offhand dart count shows whether a dart was shot.
        step(5, "latch_cast", () -> cmd("fwip fishing cast @s 5.5 " + y(1) + " 12.5 instant"));
        step(5, "latch_hold", () -> mc().options.keyUse.setDown(true));
        step(60, "latch_reeled", () -> lineLog("reel held past the landing (expect no line)"));
        step(10, "latch_release", () -> mc().options.keyUse.setDown(false));
        step(10, "latch_after", () -> log("darts in the offhand before " + darts
                + ", after " + offhandDarts() + " (equal: no shot)"));

        // No step follows this one, so the last screenshot taken is named latch_after.
        step(20, "done", () -> {
            log("PASS: every step ran");
            mc().stop();
        });
    }

    /** Logs where the mirrored moon ray hits and returns the client's reflection spot, or null. */
    private static Vec3 reflection() {
        FishingRealityDart c = FishingRealityDart.get();
        // Without a dart instance, player or world there is nothing to compute, so null is
        // returned before any logging.
        if (c == null || mc().player == null || mc().level == null) {
            return null;
        }
        net.minecraft.client.multiplayer.ClientLevel level = mc().level;
        net.minecraft.world.phys.Vec3 eye = mc().player.getEyePosition();
        net.minecraft.world.phys.Vec3 moon = MoonReflection.moonDirection(level, eye);
        // The moon direction has its y negated, which mirrors it across a horizontal surface. It
        // is then traced 32 blocks with Fluid.WATER, so a water surface counts as a hit; with no
        // moon the hit is null.
        net.minecraft.world.phys.BlockHitResult hit = moon == null ? null : level.clip(new net.minecraft.world.level.ClipContext(eye,
                eye.add(new net.minecraft.world.phys.Vec3(moon.x, -moon.y, moon.z).scale(32.0)),
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.WATER, mc().player));
        log("moon " + moon + " dark " + level.isDarkOutside() + " eye " + eye
                + " hit " + (hit == null ? null : hit.getType() + " " + hit.getBlockPos() + " "
                        + hit.getDirection() + " " + level.getBlockState(hit.getBlockPos())));
        // The logged ray is only diagnostic, and the returned spot comes from FishingClient on its
        // own.
        return FishingClient.reflectionSpot(mc().player, mc().level, c);
    }

    private static int darts;

    private static int offhandDarts() {
        // Returns -1 without a player, which keeps that case apart from an empty offhand, whose
        // count is 0.
        return mc().player == null ? -1 : mc().player.getOffhandItem().getCount();
    }

    private static void lineLog(String what) {
        net.minecraft.client.player.LocalPlayer p = mc().player;
        FishingLine l = p == null ? null : FishingClient.lineOf(p);
        log(what + ": line " + (l == null ? "none" : "kind " + l.kind()
                + " len " + l.length() + " reeling " + l.reeling()));
    }

    /** Per-line geometry: anchor, target, and where the hook is drawn. */
    private static void lines() {
        net.minecraft.client.multiplayer.ClientLevel level = mc().level;
        if (level == null) {
            return;
        }
        // Covers every line known on the client, not just the local player's.
        for (var line : FishingLine.CLIENT_LINES.values()) {
            // The target entity can be null when it is not loaded on the client, and the log then
            // prints null.
            Entity t = level.getEntity(line.targetId());
            log("line kind " + line.kind() + " at " + line.position()
                    + " target " + line.targetId() + " "
                    + (t == null ? null : t.getType() + " " + t.position())
                    + " hook " + FishingLineRenderer.hookPoint(line, level, 1.0F)
                    + " len " + line.length() + " reeling " + line.reeling());
        }
    }

    // --- mechanics ---------------------------------------------------------

    private static void tick() {
        // Log line geometry on the last tick of each terrain and mob-hook step.
        if (((index >= 0 && index < STEPS.size() && STEPS.get(index).name().startsWith("terrain"))
                || (index >= 0 && index < STEPS.size() && STEPS.get(index).name().startsWith("mob_h"))) && wait == 1) {
            // This runs when wait is 1, the tick on which the step fires, and before its action.
            // The "mob_h" prefix matches only mob_hooked.
            lines();
        }
        if (index < 0) {
            // The script waits for a title screen before its first countdown starts.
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
        Step s = STEPS.get(index);
        // While the gate is false the countdown is paused, so a gated step's delay counts only
        // after its condition holds.
        if (s.gate() != null && !s.gate().getAsBoolean()) {
            return;
        }
        // A delay of 5 sets wait to 5, and the fifth counted tick brings it to 0 and fires the
        // step.
        if (--wait > 0) {
            return;
        }
        if (index > 0) {
            // The screenshot is taken before this step's action, so it shows the previous step's
            // result after this step's wait.
            shot(STEPS.get(index - 1).name());
        }
        // A failing action is logged, and the script still advances to the next step.
        try {
            s.action().run();
            log("step " + s.name());
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip fishing selftest] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            // Starts the next step's countdown at no less than one tick.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    /** A wait step, then a step that only counts down once the condition holds. */
    private static void gate(java.util.function.BooleanSupplier condition, int delay, String name, Runnable action) {
        // Adds two steps: an ungated wait named with a "_wait" suffix, then the gated step with
        // the same delay.
        STEPS.add(new Step(delay, name + "_wait", () -> {
        }, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands are dropped without error when there is no player, such as before the world has
        // loaded.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        try {
            // Clear chat so it doesn't show in the screenshot.
            mc().gui.hud.getChat().clearMessages(false);
            net.minecraft.client.Screenshot.grab(mc().gameDirectory,
                    "fwip_fishing_" + name + ".png", mc().gameRenderer.mainRenderTarget(), 1,
                    component -> {
                    });
        } catch (RuntimeException ex) {
            // A failed screenshot only logs a warning and does not stop the script.
            Fwip.LOGGER.warn("[fwip fishing selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    /** An absolute y string for a command, {@code dy} above ground level. */
    private static String y(int dy) {
        return Integer.toString(y0 + dy);
    }

    private static String y(double dy) {
        // Locale.ROOT keeps a '.' decimal separator in commands. For example, y0 63 with y(1.8)
        // gives "64.80".
        return String.format(java.util.Locale.ROOT, "%.2f", (double) y0 + dy);
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip fishing selftest] {}", s);
    }
}
