/*
 * Registers game tests for eleven elemental dart types, one grouping method per type, all reached
 * through register. Most tests build a small arena with GameTestHelper, spawn mobs or players, hit
 * them or a block with a dart, and then assert on effects, effect durations, stuck darts, spawned
 * entities and changed blocks, at once or at scheduled ticks. Private helpers build synthetic
 * block hits, fire real dart entities, fetch a type's behavior and effect, and read durations,
 * with -1 meaning the effect is absent. Some tests change shared server state (biome, config
 * values, view distance, scoreboard teams) and set it back before they succeed.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.elemental.BloomDart;
import com.milelor.fwip.dart.behavior.elemental.DartVineBlock;
import com.milelor.fwip.dart.behavior.elemental.EmberDart;
import com.milelor.fwip.dart.behavior.elemental.FireflyDart;
import com.milelor.fwip.dart.behavior.elemental.FireflySwarm;
import com.milelor.fwip.dart.behavior.elemental.FrostDart;
import com.milelor.fwip.dart.behavior.elemental.HiveSwarm;
import com.milelor.fwip.dart.behavior.elemental.InkCloud;
import com.milelor.fwip.dart.behavior.elemental.InkDart;
import com.milelor.fwip.dart.behavior.elemental.SporeCloud;
import com.milelor.fwip.dart.behavior.elemental.SporeDart;
import com.milelor.fwip.dart.behavior.elemental.StaticDart;
import com.milelor.fwip.dart.behavior.elemental.VineDart;
import com.milelor.fwip.dart.behavior.elemental.VineRoots;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FrostedIceBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.scores.TeamColor;

/** Tests for the elemental darts. */
public final class ElementalTests {

    /**
     * The class holds only static members; the private constructor keeps it from being
     * instantiated, so every test is reached through the static register entry point.
     */
    private ElementalTests() {
    }

    /**
     * Fetches the registered behavior for a dart type and casts it to the concrete class a test
     * needs, so type-specific queries such as stacks, isEncased, glowingEmbers or isRooted become
     * callable. Class.cast throws ClassCastException when the registered behavior is of another
     * kind, so a wrong pairing fails the test at the lookup instead of later; the unchecked cast
     * to T only satisfies the generic signature.
     */
    @SuppressWarnings("unchecked")
    private static <T extends DartBehavior> T behavior(DartType type, Class<T> kind) {
        return (T) ((Class<?>) kind).cast(DartBehaviors.get(type));
    }

    /**
     * Returns the effect holder the type's behavior applies. duration, barbed and the removeEffect
     * calls all address the effect through it, and barbed treats a null holder as a type with no
     * effect to check.
     */
    private static Holder<MobEffect> effect(DartType type) {
        return DartBehaviors.get(type).effectHolder();
    }

    /**
     * Reads the remaining ticks of the type's effect on an entity, or -1 when the effect is
     * absent. Pull tests rely on this sentinel: a check such as now < 0 || now < start / 2 passes
     * both when the effect was shortened and when it is already gone. Equality checks such as
     * duration == 200 fail on -1, so a missing effect is caught too.
     */
    private static int duration(net.minecraft.world.entity.LivingEntity entity, DartType type) {
        net.minecraft.world.effect.MobEffectInstance inst = entity.getEffect(effect(type));
        return inst == null ? -1 : inst.getDuration();
    }

    /**
     * A synthetic dart hit on the given face of a block, flying into the block.
     */
    private static com.milelor.fwip.dart.DartBlockHit blockHit(GameTestHelper helper, DartType type,
                                                             int x, int y, int z, net.minecraft.core.Direction face) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(x, y, z));
        // Places the hit point on the struck face: the block centre plus half the face's unit
        // vector. For Direction.UP on the floor block at relative (8,0,8), the centre lies at
        // relative height 0.5 and gains 0.5, so the point sits on the top surface at height 1. For
        // WEST on a wall block, x drops by 0.5 to the west face.
        net.minecraft.world.phys.Vec3 hitPos = net.minecraft.world.phys.Vec3.atCenterOf(pos)
                .add(net.minecraft.world.phys.Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The movement vector is the unit vector of the opposite face, so a hit on the UP face
        // carries (0,-1,0), pointing down into the block. The block state is read from the level
        // when the hit is built, so any setBlock calls that shape the target must come before
        // onBlock is called.
        return new com.milelor.fwip.dart.DartBlockHit(level, null, pos, face, level.getBlockState(pos),
                hitPos, net.minecraft.world.phys.Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()),
                null, type, false);
    }

    /**
     * Builds the synthetic hit and hands it straight to the type's onHitBlock, so any block
     * changes exist as soon as this returns and can be asserted without scheduling. No test here
     * inspects the returned outcome. Because there is no flight, these hits skip collision and the
     * dart never lodges; tests that need a lodged dart use fireInto instead.
     */
    private static com.milelor.fwip.dart.BlockOutcome onBlock(GameTestHelper helper, DartType type,
                                                            int x, int y, int z, net.minecraft.core.Direction face) {
        return DartBehaviors.get(type).onHitBlock(blockHit(helper, type, x, y, z, face));
    }

    /**
     * Creates a survival-mode mock player and snaps it to the centre of column (x, z) at relative
     * height 1, with zero yaw and pitch. The 0.5 offsets centre it in the block: x = 8 becomes 8.5
     * before conversion to absolute coordinates. Tests that use it only read durations or states
     * right after the hit.
     */
    private static net.minecraft.world.entity.player.Player survivalPlayer(GameTestHelper helper, int x, int z) {
        var player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        var abs = helper.absoluteVec(new net.minecraft.world.phys.Vec3(x + 0.5, 1, z + 0.5));
        player.snapTo(abs.x, abs.y, abs.z, 0.0F, 0.0F);
        return player;
    }

    /** Hits the target again, clearing its hurt cooldown and healing it first. */
    private static void hitAgain(GameTestHelper helper, DartType type, net.minecraft.world.entity.LivingEntity target) {
        // Several hits land in one tick with no wait between them, so without clearing the
        // cooldown the immunity left by the previous hit could swallow the next one and the Frost
        // stack count would stop growing.
        target.damageCooldownTime = 0;
        // Restoring full health keeps a target that is hit five times in a row from dying before
        // the last hit's effect, such as encasement, can be asserted.
        target.setHealth(target.getMaxHealth());
        DartTestKit.hit(helper, type, target);
    }

    /**
     * Spawns a real dart made from the type's item stack and fires it from one structure-relative
     * point at another, both converted to absolute coordinates. Unlike onBlock, the dart goes
     * through real flight and collision, so its results appear on later ticks and are checked with
     * runAfterDelay or succeedWhen. The returned entity lets tests query isInGroundPublic,
     * glowingTip or position afterwards.
     */
    private static com.milelor.fwip.entity.DartEntity fireInto(GameTestHelper helper, DartType type,
                                                             net.minecraft.world.phys.Vec3 fromRel,
                                                             net.minecraft.world.phys.Vec3 toRel) {
        var stack = new net.minecraft.world.item.ItemStack(
                com.milelor.fwip.registry.FwipItems.dart(type));
        return com.milelor.fwip.dart.DartShots.fireAt(helper.getLevel(), helper.absoluteVec(fromRel),
                helper.absoluteVec(toRel), null, stack, false, 3.0);
    }

    /**
     * Lists the entities of one class inside the structure's bounding box. Tests compare its size
     * to exact numbers (one shell, one swarm, one cloud), so any other entity of that class inside
     * the bounds would change the result.
     */
    private static <E extends net.minecraft.world.entity.Entity> java.util.List<E> all(
            GameTestHelper helper, Class<E> kind) {
        return helper.getLevel().getEntitiesOfClass(kind, helper.getBounds());
    }

    /**
     * Shared barbed check used by several types. A pig at (8,8) is hit with the barbed flag set,
     * and the single hit must take exactly 2.5 health, within 0.01. The first stuck dart must
     * report barbed, which also needs at least one dart to be stuck. Only when the type has an
     * effect holder is that effect asserted present. Callers still call succeed themselves, and
     * some add type-specific checks such as the Ink cloud count.
     */
    private static void barbed(GameTestHelper helper, DartType type) {
        var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
        float before = pig.getHealth();
        DartTestKit.hit(helper, type, pig, null, true);
        DartTestKit.assertNear(helper, before - pig.getHealth(), 2.5, 0.01, "barbed impact");
        var darts = com.milelor.fwip.stuck.StuckDarts.list(pig);
        helper.assertTrue(!darts.isEmpty() && darts.get(0).barbed(), "dart not barbed");
        Holder<MobEffect> effect = effect(type);
        if (effect != null) {
            DartTestKit.assertEffect(helper, pig, effect, true);
        }
    }

    /**
     * Hits an elder guardian and requires the type's effect to last exactly expectedTicks, which
     * callers set to a quarter of the normal duration: Frost 200 gives 50, Firefly and Glow 400
     * give 100, Tracking 1200 gives 300, Bloom 200 gives 50 and Hive 160 gives 40. An absent
     * effect reads as -1 and fails the equality, so a boss immune to the effect fails here rather
     * than passing.
     */
    private static void bossQuarter(GameTestHelper helper, DartType type, int expectedTicks) {
        var guardian = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN, 8, 8, false);
        DartTestKit.hit(helper, type, guardian);
        int dur = duration(guardian, type);
        helper.assertTrue(dur == expectedTicks,
                type.path() + " on a boss: x0.25 duration (" + expectedTicks + "), got " + dur);
    }

    /**
     * Declares every elemental test group in turn. Each grouping method only passes lambdas to
     * FwipGameTests.test, so calling this runs no test; the lambdas run when the game-test
     * framework executes the registered names.
     */
    public static void register() {
        frost();
        ember();
        staticDart();
        spore();
        firefly();
        glow();
        tracking();
        ink();
        bloom();
        vine();
        hive();
    }

    // ---- Frost Dart ----

    private static void frost() {
        // Frost stack cycle on one pig. Each hit adds a stack, the Slowness amplifier equals
        // stacks minus one, and the effect lasts 200 ticks. The fifth hit encases the pig and
        // resets its stacks to zero. Checks that depend on the shell entity or the end of the Ice
        // Lock are scheduled for later ticks, because those happen only after the hit.
        FwipGameTests.test("dart/frost_dart", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var behavior = behavior(DartTypes.FROST, FrostDart.class);
            DartTestKit.hit(helper, DartTypes.FROST, pig);
            // After one hit: one stack and amplifier 0, which is Slowness I.
            helper.assertTrue(behavior.stacks(pig) == 1, "one hit = one Frost stack");
            var slow = pig.getEffect(net.minecraft.world.effect.MobEffects.SLOWNESS);
            helper.assertTrue(slow != null && slow.getAmplifier() == 0, "1 stack = Slowness I");
            helper.assertTrue(duration(pig, DartTypes.FROST) == 200, "stacks last 200");

            // Three more hits in the same tick bring the count to four and the amplifier to 3
            // (Slowness IV); hitAgain clears the cooldown between them.
            for (int i = 0; i < 3; i++) {
                hitAgain(helper, DartTypes.FROST, pig);
            }
            helper.assertTrue(behavior.stacks(pig) == 4, "4 hits = 4 stacks, got " + behavior.stacks(pig));
            slow = pig.getEffect(net.minecraft.world.effect.MobEffects.SLOWNESS);
            helper.assertTrue(slow != null && slow.getAmplifier() == 3, "4 stacks = Slowness IV");

            // The 5th hit encases.
            hitAgain(helper, DartTypes.FROST, pig);

            // The fifth hit must both encase and clear the stack count, so a sixth hit would start
            // again from one stack.
            helper.assertTrue(behavior.isEncased(pig), "5 stacks encase the target");
            helper.assertTrue(behavior.stacks(pig) == 0, "stacks reset after encasing");
            // An encased target must have all three MobControl permissions denied. assertFalse on
            // their OR fails if any single one of them is still granted.
            helper.assertFalse(com.milelor.fwip.ai.MobControl.mayMove(pig)
                    || com.milelor.fwip.ai.MobControl.mayTurn(pig)
                    || com.milelor.fwip.ai.MobControl.mayAttack(pig),
                    "encased: no move, turn or attack");

            // Three ticks later exactly one FrostShell must exist inside the bounds. The string is
            // the failure text shown when the count is not one.
            helper.runAfterDelay(3, () -> helper.assertTrue(
                    all(helper, com.milelor.fwip.dart.behavior.elemental.FrostShell.class).size() == 1,
                    "no ice shell around the encased pig"));
            // Ice Lock breaks after 100 -- the encasement leaves with it.
            helper.runAfterDelay(106, () -> {
                // At tick 106, six ticks past the 100-tick Ice Lock, the pig must no longer be
                // encased, must be allowed to move again, and no FrostShell may remain in the
                // bounds.
                helper.assertFalse(behavior.isEncased(pig), "still encased after 100 ticks");
                helper.assertTrue(com.milelor.fwip.ai.MobControl.mayMove(pig), "still frozen after the ice is gone");
                helper.assertTrue(all(helper, com.milelor.fwip.dart.behavior.elemental.FrostShell.class).isEmpty(),
                        "ice shell left behind");
                helper.succeed();
            });
        });

        // Encases a pig directly through applyEffect with 200 and 5, without any dart, then checks
        // that the shell absorbs damage. The isEncased checks below rely on this call leaving the
        // pig encased.
        FwipGameTests.test("dart/frost_dart_shell", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var behavior = behavior(DartTypes.FROST, FrostDart.class);
            // hp is captured after the encasement, so the shatter damage measured later is counted
            // from full health.
            behavior.applyEffect(pig, null, 200, 5);
            float hp = pig.getHealth();

            // The shell takes the hit instead of the target.
            boolean hurt = pig.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 5);
            // The 5-damage hit must be refused (hurtServer returns false), leave health unchanged
            // and leave the pig encased, so 5 damage does not use up the shell's 6 health.
            helper.assertFalse(hurt, "the shell should take the hit");
            helper.assertTrue(pig.getHealth() == hp, "the target took damage through its shell");
            helper.assertTrue(behavior.isEncased(pig), "a 5-damage hit broke a 6-health shell");

            // 5 is not enough to crack the 6-health shell; 2 more is.
            pig.damageCooldownTime = 0;
            // The cooldown was cleared just before so this second hit in the same tick counts. 5 +
            // 2 = 7 exceeds the 6-health shell, so it breaks: two ticks later the freeze must be
            // over and the pig must have lost 4 health to the shatter, within 0.01.
            pig.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 2);
            helper.runAfterDelay(2, () -> {
                helper.assertFalse(behavior.isEncased(pig), "the broken shell should end the freeze");
                DartTestKit.assertNear(helper, hp - pig.getHealth(), 4.0, 0.01, "shatter damage");
                helper.succeed();
            });
        });

        // Checks the shell as an entity of its own. Two ticks after encasing, the first
        // FrostShell's bounding box must contain the centre of the pig's box. Hurting the shell
        // itself for 7 must end the encasement by tick 4. shells.get(0) needs at least one shell
        // to exist by tick 2, or the lookup throws.
        FwipGameTests.test("dart/frost_dart_shell_entity", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var behavior = behavior(DartTypes.FROST, FrostDart.class);
            behavior.applyEffect(pig, null, 200, 5);
            helper.runAfterDelay(2, () -> {
                var shells = all(helper, com.milelor.fwip.dart.behavior.elemental.FrostShell.class);
                var shell = shells.get(0);
                helper.assertTrue(
                        shell.getBoundingBox().contains(pig.getBoundingBox().getCenter()),
                        "the shell does not wrap the target");
                // Hitting the ice entity breaks it.
                shell.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 7);
            });
            helper.runAfterDelay(4, () -> {
                helper.assertFalse(behavior.isEncased(pig), "hitting the shell entity should break it");
                helper.succeed();
            });
        });

        // Fire damage (inFire) of only 1 must remove the shell within two ticks, unlike generic
        // damage, which needs 7. The unchanged health shows that a melted shell deals no shatter
        // damage.
        FwipGameTests.test("dart/frost_dart_melt", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var behavior = behavior(DartTypes.FROST, FrostDart.class);
            behavior.applyEffect(pig, null, 200, 5);
            float hp = pig.getHealth();

            // A fire hit melts it outright -- and a melted shell does not shatter.
            pig.hurtServer(helper.getLevel(), helper.getLevel().damageSources().inFire(), 1);
            helper.runAfterDelay(2, () -> {
                helper.assertFalse(behavior.isEncased(pig), "fire should melt the shell at once");
                helper.assertTrue(pig.getHealth() == hp, "melting must not deal shatter damage");
                helper.succeed();
            });
        });

        // A stray gets no Frost stacks and no Slowness from the hit. Everything is checked in the
        // tick of the hit, so the test succeeds at once.
        FwipGameTests.test("dart/frost_dart_immune", helper -> {
            var stray = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.STRAY, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.FROST, stray);
            helper.assertTrue(behavior(DartTypes.FROST, FrostDart.class).stacks(stray) == 0,
                    "strays are freeze-immune");
            DartTestKit.assertEffect(helper, stray, net.minecraft.world.effect.MobEffects.SLOWNESS, false);
            helper.succeed();
        });

        // Floods a 5x5 patch of water at height 1 (x and z 6 to 10), then hits the top face of the
        // centre block (8,1,8). The inner 3x3 (7 to 9) must become frosted ice, each block
        // recorded in WorldChangeLedger at its absolute position, while (6,1,8) on the outer ring
        // stays water. That limits the patch to one block around the centre.
        FwipGameTests.test("dart/frost_dart_on_block", helper -> {
            for (int x = 6; x <= 10; x++) {
                for (int z = 6; z <= 10; z++) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                }
            }
            onBlock(helper, DartTypes.FROST, 8, 1, 8, Direction.UP);
            for (int x = 7; x <= 9; x++) {
                for (int z = 7; z <= 9; z++) {
                    helper.assertTrue(helper.getBlockState(new BlockPos(x, 1, z)).is(Blocks.FROSTED_ICE),
                            "no frosted ice at " + x + "," + z);
                    // Frosted ice is recorded in the ledger.
                    helper.assertTrue(com.milelor.fwip.world.WorldChangeLedger.isRecorded(
                            helper.getLevel(), helper.absolutePos(new BlockPos(x, 1, z))),
                            "frost ice not in the ledger");
                }
            }
            // 3x3 only.
            helper.assertTrue(helper.getBlockState(new BlockPos(6, 1, 8)).is(Blocks.WATER),
                    "the patch is only 3x3");
            net.minecraft.world.level.block.state.BlockState frosted =
                    helper.getBlockState(new BlockPos(8, 1, 8));
            // Age 0 is the youngest frosted-ice state; it must be placed fresh so it ages and
            // melts from the start.
            helper.assertTrue(frosted.getValue(FrostedIceBlock.AGE) == 0,
                    "fresh frosted ice (age 0, it melts on its own)");

            // Dry ground: a snow layer instead; a second hit adds one more.
            onBlock(helper, DartTypes.FROST, 2, 0, 2, Direction.UP);
            // The first hit targets the top of floor block (2,0,2) and must put snow above it at
            // (2,1,2). The second targets that snow block itself at height 1, and its layers
            // property must then read 2.
            helper.assertTrue(helper.getBlockState(new BlockPos(2, 1, 2)).is(Blocks.SNOW),
                    "no snow layer on the block");
            onBlock(helper, DartTypes.FROST, 2, 1, 2, Direction.UP);
            helper.assertTrue(helper.getBlockState(new BlockPos(2, 1, 2)).getValue(SnowLayerBlock.LAYERS) == 2,
                    "a second dart adds a snow layer");
            helper.succeed();
        });

        // A real dart is fired from (8.5,4.5,2.5) down to (8.5,1.5,11.5), the middle of a 5x5 pool
        // spanning z 9 to 13. succeedWhen retries each tick until at least 6 of the 25 pool cells
        // are frosted ice and the dart has stopped: removed, in the ground, or moving with squared
        // speed under 0.01. Six is two thirds of the nine cells a full 3x3 patch would freeze.
        FwipGameTests.test("dart/frost_dart_flight_water", helper -> {
            // Shot into water, it still freezes the surface.
            for (int x = 6; x <= 10; x++) {
                for (int z = 9; z <= 13; z++) {
                    helper.setBlock(new BlockPos(x, 1, z), Blocks.WATER);
                }
            }
            var dart = fireInto(helper, DartTypes.FROST, new net.minecraft.world.phys.Vec3(8.5, 4.5, 2.5),
                    new net.minecraft.world.phys.Vec3(8.5, 1.5, 11.5));
            helper.succeedWhen(() -> {
                int frozen = 0;
                for (int x = 6; x <= 10; x++) {
                    for (int z = 9; z <= 13; z++) {
                        if (helper.getBlockState(new BlockPos(x, 1, z)).is(Blocks.FROSTED_ICE)) {
                            frozen++;
                        }
                    }
                }
                helper.assertTrue(frozen >= 6, "the dart plunging in should freeze a 3x3 surface patch, frozen: " + frozen);
                helper.assertTrue(dart.isRemoved() || dart.isInGroundPublic() || dart.getDeltaMovement().lengthSqr() < 0.01,
                        "dart kept flying");
            });
        });

        // The fixed seed makes the random pull timing repeat from run to run. Two Frost hits give
        // two stacks. With Reduce halving the stacks on each pull, two pulls take them from 2 to 1
        // and then to 0 under integer halving. succeedWhen retries until no dart is stuck and the
        // count is 0.
        FwipGameTests.test("dart/frost_dart_pull_reduce", helper -> {
            com.milelor.fwip.gametest.DartTestKit.seed(41L);
            // Reduce: each pull halves the stacks.
            helper.assertTrue(DartTypes.FROST.pullRule() == com.milelor.fwip.dart.PullRule.REDUCE,
                    "Frost's pull rule is Reduce");
            // The villager is spawned with the last mob argument true, unlike most pigs here, and
            // the test waits for its stuck darts to drop to zero.
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.FROST, villager);
            hitAgain(helper, DartTypes.FROST, villager);
            var behavior = behavior(DartTypes.FROST, FrostDart.class);
            helper.assertTrue(behavior.stacks(villager) == 2, "two stacks");
            helper.succeedWhen(() -> {
                DartTestKit.assertStuck(helper, villager, 0);
                helper.assertTrue(behavior.stacks(villager) == 0, "stacks not halved by the pulls: "
                        + behavior.stacks(villager));
            });
        });

        // A Frost dart is stuck into the villager by hand through StuckDarts.add, placed at a body
        // point, and the villager is then encased. At tick 150 the one dart must still be stuck,
        // because an encased target must not be pulled out of its ice.
        FwipGameTests.test("dart/frost_dart_no_pull_encased", helper -> {
            com.milelor.fwip.gametest.DartTestKit.seed(42L);
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            // A Frost Dart stuck in a villager that then freezes: an encased target
            // must not be pulled OUT of its ice.
            com.milelor.fwip.stuck.StuckDarts.add(villager, DartTypes.FROST, false,
                    com.milelor.fwip.stuck.StuckDarts.pointOnPart(villager, com.milelor.fwip.stuck.BodyPart.BODY),
                    new float[]{180f, 0f}, com.milelor.fwip.stuck.BodyPart.BODY, null);
            var behavior = behavior(DartTypes.FROST, FrostDart.class);
            behavior.applyEffect(villager, null, 200, 5);
            helper.runAfterDelay(150, () -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 1);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/frost_dart_barbed", helper -> {
            barbed(helper, DartTypes.FROST);
            helper.succeed();
        });

        FwipGameTests.test("dart/frost_dart_boss", helper -> {
            bossQuarter(helper, DartTypes.FROST, 50);
            helper.succeed();
        });

        // Mock player: the stacks last 100, half of 200. The first hit plus four hitAgain calls
        // makes five hits, which encases the player too. The Ice Lock effect, read through
        // encasedHolder, must then last 50, half of the 100 used for mobs.
        FwipGameTests.test("dart/frost_dart_player", helper -> {
            var player = survivalPlayer(helper, 8, 8);
            var behavior = behavior(DartTypes.FROST, FrostDart.class);
            DartTestKit.hit(helper, DartTypes.FROST, player);
            helper.assertTrue(duration(player, DartTypes.FROST) == 100, "players: stacks last 200 x0.5");
            for (int i = 0; i < 4; i++) {
                hitAgain(helper, DartTypes.FROST, player);
            }
            helper.assertTrue(behavior.isEncased(player), "players are encased at 5 stacks too");
            // Players: the Ice Lock for 50 (x0.5).
            var lock = player.getEffect(behavior.encasedHolder());
            helper.assertTrue(lock != null && lock.getDuration() == 50, "players: encased for 50");
            helper.succeed();
        });
    }

    // ---- Ember Dart ----

    private static void ember() {
        // One Ember hit lodges one glowing ember, checked with its effect at tick 2. At tick 63,
        // three ticks past the 60-tick fuse, the ember must be gone, the pig must have lost at
        // least 3 more health, and it must be burning. afterHit is taken right after the hit so
        // the impact damage is not counted as ignition damage.
        FwipGameTests.test("dart/ember_dart", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var behavior = behavior(DartTypes.EMBER, EmberDart.class);
            DartTestKit.hit(helper, DartTypes.EMBER, pig);
            float afterHit = pig.getHealth();
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(behavior.glowingEmbers(pig) == 1, "no glowing ember lodged");
                DartTestKit.assertEffect(helper, pig, effect(DartTypes.EMBER), true);
            });
            // 60 ticks: the ember ignites for 3 damage and sets the target on fire.
            helper.runAfterDelay(63, () -> {
                helper.assertTrue(behavior.glowingEmbers(pig) == 0, "the ember should have ignited");
                helper.assertTrue(afterHit - pig.getHealth() >= 2.99F, "ignition should deal 3 damage");
                helper.assertTrue(pig.isOnFire(), "the target should burn after ignition");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_water", helper -> {
            // Water right where the pig stands.
            helper.setBlock(new BlockPos(8, 1, 8), Blocks.WATER);
            // Water placed in the pig's own block must put the ember out before its fuse runs. At
            // tick 70, ten ticks past the fuse, no ember may glow and health may not have fallen
            // by more than 0.01.
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.EMBER, pig);
            float afterHit = pig.getHealth();
            helper.runAfterDelay(70, () -> {
                helper.assertTrue(behavior(DartTypes.EMBER, EmberDart.class).glowingEmbers(pig) == 0,
                        "water should put the ember out");
                helper.assertTrue(pig.getHealth() >= afterHit - 0.01F, "a doused ember must not ignite");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_in_rain", helper -> {
            // Switches the area to a rainy biome and waits 30 ticks before the hit, and the first
            // check fails unless the pig is actually in rain by then. afterHit is a one-element
            // array so the later lambda can read what the earlier one wrote. At tick 100, 70 ticks
            // after the hit, the ember must be out, with no damage and no fire, and the biome is
            // set back to dry before success.
            rainBiome(helper, true);
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            float[] afterHit = new float[1];
            // Let the rain set in before the hit.
            helper.runAfterDelay(30, () -> {
                helper.assertTrue(pig.isInWaterOrRain(), "the fwip:rain environment is not raining on the pig");
                DartTestKit.hit(helper, DartTypes.EMBER, pig);
                afterHit[0] = pig.getHealth();
            });
            // Rain puts the ember out, like water.
            helper.runAfterDelay(100, () -> {
                helper.assertTrue(behavior(DartTypes.EMBER, EmberDart.class).glowingEmbers(pig) == 0,
                        "rain should put the ember out");
                helper.assertTrue(pig.getHealth() >= afterHit[0] - 0.01F && !pig.isOnFire(),
                        "an ember doused by rain must not ignite");
                rainBiome(helper, false);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_in_block_in_rain", helper -> {
            rainBiome(helper, true);
            // A real player near the arena.
            var near = DartTestKit.realPlayer(helper, 2, 2);
            // A real player stands near the arena while a real Ember dart is fired at tick 30 into
            // planks at (14,1,8). By tick 125 the dart must be lodged with its tip no longer
            // glowing, and the block above the planks must still be air. The one-element dart
            // array holds the entity created inside the delayed lambda.
            helper.setBlock(new BlockPos(14, 1, 8), Blocks.OAK_PLANKS);
            var dart = new com.milelor.fwip.entity.DartEntity[1];
            // Fire once the rain has set in.
            helper.runAfterDelay(30, () -> dart[0] = fireInto(helper, DartTypes.EMBER,
                    new net.minecraft.world.phys.Vec3(3.5, 1.5, 8.5),
                    new net.minecraft.world.phys.Vec3(14, 1.5, 8.5)));
            // In the rain the lodged ember never lights.
            helper.runAfterDelay(125, () -> {
                helper.assertTrue(dart[0].isInGroundPublic() && !dart[0].glowingTip(),
                        "a lodged ember should go out in rain");
                helper.assertTrue(helper.getBlockState(new BlockPos(14, 2, 8)).isAir(),
                        "an ember in rain lit the planks");
                DartTestKit.leave(helper, near);
                rainBiome(helper, false);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_fire_immune", helper -> {
            // A blaze takes nothing from the ember: at tick 65, past the 60-tick fuse, its health
            // may not have fallen by more than 0.01 since the hit.
            var blaze = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.BLAZE, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.EMBER, blaze);
            float afterHit = blaze.getHealth();
            helper.runAfterDelay(65, () -> {
                helper.assertTrue(blaze.getHealth() >= afterHit - 0.01F, "fire-immune mobs take nothing from the ember");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_on_block", helper -> {
            // A real player near the arena.
            var near = DartTestKit.realPlayer(helper, 2, 2);
            // A real player stands near the arena. The tops of planks (8,1,8) and stone (11,1,8)
            // are hit in the same tick: fire must appear above the planks, while the block above
            // the stone must stay air. The fire is removed and the player taken away before
            // success.
            helper.setBlock(new BlockPos(8, 1, 8), Blocks.OAK_PLANKS);
            helper.setBlock(new BlockPos(11, 1, 8), Blocks.STONE);
            onBlock(helper, DartTypes.EMBER, 8, 1, 8, Direction.UP);
            onBlock(helper, DartTypes.EMBER, 11, 1, 8, Direction.UP);
            helper.assertTrue(helper.getBlockState(new BlockPos(8, 2, 8)).is(net.minecraft.tags.BlockTags.FIRE),
                    "no fire on the flammable block");
            // A block that won't burn must not get a fire sitting on top of it.
            helper.assertTrue(helper.getBlockState(new BlockPos(11, 2, 8)).isAir(),
                    "fire on a block that doesn't burn");
            helper.setBlock(new BlockPos(8, 2, 8), Blocks.AIR);
            com.milelor.fwip.gametest.DartTestKit.leave(helper, near);
            helper.succeed();
        });

        FwipGameTests.test("dart/ember_dart_in_block", helper -> {
            // A real player near the arena.
            var near = DartTestKit.realPlayer(helper, 2, 2);
            // A real Ember dart is fired into planks at (14,1,8). onEachTick records the first
            // tick at which fire stands above the planks; -1 means not yet seen, and the long
            // array lets the lambda write it. At tick 30 the dart must be lodged and glowing with
            // no fire yet. At tick 95 the first fire must have come at tick 60 or later.
            helper.setBlock(new BlockPos(14, 1, 8), Blocks.OAK_PLANKS);
            var dart = fireInto(helper, DartTypes.EMBER, new net.minecraft.world.phys.Vec3(3.5, 1.5, 8.5),
                    new net.minecraft.world.phys.Vec3(14, 1.5, 8.5));
            // The tick the fire first appears on top of the planks.
            long[] firstSeen = {-1};
            helper.onEachTick(() -> {
                if (firstSeen[0] < 0 && helper.getBlockState(new BlockPos(14, 2, 8)).is(net.minecraft.tags.BlockTags.FIRE)) {
                    firstSeen[0] = helper.getTick();
                }
            });
            helper.runAfterDelay(30, () -> {
                helper.assertTrue(dart.isInGroundPublic(), "the dart did not stick in the planks");
                helper.assertTrue(dart.glowingTip(), "the lodged ember should glow");
                helper.assertTrue(firstSeen[0] < 0, "the ember lit too early");
            });
            helper.runAfterDelay(95, () -> {
                // The first flame comes no sooner than tick 60.
                helper.assertTrue(firstSeen[0] >= 60,
                        "the ember should light the planks' top face after 60 (lit at tick " + firstSeen[0] + ")");
                helper.setBlock(new BlockPos(14, 2, 8), Blocks.AIR);
                com.milelor.fwip.gametest.DartTestKit.leave(helper, near);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_pull_cancel", helper -> {
            // With Cancel as Ember's pull rule, pulling the dart out also cancels its fuse. By
            // tick 80 no dart may be stuck, the vindicator's health may not have fallen by more
            // than 0.01 since the hit, and it must not be burning.
            com.milelor.fwip.gametest.DartTestKit.seed(43L);
            // The Ember's pull is Cancel: a dragged-out ember must not light.
            helper.assertTrue(DartTypes.EMBER.pullRule() == com.milelor.fwip.dart.PullRule.CANCEL,
                    "Ember's pull rule is Cancel");
            var vindicator = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VINDICATOR, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.EMBER, vindicator);
            float afterHit = vindicator.getHealth();
            // By 80 ticks the dart is pulled and the ignition cancelled with it.
            helper.runAfterDelay(80, () -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, vindicator, 0);
                helper.assertTrue(vindicator.getHealth() >= afterHit - 0.01F && !vindicator.isOnFire(),
                        "a pulled ember must not ignite");
                helper.succeed();
            });
        });

        // The barbed flag must stop the pull: at tick 68, past the fuse, exactly one dart is still
        // stuck, so the fuse has completed and the vindicator burns.
        FwipGameTests.test("dart/ember_dart_barbed", helper -> {
            // A barbed Ember cannot be pulled, so it ignites.
            com.milelor.fwip.gametest.DartTestKit.seed(44L);
            var vindicator = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VINDICATOR, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.EMBER, vindicator, null, true);
            helper.assertTrue(com.milelor.fwip.stuck.StuckDarts.list(vindicator).get(0).barbed(), "dart not barbed");
            helper.runAfterDelay(68, () -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, vindicator, 1);
                helper.assertTrue(vindicator.isOnFire(), "a barbed ember can't be pulled and ignites");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_boss", helper -> {
            // Ignition damage is not reduced on a boss, at least 3 by tick 62, but burn time is:
            // the remaining fire ticks must be between 1 and 25, a quarter of 100.
            var guardian = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.EMBER, guardian);
            float afterHit = guardian.getHealth();
            helper.runAfterDelay(62, () -> {
                helper.assertTrue(afterHit - guardian.getHealth() >= 2.99F, "damage works normally on bosses");
                helper.assertTrue(guardian.getRemainingFireTicks() > 0
                        && guardian.getRemainingFireTicks() <= 25, "boss burn x0.25 (25), got "
                        + guardian.getRemainingFireTicks());
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_player", helper -> {
            // Players take the full ignition damage of at least 3, but burn for half: remaining
            // fire ticks between 1 and 50.
            var player = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.EMBER, player);
            float afterHit = player.getHealth();
            helper.runAfterDelay(62, () -> {
                helper.assertTrue(afterHit - player.getHealth() >= 2.99F, "players take the ignition damage");
                helper.assertTrue(player.getRemainingFireTicks() > 0
                        && player.getRemainingFireTicks() <= 50, "players burn x0.5 (50), got "
                        + player.getRemainingFireTicks());
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ember_dart_trigger", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var behavior = behavior(DartTypes.EMBER, EmberDart.class);
            // applyEffect lodges an ember with 60 and 1, without a dart. trigger must report that
            // it found one and must set the pig on fire at once instead of after the fuse.
            behavior.applyEffect(pig, null, 60, 1);
            helper.assertTrue(behavior.trigger(pig), "trigger found no ember");
            helper.assertTrue(pig.isOnFire(), "trigger should ignite now");
            helper.succeed();
        });
    }

    // ---- Static Dart ----

    private static void staticDart() {
        FwipGameTests.test("dart/static_dart", helper -> {
            // Pigs a at x 4 and b at x 10 are Charged by one hit each, 6 blocks apart, within the
            // dry range of 8. Pig c at x 7 stands on the line between them. By tick 23 the arc
            // must have dealt at least 3 to each charged pig and at least 2 to c.
            var a = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 4, 8, false);
            var b = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 10, 8, false);
            // A third pig stands on the line between the two.
            var c = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 7, 8, false);
            DartTestKit.hit(helper, DartTypes.STATIC, a);
            DartTestKit.hit(helper, DartTypes.STATIC, b);
            float ha = a.getHealth(), hb = b.getHealth(), hc = c.getHealth();
            helper.runAfterDelay(23, () -> {
                helper.assertTrue(ha - a.getHealth() >= 2.99F, "no arc damage on the first pig");
                helper.assertTrue(hb - b.getHealth() >= 2.99F, "no arc damage on the second pig");
                // The creature standing on the line takes damage too.
                helper.assertTrue(hc - c.getHealth() >= 1.99F, "the creature on the line should take 2");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/static_dart_in_rain", helper -> {
            // In rain the arc reaches further: an 11-block gap is bridged.
            rainBiome(helper, true);
            var a = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 2, 8, false);
            var b = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 13, 8, false);
            float[] before = new float[2];
            helper.runAfterDelay(30, () -> {
                helper.assertTrue(helper.getLevel().isRainingAt(a.blockPosition().above()),
                        "the fwip:rain environment is not raining on the arena");
                DartTestKit.hit(helper, DartTypes.STATIC, a);
                DartTestKit.hit(helper, DartTypes.STATIC, b);
                before[0] = a.getHealth();
                before[1] = b.getHealth();
            });
            helper.runAfterDelay(53, () -> {
                helper.assertTrue(before[0] - a.getHealth() >= 3.99F,
                        "11 blocks apart in rain the arc (range 12) should deal 4; took "
                        + (before[0] - a.getHealth()));
                helper.assertTrue(before[1] - b.getHealth() >= 3.99F,
                        "the second pig should take 4 in rain; took " + (before[1] - b.getHealth()));
                rainBiome(helper, false);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/static_dart_range", helper -> {
            // The same 11-block gap without rain: at tick 25 pig a's health must be exactly
            // unchanged, because 11 exceeds the dry range of 8.
            var a = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 2, 8, false);
            var b = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 13, 8, false);
            DartTestKit.hit(helper, DartTypes.STATIC, a);
            DartTestKit.hit(helper, DartTypes.STATIC, b);
            float ha = a.getHealth();
            helper.runAfterDelay(25, () -> {
                helper.assertTrue(a.getHealth() == ha, "11 blocks apart: no arc (range 8)");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/static_dart_shooter_spared", helper -> {
            // The shooter stands on the line between both pigs: the arc spares it.
            var a = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 4, 8, false);
            var b = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 10, 8, false);
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 7, 8, false);
            DartTestKit.hit(helper, DartTypes.STATIC, a, villager, false);
            DartTestKit.hit(helper, DartTypes.STATIC, b, villager, false);
            float hv = villager.getHealth(), ha = a.getHealth();
            helper.runAfterDelay(23, () -> {
                helper.assertTrue(ha - a.getHealth() >= 2.99F, "the arc should still fire");
                helper.assertTrue(villager.getHealth() == hv, "the shooter standing on the line was hit");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/static_dart_creeper", helper -> {
            // applyEffect charges the creeper and the pig, 4 blocks apart, without any dart.
            // succeedWhen retries each tick until the creeper is powered; the failure text reports
            // arcsTaken so a count that has stalled can be read.
            var creeper = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.CREEPER, 4, 8, false);
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var b = behavior(DartTypes.STATIC, StaticDart.class);
            b.applyEffect(creeper, null, 200, 1);
            b.applyEffect(pig, null, 200, 1);
            // Two Charged targets arc to each other until the creeper is powered.
            helper.succeedWhen(() -> helper.assertTrue(creeper.isPowered(),
                    "3 arcs should power the creeper (arcs so far: " + b.arcsTaken(creeper) + ")"));
        });

        FwipGameTests.test("dart/static_dart_on_block", helper -> {
            // Waxed copper becomes a Charged node; stone does not.
            helper.setBlock(new BlockPos(8, 1, 8),
                    Blocks.COPPER_BLOCK.waxed().pick(WeatheringCopper.WeatherState.WEATHERED));
            helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE);
            // The arc needs a real Charged target -- without one a node arcs to nothing.
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 12, false);
            var b = behavior(DartTypes.STATIC, StaticDart.class);
            b.applyEffect(pig, null, 200, 1);
            float hp = pig.getHealth();
            onBlock(helper, DartTypes.STATIC, 8, 1, 8, Direction.UP);
            onBlock(helper, DartTypes.STATIC, 3, 1, 3, Direction.UP);
            helper.assertTrue(b.isNode(helper.getLevel(), helper.absolutePos(new BlockPos(8, 1, 8))),
                    "waxed copper should become a Charged node");
            helper.assertFalse(b.isNode(helper.getLevel(), helper.absolutePos(new BlockPos(3, 1, 3))),
                    "stone is no node");
            helper.runAfterDelay(23, () -> {
                helper.assertTrue(hp - pig.getHealth() >= 2.99F, "the node should arc to the Charged pig");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/static_dart_pull_reduce", helper -> {
            com.milelor.fwip.gametest.DartTestKit.seed(45L);
            // Reduce: the pull shortens the charge.
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.STATIC, villager);
            int start = duration(villager, DartTypes.STATIC);
            helper.succeedWhen(() -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                int now = duration(villager, DartTypes.STATIC);
                helper.assertTrue(now < 0 || now < start - 60, "charge not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/static_dart_barbed", helper -> {
            barbed(helper, DartTypes.STATIC);
            helper.succeed();
        });

        FwipGameTests.test("dart/static_dart_boss", helper -> {
            bossQuarter(helper, DartTypes.STATIC, 50);
            helper.succeed();
        });

        FwipGameTests.test("dart/static_dart_player", helper -> {
            // Charged lasts 100 on a mock player, half of the 200 that the boss quarter of 50
            // implies.
            var player = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.STATIC, player);
            helper.assertTrue(duration(player, DartTypes.STATIC) == 100, "players: Charged for 100");
            helper.succeed();
        });
    }

    // ---- Spore Dart ----

    private static void spore() {
        FwipGameTests.test("dart/spore_dart", helper -> {
            // The pig at x 8 is hit, a bystander pig stands at x 9, and the villager passed as
            // shooter stands at x 7. Stage checks are spaced at ticks 2, 45, 85 and 128, each a
            // few ticks after the stage is due at 0, 40, 80 and the 120 burst, which reads as
            // stage 4. After the burst a SporeCloud must exist, the bystander must have Poison and
            // Nausea, and the shooter must have no Poison.
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            // A bystander takes the poison too -- only the shooter is spared.
            var bystander = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 9, 8, false);
            var shooter = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 7, 8, false);
            DartTestKit.hit(helper, DartTypes.SPORE, pig, shooter, false);
            // The mushrooms grow in stages and burst at 120.
            helper.runAfterDelay(2, () -> helper.assertTrue(
                    com.milelor.fwip.stuck.StuckDarts.list(pig).get(0).stage() == 1, "stage 1 (tiny caps) at once"));
            helper.runAfterDelay(45, () -> helper.assertTrue(
                    com.milelor.fwip.stuck.StuckDarts.list(pig).get(0).stage() == 2, "stage 2 at 40"));
            helper.runAfterDelay(85, () -> helper.assertTrue(
                    com.milelor.fwip.stuck.StuckDarts.list(pig).get(0).stage() == 3, "stage 3 at 80"));

            helper.runAfterDelay(128, () -> {
                helper.assertTrue(com.milelor.fwip.stuck.StuckDarts.list(pig).get(0).stage() == 4,
                        "the mushrooms should have burst at 120");
                helper.assertTrue(!all(helper, SporeCloud.class).isEmpty(), "no spore cloud");
                DartTestKit.assertEffect(helper, bystander,
                        net.minecraft.world.effect.MobEffects.POISON, true);
                DartTestKit.assertEffect(helper, bystander,
                        net.minecraft.world.effect.MobEffects.NAUSEA, true);
                // Never the shooter, even at point blank.
                DartTestKit.assertEffect(helper, shooter,
                        net.minecraft.world.effect.MobEffects.POISON, false);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/spore_dart_on_block", helper -> {
            // No mushroom grows in full light ...
            onBlock(helper, DartTypes.SPORE, 3, 0, 3, Direction.UP);
            helper.assertTrue(helper.getBlockState(new BlockPos(3, 1, 3)).isAir(),
                    "a mushroom grew in full light");
            // ... but one grows in a dark pocket walled in stone.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int y = 1; y <= 3; y++) {
                        boolean crater = dx == 0 && dz == 0 && y <= 2;
                        if (!crater) {
                            helper.setBlock(new BlockPos(10 + dx, y, 10 + dz), Blocks.STONE);
                        }
                    }
                }
            }
            helper.runAfterDelay(10, () -> {
                onBlock(helper, DartTypes.SPORE, 10, 0, 10, Direction.UP);
                helper.assertTrue(helper.getBlockState(new BlockPos(10, 1, 10)).is(Blocks.BROWN_MUSHROOM),
                        "no mushroom in the dark");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/spore_dart_pull_cancel", helper -> {
            // With Cancel as Spore's pull rule, a pulled cluster never bursts. By tick 135, past
            // the 120-tick burst, no dart may be stuck and no SporeCloud may exist. The variable
            // named villager holds a vindicator.
            com.milelor.fwip.gametest.DartTestKit.seed(46L);
            // Cancel: a pulled cluster never bursts.
            helper.assertTrue(DartTypes.SPORE.pullRule() == com.milelor.fwip.dart.PullRule.CANCEL,
                    "Spore's pull rule is Cancel");
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VINDICATOR, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.SPORE, villager);
            helper.runAfterDelay(135, () -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                helper.assertTrue(all(helper, SporeCloud.class).isEmpty(), "a pulled cluster must not burst");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/spore_dart_barbed", helper -> {
            // A barbed cluster cannot be yanked out and grows its full 120 ticks.
            com.milelor.fwip.gametest.DartTestKit.seed(47L);
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VINDICATOR, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.SPORE, villager, null, true);
            helper.runAfterDelay(128, () -> {
                helper.assertTrue(!all(helper, SporeCloud.class).isEmpty(),
                        "a barbed cluster can't be pulled and bursts");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/spore_dart_boss", helper -> {
            var guardian = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.SPORE, guardian);
            // Bosses do not stop the burst: by tick 128 a SporeCloud must exist around the
            // guardian.
            helper.runAfterDelay(128, () -> {
                helper.assertTrue(!all(helper, SporeCloud.class).isEmpty(),
                        "damage darts work on bosses: the cluster bursts");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/spore_dart_player", helper -> {
            var player = DartTestKit.realPlayer(helper, 8, 8);
            var b = behavior(DartTypes.SPORE, SporeDart.class);
            // spawnCloud is called directly, one block above the real player's feet, with no
            // shooter. After 5 ticks Poison must last more than 30 and at most 40, the halved
            // duration less the ticks already passed, and Nausea must be present.
            b.spawnCloud(helper.getLevel(), player.position().add(0, 1, 0), null);
            helper.runAfterDelay(5, () -> {
                var poison = player.getEffect(net.minecraft.world.effect.MobEffects.POISON);
                // Players: the Poison lasts 40 (x0.5).
                helper.assertTrue(poison != null && poison.getDuration() <= 40 && poison.getDuration() > 30,
                        "players: Poison for 40 (x0.5)");
                DartTestKit.assertEffect(helper, player, net.minecraft.world.effect.MobEffects.NAUSEA, true);
                com.milelor.fwip.gametest.DartTestKit.leave(helper, player);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/spore_dart_trigger", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var b = behavior(DartTypes.SPORE, SporeDart.class);
            // applyEffect starts one growing cluster without a dart. trigger must report finding
            // it, and one tick later a SporeCloud must exist.
            b.applyEffect(pig, null, 100, 1);
            helper.assertTrue(b.growing(pig) == 1, "no growing cluster");
            helper.assertTrue(b.trigger(pig), "trigger found no cluster");
            helper.runAfterDelay(1, () -> {
                helper.assertTrue(!all(helper, SporeCloud.class).isEmpty(), "trigger should burst now");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/spore_dart_death_burst", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            // Killing the host at tick 5, long before the 120-tick burst, must still produce a
            // SporeCloud by tick 8.
            DartTestKit.hit(helper, DartTypes.SPORE, pig);
            helper.runAfterDelay(5, () -> pig.kill(helper.getLevel()));
            helper.runAfterDelay(8, () -> {
                helper.assertTrue(!all(helper, SporeCloud.class).isEmpty(),
                        "growing mushrooms burst when their host dies");
                helper.succeed();
            });
        });
    }

    // ---- Firefly Dart ----

    private static void firefly() {
        FwipGameTests.test("dart/firefly_dart", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 4, 8, false);
            // An invisible creature 8 blocks away: the firefly must reveal it.
            var hidden = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ZOMBIE, 12, 8, false);
            hidden.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.INVISIBILITY, 400, 0));
            DartTestKit.hit(helper, DartTypes.FIREFLY, pig);
            helper.assertTrue(duration(pig, DartTypes.FIREFLY) == 400, "the swarm follows for 400");
            helper.runAfterDelay(15, () -> {
                var swarms = all(helper, FireflySwarm.class);
                helper.assertTrue(swarms.size() == 1 && swarms.get(0).mode() == 0
                        && swarms.get(0).hostEntityId() == pig.getId(), "no firefly swarm following the pig");
                helper.assertTrue(com.milelor.fwip.core.DartDataManager.visual(hidden, "fwip:revealed") == 1,
                        "the invisible zombie 8 blocks away was not revealed");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/firefly_dart_miss", helper -> {
            // Fixed seed for the miss rolls.
            com.milelor.fwip.gametest.DartTestKit.seed(48L);
            // The zombie named swarmied is given the swarm through applyEffect with 400 and 1.
            // Each of the 200 mobAttack hits on the pig resets cooldown and health first, so a
            // false return from hurtServer is counted as a miss. At a 20% miss chance about 40
            // misses are expected; the test accepts 20 to 65.
            var swarmied = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ZOMBIE, 6, 8, false);
            var victim = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            behavior(DartTypes.FIREFLY, FireflyDart.class).applyEffect(swarmied, null, 400, 1);
            // A swarmed mob misses about 20% of its attacks.
            int missed = 0;
            for (int i = 0; i < 200; i++) {
                victim.damageCooldownTime = 0;
                victim.setHealth(victim.getMaxHealth());
                if (!victim.hurtServer(helper.getLevel(),
                        helper.getLevel().damageSources().mobAttack(swarmied), 0.5F)) {
                    missed++;
                }
            }
            helper.assertValueInBetween(20, missed, 65, "misses out of 200 swarmed attacks (20% expected)");
            helper.succeed();
        });

        FwipGameTests.test("dart/firefly_dart_on_block", helper -> {
            var hidden = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ZOMBIE, 12, 12, false);
            hidden.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.INVISIBILITY, 400, 0));
            // A hit on floor (8,0,8) makes exactly one swarm, in mode 1, hovering over the impact
            // point. At tick 12 a LIGHT block must sit at or one block above the swarm's position,
            // and the invisible zombie at (12,12) must be revealed. The swarm is discarded at tick
            // 12 and the test ends at tick 14.
            onBlock(helper, DartTypes.FIREFLY, 8, 0, 8, Direction.UP);
            // After 12 ticks the swarm hovers over the impact point and lights it.
            helper.runAfterDelay(12, () -> {
                var swarms = all(helper, FireflySwarm.class);
                helper.assertTrue(swarms.size() == 1 && swarms.get(0).mode() == 1,
                        "no hovering swarm at the impact point");
                // The lit spot: a hidden light block shines right where the firefly hovers.
                var at = net.minecraft.core.BlockPos.containing(swarms.get(0).position());
                boolean lit = helper.getLevel().getBlockState(at).is(Blocks.LIGHT)
                        || helper.getLevel().getBlockState(at.above()).is(Blocks.LIGHT);
                helper.assertTrue(lit, "the hovering swarm should light its spot with a hidden light block");
                helper.assertTrue(com.milelor.fwip.core.DartDataManager.visual(hidden, "fwip:revealed") == 1,
                        "the invisible zombie was not revealed");
                swarms.get(0).discard();
            });
            helper.runAfterDelay(14, () -> helper.succeed());
        });

        FwipGameTests.test("dart/firefly_dart_pull_none", helper -> {
            com.milelor.fwip.gametest.DartTestKit.seed(49L);
            // None: the swarm outlives the pull.
            helper.assertTrue(DartTypes.FIREFLY.pullRule() == com.milelor.fwip.dart.PullRule.NONE,
                    "Firefly's pull rule is None");
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.FIREFLY, villager);
            helper.succeedWhen(() -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                helper.assertTrue(duration(villager, DartTypes.FIREFLY) > 250, "the swarm should stay after the pull");
            });
        });

        FwipGameTests.test("dart/firefly_dart_barbed", helper -> {
            barbed(helper, DartTypes.FIREFLY);
            helper.succeed();
        });

        FwipGameTests.test("dart/firefly_dart_boss", helper -> {
            bossQuarter(helper, DartTypes.FIREFLY, 100);
            helper.succeed();
        });

        FwipGameTests.test("dart/firefly_dart_player", helper -> {
            // A real invisible player stands at x 12 and the hit pig at x 5, 7 blocks apart. At
            // tick 15 the player must carry the fwip:revealed visual value 1; the player is then
            // removed.
            var player = com.milelor.fwip.gametest.DartTestKit.realPlayer(helper, 12, 8);
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.INVISIBILITY, 400, 0));
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 5, 8, false);
            DartTestKit.hit(helper, DartTypes.FIREFLY, pig);
            helper.runAfterDelay(15, () -> {
                helper.assertTrue(com.milelor.fwip.core.DartDataManager.visual(player, "fwip:revealed") == 1,
                        "invisible players are revealed too");
                com.milelor.fwip.gametest.DartTestKit.leave(helper, player);
                helper.succeed();
            });
        });
    }

    // ---- Glow Dart ----

    /** Whether a light block sits at this spot or one block above or below it. */
    private static boolean lightNear(GameTestHelper helper, BlockPos at) {
        // The three-block window makes the check independent of whether the eye or dart position
        // rounds into the light block's cell or the one next to it. The level is read directly, so
        // callers pass absolute positions: BlockPos.containing of an entity position, or
        // helper.absolutePos for structure coordinates.
        for (int dy = -1; dy <= 1; dy++) {
            if (helper.getLevel().getBlockState(at.above(dy)).is(Blocks.LIGHT)) {
                return true;
            }
        }
        return false;
    }

    private static void glow() {
        FwipGameTests.test("dart/glow_dart", helper -> {
            // Glow lasts 400. At tick 2 a LIGHT block must sit near the pig's eyes, the fwip:glow
            // visual must read 1 and fwip:light 12, and the pig must not have the glowing tag that
            // Tracking uses. The effect is removed at tick 2, and by tick 5 the light block and
            // the glow visual must both be gone.
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.GLOW, pig);
            helper.assertTrue(duration(pig, DartTypes.GLOW) == 400, "glows for 400");
            // The real light level: a hidden light block at level 12 around the eyes.
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(lightNear(helper, BlockPos.containing(pig.getEyePosition())),
                        "no light level 12 around the glowing pig");
                // The glow overlay visual.
                helper.assertTrue(com.milelor.fwip.core.DartDataManager.visual(pig, "fwip:glow") == 1,
                        "glow overlay visual missing");
                // The dynamic-light level.
                helper.assertTrue(com.milelor.fwip.core.DartDataManager.visual(pig, "fwip:light") == 12,
                        "dynamic-light level missing");
                // No through-walls outline: that belongs to the Tracking Dart.
                helper.assertFalse(pig.hasGlowingTag(), "the Glow Dart must not give the through-walls outline");
                pig.removeEffect(effect(DartTypes.GLOW));
            });
            // The light goes out with the glow instead of staying behind.
            helper.runAfterDelay(5, () -> {
                helper.assertFalse(lightNear(helper, BlockPos.containing(pig.getEyePosition())),
                        "light left behind after the glow ended");
                helper.assertTrue(com.milelor.fwip.core.DartDataManager.visual(pig, "fwip:glow") == 0,
                        "glow visual left behind");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/glow_dart_on_block", helper -> {
            for (int y = 1; y <= 3; y++) {
                // A stone column at x 14, heights 1 to 3, catches a real Glow dart fired at height
                // 2.5. At tick 20 the dart must be lodged, glowing and have a light block nearby;
                // it is then discarded. At tick 23 no light may remain around (13,2,8), the cell
                // in front of the wall where the dart sat.
                helper.setBlock(new BlockPos(14, y, 8), Blocks.STONE);
            }
            var dart = fireInto(helper, DartTypes.GLOW,
                    new net.minecraft.world.phys.Vec3(3.5, 2.5, 8.5),
                    new net.minecraft.world.phys.Vec3(14, 2.5, 8.5));
            helper.runAfterDelay(20, () -> {
                helper.assertTrue(dart.isInGroundPublic() && dart.glowingTip(),
                        "the stuck Glow Dart should glow");
                helper.assertTrue(lightNear(helper, BlockPos.containing(dart.position())),
                        "no light at the stuck Glow Dart");
                dart.discard();
            });
            helper.runAfterDelay(23, () -> {
                helper.assertFalse(lightNear(helper, helper.absolutePos(new BlockPos(13, 2, 8))),
                        "picking the dart up should remove its light");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/glow_dart_pull_reduce", helper -> {
            com.milelor.fwip.gametest.DartTestKit.seed(50L);
            // Glow's Reduce: the pull halves the remaining glow.
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.GLOW, villager);
            int start = duration(villager, DartTypes.GLOW);
            helper.succeedWhen(() -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                int now = duration(villager, DartTypes.GLOW);
                helper.assertTrue(now < 0 || now < start / 2, "glow not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/glow_dart_barbed", helper -> {
            barbed(helper, DartTypes.GLOW);
            helper.succeed();
        });

        FwipGameTests.test("dart/glow_dart_boss", helper -> {
            bossQuarter(helper, DartTypes.GLOW, 100);
            helper.succeed();
        });

        FwipGameTests.test("dart/glow_dart_player", helper -> {
            var player = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.GLOW, player);
            // Mock player: glow lasts 200, half of 400.
            helper.assertTrue(duration(player, DartTypes.GLOW) == 200, "players: glow for 200");
            helper.succeed();
        });
    }

    // ---- Tracking Dart ----

    private static void tracking() {
        FwipGameTests.test("dart/tracking_dart", helper -> {
            // Tracking lasts 1200 and sets the glowing tag at once. With no shooter, and so no
            // team, the fwip:tracking visual reads -1, the default white outline, and no LIGHT
            // block appears near the eyes. Removing the effect must clear the glowing tag within 2
            // ticks.
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.TRACKING, pig);
            helper.assertTrue(duration(pig, DartTypes.TRACKING) == 1200, "outlined for 1,200");
            // The through-walls outline.
            helper.assertTrue(pig.hasGlowingTag(), "no through-walls outline on the tracked pig");
            // No colour from a team: the default outline is white.
            helper.assertTrue(com.milelor.fwip.core.DartDataManager.visual(pig, "fwip:tracking") == -1,
                    "no team: the outline is white");
            // A tracker is a beacon, not a light source.
            helper.assertFalse(lightNear(helper, BlockPos.containing(pig.getEyePosition())),
                    "tracking gives off no light");

            // Removing the effect removes the outline.
            pig.removeEffect(effect(DartTypes.TRACKING));
            helper.runAfterDelay(2, () -> {
                helper.assertFalse(pig.hasGlowingTag(), "outline left after the effect ended");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/tracking_dart_team", helper -> {
            // The outline is drawn in the shooter's team colour.
            var scoreboard = helper.getLevel().getScoreboard();
            // Adding the game time makes the team name differ between runs started at different
            // ticks, so a leftover team of the same name is not hit.
            String teamName = "fwip_track_" + helper.getLevel().getGameTime();
            var team = scoreboard.addPlayerTeam(teamName);
            team.setColor(Optional.of(TeamColor.RED));
            var shooter = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ZOMBIE, 3, 8, false);
            scoreboard.addPlayerToTeam(shooter.getScoreboardName(), team);
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.TRACKING, pig, shooter, false);
            // ORs the opaque alpha byte onto the team colour's RGB, the form in which the
            // fwip:tracking visual must store it.
            int want = 0xff000000 | TeamColor.RED.rgb();
            int got = com.milelor.fwip.core.DartDataManager.visual(pig, "fwip:tracking");
            // The team is removed before the assertion, so a failing assertion does not leave it
            // on the scoreboard.
            scoreboard.removePlayerTeam(team);
            helper.assertTrue(got == want,
                    "the outline should be the shooter's team colour: " + Integer.toHexString(got));
            helper.succeed();
        });

        FwipGameTests.test("dart/tracking_dart_keeps_own_glow", helper -> {
            // A creature that was already glowing keeps its glow when the outline ends.
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            // The pig has the glowing tag before the hit. After the Tracking effect is removed,
            // the tag must still be set: ending the outline may not clear a glow the dart did not
            // add.
            pig.setGlowingTag(true);
            DartTestKit.hit(helper, DartTypes.TRACKING, pig);
            pig.removeEffect(effect(DartTypes.TRACKING));
            helper.runAfterDelay(2, () -> {
                helper.assertTrue(pig.hasGlowingTag(),
                        "a creature that was already glowing must keep its glow");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/tracking_dart_on_block", helper -> {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(14, y, 8), Blocks.STONE);
            }
            // A stone column at x 14 catches a real Tracking dart. succeedWhen retries until the
            // dart is in the ground, has the glowing tag and is counted as a waypoint by
            // TrackingDart.isWaypoint.
            var dart = fireInto(helper, DartTypes.TRACKING,
                    new net.minecraft.world.phys.Vec3(3.5, 2.5, 8.5),
                    new net.minecraft.world.phys.Vec3(14, 2.5, 8.5));
            // A stuck Tracking Dart becomes an outlined waypoint.
            helper.succeedWhen(() -> {
                helper.assertTrue(dart.isInGroundPublic(), "the dart did not stick");
                helper.assertTrue(dart.hasGlowingTag() && com.milelor.fwip.dart.behavior.elemental.TrackingDart.isWaypoint(dart),
                        "the stuck Tracking Dart should be an outlined waypoint");
            });
        });

        FwipGameTests.test("dart/tracking_dart_pull_reduce", helper -> {
            com.milelor.fwip.gametest.DartTestKit.seed(51L);
            // Tracking's Reduce: the pull halves the outline time.
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.TRACKING, villager);
            int start = duration(villager, DartTypes.TRACKING);
            helper.succeedWhen(() -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                int now = duration(villager, DartTypes.TRACKING);
                helper.assertTrue(now < 0 || now < start / 2, "outline not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/tracking_dart_barbed", helper -> {
            barbed(helper, DartTypes.TRACKING);
            helper.succeed();
        });

        FwipGameTests.test("dart/tracking_dart_boss", helper -> {
            bossQuarter(helper, DartTypes.TRACKING, 300);
            helper.succeed();
        });

        FwipGameTests.test("dart/tracking_dart_player", helper -> {
            var player = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.TRACKING, player);
            // Mock player: the outline lasts 600, half of 1200.
            helper.assertTrue(duration(player, DartTypes.TRACKING) == 600, "players: outline for 600");
            helper.succeed();
        });

        FwipGameTests.test("dart/tracking_dart_second_player_far", helper -> {
            // The bat at x 8 and the watcher at x 108.5 are 100 blocks apart, beyond the bat's
            // range of 80 named in the failure text. The watcher's packet callback records the ids
            // of added entities, including those inside bundles, and of removed ones. At tick 60
            // the bat must not have been sent. It is then tracked by the shooter, must have been
            // sent by tick 100, and once its effect is removed a remove packet must name it by
            // tick 110.
            var server = helper.getLevel().getServer();
            // Raise the view distance to at least 10 chunks for the test.
            int viewBefore = server.getPlayerList().getViewDistance();
            // Math.max leaves a larger existing setting as it is; viewBefore is put back at the
            // end so other tests see the old distance.
            server.getPlayerList().setViewDistance(Math.max(viewBefore, 10));
            var bat = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.BAT, 8, 8, false);
            var shooter = DartTestKit.realPlayer(helper, 2.5, 2.5);
            // Concurrent key sets: the packet callback writes them and the scheduled checks read
            // them.
            var sentAdds = java.util.concurrent.ConcurrentHashMap.<Integer>newKeySet();
            var removals = java.util.concurrent.ConcurrentHashMap.<Integer>newKeySet();
            // The callback gets every packet sent to the watcher; add packets go through
            // addedEntities, and remove packets add all their ids to removals.
            var watcher = DartTestKit.realPlayer(helper, 108.5, 8.5, pk -> {
                addedEntities(pk, sentAdds);
                if (pk instanceof net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket rm) {
                    removals.addAll(rm.entityIds());
                }
            });
            // The far player asks for a 10-chunk view distance.
            watcher.updateOptions(new net.minecraft.server.level.ClientInformation(
                    "en_us", 10, net.minecraft.world.entity.player.ChatVisiblity.FULL,
                    true, 127, net.minecraft.world.entity.HumanoidArm.RIGHT, false, true,
                    net.minecraft.server.level.ParticleStatus.ALL));
            // Refreshes the watcher's entry in the level's chunk source after its client options
            // change to a 10-chunk view distance.
            helper.getLevel().getChunkSource().move(watcher);
            // The synthetic client acknowledges its chunk batches, or the server stops sending chunks.
            helper.onEachTick(() -> com.milelor.fwip.gametest.DartTestKit.ackChunkBatches(watcher));
            // Sixty ticks give the watcher time to load chunks before the negative check; the bat
            // is hit only afterwards, so it must not have been sent before that.
            helper.runAfterDelay(60, () -> {
                helper.assertFalse(sentAdds.contains(bat.getId()),
                        "an untracked bat 100 blocks away was streamed to the far player (its range is 80)");
                DartTestKit.hit(helper, DartTypes.TRACKING, bat, shooter, false);
            });
            // Once tracked, the bat is streamed to the far player.
            helper.runAfterDelay(100, () -> {
                helper.assertTrue(sentAdds.contains(bat.getId()),
                        "the tracked bat was not streamed to the second player 100 blocks away"
                                + DartTestKit.engineTracking(bat, watcher));
                bat.removeEffect(effect(DartTypes.TRACKING));
            });
            helper.runAfterDelay(110, () -> {
                helper.assertTrue(removals.contains(bat.getId()),
                        "the far player kept the bat after its outline ended");
                com.milelor.fwip.gametest.DartTestKit.leave(helper, shooter);
                com.milelor.fwip.gametest.DartTestKit.leave(helper, watcher);
                server.getPlayerList().setViewDistance(viewBefore);
                helper.succeed();
            });
        });
    }

    /** Collects the ids of entities added by a packet, unwrapping bundles. */
    private static void addedEntities(net.minecraft.network.protocol.Packet<?> packet, java.util.Set<Integer> into) {
        // Bundles wrap several packets, so the recursion reaches add packets nested inside them;
        // any other packet kind adds nothing.
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundAddEntityPacket add) {
            into.add(add.getId());
        } else if (packet instanceof net.minecraft.network.protocol.game.ClientboundBundlePacket bundle) {
            for (var sub : bundle.subPackets()) {
                addedEntities(sub, into);
            }
        }
    }

    // ---- Ink Dart ----

    private static void ink() {
        FwipGameTests.test("dart/ink_dart", helper -> {
            // A zombie and a villager on either side of the cloud.
            var zombie = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ZOMBIE, 2, 8, false);
            var stranger = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 14, 8, false);
            // It can target it before the ink goes up ...
            zombie.setTarget(stranger);
            helper.assertTrue(zombie.getTarget() == stranger, "setup: the zombie should target the villager");
            var cloud = behavior(DartTypes.INK, InkDart.class)
                    .burst(helper.getLevel(), helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 1.8, 8.5)));
            helper.assertTrue(cloud != null && cloud.radius() == 3 && cloud.life() == 100,
                    "cloud radius 3 for 100");
            helper.runAfterDelay(2, () -> {
                // ... and loses it once the ink is between them, and can't pick it again.
                helper.assertTrue(zombie.getTarget() == null, "the zombie still sees its target through the ink");
                zombie.setTarget(stranger);
                helper.assertTrue(zombie.getTarget() == null, "a new target was picked through the ink");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ink_dart_inside", helper -> {
            // A mob inside the cloud can't pick a target either.
            var zombie = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ZOMBIE, 8, 8, false);
            var stranger = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 2, false);
            behavior(DartTypes.INK, InkDart.class)
                    .burst(helper.getLevel(), helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 1.5, 9.5)));
            zombie.setTarget(stranger);
            helper.assertTrue(zombie.getTarget() == null, "a mob inside the ink can't pick a target");
            helper.succeed();
        });

        FwipGameTests.test("dart/ink_dart_underwater", helper -> {
            // With water at the burst point (8.5,1.4,8.5) the cloud is larger and lasts longer:
            // radius 5 for 160 instead of 3 for 100, with underwater set.
            helper.setBlock(new BlockPos(8, 1, 8), Blocks.WATER);
            var cloud = behavior(DartTypes.INK, InkDart.class)
                    .burst(helper.getLevel(), helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 1.4, 8.5)));
            helper.assertTrue(cloud != null && cloud.radius() == 5 && cloud.life() == 160 && cloud.underwater(),
                    "underwater: radius 5 for 160");
            helper.succeed();
        });

        FwipGameTests.test("dart/ink_dart_on_block", helper -> {
            // A block hit on floor (8,0,8) must produce exactly one InkCloud in the same tick.
            onBlock(helper, DartTypes.INK, 8, 0, 8, Direction.UP);
            helper.assertTrue(all(helper, InkCloud.class).size() == 1, "no ink cloud from a block hit");
            helper.succeed();
        });

        FwipGameTests.test("dart/ink_dart_player", helper -> {
            // The cloud bursts one block above the real player. The Blindness removed at tick 3
            // must be back at tick 5 with exactly 21 ticks while the player is inside. The player
            // is then moved to (1.5,1,1.5), far outside radius 3, and given a 5-tick Blindness; at
            // tick 10 it must still be present and at most 5, so it was no longer refreshed.
            var player = DartTestKit.realPlayer(helper, 8, 8);
            behavior(DartTypes.INK, InkDart.class)
                    .burst(helper.getLevel(), player.position().add(0, 1, 0));
            helper.runAfterDelay(3, () -> {
                DartTestKit.assertEffect(helper, player, net.minecraft.world.effect.MobEffects.BLINDNESS, true);
                player.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
            });
            helper.runAfterDelay(5, () -> {
                var refreshed = player.getEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
                // Inside the cloud the Blindness is refreshed.
                helper.assertTrue(refreshed != null && refreshed.getDuration() == 21,
                        "inside the ink: Blindness kept at 20 + 1");
                var out = helper.absoluteVec(new net.minecraft.world.phys.Vec3(1.5, 1, 1.5));
                player.teleportTo(out.x, out.y, out.z);
                player.removeEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.BLINDNESS, 5, 0));
            });
            helper.runAfterDelay(10, () -> {
                var stale = player.getEffect(net.minecraft.world.effect.MobEffects.BLINDNESS);
                helper.assertTrue(stale != null && stale.getDuration() <= 5,
                        "outside the cloud the Blindness is no longer refreshed");
                com.milelor.fwip.gametest.DartTestKit.leave(helper, player);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/ink_dart_pull_none", helper -> {
            // Ink bursts on the mob and the dart stays stuck.
            helper.assertTrue(DartTypes.INK.pullRule() == com.milelor.fwip.dart.PullRule.NONE,
                    "Ink's pull rule is None");
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.INK, pig);
            helper.assertTrue(all(helper, InkCloud.class).size() == 1, "the dart should burst into ink on the mob");
            DartTestKit.assertStuck(helper, pig, 1);
            helper.succeed();
        });

        FwipGameTests.test("dart/ink_dart_barbed", helper -> {
            // barbed also asserts the Ink effect when the type has one; the barbed dart must still
            // burst into exactly one cloud.
            barbed(helper, DartTypes.INK);
            helper.assertTrue(all(helper, InkCloud.class).size() == 1, "barbed Ink still bursts");
            helper.succeed();
        });

        FwipGameTests.test("dart/ink_dart_boss", helper -> {
            var guardian = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            // Ink is treated as a utility dart, so a boss still gets exactly one cloud.
            DartTestKit.hit(helper, DartTypes.INK, guardian);
            helper.assertTrue(all(helper, InkCloud.class).size() == 1, "Utility: the ink bursts on a boss too");
            helper.succeed();
        });
    }

    //
    // ---- Bloom Dart ----
    //

    /** Counts flowers and grass on layer 1 of the given area. */
    private static int plantsOn(GameTestHelper helper, int x0, int z0, int x1, int z1) {
        // Only height 1 is counted, the layer just above a floor at height 0. Each position adds
        // at most one, even if it matches several of the checks.
        int plants = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                var state = helper.getBlockState(new net.minecraft.core.BlockPos(x, 1, z));
                if (state.is(net.minecraft.tags.BlockTags.FLOWERS)
                        || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                        || state.is(net.minecraft.tags.BlockTags.SMALL_FLOWERS)) {
                    plants++;
                }
            }
        }
        return plants;
    }

    /** Replaces a floored patch with real grass so the bloom finds something to grow on. */
    private static void grassFloor(GameTestHelper helper, int x0, int z0, int x1, int z1) {
        // Covers x0 to x1 and z0 to z1 inclusive at height 0; for example (5,5,11,11) turns 7 x 7
        // = 49 floor blocks into grass.
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                helper.setBlock(new net.minecraft.core.BlockPos(x, 0, z), Blocks.GRASS_BLOCK);
            }
        }
    }

    private static void bloom() {
        FwipGameTests.test("dart/bloom_dart_on_block", helper -> {
            // A fixed seed makes the random flower and crop rolls repeat. Wheat on farmland at
            // (9,1,9) lies one block diagonally from the hit on floor (8,0,8). In the same tick it
            // must grow past age 0, and at least 3 plants must appear in x and z 3 to 13.
            DartTestKit.seed(52L);
            // Real grass for the bloom to find.
            grassFloor(helper, 5, 5, 11, 11);
            var crop = new net.minecraft.core.BlockPos(9, 1, 9);
            helper.setBlock(new net.minecraft.core.BlockPos(9, 0, 9), Blocks.FARMLAND);
            helper.setBlock(crop, Blocks.WHEAT);
            onBlock(helper, DartTypes.BLOOM, 8, 0, 8, Direction.UP);
            // A crop in the area grows ...
            var after = helper.getBlockState(crop);
            helper.assertTrue(after.is(Blocks.WHEAT)
                    && after.getValue(net.minecraft.world.level.block.CropBlock.AGE) > 0,
                    "the crop in the area did not grow");
            // ... and grass grows flowers and long grass.
            helper.assertTrue(plantsOn(helper, 3, 3, 13, 13) >= 3, "grass should grow flowers and grass");
            helper.succeed();
        });

        FwipGameTests.test("dart/bloom_dart_water", helper -> {
            // A fixed seed and a 5x5 pool at height 1; one hit on the top of the centre water
            // block must place exactly 2 lily pads on the layer above, at height 2.
            DartTestKit.seed(53L);
            // On water, 2 lily pads appear.
            for (int x = 6; x <= 10; x++) {
                for (int z = 6; z <= 10; z++) {
                    helper.setBlock(new net.minecraft.core.BlockPos(x, 1, z), Blocks.WATER);
                }
            }
            onBlock(helper, DartTypes.BLOOM, 8, 1, 8, Direction.UP);
            int pads = 0;
            for (int x = 6; x <= 10; x++) {
                for (int z = 6; z <= 10; z++) {
                    if (helper.getBlockState(new net.minecraft.core.BlockPos(x, 2, z)).is(Blocks.LILY_PAD)) {
                        pads++;
                    }
                }
            }
            helper.assertTrue(pads == 2, "on water, 2 lily pads appear (got " + pads + ")");
            helper.succeed();
        });

        FwipGameTests.test("dart/bloom_dart", helper -> {
            // The pig stands on grass from 4 to 12. The bees must follow for 200, and in the same
            // tick at least 8 of the 25 cells in x and z 6 to 10 must hold flowers or grass.
            // succeedWhen retries until the bee spawned at (2,2) is following the pig.
            DartTestKit.seed(54L);
            grassFloor(helper, 4, 4, 12, 12);
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var bee = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.BEE, 2, 2, true);
            DartTestKit.hit(helper, DartTypes.BLOOM, pig);
            helper.assertTrue(duration(pig, DartTypes.BLOOM) == 200, "bees follow for 200");
            helper.assertTrue(plantsOn(helper, 6, 6, 10, 10) >= 8, "flowers should bloom on the grass round the pig");
            var behavior = behavior(DartTypes.BLOOM, BloomDart.class);
            // Friendly, though: it follows instead of stinging.
            helper.succeedWhen(() -> helper.assertTrue(behavior.isFollowing(bee),
                    "the bee does not follow the blooming pig"));
        });

        FwipGameTests.test("dart/bloom_dart_angry_bee", helper -> {
            // The bee is made angry at the zombie and given it as target before the hit. At tick
            // 30 isFollowing must still be false: an angry bee keeps attacking and does not
            // follow.
            DartTestKit.seed(55L);
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            var zombie = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ZOMBIE, 3, 12, false);
            var bee = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.BEE, 3, 3, true);
            bee.setPersistentAngerTarget(net.minecraft.world.entity.EntityReference.of(zombie));
            bee.startPersistentAngerTimer();
            bee.setTarget(zombie);
            DartTestKit.hit(helper, DartTypes.BLOOM, pig);
            // An already-angry bee stays angry and keeps attacking -- it does not follow.
            helper.runAfterDelay(30, () -> {
                helper.assertFalse(behavior(DartTypes.BLOOM, BloomDart.class).isFollowing(bee),
                        "an angry bee should keep attacking, not follow");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/bloom_dart_pull_none", helper -> {
            // None: the bloom outlasts the pull.
            helper.assertTrue(DartTypes.BLOOM.pullRule() == com.milelor.fwip.dart.PullRule.NONE,
                    "Bloom's pull rule is None");
            DartTestKit.seed(56L);
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.BLOOM, villager);
            helper.succeedWhen(() -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                helper.assertTrue(duration(villager, DartTypes.BLOOM) > 60,
                        "None: the bloom should outlast the pull");
            });
        });

        FwipGameTests.test("dart/bloom_dart_barbed", helper -> {
            barbed(helper, DartTypes.BLOOM);
            helper.succeed();
        });

        FwipGameTests.test("dart/bloom_dart_boss", helper -> {
            bossQuarter(helper, DartTypes.BLOOM, 50);
            helper.succeed();
        });

        FwipGameTests.test("dart/bloom_dart_player", helper -> {
            var player = survivalPlayer(helper, 8, 8);
            DartTestKit.hit(helper, DartTypes.BLOOM, player);
            // Mock player: the bees follow for 100, half of 200.
            helper.assertTrue(duration(player, DartTypes.BLOOM) == 100, "players: bees follow for 100");
            helper.succeed();
        });
    }

    //
    // ---- Vine Dart ----
    //

    /** A config int, for the tests that need the duration or the wither time to be exact. */
    private static ConfigValue.Int intCfg(String key) {
        // The server config stores entries under dotted keys; if the entry is not an Int the cast
        // throws ClassCastException. The returned object is the live entry, so setTyped on it
        // changes the server's value.
        return (ConfigValue.Int) FwipConfig.SERVER.get(key);
    }

    private static void vine() {
        FwipGameTests.test("dart/vine_dart", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            // let the pig settle on the ground first
            helper.runAfterDelay(3, () -> {
                // Rooted for 80: movement is denied, but turning and attacking stay allowed, so a
                // rooted mob can still fight back in place.
                DartTestKit.hit(helper, DartTypes.VINE, pig);
                var vine = behavior(DartTypes.VINE, VineDart.class);
                helper.assertTrue(vine.isRooted(pig), "the pig on the ground should be rooted");
                helper.assertTrue(duration(pig, DartTypes.VINE) == 80, "rooted for 80");
                // Rooted, not stunned: it can still turn and attack
                helper.assertFalse(com.milelor.fwip.ai.MobControl.mayMove(pig), "rooted: it can't move");
                helper.assertTrue(com.milelor.fwip.ai.MobControl.mayTurn(pig)
                        && com.milelor.fwip.ai.MobControl.mayAttack(pig), "rooted: it can still turn and attack");
            });
            // roots appear around the pig's feet
            helper.runAfterDelay(6, () -> {
                // At tick 6 exactly one VineRoots must exist, in mode 0, the mode around a rooted
                // entity's feet; the floor trap uses mode 1.
                var roots = all(helper, VineRoots.class);
                helper.assertTrue(roots.size() == 1 && roots.get(0).mode() == 0,
                        "no roots around the pig's feet");
            });
            // after 80 ticks it is free again
            helper.runAfterDelay(90, () -> {
                // Tick 90 lies ten ticks past the 80-tick root, which was set at tick 3, so
                // movement must be allowed again.
                helper.assertTrue(com.milelor.fwip.ai.MobControl.mayMove(pig), "still rooted after 80");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/vine_dart_airborne", helper -> {
            // Flying mobs cannot be rooted.
            var bat = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.BAT, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.VINE, bat);
            helper.assertFalse(behavior(DartTypes.VINE, VineDart.class).isRooted(bat), "a flying mob can't be rooted");
            var slow = bat.getEffect(net.minecraft.world.effect.MobEffects.SLOWNESS);
            helper.assertTrue(slow != null && slow.getAmplifier() == 1, "flying mobs get Slowness II instead");
            helper.succeed();
        });

        FwipGameTests.test("dart/vine_dart_wall", helper -> {
            // The vine grows along the face of the wall it hit
            for (int y = 1; y <= 7; y++) {
                helper.setBlock(new net.minecraft.core.BlockPos(12, y, 8), Blocks.STONE);
            }
            onBlock(helper, DartTypes.VINE, 12, 4, 8, Direction.WEST);
            helper.runAfterDelay(14, () -> {
                // y=1 to y=7: the whole strand grew
                for (int y = 1; y <= 7; y++) {
                    var vine = helper.getBlockState(new net.minecraft.core.BlockPos(11, y, 8));
                    helper.assertTrue(vine.is(VineDart.DART_VINE.get())
                            && vine.getValue(VineBlock.EAST),
                            "no dart_vine at y=" + y + " (4 up, 4 down)");
                    // And it climbs -- a decorative strand is no vine
                    helper.assertTrue(vine.is(net.minecraft.tags.BlockTags.CLIMBABLE),
                            "dart_vine is not climbable");
                    // Every growth goes in the ledger
                    helper.assertTrue(com.milelor.fwip.world.WorldChangeLedger.isRecorded(
                            helper.getLevel(), helper.absolutePos(new net.minecraft.core.BlockPos(11, y, 8))),
                            "vine not in the ledger");
                }
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/vine_dart_wall_withers", helper -> {
            // The vine withers and then breaks by itself.
            var life = intCfg("darts.vine_dart.vineDuration");
            var wither = intCfg("darts.vine_dart.vineWitherTime");
            int oldLife = life.i();
            int oldWither = wither.i();
            // Short timings for the test, restored right after the hit.
            life.setTyped(70);
            wither.setTyped(30);
            for (int y = 1; y <= 7; y++) {
                helper.setBlock(new net.minecraft.core.BlockPos(3, y, 3), Blocks.STONE);
            }
            onBlock(helper, DartTypes.VINE, 3, 4, 3, Direction.SOUTH);
            // The old values go back right after the hit; the test expects the hit to read the
            // timings when it happens, and later tests would otherwise see 70 and 30.
            life.setTyped(oldLife);
            wither.setTyped(oldWither);
            helper.runAfterDelay(50, () -> {
                var middle = helper.getBlockState(new net.minecraft.core.BlockPos(3, 4, 4));
                helper.assertTrue(middle.is(VineDart.DART_VINE.get()) && middle.getValue(DartVineBlock.WITHERED),
                        "the vine should wither before it breaks");
            });
            helper.runAfterDelay(80, () -> {
                // 70 ticks + a few of growing: the whole strand is gone
                for (int y = 1; y <= 7; y++) {
                    helper.assertTrue(helper.getBlockState(new net.minecraft.core.BlockPos(3, y, 4)).isAir(),
                            "the vine should break and be gone at y=" + y);
                }
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/vine_dart_ceiling", helper -> {
            // From the ceiling it hangs downwards -- 4 down, 0 up
            for (int x = 7; x <= 9; x++) {
                for (int z = 7; z <= 9; z++) {
                    helper.setBlock(new net.minecraft.core.BlockPos(x, 6, z), Blocks.STONE);
                }
            }
            onBlock(helper, DartTypes.VINE, 8, 6, 8, Direction.DOWN);
            helper.runAfterDelay(12, () -> {
                var first = helper.getBlockState(new net.minecraft.core.BlockPos(8, 5, 8));
                helper.assertTrue(first.is(VineDart.DART_VINE.get()) && first.getValue(DartVineBlock.HANGING),
                        "no hanging strand under the ceiling");
                helper.assertTrue(helper.getBlockState(new net.minecraft.core.BlockPos(8, 1, 8))
                        .is(VineDart.DART_VINE.get()), "the strand should hang 4 down");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/vine_dart_floor", helper -> {
            // A shot at the floor leaves a 3x3 root patch, a trap.
            var walker = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 13, 13, false);
            onBlock(helper, DartTypes.VINE, 8, 0, 8, Direction.UP);
            var patch = all(helper, VineRoots.class);
            helper.assertTrue(patch.size() == 1 && patch.get(0).mode() == 1 && patch.get(0).life() == 600,
                    "no 3x3 root patch for 600");
            // A mob moved into the patch gets rooted
            helper.runAfterDelay(4, () -> {
                var inside = helper.absoluteVec(new net.minecraft.world.phys.Vec3(8.5, 1, 8.5));
                walker.teleportTo(inside.x, inside.y, inside.z);
            });
            helper.runAfterDelay(12, () -> {
                var vine = behavior(DartTypes.VINE, VineDart.class);
                helper.assertTrue(vine.isRooted(walker), "the pig that walked in should be rooted");
                helper.assertTrue(duration(walker, DartTypes.VINE) > 0
                        && duration(walker, DartTypes.VINE) <= 40, "the trap roots for 40, got "
                        + duration(walker, DartTypes.VINE));
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/vine_dart_pull_reduce", helper -> {
            com.milelor.fwip.gametest.DartTestKit.seed(57L);
            // The hit waits 3 ticks for the villager to settle. The check fails only while the
            // villager is still rooted with more than 20 ticks left, so it passes once the root
            // has been cut short or removed.
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            helper.runAfterDelay(3, () -> DartTestKit.hit(helper, DartTypes.VINE, villager));
            // The pull cuts the roots short
            helper.succeedWhen(() -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                helper.assertFalse(behavior(DartTypes.VINE, VineDart.class).isRooted(villager)
                                && duration(villager, DartTypes.VINE) > 20,
                        "roots not reduced by the pull");
            });
        });

        FwipGameTests.test("dart/vine_dart_barbed", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            // let the pig settle on the ground first
            helper.runAfterDelay(3, () -> {
                // The barbed flag is passed with no shooter; the first stuck dart must report
                // barbed, and the pig must be rooted as usual.
                DartTestKit.hit(helper, DartTypes.VINE, pig, null, true);
                helper.assertTrue(com.milelor.fwip.stuck.StuckDarts.list(pig).get(0).barbed(),
                        "dart not barbed");
                // A barbed Vine still roots
                helper.assertTrue(behavior(DartTypes.VINE, VineDart.class).isRooted(pig),
                        "barbed Vine still roots");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/vine_dart_boss_immune", helper -> {
            // Bosses are never rooted (Control)
            var guardian = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            helper.runAfterDelay(3, () -> {
                DartTestKit.hit(helper, DartTypes.VINE, guardian);
                com.milelor.fwip.gametest.DartTestKit.assertEffect(helper, guardian,
                        effect(DartTypes.VINE), false);
                helper.assertTrue(com.milelor.fwip.ai.MobControl.mayMove(guardian), "Control: bosses are never rooted");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/vine_dart_player", helper -> {
            var player = com.milelor.fwip.gametest.DartTestKit.realPlayer(helper, 8, 8);
            var vine = behavior(DartTypes.VINE, VineDart.class);
            // The player is marked as on the ground before the hit. Rooting lasts 40, half of 80.
            // Five press and release pairs sent through simulateJump must end the root, and the
            // player is removed before success.
            helper.runAfterDelay(3, () -> {
                player.setOnGround(true);
                DartTestKit.hit(helper, DartTypes.VINE, player);
                helper.assertTrue(vine.isRooted(player), "the player should be rooted");
                // Players: the root for 40 (x0.5)
                helper.assertTrue(duration(player, DartTypes.VINE) == 40, "players: rooted for 40");
                // Players break the root by jumping: 5 jumps free them.
                for (int i = 0; i < 5; i++) {
                    vine.simulateJump(player, true);
                    vine.simulateJump(player, false);
                }
                helper.assertFalse(vine.isRooted(player), "5 jumps should break the player free");
                com.milelor.fwip.gametest.DartTestKit.leave(helper, player);
                helper.succeed();
            });
        });
    }

    //
    // ---- Hive Dart ----
    //

    private static void hive() {
        FwipGameTests.test("dart/hive_dart", helper -> {
            // The swarm lasts 160. At tick 24, four ticks past the first sting at 20, there must
            // be exactly one HiveSwarm, in mode 0 with count 5, the pig must have lost at least 1
            // health since the hit, and it must have Poison.
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(helper, DartTypes.HIVE, pig);
            float before = pig.getHealth();
            helper.assertTrue(duration(pig, DartTypes.HIVE) == 160, "the swarm stays 160");
            // After 20 ticks: a swarm of 5 dart-bees, and the first sting.
            helper.runAfterDelay(24, () -> {
                var swarms = all(helper, HiveSwarm.class);
                helper.assertTrue(swarms.size() == 1 && swarms.get(0).mode() == 0
                        && swarms.get(0).count() == 5, "no swarm of 5 dart-bees");
                helper.assertTrue(before - pig.getHealth() >= 0.99F, "no sting after 20 ticks");
                DartTestKit.assertEffect(helper, pig, net.minecraft.world.effect.MobEffects.POISON, true);
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/hive_dart_underwater", helper -> {
            // A water column walled in glass, where the pig stands.
            for (int x = 7; x <= 9; x++) {
                for (int z = 7; z <= 9; z++) {
                    for (int y = 1; y <= 3; y++) {
                        boolean pool = x == 8 && z == 8;
                        helper.setBlock(new net.minecraft.core.BlockPos(x, y, z), pool ? Blocks.WATER : Blocks.GLASS);
                    }
                }
            }
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            helper.runAfterDelay(3, () -> {
                DartTestKit.hit(helper, DartTypes.HIVE, pig);
            });
            float[] after = new float[1];
            helper.runAfterDelay(4, () -> {
                after[0] = pig.getHealth();
            });
            // Under water the swarm loses its target and stings nothing.
            helper.runAfterDelay(30, () -> {
                var hived = all(helper, HiveSwarm.class);
                helper.assertTrue(hived.size() == 1 && hived.get(0).mode() == 2,
                        "diving should lose the swarm");
                // The lost swarm waits above the water.
                var lost = hived.get(0);
                helper.assertTrue(lost.getY() > pig.getEyeY(), "the lost swarm should wait above the water");
                helper.assertTrue(pig.getHealth() >= after[0] - 0.01F, "no stings under water");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/hive_dart_real_bees", helper -> {
            var pig = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 8, 8, false);
            // A real bee nearby turns on the target.
            var bee = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.BEE, 2, 2, true);
            DartTestKit.hit(helper, DartTypes.HIVE, pig);
            helper.assertTrue(bee.getTarget() == pig && bee.isAngry(),
                    "real bees within 16 blocks should turn on the target");
            helper.succeed();
        });

        FwipGameTests.test("dart/hive_dart_on_block", helper -> {
            // The husk at x 10 is 2 blocks from the hit on floor (8,0,8), the villager at x 6 is
            // as close on the other side, and the pig at (14,14) is outside the 4-block range. At
            // tick 24 the one swarm must be in mode 1 with 400 ticks of life, the husk must have
            // lost at least 0.5 (1 damage less armour), the villager nothing, and the far pig must
            // still be at full health.
            var hostile = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.HUSK, 10, 8, false);
            // Villagers are never stung
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 6, 8, false);
            // out of range
            var far = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.PIG, 14, 14, false);
            onBlock(helper, DartTypes.HIVE, 8, 0, 8, Direction.UP);
            float hp = hostile.getHealth();
            float vp = villager.getHealth();
            helper.runAfterDelay(24, () -> {
                var guard = all(helper, HiveSwarm.class);
                helper.assertTrue(guard.size() == 1 && guard.get(0).mode() == 1
                        && guard.get(0).life() == 400, "no swarm guarding the spot for 400");
                helper.assertTrue(hp - hostile.getHealth() >= 0.5F,
                        "the hostile husk within 4 blocks should be stung (1 damage less its armour)");
                helper.assertTrue(villager.getHealth() == vp, "villagers are never stung");
                helper.assertTrue(far.getHealth() == far.getMaxHealth(), "a creature out of range was stung");
                helper.succeed();
            });
        });

        FwipGameTests.test("dart/hive_dart_pull_none", helper -> {
            // Hive's pull rule is None: the swarm outlives the pull.
            helper.assertTrue(DartTypes.HIVE.pullRule() == com.milelor.fwip.dart.PullRule.NONE,
                    "Hive's pull rule is None");
            com.milelor.fwip.gametest.DartTestKit.seed(58L);
            var villager = DartTestKit.mob(helper, net.minecraft.world.entity.EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(helper, DartTypes.HIVE, villager);
            helper.succeedWhen(() -> {
                com.milelor.fwip.gametest.DartTestKit.assertStuck(helper, villager, 0);
                helper.assertTrue(duration(villager, DartTypes.HIVE) > 20 || villager.isDeadOrDying(),
                        "the swarm should stay after the pull");
            });
        });

        FwipGameTests.test("dart/hive_dart_barbed", helper -> {
            barbed(helper, DartTypes.HIVE);
            helper.succeed();
        });

        FwipGameTests.test("dart/hive_dart_boss", helper -> {
            // On a boss only the duration is cut (x0.25)
            bossQuarter(helper, DartTypes.HIVE, 40);
            helper.succeed();
        });

        FwipGameTests.test("dart/hive_dart_player", helper -> {
            var player = com.milelor.fwip.gametest.DartTestKit.realPlayer(helper, 8, 8);
            // Real player: the swarm lasts 80, half of 160. With stings every 30 instead of 20,
            // health may not drop by tick 25 but must have dropped by at least 1 by tick 34; the
            // player is then removed.
            DartTestKit.hit(helper, DartTypes.HIVE, player);
            // Players: half the duration, and a sting every 30 ticks instead of 20
            helper.assertTrue(duration(player, DartTypes.HIVE) == 80, "players: swarmed for 80");
            float before = player.getHealth();
            helper.runAfterDelay(25, () -> helper.assertTrue(
                    player.getHealth() >= before - 0.01F, "players are stung every 30, not 20"));
            helper.runAfterDelay(34, () -> {
                helper.assertTrue(before - player.getHealth() >= 0.99F, "no sting on the player after 30");
                com.milelor.fwip.gametest.DartTestKit.leave(helper, player);
                helper.succeed();
            });
        });
    }

    /** Fills the area around the test with a rainy (plains) or dry (desert) biome via {@code fillbiome}. */
    static void rainBiome(GameTestHelper helper, boolean wet) {
        // Widens the test bounds by 2 blocks on each horizontal side and below and by 8 above,
        // flooring the minimums and ceiling the maximums so partly covered blocks are included;
        // bounds from x 10.0 to 26.0 become 8 to 28. Locale.ROOT keeps the numbers in plain ASCII
        // digits whatever the default locale is.
        net.minecraft.world.phys.AABB box = helper.getBounds();
        String command = String.format(java.util.Locale.ROOT,
                "fillbiome %d %d %d %d %d %d %s",
                (int) Math.floor(box.minX) - 2, (int) Math.floor(box.minY) - 2,
                (int) Math.floor(box.minZ) - 2, (int) Math.ceil(box.maxX) + 2,
                (int) Math.ceil(box.maxY) + 8, (int) Math.ceil(box.maxZ) + 2,
                wet ? "minecraft:plains" : "minecraft:desert");
        var server = helper.getLevel().getServer();
        // The command runs in the test level with output suppressed, so no command feedback is
        // printed. Callers pass false at the end of a test to put the dry biome back.
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withLevel(helper.getLevel()).withSuppressedOutput(), command);
    }
}
