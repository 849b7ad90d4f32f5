package com.milelor.fwip.client.absurd.worldseam;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.portal.FwipPortalClient;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamRiftEntity;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamEntity;
import com.milelor.fwip.portal.PortalFrame;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * FWIP_DEV_SELFTEST_WORLDSEAM=1: from the title screen, creates a fresh world,
 * builds a small stage and runs through the world seam's phases: stitching,
 * zipped, unzipping and open, crossing into the nether and the end and back
 * through the return opening, a cave opening on the ceiling, closing, and a
 * reopen into the overworld.
 *
 * Waits are client ticks. "~"-steps are travel and plumbing; only the other
 * steps get screenshots.
 */
public final class WorldSeamSelfTest {
    private WorldSeamSelfTest() {}

    private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {}

    private static final List<Step> STEPS = new ArrayList<>();
    private static int index = -1;
    private static int wait;
    private static int gated;
    private static boolean started;
    private static final int BASE_Y = 150;

    static void init() {
        // The test runs only when the variable is exactly "1".
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_WORLDSEAM"))) return;
        Fwip.LOGGER.info("[fwip worldseam selftest] armed");
        FwipClient.onClientTick(mc -> tick());
        build();
    }

    private static String y(double dy) {
        // Locale.ROOT keeps the decimal point a period whatever the system locale, so the command
        // parser accepts it. For example, y(1.4) gives "151.40".
        return String.format(java.util.Locale.ROOT, "%.2f", BASE_Y + dy);
    }

    private static String yi(int dy) {
        // For example, yi(12) gives "162".
        return Integer.toString(BASE_Y + dy);
    }

    private static void build() {
        step(40, "~title", () -> {});

        // A fresh, throwaway creative world.
        step(5, "~create_world", () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings(
                    "Fwip worldseam selftest", GameType.CREATIVE,
                    LevelSettings.DifficultySettings.DEFAULT, true,
                    WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows().createFreshLevel(
                    "fwip_worldseam_" + System.currentTimeMillis(), settings,
                    new WorldOptions(4321L, false, false),
                    WorldPresets::createNormalWorldDimensions, mc().gui.screen());
        });

        // Waits until the world is loaded and no loading screen is left open, since cmd sends
        // nothing without a player.
        gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null,
                100, "~in_world", () -> { fly(); cmd("tp @s 0.5 " + yi(12) + " 0.5 0 10"); });

        // The stage: no time, weather or mob spawning, and the seam's timers
        // stretched so every phase holds long enough for a screenshot.
        step(5, "~build", () -> {
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule advance_weather false");
            cmd("gamerule spawn_mobs false");
            cmd("gamerule spawn_monsters false");
            cmd("time set noon");
            cmd("weather clear");
            // These are set before any seam is made, so every seam in the run uses the stretched
            // timers.
            cmd("fwip config set darts.world_seam_dart.firstPullWindow 20000");
            cmd("fwip config set darts.world_seam_dart.autoZipAfter 20000");
            cmd("fwip config set darts.world_seam_dart.chatterAt 19000");
            cmd("fwip config set darts.world_seam_dart.stitchedAfterClosing 6000");
            cmd("fill -10 " + yi(0) + " -6 12 " + yi(0) + " 18 smooth_stone");
            // The wall: stone bricks with a few cracked and mossy blocks, and
            // an oak plank ceiling off to the side.
            cmd("fill -6 " + yi(1) + " 10 6 " + yi(6) + " 11 stone_bricks");
            cmd("setblock -1 " + yi(2) + " 10 cracked_stone_bricks");
            cmd("setblock 0 " + yi(3) + " 10 mossy_stone_bricks");
            cmd("setblock 1 " + yi(2) + " 10 mossy_stone_bricks");
            cmd("fill 3 " + yi(5) + " -2 11 " + yi(5) + " 6 oak_planks");
            // Two lanterns for light.
            cmd("setblock -3 " + yi(1) + " 7 lantern");
            cmd("setblock 5 " + yi(1) + " 0 lantern");
            fly();
            // Stand back from the wall, facing it.
            cmd("tp @s 0.5 " + y(1.0) + " 3.5 0 10");
        });

        // The dart, blocked against the wall, watched from the side.
        step(12, "stop", () -> {
            cmd("fwip dart block world_seam_dart -4 " + yi(2) + " 10 north");
            cmd("tp @s -3.0 " + y(1.0) + " 8.0 20 15");
        });

        step(6, "stitching", () -> {
            // Face the wall and make a seam on it.
            cmd("tp @s 0.0 " + y(1.0) + " 5.2 0 6");
            cmd("fwip seam make -1.30 " + y(1.4) + " 10 0.90 " + y(4.1) + " 10 north");
        });
        step(30, "zipped", () -> {});
        step(8, "unzipping", () -> cmd("fwip seam open 0 " + yi(2) + " 10 nether"));
        gate(() -> phaseAround("OPEN"), 30, "open_nether", () -> {});

        // The open rift from up close and from an angle.
        step(10, "open_near", () -> cmd("tp @s -0.2 " + y(1.0) + " 7.6 0 8"));
        step(10, "open_angle", () -> cmd("tp @s -3.0 " + y(1.0) + " 6.6 -35 8"));
        // Log the portal state; no screenshot.
        step(2, "~dump_nether", () -> dump("nether"));
        // Walk through the rift into the nether.
        step(4, "~walk_in", () -> cmd("tp @s -0.2 " + y(1.0) + " 9.2 0 0"));
        step(2, "~walk_through", () -> cmd("tp @s -0.2 " + y(1.0) + " 10.6 0 0"));
        gate(() -> mc().level != null && mc().level.dimension() == Level.NETHER, 30, "nether_arrived", WorldSeamSelfTest::where);
        // Come back through the return opening.
        step(15, "nether_rift_back", () -> nearRift(3.0));
        step(2, "~dump_nether_back", () -> dump("nether_back"));
        step(6, "~back_front", () -> nearRift(1.6));
        step(2, "~back_through", () -> nearRift(-0.6));
        gate(() -> mc().level != null && mc().level.dimension() == Level.OVERWORLD, 20, "back_home", () -> {});

        // A seam on the floor, opened to the end.
        step(8, "~floor_make", () -> {
            fly();
            cmd("tp @s -6.0 " + y(1.0) + " -1.0 30 45");
            cmd("fwip seam make -7.6 " + y(1.0) + " 1.3 -4.4 " + y(1.0) + " 3.9 up");
        });
        step(30, "floor_zipped", () -> {});
        step(8, "~floor_open", () -> cmd("fwip seam open -6 " + yi(1) + " 2 end"));
        gate(() -> phaseAround("OPEN"), 30, "floor_open_end", () -> cmd("tp @s -8.6 " + y(1.2) + " 0.2 -40 55"));
        step(2, "~dump_end", () -> dump("end"));
        step(4, "~floor_above", () -> cmd("tp @s -6.0 " + y(1.3) + " 2.6 0 90"));
        // Drops the player from above the floor seam to below the floor at y 150, crossing the
        // seam's plane.
        step(2, "~floor_fall", () -> cmd("tp @s -6.0 " + y(-1.2) + " 2.6 0 90"));
        gate(() -> mc().level != null && mc().level.dimension() == Level.END, 20, "~end_crossed", WorldSeamSelfTest::where);
        // Moves the player 1.5 blocks down relative to the current spot and tilts the view up at
        // pitch -70.
        step(6, "end_arrived", () -> { fly(); cmd("tp @s ~ ~-1.5 ~ ~ -70"); });
        step(2, "~dump_end_back", () -> dump("end_back"));
        // Come back through the end's return opening.
        step(4, "~end_below", () -> nearRift(1.8));
        step(2, "~end_up", () -> nearRift(-0.8));
        gate(() -> mc().level != null && mc().level.dimension() == Level.OVERWORLD, 20, "end_back_home", () -> fly());

        // A seam on the ceiling, opened to a cave.
        step(8, "~ceiling_make", () -> {
            fly();
            cmd("tp @s 5.5 " + y(1.0) + " 1.5 0 -50");
            cmd("fwip seam make 4.20 " + y(5.0) + " 2.10 7.70 " + y(5.0) + " 4.60 down");
        });
        step(30, "ceiling_zipped", () -> {});
        step(8, "~ceiling_open", () -> cmd("fwip seam open 6 " + yi(4) + " 3 cave"));
        gate(() -> phaseAround("OPEN"), 30, "ceiling_open_cave", () -> cmd("tp @s 3.6 " + y(1.0) + " 0.8 -40 -55"));
        step(2, "~dump_cave", () -> dump("cave"));

        // Close the wall seam, then reopen it into the overworld.
        step(4, "~wall_again", () -> cmd("tp @s 0.0 " + y(1.0) + " 5.2 0 6"));
        // Closes the wall seam that was opened to the nether, then holds for 30 ticks before it is
        // reopened to the overworld.
        step(8, "zipping", () -> cmd("fwip seam close 0 " + yi(2) + " 10"));
        step(30, "closed_both", () -> {});
        step(8, "~reopen", () -> cmd("fwip seam open 0 " + yi(2) + " 10 overworld"));
        gate(() -> phaseAround("OPEN"), 30, "open_overworld", () -> cmd("tp @s -0.2 " + y(1.0) + " 7.4 0 4"));
        step(2, "~dump_overworld", () -> dump("overworld"));
        // PASS only means every step's action was attempted; no phase or position is checked here.
        // Stopping the client ends the run.
        step(20, "~done", () -> { log("PASS: every step ran"); mc().stop(); });
    }

    /** True when every drawn seam within 24 blocks of the player is in the given phase, and there is at least one. */
    private static boolean phaseAround(String phase) {
        Minecraft mc = mc();
        if (mc.level == null || mc.player == null) return false;
        boolean any = false;
        for (Entity e : mc.level.entitiesForRendering()) {
            // Seams more than 24 blocks away or not drawn are ignored, so an older seam elsewhere
            // doesn't block the gate.
            if (e instanceof WorldSeamEntity s && s.distanceTo(mc.player) < 24 && s.drawn()) {
                if (!s.phase().name().equals(phase)) return false;
                any = true;
            }
        }
        // Without the any flag, a player with no seam nearby would count as every seam being in
        // the phase.
        return any;
    }

    /**
     * Flies to {@code depth} blocks out from the nearest return opening, along
     * its normal, facing a point two blocks behind its center.
     */
    private static void nearRift(double depth) {
        if (mc().level == null || mc().player == null) return;
        SeamRiftEntity best = null;
        for (Entity e : mc().level.entitiesForRendering()) {
            if (e instanceof SeamRiftEntity r
                    && (best == null || r.distanceTo(mc().player) < best.distanceTo(mc().player))) {
                best = r;
            }
        }
        if (best == null) {
            log("no return opening in sight");
            return;
        }
        fly();
        PortalFrame f = best.frame();
        var eye = f.center().add(f.normal().scale(depth));
        var look = f.center().subtract(f.normal().scale(2.0));
        log(String.format(java.util.Locale.ROOT, "at the return opening %s (normal %s), eye %s", f.center(), f.normal(), eye));
        cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
                eye.x, eye.y - 1.62, eye.z, look.x, look.y, look.z));
    }

    /** Logs the current dimension and the player's position and rotation. */
    private static void where() {
        LocalPlayer p = mc().player;
        if (p == null || mc().level == null) return;
        log(String.format(java.util.Locale.ROOT,
                "player in %s at (%.2f %.2f %.2f), yaw %.1f, pitch %.1f",
                mc().level.dimension().identifier(), p.getX(), p.getY(), p.getZ(),
                p.getYRot(), p.getXRot()));
    }

    /** Logs the portal client's description lines, each with the given prefix. */
    private static void dump(String prefix) {
        for (String line : FwipPortalClient.describe()) log(prefix + ": " + line);
    }

    private static void fly() {
        if (mc().player == null) return;
        // Sets flying before every teleport so the player doesn't fall off the stage between
        // steps.
        mc().player.getAbilities().flying = true;
        mc().player.onUpdateAbilities();
    }

    private static void tick() {
        // Nothing runs until the title screen is showing; the index stays at -1 until then.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) return;
            index = 0;
            started = false;
        }
        // After the last step the test stays idle.
        if (index >= STEPS.size()) return;
        Step s = STEPS.get(index);
        if (!started) {
            // Polls the gate once per tick; after 900 failed polls (45 seconds at 20 ticks a
            // second) the step runs anyway, so a stuck phase shows up as a log line rather than a
            // hung run.
            if (s.gate() != null && !s.gate().getAsBoolean() && ++gated < 900) return;
            if (gated >= 900) log("gave up waiting for " + s.name());
            gated = 0;
            try {
                s.action().run();
                log("step " + s.name());
            } catch (RuntimeException ex) {
                Fwip.LOGGER.error("[fwip worldseam selftest] step {} failed", s.name(), ex);
            }
            started = true;
            // A delay of zero or less still waits one tick, so every screenshot comes at least a
            // tick after its action.
            wait = Math.max(1, s.delay());
            return;
        }
        // The screenshot is taken when the delay runs out, not when the action runs; a delay of 30
        // captures the scene 30 ticks after the command was sent.
        if (--wait > 0) return;
        if (!s.name().startsWith("~")) shot(s.name());
        index++;
        started = false;
    }

    private static void step(int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, null));
    }

    private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
        STEPS.add(new Step(delay, name, action, condition));
    }

    private static void cmd(String command) {
        // Commands are dropped when there is no player, such as before the world has loaded.
        if (mc().player != null) mc().player.connection.sendCommand(command);
    }

    private static void shot(String name) {
        try {
            // Clears chat first so command and log messages don't appear in the image.
            mc().gui.hud.getChat().clearMessages(false);
            Screenshot.grab(mc().gameDirectory, "fwip_worldseam_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {});
        } catch (RuntimeException ex) {
            Fwip.LOGGER.warn("[fwip worldseam selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip worldseam selftest] {}", s);
    }
}
