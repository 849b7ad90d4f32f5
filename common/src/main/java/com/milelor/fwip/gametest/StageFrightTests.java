/*
 * Registers in-game tests that drive the Stage Fright dart through dart hits, direct starts,
 * forced attacks and server commands, then check the stage entity, effect duration, upgrades,
 * tomatoes, light blocks and ledger entries that result. register calls ten group methods in turn,
 * and each group hands one or more named test bodies to FwipGameTests.test. Most bodies first seed
 * DartTestKit so random rolls repeat, spawn a mob, start a show with dart().start or
 * DartTestKit.hit, and fetch the StageEntity through stage. They then check state at once, after
 * fixed tick delays with runAfterDelay, or by polling with succeedWhen until the condition holds
 * or the test times out.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.stagefright.GoldenTomatoItem;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageAttack;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntities;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntity;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageFrightDart;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageItems;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageTestAccess;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageTomato;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageUpgrades;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipTags;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** In-game tests for the Stage Fright dart. */
public final class StageFrightTests {
    /**
     * Holds only static registration and helper methods, so no instances are made.
     */
    private StageFrightTests() {
    }

    /**
     * Looks the behaviour up again on each call and casts it to StageFrightDart; the cast throws
     * if the registry maps STAGE_FRIGHT to a different behaviour class.
     */
    private static StageFrightDart dart() {
        return (StageFrightDart) DartBehaviors.get(DartTypes.STAGE_FRIGHT);
    }

    /**
     * Returns the remaining ticks of the dart's effect, or 0 when the entity has no such effect,
     * so callers can compare durations without a null check; a fresh hit is expected to read 420
     * here.
     */
    private static int left(LivingEntity entity) {
        MobEffectInstance inst = entity.getEffect(dart().effectHolder());
        return inst == null ? 0 : inst.getDuration();
    }

    /**
     * Finds the stage around a performer and fails the test, naming the entity type, when there is
     * none; because a failed assertTrue throws, callers can use the result without checking for
     * null.
     */
    private static StageEntity stage(GameTestHelper h, LivingEntity entity) {
        StageEntity s = StageEntity.of(entity);
        h.assertTrue(s != null, "no stage around " + entity.getType().getDescriptionId());
        return s;
    }

    /**
     * A group method only has its tests registered if it is called from here.
     */
    public static void register() {
        onMob();
        onBlockPullBarbed();
        immunity();
        telegraph();
        outcomes();
        tomatoes();
        upgrades();
        curtain();
        lights();
        commands();
    }

    private static void onMob() {
        FwipGameTests.test("dart/stage_fright_dart", h -> {
            // A fixed seed makes the random audience roll the same on every run, so the size and
            // membership checks below are repeatable.
            DartTestKit.seed(191L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.STAGE_FRIGHT, z);

            DartTestKit.assertEffect(h, z, dart().effectHolder(), true);
            // The 420 ticks split as 20 ticks of setting the stage plus 400 ticks of show, as the
            // failure message records.
            h.assertTrue(left(z) == 420, "the stage is not 20 + 400 ticks: " + left(z));
            StageEntity s = stage(h, z);
            h.assertTrue(s.phase() == 0,
                    "the show did not start by setting the stage");
            int n = s.audienceSize();
            // Both bounds are inclusive: an audience of 16 or of 24 passes, 15 or 25 fails.
            h.assertTrue(n >= 16
                    && n <= 24, "audience of " + n + " (16 to 24)");
            // Every audience id is resolved through the entity type registry and must be neither
            // tagged DART_BOSS nor in the fwip namespace.
            for (Identifier id : s.audience()) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
                h.assertTrue(!type.builtInRegistryHolder().is(FwipTags.DART_BOSS),
                        "a boss in the audience: " + id);
                h.assertTrue(!id.getNamespace().equals("fwip"), "a Fwip entity in the audience: " + id);
            }
            h.assertTrue(s.distanceTo(z) < 0.5, "the stage is not centred on the target");
            // Exactly one dart should be stuck in the zombie after the single hit.
            DartTestKit.assertStuck(h, z, 1);
            // Waiting 21 ticks lands one tick past the 20-tick setting, by which point the phase
            // must have moved from 0 to 1.
            h.runAfterDelay(21L, () -> {
                h.assertTrue(s.phase() == 1,
                        "the show did not begin after the 20-tick setting");
                h.succeed();
            });
        });

        /* A stage must never jump when its performer does. */
        FwipGameTests.test("dart/stage_fright_dart_recentres", h -> {
            DartTestKit.seed(192L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 4, 8, false);
            // Starts a show directly, with no dart hit and no shooter, passing 200 as the
            // duration.
            dart().start(z, null, 200, true);
            StageEntity s = stage(h, z);

            // Moves the performer about six blocks along x in a single step, so the stage has a
            // gap to close.
            Vec3 to = h.absoluteVec(new net.minecraft.world.phys.Vec3(10.5, 1, 8.5));
            z.teleportTo(to.x, to.y, to.z);
            // Two ticks after the jump the stage must still be more than a block away, which shows
            // it moves gradually rather than snapping to the performer.
            h.runAfterDelay(2L, () -> h.assertTrue(
                    s.position().distanceTo(z.position()) > 1.0,
                    "the stage jumped instead of gliding"));
            // Polled every tick until the stage is within 0.3 blocks of the performer; if that
            // never happens the test times out.
            h.succeedWhen(() -> h.assertTrue(
                    s.position().distanceTo(z.position()) < 0.3,
                    "the stage never caught up with its performer"));
        });
    }

    private static void onBlockPullBarbed() {
        FwipGameTests.test("dart/stage_fright_dart_block", h -> {
            // Builds a block hit by hand on the top face of relative block (8, 0, 8), striking
            // half a block above its centre with straight-down motion, so onHitBlock can be
            // checked without firing a projectile.
            BlockPos abs = h.absolutePos(new BlockPos(8, 0, 8));
            DartBlockHit hit = new DartBlockHit(h.getLevel(), null, abs, net.minecraft.core.Direction.UP,
                    h.getLevel().getBlockState(abs), Vec3.atCenterOf(abs).add(0, 0.5, 0),
                    new Vec3(0, -1, 0), null, DartTypes.STAGE_FRIGHT, false);
            // Only the returned outcome is checked here; no stage or effect is expected from a
            // block hit.
            h.assertTrue(dart().onHitBlock(hit) == BlockOutcome.STICK,
                    "stage fright dart does not stick in a block");
            h.succeed();
        });

        /* A pull cuts the show short, and the curtain falls when it ends. */
        FwipGameTests.test("dart/stage_fright_dart_pull_reduce", h -> {
            DartTestKit.seed(193L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.STAGE_FRIGHT, z);
            // Captured right after the hit, before any ticks pass, so the ratio check below
            // compares like with like.
            int before = left(z);
            java.util.List<StuckDart> stuck = StuckDarts.list(z);
            // The most recently stuck dart is taken from the end of the list.
            StuckDart d = stuck.get(stuck.size() - 1);

            // Calls onPulled directly with the zombie's reduce factor, then removes the dart by
            // serial itself, standing in for a full pull.
            dart().onPulled(new PullContext(h.getLevel(), z, z, d, dart(), DartBehavior.reduceFactor(z), false));
            StuckDarts.remove(z, d.serial());
            int after = left(z);
            // The upper bound allows one tick of rounding slack: with before at 420,
            // Math.round(420 * 0.35) is 147, so after may be at most 148 and must stay above 0.
            h.assertTrue(after > 0 && after <= Math.round(before * 0.35) + 1,
                    "the show was not cut to x0.35 by the pull: " + before + " -> " + after);
            StageEntity s = stage(h, z);
            // Polls until the shortened show has run out and the phase reaches 2.
            h.succeedWhen(() -> h.assertTrue(s.phase() == 2,
                    "the curtain did not fall when the shortened show ended"));
        });

        FwipGameTests.test("dart/stage_fright_dart_barbed", h -> {
            DartTestKit.seed(194L);
            Pig p = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = p.getHealth();
            // The trailing true makes the hit barbed, as the assertion on the stuck dart confirms.
            DartTestKit.hit(h, DartTypes.STAGE_FRIGHT, p, null, true);
            // Health lost must be 2.5 within 0.01; the message credits 0.5 of that to the barb.
            DartTestKit.assertNear(h, hp - p.getHealth(), 2.5, 0.01,
                    "barbed stage fright damage (+0.5)");
            // Only one dart was thrown, so the first stuck entry is that dart.
            h.assertTrue(StuckDarts.list(p).get(0).barbed(), "stuck dart not barbed");
            // Called only for its assertion that a barbed hit still raises a stage.
            stage(h, p);
            h.succeed();
        });
    }

    private static void immunity() {
        FwipGameTests.test("dart/stage_fright_dart_boss_immune", h -> {
            // Three checks cover immunity: no effect, no stage linked through StageEntity.of, and
            // no stage entity within 16 blocks of relative (8, 1, 8) whose performerId is the
            // guardian's id.
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.STAGE_FRIGHT, g);
            DartTestKit.assertEffect(h, g, dart().effectHolder(), false);
            h.assertTrue(StageEntity.of(g) == null, "a boss was put on stage");
            // Scanning the stage entities directly also catches a stage that was spawned for the
            // guardian but never linked to it.
            h.assertTrue(h.getEntities(StageEntities.STAGE.get(), new BlockPos(8, 1, 8), 16)
                    .stream().noneMatch(s -> s.performerId() == g.getId()),
                    "a stage exists around a boss");
            h.succeed();
        });

        FwipGameTests.test("dart/stage_fright_dart_player_immune", h -> {
            // The real player is removed with leave before the test succeeds.
            ServerPlayer p = DartTestKit.realPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.STAGE_FRIGHT, p);
            DartTestKit.assertEffect(h, p, dart().effectHolder(), false);
            h.assertTrue(StageEntity.of(p) == null, "a player was put on stage");
            DartTestKit.leave(h, p);
            h.succeed();
        });
    }

    private static void telegraph() {
        FwipGameTests.test("dart/stage_fright_dart_telegraph_timing", h -> {
            DartTestKit.seed(195L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // A 400-tick show is long enough to reach the second telegraph at show tick 90.
            dart().start(z, null, 400, true);
            StageEntity s = stage(h, z);
            // All timing checks below are differences from this phase start, so they hold however
            // many ticks the helper delays add.
            int start = s.phaseStart();

            // At delay 28 nothing may be attacking; at 35 a telegraph must be running that began
            // at show tick 30.
            h.runAfterDelay(28L, () -> h.assertTrue(!s.attacking(),
                    "an attack began before show tick 30"));
            h.runAfterDelay(35L, () -> {
                h.assertTrue(s.telegraphing() && s.attack() != null,
                        "no telegraph at show tick 35");
                h.assertTrue(s.telegraphStart() - start == 30,
                        "telegraph began at show tick " + (s.telegraphStart() - start) + " (30)");
            });
            // The strike comes at show tick 60, exactly 30 ticks after the telegraph started.
            h.runAfterDelay(62L, () -> {
                h.assertTrue(s.strikeStart() - start == 60,
                        "the strike came at show tick " + (s.strikeStart() - start) + " (60)");
                h.assertTrue(s.strikeStart() - s.telegraphStart() == 30,
                        "telegraph was not 30 ticks");
            });
            // By delay 100 a new telegraph has begun at show tick 90, 30 ticks after the first
            // strike and 60 after the first telegraph.
            h.runAfterDelay(100L, () -> {
                h.assertTrue(s.telegraphStart() - start == 90,
                        "the second telegraph began at show tick " + (s.telegraphStart() - start) + " (90)");
                h.succeed();
            });
        });

        /* The charge goes towards the nearest player and stops at its radius. */
        FwipGameTests.test("dart/stage_fright_dart_charge_line", h -> {
            DartTestKit.seed(196L);
            // Zombie at x 3, player at x 8.5 on the same z row, and a pig at (6, 12) off that
            // line, so only the player lies in the charge path.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 3, 8, false);
            ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 8.5);
            Pig aside = DartTestKit.mob(h, EntityTypes.PIG, 6, 12, false);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);
            Vec3 from = z.position();
            float php = p.getHealth();
            float ahp = aside.getHealth();

            // Forces a charge at once rather than waiting for the show's own timing.
            s.forceAttack(StageAttack.Kind.CHARGE, true);
            // The charge yaw must turn into a direction whose x part is within 0.05 of 1, which
            // points along +x towards the player.
            h.assertTrue(Math.abs(StageAttack.direction(s.attackYaw()).x - 1) < 0.05,
                    "the charge line does not point at the nearest player");
            h.runAfterDelay(16L, () -> {
                // Only horizontal movement is measured; a dash of 6.5 to 8.6 blocks passes for the
                // 8-block charge named in the message.
                double moved = z.position().subtract(from).horizontalDistance();
                h.assertTrue(moved > 6.5 && moved < 8.6,
                        "the charge dashed " + moved + " blocks (8)");
                h.assertTrue(p.getHealth() < php, "the player on the line was not hit");
                h.assertTrue(aside.getHealth() == ahp, "a pig beside the line was hit");
                // The test treats outcome 2 as a cheer, the result expected when a player is hit.
                h.assertTrue(s.lastOutcome() == 2,
                        "hitting a player did not make the audience cheer");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });

        /* The slam leaps in view, and a creature inside the circle is crushed
           while one outside is not. */
        FwipGameTests.test("dart/stage_fright_dart_slam_circle", h -> {
            DartTestKit.seed(197L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // The pig at x 10 is two blocks from the zombie and inside the radius-3 circle; the
            // pig at x 13 is five blocks away and outside it.
            Pig in = DartTestKit.mob(h, EntityTypes.PIG, 10, 8, false);
            Pig out = DartTestKit.mob(h, EntityTypes.PIG, 13, 8, false);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);
            float inHp = in.getHealth();
            float outHp = out.getHealth();

            s.forceAttack(StageAttack.Kind.SLAM, true);
            double y0 = z.getY();
            // A one-element array lets the per-tick lambda keep the highest Y the performer
            // reaches during the leap.
            double[] top = {y0};
            h.onEachTick(() -> top[0] = Math.max(top[0], z.getY()));
            h.runAfterDelay(30L, () -> {
                // The peak must be between 1.7 and 2.4 blocks above the start, around the 2-block
                // leap named in the message.
                h.assertTrue(top[0] - y0 > 1.7
                                && top[0] - y0 < 2.4,
                        "the slam leap reached " + (top[0] - y0) + " blocks (2)");
                h.assertTrue(in.getHealth() < inHp, "a pig 2 blocks away (inside radius 3) was not hit");
                h.assertTrue(out.getHealth() == outHp, "a pig 5 blocks away was hit");
                // The test treats outcome 3 as a gasp, the result expected when only creatures are
                // hit, and no upgrade may follow it.
                h.assertTrue(s.lastOutcome() == 3,
                        "hitting only creatures did not make the audience gasp");
                h.assertTrue(StageUpgrades.count(z) == 0,
                        "a creature-only hit gave an upgrade");
                h.succeed();
            });
        });

        /* The spin hits the ring, not what is outside it. */
        FwipGameTests.test("dart/stage_fright_dart_spin_ring", h -> {
            DartTestKit.seed(198L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            Pig in = DartTestKit.mob(h, EntityTypes.PIG, 10, 8, false);
            // The inner pig is two blocks off along x, inside the ring; the outer pig is five
            // blocks off along z.
            Pig out = DartTestKit.mob(h, EntityTypes.PIG, 8, 13, false);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);
            float inHp = in.getHealth();
            float outHp = out.getHealth();
            Vec3 inPos = in.position();

            s.forceAttack(StageAttack.Kind.SPIN, true);
            h.runAfterDelay(14L, () -> {
                h.assertTrue(in.getHealth() < inHp,
                        "a pig in the ring (2 blocks) was not hit");
                // Either being farther from the performer than before or still moving sideways
                // counts as being knocked outward.
                h.assertTrue(in.position().distanceTo(z.position()) > inPos.distanceTo(z.position())
                                || in.getDeltaMovement().horizontalDistance() > 0,
                        "the spin did not knock it outward");
                h.assertTrue(out.getHealth() == outHp, "a pig outside the ring (5 blocks) was hit");
                h.succeed();
            });
        });

        /* An unarmed performer still strikes for the minimum 3. */
        FwipGameTests.test("dart/stage_fright_dart_min_damage", h -> {
            DartTestKit.seed(199L);
            // The performer is a pig, which the test treats as having no attack damage, and the
            // victim stands one block away so the spin reaches it.
            Pig performer = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Pig victim = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
            dart().start(performer, null, 300, true);
            StageEntity s = stage(h, performer);
            float hp = victim.getHealth();
            s.forceAttack(StageAttack.Kind.SPIN, true);
            // The 4-tick delay means the forced strike must land within four ticks for the exact
            // 3.0 damage check to pass.
            h.runAfterDelay(4L, () -> {
                DartTestKit.assertNear(h, hp - victim.getHealth(), 3.0, 0.01,
                        "a pig (no attack damage) strikes for the minimum 3");
                h.succeed();
            });
        });
    }

    private static void outcomes() {
        /* A strike that hits no one is booed, and tomatoes are thrown. */
        FwipGameTests.test("dart/stage_fright_dart_miss_boos", h -> {
            DartTestKit.seed(200L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);
            // No other creature or player is spawned, so the spin can only miss.
            s.forceAttack(StageAttack.Kind.SPIN, true);

            // Both the outcome code and the audience reaction must be 1, the boo code in this
            // test.
            h.runAfterDelay(12L, () -> h.assertTrue(
                    s.lastOutcome() == 1
                            && s.reaction() == 1,
                    "a strike that hit no one was not booed"));
            /* Each tomato of this stage is counted once. */
            int[] thrown = {0};
            // An identity-based set counts each tomato entity once by reference, however many
            // ticks it stays in flight.
            Set<StageTomato> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            h.onEachTick(() -> {
                for (StageTomato t : h.getLevel().getEntitiesOfClass(StageTomato.class,
                        new AABB(z.blockPosition()).inflate(20))) {
                    // Tomatoes from any other stage are ignored by matching on stageId.
                    if (t.stageId() == s.getId() && seen.add(t)) {
                        thrown[0]++;
                    }
                }
            });
            h.runAfterDelay(60L, () -> {
                // Over the 60 ticks between three and six tomatoes, inclusive, must have been
                // thrown by this stage.
                h.assertTrue(thrown[0] >= 3
                                && thrown[0] <= 6,
                        thrown[0] + " tomatoes thrown (3 to 6)");
                h.succeed();
            });
        });

        /* Hitting a player is cheered and gives an upgrade; strike damage is the
           attack damage, at least 3. */
        FwipGameTests.test("dart/stage_fright_dart_hit_player_cheers", h -> {
            DartTestKit.seed(201L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // The player stands next to the zombie, well inside the slam circle.
            ServerPlayer p = DartTestKit.realPlayer(h, 9.5, 8.5);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);
            float hp = p.getHealth();

            s.forceAttack(StageAttack.Kind.SLAM, true);
            h.runAfterDelay(30L, () -> {
                h.assertTrue(p.getHealth() < hp, "the player in the slam circle was not hit");
                // Expected damage is the zombie's attack damage, but never below 3, and the
                // tolerance of 1.01 leaves room for armour.
                DartTestKit.assertNear(h, hp - p.getHealth(),
                        Math.max(3.0,
                                z.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)),
                        1.01, "strike damage = attack damage (armour aside)");
                h.assertTrue(s.lastOutcome() == 2,
                        "hitting a player was not cheered");
                // One cheer must give exactly one upgrade.
                h.assertTrue(StageUpgrades.count(z) == 1,
                        "the cheer gave " + StageUpgrades.count(z) + " upgrades (1)");
                // The value synced for clients under "fwip:stage_upgrades" must equal the upgrade
                // mask kept on the server.
                h.assertTrue(DartDataManager.visual(z, "fwip:stage_upgrades")
                                == StageUpgrades.mask(z),
                        "the upgrade is not shown to clients");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });

        /* The performer's AI is taken over for the attack and given back after the strike. */
        FwipGameTests.test("dart/stage_fright_dart_ai_pause", h -> {
            DartTestKit.seed(202L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, true);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);
            // The spin is forced here with false, unlike the other forced attacks, and control of
            // the AI is checked during its telegraph.
            s.forceAttack(StageAttack.Kind.SPIN, false);

            // At delay 5 the performer's AI is held under the "fwip:stage_fright" key.
            h.runAfterDelay(5L, () -> h.assertTrue(MindAi.has(z, "fwip:stage_fright"),
                    "the performer's AI was not taken over during the telegraph"));
            // At delay 45 the strike has passed but the hold must still be in place.
            h.runAfterDelay(45L, () -> h.assertTrue(
                    MindAi.has(z, "fwip:stage_fright"),
                    "the AI was not paused right after the strike"));
            // By delay 54 the hold must be released, which the message ties to 10 ticks after the
            // strike.
            h.runAfterDelay(54L, () -> {
                h.assertTrue(!MindAi.has(z, "fwip:stage_fright"),
                        "the AI did not come back 10 ticks after the strike");
                h.succeed();
            });
        });
    }

    private static void tomatoes() {
        /* A tomato deals 1 damage and gives Slowness I. */
        FwipGameTests.test("dart/stage_fright_dart_tomato_effect", h -> {
            DartTestKit.seed(203L);
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);
            float hp = z.getHealth();

            // Throws one tomato from the stage at the performer itself through the test access
            // hook.
            StageTomato t = StageTestAccess.throwAt(s, z, 0);
            h.succeedWhen(() -> {
                h.assertTrue(t.isRemoved(), "the tomato is still flying");
                DartTestKit.assertNear(h, hp - z.getHealth(), 1.0, 0.01, "tomato damage");
                MobEffectInstance slow = z.getEffect(MobEffects.SLOWNESS);
                // Amplifier 0 is Slowness I; the duration may be just under 60 because some ticks
                // pass between the hit and this poll, but it must stay above 40.
                h.assertTrue(slow != null && slow.getAmplifier() == 0
                                && slow.getDuration() > 40
                                && slow.getDuration() <= 60,
                        "no Slowness I for 60 from the tomato: " + slow);
            });
        });

        /* The lob lands on its target after 24 ticks. */
        FwipGameTests.test("dart/stage_fright_dart_tomato_lob", h -> {
            // Pure arithmetic: no entity is spawned, and the lob is checked against a hand-run
            // flight.
            Vec3 from = new Vec3(0, 2, 0);
            Vec3 to = new Vec3(9, 1, -4);
            // Asks for the launch velocity that reaches the target in 24 ticks; the displacement
            // here is 9 along x, down 1 and 4 back along z.
            Vec3 v = StageTestAccess.lob(from, to, 24);
            /* Simulate the flight under the projectile's own gravity and drag. */
            Vec3 pos = from;
            Vec3 vel = v;
            for (int i = 0; i < 24; i++) {
                // Each tick subtracts 0.03 of gravity from Y, then scales all of the velocity by
                // 0.99, and only then moves, so the order must match the projectile's own update
                // or the landing point drifts.
                vel = new Vec3(vel.x, vel.y - 0.03, vel.z).scale(0.99);
                pos = pos.add(vel);
            }
            // The simulated landing must be within 0.05 blocks of the target.
            h.assertTrue(pos.distanceTo(to) < 0.05,
                    "the lob lands " + pos.distanceTo(to) + " blocks off");
            h.succeed();
        });
    }

    private static void upgrades() {
        FwipGameTests.test("dart/stage_fright_dart_upgrade_limit", h -> {
            DartTestKit.seed(204L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // The base value is read before any upgrade, so the +20 % check compares against the
            // unmodified speed.
            double speed = z.getAttributeBaseValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);

            // The second argument caps how many upgrades the mob may hold; each of the first five
            // calls must return the upgrade it gave.
            for (int i = 0; i < 5; i++) {
                h.assertTrue(StageUpgrades.giveRandom(z, 5) != null,
                        "upgrade " + (i + 1) + " not given");
            }
            h.assertTrue(StageUpgrades.count(z) == 5,
                    "5 upgrades expected, got " + StageUpgrades.count(z));
            // With the cap of 5 reached, a sixth call must return null and leave the count at 5,
            // even though six upgrades exist.
            h.assertTrue(StageUpgrades.giveRandom(z, 5) == null
                            && StageUpgrades.count(z) == 5,
                    "a 6th upgrade was given (max 5 of the 6)");
            // Which five upgrades were rolled is random, so the effects of speed and size are
            // checked only if those two were given.
            if (StageUpgrades.has(z, StageUpgrades.Upgrade.SPEED)) {
                DartTestKit.assertNear(h,
                        z.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED),
                        speed * 1.2, 0.0001, "+20% speed");
            }
            if (StageUpgrades.has(z, StageUpgrades.Upgrade.SIZE)) {
                DartTestKit.assertNear(h, z.getScale(), 1.1, 0.0001, "+10% size");
            }
            h.succeed();
        });

        /* Upgrades are saved and loaded with the mob. */
        FwipGameTests.test("dart/stage_fright_dart_upgrade_persistence", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            double armour = z.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
            StageUpgrades.give(z, StageUpgrades.Upgrade.ARMOR);
            StageUpgrades.give(z, StageUpgrades.Upgrade.CAPE);
            StageUpgrades.give(z, StageUpgrades.Upgrade.SPEED);

            // Saves the zombie with the level's registry access, discarding any reported problems,
            // then loads the data into a fresh zombie created for loading and never added to the
            // level.
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    h.getLevel().registryAccess());
            z.saveWithoutId(out);
            Zombie copy = EntityTypes.ZOMBIE.create(h.getLevel(),
                    net.minecraft.world.entity.EntitySpawnReason.LOAD);
            copy.load(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(),
                    out.buildResult()));

            // All three upgrades and nothing else must come back on the copy.
            h.assertTrue(StageUpgrades.has(copy, StageUpgrades.Upgrade.ARMOR)
                            && StageUpgrades.has(copy, StageUpgrades.Upgrade.CAPE)
                            && StageUpgrades.has(copy, StageUpgrades.Upgrade.SPEED)
                            && StageUpgrades.count(copy) == 3,
                    "the upgrades were not saved with the mob");
            // The copy's armour must be 2 higher than the original's armour before upgrading, so
            // the armour bonus is in effect after loading.
            DartTestKit.assertNear(h,
                    copy.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR),
                    armour + 2.0, 0.0001, "+2 armour after loading");
            h.succeed();
        });

        /* A random upgrade is always one the mob does not have yet. */
        FwipGameTests.test("dart/stage_fright_dart_upgrade_new_only", h -> {
            DartTestKit.seed(205L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // Gives every upgrade except FLAMING_FEET, leaving exactly one missing.
            for (StageUpgrades.Upgrade u : StageUpgrades.Upgrade.values()) {
                if (u != StageUpgrades.Upgrade.FLAMING_FEET) {
                    StageUpgrades.give(z, u);
                }
            }
            // With a cap of 6 there is room for one more, and the only one the zombie lacks is
            // FLAMING_FEET.
            StageUpgrades.Upgrade last = StageUpgrades.giveRandom(z, 6);
            h.assertTrue(last == StageUpgrades.Upgrade.FLAMING_FEET,
                    "the random upgrade was not the one it lacked: " + last);
            h.succeed();
        });
    }

    private static void curtain() {
        FwipGameTests.test("dart/stage_fright_dart_golden_tomato", h -> {
            DartTestKit.seed(206L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // A 20-tick show with no forced attack ends quickly with no cheers.
            dart().start(z, null, 20, true);
            StageEntity s = stage(h, z);

            h.succeedWhen(() -> {
                h.assertTrue(s.phase() == 2, "no curtain call");
                /* A show without upgrades ends in a slow clap. */
                h.assertTrue(s.reaction() == 5,
                        "a show without upgrades did not get a slow clap");
                // Exactly one Golden Tomato item must lie within 3 blocks of the zombie's bounding
                // box.
                java.util.List<ItemEntity> items = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                        z.getBoundingBox().inflate(3),
                        i -> i.getItem().is(StageItems.GOLDEN_TOMATO.get()));
                h.assertTrue(items.size() == 1, "no Golden Tomato dropped: " + items.size());
            });
        });

        /* A cheered show drops no Golden Tomato. */
        FwipGameTests.test("dart/stage_fright_dart_no_tomato_after_cheers", h -> {
            DartTestKit.seed(207L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            ServerPlayer p = DartTestKit.realPlayer(h, 9.5, 8.5);
            // A 60-tick show with a forced spin and a player one block away, so the strike should
            // hit the player and draw a cheer.
            dart().start(z, null, 60, true);
            StageEntity s = stage(h, z);
            s.forceAttack(StageAttack.Kind.SPIN, true);

            // At delay 140 the show has long ended; one cheer must be recorded and no Golden
            // Tomato may lie within 4 blocks.
            h.runAfterDelay(140L, () -> {
                h.assertTrue(s.cheers() == 1, "the cheer was not counted");
                h.assertTrue(h.getLevel().getEntitiesOfClass(ItemEntity.class,
                        z.getBoundingBox().inflate(4),
                        i -> i.getItem().is(StageItems.GOLDEN_TOMATO.get())).isEmpty(),
                        "a Golden Tomato dropped after a cheered show");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });

        /* A death makes the audience gasp and leaves a Golden Tomato where the performer fell. */
        FwipGameTests.test("dart/stage_fright_dart_death", h -> {
            DartTestKit.seed(208L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            dart().start(z, null, 300, true);
            StageEntity s = stage(h, z);

            // Kills the performer at delay 3 with 1000 damage from a generic kill.
            h.runAfterDelay(3L, () -> z.hurtServer(h.getLevel(),
                    h.getLevel().damageSources().genericKill(), 1000));
            h.runAfterDelay(6L, () -> {
                // Three ticks after the death the stage must be in phase 3 with reaction 3, the
                // gasp code here.
                h.assertTrue(s.phase() == 3
                        && s.reaction() == 3, "the audience did not gasp at the death");
                // The tomato is looked for around the stage's block position, where the performer
                // fell.
                h.assertTrue(!h.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(s.blockPosition()).inflate(3),
                        i -> i.getItem().is(StageItems.GOLDEN_TOMATO.get())).isEmpty(),
                        "no Golden Tomato where it fell");
            });
            // Polls until the stage entity is removed and holds no light blocks.
            h.succeedWhen(() -> {
                h.assertTrue(s.isRemoved(), "the stage never closed after the death");
                h.assertTrue(s.lightBlocks().isEmpty(), "light blocks left after the death curtain");
            });
        });

        /* Eating it restores hunger. */
        FwipGameTests.test("dart/stage_fright_dart_golden_tomato_food", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 8, 8);
            // Starts the player at food level 10 so the gain can be read off directly.
            p.getFoodData().setFoodLevel(10);

            ItemStack stack = new ItemStack(StageItems.GOLDEN_TOMATO.get());
            h.assertTrue(stack.getItem() instanceof GoldenTomatoItem, "not a Golden Tomato item");
            // Calls finishUsingItem directly instead of having the player eat over several ticks.
            stack.getItem().finishUsingItem(stack, h.getLevel(), p);
            // Ten plus the 6 hunger named in the message gives the expected 16.
            h.assertTrue(p.getFoodData().getFoodLevel() == 16,
                    "a Golden Tomato restored " + (p.getFoodData().getFoodLevel() - 10)
                            + " hunger (6)");
            DartTestKit.leave(h, p);
            h.succeed();
        });
    }

    private static void lights() {
        /* Stage lights are recorded while placed, move with the performer, and
           are all gone once the stage is, along with the light the performer
           carries. */
        FwipGameTests.test("dart/stage_fright_dart_light_cleanup", h -> {
            DartTestKit.seed(209L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 4, 8, false);
            dart().start(z, null, 40, true);
            StageEntity s = stage(h, z);

            // Collects the light positions seen at delay 2, checked again after the move and after
            // the show.
            java.util.List<BlockPos> first = new java.util.ArrayList<>();
            h.runAfterDelay(2L, () -> {
                h.assertTrue(!s.lightBlocks().isEmpty(), "no light blocks around the performer");
                for (BlockPos p : s.lightBlocks()) {
                    // Each stage light must be a light block at level 15 and be recorded in the
                    // World Change Ledger.
                    h.assertTrue(h.getLevel().getBlockState(p).is(Blocks.LIGHT),
                            "a stage light is not a light block at " + p);
                    h.assertTrue(h.getLevel().getBlockState(p).getValue(LightBlock.LEVEL) == 15,
                            "light level not 15");
                    h.assertTrue(WorldChangeLedger.isRecorded(h.getLevel(), p),
                            "a stage light is not in the World Change Ledger");
                    first.add(p);
                }
                h.assertTrue(s.lightBlocks().contains(z.blockPosition()),
                        "no light at the performer's feet");

                // Moves the performer 7.5 blocks along x so the lights must follow.
                Vec3 to = h.absoluteVec(new Vec3(11.5, 1, 8.5));
                z.teleportTo(to.x, to.y, to.z);
            });
            // Runs at delay 5, three ticks after the move; positions still in the stage's list are
            // skipped, and every other first position must be air again.
            h.runAfterDelay(1L + 4L, () -> {
                /* Not a single stage light is left where the performer walked. */
                for (BlockPos p : first) {
                    if (!s.lightBlocks().contains(p)) {
                        h.assertTrue(h.getLevel().getBlockState(p).isAir(),
                                "a light stayed behind at " + p);
                    }
                }
                h.assertTrue(s.lightBlocks().contains(z.blockPosition()),
                        "the lights did not move with the performer");
            });
            h.succeedWhen(() -> {
                h.assertTrue(s.isRemoved(), "the show never ended");
                for (BlockPos p : first) {
                    h.assertTrue(h.getLevel().getBlockState(p).isAir(),
                            "light block left at " + p);
                }
                // The performer's final feet position is where the carried light would have been.
                BlockPos feet = z.blockPosition();
                h.assertTrue(h.getLevel().getBlockState(feet).isAir(),
                        "light block left at the performer");
                /* No Ledger entry of the stage is left behind either. */
                for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(h.getLevel())) {
                    // Only ledger entries owned by "fwip:stage_light" within 20 blocks of those
                    // feet (squared distance 400) fail the check.
                    h.assertTrue(!"fwip:stage_light".equals(e.owner())
                            || e.pos().distSqr(feet) > 400,
                            "a Ledger entry of the stage is left at " + e.pos());
                }
                // The client-visible "fwip:light" value must be back to 0.
                h.assertTrue(DartDataManager.visual(z, "fwip:light") == 0,
                        "the performer still carries the light");
            });
        });

        /* No lights are placed for a shooter in adventure mode. */
        FwipGameTests.test("dart/stage_fright_dart_light_protection", h -> {
            DartTestKit.seed(210L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2, 2);
            // An adventure-mode player is passed as the shooter, and no lights may be placed on
            // their behalf.
            shooter.setGameMode(GameType.ADVENTURE);
            dart().start(z, shooter, 100, true);
            StageEntity s = stage(h, z);

            h.runAfterDelay(3L, () -> {
                h.assertTrue(s.lightBlocks().isEmpty(),
                        "light blocks were placed for an adventure-mode shooter");
                DartTestKit.leave(h, shooter);
                h.succeed();
            });
        });

        /* Only air is turned into a light block. */
        FwipGameTests.test("dart/stage_fright_dart_light_only_air", h -> {
            DartTestKit.seed(211L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // A plank block two blocks from the zombie sits where a stage light could go.
            BlockPos wall = h.absolutePos(new BlockPos(10, 1, 8));
            h.getLevel().setBlockAndUpdate(wall, Blocks.OAK_PLANKS.defaultBlockState());
            dart().start(z, null, 100, true);
            StageEntity s = stage(h, z);

            h.runAfterDelay(2L, () -> {
                // The planks must still be there, and their position must not appear in the
                // stage's light list.
                h.assertTrue(h.getLevel().getBlockState(wall).is(net.minecraft.world.level.block.Blocks.OAK_PLANKS),
                        "a light block replaced a solid block");
                h.assertTrue(!s.lightBlocks().contains(wall), "a light was recorded inside a block");
                h.succeed();
            });
        });
    }

    private static void commands() {
        FwipGameTests.test("dart/stage_fright_dart_commands", h -> {
            DartTestKit.seed(212L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            MinecraftServer server = h.getLevel().getServer();
            // The command source sits at relative (8.5, 1, 2.5) with gamemaster permission and no
            // output target, so it can run the /fwip stage commands.
            CommandSourceStack src = new CommandSourceStack(CommandSource.NULL,
                    h.absoluteVec(new Vec3(8.5, 1, 2.5)), net.minecraft.world.phys.Vec2.ZERO,
                    h.getLevel(), LevelBasedPermissionSet.GAMEMASTER, net.minecraft.network.chat.Component.literal("fwip-gametest"), server);
            // The zombie's UUID string names it as the command target.
            String id = z.getStringUUID();

            // The instant option must skip setting the stage and go straight to phase 1.
            server.getCommands().performPrefixedCommand(src,
                    "fwip stage start " + id + " instant");
            StageEntity s = stage(h, z);
            h.assertTrue(s.phase() == 1,
                    "/fwip stage start ... instant did not skip the setting");

            // Each command runs during performPrefixedCommand, so its effect is asserted on the
            // very next line with no tick delay.
            server.getCommands().performPrefixedCommand(src, "fwip stage attack " + id + " spin");
            h.assertTrue(s.telegraphing() && s.attack() == StageAttack.Kind.SPIN,
                    "/fwip stage attack did not telegraph a spin");

            server.getCommands().performPrefixedCommand(src,
                    "fwip stage upgrade " + id + " sunglasses");
            h.assertTrue(StageUpgrades.has(z, StageUpgrades.Upgrade.SUNGLASSES),
                    "/fwip stage upgrade gave nothing");
            // The clear option must remove every upgrade, leaving a count of 0.
            server.getCommands().performPrefixedCommand(src, "fwip stage upgrade " + id + " clear");
            h.assertTrue(StageUpgrades.count(z) == 0, "/fwip stage upgrade clear left upgrades");

            // Ending the show removes the effect at once, while the curtain phase is polled
            // because it may come on a later tick.
            server.getCommands().performPrefixedCommand(src, "fwip stage end " + id);
            h.assertTrue(!z.hasEffect(dart().effectHolder()), "/fwip stage end left the effect on");
            h.succeedWhen(() -> h.assertTrue(s.phase() == 2,
                    "/fwip stage end did not bring the curtain down"));
        });
    }
}
