/*
 * Registers game tests for four meta darts with FwipGameTests. register() calls one private method
 * per dart. Each of those adds tests for that dart's own effect on a mob, then calls common(),
 * which adds four shared tests: player immunity, boss immunity, sticking in a block, and the
 * declared pull rule. The helpers do the checking without flying a real dart: block() hands a
 * built block hit straight to the behaviour, dispatch() runs a command as a given source, and
 * affected() picks the state that proves a hit took. Each dart-specific test seeds DartTestKit
 * with its own number before spawning anything.
 */
package com.milelor.fwip.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.meta.BossAuditionDart;
import com.milelor.fwip.dart.behavior.absurd.meta.HealthBarDart;
import com.milelor.fwip.dart.behavior.absurd.meta.UnfinishedBusinessDart;
import com.milelor.fwip.dart.behavior.absurd.meta.WeatherOrganDart;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the meta darts (Boss Audition, Health Bar, Weather Organ, Unfinished Business):
 * each one's effect on a hit mob, and the shared rules: players and bosses are spared, a block hit
 * sticks, and the pull rule is as listed.
 */
public final class AbsurdMetaTests {

    private AbsurdMetaTests() {
    }

    /**
     * Looks the type's behaviour up in DartBehaviors, so tests call its hooks directly.
     */
    private static DartBehavior b(DartType t) {
        return DartBehaviors.get(t);
    }

    private static BlockOutcome block(GameTestHelper h, DartType t) {
        // The top face of the block at relative (8, 0, 8), the dart falling straight down.
        BlockPos abs = h.absolutePos(new BlockPos(8, 0, 8));
        // Building the hit by hand calls onHitBlock with no dart in flight, so only the
        // behaviour's answer is tested, not how DartEntity acts on it.
        DartBlockHit hit = new DartBlockHit(h.getLevel(), null, abs, Direction.UP,
                h.getLevel().getBlockState(abs), Vec3.atCenterOf(abs).add(0, 0.5, 0),
                new Vec3(0, -1, 0), null, t, false);
        return b(t).onHitBlock(hit);
    }

    /** The command's own result; a syntax error gives -1. */
    private static int dispatch(GameTestHelper h, CommandSourceStack src, String command) {
        try {
            return h.getLevel().getServer().getCommands().getDispatcher().execute(command, src);
        } catch (CommandSyntaxException e) {
            return -1;
        }
    }

    /** The dart's mark on an entity: the state its hit leaves behind. */
    private static Predicate<LivingEntity> affected(DartType t) {
        // Any type that is not one of the first three falls through to the Unfinished Business
        // check, so a dart added to these tests needs its own branch here.
        if (t == DartTypes.BOSS_AUDITION) return BossAuditionDart::isAuditioned;
        if (t == DartTypes.HEALTH_BAR) return e -> HealthBarDart.state(e) != null;
        if (t == DartTypes.WEATHER_ORGAN) return e -> WeatherOrganDart.state(e) != null;
        return e -> UnfinishedBusinessDart.state(e) != null;
    }

    private static Consumer<GameTestHelper> playerImmune(DartType t) {
        return h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 8, 8);
            // The finally removes the player even when an assertion throws, so a failed test
            // leaves no player behind for the next one.
            try {
                float hp = p.getHealth();
                DartTestKit.hit(h, t, p);
                // Only the effect is refused: the impact itself still lands.
                h.assertTrue(p.getHealth() < hp, "the impact itself should still land on a player");
                h.assertTrue(!affected(t).test(p), t.path() + " affected a player");
                // Darts with no status effect skip this check; for the others, assertEffect with
                // false requires the player not to carry the effect.
                if (b(t).effectHolder() != null) DartTestKit.assertEffect(h, p, b(t).effectHolder(), false);
            } finally {
                DartTestKit.leave(h, p);
            }
            h.succeed();
        };
    }

    private static Consumer<GameTestHelper> bossImmune(DartType t) {
        return h -> {
            // The warden is the boss these tests expect the effect to skip.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, t, w);
            h.assertTrue(!affected(t).test(w), t.path() + " affected a boss");
            h.succeed();
        };
    }

    private static Consumer<GameTestHelper> sticks(DartType t) {
        return h -> {
            // Only a plain STICK passes; CONTINUE, STICK_NO_PICKUP or any other outcome fails the
            // test.
            h.assertTrue(block(h, t) == BlockOutcome.STICK, t.path() + " does not stick in a block");
            h.succeed();
        };
    }

    private static void common(DartType t, PullRule pull) {
        FwipGameTests.test("dart/" + t.path() + "_player_immune", playerImmune(t));
        FwipGameTests.test("dart/" + t.path() + "_boss_immune", bossImmune(t));
        FwipGameTests.test("dart/" + t.path() + "_block", sticks(t));
        // Checks only the type's declared pull rule, so no dart is fired for this test.
        FwipGameTests.test("dart/" + t.path() + "_pull", h -> {
            h.assertTrue(t.pullRule() == pull, t.path() + " pull rule should be " + pull);
            h.succeed();
        });
    }

    public static void register() {
        bossAudition();
        healthBar();
        weatherOrgan();
        unfinishedBusiness();
    }

    // -- Boss Audition Dart --------------------------------------------------

    private static void bossAudition() {
        DartType t = DartTypes.BOSS_AUDITION;
        FwipGameTests.test("dart/boss_audition_dart", h -> {
            DartTestKit.seed(201);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // Read before the hit so the cast is measured against the original value: a zombie's
            // 20 with a multiplier of 3 should read 60, within 0.001.
            float base = z.getMaxHealth();
            DartTestKit.hit(h, t, z);
            h.assertTrue(BossAuditionDart.isAuditioned(z), "the zombie was not cast");
            h.assertTrue(z.getCustomName() != null, "the new boss has no name");
            // The cast multiplies the maximum health by the config's multiplier.
            DartTestKit.assertNear(h, z.getMaxHealth(), base * BossAuditionDart.get().healthMultiplier.d(), 1e-3,
                    "boss health");
            h.succeed();
        });
        // The audition commands: cast, a refused second cast, and the step-down that undoes it.
        FwipGameTests.test("dart/boss_audition_dart_commands", h -> {
            DartTestKit.seed(205);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            float base = z.getMaxHealth();
            // A server-level source placed in the test's level; suppressed output keeps command
            // feedback from being sent.
            CommandSourceStack src = h.getLevel().getServer().createCommandSourceStack()
                    .withLevel(h.getLevel()).withSuppressedOutput();
            // A successful cast must return exactly 1 and leave the mob auditioned.
            h.assertTrue(dispatch(h, src, "fwip dart audition cast " + z.getStringUUID()) == 1
                    && BossAuditionDart.isAuditioned(z), "/fwip dart audition cast");
            // A refusal may return 0, or the -1 from dispatch on a syntax error, so anything at or
            // below 0 counts as refused.
            h.assertTrue(dispatch(h, src, "fwip dart audition cast " + z.getStringUUID()) <= 0,
                    "a second cast on one mob was not refused");
            h.assertTrue(dispatch(h, src, "fwip dart audition stepdown " + z.getStringUUID()) == 1,
                    "/fwip dart audition stepdown");
            // succeedWhen retries these checks on later ticks until they pass or the test times
            // out, so the step-down need not land in the same tick as the command.
            h.succeedWhen(() -> {
                h.assertTrue(!BossAuditionDart.isAuditioned(z), "still auditioned after stepping down");
                DartTestKit.assertNear(h, z.getMaxHealth(), base, 1e-3, "health back to normal");
            });
        });
        common(t, PullRule.NONE);
    }

    // -- Health Bar Dart -----------------------------------------------------

    private static void healthBar() {
        DartType t = DartTypes.HEALTH_BAR;
        FwipGameTests.test("dart/health_bar_dart", h -> {
            DartTestKit.seed(202);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, t, pig);
            HealthBarDart.BarState s = HealthBarDart.state(pig);
            h.assertTrue(s != null, "no health bar popped out");
            // A second hit leaves the bar that is already out.
            DartTestKit.hit(h, t, pig);
            h.assertTrue(HealthBarDart.state(pig) == s, "a second hit popped another bar");
            h.succeed();
        });
        common(t, PullRule.NONE);
    }

    // -- Weather Organ Dart --------------------------------------------------

    private static void weatherOrgan() {
        DartType t = DartTypes.WEATHER_ORGAN;
        FwipGameTests.test("dart/weather_organ_dart", h -> {
            DartTestKit.seed(203);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, t, pig);
            h.assertTrue(WeatherOrganDart.state(pig) != null, "no organ state");
            h.assertTrue(WeatherOrganDart.get().cloudOf(pig) != null, "no cloud over the pig");
            // The organ must also have applied the behaviour's status effect to the pig.
            DartTestKit.assertEffect(h, pig, b(t).effectHolder(), true);
            h.succeed();
        });
        // The pull rule differs between these darts: Boss Audition and Health Bar expect NONE,
        // Weather Organ REDUCE, Unfinished Business CANCEL.
        common(t, PullRule.REDUCE);
    }

    // -- Unfinished Business Dart --------------------------------------------

    private static void unfinishedBusiness() {
        DartType t = DartTypes.UNFINISHED_BUSINESS;
        FwipGameTests.test("dart/unfinished_business_dart", h -> {
            DartTestKit.seed(204);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            // Both the stored state and the behaviour's marked check must hold.
            h.assertTrue(UnfinishedBusinessDart.state(z) != null && UnfinishedBusinessDart.get().marked(z),
                    "the zombie was not marked");
            h.succeed();
        });
        common(t, PullRule.CANCEL);
    }
}
