/*
 * Registers GameTests for four darts that reshape or hold the ground under a creature: Ground is
 * Lava, Domino, Rubber World and Moonwalk. register() runs one group method per dart, and each
 * group registers named lambdas with FwipGameTests. Each test builds its scene in the 16×16 test
 * space with helpers such as walls, ground, free and place. It applies the dart through
 * DartTestKit.hit or by calling the behaviour's own methods, then checks results at set ticks with
 * runAfterDelay or succeedWhen. Block changes are checked by scanning a 16×8×16 box, by
 * snapshot/diff maps, or by counting WorldChangeLedger entries under each dart's owner string.
 * Five shared checks run the same hit matrix for every dart type.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.DominoDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.GroundIsLavaDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.MoonwalkDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberPatch;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberPullPayload;
import com.milelor.fwip.dart.behavior.absurd.terrain.RubberWorldDart;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * GameTests for the absurd "Terrain modder" darts: Ground is Lava, Domino,
 * Rubber World and Moonwalk. Each is driven through {@link DartTestKit}, the
 * registered behaviour, or the behaviour's own direct seams.
 */
public final class AbsurdTerrainTests {

    /**
     * Holds only static members, so no instances are made.
     */
    private AbsurdTerrainTests() {}

    // ===== helpers =====

    private static Holder<MobEffect> effect(DartType t) {
        // Looks the behaviour up in the registry on every call. bossImmune and playerImmune test
        // this for null before asserting on it, so a dart with no effect holder still passes those
        // checks.
        return DartBehaviors.get(t).effectHolder();
    }

    private static GroundIsLavaDart lava() {
        // This and the four accessors below cast the registered behaviour to its concrete class so
        // tests can reach dart-specific calls such as steer, placeStone, walkStep or launch. A
        // registry that maps the type to another class fails here with a ClassCastException.
        return (GroundIsLavaDart) DartBehaviors.get(DartTypes.GROUND_IS_LAVA);
    }

    private static DominoDart domino() {
        return (DominoDart) DartBehaviors.get(DartTypes.DOMINO);
    }

    private static RubberWorldDart rubber() {
        return (RubberWorldDart) DartBehaviors.get(DartTypes.RUBBER_WORLD);
    }

    private static MoonwalkDart moonwalk() {
        return (MoonwalkDart) DartBehaviors.get(DartTypes.MOONWALK);
    }

    private static ConstellationDart stars() {
        return (ConstellationDart) DartBehaviors.get(DartTypes.CONSTELLATION);
    }

    /** A synthetic block hit on {@code face} of the block at the test-relative {@code pos}. */
    private static DartBlockHit blockHit(GameTestHelper h, DartType t, int x, int y, int z,
            Direction face, @Nullable Entity shooter) {
        // Builds the hit without firing a dart. The position is made absolute first, so callers
        // pass test-relative block coordinates.
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(x, y, z));
        // The hit point is the block centre moved half a block along the face normal, so it lies
        // on that face. For example, the UP face of (8, 0, 8) gives y 0.5 + 0.5 = 1.0, the top
        // surface.
        Vec3 at = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The vector after the hit point is the opposite face's unit vector, pointing into the
        // block. The block state is read from the live level at the moment of the call.
        return new DartBlockHit(level, null, pos, face, level.getBlockState(pos), at,
                Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()), shooter, t, false);
    }

    private static void hitDir(GameTestHelper h, DartType t, LivingEntity target,
            @Nullable Entity shooter, boolean barbed, Vec3 dir) {
        // Damage is built as for a fired dart: the base firing damage, plus the barbed bonus only
        // when barbed is true.
        float dmg = (float) (CoreValues.Firing.BASE_DAMAGE.d()
                + (barbed ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0.0));
        // Goes straight to DartHits.applyDirect with a caller-chosen direction instead of using
        // DartTestKit.hit.
        DartHits.applyDirect(h.getLevel(), t, target, shooter, barbed, dmg, dir);
    }

    /** A mob spawned to stay put, with its absolute position set to the test coordinates. */
    private static <E extends Mob> E free(GameTestHelper h, EntityType<E> type, double x,
            double y, double z) {
        // The spawn needs a block position, so each coordinate is floored (7.5 becomes 7). place()
        // then moves the mob to the exact fractional point. setPersistenceRequired keeps the mob
        // from despawning while a long test runs.
        E e = h.spawnWithNoFreeWill(type, new BlockPos((int) Math.floor(x), (int) Math.floor(y),
                (int) Math.floor(z)));
        e.setPersistenceRequired();
        place(h, e, x, y, z);
        return e;
    }

    private static void place(GameTestHelper h, Entity e, double x, double y, double z) {
        // Converts test-relative to absolute coordinates and keeps the entity's current yaw and
        // pitch. Callers use this for mobs, items and real players.
        Vec3 at = h.absoluteVec(new Vec3(x, y, z));
        e.snapTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
    }

    /** A mock survival player placed at the test-relative position. */
    private static Player survivalPlayer(GameTestHelper h, double x, double z) {
        Player p = h.makeMockPlayer(GameType.SURVIVAL);
        // y 1.0 is the top of the test floor at relative y 0. Yaw and pitch are zeroed so the
        // player's facing is fixed.
        Vec3 at = h.absoluteVec(new Vec3(x, 1.0, z));
        p.snapTo(at.x, at.y, at.z, 0.0f, 0.0f);
        return p;
    }

    /** Barrier walls around the 16×16 test space (0-15): a closed arena. */
    private static void walls(GameTestHelper h) {
        // Each pass sets both parallel edges for one index, so the ring at x 0/15 and z 0/15 for y
        // 1-4 takes 16 × 4 passes. Corner cells are set twice, which has no further effect. Tests
        // that need a closed arena, so a panicking or pulled mob cannot leave it, call this first.
        for (int i = 0; i < 16; i++) {
            for (int y = 1; y <= 4; y++) {
                h.setBlock(i, y, 0, Blocks.BARRIER);
                h.setBlock(i, y, 15, Blocks.BARRIER);
                h.setBlock(0, y, i, Blocks.BARRIER);
                h.setBlock(15, y, i, Blocks.BARRIER);
            }
        }
    }

    /**
     * Scans relative x 0-15, y 0-7, z 0-15. Blocks above y 7 or outside the 16×16 space are not
     * counted.
     */
    private static int countBlocks(GameTestHelper h, Block b) {
        int n = 0;
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                for (int z = 0; z < 16; z++) {
                    if (h.getBlockState(new BlockPos(x, y, z)).is(b)) n++;
                }
            }
        }
        return n;
    }

    /**
     * Covers the same box as countBlocks and returns test-relative positions. Callers that touch
     * the level directly must convert them with absolutePos.
     */
    private static List<BlockPos> find(GameTestHelper h, Block b) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                for (int z = 0; z < 16; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (h.getBlockState(p).is(b)) out.add(p);
                }
            }
        }
        return out;
    }

    private static int ledgerEntries(GameTestHelper h, String owner) {
        // The box starts at the absolute test origin, is stretched 16 along x and z and 60 up, and
        // is inflated by 1, so it spans relative x and z from -1 to 17 and y from -1 to 61. A cell
        // counts when its centre lies inside, e.g. relative (8, 3, 8) at centre (8.5, 3.5, 8.5).
        AABB box = new AABB(h.absolutePos(BlockPos.ZERO)).expandTowards(16, 60, 16).inflate(1);
        int n = 0;
        for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(h.getLevel())) {
            // The owner string is compared with equals on the argument, so an entry with no owner
            // never matches.
            if (owner.equals(e.owner()) && box.contains(Vec3.atCenterOf(e.pos()))) n++;
        }
        return n;
    }

    /** Fire every Panic Stone's crumble tick now, as its lifetime would. */
    private static void crumbleStones(GameTestHelper h) {
        // Runs each stone's block tick at once instead of waiting for its scheduled tick, so a
        // test can reach the crumble step at a chosen moment. find returns relative positions,
        // hence the absolutePos conversion.
        for (BlockPos p : find(h, GroundIsLavaDart.PANIC_STONE.get())) {
            BlockPos abs = h.absolutePos(p);
            h.getLevel().getBlockState(abs).tick(h.getLevel(), abs, h.getLevel().getRandom());
        }
    }

    /** Deliver a direct hit regardless of the remaining damage cooldown. */
    private static void strike(GameTestHelper h, LivingEntity target, DamageSource source) {
        // Clearing the cooldown lets this 1-point hit land even right after the dart's own impact.
        // Without it, a hit inside the invulnerability window would be dropped and the Domino
        // tests would see no topple.
        target.damageCooldownTime = 0;
        target.hurtServer(h.getLevel(), source, 1.0f);
    }

    private static <E extends Entity> List<E> all(GameTestHelper h, Class<E> c) {
        // The test bounds are widened by 2 sideways and 64 upward, so entities a little outside
        // the arena or flung high still count.
        return h.getLevel().getEntitiesOfClass(c, h.getBounds().inflate(2, 64, 2));
    }

    // ===== the shared hit matrix =====

    private static void sticksOnBlock(GameTestHelper h, DartType t) {
        // Hits the top face of floor block (8, 0, 8) with no shooter. The result must be STICK,
        // and the cell above, (8, 1, 8), must still be air.
        BlockOutcome out = DartBehaviors.get(t).onHitBlock(
                blockHit(h, t, 8, 0, 8, Direction.UP, null));
        h.assertTrue(out == BlockOutcome.STICK, t.path() + " on a block should stick, got " + out);
        h.assertTrue(h.getBlockState(new BlockPos(8, 1, 8)).isAir(), "nothing placed on the block");
        h.succeed();
    }

    private static void bossImmune(GameTestHelper h, DartType t) {
        // A Warden stands in as the boss. The check is that the dart adds no effect and that
        // MobControl still lets it move.
        Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
        DartTestKit.hit(h, t, w);
        if (effect(t) != null) DartTestKit.assertEffect(h, w, effect(t), false);
        h.assertTrue(MobControl.mayMove(w), "a boss is never held");
        h.succeed();
    }

    private static void playerImmune(GameTestHelper h, DartType t) {
        // A mock survival player at the arena centre. The player must get no effect and must stay
        // free to move.
        Player p = survivalPlayer(h, 8.5, 8.5);
        DartTestKit.hit(h, t, p);
        if (effect(t) != null) DartTestKit.assertEffect(h, p, effect(t), false);
        h.assertTrue(MobControl.mayMove(p), "players are immune (6.1)");
        h.succeed();
    }

    private static void barbedSticks(GameTestHelper h, DartType t, boolean effectExpected) {
        Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
        float before = pig.getHealth();
        // The true flag marks the hit as barbed. The assertion expects 2.5 health lost, within
        // 0.01.
        DartTestKit.hit(h, t, pig, null, true);
        DartTestKit.assertNear(h, before - pig.getHealth(), 2.5, 0.01, "barbed impact damage");
        if (effectExpected) DartTestKit.assertEffect(h, pig, effect(t), true);
        // The isEmpty test runs first, so get(0) never throws when nothing stuck.
        h.assertTrue(!StuckDarts.list(pig).isEmpty() && StuckDarts.list(pig).get(0).barbed(),
                "barbed dart stuck");
        h.succeed();
    }

    private static void pullReduce(GameTestHelper h, DartType t, int expectedStart) {
        // Fixes the test random with a seed so the run repeats. The walls keep the villager inside
        // while the dart works on it.
        DartTestKit.seed(11L);
        walls(h);
        Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
        DartTestKit.hit(h, t, v);
        MobEffectInstance first = v.getEffect(effect(t));
        // The duration must equal expectedStart exactly, so this check runs in the same tick as
        // the hit, before any countdown.
        h.assertTrue(first != null && first.getDuration() == expectedStart,
                t.path() + ": " + expectedStart + " ticks, got "
                        + (first == null ? "none" : first.getDuration()));
        h.assertTrue(t.pullRule() == PullRule.REDUCE, "Pull: Reduce");
        final int start = first.getDuration();
        // succeedWhen retries every tick until both checks pass or the test times out. The dart
        // must be gone, and the effect must be gone or more than 60 ticks under its start; from
        // 400 that means below 340.
        h.succeedWhen(() -> {
            DartTestKit.assertStuck(h, v, 0);
            MobEffectInstance inst = v.getEffect(effect(t));
            h.assertTrue(inst == null || inst.getDuration() < start - 60,
                    "effect reduced by the pull");
        });
    }

    // ===== registration =====

    public static void register() {
        // Each group method only registers its tests with FwipGameTests and runs none, so the
        // order here sets only the order of registration.
        groundIsLavaTests();
        dominoTests();
        rubberWorldTests();
        moonwalkTests();
    }

    // ======================================================================
    //  GROUND IS LAVA DART
    // ======================================================================

    private static void groundIsLavaTests() {
        // A panicking creature stands on a Panic Stone at once and runs,
        // leaving a trail of stones behind it.
        FwipGameTests.test("dart/ground_is_lava_dart", h -> {
            // A fixed seed makes the panic heading and path repeat. walls() keeps the run inside
            // the 16×16 space.
            DartTestKit.seed(3L);
            walls(h);
            Pig pig = free(h, EntityTypes.PIG, 7.5, 1.0, 7.5);
            Vec3 start = pig.position();

            DartTestKit.hit(h, DartTypes.GROUND_IS_LAVA, pig);
            MobEffectInstance inst = pig.getEffect(effect(DartTypes.GROUND_IS_LAVA));
            // Checked in the hit's own tick, so the duration must still be the full 400.
            h.assertTrue(inst != null && inst.getDuration() == 400, "panics for 400");

            h.runAfterDelay(2, () -> {
                // The 0.0001 nudge keeps a y that floating-point math puts just under a whole
                // number from landing in the cell below.
                BlockPos feet = BlockPos.containing(pig.getX(), pig.getY() + 0.0001, pig.getZ());
                h.assertTrue(h.getLevel().getBlockState(feet).is(GroundIsLavaDart.PANIC_STONE.get()),
                        "it stands on a Panic Stone at once");
                // The pig's feet must stand at least 0.18 above the floor of the stone's cell, so
                // it rests on the stone rather than on the block below.
                h.assertTrue(pig.getY() >= feet.getY() + 0.18, "lifted onto the stone, not touching the floor");
                h.assertTrue(WorldChangeLedger.isRecorded(h.getLevel(), feet), "the stone is in the ledger");
                h.assertTrue(DartDataManager.visual(pig, "fwip:ground_is_lava") == 1, "the panic visual is on");
                h.assertFalse(Float.isNaN(lava().heading(pig)), "it has a panic heading");
            });

            // A panic in a flat room: the mob runs and drops the stones it leaves.
            h.runAfterDelay(50, () -> {
                // By tick 50 the pig must be more than 2 blocks from where it started and must
                // have left at least 5 stones in the 16×8×16 scan box.
                h.assertTrue(pig.position().distanceTo(start) > 2.0,
                        "it ran: " + pig.position().distanceTo(start));
                int stones = countBlocks(h, GroundIsLavaDart.PANIC_STONE.get());
                h.assertTrue(stones >= 5, "a trail of stepping stones: " + stones);
                BlockPos feet = BlockPos.containing(pig.getX(), pig.getY() + 0.0001, pig.getZ());
                // Passes either while the pig is in the air or while the block at its feet is a
                // Panic Stone.
                h.assertTrue(!pig.onGround()
                        || h.getLevel().getBlockState(feet).is(GroundIsLavaDart.PANIC_STONE.get()),
                        "on a stone");
                h.succeed();
            });
        });

        // Stones go down where they ARE: over a gap the creature bridges it at
        // its own height instead of walking off into it.
        FwipGameTests.test("dart/ground_is_lava_dart_bridge", h -> {
            DartTestKit.seed(4L);
            walls(h);
            // A two-high stone platform fills x 1-6, z 1-14, so its top is at y 3. East of it, x
            // 7-14 is a gap down to the test floor at y 0.
            for (int x = 1; x <= 6; x++) {
                for (int z = 1; z <= 14; z++) {
                    h.setBlock(x, 1, z, Blocks.STONE);
                    h.setBlock(x, 2, z, Blocks.STONE);
                }
            }
            // The pig starts on the platform top. The effect is applied directly with no shooter,
            // without a dart hit.
            Pig pig = free(h, EntityTypes.PIG, 4.5, 3.0, 7.5);
            lava().applyEffect(pig, null, 400, 1);
            // steer is called one tick later with yaw -90, which faces +x (the same yaw
            // TerrainYaw.east accepts), so the run heads straight over the gap.
            h.runAfterDelay(1, () -> lava().steer(pig, -90.0f, 200));

            h.runAfterDelay(40, () -> {
                // The gap (x 7-12, z 5-10 in test terms) should be bridged at y=3.
                int bridge = 0;
                // Only y 3, the platform's top level, is searched. Stones laid lower would mean
                // the pig dropped into the gap.
                for (int x = 7; x <= 12; x++) {
                    for (int z = 5; z <= 10; z++) {
                        if (h.getBlockState(new BlockPos(x, 3, z)).is(GroundIsLavaDart.PANIC_STONE.get())) {
                            bridge++;
                        }
                    }
                }
                h.assertTrue(bridge >= 3, "a bridge of stones at its own level over the gap: " + bridge);
                // 2.9 relative, made absolute, sits just under the platform top at 3. A pig that
                // fell into the gap would be near y 1.
                h.assertTrue(pig.getY() > h.absoluteVec(new Vec3(0, 2.9, 0)).y,
                        "it ran across at its level, it did not drop into the gap");
                h.succeed();
            });
        });

        // Over water the stones lie on the surface; the creature runs over it.
        FwipGameTests.test("dart/ground_is_lava_dart_water", h -> {
            DartTestKit.seed(5L);
            walls(h);
            // Water replaces the floor's top layer at y 1 for x 7-14, so the pig starting at x 4.5
            // runs east into it.
            for (int x = 7; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    h.setBlock(x, 1, z, Blocks.WATER);
                }
            }
            Pig pig = free(h, EntityTypes.PIG, 4.5, 1.0, 7.5);
            lava().applyEffect(pig, null, 400, 1);
            h.runAfterDelay(1, () -> lava().steer(pig, -90.0f, 200));
            h.runAfterDelay(45, () -> {
                int overWater = 0;
                for (int x = 7; x <= 13; x++) {
                    for (int z = 4; z <= 11; z++) {
                        // Stones over the water are searched at y 1, the water's own layer, so
                        // they replace the surface cells.
                        if (h.getBlockState(new BlockPos(x, 1, z)).is(GroundIsLavaDart.PANIC_STONE.get())) {
                            overWater++;
                        }
                    }
                }
                h.assertTrue(overWater >= 2, "stones laid over the water: " + overWater);
                h.assertFalse(pig.isInWater(), "it runs over the water on its stones");
                h.succeed();
            });
        });

        // From high up the pig lays a staircase of stones and comes down it
        // step by step instead of falling.
        FwipGameTests.test("dart/ground_is_lava_dart_staircase", h -> {
            DartTestKit.seed(6L);
            // No arena is built: the pig starts 7 blocks above the floor near the west edge and
            // runs east for a long steer, so it must come down during the run.
            Pig pig = free(h, EntityTypes.PIG, 2.5, 7.0, 7.5);
            float health = pig.getHealth();
            lava().applyEffect(pig, null, 400, 1);
            h.runAfterDelay(1, () -> lava().steer(pig, -90.0f, 300));

            h.runAfterDelay(100, () -> {
                Set<Integer> levels = new TreeSet<>();
                // A TreeSet keeps the distinct stone heights. At least 4 separate y levels count
                // as a staircase.
                for (BlockPos p : find(h, GroundIsLavaDart.PANIC_STONE.get())) levels.add(p.getY());
                h.assertTrue(levels.size() >= 4,
                        "a staircase of stones at several heights on the way down: " + levels);
                // Any fall would cost health, so the pig's health must equal its starting value
                // within 0.01.
                DartTestKit.assertNear(h, pig.getHealth(), health, 0.01, "no fall damage: it came down the stairs");
                h.succeed();
            });
        });

        // Stones crumble at the end of their life and every cell is restored.
        FwipGameTests.test("dart/ground_is_lava_dart_stones_expire", h -> {
            DartTestKit.seed(7L);
            walls(h);
            Pig pig = free(h, EntityTypes.PIG, 7.5, 1.0, 7.5);
            // A 20-tick effect, so the stones' end can be reached within the test.
            lava().applyEffect(pig, null, 20, 1);

            h.runAfterDelay(10, () -> {
                h.assertTrue(countBlocks(h, GroundIsLavaDart.PANIC_STONE.get()) > 0, "stones while it panics");
                for (BlockPos p : find(h, GroundIsLavaDart.PANIC_STONE.get())) {
                    BlockPos abs = h.absolutePos(p);
                    // Each stone must have a pending block tick of its own type in the level's
                    // tick list. That tick is what crumbleStones later runs by hand.
                    h.assertTrue(h.getLevel().getBlockTicks().hasScheduledTick(abs, GroundIsLavaDart.PANIC_STONE.get()),
                            "each stone has its crumble tick scheduled " + p.toShortString());
                }
            });
            // Past the lifetime, run the ticks that would have eaten them.
            h.runAfterDelay(26, () -> {
                // By tick 26 the 20-tick effect must be over before the stones are crumbled.
                DartTestKit.assertEffect(h, pig, effect(DartTypes.GROUND_IS_LAVA), false);
                crumbleStones(h);
            });
            h.runAfterDelay(30, () -> {
                h.assertTrue(countBlocks(h, GroundIsLavaDart.PANIC_STONE.get()) == 0,
                        "every stone crumbled at the end of its life");
                // Restoring a cell must also remove its ledger entry, so no entries for this owner
                // stay in the box.
                h.assertTrue(ledgerEntries(h, "fwip:ground_is_lava_dart") == 0, "and every cell was restored");
                h.succeed();
            });
        });

        // The run passes through grass, so every blade of grass comes back
        // exactly as it was, tall grass's upper half included.
        FwipGameTests.test("dart/ground_is_lava_dart_restores_plants", h -> {
            DartTestKit.seed(8L);
            walls(h);
            // A grass floor under the whole arena, so the grass plants above have valid ground.
            for (int x = 1; x <= 14; x++) {
                for (int z = 1; z <= 14; z++) {
                    h.setBlock(x, 0, z, Blocks.GRASS_BLOCK);
                }
            }
            for (int x = 5; x <= 12; x++) {
                for (int z = 6; z <= 9; z++) {
                    // A checkerboard: cells where x + z is even get short grass, the others tall
                    // grass, which fills y 1 and y 2.
                    if ((x + z) % 2 == 0) {
                        h.setBlock(x, 1, z, Blocks.SHORT_GRASS);
                    } else {
                        DoublePlantBlock.placeAt(h.getLevel(), Blocks.TALL_GRASS.defaultBlockState(),
                                h.absolutePos(new BlockPos(x, 1, z)), 2);
                    }
                }
            }
            // Records every state in x 1-14, y 1-3, z 1-14 before the run, tall grass upper halves
            // at y 2 included.
            Map<BlockPos, BlockState> before = new HashMap<>();
            for (int x = 1; x <= 14; x++) {
                for (int y = 1; y <= 3; y++) {
                    for (int z = 1; z <= 14; z++) {
                        BlockPos p = new BlockPos(x, y, z);
                        before.put(p, h.getBlockState(p));
                    }
                }
            }
            Pig pig = free(h, EntityTypes.PIG, 4.5, 1.0, 7.5);
            // A 25-tick effect steered east through the grass. Stones must exist at tick 20, are
            // crumbled at 30, and the cells are compared at 34.
            lava().applyEffect(pig, null, 25, 1);
            h.runAfterDelay(1, () -> lava().steer(pig, -90.0f, 200));
            h.runAfterDelay(20, () -> h.assertTrue(countBlocks(h, GroundIsLavaDart.PANIC_STONE.get()) > 0,
                    "stones through the grass"));
            h.runAfterDelay(30, () -> crumbleStones(h));
            h.runAfterDelay(34, () -> {
                List<String> diff = new ArrayList<>();
                for (Map.Entry<BlockPos, BlockState> en : before.entrySet()) {
                    BlockState now = h.getBlockState(en.getKey());
                    // BlockState equality compares every property, so a tall grass half that comes
                    // back as the wrong half shows up as a difference.
                    if (!now.equals(en.getValue())) {
                        diff.add(en.getKey().toShortString() + " " + en.getValue() + " -> " + now);
                    }
                }
                h.assertTrue(diff.isEmpty(), "grass restored exactly, both halves of the tall grass: " + diff);
                h.succeed();
            });
        });

        // A stone placed into tall grass takes both halves, and both come back.
        FwipGameTests.test("dart/ground_is_lava_dart_double_plant", h -> {
            BlockPos lo = h.absolutePos(new BlockPos(8, 1, 8));
            h.setBlock(8, 0, 8, Blocks.GRASS_BLOCK);
            DoublePlantBlock.placeAt(h.getLevel(), Blocks.TALL_GRASS.defaultBlockState(), lo, 18);
            // Both halves' exact states are kept so the restore can be compared with them after
            // the crumble.
            BlockState lower = h.getLevel().getBlockState(lo);
            BlockState upper = h.getLevel().getBlockState(lo.above());
            h.assertTrue(lower.is(Blocks.TALL_GRASS) && upper.is(Blocks.TALL_GRASS),
                    "tall grass set up: " + lower + " / " + upper);

            // placeStone is called directly on the lower half with no owner entity. It must report
            // success.
            h.assertTrue(lava().placeStone(h.getLevel(), lo, null), "a stone into the tall grass");
            // Putting the stone on the lower half must also clear the upper half, and the ledger
            // must record that upper cell too so it can come back.
            h.assertTrue(h.getLevel().getBlockState(lo.above()).isAir(), "the upper half goes with it");
            h.assertTrue(WorldChangeLedger.isRecorded(h.getLevel(), lo.above()), "recorded too");

            // The single crumble pass must restore both cells from the ledger, each equal to its
            // state before the stone.
            crumbleStones(h);
            h.assertTrue(h.getLevel().getBlockState(lo).equals(lower), "lower half back: " + h.getLevel().getBlockState(lo));
            h.assertTrue(h.getLevel().getBlockState(lo.above()).equals(upper),
                    "upper half back: " + h.getLevel().getBlockState(lo.above()));
            h.succeed();
        });

        // Stones obey dart protection: an adventure-mode shooter places none.
        FwipGameTests.test("dart/ground_is_lava_dart_protection", h -> {
            DartTestKit.seed(9L);
            walls(h);
            // A real player, not a mock, in adventure mode acts as the shooter. The effect must
            // still apply; only placing stones is refused.
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.5, 2.5);
            shooter.setGameMode(GameType.ADVENTURE);
            Pig pig = free(h, EntityTypes.PIG, 7.5, 1.0, 7.5);
            DartTestKit.hit(h, DartTypes.GROUND_IS_LAVA, pig, shooter, false);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.GROUND_IS_LAVA), true);

            h.runAfterDelay(20, () -> {
                int stones = countBlocks(h, GroundIsLavaDart.PANIC_STONE.get());
                // The shooter is removed before the assertion, so a failing check does not leave
                // the player in the level.
                DartTestKit.leave(h, shooter);
                h.assertTrue(stones == 0,
                        "an adventure-mode shooter may not place blocks: no stones (F2.5), got " + stones);
                h.succeed();
            });
        });

        // The Ground is Lava dart runs through the five shared checks, starting the pull test from
        // 400 ticks.
        FwipGameTests.test("dart/ground_is_lava_dart_pull_reduce",
                h -> pullReduce(h, DartTypes.GROUND_IS_LAVA, 400));
        FwipGameTests.test("dart/ground_is_lava_dart_barbed", h -> barbedSticks(h, DartTypes.GROUND_IS_LAVA, true));
        FwipGameTests.test("dart/ground_is_lava_dart_boss_immune", h -> bossImmune(h, DartTypes.GROUND_IS_LAVA));
        FwipGameTests.test("dart/ground_is_lava_dart_player", h -> playerImmune(h, DartTypes.GROUND_IS_LAVA));
        FwipGameTests.test("dart/ground_is_lava_dart_on_block", h -> sticksOnBlock(h, DartTypes.GROUND_IS_LAVA));
    }

    // ======================================================================
    //  DOMINO DART
    // ======================================================================

    private static void dominoTests() {
        // A zombie hit by a Domino Dart stands rigid: no moving, turning or attacking.
        FwipGameTests.test("dart/domino_dart", h -> {
            // The zombie is spawned without free will at the centre cell, so only the dart decides
            // whether it may move, turn or attack.
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 1.0, 8.5);
            DartTestKit.hit(h, DartTypes.DOMINO, z);
            MobEffectInstance inst = z.getEffect(effect(DartTypes.DOMINO));
            h.assertTrue(inst != null && inst.getDuration() == 400, "rigid for 400");
            // phase is read twice, and the second read runs only when the first is not null. The
            // enum is compared by name.
            h.assertTrue(domino().phase(z) != null && domino().phase(z).name().equals("RIGID"), "rigid");
            h.assertFalse(MobControl.mayMove(z) || MobControl.mayTurn(z) || MobControl.mayAttack(z),
                    "can't move, turn or attack");
            // The visual value is decoded by DominoDart.phaseOf and must map to 1 for the rigid
            // pose.
            h.assertTrue(DominoDart.phaseOf(DartDataManager.visual(z, "fwip:domino")) == 1, "the rigid pose visual");
            h.succeed();
        });

        // Any hit topples it: it falls, lies stunned, then gets up.
        FwipGameTests.test("dart/domino_dart_topple", h -> {
            // A single zombie is made rigid and then struck once, so the test can follow its
            // phases through the fall.
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 1.0, 8.5);
            // No armour, so the damage checks see the raw numbers.
            z.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
            DartTestKit.hit(h, DartTypes.DOMINO, z);
            // The attacker stands at x 5, west of the target at 8.5, so the topple must head east,
            // toward +x.
            Zombie attacker = DartTestKit.mob(h, EntityTypes.ZOMBIE, 5, 8, false);
            float hp = z.getHealth();

            // An attack from a mob, from the west.
            strike(h, z, h.getLevel().damageSources().mobAttack(attacker));
            // String.valueOf turns a null phase into "null" instead of throwing, so a missing
            // phase fails with a readable message.
            h.assertTrue("FALLING".equals(String.valueOf(domino().phase(z))),
                    "any hit topples it: " + domino().phase(z));
            h.assertTrue(TerrainYaw.east(domino().fallYaw(z)),
                    "falls away from the hit (toward +x): " + domino().fallYaw(z));
            // The effect is removed as soon as the domino starts to fall; the rest runs on the
            // phase state.
            DartTestKit.assertEffect(h, z, effect(DartTypes.DOMINO), false);

            // Fire resistance keeps any burning out of the health checks that follow, so only the
            // slam counts.
            z.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 400, 0, false, false));
            float afterHit = z.getHealth();
            // Mid-fall: no slam damage until it actually lands.
            float[] before = {afterHit};
            h.runAfterDelay(17, () -> {
                // Up to tick 17 the loss since the strike must stay under 1.99, just below the
                // 2-point slam.
                h.assertTrue(afterHit - z.getHealth() < 1.99f,
                        "no slam damage until it lands: " + afterHit + " -> " + z.getHealth());
                h.assertTrue("FALLING".equals(String.valueOf(domino().phase(z))), "still falling (20-tick fall)");
                before[0] = z.getHealth();
            });
            h.runAfterDelay(21, () -> {
                h.assertTrue("LYING".equals(String.valueOf(domino().phase(z))), "lies stunned after its 20-tick fall");
                // Between ticks 17 and 21 the loss must be exactly 2, within 0.01: the slam when
                // it lands.
                DartTestKit.assertNear(h, before[0] - z.getHealth(), 2.0, 0.01, "the slam as it lands: 2 damage");
                h.assertFalse(MobControl.mayMove(z), "stunned");
            });

            // Lying stunned for 60 ticks, then it scrambles up.
            h.runAfterDelay(82, () -> h.assertTrue("RISING".equals(String.valueOf(domino().phase(z))),
                    "gets up after 60 stunned"));
            // By tick 96 the phase must be cleared and movement allowed, while health stays below
            // the value before the strike.
            h.runAfterDelay(96, () -> {
                h.assertTrue(domino().phase(z) == null, "back to normal");
                h.assertTrue(MobControl.mayMove(z), "free again");
                h.assertTrue(hp > z.getHealth(), "hurt overall");
                h.succeed();
            });
        });

        // The chain: each falling domino topples the creature in front of it.
        FwipGameTests.test("dart/domino_dart_chain", h -> {
            List<Zombie> row = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // Five zombies in a line along x: 3.5, 5.0, 6.5, 8.0, 9.5, spaced 1.5 apart at z
                // 8.5.
                row.add(free(h, EntityTypes.ZOMBIE, 3.5 + i * 1.5, 1.0, 8.5));
            }
            // x 6.5 matches the middle of the row, but it stands 3 blocks south at z 11.5, off the
            // line of the fall.
            Zombie aside = free(h, EntityTypes.ZOMBIE, 6.5, 1.0, 11.5);
            DartTestKit.hit(h, DartTypes.DOMINO, row.get(0));

            // Only the first zombie is darted. The attacker at x 1 is west of the row, so the fall
            // runs east along it.
            Zombie attacker = DartTestKit.mob(h, EntityTypes.ZOMBIE, 1, 8, false);
            strike(h, row.get(0), h.getLevel().damageSources().mobAttack(attacker));

            h.assertTrue("FALLING".equals(String.valueOf(domino().phase(row.get(0)))), "the first falls");
            // The next domino must go PENDING and be unable to move in the same tick as the first
            // one's topple.
            h.assertTrue("PENDING".equals(String.valueOf(domino().phase(row.get(1)))),
                    "the next one goes rigid at once");
            h.assertFalse(MobControl.mayMove(row.get(1)), "and can't move");

            // Each toppled domino takes 10 ticks to do its thing to the next.
            h.runAfterDelay(11, () -> {
                h.assertTrue("FALLING".equals(String.valueOf(domino().phase(row.get(1)))), "10 ticks later it topples");
                h.assertTrue(TerrainYaw.east(domino().fallYaw(row.get(1))), "the same way");
                h.assertTrue(domino().chainIndex(row.get(1)) == 2, "2nd in the chain");
            });
            // Four links at 10 ticks each take 40 ticks, so by tick 45 all five must have toppled
            // and the last must be index 5.
            h.runAfterDelay(45, () -> {
                for (int i = 0; i < 5; i++) {
                    String ph = String.valueOf(domino().phase(row.get(i)));
                    h.assertTrue(ph.equals("FALLING") || ph.equals("LYING"), "domino " + (i + 1) + " toppled: " + ph);
                }
                h.assertTrue(domino().chainIndex(row.get(4)) == 5, "5th in the chain");
                // A creature off the line is left alone.
                h.assertTrue(domino().phase(aside) == null, "a creature off to the side is not hit");
                h.succeed();
            });
        });

        // The chain is capped at maxChain: the 51st never appears.
        FwipGameTests.test("dart/domino_dart_max_chain", h -> {
            List<Zombie> row = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                row.add(free(h, EntityTypes.ZOMBIE, 3.5 + i * 1.5, 1.0, 8.5));
            }
            DartTestKit.hit(h, DartTypes.DOMINO, row.get(0));
            // Starts the chain by hand at maxChain() - 3 with yaw -90 (east), so the cap falls
            // inside the five-zombie row. The tests below expect row[2] to reach maxChain() and
            // row[3] never to get a phase.
            domino().toppleAsChainMember(h.getLevel(), row.get(0), -90.0f, domino().maxChain() - 3);
            // The 3rd domino toppled is the 50th: its successor (the 51st) is
            // beyond the cap. Every toppled domino takes 10 ticks to do its
            // thing to the next, so wait out the whole row.
            h.runAfterDelay(50, () -> {
                h.assertTrue(domino().chainIndex(row.get(2)) == domino().maxChain(),
                        "the 3rd of the row is the 50th");
                h.assertTrue(domino().phase(row.get(3)) == null, "max chain 50: the next never became a domino");
                h.succeed();
            });
        });

        // Players are never dominoes, even in the way of a falling one (6.1).
        FwipGameTests.test("dart/domino_dart_players_are_not_dominoes", h -> {
            Zombie z = free(h, EntityTypes.ZOMBIE, 5.5, 1.0, 8.5);
            // The player stands at x 6.8, 1.3 east of the zombie, in the path of its eastward fall
            // from the attacker at x 2.
            Player p = survivalPlayer(h, 6.8, 8.5);
            DartTestKit.hit(h, DartTypes.DOMINO, z);

            Zombie attacker = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 8, false);
            strike(h, z, h.getLevel().damageSources().mobAttack(attacker));
            h.assertTrue(domino().phase(p) == null, "a player in the way never becomes a domino (6.1)");
            h.assertTrue(MobControl.mayMove(p), "and is never held");
            h.succeed();
        });

        // Magic is not "a hit from anywhere".
        FwipGameTests.test("dart/domino_dart_only_hits_topple", h -> {
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 1.0, 8.5);
            DartTestKit.hit(h, DartTypes.DOMINO, z);
            // A magic damage source has no attacker or projectile, and the zombie must stay RIGID
            // after it.
            strike(h, z, h.getLevel().damageSources().magic());
            h.assertTrue("RIGID".equals(String.valueOf(domino().phase(z))),
                    "magic isn't a hit from anywhere: still standing");
            h.succeed();
        });

        // A projectile topples it away from where it CAME from.
        FwipGameTests.test("dart/domino_dart_projectile", h -> {
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 1.0, 8.5);
            DartTestKit.hit(h, DartTypes.DOMINO, z);
            // The arrow is never added to the level; it only serves as the direct entity of the
            // damage source.
            Arrow arrow = new Arrow(EntityTypes.ARROW, h.getLevel());
            Vec3 a = h.absoluteVec(new Vec3(8.5, 2.0, 4.5));
            arrow.snapTo(a.x, a.y, a.z, 0.0f, 0.0f);
            // +z is south in this world, and yaw 0 faces +z, so the fall yaw must wrap to within
            // 15 degrees of 0.
            arrow.setDeltaMovement(0.0, 0.0, 1.5); // flying south
            strike(h, z, h.getLevel().damageSources().arrow(arrow, null));
            float yaw = domino().fallYaw(z);
            h.assertTrue(Math.abs(Mth.wrapDegrees(yaw)) < 15.0f,
                    "an arrow flying south topples it south: " + yaw);
            h.succeed();
        });

        // The effect runs out and the dominoes relax.
        FwipGameTests.test("dart/domino_dart_expires", h -> {
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 1.0, 8.5);
            // A 20-tick effect applied directly. With nothing striking it, the phase must clear by
            // tick 25.
            domino().applyEffect(z, null, 20, 1);
            h.assertFalse(MobControl.mayMove(z), "rigid");
            h.runAfterDelay(25, () -> {
                h.assertTrue(domino().phase(z) == null, "nothing knocked it over: it relaxes");
                h.assertTrue(MobControl.mayMove(z), "free");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/domino_dart_pull_reduce", h -> pullReduce(h, DartTypes.DOMINO, 400));
        FwipGameTests.test("dart/domino_dart_barbed", h -> barbedSticks(h, DartTypes.DOMINO, true));
        FwipGameTests.test("dart/domino_dart_boss_immune", h -> bossImmune(h, DartTypes.DOMINO));
        FwipGameTests.test("dart/domino_dart_player", h -> playerImmune(h, DartTypes.DOMINO));
        FwipGameTests.test("dart/domino_dart_on_block", h -> sticksOnBlock(h, DartTypes.DOMINO));
    }

    /** Small wrapper so the assertions read as compass directions. */
    private static final class TerrainYaw {
        static boolean east(float yaw) {
            // Yaw -90 faces +x, so yaw + 90 is wrapped to [-180, 180) and must be within 20
            // degrees of 0. For example, -95 gives -5 and passes, while 90 gives 180 and fails.
            return Math.abs(Mth.wrapDegrees(yaw + 90.0f)) < 20.0f;
        }
    }

    // ======================================================================
    //  RUBBER WORLD DART
    // ======================================================================

    private static @Nullable RubberPatch patch(GameTestHelper h) {
        // Returns the first RubberPatch entity in the widened bounds, or null when there is none.
        // Each test has at most one patch, so the choice of the first does not matter.
        List<RubberPatch> l = all(h, RubberPatch.class);
        return l.isEmpty() ? null : l.get(0);
    }

    private static void rubberWorldTests() {
        // The base patch: 7x7 columns, centred under the hit, top surface
        // level with the ground top, for 1,200 ticks.
        FwipGameTests.test("dart/rubber_world_dart_on_block", h -> {
            // The top face of floor block (8, 0, 8) is hit directly. The result must be CONSUMED,
            // not STICK, when a patch forms.
            BlockOutcome out = rubber().onHitBlock(
                    blockHit(h, DartTypes.RUBBER_WORLD, 8, 0, 8, Direction.UP, null));
            h.assertTrue(out == BlockOutcome.CONSUMED, "the dart melts into the rubber: " + out);
            RubberPatch p = patch(h);
            h.assertTrue(p != null, "a rubber patch");
            int cols = 0;
            // Counts the included columns over offsets -3 to 3 on both axes. All 49 of the 7×7
            // square must be in.
            for (int dx = -3; dx <= 3; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (p.included(dx, dz)) cols++;
                }
            }
            h.assertTrue(cols == 49, "7 x 7 columns: " + cols);
            // The surface must be at absolute y of relative 1, the top of the floor block at y 0.
            h.assertTrue(p.surfaceY(0, 0) == h.absolutePos(new BlockPos(0, 1, 0)).getY(), "on the floor's top");
            // One tick may already have passed by this check, so 1199 is accepted as well as 1200.
            h.assertTrue(p.life() == 1200 || p.life() == 1199, "for 1,200: " + p.life());
            h.assertTrue(h.getBlockState(new BlockPos(8, 0, 8)).is(Blocks.SMOOTH_STONE), "the blocks don't change");
            // Only the outer ring counts as the edge.
            h.assertTrue(p.isEdge(3, 0) && !p.isEdge(2, 0), "the outer ring is the edge");
            h.succeed();
        });

        // A hit on a creature forms the patch under it; the dart stays stuck.
        FwipGameTests.test("dart/rubber_world_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.RUBBER_WORLD, pig);
            RubberPatch p = patch(h);
            h.assertTrue(p != null, "a patch around the creature");
            // The patch centre must match the pig's block column, and the dart must stay stuck in
            // the pig.
            h.assertTrue(p.center().getX() == pig.getBlockX() && p.center().getZ() == pig.getBlockZ(),
                    "centred under it");
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });

        // A hit on a side wall spreads onto the floor in front of the face
        // that was hit.
        FwipGameTests.test("dart/rubber_world_dart_wall", h -> {
            // A stone wall fills x 10, y 1-4, z 4-12. The hit lands on its west face at height 2.
            for (int y = 1; y <= 4; y++) {
                for (int z = 4; z <= 12; z++) {
                    h.setBlock(10, y, z, Blocks.STONE);
                }
            }
            // Hit the wall's WEST face.
            BlockOutcome out = rubber().onHitBlock(
                    blockHit(h, DartTypes.RUBBER_WORLD, 10, 2, 8, Direction.WEST, null));
            h.assertTrue(out == BlockOutcome.CONSUMED, "patch formed: " + out);
            RubberPatch p = patch(h);
            // The patch centre must be at x 9, the column just west of the hit face, and its
            // surface on the floor top rather than up the wall.
            h.assertTrue(p != null && p.center().getX() == h.absolutePos(new BlockPos(9, 0, 0)).getX(),
                    "on the ground in front of the wall");
            h.assertTrue(p.surfaceY(0, 0) == h.absolutePos(new BlockPos(0, 1, 0)).getY(),
                    "down on the floor");
            h.succeed();
        });

        // A heavy creature dents the rubber; a creature near the dent jumps
        // x3, and without the dent its jump is normal again.
        FwipGameTests.test("dart/rubber_world_dart_jump", h -> {
            rubber().onHitBlock(blockHit(h, DartTypes.RUBBER_WORLD, 8, 0, 8, Direction.UP, null));
            // The cow stands at the patch centre. The near pig is 1.5 blocks east of it; the far
            // pig at (11.6, 11.6) is about 4.4 away on the diagonal.
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            place(h, cow, 8.5, 1.0, 8.5);
            Pig near = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
            place(h, near, 10.0, 1.0, 8.5);
            Pig far = DartTestKit.mob(h, EntityTypes.PIG, 11, 8, false);
            place(h, far, 11.6, 1.0, 11.6);
            // The base jump strength is read before any boost, so both the ×3 check and the later
            // reset compare against it.
            double base = near.getAttributeValue(Attributes.JUMP_STRENGTH);

            h.runAfterDelay(3, () -> {
                h.assertTrue(rubber().sink(cow) > 0.05, "a cow is heavy enough to sink in: " + rubber().sink(cow));
                h.assertTrue(rubber().sink(near) == 0.0, "a pig is not");
                h.assertTrue(rubber().isBoosted(near), "within 2 blocks of the dent: jump x3");
                DartTestKit.assertNear(h, near.getAttributeValue(Attributes.JUMP_STRENGTH), base * 3,
                        1e-6, "jump strength x3");
                h.assertFalse(rubber().isBoosted(far), "too far from the dent");
                // The heavy creature leaves; its dent goes with it.
                cow.discard();
            });
            h.runAfterDelay(6, () -> {
                h.assertFalse(rubber().isBoosted(near), "no dent, no launch");
                DartTestKit.assertNear(h, near.getAttributeValue(Attributes.JUMP_STRENGTH), base, 1e-6,
                        "normal jump again");
                h.succeed();
            });
        });

        // Slingshot: sneak + right-click the edge, drag, release. The launch
        // goes the other way from the pull, at 35 degrees.
        FwipGameTests.test("dart/rubber_world_dart_slingshot", h -> {
            rubber().onHitBlock(blockHit(h, DartTypes.RUBBER_WORLD, 8, 0, 8, Direction.UP, null));
            RubberPatch p = patch(h);
            h.assertTrue(p != null, "patch");
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            place(h, pig, 8.5, 1.0, 8.5);
            // AI is switched back on for the pig, which DartTestKit.mob may have spawned with it
            // off.
            pig.setNoAi(false);

            ServerPlayer player = DartTestKit.realPlayer(h, 12.5, 8.5);
            player.setShiftKeyDown(true);

            // Grab the +x edge.
            BlockPos edge = h.absolutePos(new BlockPos(11, 0, 8));
            // Sends the grab through the serverbound payload handler as if this player had sent
            // it. The flag true grabs, and the x/z give the edge cell at relative (11, 0, 8),
            // offset 3 from the centre: the outer ring.
            FwipPayloads.receiveServerbound(new RubberPullPayload(p.getId(), true, edge.getX(), edge.getZ()), player);
            h.assertTrue(p.isGrabbed(), "sneak + right-click the edge grabs it");

            // Drag east to x=15.3: a stretch of 3.8 blocks.
            place(h, player, 15.3, 1.0, 8.5);
            h.runAfterDelay(2, () -> {
                // Only the horizontal length of the stretch vector is measured, ignoring its y
                // part.
                double s = Math.sqrt(p.stretch().x() * p.stretch().x() + p.stretch().z() * p.stretch().z());
                DartTestKit.assertNear(h, s, 3.8, 0.05, "pulled back 3.8 blocks");

                // Sending false with zero coordinates releases the grab, and the pig's launch
                // velocity is read in the same tick.
                FwipPayloads.receiveServerbound(new RubberPullPayload(p.getId(), false, 0, 0), player);
                Vec3 v = pig.getDeltaMovement();
                // 3.8 of 5 blocks of stretch gives 76% of the top speed 3, at
                // 35 degrees, away from the pull (-x).
                double speed = 2.28; // 3.0 x 3.8 / 5
                // With speed 2.28 at 35 degrees, the expected x is -2.28 × cos 35° ≈ -1.87 and the
                // expected y is 2.28 × sin 35° ≈ 1.31, each within 0.05.
                DartTestKit.assertNear(h, v.x, -speed * Math.cos(Math.toRadians(35)), 0.05,
                        "flung the other way (-x)");
                DartTestKit.assertNear(h, v.y, speed * Math.sin(Math.toRadians(35)), 0.05, "and up");
                h.assertFalse(p.isGrabbed(), "let go");
                DartTestKit.leave(h, player);
                h.succeed();
            });
        });

        // A stretch past the maximum still launches at no more than the top speed 3.
        FwipGameTests.test("dart/rubber_world_dart_full_stretch", h -> {
            rubber().onHitBlock(blockHit(h, DartTypes.RUBBER_WORLD, 5, 0, 8, Direction.UP, null));
            RubberPatch p = patch(h);
            ItemEntity item = new ItemEntity(h.getLevel(), 0, 0, 0, new ItemStack(Items.APPLE));
            place(h, item, 5.5, 1.0, 8.5);
            item.setDeltaMovement(Vec3.ZERO);
            // The item is placed and its motion zeroed before it enters the level, so it starts at
            // rest on the patch.
            h.getLevel().addFreshEntity(item);

            // launch is called directly with a stretch of 9 blocks along x. The linear rule from
            // the slingshot test would give 3 × 9 / 5 = 5.4. The speed must instead come out
            // between 2.9 and 3.05, capped at the top speed 3.
            int n = rubber().launch(h.getLevel(), p, new Vec3(9.0, 0.0, 0.0));
            h.assertTrue(n >= 1, "the item on the patch was launched");
            h.assertTrue(item.getDeltaMovement().length() > 2.9 && item.getDeltaMovement().length() < 3.05,
                    "max speed 3: " + item.getDeltaMovement().length());
            h.succeed();
        });

        // A creature dropped onto the patch takes no fall damage.
        FwipGameTests.test("dart/rubber_world_dart_no_fall_damage", h -> {
            rubber().onHitBlock(blockHit(h, DartTypes.RUBBER_WORLD, 5, 0, 8, Direction.UP, null));
            // Both pigs drop from y 6.5 to the floor top at y 1, a 5.5-block fall. The control at
            // x 12.5 lands off the patch, which is centred on x 5.
            Pig pig = free(h, EntityTypes.PIG, 5.5, 6.5, 8.5);
            Pig control = free(h, EntityTypes.PIG, 12.5, 6.5, 8.5);
            float hp = pig.getHealth();
            h.runAfterDelay(40, () -> {
                // Both must be on the ground by tick 40. The control's health loss shows the fall
                // itself does damage here.
                h.assertTrue(pig.onGround() && control.onGround(), "both landed");
                h.assertTrue(control.getHealth() < hp, "a 5.5-block fall hurts off the patch");
                DartTestKit.assertNear(h, pig.getHealth(), hp, 0.01,
                        "rubber: no fall damage on the patch");
                h.succeed();
            });
        });

        // When its life runs out, the patch firms up.
        FwipGameTests.test("dart/rubber_world_dart_expires", h -> {
            rubber().onHitBlock(blockHit(h, DartTypes.RUBBER_WORLD, 8, 0, 8, Direction.UP, null));
            RubberPatch p = patch(h);
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            place(h, cow, 8.5, 1.0, 8.5);
            Pig near = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
            place(h, near, 10.0, 1.0, 8.5);
            h.runAfterDelay(3, () -> {
                h.assertTrue(rubber().isBoosted(near), "boosted while the patch lasts");
                // Cuts the patch's remaining life to 3 ticks. By tick 10 the patch entity must be
                // gone and the near pig's boost lifted.
                rubber().setRemaining(p, 3);
            });
            h.runAfterDelay(10, () -> {
                h.assertTrue(patch(h) == null, "the patch firmed up");
                h.assertFalse(rubber().isBoosted(near), "and the jump is normal again");
                h.succeed();
            });
        });

        // The patch obeys dart protection.
        FwipGameTests.test("dart/rubber_world_dart_protection", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.5, 2.5);
            shooter.setGameMode(GameType.ADVENTURE);
            BlockOutcome out = rubber().onHitBlock(
                    blockHit(h, DartTypes.RUBBER_WORLD, 8, 0, 8, Direction.UP, shooter));
            DartTestKit.leave(h, shooter);
            h.assertTrue(patch(h) == null, "an adventure-mode shooter can't change blocks: no patch (F2.5)");
            h.assertTrue(out == BlockOutcome.STICK, "the dart just sticks");
            h.succeed();
        });

        // Pull: None.
        FwipGameTests.test("dart/rubber_world_dart_pull_none", h -> {
            // Pull rule NONE: succeedWhen waits for the dart to be pulled out, and the patch must
            // still exist afterwards.
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.RUBBER_WORLD, v);
            h.assertTrue(DartTypes.RUBBER_WORLD.pullRule() == PullRule.NONE, "Pull: None");
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                h.assertTrue(patch(h) != null, "pulling the dart out leaves the patch");
            });
        });

        FwipGameTests.test("dart/rubber_world_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.RUBBER_WORLD, pig, null, true);
            h.assertTrue(patch(h) != null, "patch");
            // get(0) is called without an isEmpty test, so if nothing stuck this check ends in an
            // exception rather than a message.
            h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "barbed dart stuck");
            h.succeed();
        });

        // A boss is immune: no patch.
        FwipGameTests.test("dart/rubber_world_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            // Hitting a boss must not form a patch.
            DartTestKit.hit(h, DartTypes.RUBBER_WORLD, w);
            h.assertTrue(patch(h) == null, "a boss is immune: no patch");
            h.succeed();
        });

        // A boss by a dent gets no jump boost, and a release never slings it.
        FwipGameTests.test("dart/rubber_world_dart_boss_not_slung", h -> {
            rubber().onHitBlock(blockHit(h, DartTypes.RUBBER_WORLD, 8, 0, 8, Direction.UP, null));
            RubberPatch p = patch(h);
            h.assertTrue(p != null, "patch");

            // The Warden stands beside the centre at x 7.5 and the pig at 9.5. Both are on the
            // patch and west of the grabbed edge, so a release would fling them west.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 7, 8, false);
            place(h, w, 7.5, 1.0, 8.5);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
            place(h, pig, 9.5, 1.0, 8.5);

            // Set up a grab + drag + release, with the boss on the patch.
            ServerPlayer player = DartTestKit.realPlayer(h, 12.5, 8.5);
            player.setShiftKeyDown(true);
            BlockPos edge = h.absolutePos(new BlockPos(11, 0, 8));
            // The same grab and 3.8-block drag as the slingshot test, with the boss on the patch.
            FwipPayloads.receiveServerbound(new RubberPullPayload(p.getId(), true, edge.getX(), edge.getZ()), player);
            place(h, player, 15.3, 1.0, 8.5);
            h.runAfterDelay(2, () -> {
                h.assertFalse(rubber().isBoosted(w), "a boss standing by a dent gets no jump x3 (6.1 Kind Control)");
                FwipPayloads.receiveServerbound(new RubberPullPayload(p.getId(), false, 0, 0), player);
                // The pig is flung away...
                h.assertTrue(pig.getDeltaMovement().x < -0.5, "the pig is flung: " + pig.getDeltaMovement());
                // ...but the boss never is.
                h.assertTrue(Math.abs(w.getDeltaMovement().x) < 0.1 && w.getDeltaMovement().y < 0.2,
                        "the boss is not slung: " + w.getDeltaMovement());
                DartTestKit.leave(h, player);
                h.succeed();
            });
        });

        // A sneak right-click on the rubber's edge places nothing; away from
        // the rubber the held block is placed as usual.
        FwipGameTests.test("dart/rubber_world_dart_edge_click_places_nothing", h -> {
            rubber().onHitBlock(blockHit(h, DartTypes.RUBBER_WORLD, 8, 0, 8, Direction.UP, null));
            h.assertTrue(patch(h) != null, "patch");

            ServerPlayer player = DartTestKit.realPlayer(h, 13.5, 8.5);
            player.setShiftKeyDown(true);
            // The player holds four stone blocks, so a placed block shows up as a count of 3.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE, 4));

            BlockPos edge = h.absolutePos(new BlockPos(11, 0, 8));
            // A sanity check this really IS an edge cell.
            h.assertTrue(RubberWorldDart.edgeAt(h.getLevel(), edge) != null, "(11, 0, 8) is under the patch's edge");

            BlockHitResult onEdge = new BlockHitResult(
                    Vec3.atCenterOf(edge).add(0, 0.5, 0), Direction.UP, edge, false);
            // Runs the server's normal item use on the top face of the edge cell. The cell above
            // must stay air and the stack must keep all four blocks.
            InteractionResult r = player.gameMode.useItemOn(
                    player, h.getLevel(), player.getMainHandItem(), InteractionHand.MAIN_HAND, onEdge);
            h.assertTrue(h.getBlockState(new BlockPos(11, 1, 8)).isAir() && player.getMainHandItem().getCount() == 4,
                    "grabbing the edge also placed the held block (" + r + ")");

            // Away from the patch, a sneak-click places the block as usual.
            BlockPos off = h.absolutePos(new BlockPos(1, 0, 1));
            BlockHitResult offPatch = new BlockHitResult(
                    Vec3.atCenterOf(off).add(0, 0.5, 0), Direction.UP, off, false);
            player.gameMode.useItemOn(player, h.getLevel(), player.getMainHandItem(),
                    InteractionHand.MAIN_HAND, offPatch);
            // Here the click must place stone at (1, 1, 1) and leave three in the stack.
            h.assertTrue(h.getBlockState(new BlockPos(1, 1, 1)).is(Blocks.STONE)
                    && player.getMainHandItem().getCount() == 3,
                    "a sneak-click away from the rubber no longer places blocks");

            DartTestKit.leave(h, player);
            h.succeed();
        });

        // Players get the patch under them too.
        FwipGameTests.test("dart/rubber_world_dart_player", h -> {
            Player p = survivalPlayer(h, 8.5, 8.5);
            // A mock survival player takes the hit, and a patch must still form under it.
            DartTestKit.hit(h, DartTypes.RUBBER_WORLD, p);
            h.assertTrue(patch(h) != null, "players: the patch forms under them (they ride it like everything else)");
            h.succeed();
        });
    }

    // ======================================================================
    //  MOONWALK DART
    // ======================================================================

    /** Dirt filling x 1-14, z 4-12, y 1-3 (ground surface at y=4). */
    private static void ground(GameTestHelper h) {
        // Fills x 1-14, z 4-12 to a depth of three layers (y 1-3) above the floor. Mobs placed at
        // y 4.0 stand on it.
        for (int x = 1; x <= 14; x++) {
            for (int z = 4; z <= 12; z++) {
                for (int y = 1; y <= 3; y++) {
                    h.setBlock(x, y, z, Blocks.DIRT);
                }
            }
        }
    }

    private static Map<BlockPos, BlockState> snapshot(GameTestHelper h) {
        // Records every state in the full 16×8×16 scan box, keyed by relative position.
        Map<BlockPos, BlockState> m = new HashMap<>();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) {
                for (int z = 0; z < 16; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    m.put(p, h.getBlockState(p));
                }
            }
        }
        return m;
    }

    private static List<String> diff(GameTestHelper h, Map<BlockPos, BlockState> before) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> en : before.entrySet()) {
            BlockState now = h.getBlockState(en.getKey());
            if (!now.equals(en.getValue())) {
                // Lists each changed position with its new block only. The old state is left out
                // of the message.
                out.add(en.getKey().toShortString() + ":" + now.getBlock());
            }
        }
        return out;
    }

    /** A zombie standing on the dirt at x=7.5. */
    private static Zombie walker(GameTestHelper h) {
        Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 8, false);
        // Moved to the middle of the dirt at x 7.5, z 8.5, standing on the surface at y 4.0.
        place(h, z, 7.5, 4.0, 8.5);
        return z;
    }

    private static void moonwalkTests() {
        // A walking step digs the ground in front of the creature and piles
        // it behind; every change is in the ledger.
        FwipGameTests.test("dart/moonwalk_dart", h -> {
            ground(h);
            Zombie z = walker(h);
            DartTestKit.hit(h, DartTypes.MOONWALK, z);
            MobEffectInstance inst = z.getEffect(effect(DartTypes.MOONWALK));
            h.assertTrue(inst != null && inst.getDuration() == 300, "moonwalks for 300");

            h.runAfterDelay(1, () -> {
                // walkStep is called directly with EAST and must report more than zero blocks
                // moved.
                int moved = moonwalk().walkStep(z, Direction.EAST);
                h.assertTrue(moved > 0, "a step moves the ground: " + moved);
            });
            h.runAfterDelay(10, () -> {
                // SLIDE is the block used while ground is moving. By tick 10 none may remain, so
                // every move has finished.
                h.assertTrue(countBlocks(h, MoonwalkDart.SLIDE.get()) == 0, "every slide finished");
                // Three lanes, z 7 to 9, centred on the zombie, are checked.
                for (int dz = -1; dz <= 1; dz++) {
                    // Front row: two layers gone...
                    h.assertTrue(h.getBlockState(new BlockPos(10, 3, 8 + dz)).isAir()
                            && h.getBlockState(new BlockPos(10, 2, 8 + dz)).isAir(),
                            "front row dug 2 layers at z " + (8 + dz));
                    h.assertTrue(h.getBlockState(new BlockPos(10, 1, 8 + dz)).is(Blocks.DIRT), "only 2 layers");
                    // ...the rows from x=7 to x=9 stay level...
                    for (int x = 7; x <= 9; x++) {
                        h.assertTrue(h.getBlockState(new BlockPos(x, 3, 8 + dz)).is(Blocks.DIRT),
                                "row " + x + " still level");
                    }
                    // ...and two blocks are piled behind it.
                    int heap = 0;
                    // Behind the zombie, x 1-6 from y 4 up to 7 must hold exactly 2 dirt blocks in
                    // each lane: the two dug from the front.
                    for (int x = 1; x <= 6; x++) {
                        for (int y = 4; y <= 7; y++) {
                            if (h.getBlockState(new BlockPos(x, y, 8 + dz)).is(Blocks.DIRT)) heap++;
                        }
                    }
                    h.assertTrue(heap == 2, "2 blocks piled behind it in lane " + (8 + dz) + ": " + heap);
                }
                h.assertTrue(ledgerEntries(h, "fwip:moonwalk_dart") > 0, "every change is in the ledger");
                // It stayed put.
                Vec3 a = moonwalk().anchor(z);
                h.assertTrue(a != null && Math.abs(z.getX() - a.x) < 0.05, "it stayed in place");
                h.succeed();
            });
        });

        // The effect ends and the ledger puts every moved block back exactly.
        FwipGameTests.test("dart/moonwalk_dart_restore", h -> {
            ground(h);
            Map<BlockPos, BlockState> before = snapshot(h);
            Zombie z = walker(h);
            before.remove(null);
            DartTestKit.hit(h, DartTypes.MOONWALK, z);

            // Three east steps, 7 ticks apart, so each finishes before the next starts.
            h.runAfterDelay(1, () -> moonwalk().walkStep(z, Direction.EAST));
            h.runAfterDelay(8, () -> moonwalk().walkStep(z, Direction.EAST));
            h.runAfterDelay(15, () -> moonwalk().walkStep(z, Direction.EAST));

            h.runAfterDelay(22, () -> {
                h.assertFalse(diff(h, before).isEmpty(), "the ground moved");
                // clearEffect runs the normal teardown. Two ticks later the ground must match the
                // snapshot exactly and the ledger must be empty.
                moonwalk().clearEffect(z);
            });
            h.runAfterDelay(24, () -> {
                List<String> d = diff(h, before);
                h.assertTrue(d.isEmpty(), "every block back exactly: " + d);
                h.assertTrue(ledgerEntries(h, "fwip:moonwalk_dart") == 0, "nothing left in the ledger");
                h.succeed();
            });
        });

        // Despite a goal at the far end of the room, the walking creature
        // stays where it started while the ground moves under it.
        FwipGameTests.test("dart/moonwalk_dart_stays_in_place", h -> {
            walls(h);
            ground(h);
            // Spawned directly rather than with walker(), then placed the same way. The effect is
            // applied with no shooter.
            Zombie z = h.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(7, 4, 8));
            z.setPersistenceRequired();
            place(h, z, 7.5, 4.0, 8.5);
            moonwalk().applyEffect(z, null, 300, 1);
            Vec3 target = h.absoluteVec(new Vec3(14.5, 4.0, 8.5));
            // Every tick the move control is pointed again at the far east end at speed 1.0, so
            // the zombie keeps trying to walk for the whole test.
            h.onEachTick(() -> z.getMoveControl().setWantedPosition(
                    target.x, target.y, target.z, 1.0));

            Vec3 start = z.position();
            h.runAfterDelay(80, () -> {
                // Only horizontal movement is measured; the ground moving under the zombie may
                // change its height.
                double moved = Math.sqrt((z.getX() - start.x) * (z.getX() - start.x)
                        + (z.getZ() - start.z) * (z.getZ() - start.z));
                h.assertTrue(moved < 0.5, "walking the whole time, it stayed in place: " + moved);
                h.assertTrue(ledgerEntries(h, "fwip:moonwalk_dart") > 0, "its walking moved the ground");
                int visual = DartDataManager.visual(z, "fwip:moonwalk");
                // Bit 0b10 of the visual value must be set once the ground really moves.
                h.assertTrue((visual & 0b10) != 0, "griefing visual (the ground really moves)");
                h.succeed();
            });
        });

        // With mobGriefing off a step moves nothing.
        FwipGameTests.test("dart/moonwalk_dart_no_mob_griefing", h -> {
            ground(h);
            Zombie z = walker(h);
            DartTestKit.hit(h, DartTypes.MOONWALK, z);
            // The snapshot is taken after the hit, so only changes made by the step are compared.
            Map<BlockPos, BlockState> before = snapshot(h);

            ServerLevel level = h.getLevel();
            // The rule's old value is saved so the finally block can put it back even if walkStep
            // throws, and other tests in the same level keep their usual rule.
            boolean was = level.getGameRules().get(GameRules.MOB_GRIEFING);
            level.getGameRules().set(GameRules.MOB_GRIEFING, false, level.getServer());
            int moved;
            try {
                moved = moonwalk().walkStep(z, Direction.EAST);
            } finally {
                level.getGameRules().set(GameRules.MOB_GRIEFING, was, level.getServer());
            }
            h.assertTrue(moved == 0, "mobGriefing off: a harmless treadmill, nothing moves");
            h.assertTrue(diff(h, before).isEmpty(), "no block changed");
            h.succeed();
        });

        // The exclusion list: bedrock and block entities never move.
        FwipGameTests.test("dart/moonwalk_dart_skips", h -> {
            ground(h);
            // Bedrock is placed in the zombie's own lane ahead of it, and a chest one lane to the
            // side, both in the top dirt layer.
            h.setBlock(9, 3, 8, Blocks.BEDROCK);
            h.setBlock(8, 3, 9, Blocks.CHEST);
            Zombie z = walker(h);
            DartTestKit.hit(h, DartTypes.MOONWALK, z);
            h.runAfterDelay(1, () -> moonwalk().walkStep(z, Direction.EAST));
            h.runAfterDelay(10, () -> {
                h.assertTrue(h.getBlockState(new BlockPos(9, 3, 8)).is(Blocks.BEDROCK), "bedrock never moves");
                h.assertTrue(h.getBlockState(new BlockPos(8, 3, 9)).is(Blocks.CHEST), "a block entity never moves");
                h.succeed();
            });
        });

        // An item on the ground rides the moving ground.
        FwipGameTests.test("dart/moonwalk_dart_carries", h -> {
            ground(h);
            Zombie z = walker(h);
            DartTestKit.hit(h, DartTypes.MOONWALK, z);
            ItemEntity item = new ItemEntity(h.getLevel(), 0, 0, 0, new ItemStack(Items.APPLE));
            // The item lies on the surface at x 9.5, in the strip the step moves, two blocks ahead
            // of the zombie.
            place(h, item, 9.5, 4.0, 8.5); // lying on the surface
            item.setDeltaMovement(Vec3.ZERO);
            // A long pickup delay stops anything from collecting the apple during the test.
            item.setPickUpDelay(1000);
            h.getLevel().addFreshEntity(item);

            h.runAfterDelay(4, () -> moonwalk().walkStep(z, Direction.EAST));
            // The slide lands one block behind (x=8): the apple lands with it.
            h.runAfterDelay(12, () -> {
                // Subtracting the absolute test origin turns the item's x back into a
                // test-relative value.
                double x = item.getX() - h.absoluteVec(new Vec3(0, 0, 0)).x;
                DartTestKit.assertNear(h, x, 8.5, 0.2, "the item rode the moving ground one block back");
                h.succeed();
            });
        });

        // Orphaned changes: with the effect and its state dropped and the
        // handle released, the ledger still restores every block.
        FwipGameTests.test("dart/moonwalk_dart_crash_restore", h -> {
            ground(h);
            Map<BlockPos, BlockState> before = snapshot(h);
            Zombie z = walker(h);
            DartTestKit.hit(h, DartTypes.MOONWALK, z);
            h.runAfterDelay(1, () -> moonwalk().walkStep(z, Direction.EAST));

            h.runAfterDelay(10, () -> {
                // Drop the effect and its state without the normal teardown,
                // then release the ledger handle.
                UUID handle = moonwalk().handle(z);
                h.assertTrue(handle != null, "a live ledger handle");
                // The effect and its saved state are removed directly, without the teardown
                // clearEffect would run.
                z.removeEffect(effect(DartTypes.MOONWALK));
                DartDataManager.removeState(z, "fwip:moonwalk");
                // Releasing the handle on its own must be enough for the ledger to put every moved
                // block back by tick 22.
                WorldChangeLedger.releaseHandle(handle);
            });
            h.runAfterDelay(22, () -> {
                List<String> d = diff(h, before);
                h.assertTrue(d.isEmpty(), "the ledger restored every orphaned change exactly: " + d);
                h.succeed();
            });
        });

        // The Moonwalk dart runs through the five shared checks, starting the pull test from 300
        // ticks.
        FwipGameTests.test("dart/moonwalk_dart_pull_reduce", h -> pullReduce(h, DartTypes.MOONWALK, 300));
        FwipGameTests.test("dart/moonwalk_dart_barbed", h -> barbedSticks(h, DartTypes.MOONWALK, true));
        FwipGameTests.test("dart/moonwalk_dart_boss_immune", h -> bossImmune(h, DartTypes.MOONWALK));
        FwipGameTests.test("dart/moonwalk_dart_player", h -> playerImmune(h, DartTypes.MOONWALK));
        FwipGameTests.test("dart/moonwalk_dart_on_block", h -> sticksOnBlock(h, DartTypes.MOONWALK));
    }
}
