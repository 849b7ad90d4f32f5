/*
 * Registers the World-Seam Dart's game tests through FwipGameTests.test, each a lambda run against
 * a GameTestHelper in its own test area. The helpers build a stone wall in local coordinates and
 * hand DartBlockHit payloads straight to WorldSeamDart.onHitBlock, so no dart ever flies. A test
 * then finds the one live WorldSeamEntity near its bounds and drives it through its phases with
 * pull, forceDestination, finishStitching and the age setters. Most tests wait for the OPEN phase
 * in a sequence, then check blocks, the far-side destination, the portal link or the
 * WorldChangeLedger before closing or tidying what they made. Config values are changed only
 * inside withConfig, which puts the old value back, and FwipRandom is seeded only around the
 * weighting checks.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamDestinations;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamGeometry;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamRiftEntity;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamSkinBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamDart;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamEntity;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.portal.FwipPortal;
import com.milelor.fwip.portal.PortalFrame;
import com.milelor.fwip.portal.PortalLink;
import com.milelor.fwip.portal.Portals;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Behaviour tests for the World-Seam Dart: placing a stop, drawing the
 * zipper between two hit points, cutting and restoring the wall, pulling it
 * open onto a destination, travel, closing, the lifecycle, config switches,
 * protection and what it does to creatures.
 */
public final class WorldSeamTests {
    /** Ticks to wait for a 20-tick zip or unstitch to finish, with a margin. */
    private static final int RUN = 22;

    /**
     * No instances: every member is static and is reached through register.
     */
    private WorldSeamTests() { }

    /**
     * Short accessor for the WorldSeamDart singleton whose onHitBlock the hit helpers call
     * directly.
     */
    private static WorldSeamDart wd() {
        return WorldSeamDart.get();
    }

    /**
     * Fills a wall from local x 3 to 12 and y 1 to 6, starting at z 8 and running depth blocks
     * toward +z. With depth 1 only z 8 is filled; with depth 2, z 9 as well. The wall's front is
     * its north face at z 8, which hitNorth strikes.
     */
    private static void wall(GameTestHelper h, int depth, Block block) {
        for (int x = 3; x <= 12; x++)
            for (int y = 1; y <= 6; y++)
                for (int z = 8; z < 8 + depth; z++)
                    h.setBlock(x, y, z, block);
    }

    /**
     * Strikes the wall's north face at local (x, y, 8). The struck block is (floor(x), floor(y),
     * 8), while the hit point keeps the fractions: hitNorth(6.3, 1.4) hits block (6,1,8) at
     * exactly (6.3, 1.4, 8.0), the point the stop tests expect with no snapping.
     */
    private static BlockOutcome hitNorth(GameTestHelper h, double x, double y, @Nullable Entity shooter,
                                         @Nullable DartEntity dart) {
        return hit(h, (int) Math.floor(x), (int) Math.floor(y), 8, Direction.NORTH,
            new Vec3(x, y, 8), shooter, dart);
    }

    /**
     * Strikes the top face of block (floor(x), y, floor(z)). The hit point sits at y + 1 because
     * block y's top face is one block up, so hitUp(4.3, 0, 4.6) lands at (4.3, 1.0, 4.6) on the
     * test floor. No dart entity is passed.
     */
    private static BlockOutcome hitUp(GameTestHelper h, double x, int y, double z, @Nullable Entity shooter) {
        return hit(h, (int) Math.floor(x), y, (int) Math.floor(z), Direction.UP,
            new Vec3(x, y + 1.0, z), shooter, null);
    }

    /**
     * Builds one DartBlockHit in absolute coordinates and returns the behaviour's answer: CONSUMED
     * when a stop or zipper was made, STICK when the dart just sticks. The block state is read
     * from the level at call time, so a test must place its blocks before calling this.
     */
    private static BlockOutcome hit(GameTestHelper h, int x, int y, int z, Direction face, Vec3 at,
                                    @Nullable Entity shooter, @Nullable DartEntity dart) {
        ServerLevel level = h.getLevel();
        // Local test coordinates become world ones here, because onHitBlock and the seam geometry
        // work only with absolute positions.
        BlockPos pos = h.absolutePos(new BlockPos(x, y, z));
        Vec3 absolute = h.absoluteVec(at);
        // The seventh argument is the unit vector opposite the hit face, so it points into the
        // struck block; for NORTH it is (0, 0, 1). The barbed flag follows the dart entity and is
        // false when none is given.
        DartBlockHit payload = new DartBlockHit(level, dart, pos, face,
            level.getBlockState(pos), absolute,
            Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()),
            shooter, DartTypes.WORLD_SEAM, dart != null && dart.isBarbed());
        // The result is returned unchanged, so tests can compare it with BlockOutcome values.
        return wd().onHitBlock(payload);
    }

    /**
     * Builds a World-Seam dart entity at local (8, 2, 4) carrying a real dart stack, barbed
     * through DartItem.barb when asked. It is never added to the level. It only rides along in a
     * hit payload, which lets the lifecycle tests count the dart items dropped later and check
     * that a barbed one stays barbed.
     */
    private static DartEntity dart(GameTestHelper h, boolean barbed) {
        ItemStack stack = new ItemStack(FwipItems.dart(DartTypes.WORLD_SEAM));
        if (barbed) stack = DartItem.barb(stack);
        Vec3 at = h.absoluteVec(new Vec3(8.0, 2.0, 4.0));
        return new DartEntity(h.getLevel(), at.x, at.y, at.z, stack);
    }

    /**
     * Every live WorldSeamEntity within four blocks of the test bounds. The isAlive filter drops
     * an entity that has just been removed, so a seam that has unstitched no longer counts.
     */
    private static List<WorldSeamEntity> seams(GameTestHelper h) {
        return h.getLevel().getEntitiesOfClass(WorldSeamEntity.class,
            h.getBounds().inflate(4.0), Entity::isAlive);
    }

    /**
     * Returns the seam only when exactly one exists. With none or with two or more it returns
     * null, so callers that need exactly one treat both cases alike.
     */
    private static @Nullable WorldSeamEntity seam(GameTestHelper h) {
        List<WorldSeamEntity> found = seams(h);
        return found.size() == 1 ? found.get(0) : null;
    }

    /**
     * Throws the framework's assertion exception with tick 0, which ends the running test as
     * failed. The helpers use it where they cannot go on without the thing they looked for.
     */
    private static void fail(String why) {
        throw new GameTestAssertException(Component.literal(why), 0);
    }

    /** Stop at (6.3,1.4), second dart at (5.8,3.9): a slanted zipper on the wall,
     *  stitched to its finish. */
    private static WorldSeamEntity wallZipper(GameTestHelper h, @Nullable DartEntity first,
                                              @Nullable DartEntity second) {
        // The first hit plants stop A.
        hitNorth(h, 6.3, 1.4, null, first);
        // From (6.3, 1.4) to (5.8, 3.9) is sqrt(0.25 + 6.25), about 2.55, on the same face, so
        // this hit draws the zipper.
        hitNorth(h, 5.8, 3.9, null, second);
        WorldSeamEntity zipper = seam(h);
        // fail throws, so nothing below runs without exactly one drawn zipper.
        if (zipper == null || !zipper.drawn()) fail("no zipper drawn on the wall");
        // Skipping the 20-tick stitch lets a test pull the tab at once instead of waiting for
        // CLOSED.
        finishStitch(zipper);
        return zipper;
    }

    /**
     * Like wallZipper, but on the top of the floor at height 1. (4.3, 4.6) to (7.1, 6.2) is
     * sqrt(7.84 + 2.56), about 3.22 apart, and the zipper faces up. No dart entities are passed,
     * so nothing drops from it later.
     */
    private static WorldSeamEntity floorZipper(GameTestHelper h) {
        hitUp(h, 4.3, 0, 4.6, null);
        hitUp(h, 7.1, 0, 6.2, null);
        WorldSeamEntity zipper = seam(h);
        if (zipper == null || !zipper.drawn()) fail("no zipper drawn on the floor");
        finishStitch(zipper);
        return zipper;
    }

    /**
     * Thin wrapper, so every test skips stitching the same way.
     */
    private static void finishStitch(WorldSeamEntity zipper) {
        zipper.finishStitching();
    }

    /**
     * Pins the next destination kind, plus, when one is given, a local spot turned absolute, then
     * pulls the tab. A successful pull leaves the zipper SEEKING while its destination is found.
     */
    private static void open(GameTestHelper h, WorldSeamEntity zipper, SeamDestinations.Kind kind,
                             @Nullable BlockPos spot) {
        zipper.forceDestination(kind, spot == null ? null : h.absolutePos(spot));
        // pull returns false when the zipper can't be pulled in its current phase, and the failure
        // message names that phase.
        if (!zipper.pull()) fail("the tab can't be pulled in phase " + zipper.phase());
    }

    private static void assertOpen(GameTestHelper h, WorldSeamEntity zipper) {
        // When the destination search has ended as failed, the message says so, so a run that
        // never opens shows why and not only a phase name. searching() is checked for null before
        // failed() is read.
        h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.OPEN,
            "open, got " + zipper.phase() + (zipper.searching() != null
            && zipper.searching().failed() ? " (the search failed)" : ""));
    }

    private static BlockState at(GameTestHelper h, int x, int y, int z) {
        return h.getBlockState(new BlockPos(x, y, z));
    }

    /**
     * Sums stack counts, not entities, of live item entities holding one item within two blocks of
     * the test bounds. A single stack of two darts counts as two.
     */
    private static int items(GameTestHelper h, Item item) {
        int total = 0;
        for (ItemEntity one : h.getLevel().getEntitiesOfClass(ItemEntity.class,
            h.getBounds().inflate(2.0), Entity::isAlive))
            if (one.getItem().is(item)) total += one.getItem().getCount();
        return total;
    }

    private static int dartItems(GameTestHelper h) {
        return items(h, FwipItems.dart(DartTypes.WORLD_SEAM));
    }

    /**
     * Counts ledger entries owned by "fwip:world_seam_dart" whose block centre lies within two
     * blocks of the test bounds. Entries of other owners or other test areas are ignored, so zero
     * means this test's cut left nothing behind.
     */
    private static int ours(GameTestHelper h) {
        int count = 0;
        for (WorldChangeLedger.Entry entry : WorldChangeLedger.entries(h.getLevel()))
            if ("fwip:world_seam_dart".equals(entry.owner())
                && h.getBounds().inflate(2.0).contains(Vec3.atCenterOf(entry.pos())))
                count++;
        return count;
    }

    /**
     * True when the whole front layer (x 3 to 12, y 1 to 6, at z 8) is still the given block. A
     * second layer at z 9 is not looked at.
     */
    private static boolean wallWhole(GameTestHelper h, Block block) {
        for (int x = 3; x <= 12; x++)
            for (int y = 1; y <= 6; y++)
                if (!at(h, x, y, 8).is(block)) return false;
        return true;
    }

    /** Solid where an entity would stand: inside some collision box. */
    private static boolean solid(GameTestHelper h, Vec3 local) {
        // Tests a point against real collision, not against the block type. A cell with an empty
        // collision shape reports false even though it holds a block.
        Vec3 point = h.absoluteVec(local);
        ServerLevel level = h.getLevel();
        BlockPos pos = BlockPos.containing(point);
        VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        // Collision boxes are relative to their block, so each is moved to the block's position
        // before the containment test.
        for (AABB box : shape.toAabbs()) if (box.move(pos).contains(point)) return true;
        return false;
    }

    /**
     * Health lost so far, measured from maximum health.
     */
    private static float lost(LivingEntity living) {
        return living.getMaxHealth() - living.getHealth();
    }

    /**
     * Clears what the test left at the far end: every entity, other than players and the return
     * opening, inside the box found.frame().bounds(6.0) in the destination level. Nothing happens
     * when no destination was found.
     */
    private static void tidy(GameTestHelper h, WorldSeamEntity zipper) {
        SeamDestinations.Found found = zipper.destination();
        if (found == null) return;
        // Passing a null entity means no entity is excluded up front; the predicate does all of
        // the filtering.
        for (Entity e : found.level().getEntities((Entity) null,
            found.frame().bounds(6.0),
            x -> !(x instanceof Player)
                && !(x instanceof SeamRiftEntity))) e.discard();
    }

    /**
     * Sets a config value for the length of body and puts the old value back in finally, so a
     * failed assertion inside body still restores it. Calls can nest, as the weights test does
     * with three values, and they unwind innermost first.
     */
    private static <T> void withConfig(ConfigValue<T> value, T next, Runnable body) {
        T old = value.get();
        value.setTyped(next);
        try {
            body.run();
        } finally {
            // setTyped is used both ways, so the restore goes through the same path as the change.
            value.setTyped(old);
        }
    }

    /**
     * Adds every World-Seam test to FwipGameTests group by group, then the portal tests held in
     * RealPortalTests.
     */
    public static void register() {
        placing();
        destinations();
        opening();
        travel();
        closing();
        lifecycle();
        safety();
        creatures();
        RealPortalTests.register();
    }

    /**
     * Tests of where a stop can be placed and when a second hit draws a zipper, with hits fed
     * straight to onHitBlock.
     */
    private static void placing() {
        FwipGameTests.test("dart/world_seam_dart_stop", h -> {
            wall(h, 1, Blocks.STONE);
            h.assertTrue(hitNorth(h, 6.3, 1.4, null, null) == BlockOutcome.CONSUMED,
                "the first dart turns into a stop");
            WorldSeamEntity stop = seam(h);
            h.assertTrue(stop != null && stop.phase() == WorldSeamEntity.Phase.WAITING,
                "a waiting stop");
            Vec3 expected = h.absoluteVec(new Vec3(6.3, 1.4, 8.0));
            // stopA must match the raw hit point to within 0.001, so no rounding to block edges or
            // grid steps is allowed.
            h.assertTrue(stop.geometry().stopA().distanceTo(expected) < 0.001,
                "exactly where the dart hit (no snapping), got " + stop.geometry().stopA());
            // limit() is the tick budget of the current phase. A waiting stop gets 400, a
            // stitching zipper 20, a freshly closed one 1,200, and one closed after zipping 200,
            // as the tests below check.
            h.assertTrue(stop.limit() == 400, "waits 400, got " + stop.limit());
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_stop_any_surface", h -> {
            // hitUp on block y 0 puts this hit on the floor top at height 1.
            h.assertTrue(hitUp(h, 8.3, 0, 8.7, null) == BlockOutcome.CONSUMED,
                "a floor takes a stop");
            Player shooter = DartTestKit.player(h, GameType.SURVIVAL);
            // A block at y 5 struck on its DOWN face at y 5.0 serves as a ceiling, and a survival
            // player is given as the shooter.
            h.setBlock(8, 5, 8, Blocks.STONE);
            h.assertTrue(hit(h, 8, 5, 8, Direction.DOWN, new Vec3(8.6, 5.0, 8.2),
                shooter, null) == BlockOutcome.CONSUMED, "so does a ceiling");
            h.assertTrue(seams(h).size() == 2, "two stops");
            // Normals are compared with +1 and -1 on y with 0.01 of slack: one stop on the floor,
            // one on the ceiling.
            h.assertTrue(seams(h).stream().anyMatch(v -> v.geometry().normal().y > 0.99)
                && seams(h).stream().anyMatch(v -> v.geometry().normal().y < -0.99),
                "one facing up, one facing down");
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_stop_falls_out", h -> {
            wall(h, 1, Blocks.STONE);
            // A dart entity goes with this stop so that, when it times out, its dart can drop as
            // an item.
            hitNorth(h, 6.3, 1.4, null, dart(h, false));
            WorldSeamEntity stop = seam(h);
            h.assertTrue(stop != null, "stop");
            // Age 399 leaves the stop one tick short of its 400 limit. succeedWhen repeats its
            // block every tick until both assertions hold or the test times out.
            stop.setAge(399);
            h.succeedWhen(() -> {
                h.assertTrue(seams(h).isEmpty(), "the stop waits 400, then goes");
                h.assertTrue(dartItems(h) == 1, "it falls out as a normal dart item, found "
                    + dartItems(h));
            });
        });

        FwipGameTests.test("dart/world_seam_dart_zipper_exact", h -> {
            wall(h, 1, Blocks.STONE);
            hitNorth(h, 6.3, 1.4, null, null);
            // Against stop A at (6.3, 1.4), dx is 1.4 and dy is 2.3, so the length is sqrt(1.96 +
            // 5.29) = sqrt(7.25) = sqrt(29)/2, about 2.69, the value checked below.
            h.assertTrue(hitNorth(h, 4.9, 3.7, null, null) == BlockOutcome.CONSUMED,
                "the second dart draws the zipper");
            WorldSeamEntity zipper = seam(h);
            h.assertTrue(zipper != null && zipper.phase() == WorldSeamEntity.Phase.STITCHING,
                "stitching");
            SeamGeometry geometry = zipper.geometry();
            h.assertTrue(geometry.stopA().distanceTo(h.absoluteVec(new Vec3(6.3, 1.4, 8.0))) < 0.001
                && geometry.stopB().distanceTo(h.absoluteVec(new Vec3(4.9, 3.7, 8.0))) < 0.001,
                "drawn exactly between the two hit points (a slanted line, no grid)");
            // A north face points toward -z, so the zipper's normal must be (0, 0, -1).
            h.assertTrue(geometry.normal().distanceTo(new Vec3(0, 0, -1)) < 0.001,
                "on the wall's face");
            DartTestKit.assertNear(h, geometry.length(), Math.sqrt(29) / 2.0, 0.001, "length");
            // No finishStitch here, so the zipper runs its 20-tick stitch itself and succeedWhen
            // waits for CLOSED.
            h.assertTrue(zipper.limit() == 20, "stitches over 20");
            h.succeedWhen(() -> h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.CLOSED,
                "the teeth finish stitching: closed"));
        });

        FwipGameTests.test("dart/world_seam_dart_floor_ceiling", h -> {
            WorldSeamEntity floor = floorZipper(h);
            h.assertTrue(floor.geometry().normal().y > 0.999, "a floor zipper faces up");
            // A stone ceiling layer at y 6 over x and z 3 to 12, struck from below on its DOWN
            // face at y 6.0.
            for (int x = 3; x <= 12; x++)
                for (int z = 3; z <= 12; z++) h.setBlock(x, 6, z, Blocks.STONE);
            Player shooter = DartTestKit.player(h, GameType.SURVIVAL);
            // The ceiling pair (5.2, 9.4) to (8.7, 10.9) is sqrt(12.25 + 2.25), about 3.81, apart.
            // The floor zipper is already drawn, so two drawn seams exist afterward.
            hit(h, 5, 6, 9, Direction.DOWN, new Vec3(5.2, 6.0, 9.4), shooter, null);
            h.assertTrue(hit(h, 8, 6, 10, Direction.DOWN, new Vec3(8.7, 6.0, 10.9),
                shooter, null) == BlockOutcome.CONSUMED, "a ceiling zipper");
            h.assertTrue(seams(h).stream().anyMatch(v ->
                v.drawn() && v.geometry().normal().y < -0.999), "facing down");
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_slope", h -> {
            // A dirt staircase: column x holds dirt from y 1 to x - 4, so x 4 is empty, x 5 is one
            // block high and x 8 is four. The tops rise one block for each block of x.
            for (int x = 4; x <= 8; x++)
                for (int y = 1; y <= x - 4; y++)
                    for (int z = 4; z <= 8; z++) h.setBlock(x, y, z, Blocks.DIRT);
            // Stops on the top of block y 0 at x 4.5 (height 1) and of block y 3 at x 7.5 (height
            // 4). That is a rise of 3 over a run of 3, a 45-degree slope whose upward normal is
            // about (-0.707, 0.707, 0).
            hitUp(h, 4.5, 0, 6.5, null);
            h.assertTrue(hitUp(h, 7.5, 3, 6.5, null) == BlockOutcome.CONSUMED,
                "two darts up a slope draw a zipper");
            WorldSeamEntity zipper = seam(h);
            h.assertTrue(zipper != null && zipper.drawn(), "drawn");
            Vec3 normal = zipper.geometry().normal();
            // The band 0.6 to 0.8 on y with x below -0.6 admits that 45-degree tilt and rejects a
            // flat floor normal.
            h.assertTrue(normal.y > 0.6 && normal.y < 0.8 && normal.x < -0.6,
                "its surface tilts with the slope, normal " + normal);
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_fizzles", h -> {
            wall(h, 1, Blocks.STONE);
            // A stop at (6.3, 1.4) on the wall. Each hit after it must be refused with STICK while
            // the stop keeps waiting.
            hitNorth(h, 6.3, 1.4, null, null);
            // The floor is a different face from the wall the stop is on.
            h.assertTrue(hitUp(h, 6.5, 0, 6.5, null) == BlockOutcome.STICK,
                "a floor is another surface");
            // 12.4 - 6.3 = 6.1 along x, too far from the stop.
            h.assertTrue(hitNorth(h, 12.4, 1.4, null, null) == BlockOutcome.STICK,
                "6.1 away: out of range");
            // 7.2 - 6.3 = 0.9 along x, too close to the stop.
            h.assertTrue(hitNorth(h, 7.2, 1.4, null, null) == BlockOutcome.STICK,
                "0.9 away: too near");
            // A SOUTH face at z 9.0 is the back of the one-block wall, not the face the stop is
            // on.
            h.assertTrue(hit(h, 6, 3, 8, Direction.SOUTH, new Vec3(6.1, 3.9, 9.0),
                null, null) == BlockOutcome.STICK, "the back face");
            // A separate block struck on its north face: the same facing as the stop, but its face
            // plane lies at z 5 instead of z 8.
            h.setBlock(9, 1, 5, Blocks.STONE);
            h.assertTrue(hit(h, 9, 1, 5, Direction.NORTH, new Vec3(9.5, 1.5, 5.0),
                null, null) == BlockOutcome.STICK, "off the surface");
            // After all five refusals the one stop is still WAITING. The following hit at (11.1,
            // 2.4) is sqrt(4.8² + 1.0²) = sqrt(24.04), about 4.90, away and is accepted, so the
            // range admits 4.9 but not 6.1.
            WorldSeamEntity stop = seam(h);
            h.assertTrue(stop != null && stop.phase() == WorldSeamEntity.Phase.WAITING,
                "the first stop keeps waiting");
            // a valid slanted pair still draws
            h.assertTrue(hitNorth(h, 11.1, 2.4, null, null) == BlockOutcome.CONSUMED,
                "4.9 away (a slant) still draws it");
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_same_shooter", h -> {
            wall(h, 1, Blocks.STONE);
            // Two separate survival players, so the two hits below have different shooters.
            Player first = DartTestKit.player(h, GameType.SURVIVAL);
            Player second = DartTestKit.player(h, GameType.SURVIVAL);
            hitNorth(h, 6.3, 1.4, first, null);
            // (6.3, 4.4) is 3.0 above the first stop, on the same face and within range, yet with
            // a different shooter it makes a second stop and does not draw a zipper.
            h.assertTrue(hitNorth(h, 6.3, 4.4, second, null) == BlockOutcome.CONSUMED,
                "another shooter plants their own stop");
            List<WorldSeamEntity> stops = seams(h);
            h.assertTrue(stops.size() == 2 && stops.stream().allMatch(
                v -> v.phase() == WorldSeamEntity.Phase.WAITING), "two waiting stops");
            // This hit is 3.0 from the first shooter's stop and sqrt(9 + 9), about 4.24, from the
            // other one, so a drawn length of exactly 3.0 shows which stop it joined.
            hitNorth(h, 9.3, 1.4, first, null);
            h.assertTrue(seams(h).stream().anyMatch(v ->
                v.drawn() && Math.abs(v.geometry().length() - 3.0) < 0.001),
                "the first shooter's second dart draws from their own stop");
            h.succeed();
        });
    }

    /**
     * Tests that each destination kind lands somewhere usable, and that config switches and
     * weights steer the random choice of kind.
     */
    private static void destinations() {
        FwipGameTests.test("dart/world_seam_dart_to_overworld", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            // Right after the pull the zipper is SEEKING. The sequence then retries assertOpen
            // each tick until the search ends and the phase is OPEN.
            h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.SEEKING,
                "pulled: it strains while the destination is found");
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                SeamDestinations.Found found = zipper.destination();
                h.assertTrue(found != null && found.level().dimension() == Level.OVERWORLD
                    && found.kind() == SeamDestinations.Kind.OVERWORLD, "the overworld");
                // Only x and z count: the distance is horizontal, and the check accepts 990 or
                // more.
                double far = Math.hypot(found.frame().center().x - zipper.getX(),
                    found.frame().center().z - zipper.getZ());
                h.assertTrue(far >= 990.0, "thousands of blocks away (config range), got " + far);
                // groundUnder checks the far spot for solid, dry footing and clear air around its
                // opening.
                groundUnder(h, found);
                SeamRiftEntity rift = zipper.returnOpening();
                h.assertTrue(rift != null && rift.level() == found.level(),
                    "a matching return opening stands there");
                // Shifting right by 4 turns block coordinates into chunk coordinates (16 blocks
                // per chunk), so this asks whether the chunk holding the far ground is loaded.
                h.assertTrue(found.level().hasChunk(found.ground().getX() >> 4,
                    found.ground().getZ() >> 4), "its chunk is loaded");
                PortalLink link = zipper.portal();
                // Both ends of the link must accept crossing, so travel works in both directions.
                h.assertTrue(link != null && link.end(0).entry() == PortalLink.Entry.CROSS
                    && link.end(1).entry() == PortalLink.Entry.CROSS,
                    "both ends can be gone through");
                // A return frame with no y part in its normal stands upright, matching a wall
                // opening.
                h.assertTrue(Math.abs(found.frame().normal().y) < 0.001,
                    "a wall opening's return opening stands upright");
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_to_nether", h -> {
            WorldSeamEntity zipper = floorZipper(h);
            // A floor zipper is sent to the Nether, so the return opening must hang face down.
            open(h, zipper, SeamDestinations.Kind.NETHER, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                SeamDestinations.Found found = zipper.destination();
                h.assertTrue(found != null && found.level().dimension() == Level.NETHER,
                    "the Nether");
                groundUnder(h, found);
                h.assertTrue(found.frame().normal().y < -0.999,
                    "a floor opening's return opening hangs face down above the ground");
                // The frame centre is at least 1.9 blocks above the ground spot, enough for a
                // creature to drop out beneath it.
                h.assertTrue(found.frame().center().y - found.ground().getY() >= 1.9,
                    "high enough to drop out of");
                h.assertTrue(zipper.returnOpening() != null, "return opening");
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_to_end", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.END, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                SeamDestinations.Found found = zipper.destination();
                h.assertTrue(found != null && found.level().dimension() == Level.END, "the End");
                groundUnder(h, found);
                h.assertTrue(zipper.returnOpening() != null, "return opening");
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_to_cave", h -> {
            // Builds a closed stone box from y -24 to -18 over x and z 2 to 13.
            for (int x = 2; x <= 13; x++)
                for (int z = 2; z <= 13; z++)
                    for (int y = -24; y <= -18; y++) h.setBlock(x, y, z, Blocks.STONE);
            // Hollows it out to air from y -23 to -20 over x and z 3 to 12. That leaves a floor at
            // y -24 and a roof from -19 to -18, so the cave's ground cell is y -23, with -22 and
            // -21 also accepted below.
            for (int x = 3; x <= 12; x++) for (int z = 3; z <= 12; z++)
                for (int y = -23; y <= -20; y++) h.setBlock(x, y, z, Blocks.AIR);
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            // (8, 0, 8) is local, straight above the cave's middle; open converts it to absolute.
            open(h, zipper, SeamDestinations.Kind.CAVE, new BlockPos(8, 0, 8));
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                SeamDestinations.Found found = zipper.destination();
                h.assertTrue(found != null && found.kind() == SeamDestinations.Kind.CAVE,
                    "a cave");
                BlockPos local = h.relativePos(found.ground());
                h.assertTrue(local.getY() == -22 || local.getY() == -23 || local.getY() == -21,
                    "on the cave's floor, got " + local);
                // canSeeSky being false at the ground spot confirms it lies under the roof. The
                // next step pulls the tab and waits for CLOSED.
                h.assertTrue(!found.level().canSeeSky(found.ground()), "underground");
            }).thenExecute(() -> zipper.pull()).thenWaitUntil(() ->
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.CLOSED, "closed")).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_switches", h -> {
            // ConfigValueAccess fails the test when a key is missing. The cast is unchecked
            // because the lookup returns a wildcard type.
            @SuppressWarnings("unchecked")
            ConfigValue<Boolean> toNether = (ConfigValue<Boolean>) ConfigValueAccess.value(
                "darts.world_seam_dart.opensToNether");
            @SuppressWarnings("unchecked")
            ConfigValue<Boolean> creatures = (ConfigValue<Boolean>) ConfigValueAccess.value(
                "darts.world_seam_dart.creaturesGoThrough");
            // With opensToNether switched off and a fixed seed of 11, none of 200 weighted orders
            // may contain NETHER.
            withConfig(toNether, false, () -> {
                FwipRandom.seed(11L);
                for (int i = 0; i < 200; i++)
                    h.assertTrue(!SeamDestinations.weightedOrderForTest()
                        .contains(SeamDestinations.Kind.NETHER),
                        "the Nether was picked with it switched off");
                // Unseeding brings back unseeded draws for later tests.
                FwipRandom.unseed();
            });
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.END, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // A pig at local (6, 6) serves as the creature whose crossing the first end's
                // portal is asked about.
                Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 6, false);
                FwipPortal portal = zipper.portal().end(0).portal();
                // Asked first with creaturesGoThrough at its current setting, where
                // canTeleportEntity must be true.
                h.assertTrue(portal != null && portal.canTeleportEntity(pig),
                    "an open seam keeps a pig out");
                // Asked again with the setting off, where canTeleportEntity must be false;
                // withConfig then restores the setting.
                withConfig(creatures, false, () ->
                    h.assertTrue(!portal.canTeleportEntity(pig),
                        "creatures go through with it switched off"));
                pig.discard();
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_weights", h -> {
            // Calls WorldSeamDart.get() before the config lookups below.
            wd();
            @SuppressWarnings("unchecked")
            ConfigValue<Integer> cave = (ConfigValue<Integer>) ConfigValueAccess.value(
                "darts.world_seam_dart.caveWeight");
            @SuppressWarnings("unchecked")
            ConfigValue<Integer> overworld = (ConfigValue<Integer>) ConfigValueAccess.value(
                "darts.world_seam_dart.overworldWeight");
            @SuppressWarnings("unchecked")
            ConfigValue<Integer> endk = (ConfigValue<Integer>) ConfigValueAccess.value(
                "darts.world_seam_dart.endWeight");
            // The cave, overworld and end weights are zeroed together, nested so all three are
            // restored afterward.
            withConfig(cave, 0, () -> withConfig(overworld, 0, () -> withConfig(endk, 0, () -> {
                FwipRandom.seed(5L);
                List<SeamDestinations.Kind> order = SeamDestinations.weightedOrderForTest();
                // With only the Nether weighted, the order is exactly [NETHER], so a zero weight
                // leaves a kind out of the order entirely.
                h.assertTrue(order.equals(List.of(SeamDestinations.Kind.NETHER)),
                    "only the Nether is weighted: " + order);
            })));
            // equal weights: every kind comes up often across draws
            FwipRandom.seed(7L);
            // got is indexed by Kind ordinal and sized four, so it assumes ordinals 0 to 3. Only
            // the first kind of each order is counted.
            int[] got = new int[4];
            for (int i = 0; i < 400; i++)
                got[SeamDestinations.weightedOrderForTest().get(0).ordinal()]++;
            // 400 draws over four kinds average 100 each, and every kind must lead more than 60
            // times.
            for (int k = 0; k < 4; k++)
                h.assertTrue(got[k] > 60, "equal weights pick every kind often, "
                    + Arrays.toString(got));
            FwipRandom.unseed();
            h.succeed();
        });
    }

    /** Solid, dry ground under a found spot, and clear air where its opening hangs. */
    private static void groundUnder(GameTestHelper h, SeamDestinations.Found found) {
        ServerLevel level = found.level();
        // The block just below the ground spot is the footing being checked.
        BlockPos under = found.ground().below();
        BlockState state = level.getBlockState(under);
        // The footing must be non-air, hold no fluid and not be magma.
        h.assertTrue(!state.isAir() && state.getFluidState().isEmpty()
            && !state.is(Blocks.MAGMA_BLOCK), "solid ground under it, got " + state);
        // The lens bounds, with no margin, must touch no collision, so the opening hangs in free
        // space.
        h.assertTrue(level.noCollision(SeamDestinations.lensBounds(found.frame(), 0.0)),
            "the opening hangs in clear air");
        // The ground cell itself must also be free of fluid.
        h.assertTrue(level.getFluidState(found.ground()).isEmpty(), "no fluid at the spot");
    }

    /**
     * Tests what opening does to the blocks it cuts through, what it leaves in place, and how
     * zipping puts everything back.
     */
    private static void opening() {
        FwipGameTests.test("dart/world_seam_dart_cut", h -> {
            // A wall two blocks deep, at z 8 and 9, so the cut must go through both layers.
            wall(h, 2, Blocks.STONE);
            // Bedrock sits in the zipper's path at (6, 2, 8) to test a block that is not cut.
            h.setBlock(6, 2, 8, Blocks.BEDROCK);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // inside the lens is open, beside it is solid, below it nothing opened
                h.assertTrue(!solid(h, new Vec3(5.6, 3.2, 8.3))
                    && !solid(h, new Vec3(5.6, 3.2, 9.4)), "open space in the lens");
                // Points 1.2 blocks either side of the lens, at x 4.4 and 7.6, must still be
                // solid, so the cut stays narrow.
                h.assertTrue(solid(h, new Vec3(4.4, 2.6, 8.2))
                    && solid(h, new Vec3(7.6, 2.6, 8.2)), "solid right beside it");
                // Below the lower stop, either the point is solid or block (6, 0, 8) is not air.
                h.assertTrue(solid(h, new Vec3(6.05, 0.8, 8.2))
                    || !at(h, 6, 0, 8).isAir(), "nothing below it opened");
                // cut cells hold the original; bedrock keeps its place
                h.assertTrue(at(h, 5, 3, 8).is(WorldSeamDart.SKIN.get()), "a cut cell");
                // A cut cell becomes the SKIN block, whose block entity keeps the original state;
                // originalAt reads it back.
                BlockState keptOriginal = SeamSkinBlockEntity.originalAt(h.getLevel(),
                    h.absolutePos(new BlockPos(5, 3, 8)));
                h.assertTrue(keptOriginal != null && keptOriginal.is(Blocks.STONE),
                    "it keeps its original");
                // Bedrock is not cut; its cell appears in stayedCells.
                h.assertTrue(at(h, 6, 2, 8).is(Blocks.BEDROCK), "bedrock stays exactly where it is");
                // A non-null mask means the zipper built a mask for the part of the opening that
                // the kept block covers.
                h.assertTrue(zipper.stayedCells().contains(h.absolutePos(new BlockPos(6, 2, 8)))
                    && zipper.mask() != null, "and blocks its part of the opening");
                // The ledger holds exactly one entry per held cell, and more than four, so every
                // cut is recorded.
                h.assertTrue(ours(h) == zipper.heldCells().size() && ours(h) > 4,
                    "every cut cell is in the ledger, " + ours(h));
                // Columns x 3 and 9 lie outside the cut and must still be stone.
                h.assertTrue(at(h, 3, 3, 8).is(Blocks.STONE)
                    && at(h, 9, 3, 8).is(Blocks.STONE), "the rest of the wall is untouched");
            }).thenExecute(() -> zipper.pull())
                .thenWaitUntil(() -> h.assertTrue(zipper.phase()
                    == WorldSeamEntity.Phase.CLOSED, "zipped")).thenExecute(() -> {
                    // After zipping, the skin is gone, the stone is back and the bedrock never
                    // moved.
                    h.assertTrue(at(h, 5, 3, 8).is(Blocks.STONE)
                        && at(h, 6, 2, 8).is(Blocks.BEDROCK), "restored exactly");
                    // Zipping shut removes the entries, so no restore is left pending.
                    h.assertTrue(ours(h) == 0, "ledger clean");
                }).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_skipped", h -> {
            wall(h, 1, Blocks.STONE);
            // Four cells in the path: a chest, which holds a block entity, a barrier, an end
            // portal frame, and obsidian. The first three must stay and the obsidian must be cut.
            h.setBlock(5, 2, 8, Blocks.CHEST);
            h.setBlock(6, 2, 8, Blocks.BARRIER);
            h.setBlock(6, 3, 8, Blocks.END_PORTAL_FRAME);
            h.setBlock(5, 3, 8, Blocks.OBSIDIAN);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                h.assertTrue(at(h, 5, 2, 8).is(Blocks.CHEST), "a block entity stays");
                h.assertTrue(at(h, 6, 2, 8).is(Blocks.BARRIER), "fwip:seam_excluded stays");
                h.assertTrue(at(h, 6, 3, 8).is(Blocks.END_PORTAL_FRAME), "the portal frame stays");
                h.assertTrue(at(h, 5, 3, 8).is(WorldSeamDart.SKIN.get()),
                    "the rest opens (obsidian included)");
                // The cells that stayed produce a mask over their part of the opening.
                h.assertTrue(zipper.mask() != null, "what stayed blocks its part of the opening");
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_protection", h -> {
            wall(h, 1, Blocks.STONE);
            // A real player at local (7.5, 3.5) is the shooter for both hits.
            ServerPlayer shooter = DartTestKit.realPlayer(h, 7.5, 3.5);
            // In adventure mode, the seam still opens but must cut nothing.
            shooter.setGameMode(GameType.ADVENTURE);
            hitNorth(h, 6.3, 1.4, shooter, null);
            hitNorth(h, 5.8, 3.9, shooter, null);
            WorldSeamEntity zipper = seam(h);
            h.assertTrue(zipper != null && zipper.drawn(), "zipper");
            finishStitch(zipper);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            // The adventure-mode checks run once the seam is OPEN.
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                h.assertTrue(wallWhole(h, Blocks.STONE),
                    "an adventure-mode shooter may not break the wall: nothing is cut (F2.5)");
                // Nothing was cut, so the ledger holds nothing.
                h.assertTrue(ours(h) == 0, "nothing in the ledger");
                // in survival the same zipper, reopened, cuts the wall
                shooter.setGameMode(GameType.SURVIVAL);
                // Pulling while OPEN zips it shut; the next step waits for CLOSED.
                zipper.pull();
            }).thenWaitUntil(() -> h.assertTrue(zipper.phase()
                == WorldSeamEntity.Phase.CLOSED, "closed")).thenExecute(() -> {
                    // Reopened after the switch to survival, so the same zipper now works for a
                    // shooter allowed to break blocks.
                    open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
                }).thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                    // Either of two cells on the line turning to SKIN shows the wall was cut.
                    h.assertTrue(at(h, 6, 2, 8).is(WorldSeamDart.SKIN.get())
                        || at(h, 5, 2, 8).is(WorldSeamDart.SKIN.get()),
                        "a survival shooter's zipper cuts the wall");
                    // DartTestKit.leave removes the real player before tidy runs.
                    DartTestKit.leave(h, shooter);
                }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_zip_restore", h -> {
            wall(h, 1, Blocks.STONE);
            // A top-half, east-facing oak stair goes in the path. The check below uses equals on
            // the whole state, so every property must come back.
            BlockState stairs = Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.EAST)
                .setValue(StairBlock.HALF, Half.TOP);
            // A top slab that is also waterlogged, to check that the water flag survives the round
            // trip.
            BlockState waterlogged = Blocks.STONE_SLAB.defaultBlockState()
                .setValue(SlabBlock.TYPE, SlabType.TOP)
                .setValue(BlockStateProperties.WATERLOGGED, true);
            h.setBlock(5, 2, 8, stairs);
            h.setBlock(6, 3, 8, waterlogged);
            // Mossy cobblestone at (6, 1, 8), next to the lower stop, must also be in place
            // afterward.
            h.setBlock(6, 1, 8, Blocks.MOSSY_COBBLESTONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                h.assertTrue(at(h, 5, 2, 8).is(WorldSeamDart.SKIN.get())
                    && at(h, 6, 3, 8).is(WorldSeamDart.SKIN.get()), "cut");
                // Pulling while OPEN returns true and starts ZIPPING.
                h.assertTrue(zipper.pull(), "zips");
                // Zipping takes 20 ticks; RUN (22) ticks later the blocks must be back.
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.ZIPPING
                    && zipper.limit() == 20, "the slider runs back over 20");
            }).thenExecuteAfter(RUN, () -> {
                // equals, not is, so a stair with the wrong facing or half would fail.
                h.assertTrue(at(h, 5, 2, 8).equals(stairs),
                    "the stair is back exactly, got " + at(h, 5, 2, 8));
                h.assertTrue(at(h, 6, 3, 8).equals(waterlogged),
                    "the waterlogged slab is back exactly, got " + at(h, 6, 3, 8));
                h.assertTrue(at(h, 6, 1, 8).is(Blocks.MOSSY_COBBLESTONE), "every block in its place");
                h.assertTrue(ours(h) == 0, "nothing left in the ledger");
                // After zipping shut, the budget becomes 200.
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.CLOSED
                    && zipper.limit() == 200, "closed: stitched 200 more");
            }).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_item_frame", h -> {
            wall(h, 1, Blocks.STONE);
            ServerLevel level = h.getLevel();
            // An item frame in the air cell at (6, 2, 7), hanging on wall block (6, 2, 8) and
            // facing north, holding an emerald.
            ItemFrame frame = new ItemFrame(level, h.absolutePos(new BlockPos(6, 2, 7)),
                Direction.NORTH);
            frame.setItem(new ItemStack(Items.EMERALD));
            // addFreshEntity is needed for the frame to exist in the level.
            level.addFreshEntity(frame);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            // After opening, another 110 ticks pass before the checks, so a frame that lost its
            // support would have had time to drop.
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper))
                .thenExecuteAfter(110, () -> {
                    // removing the wall would pop the frame off: it must not
                    h.assertTrue(items(h, Items.ITEM_FRAME) == 0
                        && items(h, Items.EMERALD) == 0, "it never pops off and drops");
                    // Zips shut; the frame is checked RUN ticks later.
                    zipper.pull();
                })
                .thenExecuteAfter(RUN, () -> {
                    // Frames are counted in the test bounds without margin. There must be exactly
                    // one, still holding the emerald, at its original block position.
                    List<ItemFrame> frames = level.getEntitiesOfClass(ItemFrame.class, h.getBounds());
                    h.assertTrue(frames.size() == 1
                        && frames.get(0).getItem().is(Items.EMERALD),
                        "it hangs there, with its item, after it zips shut");
                    h.assertTrue(frames.get(0).getPos().equals(
                        h.absolutePos(new BlockPos(6, 2, 7))), "in the same place");
                }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_dependants", h -> {
            wall(h, 1, Blocks.STONE);
            BlockState torch = Blocks.WALL_TORCH.defaultBlockState()
                .setValue(WallTorchBlock.FACING, Direction.NORTH);
            h.setBlock(5, 2, 7, torch);                // hangs on the wall at (5,2,8)
            h.setBlock(6, 7, 8, Blocks.SAND);          // on top of the wall
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper))
                .thenExecuteAfter(10, () -> {
                    // Ten ticks after opening, neither a torch item nor a sand item may have
                    // dropped.
                    h.assertTrue(items(h, Items.TORCH) == 0 && items(h, Items.SAND) == 0,
                        "nothing outside the opening drops");
                    h.assertTrue(at(h, 6, 7, 8).is(Blocks.SAND), "the sand stays");
                    // The torch's cell is read back to see which of two accepted forms it has.
                    BlockState now = at(h, 5, 2, 7);
                    // Either the torch is untouched, or its cell is SKIN whose stored original
                    // equals the torch state.
                    h.assertTrue(now.equals(torch)
                        || (now.is(WorldSeamDart.SKIN.get()) && torch.equals(
                            SeamSkinBlockEntity.originalAt(h.getLevel(),
                                h.absolutePos(new BlockPos(5, 2, 7))))),
                        "the torch stays (held with its wall), got " + now);
                    // Zips shut; the following steps wait for CLOSED, then check the restore.
                    zipper.pull();
                })
                .thenWaitUntil(() -> h.assertTrue(zipper.phase()
                    == WorldSeamEntity.Phase.CLOSED, "zipped"))
                .thenExecute(() -> {
                    // After closing, the wall torch state must be back exactly.
                    h.assertTrue(at(h, 5, 2, 7).equals(torch), "the torch is back on the wall");
                    h.assertTrue(ours(h) == 0, "ledger clean");
                }).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_dependant_kept", h -> {
            wall(h, 1, Blocks.STONE);
            // A north-facing oak wall sign at (5, 2, 7) hangs on (5, 2, 8).
            h.setBlock(5, 2, 7, Blocks.OAK_WALL_SIGN.defaultBlockState()
                .setValue(WallSignBlock.FACING, Direction.NORTH));
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // Both the sign and the stone behind it must stay, while other cells on the line
                // still open.
                h.assertTrue(at(h, 5, 2, 7).is(Blocks.OAK_WALL_SIGN),
                    "the sign stays exactly where it is");
                h.assertTrue(at(h, 5, 2, 8).is(Blocks.STONE), "the block holding it stays");
                h.assertTrue(at(h, 5, 3, 8).is(WorldSeamDart.SKIN.get())
                    || at(h, 6, 3, 8).is(WorldSeamDart.SKIN.get()), "the rest opens");
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });
    }

    /**
     * Tests that creatures and players crossing an open seam arrive on the far side, placed and
     * moving as the portal pair turns them.
     */
    private static void travel() {
        FwipGameTests.test("dart/world_seam_dart_through_floor", h -> {
            WorldSeamEntity zipper = floorZipper(h);
            open(h, zipper, SeamDestinations.Kind.NETHER, null);
            // One-element arrays let later sequence steps read what an earlier step set, since
            // Java lambdas can only capture effectively final locals.
            Pig[] pig = new Pig[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                Vec3 mid = zipper.geometry().center();
                pig[0] = EntityTypes.PIG.create(h.getLevel(), EntitySpawnReason.TRIGGERED);
                // The pig starts 2.5 blocks above the floor opening's centre.
                pig[0].snapTo(mid.x, mid.y + 2.5, mid.z, 0, 0);
                // It falls at 0.4 blocks a tick, straight down into the opening.
                pig[0].setDeltaMovement(0, -0.4, 0);
                h.getLevel().addFreshEntity(pig[0]);
            }).thenWaitUntil(() -> {
                // it arrives in the Nether, below the face-down return opening
                SeamDestinations.Found found = zipper.destination();
                // getEntity returns null until the pig is in the destination level, so the
                // assertion fails and the step retries each tick until it arrives.
                Entity there = found.level().getEntity(pig[0].getUUID());
                h.assertTrue(there != null && there.level() == found.level(),
                    "the pig went through into the Nether");
                // The pig must be below the face-down return frame's centre, having dropped out of
                // it.
                h.assertTrue(there.getY() < found.frame().center().y,
                    "it drops out of the face-down return opening");
            }).thenExecute(() -> {
                Entity there = zipper.destination().level().getEntity(pig[0].getUUID());
                // The pig must still be falling downward, or already standing on ground.
                h.assertTrue(there.getDeltaMovement().y < -0.05 || there.onGround(),
                    "falling (its momentum kept)");
                // fallDistance must stay below 3 blocks after arrival.
                h.assertTrue(there.fallDistance < 3.0, "no fall built up from the drop in");
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_through_wall", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            Pig[] pig = new Pig[1];
            // Holds the scripted walk vector so the per-tick push and the final direction check
            // use the same value.
            Vec3[] walk = new Vec3[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                Vec3 mid = zipper.geometry().center();
                pig[0] = EntityTypes.PIG.create(h.getLevel(), EntitySpawnReason.TRIGGERED);
                pig[0].setNoAi(true);                            // scripted movement from here
                // 0.45 below the centre puts the middle of the pig's 0.9-high body on the centre.
                // 0.3 toward -z puts it in front of the north face.
                pig[0].snapTo(mid.x, mid.y - 0.45, mid.z - 0.3, 0, 0);
                // 0.35 a tick toward +z, straight into the wall.
                walk[0] = new Vec3(0, 0, 0.35);
                pig[0].setDeltaMovement(walk[0]);
                h.getLevel().addFreshEntity(pig[0]);
                // push it straight into the wall from the front every tick
                h.onEachTick(() -> {
                    // The push stops once the pig is removed, has left the test level, or is more
                    // than 8 blocks from the zipper, so it isn't driven on after crossing.
                    if (pig[0].isRemoved() || pig[0].level() != h.getLevel()
                        || pig[0].distanceTo(zipper) > 8) return;
                    pig[0].setDeltaMovement(walk[0]);
                    pig[0].move(MoverType.SELF, walk[0]);
                });
            }).thenWaitUntil(() -> {
                // This step repeats each tick until the assertions pass.
                SeamDestinations.Found found = zipper.destination();
                Entity there = found.level().getEntity(pig[0].getUUID());
                // More than 500 blocks away means it reached the far overworld spot.
                h.assertTrue(there != null && there.distanceTo(zipper) > 500,
                    "the pig walked through to the far overworld");
                // it came out of the front of the return opening, turned the
                // way the pair turns, moving on
                PortalFrame frame = found.frame();
                // A depth above zero puts the pig on the front side of the return frame. The extra
                // 0.45 measures at the middle of its body.
                h.assertTrue(frame.depth(there.position().add(0, 0.45, 0)) > 0,
                    "out of the front of the return opening");
                // yawDelta(0) is the turn applied from end 0.
                float yaw = zipper.portal().yawDelta(0);
                Vec3 expected = PortalFrame.turn(walk[0], yaw);
                // Turning the walk vector by it gives the direction the pig should keep. A dot
                // product above 0.05 with that direction, normalised, means it is still heading
                // the same way.
                h.assertTrue(there.getDeltaMovement().dot(expected.normalize()) > 0.05,
                    "moving on the same way, turned with the pair");
            }).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_return_way", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.END, null);
            // Typed as Entity and cast to Mob where AI must be switched off.
            Entity[] cow = new Entity[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper))
                .thenWaitUntil(() -> {
                    SeamDestinations.Found found = zipper.destination();
                    // Waits until the return opening's centre is in an entity-ticking chunk, since
                    // an entity in a non-ticking chunk is not moved.
                    h.assertTrue(found.level().isPositionEntityTicking(
                        BlockPos.containing(found.frame().center())), "the far side ticks");
                })
                .thenExecute(() -> {
                    // a cow on the far side walks back into the return opening:
                    // it must come out of the seam, in the seam's own world
                    SeamDestinations.Found found = zipper.destination();
                    PortalFrame frame = found.frame();
                    // The cow starts 0.3 out along the return frame's normal and 0.45 down, so its
                    // middle sits on the frame centre in front of it.
                    Vec3 start = frame.center().add(frame.normal().scale(0.3))
                        .subtract(0.0, 0.45, 0.0);
                    cow[0] = EntityTypes.COW.create(found.level(), EntitySpawnReason.TRIGGERED);
                    ((Mob) cow[0]).setNoAi(true);
                    cow[0].snapTo(start.x, start.y, start.z, 0, 0);
                    cow[0].setDeltaMovement(frame.normal().scale(-0.35));
                    // With no AI and no gravity, only the per-tick push moves the cow, at 0.35 a
                    // tick against the normal, into the opening.
                    cow[0].setNoGravity(true);
                    found.level().addFreshEntity(cow[0]);
                    h.onEachTick(() -> {
                        // The push stops once the cow is removed or has left the far level.
                        if (cow[0].isRemoved() || cow[0].level() != found.level()) return;
                        cow[0].setDeltaMovement(frame.normal().scale(-0.35));
                        cow[0].move(MoverType.SELF, frame.normal().scale(-0.35));
                    });
                })
                .thenWaitUntil(() -> {
                    // Repeats until the cow's UUID is found in the test level. The long message
                    // reports its dimension, position, removal, depth and chunk ticking, so a
                    // failed run shows where it got stuck.
                    Entity back = h.getLevel().getEntity(cow[0].getUUID());
                    Entity c = cow[0];
                    h.assertTrue(back != null && back.level() == h.getLevel(),
                        "into the return opening, out of the seam (the cow: "
                        + c.level().dimension().identifier() + " " + c.position()
                        + (c.isRemoved() ? " removed" : "") + ", depth into the return"
                        + " opening " + zipper.destination().frame().depth(
                            c.getBoundingBox().getCenter())
                        + ", its chunk ticking " + ((ServerLevel) c.level())
                            .isPositionEntityTicking(c.blockPosition()) + ")");
                    // depthOf above zero puts the cow's centre on the front side of the seam.
                    h.assertTrue(zipper.geometry().depthOf(back.getBoundingBox().getCenter()) > 0,
                        "in front of the wall");
                }).thenExecute(() -> {
                    // Cleanup of the cow, if it is there.
                    Entity back = h.getLevel().getEntity(cow[0].getUUID());
                    if (back != null) back.discard();
                }).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_player_through", h -> {
            WorldSeamEntity zipper = floorZipper(h);
            open(h, zipper, SeamDestinations.Kind.END, null);
            // A real player is needed so that teleportTo and the dimension change work as they do
            // for a joined player.
            ServerPlayer[] player = new ServerPlayer[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // put the player just above the opening
                Vec3 mid = zipper.geometry().center();
                // Spawned at local (1.5, 1.5), then moved 0.2 above the opening's centre.
                player[0] = DartTestKit.realPlayer(h, 1.5, 1.5);
                player[0].teleportTo(mid.x, mid.y + 0.2, mid.z);
            }).thenExecuteAfter(2, () -> {
                // then drop it into the lens
                Vec3 mid = zipper.geometry().center();
                // Two ticks later it is dropped 0.95 below the centre, inside the lens.
                player[0].teleportTo(mid.x, mid.y - 0.95, mid.z);
            }).thenWaitUntil(() -> h.assertTrue(player[0].level().dimension() == Level.END,
                "the player went through into the End")).thenExecute(() -> {
                    PortalFrame frame = zipper.destination().frame();
                    // Its centre must be below the face-down return frame's centre in the End.
                    h.assertTrue(player[0].getBoundingBox().getCenter().y < frame.center().y,
                        "out under the face-down return opening");
                    // Removes the real player before the test ends.
                    DartTestKit.leave(h, player[0]);
                }).thenSucceed();
        });
    }

    /**
     * Tests that zipping shuts both ends, and that a creature caught inside is not left in the
     * closed wall.
     */
    private static void closing() {
        FwipGameTests.test("dart/world_seam_dart_zip_closes_both", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            // References taken while open are kept in arrays, because zipper.portal() is null
            // after closing, as checked at the end.
            SeamRiftEntity[] rift = new SeamRiftEntity[1];
            PortalLink[] link = new PortalLink[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                rift[0] = zipper.returnOpening();
                link[0] = zipper.portal();
                h.assertTrue(rift[0] != null && link[0] != null, "both ends open");
                // Pulling an open zipper returns true and switches it to ZIPPING in the same call.
                h.assertTrue(zipper.pull() && zipper.phase()
                    == WorldSeamEntity.Phase.ZIPPING, "zipping shut");
            }).thenExecuteAfter(RUN, () -> {
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.CLOSED, "closed");
                h.assertTrue(wallWhole(h, Blocks.STONE), "the wall is exactly as it was");
                // The return opening on the far side is removed too.
                h.assertTrue(rift[0].isRemoved(), "the return opening closed too");
                // The link must report closed and no longer be registered under its id.
                h.assertTrue(link[0].closed() && Portals.get(link[0].id()) == null,
                    "the link is gone");
                // linkId goes negative when no link is held.
                h.assertTrue(zipper.portal() == null && zipper.linkId() < 0, "nothing left open");
            }).thenSucceed();
        });

        // a pig caught in a floor opening as it zips shut is pushed out onto the floor
        FwipGameTests.test("dart/world_seam_dart_push_out", h -> {
            WorldSeamEntity zipper = floorZipper(h);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            Pig[] pig = new Pig[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // just under the face, at the middle, not moving
                Vec3 mid = zipper.geometry().center();
                // The pig is made directly, with no AI and no gravity, so nothing but the closing
                // moves it.
                pig[0] = EntityTypes.PIG.create(h.getLevel(), EntitySpawnReason.TRIGGERED);
                pig[0].setNoAi(true);
                pig[0].setNoGravity(true);
                // 0.3 below the floor face's centre, inside the opening.
                pig[0].snapTo(mid.x, mid.y - 0.3, mid.z, 0, 0);
                h.getLevel().addFreshEntity(pig[0]);
                // The pig's portal cooldown is reset. pull then starts zipping in the same step,
                // with the pig still inside the lens.
                Portals.clearCooldown(pig[0]);
                zipper.pull();
            }).thenExecuteAfter(RUN, () -> {
                h.assertTrue(pig[0].isAlive() && pig[0].level() == h.getLevel(),
                    "still here");
                // Its feet must be at or above the floor face, with 0.001 of slack.
                h.assertTrue(pig[0].getY() >= zipper.geometry().center().y - 0.001,
                    "pushed out onto the floor, y " + pig[0].getY());
                // It must not be inside a block afterward.
                h.assertTrue(!pig[0].isInWall(), "never trapped");
            }).thenSucceed();
        });
    }

    /**
     * Tests the timed phases: self-closing after the open window, unstitching when never pulled, a
     * fresh window after stitching, and reacting to a broken stop block.
     */
    private static void lifecycle() {
        FwipGameTests.test("dart/world_seam_dart_auto_zip", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // While open, the budget is 1,200 ticks.
                h.assertTrue(zipper.limit() == 1200, "open for 1,200");
                // Open age 1098 plus three ticks passes 1,100, where the phase must be WARNING.
                zipper.setOpenAge(1098);
            }).thenExecuteAfter(3, () -> {
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.WARNING,
                    "at 1,100 the teeth chatter and the tab wiggles");
                // 1198 plus three passes 1,200, where it starts ZIPPING by itself; RUN ticks later
                // it must be closed with the wall whole.
                zipper.setOpenAge(1198);
            }).thenExecuteAfter(3, () ->
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.ZIPPING,
                    "at 1,200 it zips itself shut")).thenExecuteAfter(RUN, () ->
                h.assertTrue(wallWhole(h, Blocks.STONE)
                    && zipper.phase() == WorldSeamEntity.Phase.CLOSED,
                    "shut the same way, both ends")).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_unstitch", h -> {
            wall(h, 1, Blocks.STONE);
            // The first dart is plain and the second barbed, giving the zipper two darts of
            // different kinds to drop.
            WorldSeamEntity zipper = wallZipper(h, dart(h, false), dart(h, true));
            h.startSequence().thenExecuteAfter(2, () -> {
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.CLOSED, "closed");
                // Age one tick short of the closed limit. Two ticks later the teeth must be
                // UNSTITCHING.
                zipper.setAge(zipper.limit() - 1);
            }).thenExecuteAfter(2, () ->
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.UNSTITCHING,
                    "never pulled: the teeth unstitch")).thenExecuteAfter(RUN, () -> {
                h.assertTrue(seams(h).isEmpty(), "the zipper is gone");
                // Both darts from the hits drop as items.
                h.assertTrue(dartItems(h) == 2, "both darts drop as items, found " + dartItems(h));
                // At least one dropped item must still carry the barb.
                boolean barbedKept = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                    h.getBounds().inflate(2.0), x -> true).stream()
                    .anyMatch(x -> DartItem.isBarbed(x.getItem()));
                h.assertTrue(barbedKept, "the barbed dart stays barbed");
            }).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_fresh_window", h -> {
            wall(h, 1, Blocks.STONE);
            // Two plain darts, so two items should drop later.
            WorldSeamEntity zipper = wallZipper(h, dart(h, false), dart(h, false));
            h.startSequence().thenExecuteAfter(2, () -> {
                // A zipper that has just finished stitching is CLOSED with a 1,200-tick window to
                // be pulled.
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.CLOSED
                    && zipper.limit() == 1200, "a new zipper waits 1,200 to be pulled");
                // Age 1199, then 24 ticks: enough to cross the limit and run a full unstitch of
                // RUN ticks.
                zipper.setAge(1199);
            }).thenExecuteAfter(24, () ->
                h.assertTrue(seams(h).isEmpty() && dartItems(h) == 2,
                    "never pulled: it unstitches and both darts drop")).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_reopen_new_place", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            // Holds the first destination's frame centre for comparison after reopening.
            Vec3[] first = new Vec3[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                first[0] = zipper.destination().frame().center();
                zipper.pull();
            }).thenWaitUntil(() -> h.assertTrue(zipper.phase()
                == WorldSeamEntity.Phase.CLOSED, "closed")).thenExecute(() -> {
                    // After zipping shut, it stays stitched for 200 ticks.
                    h.assertTrue(zipper.limit() == 200, "stays stitched 200 after closing");
                    // The same kind is forced again, but the frame centre must move more than one
                    // block, so a new spot is searched.
                    open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
                }).thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() ->
                    h.assertTrue(zipper.destination().frame().center()
                        .distanceTo(first[0]) > 1.0, "a new random destination is picked when"
                        + " it opens again")).thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });

        // breaking the block under a stop closes the zipper and unstitches it
        FwipGameTests.test("dart/world_seam_dart_anchor_broken", h -> {
            wall(h, 1, Blocks.STONE);
            // Stop A at (6.3, 1.4), with a dart entity so it can drop.
            hitNorth(h, 6.3, 1.4, null, dart(h, false));
            // (10.2, 4.5) is sqrt(3.9² + 3.1²) = sqrt(24.82), about 4.98, from stop A, inside the
            // range.
            hitNorth(h, 10.2, 4.5, null, dart(h, false));
            WorldSeamEntity zipper = seam(h);
            h.assertTrue(zipper != null && zipper.drawn(), "zipper");
            finishStitch(zipper);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // anchorB() gives stop B's block. It may already be SKIN if the cut reached it, so
                // both are accepted.
                BlockPos anchor = zipper.anchorB();
                h.assertTrue(h.getLevel().getBlockState(anchor).is(Blocks.STONE)
                    || h.getLevel().getBlockState(anchor).is(WorldSeamDart.SKIN.get()),
                    "stop B's block");
                // Flag 3 updates neighbours and sends the change to clients.
                h.getLevel().setBlock(anchor, Blocks.AIR.defaultBlockState(), 3);
            }).thenExecuteAfter(2, () ->
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.UNSTITCHING,
                    "breaking a stop's block closes it and unstitches"))
                .thenExecuteAfter(RUN, () -> {
                    // Both darts drop, and the ledger is clean after the unstitch.
                    h.assertTrue(seams(h).isEmpty() && dartItems(h) == 2, "both darts drop");
                    h.assertTrue(ours(h) == 0, "ledger clean");
                }).thenSucceed();
        });
    }

    /**
     * Tests recovery when the zipper loses its ledger handle, is removed or unloaded, plus the
     * seam commands and right-clicking the tab.
     */
    private static void safety() {
        FwipGameTests.test("dart/world_seam_dart_ledger_restore", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                // A non-null handle exists while the seam is open.
                UUID handle = zipper.ledgerHandle();
                h.assertTrue(handle != null, "a live handle while open");
                // release the handle, orphaning the zipper's ledger entries
                WorldChangeLedger.releaseHandle(handle);
            }).thenExecuteAfter(8, () -> {
                // Eight ticks after the release, the ledger alone must have put the wall back and
                // dropped its entries.
                h.assertTrue(wallWhole(h, Blocks.STONE),
                    "the ledger restored the orphaned wall exactly");
                h.assertTrue(ours(h) == 0, "no entries left");
            }).thenWaitUntil(() -> h.assertTrue(!zipper.phase().open(),
                "the zipper noticed its wall is back")).thenExecute(() -> {
                    // Once the zipper leaves the open phases, its return opening must be gone too.
                    h.assertTrue(zipper.returnOpening() == null, "and closed its far end");
                }).thenSucceed();
        });

        // a zipper removed outright while open restores its wall, closes its
        // far end and drops its darts
        FwipGameTests.test("dart/world_seam_dart_removed_zipper", h -> {
            wall(h, 1, Blocks.STONE);
            // Two plain dart entities, so the removal can drop two items.
            WorldSeamEntity zipper = wallZipper(h, dart(h, false), dart(h, false));
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            // Kept in an array so the later step can check the far end after the zipper is gone.
            SeamRiftEntity[] rift = new SeamRiftEntity[1];
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                rift[0] = zipper.returnOpening();
                // discard removes the zipper without an unload reason.
                zipper.discard();
            }).thenExecuteAfter(3, () -> {
                // Three ticks later the wall is whole, the far end is closed and both darts lie on
                // the ground.
                h.assertTrue(wallWhole(h, Blocks.STONE),
                    "a zipper removed while open restores its wall on the next tick");
                // A null rift also passes, since there is then no far end to close.
                h.assertTrue(rift[0] == null || rift[0].isRemoved(), "its far end closes");
                h.assertTrue(dartItems(h) == 2, "its darts drop");
            }).thenSucceed();
        });

        // a zipper unloaded while open restores its wall but keeps its darts
        FwipGameTests.test("dart/world_seam_dart_unloaded_zipper", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, dart(h, false), dart(h, false));
            open(h, zipper, SeamDestinations.Kind.OVERWORLD, null);
            // Removal with UNLOADED_TO_CHUNK, the reason a chunk unload gives.
            h.startSequence().thenWaitUntil(() -> assertOpen(h, zipper))
                .thenExecute(() -> zipper.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK))
                .thenExecuteAfter(3, () -> {
                    h.assertTrue(wallWhole(h, Blocks.STONE),
                        "unloaded while open: the wall is restored");
                    // No dart items: unlike discard, an unload drops nothing.
                    h.assertTrue(dartItems(h) == 0, "the darts stay with the saved zipper");
                }).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_commands", h -> {
            wall(h, 1, Blocks.STONE);
            ServerLevel level = h.getLevel();
            // A server command source set in the test level at local (9.5, 1, 4), with its output
            // suppressed.
            CommandSourceStack source = level.getServer().createCommandSourceStack()
                .withLevel(level).withPosition(h.absoluteVec(new Vec3(9.5, 1.0, 4.0)))
                .withSuppressedOutput();
            // /fwip seam make draws a zipper between two points
            Vec3 pointA = h.absoluteVec(new Vec3(9.25, 1.6, 8.0));
            // (9.25, 1.6) to (10.4, 4.1) is sqrt(1.3225 + 6.25), about 2.75, apart on the wall's
            // north face.
            Vec3 pointB = h.absoluteVec(new Vec3(10.4, 4.1, 8.0));
            // Locale.ROOT keeps the decimal point a '.', so the coordinates parse whatever the
            // default locale. Three decimals stay well inside the 0.001 check.
            level.getServer().getCommands().performPrefixedCommand(source,
                String.format(Locale.ROOT,
                    "fwip seam make %.3f %.3f %.3f %.3f %.3f %.3f north",
                    pointA.x, pointA.y, pointA.z, pointB.x, pointB.y, pointB.z));
            WorldSeamEntity zipper = seam(h);
            h.assertTrue(zipper != null
                && zipper.geometry().stopA().distanceTo(pointA) < 0.001
                && zipper.geometry().stopB().distanceTo(pointB) < 0.001,
                "/fwip seam make: exactly between the two points");
            // Skips stitching, so the open command can act after two ticks.
            finishStitch(zipper);
            // Block (9, 2, 8) lies on the line. At y 2 the line is (2 - 1.6) / 2.5 = 0.16 of the
            // way along, so x = 9.25 + 0.16 × 1.15 ≈ 9.43, inside block 9.
            BlockPos rel = h.absolutePos(new BlockPos(9, 2, 8));
            // The block's absolute coordinates, with a leading space, appended to the open and
            // close commands.
            String at = " " + rel.getX() + " " + rel.getY() + " " + rel.getZ();
            h.startSequence().thenExecuteAfter(2, () -> {
                level.getServer().getCommands().performPrefixedCommand(
                    source, "fwip seam open" + at + " end");
                // The open command pulls the zipper the same way open() does, leaving it SEEKING.
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.SEEKING,
                    "/fwip seam open ... end");
            }).thenWaitUntil(() -> assertOpen(h, zipper)).thenExecute(() -> {
                h.assertTrue(zipper.destination().level().dimension() == Level.END,
                    "forced to the End");
                level.getServer().getCommands().performPrefixedCommand(
                    source, "fwip seam close" + at);
                // The close command starts ZIPPING at once; RUN ticks later the wall must be
                // whole.
                h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.ZIPPING,
                    "/fwip seam close");
            }).thenExecuteAfter(RUN, () ->
                h.assertTrue(wallWhole(h, Blocks.STONE), "closed")).thenSucceed();
        });

        FwipGameTests.test("dart/world_seam_dart_interact", h -> {
            wall(h, 1, Blocks.STONE);
            WorldSeamEntity zipper = wallZipper(h, null, null);
            h.startSequence().thenExecuteAfter(2, () -> {
                // A real player at local (5.5, 6.5) does the clicking.
                ServerPlayer player = DartTestKit.realPlayer(h, 5.5, 6.5);
                // finally removes the player even when an assertion throws.
                try {
                    h.assertTrue(zipper.isPickable(), "the pull tab can be clicked");
                    // Right-clicking with the main hand at the zipper's own position must consume
                    // the action and start the pull.
                    h.assertTrue(zipper.interact(player, InteractionHand.MAIN_HAND,
                        zipper.position()).consumesAction(), "right-click the pull tab");
                    // While SEEKING, a second right-click must not consume the action.
                    h.assertTrue(zipper.phase() == WorldSeamEntity.Phase.SEEKING,
                        "it strains toward somewhere");
                    // straining: a second pull finds it busy
                    h.assertTrue(!zipper.interact(player, InteractionHand.MAIN_HAND,
                        zipper.position()).consumesAction(), "a straining zipper can't be pulled again");
                } finally {
                    DartTestKit.leave(h, player);
                }
            }).thenWaitUntil(() -> assertOpen(h, zipper))
                .thenExecute(() -> tidy(h, zipper)).thenSucceed();
        });
    }

    /**
     * Tests the dart hitting creatures and players, where it only does dart damage and makes no
     * seam.
     */
    private static void creatures() {
        FwipGameTests.test("dart/world_seam_dart_on_mob", h -> {
            // Two creepers at local (4, 8) and (10, 8), one for each hit.
            Creeper creeper = DartTestKit.mob(h, EntityTypes.CREEPER, 4, 8, false);
            Creeper barbedHit = DartTestKit.mob(h, EntityTypes.CREEPER, 10, 8, false);
            DartTestKit.hit(h, DartTypes.WORLD_SEAM, creeper);
            // The second creeper is hit through the overload taking an extra null and true, and is
            // then expected to take 2.5 damage with a barbed stuck dart, against 2.0 for the
            // first.
            DartTestKit.hit(h, DartTypes.WORLD_SEAM, barbedHit, null, true);
            DartTestKit.assertNear(h, lost(creeper), 2.0, 0.01, "on a creature it is only a dart: 2 damage");
            DartTestKit.assertNear(h, lost(barbedHit), 2.5, 0.01, "barbed");
            // Exactly one dart stuck in the plain-hit creeper.
            DartTestKit.assertStuck(h, creeper, 1);
            // The first stuck dart in the second creeper carries the barbed flag.
            h.assertTrue(StuckDarts.list(barbedHit).get(0).barbed(), "the barbed dart sticks barbed");
            h.assertTrue(seams(h).isEmpty() && creeper.getActiveEffects().isEmpty(),
                "no zipper and no effect");
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_boss", h -> {
            // An elder guardian stands in as the boss.
            ElderGuardian boss = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.WORLD_SEAM, boss);
            h.assertTrue(boss.getActiveEffects().isEmpty() && seams(h).isEmpty(),
                "bosses are immune (Control)");
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_player", h -> {
            // A survival player gets the same check: no effects and no seam.
            Player player = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, DartTypes.WORLD_SEAM, player);
            h.assertTrue(player.getActiveEffects().isEmpty() && seams(h).isEmpty(),
                "players are immune: only the dart");
            h.succeed();
        });

        FwipGameTests.test("dart/world_seam_dart_pull", h -> {
            Villager villager = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.WORLD_SEAM, villager);
            // Health is read after the hit, so the later check is that nothing changes from here
            // on.
            float before = villager.getHealth();
            // Retries until no dart is stuck in the villager, with its health unchanged and no
            // effects.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, villager, 0);
                DartTestKit.assertNear(h, villager.getHealth(), before, 0.01,
                    "Pull: None, pulling changes nothing");
                h.assertTrue(villager.getActiveEffects().isEmpty(), "no effect");
            });
        });
    }

    /**
     * Looks up config values by dotted key through FwipConfig.find and fails the test when a key
     * is not found. Callers cast the wildcard result to the type they expect.
     */
    private static final class ConfigValueAccess {
        static ConfigValue<?> value(String key) {
            ConfigValue<?> value = FwipConfig.find(key);
            // fail throws, so a null is never returned.
            if (value == null) fail("no config value " + key);
            return value;
        }
    }
}
