/*
 * Runs a scripted client-side dev scene, but only when the FWIP_DEV_SCENE_661 environment variable
 * is "1". build() queues a fixed list of steps once, and tick(), called each client tick, works
 * through them in order once the title screen shows. Each step waits its delay in ticks, or first
 * waits for its condition if it is gated, and then runs its action: player commands, synthetic
 * wheel scrolls, or reads of PerspectiveClient that are logged as checks. A named step's
 * screenshot is taken just before the next step runs. Static state shared across steps holds the
 * step cursor, the failure count, the floor height gy and the size shown before the current run of
 * notches.
 */
package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveDart;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGrabs;
import com.milelor.fwip.entity.BigEntityAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * A scripted dev scene for the perspective dart's scroll handling, run step by step when
 * FWIP_DEV_SCENE_661 is set, with a screenshot after each named step. The wheel is driven
 * by handing the mouse handler a synthetic scroll.
 */
final class PerspectiveScrollScene {
    private PerspectiveScrollScene() {}

    /**
     * A queued action whose delay counts down only on ticks where a non-null gate holds; names
     * starting with "~" get no screenshot.
     */
    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {
    }

    private static final List<Step> STEPS = new ArrayList<>();
    /**
     * Cursor into STEPS: -1 means armed but not started, and STEPS.size() means finished, after
     * which tick() does nothing.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step runs.
     */
    private static int wait;
    /**
     * Ticks spent polling a false gate for the current step; after 600 the step proceeds anyway.
     */
    private static int gateWaited;
    /**
     * Failed checks plus actions that threw; the last step reports PASS only when this is zero.
     */
    private static int failures;
    /**
     * Block Y of the player's feet once in the world, used as the floor for every tp and summon
     * and subtracted from logged pig heights.
     */
    private static int gy;

    /**
     * Shown multiplier recorded just before the first notch of the current one-direction run; the
     * pulled_in_3 check compares against it.
     */
    private static double lastShown;
    /**
     * Starts at 0, so the very first notch always records lastShown.
     */
    private static int lastNotchDir;

    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SCENE_661"))) {
            return;
        }
        Fwip.LOGGER.info("[fwip 6.6.1 scene] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static void build() {
        step(40, "~title", () -> {});
        step(5, "~create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings =
                    new LevelSettings("Fwip 6.6.1 scene", GameType.CREATIVE,
                            LevelSettings.DifficultySettings.DEFAULT, true,
                            WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows().createFreshLevel("fwip_661_" + System.currentTimeMillis(),
                    settings, new WorldOptions(6611L, false, false), WorldPresets::createTestWorldDimensions,
                    mc().gui.screen());
        });
        // The condition needs a level and player with no screen open, so gy can safely be read
        // from the player in the action.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60,
                "~in_world", () -> {
                    gy = (int) Math.floor(mc().player.getY());
                    cmd("gamerule send_command_feedback false");
                    cmd("gamerule advance_time false");
                    cmd("gamerule spawn_mobs false");
                    cmd("time set noon");
                    cmd("weather clear");
                    cmd("item replace entity @s hotbar.0 with fwip:blowgun");
                    cmd("item replace entity @s hotbar.1 with minecraft:stick");
                    cmd("item replace entity @s hotbar.8 with minecraft:apple");
                    cmd(f("tp @s 0.5 %d 0.5 0 12", gy));
                });
        // Control case: with slot 0 selected and nothing grabbed, one notch must change the slot,
        // which is what makes an unchanged slot in notch() meaningful.
        step(10, "~hotbar_check", () -> {
            select(0);
            scroll(1);
            int after = slot();
            check(after != 0, "with nothing held the wheel moves the hotbar (slot " + after + ")");
            select(0);
        });

        // Pull in with three slow notches.
        grab(",NoAI:1b", 12f);
        step(10, "held", () -> logState("held"));
        notch(-1, 8);
        notch(-1, 8);
        notch(-1, 8);
        // Passes only if the client reports pushed and the shown size is below the size recorded
        // before the first of the three notches.
        step(12, "pulled_in_3", () -> {
            check(PerspectiveClient.pushed()
                            && PerspectiveClient.shownMultiplier() < lastShown,
                    "three slow notches in pulled it closer");
            logState("three notches in");
        });
        step(10, "in_the_sky", () -> {
            look(0f, -30f);
            logState("in the sky");
        });
        step(12, "~sky_settle", () -> {});
        flick(1, 12);
        step(1, "pushed_out_fast", () -> logState("pushed out fast (mid-flick)"));

        flick(1, 14);
        step(14, "pushed_out_max", () -> {
            // 1.0E299 is within ten orders of magnitude of Double.MAX_VALUE, so this passes only
            // near the top of the double range.
            check(PerspectiveClient.shownMultiplier() > 1.0E299,
                    "a long fast flick out reached the top of the range: x"
                            + PerspectiveDart.formatScale(PerspectiveClient.shownMultiplier()));
            logState("pushed to the top");
        });

        // Releases the use key pressed in grab(), letting the pig go at its current size.
        step(10, "~release_max", () -> mc().options.keyUse.setDown(false));
        step(20, "released_max", () -> logState("let go at the top"));
        step(10, "released_max_down", () -> {
            look(0f, 60f);
            logState("the world-sized pig, 20 ticks on");
        });
        step(10, "released_max_around", () -> look(135f, 5f));
        step(12, "~restore", () -> cmd("fwip dart perspective restore @e[tag=scroll_pig,limit=1]"));
        step(10, "~restoring", () -> logState("restoring"));
        step(30, "~restored", () -> logState("restored"));
        // The old pig is killed so the next tag=scroll_pig,limit=1 selector can only find the new
        // one.
        step(5, "~again", () -> cmd("kill @e[tag=scroll_pig]"));

        // Pull in fast.
        grab(",NoAI:1b", 12f);
        step(10, "held_again", () -> logState("held again"));
        flick(-1, 12);
        step(1, "pulled_in_fast", () -> logState("pulled in fast (mid-flick)"));

        flick(-1, 14);
        step(14, "pulled_in_min", () -> {
            check(PerspectiveClient.shownMultiplier() < 1.0E-299,
                    "a long fast flick in reached the bottom of the range: x"
                            + PerspectiveDart.formatScale(PerspectiveClient.shownMultiplier()));
            logState("pulled to the bottom");
        });

        step(10, "~release_min", () -> mc().options.keyUse.setDown(false));
        step(20, "released_min", () -> logState("let go at the bottom"));

        // A giant from a short flick out.
        step(10, "~giant", () -> cmd("kill @e[tag=scroll_pig]"));
        grab("", -8f);
        flick(1, 4);
        step(14, "giant_held", () -> logState("the giant, held"));
        step(12, "~release_giant", () -> mc().options.keyUse.setDown(false));
        step(80, "~giant_fall", () -> logState("the giant, let go and landed"));
        // execute at puts the position context on the pig, so the player lands 100 blocks back on
        // x and z and 30 up, facing a point 50 blocks above the pig.
        step(10, "giant_landed", () -> cmd("execute at @e[tag=scroll_pig,limit=1] run tp @s ~-100 ~30 ~-100 facing ~ ~50 ~"));
        // Runs after the giant_landed screenshot is taken; the client stops once the verdict is
        // logged.
        step(30, "~done", () -> {
            logState("the end");
            log(failures == 0 ? "PASS: every step ran, every check passed"
                    : "FAIL: " + failures + " check(s) failed");
            mc().stop();
        });
    }

    /**
     * Queues four steps: summon a tagged pig three blocks along +z and put the player back at the
     * given pitch, mark the pig, select slot 0 and hold the use key while a command starts the
     * grab, and finally check that the client sees the hold.
     */
    private static void grab(String extra, float pitch) {
        step(5, "~summon", () -> {
            summon(0.5, 3.5, "scroll_pig", extra);
            cmd(f("tp @s 0.5 %d 0.5 0 %.1f", gy, pitch));
        });
        step(5, "~mark", () ->
                cmd("fwip dart effect perspective_dart @e[tag=scroll_pig,limit=1] 6000"));
        step(6, "~grab", () -> {
            select(0);
            mc().options.keyUse.setDown(true);
            cmd("fwip dart perspective grab @s @e[tag=scroll_pig,limit=1]");
        });
        step(12, "~grabbed", () -> check(PerspectiveClient.holding(), "the grab reached this client"));
    }

    /**
     * A flick is a run of notches on consecutive ticks, one per tick.
     */
    private static void flick(int dir, int count) {
        for (int i = 0; i < count; i++) {
            notch(dir, 1);
        }
    }

    /**
     * slot() gives -1 for both readings when there is no player, so a missing player never counts
     * as a hotbar move.
     */
    private static void notch(int dir, int delay) {
        step(delay, "~notch", () -> {
            int before = slot();
            double shown = PerspectiveClient.shownMultiplier();
            scroll(dir);
            int after = slot();
            if (after != before) {
                check(false, "the hotbar moved while holding: slot " + before + " -> " + after);
            }
            if (!PerspectiveClient.holding()) {
                check(false, "a notch with nothing held");
            }
            // Keep the shown size from just before the first notch of a run in one direction.
            if (lastNotchDir != dir) {
                // Example: after flick(1, 14), the first notch of flick(-1, 12) stores the size
                // shown at that moment, and the next eleven leave it alone.
                lastShown = shown;
            }
            lastNotchDir = dir;
        });
    }

    /** Feeds the mouse handler a synthetic wheel scroll. */
    private static void scroll(int dir) {
        Minecraft mc = mc();
        // Horizontal offset 0 and vertical offset dir, sent through the same handler that real
        // wheel input reaches.
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0.0, dir);
    }

    private static int slot() {
        return mc().player == null ? -1 : mc().player.getInventory().getSelectedSlot();
    }

    private static void select(int slot) {
        if (mc().player != null) {
            mc().player.getInventory().setSelectedSlot(slot);
        }
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            failures++;
        }
        log((ok ? "PASS " : "FAIL ") + what);
    }

    /**
     * Logs one client line at once, then queues a server-side scan whose pig lines are logged
     * later on the server thread; the multiplier read is the held one while a grab lasts.
     */
    private static void logState(String when) {
        Minecraft mc = mc();
        log(String.format(Locale.ROOT, "%s: holding %s, pushed %s, shown x%s (was x%s), hotbar slot %d",
                when, PerspectiveClient.holding(), PerspectiveClient.pushed(),
                PerspectiveDart.formatScale(PerspectiveClient.shownMultiplier()),
                PerspectiveDart.formatScale(lastShown), slot()));
        onServer(level -> {
            for (Entity e : level.getAllEntities()) {
                if (e instanceof LivingEntity l && e.entityTags().contains("scroll_pig")) {
                    boolean holding = PerspectiveGrabs.isHeld(l);
                    log(String.format(Locale.ROOT,
                            "  server pig: %s x%s, body x%s, box %s x %s, health %s / %s,"
                                    + " giant %s, at %.1f %.1f %.1f; tick %.2f ms",
                            holding ? "held, true" : "true",
                            PerspectiveDart.formatScale(holding
                                    ? PerspectiveGrabs.heldMultiplier(l) : PerspectiveDart.multiplier(l)),
                            PerspectiveDart.formatScale(l.getAttributeValue(Attributes.SCALE)),
                            PerspectiveDart.formatScale(l.getBbWidth()),
                            PerspectiveDart.formatScale(l.getBbHeight()),
                            PerspectiveDart.formatScale(l.getHealth()),
                            PerspectiveDart.formatScale(l.getMaxHealth()), BigEntityAccess.isGiant(l),
                            l.getX(), l.getY() - gy, l.getZ(), level.getServer().getCurrentSmoothedTickTime()));
                }
            }
        });
    }

    private static void tick() {
        // Nothing starts until the title screen shows; the first step's delay is loaded then and
        // counted down from the next tick.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return; // armed; wait for the title screen
            }
            index = 0;
            wait = STEPS.get(0).delay();
            return;
        }
        if (index >= STEPS.size()) {
            return;
        }
        // Toasts are cleared every tick while steps remain, so none show on screen or in
        // screenshots.
        mc().gui.toastManager().clear();
        Step s = STEPS.get(index);
        // A false gate returns before the countdown, so the delay only runs down on ticks where
        // the condition holds; with delay 60 the action runs on the 60th such tick.
        if (s.gate() != null && !s.gate().getAsBoolean() && gateWaited++ < 600) {
            return;
        }
        if (--wait > 0) {
            return;
        }
        gateWaited = 0;
        // Taken after this step's delay, so the image shows where the previous named step left
        // things.
        if (index > 0 && !STEPS.get(index - 1).name().startsWith("~")) {
            shot(STEPS.get(index - 1).name());
        }
        // A throwing action counts as a failure, but the scene still moves on to the next step.
        try {
            s.action().run();
        } catch (RuntimeException ex) {
            failures++;
            Fwip.LOGGER.error("[fwip 6.6.1 scene] step {} failed", s.name(), ex);
        }
        index++;
        if (index < STEPS.size()) {
            // A delay of 1 or less runs the next step on the following tick.
            wait = Math.max(1, STEPS.get(index).delay());
        }
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        // This no-op step uses up one full delay before the condition is polled; it shares the
        // name's "~" prefix, so it gets no screenshot either.
        STEPS.add(new Step(delay, name + "_gate", () -> {}, null));
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void onServer(Consumer<ServerLevel> r) {
        IntegratedServer server = mc().getSingleplayerServer();
        if (server != null) {
            // The consumer runs later on the server thread with the overworld; without an
            // integrated server it never runs.
            server.execute(() -> r.accept(server.overworld()));
        }
    }

    private static void look(float yaw, float pitch) {
        if (mc().player == null) {
            return;
        }
        mc().player.setYRot(yaw);
        mc().player.setXRot(pitch);
        // Setting the previous-tick rotations too keeps the view from interpolating out of the old
        // angle.
        mc().player.yRotO = yaw;
        mc().player.xRotO = pitch;
    }

    private static void summon(double x, double z, String tag, String extra) {
        // extra is spliced inside the NBT braces after Tags, so it must be empty or start with a
        // comma; with gy 64, grab(",NoAI:1b", 12f) sends summon pig 0.50 64 3.50
        // {PersistenceRequired:1b,Tags:["scroll_pig"],NoAI:1b}.
        cmd(String.format(Locale.ROOT,
                "summon pig %.2f %d %.2f {PersistenceRequired:1b,Tags:[\"%s\"]%s}",
                x, gy, z, tag, extra));
    }

    private static String f(String format, Object... args) {
        // Locale.ROOT keeps '.' as the decimal separator, so numbers parse as command arguments
        // whatever the system locale.
        return String.format(Locale.ROOT, format, args);
    }

    private static void cmd(String command) {
        if (mc().player != null) {
            // Sent over the player's connection, so @s is the player; with no player the command
            // is dropped.
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shot(String name) {
        try {
            // Clear the chat, keeping the sent-message history.
            mc().gui.hud.getChat().clearMessages(false);
            // The file is named fwip_661_ plus the step name; a failure is only logged as a
            // warning and does not count toward failures.
            Screenshot.grab(mc().gameDirectory, "fwip_661_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {});
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip 6.6.1 scene] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip 6.6.1 scene] {}", s);
    }
}
