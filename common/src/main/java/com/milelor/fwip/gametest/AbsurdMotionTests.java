/*
 * Builds the game tests for four dart types, Perspective, Train, Wrong Door and Camera, and
 * registers them with FwipGameTests when register() runs. Each test either fires a simulated hit
 * through DartTestKit or calls a dart's own API directly (mark, settle, start, couple, open,
 * applyEffect). It then checks the result at once, after a fixed delay, each tick, or in a
 * scripted sequence. Shared helpers fake a block hit, pull the newest stuck dart, and swap a
 * config value for the length of one call. Four gate factories (sticks, barbed, bossImmune,
 * playerImmune) are reused across the types. Tests that spawn a real player disconnect it with
 * DartTestKit.leave, usually in a finally block or a late scheduled step.
 */
package com.milelor.fwip.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudDart;
import com.milelor.fwip.dart.behavior.absurd.motion.AbsurdMotion;
import com.milelor.fwip.dart.behavior.absurd.motion.CameraDart;
import com.milelor.fwip.dart.behavior.absurd.motion.DashBeats;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorFrame;
import com.milelor.fwip.dart.behavior.absurd.motion.DoorPlaces;
import com.milelor.fwip.dart.behavior.absurd.motion.MotionTestAccess;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveDart;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGrabs;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectivePayloads;
import com.milelor.fwip.dart.behavior.absurd.motion.PhotoVault;
import com.milelor.fwip.dart.behavior.absurd.motion.PhotographEntity;
import com.milelor.fwip.dart.behavior.absurd.motion.PhotographItem;
import com.milelor.fwip.dart.behavior.absurd.motion.TrackMarkerEntity;
import com.milelor.fwip.dart.behavior.absurd.motion.TrainDart;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorDart;
import com.milelor.fwip.dart.behavior.absurd.motion.WrongDoorEntity;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.entity.BigEntities;
import com.milelor.fwip.entity.BigEntityAccess;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.ServerboundGuard;
import com.milelor.fwip.portal.FwipPortal;
import com.milelor.fwip.portal.PortalLink;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Gametests for the Absurd Motion type family (Perspective, Train, Wrong Door and Camera darts). */
public final class AbsurdMotionTests {
    /**
     * Private constructor: the class is a holder of static builders, and everything is reached
     * through register().
     */
    private AbsurdMotionTests() {
    }

    /**
     * Looks the type's behavior up in DartBehaviors. The helpers below call its hit, pull, clear
     * and apply hooks directly instead of going through a thrown projectile.
     */
    private static DartBehavior behaviorOf(DartType type) {
        return DartBehaviors.get(type);
    }

    /**
     * The behavior's main effect holder. The gates compare it against null before asserting on it,
     * so a type with no effect of its own still passes them.
     */
    private static Holder<MobEffect> effectOf(DartType type) {
        return behaviorOf(type).effectHolder();
    }

    /**
     * Duration left on an effect, or 0 when the entity lacks it. Tests can then compare durations
     * such as the 200-tick grab window or a pulled-down remainder without a null check.
     */
    private static int remainingTicks(LivingEntity entity, Holder<MobEffect> effect) {
        MobEffectInstance instance = entity.getEffect(effect);
        return instance == null ? 0 : instance.getDuration();
    }

    /** Hits the block at (8, 0, 8) on the given face, as a dart's trace would. */
    private static BlockOutcome block(GameTestHelper helper, DartType type, Direction face) {
        // The target is relative block (8, 0, 8), turned into world coordinates so the hit lands
        // inside this test's own structure wherever it was placed.
        BlockPos pos = helper.absolutePos(new BlockPos(8, 0, 8));
        // Center of the struck face: the block center moved half a block along the face normal.
        // For Direction.UP that is the middle of the top face.
        Vec3 hitPoint = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The travel direction is the reversed face normal plus (0.3, 0, 0.3), normalised, so the
        // dart comes in at a slant. For UP, (0.3, -1, 0.3) has length about 1.086 and becomes
        // roughly (0.28, -0.92, 0.28).
        DartBlockHit hit = new DartBlockHit(helper.getLevel(), null, pos, face,
                helper.getLevel().getBlockState(pos), hitPoint,
                Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(-1.0).add(0.3, 0.0, 0.3).normalize(),
                null, type, false);
        // The outcome goes straight back to the caller. The sticks gate expects STICK, and the
        // Train marker test expects CONSUMED on the ground and STICK in a wall.
        return behaviorOf(type).onHitBlock(hit);
    }

    /** Pulls the newest dart out of a host and removes it. */
    private static void pull(GameTestHelper helper, LivingEntity host, DartType type) {
        List<StuckDart> stuck = StuckDarts.list(host);
        // Fails the test with a message rather than letting the get below throw an index error on
        // an empty list.
        helper.assertTrue(!stuck.isEmpty(), "nothing stuck to pull");
        // Takes the last entry of the list, which this helper treats as the newest dart.
        StuckDart dart = stuck.get(stuck.size() - 1);
        // Runs the behavior's own pull hook with the host passed in both entity slots and the
        // host's DartBehavior.reduceFactor. The pull_reduce tests then expect the remaining
        // durations cut to about 35 percent.
        behaviorOf(type).onPulled(new PullContext(helper.getLevel(), host, host, dart,
                behaviorOf(type), DartBehavior.reduceFactor(host), false));
        // Removal by serial comes after the hook, so onPulled runs while the dart is still in the
        // host's list.
        StuckDarts.remove(host, dart.serial());
    }

    private static <T> void withConfig(ConfigValue<T> value, T tempValue, Runnable action) {
        // Saves the current value so the finally block can put it back even when an assertion
        // inside the action throws. Without that, an override would leak into later tests;
        // train_dart_max_cars checks that maxCars is 12 again afterwards.
        T old = value.get();
        value.setTyped(tempValue);
        try {
            action.run();
        } finally {
            value.setTyped(old);
        }
    }

    // ===== common gates =====

    private static Consumer<GameTestHelper> sticks(DartType type) {
        // Fires at the top face of the test block and expects the dart to stay stuck there.
        return h -> {
            h.assertTrue(block(h, type, Direction.UP) == BlockOutcome.STICK,
                    type.path() + " does not stick in a block");
            h.succeed();
        };
    }

    private static Consumer<GameTestHelper> barbed(DartType type) {
        return h -> {
            // A pig is used because the expected loss below is a fixed number of health points.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, type, pig, null, true);
            // The hit is made with the barbed flag set. A loss of 2.5 is what the label reads as
            // the impact plus a 0.5 barb bonus.
            DartTestKit.assertNear(h, before - pig.getHealth(), 2.5, 0.01, type.path() + " barbed damage (+0.5)");
            // The barbed flag must also be stored on the stuck dart itself, checked on the first
            // entry of the pig's list.
            h.assertTrue(!StuckDarts.list(pig).isEmpty() && StuckDarts.list(pig).get(0).barbed(),
                    "stuck dart not barbed");
            // Clears the type's effect so nothing the dart started keeps running after the test
            // reports success.
            behaviorOf(type).clearEffect(pig);
            h.succeed();
        };
    }

    private static Consumer<GameTestHelper> bossImmune(DartType type) {
        // A Warden is the boss. One gate serves all four types, so every check below runs for each
        // type, whichever outcome that type would normally cause.
        return h -> {
            Warden boss = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, type, boss);
            if (effectOf(type) != null) {
                DartTestKit.assertEffect(h, boss, effectOf(type), false);
            }
            // A Camera hit takes its mob out of the world, so the boss must still be alive and not
            // removed.
            h.assertTrue(boss.isAlive() && !boss.isRemoved(), "the boss was taken out of the world");
            // Each later check looks for one type's mark: a locomotive, a painted entrance, or a
            // photograph within 6 blocks of the boss.
            h.assertTrue(TrainDart.isLoco(boss) == false && WrongDoorDart.entranceOf(boss) == null,
                    "the boss was affected");
            h.assertTrue(CameraDart.photoNear(h.getLevel(), boss.position(), 6.0) == null, "the boss was photographed");
            h.succeed();
        };
    }

    /** The impact itself still hurts a player; the dart's special effect must not land on them. */
    private static Consumer<GameTestHelper> playerImmune(DartType type) {
        return h -> {
            // A real server player, which has to be disconnected again. That is why the checks sit
            // in a try with DartTestKit.leave in the finally block.
            ServerPlayer player = DartTestKit.realPlayer(h, 8.0, 8.0);
            try {
                float before = player.getHealth();
                DartTestKit.hit(h, type, player);
                // The hit must still cost health, so the immunity covers only the special effect,
                // not the impact.
                h.assertTrue(player.getHealth() < before, "the impact itself should still land on a player");
                if (effectOf(type) != null) {
                    DartTestKit.assertEffect(h, player, effectOf(type), false);
                }
                // Being photographed removes the mob from the world (camera_dart asserts
                // pig.isRemoved()), so a removed player here means the Camera effect landed.
                h.assertTrue(!player.isRemoved(), "a player was photographed");
                // For a player the check is trainOf, which covers being pulled along as a car as
                // well as being the engine.
                h.assertTrue(TrainDart.trainOf(player) == null && WrongDoorDart.entranceOf(player) == null,
                        "a player got the effect");
                h.assertTrue(CameraDart.photoNear(h.getLevel(), player.position(), 6.0) == null,
                        "a player was photographed");
            } finally {
                // Runs even when an assertion above fails, so a broken test does not leave a fake
                // player connected.
                DartTestKit.leave(h, player);
            }
            h.succeed();
        };
    }

    /**
     * Entry point: each call below registers one dart's tests through FwipGameTests.test. Nothing
     * runs here; the game-test framework runs the tests later.
     */
    public static void register() {
        perspective();
        train();
        wrongDoor();
        camera();
    }

    // ===== Perspective Dart =====

    private static PerspectiveDart perspectiveDart() {
        // Shorthand for PerspectiveDart.get(). Its config values (returnTime, holdReach,
        // releaseTimeout) set the delays and bounds several tests wait on.
        return PerspectiveDart.get();
    }

    /** A real grabber: a live player at the given spot, with a blowgun in hand. */
    private static ServerPlayer grabber(GameTestHelper h, double x, double z, float yaw, float pitch) {
        // A real player, so serverbound payloads and the release timeout apply to it as they would
        // online.
        ServerPlayer player = DartTestKit.realPlayer(h, x, z);
        Vec3 at = h.absoluteVec(new Vec3(x, 1.0, z));
        // A yaw of -90 faces +x, so the player used in the push tests looks straight at the pig
        // and the wall beyond it.
        player.snapTo(at.x, at.y, at.z, yaw, pitch);
        player.setYHeadRot(yaw);
        // A bamboo blowgun in the main hand. The grab is started with MAIN_HAND, and the
        // blowgun_held test checks that this item is locked while holding.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO)));
        return player;
    }

    /** Fills the given relative box with stone. */
    private static void wall(GameTestHelper h, int x0, int x1, int y0, int y1, int z0, int z1) {
        // All three ranges are inclusive. For example, wall(h, 14, 14, 1, 6, 4, 12) is a
        // one-block-thick slab at x=14, six high and nine wide: 54 stone blocks.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    h.setBlock(new BlockPos(x, y, z), Blocks.STONE);
                }
            }
        }
    }

    /**
     * Registers every Perspective test: the grab window, pushing and pulling while held, unbounded
     * sizes, giants, the ease back to normal, saving, and the shared gates.
     */
    private static void perspective() {
        DartType type = DartTypes.PERSPECTIVE;

        FwipGameTests.test("dart/perspective_dart", h -> {
            // The shooter is passed to the hit, and the grab right is tied to it.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 5, 8, false);
            Player shooter = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, type, pig, shooter, false);

            // A hit opens a 200-tick window in which the mob can be grabbed.
            h.assertTrue(remainingTicks(pig, effectOf(type)) == 200,
                    "grab window of 200, got " + remainingTicks(pig, effectOf(type)));
            h.assertTrue(perspectiveDart().canGrab(shooter, pig), "the shooter can't grab its mob");

            // A second player in the same game mode must be refused, so the right belongs to the
            // shooter, not to any player.
            Player other = DartTestKit.player(h, GameType.SURVIVAL);
            h.assertTrue(!perspectiveDart().canGrab(other, pig),
                    "someone else could grab the shooter's mob");

            // A non-zero visual value under this key is what the client reads to show that the mob
            // can be grabbed.
            h.assertTrue(DartDataManager.visual(pig, "fwip:perspective_owner") != 0,
                    "the client can't tell the mob can be grabbed");
            h.succeed();
        });

        FwipGameTests.test("dart/perspective_dart_push_back", h -> {
            // Stone at x=14 stops the push. The player stands at x=1.5 facing +x with the pig at
            // x=4 between them, so pushing drives the pig toward the wall.
            wall(h, 14, 14, 1, 6, 4, 12);
            ServerPlayer player = grabber(h, 1.5, 8.5, -90.0f, 0.0f);
            try {
                Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
                // Marking directly skips the hit and gives this player a 200-tick window on the
                // pig.
                perspectiveDart().mark(pig, player, 200);
                // Distance from the eye to the pig's box center before the grab: the base that the
                // scale-to-distance ratio is measured against.
                double startDistance = player.getEyePosition().distanceTo(pig.getBoundingBox().getCenter());
                h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                        "the grab did not start");

                // Three ticks let the grab carry the pig out to the wall before anything is
                // measured.
                h.runAfterDelay(3, () -> {
                    h.assertTrue(PerspectiveGrabs.isHeld(pig), "not held any more");
                    double nowDistance = player.getEyePosition().distanceTo(pig.getBoundingBox().getCenter());
                    double scale = pig.getAttributeValue(Attributes.SCALE);

                    // the scale is the distance ratio
                    DartTestKit.assertNear(h, scale, nowDistance / startDistance, 0.05,
                            "scale follows distance");
                    // pushed into the wall it stops there, at about x3.4
                    h.assertTrue(scale > 3.0 && scale < 3.8,
                            "pushed back against the far wall at about x3.4, got x" + scale);
                    // The box's far side may touch the wall face at x=14 but not pass it, within
                    // 0.001.
                    h.assertTrue(pig.getBoundingBox().maxX <= h.absoluteVec(new Vec3(14.0, 0, 0)).x + 1.0E-3,
                            "the pig went into the wall");

                    // and released at that size
                    FwipPayloads.receiveServerbound(new PerspectivePayloads.Grab(2, 0), player);
                    h.assertTrue(!PerspectiveGrabs.isHeld(pig), "STOP did not let go");
                    // On release the held scale stays as the settled size, within 0.02.
                    DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), scale, 0.02,
                            "size kept on release");
                    // max health follows the size (10 at normal size)
                    DartTestKit.assertNear(h, pig.getMaxHealth(), 10.0 * scale, 0.1,
                            "max health scaled with the size");
                    // Current health keeps its share of max health, so a pig at full health stays
                    // at full health after growing.
                    DartTestKit.assertNear(h, pig.getHealth(), pig.getMaxHealth(), 0.1,
                            "health keeps its share");
                    // Releasing puts the Resized effect on the pig with a 6000-tick duration.
                    h.assertTrue(remainingTicks(pig, perspectiveDart().resizedHolder()) == 6000,
                            "the new size lasts 6000");
                    perspectiveDart().clearEffect(pig);
                    h.succeed();
                });
            } finally {
                // The finally block runs at setup time and only schedules the disconnect, for tick
                // 4, after the check at tick 3.
                h.runAfterDelay(4, () -> DartTestKit.leave(h, player));
            }
        });

        FwipGameTests.test("dart/perspective_dart_follows_look", h -> {
            wall(h, 14, 14, 1, 6, 4, 12);
            ServerPlayer player = grabber(h, 1.5, 8.5, -90.0f, 0.0f);
            try {
                Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
                perspectiveDart().mark(pig, player, 200);
                h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                        "the grab did not start");
                h.runAfterDelay(3, () -> {
                    // The pig must already have reached the wall before the look changes;
                    // otherwise a later small size would prove nothing.
                    double before = pig.getAttributeValue(Attributes.SCALE);
                    h.assertTrue(before > 3.0, "not pushed back to the wall first, got x" + before);
                    // now look down at the floor in front of the player
                    player.teleportTo(h.getLevel(), player.getX(), player.getY(), player.getZ(),
                            Set.of(), -90.0f, 55.0f, false);
                });
                // Three ticks after the turn at tick 3, the hold must have followed the new look.
                h.runAfterDelay(6, () -> {
                    h.assertTrue(PerspectiveGrabs.isHeld(pig), "the turn let go of it");
                    double scale = pig.getAttributeValue(Attributes.SCALE);
                    // Looking 55 degrees down, the aim meets the floor close in front. The
                    // distance ratio falls, and the scale falls below 0.7 with it.
                    h.assertTrue(scale < 0.7,
                            "looking down at the floor in front it should be small, got x" + scale);
                    // and it stays on the crosshair
                    Vec3 eye = player.getEyePosition();
                    Vec3 to = pig.getBoundingBox().getCenter().subtract(eye).normalize();
                    // Dot product between the direction to the pig and the view vector. Above 0.99
                    // means within about 8 degrees of the crosshair.
                    double off = to.dot(player.getViewVector(1.0f));
                    h.assertTrue(off > 0.99, "not on the crosshair (" + off + ")");
                    PerspectiveGrabs.releasePlayer(player);
                    perspectiveDart().clearEffect(pig);
                    h.succeed();
                });
            } finally {
                // Disconnect at tick 8, after the last check at tick 6.
                h.runAfterDelay(8, () -> DartTestKit.leave(h, player));
            }
        });

        FwipGameTests.test("dart/perspective_dart_pull_close", h -> {
            // Pitch 65 aims steeply down at the floor just ahead of the player, so the grabbed
            // zombie is brought in close and small.
            ServerPlayer player = grabber(h, 3.5, 8.5, -90.0f, 65.0f);
            try {
                // A zombie is used here; its box is tall, so it would show sinking into the floor.
                Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 8, false);
                perspectiveDart().mark(zombie, player, 200);
                h.assertTrue(PerspectiveGrabs.start(player, zombie, InteractionHand.MAIN_HAND),
                        "the grab did not start");
                h.runAfterDelay(3, () -> {
                    double scale = zombie.getAttributeValue(Attributes.SCALE);
                    // Held over the floor close in front, the distance ratio and so the scale drop
                    // below 0.7.
                    h.assertTrue(scale < 0.7, "held over the floor in front, it should be small, got x" + scale);
                    // feet on the floor, never clipped below it
                    h.assertTrue(zombie.getBoundingBox().minY >= h.absoluteVec(new Vec3(0, 1, 0)).y - 1.0E-3,
                            "the zombie sank into the floor");
                    PerspectiveGrabs.releasePlayer(player);
                    // the size is kept on release
                    DartTestKit.assertNear(h, zombie.getAttributeValue(Attributes.SCALE), scale, 0.02,
                            "size kept on release");
                    perspectiveDart().clearEffect(zombie);
                    h.succeed();
                });
            } finally {
                h.runAfterDelay(4, () -> DartTestKit.leave(h, player));
            }
        });

        FwipGameTests.test("dart/perspective_dart_no_clamp", h -> {
            // settle() applies a size factor directly, with no grab. Width and height are saved
            // first to check box sizes against later.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float normalWidth = pig.getBbWidth();
            float normalHeight = pig.getBbHeight();

            // past vanilla's x16
            perspectiveDart().settle(pig, 40.0);
            // Scale 40 is past vanilla's x16 cap on the attribute, and the value must still come
            // back exactly.
            DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), 40.0, 1.0E-6,
                    "x40, past vanilla's 16");
            DartTestKit.assertNear(h, pig.getScale(), 40.0, 1.0E-4, "the model scale follows");
            // Pig max health is 10, so x40 gives 400, and full health rises with it.
            DartTestKit.assertNear(h, pig.getMaxHealth(), 400.0, 1.0E-3, "max health x40");
            DartTestKit.assertNear(h, pig.getHealth(), 400.0, 1.0E-3, "health keeps its share");

            // a very large factor: max health goes past vanilla's 1024
            perspectiveDart().settle(pig, 300.0);
            // 10 x 300 = 3000 max health, above vanilla's 1024.
            DartTestKit.assertNear(h, pig.getMaxHealth(), 3000.0, 0.01, "max health past vanilla's 1024");

            // below the scale attribute's floor
            perspectiveDart().settle(pig, 0.001);
            DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), 0.001, 1.0E-9,
                    "x0.001, below vanilla's 0.0625");
            // 10 x 0.001 = 0.01 max health, below vanilla's floor of 1.
            DartTestKit.assertNear(h, pig.getMaxHealth(), 0.01, 1.0E-6, "max health below vanilla's 1");
            h.assertTrue(pig.getHealth() > 0.0f && pig.getHealth() <= pig.getMaxHealth() + 1.0E-6f,
                    "a tiny health, but alive: " + pig.getHealth());

            // extreme factors: the true size is kept while the body stays within what the attribute holds
            perspectiveDart().settle(pig, 1.0E-30);
            // multiplier() holds the true factor, here 1e-30, separately from the body's attribute
            // value.
            DartTestKit.assertNear(h, PerspectiveDart.multiplier(pig), 1.0E-30, 1.0E-42,
                    "the true size x1e-30 is kept");
            // The attribute stops at 1e-12, so the body is clamped there while the true factor
            // keeps going.
            DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), 1.0E-12, 1.0E-15,
                    "its body is a point (x1e-12, the smallest the attribute holds)");
            perspectiveDart().settle(pig, 1.0E30);
            DartTestKit.assertNear(h, PerspectiveDart.multiplier(pig), 1.0E30, 1.0E18,
                    "the true size x1e30 is kept");
            double body30 = pig.getAttributeValue(Attributes.SCALE);
            // Even at x1e30 the body's largest side times its scale stays within 6.0E7, allowing
            // 0.1 percent slack.
            h.assertTrue(Double.isFinite(body30)
                    && body30 * Math.max(normalWidth, normalHeight) <= 6.0E7 * 1.001,
                    "its body is finite and no bigger than the world: x" + body30);
            // Health stays a finite float, with max health at most about 1e38, below the float
            // maximum.
            h.assertTrue(Float.isFinite(pig.getMaxHealth()) && pig.getMaxHealth() <= 1.001E38 && pig.getHealth() > 0.0f,
                    "its health stays a finite float: " + pig.getMaxHealth());
            // the size text
            h.assertTrue(PerspectiveDart.formatScale(0.0000456).equals("4.56e-5")
                            && PerspectiveDart.formatScale(1_234_567.0).equals("1.23e6")
                            && PerspectiveDart.formatScale(2.5).equals("2.50")
                            && PerspectiveDart.formatScale(1.0e-300).equals("1.00e-300")
                            && PerspectiveDart.formatScale(1.0e300).equals("1.00e300"),
                    "size text: " + PerspectiveDart.formatScale(1.0e-300) + ", " + PerspectiveDart.formatScale(1.0e300));

            // the "return to normal" ease lands on 1 whatever the factor was, from both sides
            DartTestKit.assertNear(h, PerspectiveDart.returnStep(1000.0, 1.0), 1.0, 1.0E-9,
                    "back to normal");
            // With 1.1 as the second argument, the step from 1000 has passed 1 toward the small
            // side (between 0.3 and 1). The step from 0.001 has passed it toward the large side
            // (between 1 and 3).
            double outend = PerspectiveDart.returnStep(1000.0, 1.1);
            double inend = PerspectiveDart.returnStep(0.001, 1.1);
            h.assertTrue(outend > 0.3 && outend < 1.0 && inend > 1.0 && inend < 3.0,
                    "a small overshoot both ways: " + outend + ", " + inend);

            // the hitbox is the size, with no clamp: 0.05 is narrower than vanilla's floor
            perspectiveDart().settle(pig, 0.05);
            // The width is checked three ticks later (two, then one more inside), giving the
            // entity ticks to rebuild its box from the new scale.
            h.runAfterDelay(2, () -> h.runAfterDelay(1, () -> {
                DartTestKit.assertNear(h, pig.getBbWidth(), normalWidth * 0.05, 1.0E-4,
                        "the box shrank with it");
                // clearEffect is followed by a check only two ticks later. Unlike removeEffect in
                // the restore tests, which wait out returnTime, it is expected to reach exactly
                // normal with no long ease.
                perspectiveDart().clearEffect(pig);
                h.runAfterDelay(2, () -> {
                    DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), 1.0, 1.0E-9,
                            "back exactly");
                    DartTestKit.assertNear(h, pig.getBbWidth(), normalWidth, 1.0E-4, "box back exactly");
                    DartTestKit.assertNear(h, pig.getMaxHealth(), 10.0, 1.0E-6, "health back exactly");
                    // No modifier under PerspectiveDart.MODIFIER may be left on either scale or
                    // max health.
                    h.assertTrue(pig.getAttribute(Attributes.SCALE).getModifier(PerspectiveDart.MODIFIER) == null
                            && pig.getAttribute(Attributes.MAX_HEALTH).getModifier(PerspectiveDart.MODIFIER) == null,
                            "a Fwip modifier is left over");
                    h.succeed();
                });
            }));
        });

        FwipGameTests.test("dart/perspective_dart_giant_grab_both_ways", h -> {
            // a floor up in the air, with open sky beyond it
            for (int x = -2; x <= 18; x++) {
                for (int z = -2; z <= 18; z++) {
                    h.setBlock(x, 12, z, Blocks.SMOOTH_STONE);
                }
            }
            // Force-loads a wide area so the chunks the growing pig reaches stay loaded.
            forceChunks(h, -4, -24, 110, 40);
            ServerPlayer player = DartTestKit.realPlayer(h, 4.5, 8.5);
            // The player stands on the raised floor looking 35 degrees up, into the sky past the
            // pig.
            Vec3 at = h.absoluteVec(new Vec3(4.5, 13, 8.5));
            player.snapTo(at.x, at.y, at.z, -90.0f, -35.0f);
            player.setYHeadRot(-90.0f);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO)));
            Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(7, 13, 8));
            Pig second = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(9, 13, 6));
            // Each later step is scheduled as an offset from this 20-tick start.
            int start = 20;

            h.runAfterDelay(start, () -> {
                perspectiveDart().mark(pig, player, 200);
                h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                        "the grab did not start");
            });
            // Three ticks into the grab the pig has been pushed far into the sky.
            h.runAfterDelay(start + 3, () -> {
                // pushed into the open sky it grows past vanilla's limit
                double held = PerspectiveGrabs.heldMultiplier(pig);
                h.assertTrue(held > 16.0,
                        "pushed into the open sky it should grow past vanilla's x16, got x" + held);
                PerspectiveGrabs.releasePlayer(player);
                // Released, the body's attribute equals the held factor, within one part in a
                // million of it.
                DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), held, held * 1.0E-6,
                        "the size is kept, unclamped");
                DartTestKit.assertNear(h, pig.getMaxHealth(), 10.0 * held, held * 1.0E-3,
                        "health scaled to match");
                // the second pig starts small and is marked for the next grab
                perspectiveDart().settle(second, 0.05);
                perspectiveDart().mark(second, player, 200);
                // look down at it
                player.teleportTo(h.getLevel(), player.getX(), player.getY(), player.getZ(),
                        Set.of(), -135.0f, 70.0f, false);
            });
            h.runAfterDelay(start + 6, () -> {
                // Past x16 the first pig must be flagged as a giant and listed in the level's
                // BigEntities set.
                h.assertTrue(BigEntityAccess.isGiant(pig) && BigEntities.in(h.getLevel()).contains(pig),
                        "past x16 it is a giant, in the big list");
                h.assertTrue(PerspectiveGrabs.start(player, second, InteractionHand.MAIN_HAND),
                        "the second grab did not start");
            });
            h.runAfterDelay(start + 9, () -> {
                PerspectiveGrabs.releasePlayer(player);
                // brought close it shrinks past vanilla's x1/16
                double scale = second.getAttributeValue(Attributes.SCALE);
                // The second pig, brought close, must shrink below vanilla's 1/16 floor but stay
                // above zero.
                h.assertTrue(scale < 0.0625 && scale > 0.0,
                        "brought close it should shrink past vanilla's x0.0625, got x" + scale);
                DartTestKit.assertNear(h, second.getMaxHealth(), 10.0 * scale, 1.0E-6,
                        "health scaled to match, below 1");
                // Both pigs are cleared here, and the check three ticks later expects the giant
                // flag and list entry gone.
                perspectiveDart().clearEffect(pig);
                perspectiveDart().clearEffect(second);
                DartTestKit.leave(h, player);
            });
            h.runAfterDelay(start + 12, () -> {
                // cleared back to normal: no longer a giant
                h.assertTrue(!BigEntityAccess.isGiant(pig) && !BigEntities.in(h.getLevel()).contains(pig),
                        "back to normal: no giant left");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/perspective_dart_giant_restore", h -> {
            // a flat floor where the giant stands
            for (int x = -4; x <= 20; x++) {
                for (int z = -4; z <= 20; z++) {
                    h.setBlock(x, 12, z, Blocks.SMOOTH_STONE);
                }
            }
            // A single pig on the raised floor, which is 25 blocks on a side here so the x200 body
            // has room to stand.
            Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 13, 8));
            // Absolute height of the floor's top face, compared with the pig's feet once it has
            // grown.
            double floor = h.absoluteVec(new Vec3(0, 13, 0)).y;
            float baseWidth = pig.getBbWidth();
            perspectiveDart().settle(pig, 200.0);
            h.runAfterDelay(10, () -> {
                // Ten ticks after settling at x200, the pig must be a giant with a box 200 times
                // as wide.
                h.assertTrue(BigEntityAccess.isGiant(pig), "x200 is a giant");
                DartTestKit.assertNear(h, pig.getBbWidth(), baseWidth * 200.0f, 0.01, "its box is x200");
                // it stands on the floor
                h.assertTrue(pig.onGround() && Math.abs(pig.getY() - floor) < 0.1,
                        "standing on the platform: y=" + pig.getY() + ", floor " + floor);
                // a query touching only the edge of its box still finds it
                AABB at = pig.getBoundingBox();
                // A small box just inside the far x/z corner of the giant's bounding box, one to
                // two blocks above its feet. Entity lookups must find the giant from a query that
                // touches only its edge.
                AABB leaving = new AABB(
                        at.maxX - 1, at.minY + 1, at.maxZ - 1, at.maxX - 0.5, at.minY + 2, at.maxZ - 0.5);
                h.assertTrue(h.getLevel().getEntitiesOfClass(Pig.class, leaving).contains(pig),
                        "a query at the edge of its box should find it");
                // health past vanilla's 1024
                DartTestKit.assertNear(h, pig.getMaxHealth(), 2000.0, 0.1, "health past vanilla's 1024");
                // the size is saved and read back
                Pig reloaded = reload(h, pig);
                DartTestKit.assertNear(h, reloaded.getAttributeValue(Attributes.SCALE), 200.0, 1.0E-6,
                        "the size after a reload");
                DartTestKit.assertNear(h, reloaded.getMaxHealth(), 2000.0, 0.1, "the health after a reload");

                // expire the effect, let the ease run, and check it lands exactly on normal
                pig.removeEffect(perspectiveDart().resizedHolder());
            });
            h.runAfterDelay(10 + perspectiveDart().returnTime.i() + 4, () -> {
                h.assertTrue(!PerspectiveDart.isReturning(pig), "still easing back");
                DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), 1.0, 1.0E-9,
                        "back to exactly normal size");
                DartTestKit.assertNear(h, pig.getBbWidth(), baseWidth, 1.0E-4, "back to its own box");
                DartTestKit.assertNear(h, pig.getMaxHealth(), 10.0, 1.0E-6, "back to its own health");
                h.assertTrue(!BigEntityAccess.isGiant(pig) && !BigEntities.in(h.getLevel()).contains(pig),
                        "no giant left");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/perspective_dart_scroll_push", h -> {
            // Same wall and pose as the push_back test. The pig is spawned before the try here,
            // and the window is 400 ticks to cover the longer script.
            wall(h, 14, 14, 1, 6, 4, 12);
            ServerPlayer player = grabber(h, 1.5, 8.5, -90.0f, 0.0f);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            try {
                perspectiveDart().mark(pig, player, 400);
                h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                        "the grab did not start");
                // Grab distance at the start, used to check that halving the size halves the
                // distance along the crosshair.
                double startDistance = PerspectiveGrabs.grabDistance(pig);

                h.runAfterDelay(2, () -> {
                    // pushed back against the far wall first, then pulled in to half the grab distance
                    h.assertTrue(PerspectiveGrabs.heldMultiplier(pig) > 3.0, "not pushed back to the wall first");
                    // Pushes carry the natural log of a distance ratio: log(0.5), about -0.693,
                    // asks for half the grab distance and so half the size.
                    push(player, pig, Math.log(0.5));
                });
                h.runAfterDelay(4, () -> {
                    // at half the distance: half the scale, and half as far along the crosshair
                    DartTestKit.assertNear(h, PerspectiveGrabs.heldMultiplier(pig), 0.5, 1.0E-6,
                            "pulled in to half the distance: half the size");
                    DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), 0.5, 1.0E-6,
                            "its body follows");
                    DartTestKit.assertNear(h, player.getEyePosition().distanceTo(pig.getBoundingBox().getCenter()),
                            startDistance * 0.5, 0.05, "half as far along the crosshair");
                    // log(1000), about 6.91, asks for a thousandfold push, which the wall cuts
                    // short.
                    push(player, pig, Math.log(1000.0));
                });
                h.runAfterDelay(6, () -> {
                    // the wall stops it at about x3.4, whatever was asked for
                    double scale = PerspectiveGrabs.heldMultiplier(pig);
                    h.assertTrue(scale > 3.0 && scale < 3.8, "the wall did not stop it (x" + scale + ")");
                    h.assertTrue(pig.getBoundingBox().maxX <= h.absoluteVec(new Vec3(14, 0, 0)).x + 1.0E-3,
                            "the pig went into the wall");
                    // bad pushes are dropped: NaN, infinite, or for another entity id
                    double held = PerspectiveGrabs.heldPush(pig);
                    push(player, pig, Double.NaN);
                    push(player, pig, Double.POSITIVE_INFINITY);
                    // A Push aimed at a different entity id than the held pig must be ignored.
                    FwipPayloads.receiveServerbound(new PerspectivePayloads.Push(pig.getId() + 1, Math.log(0.25)), player);
                    h.assertTrue(PerspectiveGrabs.heldPush(pig) == held,
                            "a bad push was taken: " + PerspectiveGrabs.heldPush(pig));
                    // a jump too big for one message is capped at the step per message
                    push(player, pig, held);
                    // From the current value, a push of 1e9 is capped at one maxPushPerMessage
                    // step past it.
                    push(player, pig, 1.0e9);
                    DartTestKit.assertNear(h, PerspectiveGrabs.heldPush(pig),
                            held + perspectiveDart().maxPushPerMessage(), 1.0E-6,
                            "a jump past the fastest step");
                    // a flood of pushes is cut off by the serverbound guard
                    ServerboundGuard.reset(player);
                    // Forty identical pushes toward log(0.25) are let through and give the capped
                    // steps room to reach that value.
                    for (int i = 0; i < 40; i++) {
                        push(player, pig, Math.log(0.25));
                    }
                    // The 41st message, asking for log(0.125), must be dropped by the guard,
                    // leaving the stored push at log(0.25).
                    push(player, pig, Math.log(0.125));
                    DartTestKit.assertNear(h, PerspectiveGrabs.heldPush(pig), Math.log(0.25), 1.0E-9,
                            "the 41st push of a flood got through");
                });
                h.runAfterDelay(8, () -> {
                    DartTestKit.assertNear(h, PerspectiveGrabs.heldMultiplier(pig), 0.25, 1.0E-6,
                            "pulled in to a quarter");
                    // One more push to log(0.2), then release: the settled size must be 0.2 and
                    // max health 10 x 0.2 = 2.
                    push(player, pig, Math.log(0.2));
                    FwipPayloads.receiveServerbound(new PerspectivePayloads.Grab(2, 0), player);
                    // released there: the settled size is the held size
                    DartTestKit.assertNear(h, PerspectiveDart.multiplier(pig), 0.2, 1.0E-6, "the size on release");
                    DartTestKit.assertNear(h, pig.getMaxHealth(), 2.0, 1.0E-4, "health scaled to match");
                    // a push after the release changes nothing
                    push(player, pig, Math.log(4.0));
                    DartTestKit.assertNear(h, PerspectiveDart.multiplier(pig), 0.2, 1.0E-6,
                            "a push after the release");
                    perspectiveDart().clearEffect(pig);
                    h.succeed();
                });
            } finally {
                h.runAfterDelay(9, () -> DartTestKit.leave(h, player));
            }
        });

        FwipGameTests.test("dart/perspective_dart_scroll_tiny", h -> {
            ServerPlayer player = grabber(h, 1.5, 8.5, -90.0f, 0.0f);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            float baseWidth = pig.getBbWidth();
            // log(1e-200) is about -460.5.
            double tinyLog = Math.log(1.0E-200);
            try {
                perspectiveDart().mark(pig, player, 400);
                h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                        "the grab did not start");
                h.runAfterDelay(2, () -> {
                    // pull it in step by step down to x1e-200
                    for (double log = -50.0; log > tinyLog; log -= 50.0) {
                        push(player, pig, log);
                    }
                    push(player, pig, tinyLog);
                });
                h.runAfterDelay(4, () -> {
                    double held = PerspectiveGrabs.heldMultiplier(pig);
                    h.assertTrue(Math.abs(Math.log(held) - tinyLog) < 1.0E-6,
                            "pulled in to x1e-200, got x" + held);
                    // its body is as small as the attribute holds, a speck at the eyes
                    double body = pig.getAttributeValue(Attributes.SCALE);
                    // The body sits at the attribute's floor of 1e-12, with 0.1 percent slack,
                    // while the true size is far smaller.
                    h.assertTrue(body >= 1.0E-12 * 0.999 && body < 1.0E-9,
                            "its body should be a point (as small as the attribute holds), got x" + body);
                    // At this distance ratio the held point is a tiny fraction of the grab
                    // distance, so the pig's center lies within 0.001 of the eye.
                    h.assertTrue(pig.getBoundingBox().getCenter().distanceTo(player.getEyePosition()) < 1.0E-3,
                            "a speck at the eyes");
                    PerspectiveGrabs.releasePlayer(player);
                    // the true size is kept on release
                    double kept = PerspectiveDart.multiplier(pig);
                    h.assertTrue(Math.abs(Math.log(kept) - tinyLog) < 1.0E-6, "the size on release: x" + kept);
                    h.assertTrue(pig.isAlive() && pig.getHealth() > 0.0f && Float.isFinite(pig.getMaxHealth()),
                            "alive, with a tiny health: " + pig.getHealth());
                    // and survives a save and load
                    Pig reloaded = reload(h, pig);
                    h.assertTrue(Math.abs(Math.log(PerspectiveDart.multiplier(reloaded)) - tinyLog) < 1.0E-9,
                            "the true size after a reload: x" + PerspectiveDart.multiplier(reloaded));
                    DartTestKit.assertNear(h, reloaded.getAttributeValue(Attributes.SCALE), 1.0E-12, 1.0E-16,
                            "its body after a reload");
                    h.assertTrue(reloaded.getHealth() > 0.0f, "its health after a reload: " + reloaded.getHealth());
                    // expire and ease back: lands on exactly normal again
                    pig.removeEffect(perspectiveDart().resizedHolder());
                });
                // Eases for returnTime ticks after the tick-4 step, plus four spare ticks, then
                // must be exactly normal.
                h.runAfterDelay(4 + perspectiveDart().returnTime.i() + 4, () -> {
                    exactlyNormal(h, pig, baseWidth);
                    h.succeed();
                });
            } finally {
                // Disconnect at tick 5, right after the tick-4 step; the final check needs no
                // player.
                h.runAfterDelay(5, () -> DartTestKit.leave(h, player));
            }
        });

        FwipGameTests.test("dart/perspective_dart_scroll_far_giant", h -> {
            for (int x = -2; x <= 18; x++) {
                for (int z = -2; z <= 18; z++) {
                    h.setBlock(x, 12, z, Blocks.SMOOTH_STONE);
                }
            }
            // Same force-loaded area as the giant-grab test, for a pig pushed out a millionfold.
            forceChunks(h, -4, -24, 110, 40);
            ServerPlayer player = DartTestKit.realPlayer(h, 4.5, 8.5);
            Vec3 at = h.absoluteVec(new Vec3(4.5, 13, 8.5));
            player.snapTo(at.x, at.y, at.z, -90.0f, -35.0f);
            player.setYHeadRot(-90.0f);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO)));
            Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(7, 13, 8));
            float baseWidth = pig.getBbWidth();
            int start = 20;

            h.runAfterDelay(start, () -> {
                perspectiveDart().mark(pig, player, 400);
                h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                        "the grab did not start");
            });
            // log(1e6) asks for a push a million times as far as the grab distance.
            h.runAfterDelay(start + 2, () -> push(player, pig, Math.log(1.0e6)));
            h.runAfterDelay(start + 4, () -> {
                // pushed a million times as far: a million times the size
                double held = PerspectiveGrabs.heldMultiplier(pig);
                DartTestKit.assertNear(h, Math.log(held), Math.log(1.0e6), 1.0E-6,
                        "pushed out a million times as far: a million times the size");
                // its body stays within the hold reach
                double direct = Math.sqrt(pig.getBoundingBox().distanceToSqr(player.getEyePosition()));
                h.assertTrue(direct <= perspectiveDart().holdReach.d() + 1.0, "its body went past the reach: " + direct);
                h.assertTrue(h.getLevel().isPositionEntityTicking(pig.blockPosition()),
                        "its body left the ticking world");
                // its body is sized for where it actually is, below the held size
                double body = pig.getAttributeValue(Attributes.SCALE);
                // The body is scaled to where it actually stands: bigger than 1 but smaller than
                // the held factor. It stays on the crosshair within about 8 degrees.
                h.assertTrue(body > 1.0 && body < held, "its body should be the size of where it is (x" + body + ")");
                Vec3 eye = player.getEyePosition();
                h.assertTrue(pig.getBoundingBox().getCenter().subtract(eye).normalize()
                        .dot(player.getViewVector(1.0f)) > 0.99, "its body is not on the crosshair");
                PerspectiveGrabs.releasePlayer(player);
                DartTestKit.assertNear(h, Math.log(PerspectiveDart.multiplier(pig)), Math.log(1.0e6), 1.0E-6,
                        "the size on release");
                // released, its body grows to the full size
                DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.SCALE), 1.0e6, 1.0,
                        "its body grows to it (smaller than the world)");
            });
            h.runAfterDelay(start + 10, () -> {
                h.assertTrue(BigEntityAccess.isGiant(pig), "x1e6 is a giant");
                // a query with its own box finds it, and quickly
                long t0 = System.nanoTime();
                List<Pig> found = h.getLevel().getEntitiesOfClass(Pig.class, pig.getBoundingBox());
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                h.assertTrue(found.contains(pig), "a query with its own box missed it");
                h.assertTrue(ms < 250, "a query with its box took " + ms + " ms");
                pig.removeEffect(perspectiveDart().resizedHolder());
                DartTestKit.leave(h, player);
            });
            h.runAfterDelay(start + 10 + perspectiveDart().returnTime.i() + 4, () -> {
                exactlyNormal(h, pig, baseWidth);
                h.assertTrue(!BigEntities.in(h.getLevel()).contains(pig), "no giant left");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/perspective_dart_giant_extremes", h -> {
            for (int x = -4; x <= 20; x++) {
                for (int z = -4; z <= 20; z++) {
                    h.setBlock(x, 12, z, Blocks.SMOOTH_STONE);
                }
            }
            // a stone pillar with a second pig standing on it, inside the giant's future box
            for (int y = 13; y <= 16; y++) {
                h.setBlock(3, y, 3, Blocks.SMOOTH_STONE);
            }
            Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 13, 8));
            Pig in = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 17, 3));
            float baseWidth = pig.getBbWidth();

            // Eleven sizes from 1e-300 to 1e300. After each, the true factor, the box, the health
            // and a reload are checked.
            double[] sizes = {1.0e-300, 1.0e-150, 1.0e-30, 1.0e-12, 1.0e-6, 0.5, 1000.0, 1.0e7, 1.0e30, 1.0e150, 1.0e300};
            for (double want : sizes) {
                perspectiveDart().settle(pig, want);
                // Recomputes the box from the new scale at once, so the box checks below see this
                // size.
                pig.refreshDimensions();
                // the true size comes back exactly
                double got = PerspectiveDart.multiplier(pig);
                // Relative error under 1e-12, so the true factor comes back to about twelve digits
                // at every size.
                h.assertTrue(Math.abs(got / want - 1.0) < 1.0E-12,
                        "the true size x" + want + " came out x" + got);
                // and the box and health stay finite: a box the world can hold, real health, a live pig
                AABB box = pig.getBoundingBox();
                // The box must be finite and no side longer than 6.0E7 with 0.1 percent slack.
                // Health must stay finite, positive and at most 1e38, and the pig alive.
                h.assertTrue(Double.isFinite(box.minX) && Double.isFinite(box.maxY)
                                && box.getXsize() <= 6.0E7 * 1.001 && box.getYsize() <= 6.0E7 * 1.001,
                        "its box at x" + want + ": " + box);
                float hp = pig.getMaxHealth();
                h.assertTrue(Float.isFinite(hp) && hp > 0.0f && hp <= 1.0E38f && pig.getHealth() > 0.0f && pig.isAlive(),
                        "its health at x" + want + ": " + hp + " / " + pig.getHealth());
                // it survives a save and load intact
                Pig reloaded = reload(h, pig);
                h.assertTrue(Math.abs(PerspectiveDart.multiplier(reloaded) / want - 1.0) < 1.0E-12,
                        "saved and loaded at x" + want + ": x" + PerspectiveDart.multiplier(reloaded));
                h.assertTrue(Math.abs(reloaded.getMaxHealth() - hp) <= hp * 1.0E-6,
                        "its health after loading at x" + want + ": " + reloaded.getMaxHealth());
            }

            // the resize command takes the same extreme sizes, and refuses bad ones
            CommandSourceStack src = h.getLevel().getServer().createCommandSourceStack()
                    .withLevel(h.getLevel()).withSuppressedOutput();
            // The resize command returns 1 on success and takes scientific notation down to
            // 2.5e-200.
            h.assertTrue(dispatch(h, src, "fwip dart perspective resize " + pig.getStringUUID() + " 2.5e-200") == 1
                            && Math.abs(PerspectiveDart.multiplier(pig) / 2.5e-200 - 1.0) < 1.0E-12,
                    "/fwip dart perspective resize 2.5e-200");
            // "abc" and "-3" must not succeed. dispatch gives -1 for a parse failure, and any
            // other non-positive result also counts as refused.
            h.assertTrue(dispatch(h, src, "fwip dart perspective resize " + pig.getStringUUID() + " abc") <= 0
                    && dispatch(h, src, "fwip dart perspective resize " + pig.getStringUUID() + " -3") <= 0,
                    "a resize to no size was taken");
            // and the top end
            int big = dispatch(h, src, "fwip dart perspective resize " + pig.getStringUUID() + " 1e300");
            // The top end, 1e300, must succeed with the same twelve-digit accuracy. The message
            // also shows otherScale for diagnosis.
            h.assertTrue(big == 1 && Math.abs(PerspectiveDart.multiplier(pig) / 1.0e300 - 1.0) < 1.0E-12,
                    "/fwip dart perspective resize 1e300: " + big + ", x" + PerspectiveDart.multiplier(pig)
                            + " (other x" + PerspectiveDart.otherScale(pig) + ")");

            // Where the pillar pig stands before the giant ticks, to check later that it was not
            // pushed.
            Vec3 nearAt = in.position();
            h.runAfterDelay(5, () -> {
                h.assertTrue(BigEntityAccess.isGiant(pig), "x1e300 is a giant");
                AABB box = pig.getBoundingBox();
                h.assertTrue(box.getXsize() > 1.0e7, "its body is as big as the world: " + box.getXsize());
                // queries with its box, and one far out at its edge, find it quickly
                long t0 = System.nanoTime();
                // All entities inside the giant's box, with the raw entity query and a predicate
                // that accepts everything.
                List<Entity> all = h.getLevel().getEntities((Entity) null, box, e -> true);
                // A 2 by 2 column a million blocks in from the box's corner. The AABB constructor
                // orders each pair of bounds, so y runs from 0 up to relative y=20.
                AABB far = new AABB(box.minX + 1.0e6, h.absoluteVec(new Vec3(0, 20, 0)).y, box.minZ + 1.0e6,
                        box.minX + 1.0e6 + 2.0, 0.0, box.minZ + 1.0e6 + 2.0);
                List<Pig> farQuery = h.getLevel().getEntitiesOfClass(Pig.class, far);
                long ms = (System.nanoTime() - t0) / 1_000_000L;
                h.assertTrue(all.contains(pig) && all.contains(in) && farQuery.contains(pig),
                        "box queries miss it");
                // Both lookups together must take under 250 ms.
                h.assertTrue(ms < 250, "two queries with its box took " + ms + " ms");
                // suffocation, an explosion and an entity pick stay fast
                t0 = System.nanoTime();
                // Suffocation test, an explosion beside the giant's feet, and a ray pick from
                // inside its box, timed together against 500 ms.
                pig.isInWall();
                Vec3 feet = pig.position();
                h.getLevel().explode(null, feet.x + 2, feet.y + 1, feet.z + 2, 2.0f, Level.ExplosionInteraction.NONE);
                // a pick from inside the giant must not find it
                Vec3 from = in.getEyePosition();
                // A pick from the pillar pig's eyes, 5 blocks toward +z, searching a box grown by
                // 6 with a squared range of 36. It must not return the giant that surrounds it.
                EntityHitResult picked = ProjectileUtil.getEntityHitResult(in, from, from.add(0.0, 0.0, 5.0),
                        in.getBoundingBox().inflate(6.0), e -> true, 36.0);
                long rays = (System.nanoTime() - t0) / 1_000_000L;
                h.assertTrue(rays < 500, "suffocation, an explosion and a pick took " + rays + " ms");
                h.assertTrue(picked == null || picked.getEntity() != pig,
                        "a look from inside the giant picked it");
                h.assertTrue(pig.isAlive(), "the explosion killed it");
            });
            // Ten ticks after the tick-5 step, the pillar pig must be within 0.2 of where it
            // started; the giant's box did not shove it.
            h.runAfterDelay(15, () -> {
                // the pig inside its box is not pushed away
                h.assertTrue(in.position().distanceTo(nearAt) < 0.2,
                        "the pig in its box was pushed away: " + in.position().distanceTo(nearAt));
                pig.removeEffect(perspectiveDart().resizedHolder());
            });
            h.runAfterDelay(15 + perspectiveDart().returnTime.i() + 4, () -> {
                exactlyNormal(h, pig, baseWidth);
                h.assertTrue(!BigEntities.in(h.getLevel()).contains(pig), "no giant left");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/perspective_dart_returns", h -> {
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // A zombie's base max health is 20, so x2 gives 40.
            perspectiveDart().settle(zombie, 2.0);
            DartTestKit.assertNear(h, zombie.getMaxHealth(), 40.0, 0.01, "max health doubled");
            // Removes the long Resized instance before adding a 5-tick one, so the short duration
            // is not merged into the one already there.
            zombie.removeEffect(perspectiveDart().resizedHolder());
            // re-apply with a tiny duration so it expires almost at once, and check it eases back
            zombie.addEffect(new MobEffectInstance(perspectiveDart().resizedHolder(), 5, 0));
            // Eight ticks is past the 5-tick duration, so the effect has ended and the ease must
            // be under way.
            h.runAfterDelay(8, () -> {
                h.assertTrue(PerspectiveDart.isReturning(zombie), "not easing back to normal size");
                // health snaps back at once; only the size waits out the ease
                DartTestKit.assertNear(h, zombie.getMaxHealth(), 20.0, 0.01, "max health back at once");
            });
            // Polls each tick until the ease is over, with scale back to 1 and the size modifier
            // gone.
            h.succeedWhen(() -> {
                h.assertTrue(!PerspectiveDart.isReturning(zombie), "still easing back");
                DartTestKit.assertNear(h, zombie.getAttributeValue(Attributes.SCALE), 1.0, 1.0E-4,
                        "back to normal size");
                h.assertTrue(zombie.getAttribute(Attributes.SCALE).getModifier(PerspectiveDart.MODIFIER) == null,
                        "the Fwip size modifier is left over");
            });
        });

        FwipGameTests.test("dart/perspective_dart_blowgun_held", h -> {
            ServerPlayer player = grabber(h, 3.5, 8.5, -90.0f, 0.0f);
            try {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 8, false);
            perspectiveDart().mark(pig, player, 200);
            h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                    "the grab did not start");

            // the blowgun can't be used while holding a mob
            InteractionResult used = FwipCommon.onItemRightClick(player, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            h.assertTrue(used == InteractionResult.FAIL, "the blowgun could be used while holding a mob: " + used);

            // with no heartbeat from the client, the grab lets go after the release timeout
            h.runAfterDelay(perspectiveDart().releaseTimeout.i() + 3, () -> {
                h.assertTrue(!PerspectiveGrabs.isHeld(pig), "no heartbeat, yet still held");
                DartTestKit.leave(h, player);
                perspectiveDart().clearEffect(pig);
                h.succeed();
            });
            } catch (RuntimeException ex) {
                DartTestKit.leave(h, player);
                throw ex;
            }
        });

        FwipGameTests.test("dart/perspective_dart_window_ends", h -> {
            ServerPlayer player = grabber(h, 3.5, 8.5, -90.0f, 0.0f);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 8, false);
            // a short window, so the grab ends when it runs out
            perspectiveDart().mark(pig, player, 4);
            h.assertTrue(PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND),
                    "the grab did not start");
            h.runAfterDelay(8, () -> {
                h.assertTrue(!PerspectiveGrabs.isHeld(pig), "still held after its window ended");
                h.assertTrue(!perspectiveDart().canGrab(player, pig), "can still be grabbed after the window");
                DartTestKit.leave(h, player);
                perspectiveDart().clearEffect(pig);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/perspective_dart_save_reload", h -> {
            ServerPlayer player = grabber(h, 1.5, 8.5, -90.0f, 0.0f);
            wall(h, 14, 14, 1, 6, 4, 12);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            perspectiveDart().mark(pig, player, 200);
            // The start result is not asserted here; the tick-3 check that the pig grew past x2
            // stands in for it.
            PerspectiveGrabs.start(player, pig, InteractionHand.MAIN_HAND);
            h.runAfterDelay(3, () -> {
                h.assertTrue(pig.getAttributeValue(Attributes.SCALE) > 2.0, "not grown while held");
                // saving mid-hold must not keep the transient held size
                Pig reloaded = reload(h, pig);
                DartTestKit.assertNear(h, reloaded.getAttributeValue(Attributes.SCALE), 1.0, 1.0E-4,
                        "a save mid-hold kept the transient size");
                PerspectiveGrabs.releasePlayer(player);
                double grew = pig.getAttributeValue(Attributes.SCALE);
                // Saved after release, the settled size and the Resized effect are both written
                // out.
                Pig after = reload(h, pig);
                DartTestKit.assertNear(h, after.getAttributeValue(Attributes.SCALE), grew, 0.01,
                        "the settled size was not saved");
                h.assertTrue(after.hasEffect(perspectiveDart().resizedHolder()),
                        "the Resized effect was not saved");
                DartTestKit.leave(h, player);
                perspectiveDart().clearEffect(pig);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/perspective_dart_pull_reduce", h -> {
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, type, zombie);
            // The float 1.5f widens to exactly 1.5, so both the grab window and the Resized effect
            // are on the zombie before the pull.
            perspectiveDart().settle(zombie, 1.5f);
            int windowBefore = remainingTicks(zombie, effectOf(type));
            int sizeBefore = remainingTicks(zombie, perspectiveDart().resizedHolder());
            pull(h, zombie, type);
            int windowAfter = remainingTicks(zombie, effectOf(type));
            int sizeAfter = remainingTicks(zombie, perspectiveDart().resizedHolder());
            // Each remainder must be above zero and at most round(before x 0.35) + 1. For example,
            // a 200-tick window allows at most 71.
            h.assertTrue(windowAfter > 0 && windowAfter <= Math.round(windowBefore * 0.35) + 1,
                    "grab window not reduced: " + windowBefore + " -> " + windowAfter);
            h.assertTrue(sizeAfter > 0 && sizeAfter <= Math.round(sizeBefore * 0.35) + 1,
                    "size time not reduced: " + sizeBefore + " -> " + sizeAfter);
            perspectiveDart().clearEffect(zombie);
            h.succeed();
        });

        // The four shared gates run against the Perspective type.
        FwipGameTests.test("dart/perspective_dart_block", sticks(type));
        FwipGameTests.test("dart/perspective_dart_barbed", barbed(type));
        FwipGameTests.test("dart/perspective_dart_boss_immune", bossImmune(type));
        FwipGameTests.test("dart/perspective_dart_player_immune", playerImmune(type));
    }

    /** Force-loads every chunk covering the given relative area. */
    private static void forceChunks(GameTestHelper h, int x0, int z0, int x1, int z1) {
        // Relative corners are converted first; the min and max below then order them whichever
        // way the test structure is rotated.
        BlockPos a = h.absolutePos(new BlockPos(x0, 0, z0));
        BlockPos b = h.absolutePos(new BlockPos(x1, 0, z1));
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives too. For example, blocks 100 to 214 cover chunks 6 to 13.
        for (int cx = Math.min(a.getX(), b.getX()) >> 4; cx <= Math.max(a.getX(), b.getX()) >> 4; cx++) {
            for (int cz = Math.min(a.getZ(), b.getZ()) >> 4; cz <= Math.max(a.getZ(), b.getZ()) >> 4; cz++) {
                // Chunks are forced on here and nothing in this helper turns them off again.
                h.getLevel().setChunkForced(cx, cz, true);
            }
        }
    }

    /** One serverbound push of a held mob's log ratio, as the scroll wheel would send it. */
    private static void push(ServerPlayer player, LivingEntity mob, double logRatio) {
        // Goes through FwipPayloads.receiveServerbound, so a test push meets the same handling as
        // a client message: the serverbound guard counts it and the entity id must match the held
        // mob.
        FwipPayloads.receiveServerbound(new PerspectivePayloads.Push(mob.getId(), logRatio), player);
    }

    /** Exactly back to normal size: the scale, the box, the health and the true size. */
    private static void exactlyNormal(GameTestHelper h, LivingEntity mob, float baseWidth) {
        // The 10.0 max health below is a pig's, so callers pass pigs.
        h.assertTrue(!PerspectiveDart.isReturning(mob), "still easing back");
        DartTestKit.assertNear(h, mob.getAttributeValue(Attributes.SCALE), 1.0, 1.0E-9, "back to exactly normal size");
        DartTestKit.assertNear(h, mob.getBbWidth(), baseWidth, 1.0E-4, "back to its own box");
        DartTestKit.assertNear(h, mob.getMaxHealth(), 10.0, 1.0E-6, "back to its own health");
        h.assertTrue(mob.getAttribute(Attributes.SCALE).getModifier(PerspectiveDart.MODIFIER) == null
                && mob.getAttribute(Attributes.MAX_HEALTH).getModifier(PerspectiveDart.MODIFIER) == null,
                "a Fwip modifier is left over");
        DartTestKit.assertNear(h, PerspectiveDart.multiplier(mob), 1.0, 1.0E-12, "a true size is left over");
        h.assertTrue(!BigEntityAccess.isGiant(mob), "still a giant");
    }

    private static int dispatch(GameTestHelper h, CommandSourceStack src, String command) {
        try {
            // Brigadier's execute returns the command's result count, 1 for a single resize here.
            return h.getLevel().getServer().getCommands().getDispatcher().execute(command, src);
        } catch (CommandSyntaxException e) {
            // A parse failure becomes -1, so callers can treat any result of 0 or below as
            // refused.
            return -1;
        }
    }

    /** Saves a mob out and loads it into a fresh copy of its own type. */
    @SuppressWarnings("unchecked")
    private static <E extends Mob> E reload(GameTestHelper h, E mob) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, h.getLevel().registryAccess());
        // Writes the mob without its type id, the form that load() reads back.
        mob.saveWithoutId(out);
        // A fresh entity of the same type with the LOAD reason. The cast is unchecked because
        // getType() is not typed to E.
        E copy = (E) mob.getType().create(h.getLevel(), EntitySpawnReason.LOAD);
        h.assertTrue(copy != null, "could not make a copy");
        // The copy is loaded but never added to the level, so the original keeps its place and
        // tests can go on using it.
        copy.load(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(), out.buildResult()));
        return copy;
    }

    // ===== Train Dart =====

    private static TrainDart trainDart() {
        // Shorthand for TrainDart.get(); maxCars is the one config value the tests change.
        return TrainDart.get();
    }

    /**
     * Registers the Train tests: driving, coupling, markers, derailing, ending, coupling rules,
     * saving, pulling, and the shared gates.
     */
    private static void train() {
        DartType type = DartTypes.TRAIN;

        FwipGameTests.test("dart/train_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 2, 8, false);
            Player shooter = DartTestKit.player(h, GameType.SURVIVAL);
            // The shooter stands at x=0.5, west of the pig at x=2, and the pig is expected to
            // drive off toward +x, away from it.
            shooter.setPos(h.absoluteVec(new Vec3(0.5, 1.0, 8.5)));
            DartTestKit.hit(h, type, pig, shooter, false);

            // A hit makes the pig a locomotive for 600 ticks.
            h.assertTrue(remainingTicks(pig, effectOf(type)) == 600,
                    "a locomotive for 600, got " + remainingTicks(pig, effectOf(type)));
            h.assertTrue(TrainDart.isLoco(pig), "not a locomotive");
            // The train movement is registered as a MindAi entry under this key.
            h.assertTrue(MindAi.has(pig, "fwip:train"), "its own AI still moves it");

            // it drives off about 3 blocks in 10 ticks
            double start = pig.getX();
            h.runAfterDelay(10, () -> {
                double gone = pig.getX() - start;
                // 2.4 to 3.3 blocks in 10 ticks is about 0.3 blocks a tick.
                h.assertTrue(gone > 2.4 && gone < 3.3, "drove " + gone + " blocks in 10 ticks (3)");
                h.assertTrue(DartDataManager.visual(pig, "fwip:train_loco") != 0,
                        "no locomotive look");
                behaviorOf(type).clearEffect(pig);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/train_dart_couples", h -> {
            // The cow stands three blocks ahead of the locomotive along +x.
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 1, 8, false);
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 4, 8, false);
            // facing +x, it drives at the cow
            trainDart().start(loco, 300, -90.0f);

            // driving into the cow couples it on
            h.runAfterDelay(30, () -> {
                h.assertTrue(TrainDart.cars(loco).contains(cow), "the cow it drove into did not couple on");
                h.assertTrue(cow.hasEffect(trainDart().carHolder()), "the car is not Coupled");
                double gap = loco.getX() - cow.getX();
                // The car trails behind at a lower x, 1.2 to 2.2 blocks back, and within 0.3 in z
                // so the two run in single file.
                h.assertTrue(gap > 1.2 && gap < 2.2, "the car is not following about 1.5 behind: " + gap);
                h.assertTrue(Math.abs(cow.getZ() - loco.getZ()) < 0.3, "not in single file");
                behaviorOf(type).clearEffect(loco);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/train_dart_single_file", h -> {
            // The locomotive is at (1, 3), with two pigs at (1, 1) and (3, 1) coupled by hand in
            // that order.
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 1, 3, false);
            Pig one = DartTestKit.mob(h, EntityTypes.PIG, 1, 1, false);
            Pig two = DartTestKit.mob(h, EntityTypes.PIG, 3, 1, false);
            trainDart().start(loco, 300, -90.0f);
            h.assertTrue(trainDart().couple(loco, one) && trainDart().couple(loco, two),
                    "could not couple the cars");

            // the cars follow in order, spaced about 1.5 apart
            h.runAfterDelay(40, () -> {
                List<Mob> cars = TrainDart.cars(loco);
                // Cars keep their coupling order in the list: the first coupled is first behind
                // the engine.
                h.assertTrue(cars.size() >= 2 && cars.get(0) == one && cars.get(1) == two,
                        "cars lost or out of order: " + cars.size());
                // spaced along the train: loco -> car1 -> car2
                double d1 = loco.position().distanceTo(cars.get(0).position());
                double d2 = cars.get(0).position().distanceTo(cars.get(1).position());
                // Each gap, engine to first car and first to second car, is 1.5 within 0.35.
                DartTestKit.assertNear(h, d1, 1.5, 0.35, "first car spacing");
                DartTestKit.assertNear(h, d2, 1.5, 0.35, "second car spacing");
                behaviorOf(type).clearEffect(loco);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/train_dart_max_cars", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 2, 2, false);
            trainDart().start(loco, 200, 0.0f);
            // With the cap at 2, the third couple() call returns false.
            withConfig(trainDart().maxCars, 2, () -> {
                h.assertTrue(trainDart().couple(loco, DartTestKit.mob(h, EntityTypes.PIG, 4, 4, false)), "first car refused");
                h.assertTrue(trainDart().couple(loco, DartTestKit.mob(h, EntityTypes.PIG, 6, 4, false)), "second car refused");
                h.assertTrue(!trainDart().couple(loco, DartTestKit.mob(h, EntityTypes.PIG, 8, 4, false)),
                        "a car past the maximum coupled on");
            });
            h.assertTrue(trainDart().maxCars.i() == 12, "the default maximum is not 12");
            behaviorOf(type).clearEffect(loco);
            h.succeed();
        });

        // on the ground the dart leaves a track marker; in a wall it sticks
        FwipGameTests.test("dart/train_dart_marker", h -> {
            // On the ground the dart is CONSUMED and leaves a track marker instead of sticking.
            h.assertTrue(block(h, type, Direction.UP) == BlockOutcome.CONSUMED,
                    "a Train Dart on the ground left no marker");
            // Looks for markers in a box grown by one block around the block above the test block.
            List<TrackMarkerEntity> markers = h.getLevel().getEntitiesOfClass(TrackMarkerEntity.class,
                    new AABB(h.absolutePos(new BlockPos(8, 1, 8))).inflate(1.0));
            h.assertTrue(markers.size() == 1, "expected a track marker, found " + markers.size());
            h.assertTrue(block(h, type, Direction.NORTH) == BlockOutcome.STICK, "a Train Dart in a wall should stick");
            // The marker is discarded so it cannot steer trains in later tests.
            markers.get(0).discard();
            h.succeed();
        });

        FwipGameTests.test("dart/train_dart_steers_to_marker", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 2, 2, false);
            // The marker is spawned directly at (8.5, 1, 9.5), well off the locomotive's line at
            // z=2.5, so reaching it means the train steered.
            TrackMarkerEntity marker = AbsurdMotion.TRACK_MARKER.get()
                    .create(h.getLevel(), EntitySpawnReason.COMMAND);
            Vec3 at = h.absoluteVec(new Vec3(8.5, 1.0, 9.5));
            marker.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
            h.getLevel().addFreshEntity(marker);
            trainDart().start(loco, 300, -90.0f);
            // Polls until the marker records a pass time.
            h.succeedWhen(() -> {
                h.assertTrue(marker.passedAt() != 0, "never reached the marker");
                behaviorOf(type).clearEffect(loco);
                marker.discard();
            });
        });

        FwipGameTests.test("dart/train_dart_drives_past_marker", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 2, 8, false);
            TrackMarkerEntity marker = AbsurdMotion.TRACK_MARKER.get()
                    .create(h.getLevel(), EntitySpawnReason.COMMAND);
            // This marker sits on the locomotive's line at z=8.5, four and a half blocks ahead.
            Vec3 at = h.absoluteVec(new Vec3(6.5, 1.0, 8.5));
            marker.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
            h.getLevel().addFreshEntity(marker);
            trainDart().start(loco, 300, -90.0f);
            h.succeedWhen(() -> {
                h.assertTrue(marker.passedAt() != 0, "never reached the marker");
                // More than 4 blocks past the marker when the test passes, so the marker turns the
                // train but does not stop it.
                h.assertTrue(loco.getX() > at.x + 4.0, "stopped at the marker (x " + (loco.getX() - at.x) + " past it)");
                behaviorOf(type).clearEffect(loco);
                marker.discard();
            });
        });

        // a 6-damage hit derails the train: the cars are thrown and everyone lands dazed
        FwipGameTests.test("dart/train_dart_derail_damage", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 3, 8, false);
            Pig car = DartTestKit.mob(h, EntityTypes.PIG, 1, 8, false);
            trainDart().start(loco, 300, 0.0f);
            h.assertTrue(trainDart().couple(loco, car), "could not couple");
            Vec3 carStart = car.position();
            // 6 damage from a generic source is enough to derail.
            loco.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 6.0f);
            h.runAfterDelay(2, () -> {
                // Two ticks later the locomotive, its car and both effects must be gone.
                h.assertTrue(!TrainDart.isLoco(loco) && TrainDart.trainOf(car) == null,
                        "still a train after a 6-damage hit");
                h.assertTrue(!loco.hasEffect(effectOf(type)) && !car.hasEffect(trainDart().carHolder()),
                        "effects left after the derail");
            });
            h.succeedWhen(() -> {
                FightCloudDart cloud = FightCloudDart.get();
                // When they land, both are dazed with the Fight Cloud effect. FightCloudDart.get()
                // is checked against null first.
                h.assertTrue(cloud != null && car.hasEffect(cloud.effectHolder())
                        && loco.hasEffect(cloud.effectHolder()), "not dazed on landing");
                double thrown = Math.hypot(car.getX() - carStart.x, car.getZ() - carStart.z);
                // Horizontal distance from the car's start; more than 1.8 blocks means it was
                // thrown.
                h.assertTrue(thrown > 1.8, "the car was only thrown " + thrown + " blocks (3)");
            });
        });

        FwipGameTests.test("dart/train_dart_small_hit_stays", h -> {
            Zombie loco = DartTestKit.mob(h, EntityTypes.ZOMBIE, 3, 8, false);
            trainDart().start(loco, 300, 0.0f);
            // 5 damage does not derail, so together with the 6-damage test the threshold lies
            // between 5 and 6.
            loco.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 5.0f);
            h.runAfterDelay(3, () -> {
                h.assertTrue(TrainDart.isLoco(loco), "a 5-damage hit derailed it");
                behaviorOf(type).clearEffect(loco);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/train_dart_derail_gust", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 3, 8, false);
            Pig car = DartTestKit.mob(h, EntityTypes.PIG, 1, 8, false);
            trainDart().start(loco, 300, 0.0f);
            h.assertTrue(trainDart().couple(loco, car), "could not couple");
            // A Gust Dart hitting the car, not the locomotive, still ends the whole train.
            DartTestKit.hit(h, DartTypes.GUST, car);
            h.succeedWhen(() -> h.assertTrue(TrainDart.trainOf(car) == null && !TrainDart.isLoco(loco),
                    "a Gust Dart did not derail it"));
        });

        FwipGameTests.test("dart/train_dart_ends_uncouples", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 2, 2, false);
            Pig car = DartTestKit.mob(h, EntityTypes.PIG, 1, 1, false);
            // A 15-tick run, so the end comes quickly.
            trainDart().start(loco, 15, 0.0f);
            h.assertTrue(trainDart().couple(loco, car), "could not couple");
            h.succeedWhen(() -> {
                h.assertTrue(!TrainDart.isLoco(loco) && TrainDart.trainOf(car) == null, "the train did not stop");
                // When the train ends, the car loses both its Coupled effect and its train MindAi
                // entry.
                h.assertTrue(!car.hasEffect(trainDart().carHolder()) && !MindAi.has(car, "fwip:train"),
                        "the car is still coupled");
            });
        });

        // no bosses, not itself, and no players as cars
        FwipGameTests.test("dart/train_dart_couple_rules", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 2, 2, false);
            trainDart().start(loco, 200, 0.0f);
            Warden boss = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            h.assertTrue(!trainDart().couple(loco, boss), "a boss coupled on");
            // Coupling the locomotive onto itself must be refused.
            h.assertTrue(!trainDart().couple(loco, loco), "the locomotive coupled on to itself");
            // The player stands just ahead of the locomotive, which faces +z (yaw 0), so it drives
            // toward the player, who must not be coupled.
            ServerPlayer player = DartTestKit.realPlayer(h, 2.5, 3.2);
            h.runAfterDelay(6, () -> {
                h.assertTrue(TrainDart.trainOf(player) == null, "a player was coupled on");
                DartTestKit.leave(h, player);
                behaviorOf(type).clearEffect(loco);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/train_dart_save_reload", h -> {
            Pig loco = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            Pig car = DartTestKit.mob(h, EntityTypes.PIG, 2, 8, false);
            trainDart().start(loco, 300, 0.0f);
            h.assertTrue(trainDart().couple(loco, car), "could not couple");
            h.runAfterDelay(20, () -> {
                // Both are saved, discarded and rebuilt from their saved data as new entities, so
                // the link between them can only come back from the saved data.
                TagValueOutput locoOut = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                        h.getLevel().registryAccess());
                TagValueOutput carOut = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                        h.getLevel().registryAccess());
                loco.saveWithoutId(locoOut);
                car.saveWithoutId(carOut);
                loco.discard();
                car.discard();
                Pig locoCopy = EntityTypes.PIG.create(h.getLevel(), EntitySpawnReason.LOAD);
                Pig carCopy = EntityTypes.PIG.create(h.getLevel(), EntitySpawnReason.LOAD);
                locoCopy.load(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(),
                        locoOut.buildResult()));
                carCopy.load(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(),
                        carOut.buildResult()));
                // Unlike reload(), these copies are added to the level so they tick and can find
                // each other again.
                h.getLevel().addFreshEntity(locoCopy);
                h.getLevel().addFreshEntity(carCopy);
                h.runAfterDelay(5, () -> {
                    h.assertTrue(TrainDart.isLoco(locoCopy), "the reloaded locomotive is not running");
                    h.assertTrue(TrainDart.cars(locoCopy).contains(carCopy), "the reloaded car was not claimed back");
                    behaviorOf(type).clearEffect(locoCopy);
                    h.succeed();
                });
            });
        });

        FwipGameTests.test("dart/train_dart_pull_reduce", h -> {
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, type, zombie);
            int before = remainingTicks(zombie, effectOf(type));
            pull(h, zombie, type);
            int after = remainingTicks(zombie, effectOf(type));
            // The remainder must be above zero and at most round(before x 0.35) + 1: a 600-tick
            // run would allow at most 211.
            h.assertTrue(after > 0 && after <= Math.round(before * 0.35) + 1,
                    "not reduced: " + before + " -> " + after);
            behaviorOf(type).clearEffect(zombie);
            h.succeed();
        });

        // There is no sticks gate here because train_dart_marker covers the block behavior of this
        // type.
        FwipGameTests.test("dart/train_dart_barbed", barbed(type));
        FwipGameTests.test("dart/train_dart_boss_immune", bossImmune(type));
        FwipGameTests.test("dart/train_dart_player_immune", playerImmune(type));
    }

    // ===== Wrong Door Dart =====

    private static WrongDoorDart wrongDoorDart() {
        // Shorthand for WrongDoorDart.get(); its config values set ranges, switches and several
        // waits below.
        return WrongDoorDart.get();
    }

    /** Removes the traveller and both doors. */
    private static void leaveNothing(Entity traveller, WrongDoorEntity door) {
        traveller.discard();
        // The exit door is painted only once the entrance first opens, so the partner can still be
        // null here.
        if (door.partner() != null) {
            door.partner().discard();
        }
        door.discard();
    }

    /** A stone wall along z=12 for the door to be painted on. */
    private static void doorWall(GameTestHelper h) {
        // A wall nine blocks wide (x 3 to 11), three high, one thick, at z=12.
        wall(h, 3, 11, 1, 3, 12, 12);
    }

    /** A floor entrance at the given spot, facing north. */
    private static DoorFrame floorEntrance(GameTestHelper helper, double x, double z) {
        // Relative y=1 is the top of the floor, so the frame lies flat on it.
        return DoorFrame.floor(helper.absoluteVec(new Vec3(x, 1, z)), Direction.NORTH);
    }

    /** Opens a door for the target with the wall range cut to 2, so on open floor it is a trapdoor. */
    private static @Nullable WrongDoorEntity trapdoor(GameTestHelper h, Zombie zombie, DoorPlaces.Place prefer) {
        // A one-slot array because the lambda cannot assign a local variable.
        WrongDoorEntity[] door = new WrongDoorEntity[1];
        // With wallRange at 2, a target on open floor has no wall close enough, so open() paints a
        // trapdoor. The override is restored as soon as open() returns.
        withConfig(wrongDoorDart().wallRange, 2.0,
                () -> door[0] = wrongDoorDart().open(zombie, null, prefer, FwipRandom.get(h.getLevel())));
        return door[0];
    }

    /**
     * Registers the Wrong Door tests: painting and linking doors, when they open, exit places,
     * walking through both ways, peeling off, the dash stages, and taking players over.
     */
    private static void wrongDoor() {
        DartType type = DartTypes.WRONG_DOOR;

        FwipGameTests.test("dart/wrong_door_dart", h -> {
            doorWall(h);
            // The zombie stands four blocks in front of the wall at z=12.
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 8, true);
            DartTestKit.hit(h, type, zombie);

            WrongDoorEntity door = WrongDoorDart.entranceOf(zombie);
            h.assertTrue(door != null, "no door was painted");
            // an upright door right on the wall face
            DoorFrame frame = door.frame();
            // The entrance is an upright wall door whose normal points toward -z, back toward the
            // zombie.
            h.assertTrue(frame.kind() == DoorFrame.Kind.WALL && frame.normal().z < -0.5,
                    "the door is not on the wall facing the mob: " + frame);
            // The frame's bottom sits exactly on the wall's near face at z=12.
            DartTestKit.assertNear(h, frame.bottom().z, h.absoluteVec(new Vec3(0, 0, 12)).z, 1.0E-6,
                    "the door is not on the wall face");
            h.assertTrue(zombie.hasEffect(effectOf(type)), "the mob is not running for the door");
            h.assertTrue(door.plannedExit() != null, "no ridiculous exit planned");
            // The two doors are joined through a PortalLink.
            h.assertTrue(MotionTestAccess.link(door) != null, "the doors are not linked through the portal system");

            // move the exit up into the air
            h.assertTrue(MotionTestAccess.replan(h.getLevel(), door, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel())), "no air exit here");

            h.succeedWhen(() -> {
                // Polls until the run effect is gone and an exit partner exists.
                h.assertTrue(!zombie.hasEffect(effectOf(type)) && door.partner() != null, "it never ran through its door");
                h.assertTrue(zombie.getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 10.0,
                        "it did not come out of the door in the air");
                leaveNothing(zombie, door);
            });
        });

        FwipGameTests.test("dart/wrong_door_dart_link", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            // Opening the door directly with an AIR exit, with no dart hit and no shooter.
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            h.assertTrue(door != null, "no door");

            // the painted door's window is the near end of the portal link, with a live view
            PortalLink link = MotionTestAccess.link(door);
            h.assertTrue(link != null && !link.closed(), "no portal link");
            h.assertTrue(link.end(0).viewable(), "the door shows no live view");
            // End 0 of the link is the painted door's window: same center, half-width 0.5 and
            // half-height 1.0, so the window is 1 by 2 blocks.
            h.assertTrue(link.end(0).frame().center().distanceTo(door.frame().window().center()) < 1.0E-6
                            && Math.abs(link.end(0).frame().halfW() - 0.5) < 1.0E-6
                            && Math.abs(link.end(0).frame().halfH() - 1.0) < 1.0E-6,
                    "the link's near end is not the painted door's window");
            // Mapping straight up through the link must stay up, so passing through never tips
            // anything over.
            Vec3 up = link.mapDir(0, new Vec3(0, 1, 0));
            h.assertTrue(up.y > 0.999, "going through tips things over: up maps to " + up);
            // walking in: the forward maps out the exit door's face
            Vec3 in = door.frame().normal().scale(-1.0);
            Vec3 out = link.mapDir(0, in);
            DoorFrame exit = door.plannedExit().frame();
            h.assertTrue(out.dot(exit.normal()) > 0.999, "walking in does not walk out of the exit door: " + out);

            // the exit is only painted once the door has been opened
            h.assertTrue(door.partner() == null, "the exit was painted before the door ever opened");

            // a pig close by opens the door, and the exit end is painted with its live view
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 10, false);
            h.succeedWhen(() -> {
                h.assertTrue(door.isOpen(), "the door did not open with the pig near");
                WrongDoorEntity partner = door.partner();
                h.assertTrue(partner != null && partner.isExit(), "the exit was not painted when the door first opened");
                // End 1 of the link is the exit door and shows a live view owned by the partner
                // entity.
                h.assertTrue(link.end(1).viewable() && link.end(1).ownerId() == partner.getId(),
                        "the exit end shows no live view");
                pig.discard();
                leaveNothing(zombie, door);
            });
        });

        // the door's portal lets things in only while the door is open
        FwipGameTests.test("dart/wrong_door_dart_portal_entry", h -> {
            doorWall(h);
            // The zombie is ten blocks from the wall, too far to open the door itself.
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 2, false);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            h.assertTrue(door != null, "no door");

            Pig[] pig = new Pig[1];
            h.startSequence()
                    // shut: nothing near, so the portal lets nothing in
                    .thenExecuteAfter(12, () -> {
                        PortalLink link = MotionTestAccess.link(door);
                        h.assertTrue(link != null && link.end(0).portal() != null, "the doorway has no portal");
                        FwipPortal portal = link.end(0).portal();
                        h.assertTrue(portal.isVisible(), "the linked doorway's portal is not shown");
                        h.assertTrue(!door.isOpen() && link.end(0).entry() == PortalLink.Entry.NONE && !portal.isTeleportable(),
                                "a shut door's portal lets things in");
                        pig[0] = DartTestKit.mob(h, EntityTypes.PIG, 7, 10, false);
                    })
                    .thenWaitUntil(() -> {
                        PortalLink link = MotionTestAccess.link(door);
                        // Open, end 0's entry mode matches the door frame's own, and the portal
                        // can teleport.
                        h.assertTrue(door.isOpen() && link != null && link.end(0).entry() == door.frame().entry(),
                                "the open door's way in is not its frame's");
                        h.assertTrue(link.end(0).portal() != null && link.end(0).portal().isTeleportable(),
                                "the open door's portal lets nothing in");
                    })
                    // the pig leaves: the door swings shut again and its way in shuts with it
                    .thenExecute(() -> pig[0].teleportTo(pig[0].getX(), pig[0].getY(), h.absoluteVec(new Vec3(0, 0, 2.5)).z))
                    .thenWaitUntil(() -> {
                        PortalLink link = MotionTestAccess.link(door);
                        h.assertTrue(!door.isOpen() && link != null && link.end(0).portal() != null
                                        && !link.end(0).portal().isTeleportable(),
                                "the door swung shut but its portal still lets things in");
                    })
                    .thenExecute(() -> {
                        pig[0].discard();
                        leaveNothing(zombie, door);
                    })
                    .thenSucceed();
        });

        // the config switches, each checked where it applies
        FwipGameTests.test("dart/wrong_door_dart_switches", h -> {
            // trapdoors
            Zombie open = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // With wallRange at 2 and no wall near, entranceFor gives a trapdoor. With the
            // trapdoors switch also off, it gives nothing.
            withConfig(wrongDoorDart().wallRange, 2.0, () -> {
                h.assertTrue(wrongDoorDart().entranceFor(h.getLevel(), open) != null,
                        "no trapdoor under a target with no wall near");
                withConfig(wrongDoorDart().trapdoors, false,
                        () -> h.assertTrue(wrongDoorDart().entranceFor(h.getLevel(), open) == null,
                                "a trapdoor was painted with trapdoors switched off"));
            });
            open.discard();

            // exits in the air
            doorWall(h);
            // An upright wall entrance built by hand on the door wall, used as the base for exit
            // searches.
            DoorFrame entrance = DoorFrame.upright(DoorFrame.Kind.WALL, h.absoluteVec(new Vec3(7.5, 1, 12)), Direction.NORTH);
            withConfig(wrongDoorDart().exitInAir, false, () -> {
                // Twelve random draws, to make a stray AIR exit likely to show if the switch were
                // ignored.
                for (int i = 0; i < 12; i++) {
                    // A ridiculous exit within 64 blocks of the entrance; null means none was
                    // found, which also passes.
                    DoorPlaces.Exit exit = DoorPlaces.ridiculous(h.getLevel(), entrance, null, 64.0,
                            FwipRandom.get(h.getLevel()));
                    h.assertTrue(exit == null || exit.place() != DoorPlaces.Place.AIR,
                            "the exit was up in the air with that switched off");
                }
            });

            // anyone can use it: switched off, only the target may
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            WrongDoorEntity[] door = new WrongDoorEntity[1];
            // With anyoneCanUse off, the link's near end is restricted to the target's UUID.
            withConfig(wrongDoorDart().anyoneCanUse, false,
                    () -> door[0] = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                            FwipRandom.get(h.getLevel())));
            h.assertTrue(door[0] != null, "no door");
            PortalLink link = MotionTestAccess.link(door[0]);
            h.assertTrue(link != null && zombie.getUUID().equals(link.end(0).onlyFor()),
                    "a door only its target may use lets others in");
            leaveNothing(zombie, door[0]);
            h.succeed();
        });

        // the door opens only when something comes near, and shuts again after it leaves
        FwipGameTests.test("dart/wrong_door_dart_opens_near", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 2, false);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            h.assertTrue(door != null, "no door");

            Pig[] pig = new Pig[1];
            h.startSequence()
                    .thenExecuteAfter(12, () -> {
                        h.assertTrue(!door.isOpen() && !MotionTestAccess.canPass(door),
                                "the door opened with nobody near it");
                        // The pig at (7, 10) stands two blocks from the wall, close enough to open
                        // the door.
                        pig[0] = DartTestKit.mob(h, EntityTypes.PIG, 7, 10, false);
                    })
                    .thenWaitUntil(() -> h.assertTrue(door.isOpen(), "the door did not swing open as the pig came close"))
                    // open, it lets things through; then the pig moves away
                    .thenExecuteAfter(2, () -> {
                        // Two ticks after opening, the door lets things pass.
                        h.assertTrue(MotionTestAccess.canPass(door), "the open door lets nothing through");
                        pig[0].teleportTo(pig[0].getX(), pig[0].getY(), h.absoluteVec(new Vec3(0, 0, 2.5)).z);
                    })
                    // it stays open a little, then swings shut by itself
                    .thenExecuteAfter(wrongDoorDart().closeDelay.i() + 4, () ->
                            h.assertTrue(!door.isOpen(), "the door stayed open after the pig left"))
                    .thenExecute(() -> {
                        pig[0].discard();
                        leaveNothing(zombie, door);
                    })
                    .thenSucceed();
        });

        // an air exit: the target comes out high in the air and hangs before it falls
        FwipGameTests.test("dart/wrong_door_dart_air", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            h.assertTrue(door != null, "no air door");
            double ground = h.absoluteVec(new Vec3(0, 1, 0)).y;

            // pass() sends the zombie through at once, without waiting for it to walk there.
            h.assertTrue(MotionTestAccess.pass(h.getLevel(), door, zombie), "it did not go through");
            // More than 17 blocks above the floor; the label speaks of 20.
            h.assertTrue(zombie.getY() > ground + 17.0, "came out at y+" + (zombie.getY() - ground) + ", not 20 up in the air");
            h.assertTrue(MotionTestAccess.hanging(zombie), "no cartoon hang before the fall");
            // the exit is a door frame standing in the air
            h.assertTrue(door.partner() != null && door.partner().frame().kind() == DoorFrame.Kind.FREE,
                    "the air exit is not a door standing in the air");
            // Right after the pass both doors report a life equal to doorLife.
            h.assertTrue(door.life() == wrongDoorDart().doorLife.i() && door.partner().life() == wrongDoorDart().doorLife.i(),
                    "the doors do not stay for 100");

            leaveNothing(zombie, door);
            h.succeed();
        });

        FwipGameTests.test("dart/wrong_door_dart_behind_shooter", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            // The player stands at (3.5, 3.5) and is passed as the shooter for the BEHIND_SHOOTER
            // exit.
            ServerPlayer player = DartTestKit.realPlayer(h, 3.5, 3.5);
            try {
                WrongDoorEntity door = wrongDoorDart().open(zombie, player, DoorPlaces.Place.BEHIND_SHOOTER,
                        FwipRandom.get(h.getLevel()));
                h.assertTrue(door != null, "no door behind the shooter");
                h.assertTrue(MotionTestAccess.pass(h.getLevel(), door, zombie), "it did not go through");
                // about 1.2 behind the shooter, facing the way the shooter faces
                Vec3 facing = Vec3.directionFromRotation(0, player.getYRot());
                Vec3 behind = player.position().subtract(facing.scale(1.2));
                h.assertTrue(zombie.position().distanceTo(behind) < 1.4,
                        "it did not come out right behind the shooter: " + zombie.position() + " vs " + behind);
                // A dot product above 0.7 means the zombie's facing is within about 45 degrees of
                // the player's, so it comes out behind the player, looking the same way.
                h.assertTrue(Vec3.directionFromRotation(0, zombie.getYRot())
                        .dot(Vec3.directionFromRotation(0, player.getYRot())) > 0.7, "it does not come out facing the shooter's back");

                // for a floor entrance, a hatch over the shooter's head
                DoorFrame hatch = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.BEHIND_SHOOTER,
                        floorEntrance(h, 7.5, 9.5), player, 64.0, FwipRandom.get(h.getLevel()));
                h.assertTrue(hatch != null && hatch.kind() == DoorFrame.Kind.HATCH && hatch.normal().y < -0.9,
                        "no hatch behind the shooter: " + hatch);
                h.assertTrue(hatch.center().y > player.getY() + 2.0, "the hatch is not over the shooter's head");
            } finally {
                DartTestKit.leave(h, player);
            }
            h.succeed();
        });

        // under a roof the door hangs from its underside
        FwipGameTests.test("dart/wrong_door_dart_cave", h -> {
            // A 7 by 7 stone roof at relative y=5.
            wall(h, 1, 7, 5, 5, 1, 7); // a stone roof at y=5
            DoorFrame entrance = DoorFrame.upright(DoorFrame.Kind.WALL, h.absoluteVec(new Vec3(4.5, 1, 4.5)), Direction.NORTH);
            double roof = h.absoluteVec(new Vec3(0, 5, 0)).y;
            // Polls each tick, so the random search is run again on every tick until it succeeds.
            h.succeedWhen(() -> {
                DoorFrame frame = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.CAVE_CEILING,
                        entrance, null, 8.0, FwipRandom.get(h.getLevel()));
                h.assertTrue(frame != null && frame.kind() == DoorFrame.Kind.FREE,
                        "no door hanging under the cave roof: " + frame);
                // A FREE door is 2 high, so bottom + 2 at the roof height means its top meets the
                // roof's underside.
                DartTestKit.assertNear(h, frame.bottom().y + 2.0, roof, 1.0E-6,
                        "the door does not hang from the roof's underside");
                // for a floor entrance, a trapdoor in the roof
                DoorFrame hatch = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.CAVE_CEILING,
                        floorEntrance(h, 4.5, 4.5), null, 8.0, FwipRandom.get(h.getLevel()));
                // For a floor entrance the cave place gives a CEILING trapdoor centered on the
                // roof's underside.
                h.assertTrue(hatch != null && hatch.kind() == DoorFrame.Kind.CEILING,
                        "no trapdoor in the cave roof: " + hatch);
                DartTestKit.assertNear(h, hatch.center().y, roof, 1.0E-6, "the trapdoor is not on the roof's underside");
            });
        });

        // a door on top of a treetop, or a hatch just over the leaves
        FwipGameTests.test("dart/wrong_door_dart_treetop", h -> {
            // a 3x3 block of logs two high, topped with leaves
            for (int x = 9; x <= 11; x++) {
                for (int z = 9; z <= 11; z++) {
                    h.setBlock(new BlockPos(x, 1, z), Blocks.OAK_LOG);
                    h.setBlock(new BlockPos(x, 2, z), Blocks.OAK_LOG);
                    // PERSISTENT set to true keeps the leaves from decaying during the test.
                    h.setBlock(new BlockPos(x, 3, z), Blocks.OAK_LEAVES.defaultBlockState()
                            .setValue(LeavesBlock.PERSISTENT, true));
                }
            }
            // The entrance is at z=7.5, just north of the 3 by 3 tree at z 9 to 11; the search
            // radius of 4 reaches the tree.
            DoorFrame entrance = DoorFrame.upright(DoorFrame.Kind.WALL, h.absoluteVec(new Vec3(10.5, 1, 7.5)), Direction.NORTH);
            DoorFrame frame = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.TREETOP,
                    entrance, null, 4.0, FwipRandom.get(h.getLevel()));
            h.assertTrue(frame != null && frame.kind() == DoorFrame.Kind.FREE, "no door in the treetop");
            // The door's bottom is at or above y=4, the top of the leaves.
            h.assertTrue(frame.bottom().y >= h.absoluteVec(new Vec3(0, 4, 0)).y,
                    "not up on the leaves: " + frame.bottom());
            // for a floor entrance, a hatch just over the leaves
            DoorFrame hatch = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.TREETOP,
                    floorEntrance(h, 10.5, 7.5), null, 4.0, FwipRandom.get(h.getLevel()));
            h.assertTrue(hatch != null && hatch.kind() == DoorFrame.Kind.HATCH, "no hatch over the treetop");
            double canopy = h.absoluteVec(new Vec3(0, 4, 0)).y;
            // The hatch center sits between two and three blocks above the top of the leaves.
            h.assertTrue(hatch.center().y > canopy + 2.0 && hatch.center().y < canopy + 3.0,
                    "the hatch does not hang just over the leaves: " + hatch.center());
            h.succeed();
        });

        // under water: a glass tank of water
        FwipGameTests.test("dart/wrong_door_dart_underwater", h -> {
            // Its own seed: the columns it samples must not depend on a stream an earlier test
            // seeded and the tests between drew from (some of those miss the pool every time).
            DartTestKit.seed(3);
            // An 8 by 8 tank six deep: glass on the outer ring, water inside.
            for (int x = 7; x <= 14; x++) {
                for (int z = 7; z <= 14; z++) {
                    for (int y = 1; y <= 6; y++) {
                        boolean wall = x == 7 || x == 14 || z == 7 || z == 14;
                        h.setBlock(new BlockPos(x, y, z), wall ? Blocks.GLASS : Blocks.WATER);
                    }
                }
            }
            DoorFrame entrance = DoorFrame.upright(DoorFrame.Kind.WALL, h.absoluteVec(new Vec3(10.5, 1, 4.5)), Direction.NORTH);
            // waterDepth set to 2 lets the 6-deep tank count as deep enough.
            withConfig(wrongDoorDart().waterDepth, 2.0, () -> {
                DoorFrame frame = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.UNDERWATER,
                        entrance, null, 8.0, FwipRandom.get(h.getLevel()));
                h.assertTrue(frame != null, "no door under water");
                // The door center must be in water.
                h.assertTrue(h.getLevel().getFluidState(BlockPos.containing(frame.center())).is(FluidTags.WATER),
                        "the door is not in the water");
                // for a floor entrance, a hatch that drops into the water
                DoorFrame hatch = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.UNDERWATER,
                        floorEntrance(h, 10.5, 4.5), null, 8.0, FwipRandom.get(h.getLevel()));
                h.assertTrue(hatch != null && hatch.kind() == DoorFrame.Kind.HATCH, "no hatch under water");
                // Half a block below the hatch center must be water, so the hatch opens downward
                // into it.
                h.assertTrue(h.getLevel().getFluidState(BlockPos.containing(hatch.center().subtract(0, 0.5, 0)))
                        .is(FluidTags.WATER), "the hatch does not drop into the water");
            });
            h.succeed();
        });

        FwipGameTests.test("dart/wrong_door_dart_village_house", h -> {
            // a small stone house with a bed in it
            wall(h, 2, 8, 1, 3, 2, 2);
            wall(h, 2, 8, 1, 3, 8, 8);
            wall(h, 2, 2, 1, 3, 2, 8);
            wall(h, 8, 8, 1, 3, 2, 8);
            wall(h, 2, 8, 4, 4, 2, 8); // the ceiling
            // a red bed: its head and foot
            BlockState head = Blocks.BED.pick(DyeColor.RED).defaultBlockState()
                    .setValue(BedBlock.PART, BedPart.HEAD).setValue(BedBlock.FACING, Direction.NORTH);
            BlockState foot = Blocks.BED.pick(DyeColor.RED).defaultBlockState()
                    .setValue(BedBlock.PART, BedPart.FOOT).setValue(BedBlock.FACING, Direction.NORTH);
            h.setBlock(new BlockPos(5, 1, 4), head);
            h.setBlock(new BlockPos(5, 1, 5), foot);

            // The entrance stands outside the house at (12.5, 1, 12.5); the search reaches 64
            // blocks.
            DoorFrame entrance = DoorFrame.upright(DoorFrame.Kind.WALL, h.absoluteVec(new Vec3(12.5, 1, 12.5)), Direction.NORTH);
            h.succeedWhen(() -> {
                DoorFrame frame = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.VILLAGE_HOUSE,
                        entrance, null, 64.0, FwipRandom.get(h.getLevel()));
                h.assertTrue(frame != null, "no door in the house");
                Vec3 center = frame.center();
                // Bounds from (2, 1, 2) to (9, 4, 9), the house's outer faces. The door center
                // must lie strictly inside on x and z and below the ceiling height.
                Vec3 lo = h.absoluteVec(new Vec3(2, 1, 2)), hi = h.absoluteVec(new Vec3(9, 4, 9));
                h.assertTrue(center.x > lo.x && center.x < hi.x && center.z > lo.z && center.z < hi.z
                        && center.y < hi.y, "the door is not inside the house: " + center);
                // for a floor entrance, a trapdoor in the house's ceiling
                DoorFrame hatch = MotionTestAccess.find(h.getLevel(), DoorPlaces.Place.VILLAGE_HOUSE,
                        floorEntrance(h, 12.5, 12.5), null, 64.0, FwipRandom.get(h.getLevel()));
                h.assertTrue(hatch != null && hatch.kind() == DoorFrame.Kind.CEILING,
                        "no trapdoor in the house's ceiling: " + hatch);
                // The trapdoor center is on the underside of the ceiling at y=4.
                DartTestKit.assertNear(h, hatch.center().y, h.absoluteVec(new Vec3(0, 4, 0)).y, 1.0E-6,
                        "the trapdoor is not on the ceiling's underside");
            });
        });

        FwipGameTests.test("dart/wrong_door_dart_anyone", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            // The zombie's own trip comes first, so the exit partner exists before the pig
            // arrives.
            h.assertTrue(door != null && MotionTestAccess.pass(h.getLevel(), door, zombie), "the first trip failed");
            WrongDoorEntity out = door.partner();

            // a fresh pig walks straight into the door and comes out of the other one
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 11, false);
            // The pig is placed 0.55 blocks in front of the door's bottom and sent into the door
            // at 0.15 a tick.
            Vec3 into = door.frame().bottom().add(door.frame().normal().scale(0.55));
            pig.setPos(into.x, into.y, into.z);
            pig.setDeltaMovement(door.frame().normal().scale(-0.15));

            // and walking into the exit door takes it back to the painted one
            long passedAt = h.getLevel().getGameTime();
            h.runAfterDelay(10, () -> {
                h.assertTrue(out != null && pig.position().distanceTo(out.frame().bottom()) < 2.0,
                        "the pig walking into the door did not come out of the other one");
                h.assertTrue(MotionTestAccess.pass(h.getLevel(), out, pig), "the exit door does not lead back");
                // The trip back lands within 1.5 of the painted door's bottom and on the room side
                // of its frame (depth above 0), not inside the wall.
                h.assertTrue(pig.position().distanceTo(door.frame().bottom()) < 1.5,
                        "going back in did not come out of the painted door");
                // and in front of the wall, not inside it
                h.assertTrue(door.frame().depth(pig.position()) > 0.0, "it came out inside the wall");
            });

            h.succeedWhen(() -> {
                // Polls until both doors are gone, then checks that at least doorLife ticks had
                // passed.
                h.assertTrue(door.isRemoved() && out.isRemoved(), "the doors did not peel off after 100");
                long life = h.getLevel().getGameTime() - passedAt;
                h.assertTrue(life >= wrongDoorDart().doorLife.i(),
                        "the doors went after only " + life + " ticks (100)");
                leaveNothing(zombie, door);
            });
        });

        // a player walking through comes out in front of the exit, with the view turned by the pair's rotation
        FwipGameTests.test("dart/wrong_door_dart_player_through", h -> {
            doorWall(h);
            // The zombie is far from the wall so it does not open the door itself.
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 3, 2, false);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            h.assertTrue(door != null, "no door");

            ServerPlayer[] player = new ServerPlayer[1];
            float[] yaw0 = new float[1];
            h.startSequence()
                    // put the player just in front of the door, facing and moving into it
                    .thenExecute(() -> {
                        DoorFrame frame = door.frame();
                        // Stands the player 0.32 blocks in front of the door's bottom.
                        Vec3 at = frame.bottom().add(frame.normal().scale(0.32));
                        player[0] = DartTestKit.realPlayer(h, 7.5, 9.5);
                        // Yaw θ looks along (-sin θ, cos θ), so atan2(nx, -nz) faces against the
                        // normal, into the door. For a normal of (0, 0, -1) that gives 0, looking
                        // toward +z.
                        float yaw = (float) (Math.atan2(frame.normal().x, -frame.normal().z) * 180.0 / Math.PI);
                        player[0].snapTo(at.x, at.y, at.z, yaw, 0.0f);
                        yaw0[0] = player[0].getYRot();
                        // Sets the movement directly, 0.2 a tick into the door.
                        player[0].setKnownMovement(frame.normal().scale(-0.2));
                    })
                    .thenWaitUntil(() -> h.assertTrue(player[0].getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 10.0,
                            "the player did not go through the open door"))
                    .thenExecute(() -> {
                        WrongDoorEntity out = door.partner();
                        h.assertTrue(out != null, "no exit door");
                        // The eye comes out on the front side of the exit frame.
                        h.assertTrue(out.frame().depth(player[0].getEyePosition()) > 0.0,
                                "the player came out behind the exit door");
                        // the view turned by the link's yaw
                        float turned = Mth.wrapDegrees(player[0].getYRot() - yaw0[0]);
                        float want = MotionTestAccess.link(door).yawDelta(0);
                        DartTestKit.assertNear(h, Mth.wrapDegrees(turned - want), 0, 1.0,
                                "the view did not turn with the pair");
                        DartTestKit.leave(h, player[0]);
                        leaveNothing(zombie, door);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dart/wrong_door_dart_unused_peels", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 3, false);
            // with a short run timeout an unused door peels off on its own
            withConfig(wrongDoorDart().runTimeout, 10, () -> {
                WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                        FwipRandom.get(h.getLevel()));
                h.assertTrue(door != null, "no door");
                h.succeedWhen(() -> {
                    h.assertTrue(door.isRemoved(), "the unused door is still there");
                    // A link, if one remains, must be closed.
                    h.assertTrue(MotionTestAccess.link(door) == null || MotionTestAccess.link(door).closed(),
                            "its portal link stayed open");
                    h.assertTrue(!zombie.hasEffect(effectOf(type)), "still running for a door that is gone");
                });
            });
        });

        // with no wall near, the door is a trapdoor under the target, leading to a hatch in the air
        FwipGameTests.test("dart/wrong_door_dart_trapdoor", h -> {
            // Open floor with no door wall built, so the helper paints a trapdoor.
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            WrongDoorEntity door = trapdoor(h, zombie, DoorPlaces.Place.AIR);
            h.assertTrue(door != null && door.frame().kind() == DoorFrame.Kind.FLOOR,
                    "no trapdoor in the floor: " + (door == null ? null : door.frame()));
            // under the target's feet
            Vec3 center = door.frame().center();
            Vec3 feet = zombie.position();
            // The trapdoor is centered within 0.6 of the zombie's feet on x and z and lies on the
            // floor top.
            h.assertTrue(Math.abs(center.x - feet.x) < 0.6 && Math.abs(center.z - feet.z) < 0.6,
                    "the trapdoor is not under the target: " + center + " vs " + feet);
            DartTestKit.assertNear(h, center.y, h.absoluteVec(new Vec3(0, 1, 0)).y, 1.0E-6,
                    "the trapdoor is not on the floor's top");
            h.assertTrue(door.frame().normal().y > 0.99, "the trapdoor does not face up");

            // the way out is a hatch facing down
            DoorFrame exit = door.plannedExit().frame();
            // The planned exit is a HATCH whose normal points down.
            h.assertTrue(exit.kind() == DoorFrame.Kind.HATCH && exit.normal().y < -0.99,
                    "a trapdoor does not lead to a hatch facing down: " + exit);
            // No FREE door may stand within 16 blocks; the trapdoor case uses floor and hatch
            // frames.
            h.assertTrue(WrongDoorDart.doorsNear(h.getLevel(), zombie.position(), 16.0).stream()
                    .noneMatch(w -> w.frame().kind() == DoorFrame.Kind.FREE),
                    "a door stands in the open");
            door.discard();
            h.succeed();
        });

        FwipGameTests.test("dart/wrong_door_dart_trapdoor_drop", h -> {
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            WrongDoorEntity door = trapdoor(h, zombie, DoorPlaces.Place.AIR);
            h.assertTrue(door != null, "no trapdoor");
            // Taken before the drop, to compare the zombie's position with the hatch center
            // afterwards.
            DoorFrame exit = door.plannedExit().frame();
            h.succeedWhen(() -> {
                h.assertTrue(door.isOpen(), "the trapdoor did not open under the target");
                h.assertTrue(!zombie.hasEffect(effectOf(type)), "the target did not drop through");
                // below the hatch, high above the ground
                h.assertTrue(zombie.getBoundingBox().maxY < exit.center().y + 0.001 && zombie.getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 10.0,
                        "it did not drop out of the hatch in the air: " + zombie.position() + " vs " + exit.center());
                leaveNothing(zombie, door);
            });
        });

        // a door painted on a wall that is broken peels off
        FwipGameTests.test("dart/wrong_door_dart_wall_broken", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            h.assertTrue(door != null, "no door");

            // knock out the wall blocks behind the door
            BlockPos behind = BlockPos.containing(door.frame().bottom().add(0, 0.5, 0)
                    .subtract(door.frame().normal().scale(0.5)));
            h.getLevel().setBlockAndUpdate(behind, Blocks.AIR.defaultBlockState());
            // The block above is cleared too, so both blocks of the door's height are gone.
            h.getLevel().setBlockAndUpdate(behind.above(), Blocks.AIR.defaultBlockState());
            h.succeedWhen(() -> h.assertTrue(door.isRemoved(), "a door painted on a broken wall stayed"));
        });

        // a reloaded mob whose door is gone stops running
        FwipGameTests.test("dart/wrong_door_dart_reload", h -> {
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            // Adds the run effect by hand, as a loaded mob would have it, with no door painted.
            zombie.addEffect(new MobEffectInstance(effectOf(type), 100, 0));
            // The resume hook finds no door for the zombie and must take the effect away.
            behaviorOf(type).effectResumed(zombie, 0);
            h.assertTrue(!zombie.hasEffect(effectOf(type)), "a reloaded mob kept running for a door that is gone");
            h.succeed();
        });

        FwipGameTests.test("dart/wrong_door_dart_pull_none", h -> {
            doorWall(h);
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 9, false);
            DartTestKit.hit(h, type, zombie);
            h.assertTrue(zombie.hasEffect(effectOf(type)), "no run");
            pull(h, zombie, type);
            // Pulling leaves both the run and the entrance in place.
            h.assertTrue(zombie.hasEffect(effectOf(type)) && WrongDoorDart.entranceOf(zombie) != null,
                    "pulling the dart stopped the run (Pull: None)");
            behaviorOf(type).clearEffect(zombie);
            h.succeed();
        });

        // There is no playerImmune gate for this type: players are taken over instead, covered by
        // doorDashPlayers.
        FwipGameTests.test("dart/wrong_door_dart_block", sticks(type));
        FwipGameTests.test("dart/wrong_door_dart_barbed", barbed(type));
        FwipGameTests.test("dart/wrong_door_dart_boss_immune", bossImmune(type));

        doorDash(type);
        doorDashPlayers(type);
    }

    // ===== The door dash =====

    /** Records how many ticks each stage lasted, and the order they came in. */
    private static final class StageLog {
        /**
         * Each stage in the order it first appeared after a different one. A stage entered again
         * later appears again.
         */
        final List<DashBeats.Stage> order = new ArrayList<>();
        /**
         * Tick counts indexed by stage ordinal, sized to the enum so every stage has a slot.
         */
        final int[] ticks = new int[DashBeats.Stage.values().length];
        DashBeats.Stage last = DashBeats.Stage.NONE;

        void record(DashBeats.Stage stage) {
            // NONE is skipped, so the time before the dash starts and after it ends is not
            // counted.
            if (stage == DashBeats.Stage.NONE) {
                return;
            }
            ticks[stage.ordinal()]++;
            if (stage != last) {
                order.add(stage);
                last = stage;
            }
        }

        int of(DashBeats.Stage stage) {
            return ticks[stage.ordinal()];
        }
    }

    /** Turns an entity's body, head and view to the given yaw. */
    private static void face(LivingEntity mob, float yaw) {
        mob.snapTo(mob.getX(), mob.getY(), mob.getZ(), yaw, 0);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
    }

    /**
     * Registers the dash tests on mobs: the full stage sequence, the trapdoor version, and a door
     * opened by others during the look round.
     */
    private static void doorDash(DartType type) {
        // the whole dash on a mob: its stages in order and for their lengths, frozen until the dash,
        // and the door opened only by its hand
        FwipGameTests.test("dart/wrong_door_dart_dash", h -> {
            doorWall(h);
            // The zombie stands five blocks from the wall.
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 7, true);
            // Facing yaw 180, toward -z, away from the door wall at z=12.
            face(zombie, 180.0f);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            // The dash must already be in STARTLE when open() returns.
            h.assertTrue(door != null && MotionTestAccess.dashStage(zombie) == DashBeats.Stage.STARTLE,
                    "the dash did not start with the startled freeze");

            // its stop is in front of the door
            Vec3 stand = MotionTestAccess.dashStand(zombie);
            // The stop lies more than 0.2 in front of the door frame.
            h.assertTrue(stand != null && door.frame().depth(stand) > 0.2,
                    "its stop is not in front of the door: " + stand);

            Vec3 from = zombie.position();
            StageLog log = new StageLog();
            h.onEachTick(() -> {
                DashBeats.Stage stage = MotionTestAccess.dashStage(zombie);
                log.record(stage);
                // frozen in place from the startle through the rev
                if (stage.ordinal() >= DashBeats.Stage.STARTLE.ordinal() && stage.ordinal() <= DashBeats.Stage.REV.ordinal()) {
                    double moved = zombie.position().subtract(from).horizontalDistance();
                    // Less than 0.05 horizontal movement from the starting spot.
                    h.assertTrue(moved < 0.05, "it moved " + moved + " while frozen in " + stage);
                }
                // the door stays shut until the fling
                if (stage.beforeFling()) {
                    h.assertTrue(!door.isOpen(), "the door opened before its hand flung it, in " + stage);
                }
                if (stage == DashBeats.Stage.REACH) {
                    // it reaches from its stop
                    double off = zombie.position().subtract(stand).horizontalDistance();
                    h.assertTrue(off < 0.1, "it is " + off + " off its stop as it reaches for the knob");
                }
                // The door is allowed two FLING ticks to swing before it must read as open.
                if (stage == DashBeats.Stage.FLING && log.of(stage) > 2) {
                    h.assertTrue(door.isOpen(), "the hand did not fling the door open");
                }
            });

            h.succeedWhen(() -> {
                h.assertTrue(MotionTestAccess.dashStage(zombie) == DashBeats.Stage.NONE && !zombie.hasEffect(effectOf(type)),
                        "the dash is not over");
                h.assertTrue(zombie.getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 10.0, "it did not come out of the door in the air");

                // the stages, in order and for their configured lengths
                List<DashBeats.Stage> want = List.of(DashBeats.Stage.STARTLE, DashBeats.Stage.SEARCH, DashBeats.Stage.TAKE,
                        DashBeats.Stage.REV, DashBeats.Stage.DASH, DashBeats.Stage.SKID, DashBeats.Stage.REACH,
                        DashBeats.Stage.FLING, DashBeats.Stage.DIVE, DashBeats.Stage.HANG);
                h.assertTrue(log.order.equals(want), "stages " + log.order);
                // SEARCH, TAKE and REACH each last their configured length within a tick.
                DartTestKit.assertNear(h, log.of(DashBeats.Stage.SEARCH), wrongDoorDart().searchTime.i(), 1.0, "the look round's length");
                DartTestKit.assertNear(h, log.of(DashBeats.Stage.TAKE), wrongDoorDart().takeTime.i(), 1.0, "the double take's length");
                DartTestKit.assertNear(h, log.of(DashBeats.Stage.REACH), wrongDoorDart().reachTime.i(), 1.0, "the reach's length");

                h.assertTrue(!MindAi.has(zombie, "fwip:wrong_door"), "its mind is still held");
                // The dash visual under this key is cleared to 0 when the dash ends.
                h.assertTrue(DartDataManager.visual(zombie, "fwip:door_dash") == 0,
                        "its dash visuals stayed");
                leaveNothing(zombie, door);
            });
        });

        // the trapdoor version: it backs off the lid to its near edge and flips it open
        FwipGameTests.test("dart/wrong_door_dart_dash_trapdoor", h -> {
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, true);
            // Facing yaw 0, toward +z.
            face(zombie, 0.0f);
            WrongDoorEntity door = trapdoor(h, zombie, DoorPlaces.Place.AIR);
            h.assertTrue(door != null && door.frame().kind() == DoorFrame.Kind.FLOOR, "no trapdoor");
            Vec3 stand = MotionTestAccess.dashStand(zombie);
            Vec3 center = door.frame().center();
            Vec3 up = door.frame().up();
            // The stop lies more than half a block behind the trapdoor's center along the frame's
            // up vector, at its near edge.
            h.assertTrue(stand != null && stand.subtract(center).dot(up) < -0.5, "it does not back off the lid to its near edge: " + stand);

            StageLog log = new StageLog();
            h.onEachTick(() -> {
                DashBeats.Stage stage = MotionTestAccess.dashStage(zombie);
                log.record(stage);
                if (stage.beforeFling()) {
                    h.assertTrue(!door.isOpen(), "the trapdoor opened before its hand flipped it, in " + stage);
                }
                if (stage == DashBeats.Stage.REACH) {
                    // at its stop off the near edge, facing the door's exit yaw
                    h.assertTrue(zombie.position().subtract(stand).horizontalDistance() < 0.15,
                            "it is not off the lid at its near edge");
                    // At REACH the zombie faces within 5 degrees of the frame's exit yaw after
                    // wrapping.
                    float want = door.frame().exitYaw();
                    h.assertTrue(Math.abs(Mth.wrapDegrees(zombie.getYRot() - want)) < 5.0f,
                            "it turned round to back off the lid");
                }
            });
            h.succeedWhen(() -> {
                h.assertTrue(MotionTestAccess.dashStage(zombie) == DashBeats.Stage.NONE && !zombie.hasEffect(effectOf(type)),
                        "the dash is not over");
                h.assertTrue(zombie.getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 10.0, "it did not drop out of the hatch in the sky");
                // containsAll checks that these stages appeared, in any order and without ruling
                // out others.
                h.assertTrue(log.order.containsAll(List.of(DashBeats.Stage.REV, DashBeats.Stage.DASH, DashBeats.Stage.SKID,
                        DashBeats.Stage.REACH, DashBeats.Stage.FLING, DashBeats.Stage.DIVE)), "stages " + log.order);
                leaveNothing(zombie, door);
            });
        });

        // while the target looks round, the door opens for someone else coming close and shuts
        // again when they go; only the target's own fling opens it for the target
        FwipGameTests.test("dart/wrong_door_dart_dash_others_open", h -> {
            doorWall(h);
            // The zombie stands two blocks from the wall, close but still the door's own target.
            Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 10, true);
            face(zombie, 180.0f);
            WrongDoorEntity door = wrongDoorDart().open(zombie, null, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel()));
            h.assertTrue(door != null, "no door");

            Pig[] pig = new Pig[1];
            h.startSequence()
                    // during the look round, bring a pig close
                    .thenExecuteAfter(20, () -> {
                        h.assertTrue(MotionTestAccess.dashStage(zombie) == DashBeats.Stage.SEARCH,
                                "not looking round: " + MotionTestAccess.dashStage(zombie));
                        h.assertTrue(!door.isOpen(), "the door opened for its own target before its hand reached it");
                        // The pig at (9, 11) is one block from the wall and must open the door for
                        // itself.
                        pig[0] = DartTestKit.mob(h, EntityTypes.PIG, 9, 11, false);
                    })
                    .thenWaitUntil(() -> h.assertTrue(door.isOpen(), "the door did not open for someone else coming close"))
                    // the pig goes: the door shuts again
                    .thenExecute(() -> pig[0].discard())
                    .thenWaitUntil(() -> h.assertTrue(!door.isOpen(), "the door stayed open with only its target near"))
                    // then the target's own hand flings it open and it goes through
                    .thenWaitUntil(() -> h.assertTrue(MotionTestAccess.dashStage(zombie) == DashBeats.Stage.FLING
                            && door.isOpen() && door.flingAt() != 0, "its hand did not fling it open"))
                    .thenWaitUntil(() -> h.assertTrue(MotionTestAccess.dashStage(zombie) == DashBeats.Stage.NONE
                                    && zombie.getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 10.0,
                            "it did not go through"))
                    .thenExecute(() -> leaveNothing(zombie, door))
                    .thenSucceed();
        });
    }

    /** The longest a player's takeover could last, plus a margin. */
    private static int playerTakeover(ServerPlayer player) {
        // Upper bound on a player's takeover: the effect's duration is expected to match it within
        // a tick.
        WrongDoorDart t = wrongDoorDart();
        // The run limit scaled for this player by DartHit.scaledDuration; the test label reads it
        // as halved.
        int run = DartHit.scaledDuration(player, t.runTimeout.i());
        // the stages before the dash, the run, the skid to the dive, the dive, then the longer of the burst and the hang
        return 3 + DashBeats.beforeDash(false) + run + DashBeats.skidToDive(false) + t.diveTime.i()
                + Math.max(DashBeats.burst(), DashBeats.hang()) + 4;
    }

    /** A real player facing north, hit by the dart and taken over. */
    private static ServerPlayer takenPlayer(GameTestHelper h, DartType type, double x, double z) {
        // Facing yaw 180, away from the door wall, as in the mob dash test.
        ServerPlayer player = DartTestKit.realPlayer(h, x, z);
        face(player, 180.0f);
        DartTestKit.hit(h, type, player);
        // A hit on a player must take it over and paint its entrance.
        h.assertTrue(MotionTestAccess.takenOver(player) && WrongDoorDart.entranceOf(player) != null,
                "a player hit by the dart is not taken over (6.6.3)");
        return player;
    }

    /** The player is given back exactly once, with the effect, the boost and the visuals gone. */
    private static void assertGivenBack(GameTestHelper h, DartType type, ServerPlayer player, int releasesBefore) {
        h.assertTrue(!MotionTestAccess.takenOver(player), "the player was not given back its controls");
        // dashReleases counts messages telling the client to give control back; exactly one more
        // than before is expected.
        h.assertTrue(MotionTestAccess.dashReleases(player) == releasesBefore + 1,
                "its client was told to give the controls back " + (MotionTestAccess.dashReleases(player) - releasesBefore) + " times");
        h.assertTrue(!player.hasEffect(effectOf(type)), "Wrong Way stayed on the player");
        h.assertTrue(MotionTestAccess.dashBoost(player) == 0, "the dash boost stayed on the player");
        h.assertTrue(DartDataManager.visual(player, "fwip:door_dash") == 0,
                "the dash visuals stayed");
    }

    /**
     * Registers the player takeover tests: a full run, a client that never runs it, early endings,
     * and locked hands.
     */
    private static void doorDashPlayers(DartType type) {
        // the whole takeover of a player: the dash, the skid to its stop, the fling, through the
        // door, then the controls given back
        FwipGameTests.test("dart/wrong_door_dart_player", h -> {
            doorWall(h);
            ServerPlayer player = DartTestKit.realPlayer(h, 7.5, 7.5);
            face(player, 180.0f);
            int before = MotionTestAccess.dashReleases(player);
            DartTestKit.hit(h, type, player);
            WrongDoorEntity door = WrongDoorDart.entranceOf(player);
            h.assertTrue(door != null && MotionTestAccess.takenOver(player),
                    "a player hit by the dart is not taken over (6.6.3)");
            // The effect duration equals playerTakeover within a tick, so the effect lasts exactly
            // as long as the longest takeover.
            DartTestKit.assertNear(h, remainingTicks(player, effectOf(type)), playerTakeover(player), 1.0,
                    "the takeover's longest length (the run's limit halved for a player)");
            // move the exit up into the air
            h.assertTrue(MotionTestAccess.replan(h.getLevel(), door, DoorPlaces.Place.AIR,
                    FwipRandom.get(h.getLevel())), "no air exit here");

            final double[] boost = new double[1];
            final double ground = h.absoluteVec(new Vec3(0, 1, 0)).y;
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(MotionTestAccess.dashStage(player) == DashBeats.Stage.DASH,
                            "it never dashed"))
                    .thenExecute(() -> {
                        // read the boost while it dashes, then put the player on its stop
                        boost[0] = MotionTestAccess.dashBoost(player);
                        Vec3 stand = MotionTestAccess.dashStand(player);
                        player.snapTo(stand.x, stand.y, stand.z, player.getYRot(), 0);
                    })
                    .thenWaitUntil(() -> h.assertTrue(MotionTestAccess.dashStage(player) == DashBeats.Stage.SKID,
                            "reaching its stop did not start the skid"))
                    .thenExecute(() -> h.assertTrue(boost[0] > 0 && MotionTestAccess.dashBoost(player) == 0,
                            "the dash boost: " + boost[0] + " while it ran, " + MotionTestAccess.dashBoost(player) + " after"))
                    .thenWaitUntil(() -> h.assertTrue(MotionTestAccess.dashStage(player) == DashBeats.Stage.REACH, "no reach"))
                    .thenExecute(() -> h.assertTrue(!door.isOpen(), "the door opened before the player's hand flung it"))
                    .thenWaitUntil(() -> h.assertTrue(MotionTestAccess.dashStage(player) == DashBeats.Stage.DIVE && door.isOpen(),
                            "the hand did not fling it open"))
                    .thenExecute(() -> {
                        // just in front of the door, facing and moving into it
                        DoorFrame frame = door.frame();
                        Vec3 at = frame.bottom().add(frame.normal().scale(0.32));
                        float yaw = (float) (Math.atan2(frame.normal().x, -frame.normal().z) * 180.0 / Math.PI);
                        player.snapTo(at.x, at.y, at.z, yaw, 0.0f);
                        player.setKnownMovement(frame.normal().scale(-0.2));
                    })
                    .thenWaitUntil(() -> h.assertTrue(player.getY() > ground + 10.0, "the player did not go through"))
                    .thenWaitUntil(() -> h.assertTrue(!MotionTestAccess.takenOver(player), "the player was never given back"))
                    .thenExecute(() -> {
                        assertGivenBack(h, type, player, before);
                        DartTestKit.leave(h, player);
                        // Doors are discarded here instead of through leaveNothing, which would
                        // discard the player entity rather than disconnect it.
                        if (door.partner() != null) {
                            door.partner().discard();
                        }
                        door.discard();
                    })
                    .thenSucceed();
        });

        // a player whose client never runs the dash is let go, and the unused door peels off
        FwipGameTests.test("dart/wrong_door_dart_player_gives_up", h -> {
            doorWall(h);
            ServerPlayer[] player = new ServerPlayer[1];
            int[] before = new int[1];
            WrongDoorEntity[] door = new WrongDoorEntity[1];
            h.startSequence()
                    .thenExecute(() -> {
                        // The player is made inside the sequence, so all waits are timed from that
                        // step.
                        player[0] = DartTestKit.realPlayer(h, 7.5, 4.5);
                        before[0] = MotionTestAccess.dashReleases(player[0]);
                        face(player[0], 180.0f);
                        DartTestKit.hit(h, type, player[0]);
                        door[0] = WrongDoorDart.entranceOf(player[0]);
                        h.assertTrue(door[0] != null && MotionTestAccess.takenOver(player[0]), "not taken over");
                    })
                    .thenWaitUntil(() -> h.assertTrue(!MotionTestAccess.takenOver(player[0]),
                            "a player whose client never ran it was not let go"))
                    .thenExecute(() -> {
                        assertGivenBack(h, type, player[0], before[0]);
                        // The door must be removed, have no link, or have a closed link.
                        h.assertTrue(door[0].isRemoved() || MotionTestAccess.link(door[0]) == null
                                || MotionTestAccess.link(door[0]).closed(), "the unused door did not peel off");
                        DartTestKit.leave(h, player[0]);
                    })
                    .thenSucceed();
        });

        // the player is given back whatever ends the takeover early
        FwipGameTests.test("dart/wrong_door_dart_player_dies", h -> releaseAfter(h, type,
                (p, door) -> p.kill(h.getLevel()), true));
        FwipGameTests.test("dart/wrong_door_dart_player_milk", h -> releaseAfter(h, type,
                (p, door) -> p.removeAllEffects(), true));
        FwipGameTests.test("dart/wrong_door_dart_player_other_level", h -> releaseAfter(h, type, (p, door) -> {
            ServerLevel nether = h.getLevel().getServer().getLevel(Level.NETHER);
            h.assertTrue(nether != null, "no Nether");
            // Moves the player to the Nether at (0.5, 128, 0.5) with no post-teleport action.
            p.teleport(new TeleportTransition(nether, new Vec3(0.5, 128, 0.5), Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
        }, true));
        // a disconnected player's client can't be told, so only the server side is checked
        FwipGameTests.test("dart/wrong_door_dart_player_leaves", h -> releaseAfter(h, type,
                (p, door) -> DartTestKit.leave(h, p), false));
        FwipGameTests.test("dart/wrong_door_dart_player_door_gone", h -> releaseAfter(h, type, (p, door) -> {
            // knock out the wall blocks behind the door
            BlockPos behind = BlockPos.containing(door.frame().bottom().add(0, 0.5, 0)
                    .subtract(door.frame().normal().scale(0.5)));
            h.getLevel().setBlockAndUpdate(behind, Blocks.AIR.defaultBlockState());
            h.getLevel().setBlockAndUpdate(behind.above(), Blocks.AIR.defaultBlockState());
        }, true));

        // a taken-over player can neither use items nor attack
        FwipGameTests.test("dart/wrong_door_dart_player_hands", h -> {
            doorWall(h);
            ServerPlayer player = takenPlayer(h, type, 7.5, 4.5);
            Pig never = DartTestKit.mob(h, EntityTypes.PIG, 7, 3, false);
            try {
                // a snowball in hand is not thrown
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SNOWBALL, 4));
                // Using a snowball in the main hand must not consume the action, and the stack
                // must stay at 4.
                InteractionResult used = player.gameMode.useItem(player, h.getLevel(), player.getMainHandItem(),
                        InteractionHand.MAIN_HAND);
                h.assertTrue(!used.consumesAction() && player.getMainHandItem().getCount() == 4,
                        "a taken-over player threw a snowball: " + used);

                // and an attack does no harm
                float hp = never.getHealth();
                // The pig's health must be exactly unchanged after the attack.
                player.attack(never);
                h.assertTrue(never.getHealth() == hp, "a taken-over player hurt a pig");
            } finally {
                // clearing the effect gives the player back
                behaviorOf(type).clearEffect(player);
                never.discard();
                DartTestKit.leave(h, player);
            }
            h.assertTrue(!MotionTestAccess.takenOver(player), "clearing the effect did not give the player back");
            h.succeed();
        });
    }

    /**
     * Takes a player over, applies the given event during the look round, and checks the player is
     * given back and the unused door peels off.
     *
     * @param released whether the player's client must have been told to give the controls back
     */
    private static void releaseAfter(GameTestHelper h, DartType type, BiConsumer<ServerPlayer, WrongDoorEntity> loss, boolean released) {
        doorWall(h);
        ServerPlayer player = takenPlayer(h, type, 7.5, 4.5);
        WrongDoorEntity door = WrongDoorDart.entranceOf(player);
        int before = MotionTestAccess.dashReleases(player);
        // Twenty ticks after the takeover the player must be in SEARCH; then the loss event is
        // applied.
        h.startSequence()
                .thenExecuteAfter(20, () -> {
                    h.assertTrue(MotionTestAccess.dashStage(player) == DashBeats.Stage.SEARCH,
                            "not looking round: " + MotionTestAccess.dashStage(player));
                    loss.accept(player, door);
                })
                .thenWaitUntil(() -> h.assertTrue(!MotionTestAccess.takenOver(player), "the player was not given back"))
                .thenExecute(() -> {
                    // Only when the client can still be reached is exactly one release message
                    // expected.
                    if (released) {
                        h.assertTrue(MotionTestAccess.dashReleases(player) == before + 1,
                                "its client was not told to give the controls back");
                    }
                    h.assertTrue(MotionTestAccess.dashBoost(player) == 0, "the dash boost stayed");
                    // A dead player is exempt from the effect check, since the dies variant kills
                    // it.
                    h.assertTrue(!player.isAlive() || !player.hasEffect(effectOf(type)), "Wrong Way stayed");
                })
                .thenWaitUntil(() -> h.assertTrue(door.isRemoved(), "the unused door did not peel off"))
                .thenExecute(() -> {
                    // The leaves variant has already disconnected the player, so leave() runs only
                    // when it is still connected.
                    if (!player.hasDisconnected()) {
                        DartTestKit.leave(h, player);
                    }
                })
                .thenSucceed();
    }

    // ===== Camera Dart =====

    private static CameraDart cameraDart() {
        // Shorthand for CameraDart.get(); maxPhotos and walkTime are the config values the tests
        // use.
        return CameraDart.get();
    }

    private static @Nullable PhotographEntity photoAt(GameTestHelper h, double x, double z) {
        // Nearest photograph within 4 blocks of a relative spot at floor height.
        return CameraDart.photoNear(h.getLevel(), h.absoluteVec(new Vec3(x, 1.0, z)), 4.0);
    }

    private static List<Pig> pigs(GameTestHelper h) {
        // Live pigs in a box from the structure origin out 16 blocks in x and z and 8 up, where
        // the tests put their pigs.
        return h.getLevel().getEntitiesOfClass(Pig.class,
                new AABB(h.absolutePos(BlockPos.ZERO)).expandTowards(16.0, 8.0, 16.0), LivingEntity::isAlive);
    }

    /**
     * Registers the Camera tests: taking the photo, fading, turning, picking up and hanging,
     * wandering, limits, breaking and saving.
     */
    private static void camera() {
        DartType type = DartTypes.CAMERA;

        FwipGameTests.test("dart/camera_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Player shooter = DartTestKit.player(h, GameType.SURVIVAL);
            // the shooter stands to the north, so the photo should face north
            shooter.setPos(h.absoluteVec(new Vec3(8.5, 1.0, 2.5)));
            DartTestKit.hit(h, type, pig, shooter, false);

            // Photographed, the pig is removed from the world and lives on as a prisoner inside
            // the photo.
            h.assertTrue(pig.isRemoved(), "the pig is still out in the world");
            PhotographEntity photo = photoAt(h, 8.5, 8.5);
            h.assertTrue(photo != null, "no photograph");
            h.assertTrue(photo.prisoners().size() == 1
                            && photo.prisoners().get(0).mob().type() == EntityTypes.PIG,
                    "the pig is not in the photo");
            h.assertTrue(photo.facing() == Direction.NORTH, "the photo does not face the shooter: " + photo.facing());
            // The photo is 2 blocks on a side.
            DartTestKit.assertNear(h, photo.size(), 2.0, 1.0E-6, "a 2 x 2 photograph");
            // caught for 60 seconds
            DartTestKit.assertNear(h, photo.releaseAt() - h.getLevel().getGameTime(), 1200, 1.0, "caught for 1200");
            h.assertTrue(PhotoVault.get(h.getLevel()).entry(photo.photoId()) != null, "the photo is not on record");
            // Tearing releases the prisoner and removes the photo, leaving nothing behind.
            MotionTestAccess.tear(h.getLevel(), photo);
            h.succeed();
        });

        FwipGameTests.test("dart/camera_dart_time_up", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // Applied directly with no shooter and a 10-tick duration, so the photo times out
            // quickly.
            behaviorOf(type).applyEffect(pig, null, 10, 1);
            PhotographEntity photo = photoAt(h, 8.5, 8.5);
            h.assertTrue(photo != null, "no photograph");

            h.succeedWhen(() -> {
                h.assertTrue(photo.isRemoved(), "the photo did not fade");
                h.assertTrue(pigs(h).size() == 1, "the pig did not come out");
            });
        });

        FwipGameTests.test("dart/camera_dart_upside_down", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // A 300-tick duration, long enough for the turns and tear to happen first.
            behaviorOf(type).applyEffect(pig, null, 300, 1);
            PhotographEntity photo = photoAt(h, 8.5, 8.5);
            // two quarter turns: upside down
            MotionTestAccess.turn(h.getLevel(), photo);
            MotionTestAccess.turn(h.getLevel(), photo);
            h.assertTrue(photo.rotation() == 2, "two quarter turns are not upside down");
            MotionTestAccess.tear(h.getLevel(), photo);

            List<Pig> out = pigs(h);
            h.assertTrue(out.size() == 1, "the pig did not come out");
            Pig back = out.get(0);
            // Coming out of an upside-down photo gives a 200-tick turned effect, drawn with visual
            // value 2.
            h.assertTrue(remainingTicks(back, effectOf(type)) == 200,
                    "not turned around for 200: " + remainingTicks(back, effectOf(type)));
            // drawn upside down
            h.assertTrue(DartDataManager.visual(back, "fwip:camera_turned") == 2,
                    "not drawn upside down");
            // the same pig came back
            h.assertTrue(back.getUUID().equals(pig.getUUID()), "a different pig came back");
            h.succeed();
        });

        // a quarter turn draws the pig on its side
        FwipGameTests.test("dart/camera_dart_quarter_turn", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            behaviorOf(type).applyEffect(pig, null, 300, 1);
            PhotographEntity photo = photoAt(h, 8.5, 8.5);
            MotionTestAccess.turn(h.getLevel(), photo);
            MotionTestAccess.tear(h.getLevel(), photo);
            Pig back = pigs(h).get(0);
            // One quarter turn gives visual value 1.
            h.assertTrue(DartDataManager.visual(back, "fwip:camera_turned") == 1,
                    "not drawn on its side");
            h.succeed();
        });

        // picked up, the prisoner waits in the vault; hung on a wall, it steps back into the frame
        FwipGameTests.test("dart/camera_dart_pick_up_and_hang", h -> {
            // A wall at z=13 to hang the photo on.
            wall(h, 2, 12, 1, 5, 13, 13);
            ServerPlayer player = DartTestKit.realPlayer(h, 7.5, 10.5);
            try {
                Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 6, false);
                behaviorOf(type).applyEffect(pig, player, 300, 1);
                PhotographEntity photo = photoAt(h, 7.5, 6.5);

                // sneak-clicking picks it up
                player.setShiftKeyDown(true);
                photo.interact(player, InteractionHand.MAIN_HAND, photo.center());
                player.setShiftKeyDown(false);
                h.assertTrue(photo.isRemoved(), "the photo is still floating");
                ItemStack stack = ItemStack.EMPTY;
                // Scans every slot; if more than one holds a photograph, the last one wins.
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    if (player.getInventory().getItem(i).is(AbsurdMotion.PHOTOGRAPH_ITEM.get())) {
                        stack = player.getInventory().getItem(i);
                    }
                }
                h.assertTrue(!stack.isEmpty() && PhotographItem.data(stack) != null, "no Photograph item");
                PhotoVault.Entry entry = PhotoVault.get(h.getLevel()).entry(PhotographItem.data(stack).photo());
                // While carried, the vault entry is marked as an item and holds the one prisoner.
                h.assertTrue(entry != null && entry.item() && entry.prisoners().size() == 1,
                        "the prisoner is not waiting in the vault");

                // hung on the wall: the prisoner steps back into the frame
                Vec3 click = h.absoluteVec(new Vec3(7.5, 2.4, 13));
                h.assertTrue(MotionTestAccess.usePhoto(h.getLevel(), stack, player, click, Direction.NORTH),
                        "could not hang it");
                PhotographEntity hung = CameraDart.photoNear(h.getLevel(), click, 3.0);
                h.assertTrue(hung != null && hung.hung() && hung.facing() == Direction.NORTH,
                        "not hung on the wall");
                h.assertTrue(hung.prisoners().size() == 1, "the pig did not come back into the hung photo");
                // Hung again, the vault entry no longer reads as an item.
                h.assertTrue(!PhotoVault.get(h.getLevel()).entry(hung.photoId()).item(), "the vault still thinks it's an item");
                MotionTestAccess.tear(h.getLevel(), hung);
            } finally {
                DartTestKit.leave(h, player);
            }
            h.succeed();
        });

        // a carried photo fades and its prisoner steps out beside the holder
        FwipGameTests.test("dart/camera_dart_item_time_up", h -> {
            ServerPlayer holder = DartTestKit.realPlayer(h, 8.5, 12.5);
            try {
                Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 6, false);
                // A 20-tick duration with the holder as shooter, so the carried photo fades
                // quickly.
                behaviorOf(type).applyEffect(pig, holder, 20, 1);
                PhotographEntity photo = photoAt(h, 8.5, 6.5);
                // Turns the floating photo into an item stack, as picking it up at the holder's
                // position would.
                ItemStack stack = MotionTestAccess.pickUp(h.getLevel(), photo, holder.position());
                holder.getInventory().add(stack);
                // The test ticks the holder's inventory itself, so the carried item's timer runs.
                // The isRemoved guard stops this once the holder has left.
                h.onEachTick(() -> {
                    if (!holder.isRemoved()) {
                        holder.getInventory().tick();
                    }
                });

                h.succeedWhen(() -> {
                    boolean carried = false;
                    for (int i = 0; i < holder.getInventory().getContainerSize(); i++) {
                        if (holder.getInventory().getItem(i).is(AbsurdMotion.PHOTOGRAPH_ITEM.get())) {
                            carried = true;
                        }
                    }
                    h.assertTrue(!carried, "the carried photo did not fade");
                    List<Pig> out = pigs(h);
                    // The pig comes out within 3 blocks of the holder.
                    h.assertTrue(out.size() == 1 && out.get(0).distanceTo(holder) < 3.0f,
                            "the pig did not step out beside the holder");
                    DartTestKit.leave(h, holder);
                });
            } catch (RuntimeException ex) {
                DartTestKit.leave(h, holder);
                throw ex;
            }
        });

        // two photos hung side by side are neighbours, and a prisoner wanders into the other one
        FwipGameTests.test("dart/camera_dart_wander", h -> {
            // a wall to hang the photos on
            wall(h, 1, 13, 1, 5, 13, 13);
            Pig one = DartTestKit.mob(h, EntityTypes.PIG, 5, 6, false);
            Pig two = DartTestKit.mob(h, EntityTypes.PIG, 10, 6, false);
            // Both photos get a 380-tick duration, long enough to cover the wander wait.
            behaviorOf(type).applyEffect(one, null, 380, 1);
            behaviorOf(type).applyEffect(two, null, 380, 1);
            PhotographEntity pa = photoAt(h, 5.5, 6.5);
            PhotographEntity pb = photoAt(h, 10.5, 6.5);
            ItemStack sa = MotionTestAccess.pickUp(h.getLevel(), pa, pa.position());
            ItemStack sb = MotionTestAccess.pickUp(h.getLevel(), pb, pb.position());
            // side by side
            Vec3 spotA = h.absoluteVec(new Vec3(6, 2, 13));
            Vec3 spotB = h.absoluteVec(new Vec3(4, 2, 13));
            h.assertTrue(MotionTestAccess.usePhoto(h.getLevel(), sa, null, spotA, Direction.NORTH), "could not hang the first photo");
            h.assertTrue(MotionTestAccess.usePhoto(h.getLevel(), sb, null, spotB, Direction.NORTH), "could not hang the second photo");
            PhotographEntity ha = CameraDart.photoNear(h.getLevel(), spotA, 1.2);
            PhotographEntity hb = CameraDart.photoNear(h.getLevel(), spotB, 1.2);
            h.assertTrue(ha != null && hb != null && ha != hb, "the two photos are not hung");
            // Either side counts: the neighbour may be found at offset 1 or -1.
            h.assertTrue(
                    MotionTestAccess.neighbour(h.getLevel(), ha, 1) == hb
                            || MotionTestAccess.neighbour(h.getLevel(), ha, -1) == hb,
                    "photos hung side by side are not neighbours");

            // start a wander now and give it time for two walks
            MotionTestAccess.wanderNow(ha);
            // Waits two walkTimes plus 30 ticks, room for two walks.
            h.runAfterDelay(cameraDart().walkTime.i() * 2 + 30, () -> {
                // One photo holding two prisoners shows that a pig walked into its neighbour.
                h.assertTrue(hb.prisoners().size() == 2 || ha.prisoners().size() == 2,
                        "nobody wandered into the next photo: " + ha.prisoners().size() + " / " + hb.prisoners().size());
                MotionTestAccess.tear(h.getLevel(), ha);
                MotionTestAccess.tear(h.getLevel(), hb);
                h.succeed();
            });
        });

        // a photo turned on its side must not let a prisoner walk through its edge
        FwipGameTests.test("dart/camera_dart_wander_sideways", h -> {
            wall(h, 1, 13, 1, 5, 13, 13);
            Pig one = DartTestKit.mob(h, EntityTypes.PIG, 5, 6, false);
            Pig two = DartTestKit.mob(h, EntityTypes.PIG, 10, 6, false);
            behaviorOf(type).applyEffect(one, null, 380, 1);
            behaviorOf(type).applyEffect(two, null, 380, 1);
            PhotographEntity pa = photoAt(h, 5.5, 6.5);
            PhotographEntity pb = photoAt(h, 10.5, 6.5);
            ItemStack sa = MotionTestAccess.pickUp(h.getLevel(), pa, pa.position());
            ItemStack sb = MotionTestAccess.pickUp(h.getLevel(), pb, pb.position());
            Vec3 spotA = h.absoluteVec(new Vec3(6, 2, 13));
            Vec3 spotB = h.absoluteVec(new Vec3(4, 2, 13));
            h.assertTrue(MotionTestAccess.usePhoto(h.getLevel(), sa, null, spotA, Direction.NORTH), "could not hang the first photo");
            h.assertTrue(MotionTestAccess.usePhoto(h.getLevel(), sb, null, spotB, Direction.NORTH), "could not hang the second photo");
            PhotographEntity ha = CameraDart.photoNear(h.getLevel(), spotA, 1.2);
            PhotographEntity hb = CameraDart.photoNear(h.getLevel(), spotB, 1.2);
            h.assertTrue(ha != null && hb != null && ha != hb, "the two photos are not hung");

            // one turned on its side, then both made to wander: each prisoner stays put
            MotionTestAccess.turn(h.getLevel(), ha);
            MotionTestAccess.wanderNow(ha);
            MotionTestAccess.wanderNow(hb);
            h.runAfterDelay(cameraDart().walkTime.i() * 2 + 30, () -> {
                // Each photo keeps its single prisoner, so no one crossed the turned photo's edge.
                h.assertTrue(ha.prisoners().size() == 1 && hb.prisoners().size() == 1,
                        "a prisoner walked through a sideways photo's edge: " + ha.prisoners().size() + " / " + hb.prisoners().size());
                MotionTestAccess.tear(h.getLevel(), ha);
                MotionTestAccess.tear(h.getLevel(), hb);
                h.succeed();
            });
        });

        // past the maximum, the oldest photograph releases its prisoner
        FwipGameTests.test("dart/camera_dart_max_photos", h -> {
            Player shooter = DartTestKit.player(h, GameType.SURVIVAL);
            withConfig(cameraDart().maxPhotos, 2, () -> {
                Pig first = DartTestKit.mob(h, EntityTypes.PIG, 2, 2, false);
                // Three photos by the same shooter with the cap at 2; the first is the oldest.
                behaviorOf(type).applyEffect(first, shooter, 300, 1);
                behaviorOf(type).applyEffect(DartTestKit.mob(h, EntityTypes.PIG, 8, 2, false), shooter, 300, 1);
                behaviorOf(type).applyEffect(DartTestKit.mob(h, EntityTypes.PIG, 13, 2, false), shooter, 300, 1);

                // Counting in the vault, the shooter owns 2 photos.
                h.assertTrue(PhotoVault.get(h.getLevel()).ownedBy(shooter.getUUID()).size() == 2,
                        "more photos than the maximum");
                // The one live pig in the area is the first one, let go when the third photo went
                // over the cap.
                h.assertTrue(pigs(h).size() == 1 && pigs(h).get(0).getUUID().equals(first.getUUID()),
                        "the oldest photo's pig was not let go");
            });
            // Tears every photo left in the area so no prisoner stays captured after the test.
            for (PhotographEntity photo : h.getLevel().getEntitiesOfClass(PhotographEntity.class,
                    new AABB(h.absolutePos(BlockPos.ZERO)).expandTowards(16.0, 8.0, 16.0))) {
                MotionTestAccess.tear(h.getLevel(), photo);
            }
            h.succeed();
        });

        FwipGameTests.test("dart/camera_dart_killed_releases", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            behaviorOf(type).applyEffect(pig, null, 300, 1);
            PhotographEntity photo = photoAt(h, 8.5, 8.5);
            // Killing the photo entity releases its pig instead of losing it.
            photo.kill(h.getLevel());
            h.succeedWhen(() -> h.assertTrue(pigs(h).size() == 1, "the pig was lost with its photo"));
        });

        // break the wall a hung photo is on: it drops as a Photograph item, with the pig waiting in the vault
        FwipGameTests.test("dart/camera_dart_wall_broken", h -> {
            wall(h, 2, 12, 1, 5, 13, 13);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 6, false);
            behaviorOf(type).applyEffect(pig, null, 300, 1);
            PhotographEntity photo = photoAt(h, 7.5, 6.5);
            ItemStack stack = MotionTestAccess.pickUp(h.getLevel(), photo, photo.position());
            Vec3 click = h.absoluteVec(new Vec3(7.5, 2.4, 13));
            h.assertTrue(MotionTestAccess.usePhoto(h.getLevel(), stack, null, click, Direction.NORTH), "could not hang it");
            PhotographEntity hung = CameraDart.photoNear(h.getLevel(), click, 3.0);

            // clear the whole wall
            for (int x = 2; x <= 12; x++) {
                for (int y = 1; y <= 5; y++) {
                    h.setBlock(new BlockPos(x, y, 13), Blocks.AIR);
                }
            }
            h.succeedWhen(() -> {
                h.assertTrue(hung.isRemoved(), "the photo still hangs on nothing");
                // The photo drops as one item entity, within 3 blocks of where it hung.
                List<ItemEntity> items = h.getLevel().getEntitiesOfClass(
                        ItemEntity.class, new AABB(click, click).inflate(3.0),
                        i -> i.getItem().is(AbsurdMotion.PHOTOGRAPH_ITEM.get()));
                h.assertTrue(items.size() == 1, "it did not fall off as a Photograph");
                PhotoVault.Entry entry = PhotoVault.get(h.getLevel())
                        .entry(PhotographItem.data(items.get(0).getItem()).photo());
                h.assertTrue(entry != null && entry.item() && entry.prisoners().size() == 1,
                        "the pig is not waiting in the vault");
                items.get(0).discard();
                // The item is discarded and its vault entry forgotten, so no record is left after
                // the test.
                MotionTestAccess.forget(h.getLevel(), entry.photo());
            });
        });

        // the prisoner and the photo's record are saved with the photo
        FwipGameTests.test("dart/camera_dart_save_reload", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            behaviorOf(type).applyEffect(pig, null, 300, 1);
            PhotographEntity photo = photoAt(h, 8.5, 8.5);

            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, h.getLevel().registryAccess());
            photo.saveWithoutId(out);
            // A fresh photograph entity, loaded from the saved data and never added to the level.
            PhotographEntity loaded = AbsurdMotion.PHOTOGRAPH.get()
                    .create(h.getLevel(), EntitySpawnReason.LOAD);
            loaded.load(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(), out.buildResult()));

            h.assertTrue(loaded.prisoners().size() == 1
                    && loaded.prisoners().get(0).mob().type() == EntityTypes.PIG, "the prisoner was not saved");
            // The loaded copy keeps the photo id and release time of the original.
            h.assertTrue(loaded.photoId().equals(photo.photoId()) && loaded.releaseAt() == photo.releaseAt(),
                    "the photo's record was not saved");
            MotionTestAccess.handled(loaded);

            // The original is torn so its pig comes out and nothing lingers.
            MotionTestAccess.tear(h.getLevel(), photo);
            h.succeed();
        });

        // the barbed hit's damage lands before the picture, and the pig comes out with the barbed dart in it
        FwipGameTests.test("dart/camera_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, type, pig, null, true);
            PhotographEntity photo = photoAt(h, 8.5, 8.5);
            h.assertTrue(photo != null, "no photograph");
            MotionTestAccess.tear(h.getLevel(), photo);
            Pig back = pigs(h).get(0);
            // 10 - 2.5 = 7.5: the same barbed loss as the shared gate, taken before the pig went
            // into the picture.
            DartTestKit.assertNear(h, back.getHealth(), 7.5, 0.01, "barbed damage (+0.5) before the picture");
            h.assertTrue(
                    !StuckDarts.list(back).isEmpty() && StuckDarts.list(back).get(0).barbed(), "the barbed dart did not come out in the pig");
            h.succeed();
        });

        // There is no barbed gate for this type: the camera_dart_barbed test above covers it,
        // since the gate's pig leaves the world.
        FwipGameTests.test("dart/camera_dart_block", sticks(type));
        FwipGameTests.test("dart/camera_dart_boss_immune", bossImmune(type));
        FwipGameTests.test("dart/camera_dart_player_immune", playerImmune(type));
    }
}
