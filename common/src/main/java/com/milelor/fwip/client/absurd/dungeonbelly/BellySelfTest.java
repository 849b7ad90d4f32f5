/*
 * Queues a fixed script of steps once at startup and then replays it one step per client tick.
 * build() only appends Op entries to a static list through run, shot, until and dump, and tick(),
 * hooked into the client tick by init, walks that list with a countdown for each step's delay and
 * a counter for gated steps. Steps act on the client (screenshots, camera placement, flight) or
 * send commands as the local player, and one step strikes the heart on the integrated server
 * thread. The camera helpers share arrivalEye, captured after each belly entry, and flyIn, which
 * tick counts down to turn flight back on after a teleport.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyContent;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDimension;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDungeon;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDungeons;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyLeverBlock;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyMite;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyTesting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Timed script that drives a singleplayer client through the dungeon belly: it builds a test
 * world, darts a pig, opens the host's mouth, enters each belly layout, aims at levers, the pore,
 * the heart, the exit, mites and the gizzard, and screenshots each step. Only armed when
 * {@code FWIP_DEV_SELFTEST_DUNGEONBELLY=1}.
 */
final class BellySelfTest {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private BellySelfTest() {
    }

    /** Selector for the host golem. */
    private static final String HOST = "@e[tag=fwip_belly_host,limit=1]";

    /**
     * One queued step: tick waits delay ticks, then takes a screenshot named shot if it is set,
     * and otherwise runs action. A gated step first waits for gate to hold, but for at most
     * timeout ticks.
     */
    private record Op(int delay, @Nullable String shot, @Nullable Runnable action,
                      @Nullable BooleanSupplier gate, int timeout) {
    }

    /**
     * Filled entirely by build() before the first tick reaches it, and only read afterwards.
     */
    private static final List<Op> OPS = new ArrayList<>();
    /**
     * Index of the next step to run; -1 means the script has not started, and a value at or past
     * OPS.size() means it has finished.
     */
    private static int index = -1;
    /**
     * Ticks left before the current step may run; it is reloaded from the next step's delay each
     * time a step completes.
     */
    private static int wait;
    /**
     * Consecutive ticks the current gate has been false; it is reset to 0 whenever a step runs.
     */
    private static int gated;
    /**
     * Block Y the player stood on when the world loaded; every scenery and teleport height is
     * offset from it.
     */
    private static int ground;

    /** Player eye right after arriving in the belly — fixed viewpoint for later shots. */
    private static @Nullable Vec3 arrivalEye;

    /** Ticks left until flight is re-asserted after a teleport. */
    private static int flyIn;

    /**
     * Turns a height relative to the spawn ground into an absolute Y, e.g. with ground 10, y(-1)
     * is 9 and y(3) is 13.
     */
    private static int y(int dy) {
        return ground + dy;
    }

    /**
     * Hooks tick before build fills the queue; this is harmless because tick does nothing until a
     * title screen shows, and both calls run here synchronously.
     */
    static void init() {
        if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_DUNGEONBELLY"))) {
            return;
        }
        log("armed");
        FwipClient.onClientTick(client -> tick());
        build();
    }

    /**
     * Only appends steps; nothing in here runs until tick reaches each entry in order.
     */
    private static void build() {
        // Let the client settle before creating the world.
        run(40, () -> {
        });
        // The world name carries the current time in milliseconds, so each run creates a new save
        // folder, and the fixed seed 4321 makes the terrain repeat between runs.
        run(5, () -> {
            mc().gui.setScreen(new TitleScreen());
            LevelSettings settings = new LevelSettings("Fwip dungeonbelly selftest",
                    GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
            mc().createWorldOpenFlows().createFreshLevel("fwip_dungeonbelly_" + System.currentTimeMillis(),
                    settings, new WorldOptions(4321L, false, false),
                    WorldPresets::createTestWorldDimensions, mc().gui.screen());
        });
        // Wait for the player, not just the level, and for the loading screen to close.
        until(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 1200, () -> {
            // Captured once the player exists, so every y(...) offset below is measured from the
            // actual spawn height.
            ground = mc().player.blockPosition().getY();
            cmd("gamerule send_command_feedback false");
            cmd("gamerule advance_time false");
            cmd("gamerule spawn_mobs false");
            cmd("time set noon");
            cmd("weather clear");
            // A long belly duration keeps the stomach and ribcage visits from ending on their own;
            // the gizzard step later lowers it.
            cmd("fwip config set darts.dungeon_belly_dart.duration 6000");
            // Scenery around the host.
            cmd("fill -12 " + y(-1) + " -14 12 " + y(-1) + " 16 grass_block");
            cmd("fill 3 " + y(0) + " -8 8 " + y(3) + " -8 bricks");
            cmd("fill 4 " + y(1) + " -8 5 " + y(2) + " -8 glass");
            cmd("fill 3 " + y(4) + " -8 8 " + y(4) + " -8 oak_slab");
            // Coloured markers so a frame shows which way the camera faces.
            cmd("fill -9 " + y(0) + " -4 -9 " + y(3) + " -4 red_wool");
            cmd("fill -6 " + y(0) + " -10 -6 " + y(2) + " -10 yellow_wool");
            cmd("fill 9 " + y(0) + " 1 9 " + y(3) + " 1 blue_wool");
            cmd("fill -8 " + y(0) + " 10 -8 " + y(2) + " 10 lime_wool");
            // Places one flower per x: -2 gets a poppy at z -3, 1 a dandelion at z -2, and 2 a
            // blue orchid at z 3.
            for (int x : new int[]{-2, 1, 2}) {
                cmd("setblock " + x + " " + y(0) + " " + (x == -2 ? -3 : x == 1 ? -2 : 3)
                        + " " + (x == -2 ? "poppy" : x == 1 ? "dandelion" : "blue_orchid"));
            }
            cmd("setblock -3 " + y(0) + " 12 lantern");
            cmd("summon sheep 2.5 " + y(0) + " -3.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[40f,0f]}");
            cmd("summon cow -3.5 " + y(0) + " 13.5 {NoAI:1b,PersistenceRequired:1b,Rotation:[200f,0f]}");
            // The host golem.
            cmd("summon iron_golem 0.5 " + y(0) + " 8.5"
                    + " {NoAI:1b,PersistenceRequired:1b,Rotation:[180f,0f],Tags:[\"fwip_belly_host\"]}");
            // Yaw 0 faces +Z, so the player looks toward the golem at z 8.5, tilted slightly
            // upward by pitch -8.
            cmd("tp @s 0.5 " + y(0) + " 4.5 0 -8");
        });
        shot(30, "host");

        // Dart a pig, which is too small to host the dungeon.
        run(2, () -> {
            cmd("clear @s");
            cmd("fwip dart give @s dungeon_belly_dart 16 false");
            cmd("fwip dart give @s dungeon_belly_dart 16 true");
            cmd("summon pig -2.5 " + y(0) + " 5.5"
                    + " {NoAI:1b,PersistenceRequired:1b,Rotation:[-90f,0f],Tags:[\"fwip_belly_pig\"]}");
            // Yaw 90 faces -X, toward the pig at x -2.5, and pitch 22 tilts the view downward.
            cmd("tp @s 0.3 " + y(0) + " 5.5 90 22");
        });
        run(8, () -> cmd("fwip dart hit dungeon_belly_dart @e[tag=fwip_belly_pig,limit=1]"));
        shot(3, "too_small_sparks");
        shot(12, "too_small_after");
        run(2, () -> {
            cmd("kill @e[tag=fwip_belly_pig]");
            if (mc().player != null) {
                mc().player.getInventory().setSelectedSlot(1); // an item in hand
            }
            cmd("tp @s 0.5 " + y(0) + " 4.5 0 -8");
        });
        shot(10, "items_hand");

        // Open the stomach mouth on the host and view it from several angles.
        run(2, () -> cmd("fwip belly open " + HOST + " stomach"));
        shot(4, "mouth_opening");
        shot(30, "mouth_front");
        // dump queues a zero-delay step, so the views are written on the tick right after the
        // mouth_front screenshot.
        dump("mouth_front");
        run(2, () -> cmd("tp @s 0.5 " + y(0) + " 6.3 0 -28"));
        shot(12, "mouth_near");
        // A quarter view from the side.
        run(2, () -> cmd("tp @s -2.3 " + y(0) + " 6.0 -50 -18"));
        shot(12, "mouth_side");
        dump("mouth_side");
        // The other quarter.
        run(2, () -> cmd("tp @s 3.8 " + y(1) + " 5.2 52 -14"));
        shot(12, "mouth_side_right");

        run(2, () -> cmd("tp @s 0.5 " + y(0) + " -4.5 0 -4"));
        shot(14, "mouth_far");
        run(2, () -> cmd("tp @s 0.5 " + y(0) + " 12.5 180 -12"));
        shot(12, "mouth_back");

        // The gulp: an apple tossed into the open mouth.
        run(2, () -> {
            cmd("tp @s -1.9 " + y(0) + " 5.6 -40 -20");
            // The Y is built by appending ".25" to y(2), so with ground 10 the apple spawns at
            // 12.25, and its motion carries it toward +Z into the mouth.
            cmd("summon item 0.5 " + y(2)
                    + ".25 7.85 {Item:{id:\"minecraft:apple\",count:1},PickupDelay:40s,Motion:[0.0,0.05,0.12]}");
        });
        shot(3, "gulp");
        shot(8, "gulp_after");

        run(2, () -> {
            cmd("tp @s 0.5 " + y(0) + " 6.6 0 -10");
            cmd("fwip belly enter @s " + HOST);
        });
        shot(2, "enter_transit");
        shot(4, "enter_transit_late");
        // Wait until the player is in the belly dimension.
        until(BellySelfTest::inBelly, 200, () -> {
        });
        run(30, () -> {
            fly();
            // Taken 30 ticks after arrival and after flight is on; viewFrom, viewNear and viewMite
            // aim from this point until the next entry overwrites it.
            arrivalEye = mc().player != null ? mc().player.getEyePosition() : null;
        });
        shot(4, "stomach_arrival");
        run(2, () -> viewFacing(s -> s.is(BellyContent.THROAT.get()), 3.2, 0));
        shot(12, "stomach_throat");
        dump("stomach_throat");
        run(2, () -> viewFacing(s -> lever(s, BellyLeverBlock.Action.LEFT), 2.2, 0.1));
        shot(10, "lever_left");
        run(2, () -> viewFacing(s -> lever(s, BellyLeverBlock.Action.RIGHT), 2.2, 0.1));
        shot(10, "lever_right");
        run(2, () -> viewFacing(s -> lever(s, BellyLeverBlock.Action.HEAD), 2.2, 0.1));
        shot(10, "lever_head");
        run(2, () -> viewFacing(s -> lever(s, BellyLeverBlock.Action.FREEZE), 2.2, 0.1));
        shot(10, "lever_freeze");
        run(2, () -> viewFacing(s -> s.is(BellyContent.PORE.get()), 2.4, 0));
        shot(10, "pore");
        // Aim from the arrival viewpoint at the heart.
        run(2, () -> viewFrom(arrivalEye, s -> s.is(BellyContent.HEART.get())));
        shot(10, "heart_from_arrival");
        // Matching only the lower half makes find return a single door block, which viewFacing
        // then lifts by 0.5 to aim at the middle of the two-block door.
        run(2, () -> viewFacing(s -> s.is(BellyContent.EXIT.get())
                && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER, 3.0, 0.6));
        shot(12, "exit_view");
        dump("exit_view");
        // Wait for a mite to show up, then aim at it.
        until(() -> nearestMite() != null, 240, BellySelfTest::viewMite);
        shot(6, "mite");
        run(2, () -> viewFrom(arrivalEye, s -> s.is(BellyContent.HEART.get())));
        // Strike the heart on the server thread.
        run(10, () -> onServer(server -> {
            ServerPlayer p = serverPlayer(server);
            BellyDungeon d = p != null ? BellyDungeons.inside(p) : null;
            if (d != null) {
                BellyTesting.heartStrike(d, p);
            }
        }));
        shot(2, "heart_strike");
        shot(10, "heart_strike_after");

        // Pull the head, left and freeze levers while watching the throat.
        run(2, () -> viewFacing(s -> s.is(BellyContent.THROAT.get()), 3.2, 0));
        run(10, () -> cmd("fwip belly lever " + HOST + " head"));
        shot(5, "throat_head_turning");
        shot(12, "throat_head_turned");
        run(40, () -> cmd("fwip belly lever " + HOST + " left"));
        shot(14, "throat_walking");
        run(50, () -> cmd("fwip belly lever " + HOST + " freeze"));
        shot(10, "throat_frozen");
        run(10, () -> viewFacing(s -> s.is(BellyContent.EXIT.get())
                && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER, 1.6, 0.6));
        shot(10, "exit_close");
        // Step into the exit door.
        run(2, () -> {
            // Standing on the lower exit block, centred by adding 0.5 to x and z, is what carries
            // the player out; the next gate waits for that to happen.
            BlockPos exit = find(s -> s.is(BellyContent.EXIT.get())
                    && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER);
            if (exit != null) {
                // Locale.ROOT keeps the decimal point as '.', so the command parses under any
                // default locale.
                cmd(String.format(Locale.ROOT, "tp @s %.2f %d %.2f", exit.getX() + 0.5, exit.getY(), exit.getZ() + 0.5));
            }
        });
        until(() -> !inBelly(), 100, () -> {
        });
        shot(2, "exit_transit");
        shot(26, "exit_outside");

        // The ribcage layout.
        run(2, () -> {
            // Ends the previous belly before reopening the host with a different layout.
            cmd("fwip belly end " + HOST);
            cmd("tp @s 0.5 " + y(0) + " 4.5 0 -8");
        });
        run(10, () -> cmd("fwip belly open " + HOST + " ribcage"));
        shot(30, "ribcage_mouth");
        run(2, () -> {
            cmd("tp @s 0.5 " + y(0) + " 6.6 0 -10");
            cmd("fwip belly enter @s " + HOST);
        });
        until(BellySelfTest::inBelly, 200, () -> {
        });
        run(30, () -> {
            fly();
            arrivalEye = mc().player != null ? mc().player.getEyePosition() : null;
        });
        shot(4, "ribcage_arrival");
        run(2, () -> viewFrom(arrivalEye, s -> s.is(BellyContent.RIB.get())));
        shot(10, "ribcage_ribs");
        run(2, () -> viewFrom(arrivalEye, s -> s.is(BellyContent.HEART.get())));
        shot(10, "ribcage_heart");
        run(2, () -> viewFacing(s -> s.is(BellyContent.THROAT.get()), 3.2, 0));
        shot(10, "ribcage_throat");
        dump("ribcage_throat");
        // Ending the belly spits the player out.
        run(2, () -> cmd("fwip belly end " + HOST));
        shot(3, "spit_transit");
        until(() -> !inBelly(), 100, () -> {
        });
        shot(26, "spat_out");

        // The heart layout.
        run(2, () -> cmd("fwip belly open " + HOST + " heart"));
        run(10, () -> {
            cmd("tp @s 0.5 " + y(0) + " 6.6 0 -10");
            cmd("fwip belly enter @s " + HOST);
        });
        until(BellySelfTest::inBelly, 200, () -> {
        });
        run(30, () -> {
            fly();
            arrivalEye = mc().player != null ? mc().player.getEyePosition() : null;
        });
        shot(4, "heart_arrival");
        run(2, () -> viewFrom(arrivalEye, s -> s.is(BellyContent.HEART.get())));
        shot(10, "heart_chamber");
        run(2, () -> viewNear(s -> s.is(BellyContent.HEART.get()), 2.6, 0.3));
        shot(10, "heart_close");
        // The gizzard layout, with a short duration so the rumble comes soon.
        run(2, () -> cmd("fwip belly end " + HOST));
        until(() -> !inBelly(), 100, () -> {
        });
        run(20, () -> {
            // At 320 the belly ends soon enough for the rumble and spit-out to happen within the
            // 400- and 200-tick gates below.
            cmd("fwip config set darts.dungeon_belly_dart.duration 320");
            cmd("fwip belly open " + HOST + " gizzard");
        });
        run(10, () -> {
            cmd("tp @s 0.5 " + y(0) + " 6.6 0 -10");
            cmd("fwip belly enter @s " + HOST);
        });
        until(BellySelfTest::inBelly, 200, () -> {
        });
        run(30, () -> {
            fly();
            arrivalEye = mc().player != null ? mc().player.getEyePosition() : null;
        });
        shot(4, "gizzard_arrival");
        run(2, () -> viewNear(s -> s.is(BellyContent.ROLLER.get()), 2.6, 0.4));
        shot(10, "gizzard_roller");
        shot(30, "gizzard_roller_turned");
        run(2, () -> viewNear(s -> s.is(BellyContent.ACID.get()), 2.4, 1.2));
        shot(10, "gizzard_acid");
        // Wait for the rumble, then for the player to be spat out.
        run(2, () -> viewFrom(arrivalEye, s -> s.is(BellyContent.HEART.get())));
        // Holds the queue until the client reports the rumble effect, or for at most 400 ticks.
        until(BellySelfTest::rumbling, 400, () -> {
        });
        shot(12, "rumble");
        until(() -> !inBelly(), 200, () -> {
        });
        shot(3, "rumble_spit_transit");
        shot(26, "rumble_spat_out");

        run(20, () -> {
            // Lowers the duration from the 320 used for the gizzard before the client closes.
            cmd("fwip config set darts.dungeon_belly_dart.duration 600");
            log("PASS: every step ran");
            // Closes the client, which ends the run.
            mc().stop();
        });
    }

    /**
     * True only with a loaded level and player whose dimension is the belly level; false while
     * loading or between worlds.
     */
    private static boolean inBelly() {
        return mc().level != null && mc().player != null
                && mc().level.dimension() == BellyDimension.LEVEL;
    }

    /** Whether the belly rumble effect is playing. */
    private static boolean rumbling() {
        return BellyEffects.rumbling();
    }

    /**
     * Matches a belly lever block whose ACTION property equals the requested action.
     */
    private static boolean lever(BlockState s, BellyLeverBlock.Action action) {
        return s.is(BellyContent.LEVER.get()) && s.getValue(BellyLeverBlock.ACTION) == action;
    }

    /**
     * Does nothing without a local player; otherwise it sets flying and calls onUpdateAbilities so
     * the updated abilities take effect.
     */
    private static void fly() {
        LocalPlayer p = mc().player;
        if (p == null) {
            return;
        }
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
    }

    /**
     * Scans a box around the player's block, 30 out on x and z, 12 down and 16 up (61 by 29 by 61,
     * about 108 thousand blocks), and returns the matching block with the smallest squared
     * distance, or null if none match.
     */
    private static @Nullable BlockPos find(Predicate<BlockState> predicate) {
        Level level = mc().level;
        if (level == null || mc().player == null) {
            return null;
        }
        BlockPos anchor = mc().player.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-30, -12, -30), anchor.offset(30, 16, 30))) {
            if (!predicate.test(level.getBlockState(pos))) {
                continue;
            }
            double d = pos.distSqr(anchor);
            // The strict '<' keeps the first block found when two are equally close.
            if (d < bestD) {
                bestD = d;
                // betweenClosed reuses one mutable position while iterating, so the winner must be
                // copied before the loop moves it.
                best = pos.immutable();
            }
        }
        return best;
    }

    /** Stand {@code dist} out along the target's own facing — reads regardless of which way it turned. */
    private static void viewFacing(Predicate<BlockState> predicate, double dist, double dy) {
        BlockPos pos = find(predicate);
        if (pos == null || mc().level == null) {
            log("nothing to view");
            return;
        }
        BlockState s = mc().level.getBlockState(pos);
        // Blocks with no horizontal facing are treated as facing south. For example, facing north
        // (step z -1) with dist 3.2 puts the eye 3.2 blocks toward -Z from the target.
        Direction f = s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? s.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.SOUTH;
        Vec3 target = Vec3.atCenterOf(pos);
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            // For a two-block-tall block, aiming 0.5 above the found block's centre lands on the
            // seam between its halves.
            target = target.add(0, 0.5, 0);
        }
        lookFrom(target.add(f.getStepX() * dist, dy, f.getStepZ() * dist), target);
    }

    /** Stand {@code dist} from the target on the side toward the arrival viewpoint, and look at it. */
    private static void viewNear(Predicate<BlockState> predicate, double dist, double dy) {
        BlockPos pos = find(predicate);
        if (pos == null || arrivalEye == null) {
            log("nothing to view near");
            return;
        }
        Vec3 target = Vec3.atCenterOf(pos);
        // Horizontal direction from the target back toward the arrival eye, so the camera stays on
        // the side the player came from.
        Vec3 away = new Vec3(arrivalEye.x - target.x, 0, arrivalEye.z - target.z);
        // If the eye is within 0.01 of the target horizontally, the direction would not normalize,
        // so +Z is used instead.
        away = away.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : away.normalize();
        lookFrom(target.add(away.scale(dist)).add(0, dy, 0), target);
    }

    /** Aim from a fixed viewpoint at the nearest matching block. */
    private static void viewFrom(@Nullable Vec3 eye, Predicate<BlockState> predicate) {
        BlockPos pos = find(predicate);
        if (pos == null || eye == null) {
            log("nothing to view from the arrival");
            return;
        }
        lookFrom(eye, Vec3.atCenterOf(pos));
    }

    /** The nearest mite within 40 blocks of the player, while in the belly. */
    private static @Nullable BellyMite nearestMite() {
        if (!inBelly() || mc().player == null || mc().level == null) {
            return null;
        }
        BellyMite best = null;
        double bestD = Double.MAX_VALUE;
        for (BellyMite m : mc().level.getEntitiesOfClass(BellyMite.class,
                mc().player.getBoundingBox().inflate(40))) {
            double d = m.distanceToSqr(mc().player);
            if (d < bestD) {
                bestD = d;
                best = m;
            }
        }
        return best;
    }

    /** Stand back from the nearest mite, toward the arrival viewpoint, and look at it. */
    private static void viewMite() {
        BellyMite m = nearestMite();
        if (m == null) {
            log("no mite came out");
            return;
        }
        // Aims 0.25 above the mite's feet, then puts the camera 1.8 blocks out toward the arrival
        // eye and 0.9 higher, so it looks slightly down at the mite.
        Vec3 at = m.position().add(0, 0.25, 0);
        Vec3 from = arrivalEye != null ? arrivalEye : mc().player.getEyePosition();
        Vec3 dir = new Vec3(from.x - at.x, 0, from.z - at.z);
        dir = dir.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : dir.normalize();
        lookFrom(at.add(dir.scale(1.8)).add(0, 0.9, 0), at);
    }

    private static void lookFrom(Vec3 eye, Vec3 at) {
        Vec3 d = at.subtract(eye);
        // Follows the yaw convention where 0 faces +Z and 90 faces -X: a target straight along +X
        // (d.x 1, d.z 0) gives atan2(-1, 0) = -90. Pitch is negated, so a target above the eye
        // gives a negative pitch, which looks up.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Teleport the feet so the eye lands on the given point; flight is re-asserted a few ticks later.
        cmd(String.format(Locale.ROOT, "tp @s %.3f %.3f %.3f %.2f %.2f", eye.x, eye.y - 1.62, eye.z, yaw, pitch));
        // tick counts flyIn down and turns flight back on when it reaches 0, three ticks after
        // this teleport.
        flyIn = 3;
    }

    private static void onServer(Consumer<MinecraftServer> task) {
        // Returns quietly when there is no integrated server; otherwise the task is queued with
        // execute rather than run on the client thread.
        MinecraftServer server = mc().getSingleplayerServer();
        if (server != null) {
            server.execute(() -> task.accept(server));
        }
    }

    private static @Nullable ServerPlayer serverPlayer(MinecraftServer server) {
        // Finds the server-side player by the local player's UUID; null when there is no local
        // player or the server does not know that UUID.
        return mc().player == null ? null : server.getPlayerList().getPlayer(mc().player.getUUID());
    }

    /**
     * Last dimension that tick logged; tick compares it each tick to report level changes.
     */
    private static String lastDim = "";

    private static void tick() {
        // Log each dimension change, with the player's position.
        String dim = mc().level == null ? "none" : mc().level.dimension().identifier().toString();
        if (!dim.equals(lastDim)) {
            log("level now " + dim + (mc().player != null ? " at " + mc().player.position() : ""));
            lastDim = dim;
        }
        // Decrements only while flyIn is positive, so fly runs once per lookFrom and is not called
        // again until the next teleport.
        if (flyIn > 0 && --flyIn == 0) {
            fly();
        }
        // The script starts on the first tick a title screen shows; that tick only loads the first
        // delay, and the step runs after that countdown.
        if (index < 0) {
            if (!(mc().gui.screen() instanceof TitleScreen)) {
                return;
            }
            index = 0;
            wait = OPS.get(0).delay();
            return;
        }
        if (index >= OPS.size()) {
            return;
        }
        Op op = OPS.get(index);
        // After a step with delay D runs at tick T, ticks T+1 through T+D count down and the step
        // runs at T+D+1, so delay 0 means the next tick.
        if (wait > 0) {
            wait--;
            return;
        }
        if (op.gate() != null && !op.gate().getAsBoolean()) {
            // A false gate holds the step until it has been false for timeout ticks, e.g. the
            // 200th false tick for timeout 200. It then logs the timeout and runs the step's
            // action anyway, so the script keeps going.
            if (++gated < op.timeout()) {
                return;
            }
            log("gate at step " + index + " timed out after " + op.timeout() + " ticks");
        }
        gated = 0;
        try {
            if (op.shot() != null) {
                shotNow(op.shot());
            } else if (op.action() != null) {
                op.action().run();
            }
        } catch (RuntimeException ex) {
            Fwip.LOGGER.error("[fwip dungeonbelly selftest] step {} failed", index, ex);
        }
        index++;
        if (index < OPS.size()) {
            // Negative delays are clamped to 0.
            wait = Math.max(0, OPS.get(index).delay());
        }
    }

    private static void run(int delay, Runnable action) {
        // Plain step: runs action after delay ticks, with no gate.
        OPS.add(new Op(delay, null, action, null, 0));
    }

    private static void shot(int delay, String name) {
        // Screenshot step: delay gives the scene that many ticks to settle before the frame is
        // grabbed.
        OPS.add(new Op(delay, name, null, null, 0));
    }

    private static void until(BooleanSupplier gate, int timeout, Runnable action) {
        // Gated steps carry no delay of their own; they are checked on the tick after the previous
        // step runs.
        OPS.add(new Op(0, null, action, gate, timeout));
    }

    /** Queue a dump of the belly views into the screenshots folder under {@code name}. */
    private static void dump(String name) {
        // Wrapped in a zero-delay step so the dump happens at its place in the queue, not while
        // build is running.
        run(0, () -> BellyViews.dumpViews(
                new java.io.File(mc().gameDirectory, "screenshots"), "fwip_dungeonbelly_view_" + name));
    }

    private static void cmd(String command) {
        // Sends the command as the local player without a leading slash; with no player yet, the
        // command is silently dropped.
        if (mc().player != null) {
            mc().player.connection.sendCommand(command);
        }
    }

    private static void shotNow(String name) {
        try {
            // Clear chat and toasts so they don't cover the frame.
            mc().gui.hud.getChat().clearMessages(false);
            mc().gui.toastManager().clear();
            // Saves into the screenshots folder under the game directory at full size, and the
            // completion message passed to the callback is ignored.
            Screenshot.grab(mc().gameDirectory, "fwip_dungeonbelly_" + name + ".png",
                    mc().gameRenderer.mainRenderTarget(), 1, c -> {
                    });
            log("shot " + name);
        } catch (RuntimeException ex) {
            // A failed screenshot is only logged as a warning, so the step still advances like a
            // successful one.
            Fwip.LOGGER.warn("[fwip dungeonbelly selftest] screenshot {} failed: {}", name, ex.toString());
        }
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    private static void log(String s) {
        Fwip.LOGGER.info("[fwip dungeonbelly selftest] {}", s);
    }

}
