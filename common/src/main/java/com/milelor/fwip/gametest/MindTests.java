/*
 * Registers game tests for twelve mind-affecting dart behaviours, with one group method per dart,
 * all started from register(). Each test lambda spawns mobs or players at positions relative to
 * the test structure through DartTestKit and applies a dart hit. It then checks the effect's
 * remaining ticks with left() before checking the behaviour itself. Checks that hold at once end
 * in h.succeed(). Checks that need the world to tick use h.succeedWhen, which re-runs its
 * assertions every tick, or h.runAfterDelay. Most groups repeat the same shapes: a floor hit
 * through block(), a self-pull checked by assertReduced, a barbed hit checked by assertBarbed, a
 * Warden, and a player target.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.mind.AmnesiaDart;
import com.milelor.fwip.dart.behavior.mind.FigmentEntity;
import com.milelor.fwip.dart.behavior.mind.HallucinationDart;
import com.milelor.fwip.dart.behavior.mind.HeadTurnerDart;
import com.milelor.fwip.dart.behavior.mind.HitchhikerDart;
import com.milelor.fwip.dart.behavior.mind.HungerDart;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.dart.behavior.mind.MindEntities;
import com.milelor.fwip.dart.behavior.mind.MutinyDart;
import com.milelor.fwip.dart.behavior.mind.PackLeaderDart;
import com.milelor.fwip.dart.behavior.mind.PuppeteerDart;
import com.milelor.fwip.dart.behavior.mind.ScarecrowEntity;
import com.milelor.fwip.dart.behavior.mind.ScarecrowZones;
import com.milelor.fwip.dart.behavior.mind.VentriloquistDart;
import com.milelor.fwip.dart.behavior.mind.Voices;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.Skeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the mind darts.
 */
public final class MindTests {

    /**
     * Holds only static helpers and test registration, so it is never instantiated.
     */
    private MindTests() {}

    /**
     * Looks up the behaviour registered for a dart type. The other helpers reach hooks such as
     * onHitBlock, onPulled and effectTick through it, and several tests cast its result to the
     * concrete dart class to call that class's own methods.
     */
    private static DartBehavior behavior(DartType t) {
        return DartBehaviors.get(t);
    }

    /**
     * Gives the effect holder that a dart's behaviour applies. Tests pass it to getEffect,
     * removeEffect and DartTestKit.assertEffect so they find or end exactly that dart's effect and
     * no other.
     */
    private static Holder<MobEffect> eff(DartType t) {
        return behavior(t).effectHolder();
    }

    /** Ticks left on a dart's effect, 0 if it has none. */
    private static int left(LivingEntity e, DartType t) {
        // Because a missing effect reads as 0, an exact check such as == 160 fails both when the
        // effect is absent and when its length is wrong. For the same reason, assertReduced's
        // after > 0 rejects a pull that removed the effect outright.
        MobEffectInstance i = e.getEffect(eff(t));
        return i == null ? 0 : i.getDuration();
    }

    /** Runs a dart's block behavior on the floor at a test-relative position. */
    private static BlockOutcome block(GameTestHelper h, DartType t, int x, int z,
            @Nullable LivingEntity shooter) {
        // The floor row is y 0 in test-relative coordinates, one below the y 1 used when this
        // class searches for entities standing on it; absolutePos then shifts the position into
        // world coordinates.
        BlockPos rel = new BlockPos(x, 0, z);
        BlockPos abs = h.absolutePos(rel);
        // The hit lands on the top face (Direction.UP) at the centre of that face, travelling
        // straight down. Worked example: for a block at world (10, 64, 10), atCenterOf gives
        // (10.5, 64.5, 10.5) and the +0.5 lifts it to (10.5, 65.0, 10.5). Every call in this class
        // passes a null shooter.
        DartBlockHit hit = new DartBlockHit(h.getLevel(), null, abs, Direction.UP,
                h.getLevel().getBlockState(abs),
                Vec3.atCenterOf(abs).add(0, 0.5, 0), new Vec3(0, -1, 0),
                shooter, t, false);
        // Only the outcome is returned. Callers compare it to STICK for every dart here except the
        // scarecrow, whose floor hit must come back CONSUMED.
        return behavior(t).onHitBlock(hit);
    }

    /** Performs one pull of the last stuck dart, with the host pulling it itself. */
    private static void pull(GameTestHelper h, LivingEntity host, DartType t) {
        List<StuckDart> stuck = StuckDarts.list(host);
        // Taking an element from an empty list would throw, so this turns that case into a
        // readable test failure instead.
        h.assertTrue(!stuck.isEmpty(), "nothing stuck to pull");
        // The last listed dart is the one pulled. Every caller pulls right after a single hit, so
        // that is the hit's dart.
        StuckDart d = stuck.get(stuck.size() - 1);
        // The host is passed both as the entity the dart is stuck in and as the one pulling, and
        // the reduce factor is computed from the host itself. onPulled decides what happens to the
        // effect; callers check the result afterwards with assertReduced, an exact duration or
        // assertEffect.
        behavior(t).onPulled(new PullContext(h.getLevel(), host, host, d,
                behavior(t), DartBehavior.reduceFactor(host), false));
        // The dart is removed by its serial only after the hook has run, so it is still listed on
        // the host while onPulled runs. A second call would then pick the next-to-last dart.
        StuckDarts.remove(host, d.serial());
    }

    /** The standard reduce check: some duration remains, at most 35% of it plus one tick. */
    private static void assertReduced(GameTestHelper h, LivingEntity e, DartType t, int before) {
        // The bound is 35% of the starting duration, rounded, plus one tick of slack. Example: a
        // 160-tick effect gives round(56.0) + 1 = 57, so anything from 1 to 57 ticks passes. 0
        // fails because the effect must survive the pull.
        int after = left(e, t);
        h.assertTrue(after > 0 && after <= Math.round(before * 0.35) + 1,
                t.path() + " not reduced by the pull: " + before + " -> " + after);
    }

    /** A barbed dart of this type stuck in this entity and dealt 2.5 damage. */
    private static void assertBarbed(GameTestHelper h, DartType t, LivingEntity e, float healthBefore) {
        // Damage is the drop from the health read before the hit, within 0.01, so callers must
        // read healthBefore before calling DartTestKit.hit. Example: a pig at 10.0 health must end
        // between 7.49 and 7.51.
        DartTestKit.assertNear(h, healthBefore - e.getHealth(), 2.5, 0.01,
                t.path() + " barbed damage (+0.5)");
        // Only the first stuck dart is inspected, so the check assumes the dart from this hit is
        // the only one stuck. get(0) throws if nothing is stuck.
        h.assertTrue(StuckDarts.list(e).get(0).barbed(), "stuck dart not barbed");
    }

    private static String playerDebug(GameTestHelper h, ServerPlayer p) {
        // Builds a one-line dump of the flags that decide whether a real player can take damage.
        // Building it has a side effect: the hurt= part calls hurtServer with 1.0 generic damage,
        // so hp is read before that hit and hp2 after it, and the player may lose health.
        return "loaded=" + p.connection.hasClientLoaded()
                + " dim=" + p.isChangingDimension()
                + " invul=" + p.isInvulnerable() + " abil=" + p.getAbilities().invulnerable
                + " mode=" + p.gameMode() + " creative=" + p.isCreative()
                + " diff=" + h.getLevel().getDifficulty()
                + " alive=" + p.isAlive() + " hp=" + p.getHealth() + " removed=" + p.isRemoved()
                + " hurt=" + p.hurtServer(h.getLevel(),
                        h.getLevel().damageSources().generic(), 1.0F)
                + " hp2=" + p.getHealth();
    }

    private static ItemStack blowgun() {
        // A bamboo-tier blowgun. The puppeteer tests put it in the shooter's main hand, and the
        // switch test replaces it with a stick to end the effect.
        return new ItemStack(FwipItems.BLOWGUNS.get(BlowgunTier.BAMBOO).get());
    }

    /** Sets a config value for the duration of the body, restoring it after. */
    private static <T> void withConfig(ConfigValue<T> v, T value, Runnable r) {
        // The old value is read before the change so the finally block can restore it even when
        // the body throws, for example when an assertion inside it fails.
        T old = v.get();
        v.setTyped(value);
        try {
            r.run();
        } finally {
            v.setTyped(old);
        }
    }

    private static <T> ConfigValue<T> cfg(String key) {
        // The cast is unchecked: T is whatever the caller's variable declares, and nothing checks
        // it against the stored value. The callers in this class take the chance keys as
        // ConfigValue<Double>.
        return (ConfigValue<T>) FwipConfig.SERVER.get(key);
    }

    // =====================================================================
    //  Register
    // =====================================================================

    public static void register() {
        // Each call only registers its group's tests with FwipGameTests.test, and nothing runs
        // here. A test added inside a group method is picked up without touching this list, but a
        // new group method must be called here.
        hallucination();
        berserk();
        hunger();
        cowardice();
        puppeteer();
        packLeader();
        scarecrow();
        ventriloquist();
        hitchhiker();
        amnesia();
        mutiny();
        headTurner();
    }

    // =====================================================================
    //  1. Hallucination Dart
    // =====================================================================

    private static void hallucination() {
        FwipGameTests.test("dart/hallucination_dart", h -> {
            DartTestKit.seed(11L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, true);

            DartTestKit.hit(h, DartTypes.HALLUCINATION, z);
            DartTestKit.assertEffect(h, z, eff(DartTypes.HALLUCINATION), true);
            // 160 ticks is 8 seconds at 20 ticks per second; the player variant below expects 100
            // instead.
            h.assertTrue(left(z, DartTypes.HALLUCINATION) == 160, "hallucination is not 160 ticks");

            List<FigmentEntity> figs = HallucinationDart.figmentsOf(z);
            // The count is asserted in the same tick as the hit, so exactly three figments must
            // already be listed once DartTestKit.hit returns.
            h.assertTrue(figs.size() == 3, "expected 3 figments, got " + figs.size());
            for (FigmentEntity f : figs) {
                // Distance is horizontal only, because the figment's own Y is passed as the target
                // height and so cancels out. Example: a figment 3 blocks east and 4 south of the
                // zombie, one block higher, gives sqrt(9 + 0 + 16) = 5.0.
                double d = Math.sqrt(f.distanceToSqr(z.getX(), f.getY(), z.getZ()));
                // The bounds 3.0 to 7.0 leave a block of slack on each side of the 4-to-6 range
                // named in the failure message.
                h.assertTrue(d >= 3.0 && d <= 7.0,
                        "figment spawned " + d + " blocks away (4 to 6)");
                // isVictim must be true for the zombie the dart hit, so each figment is tied to
                // that one mob.
                h.assertTrue(f.isVictim(z), "figment does not belong to its victim");
            }
            // The mob sees them and fights a figment
            h.succeedWhen(() -> h.assertTrue(z.getTarget() instanceof FigmentEntity,
                    "the mob does not fight its figments"));
        });

        // Figments must be ignored by everything except their victim: other mobs' targeting,
        // player attacks and collision. The skeleton at (3,3) is the bystander whose targeting is
        // tested.
        FwipGameTests.test("dart/hallucination_dart_figments_untouchable", h -> {
            DartTestKit.seed(12L);
            Zombie victim = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            Skeleton other = DartTestKit.mob(h, EntityTypes.SKELETON, 3, 3, false);

            DartTestKit.hit(h, DartTypes.HALLUCINATION, victim);
            // get(0) relies on at least one figment existing right after the hit, as the main
            // hallucination test asserts.
            FigmentEntity f = HallucinationDart.figmentsOf(victim).get(0);

            // Nobody else sees it: target-switch cancelled
            other.setTarget(f);
            // setTarget is called directly and read back at once, so the refusal must happen
            // inside setTarget itself and not in a later AI tick.
            h.assertTrue(other.getTarget() == null, "another mob targeted a figment");
            // A player's attack does nothing
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            // hurtServer returns false when the damage is refused, and here a player's 5.0 attack
            // must be refused.
            h.assertFalse(f.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(p), 5.0F),
                    "a player hit a figment");
            // The victim can swing at it, but the imaginary enemy loses no health
            float hp = f.getHealth();
            // Acceptance and damage are checked separately: the victim's 5.0 mob attack must
            // return true, yet the health read just before must be unchanged after it.
            h.assertTrue(f.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(victim), 5.0F),
                    "the victim can't swing at it");
            h.assertTrue(f.getHealth() == hp, "an imaginary enemy lost health");
            // No collision with anything
            h.assertFalse(f.isPickable() || f.isPushable() || f.canBeHitByProjectile(),
                    "figment has collision");
            h.succeed();
        });

        FwipGameTests.test("dart/hallucination_dart_end_puff", h -> {
            DartTestKit.seed(13L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HALLUCINATION, z);
            List<FigmentEntity> figs = HallucinationDart.figmentsOf(z);

            // The effect is removed directly instead of waiting out its 160 ticks. The list was
            // captured beforehand so the same entities can be checked for isRemoved afterwards.
            z.removeEffect(eff(DartTypes.HALLUCINATION));
            h.succeedWhen(() -> {
                for (FigmentEntity f : figs) {
                    h.assertTrue(f.isRemoved(), "figment did not vanish when the effect ended");
                }
            });
        });

        FwipGameTests.test("dart/hallucination_dart_block", h -> {
            // A floor hit with no shooter must leave the dart stuck. The same check is repeated
            // for each dart in this class except the scarecrow.
            h.assertTrue(block(h, DartTypes.HALLUCINATION, 8, 8, null) == BlockOutcome.STICK,
                    "hallucination dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/hallucination_dart_pull_reduce", h -> {
            DartTestKit.seed(14L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HALLUCINATION, z);
            // The duration is read right after the hit and again after one self-pull; with 160
            // ticks at the start, at most 57 may remain.
            int before = left(z, DartTypes.HALLUCINATION);
            pull(h, z, DartTypes.HALLUCINATION);
            assertReduced(h, z, DartTypes.HALLUCINATION, before);
            h.succeed();
        });

        FwipGameTests.test("dart/hallucination_dart_barbed", h -> {
            DartTestKit.seed(15L);
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = z.getHealth();
            // Passing true as the last hit argument is the pattern every barbed test here uses,
            // and assertBarbed then checks the stuck dart's barbed flag. Health is read first
            // because assertBarbed measures the drop from it.
            DartTestKit.hit(h, DartTypes.HALLUCINATION, z, null, true);
            assertBarbed(h, DartTypes.HALLUCINATION, z, hp);
            // The barbed hit must still apply the hallucination effect on top of its damage.
            DartTestKit.assertEffect(h, z, eff(DartTypes.HALLUCINATION), true);
            h.succeed();
        });

        FwipGameTests.test("dart/hallucination_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HALLUCINATION, w);
            // The Warden must get neither the effect nor any figments; the next line checks the
            // figments separately.
            DartTestKit.assertEffect(h, w, eff(DartTypes.HALLUCINATION), false);
            h.assertTrue(HallucinationDart.figmentsOf(w).isEmpty(), "a boss got figments");
            h.succeed();
        });

        FwipGameTests.test("dart/hallucination_dart_player", h -> {
            // The effect and timer exist, but no fakes are spawned on the server
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 8.0);
            DartTestKit.hit(h, DartTypes.HALLUCINATION, p);
            // 100 ticks, less than the 160 a mob gets.
            h.assertTrue(left(p, DartTypes.HALLUCINATION) == 100, "player hallucination is not 100 ticks");
            // Two separate checks follow: figmentsOf for the player must be empty, and no FIGMENT
            // entity may exist within 16 blocks of (8,1,8).
            h.assertTrue(HallucinationDart.figmentsOf(p).isEmpty(),
                    "player got server-side figments (they are client-only)");
            h.assertTrue(h.getEntities(MindEntities.FIGMENT.get(), new BlockPos(8, 1, 8), 16.0).isEmpty(),
                    "player fakes exist on the server");
            // Every test in this class that creates a real player calls DartTestKit.leave on it
            // before finishing.
            DartTestKit.leave(h, p);
            h.succeed();
        });
    }

    // =====================================================================
    //  2. Berserk Dart
    // =====================================================================

    private static void berserk() {
        FwipGameTests.test("dart/berserk_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, true);
            // The target pig at (11,8) is 3 blocks from the berserk pig. The unnamed pig at
            // (14,14) is about 8.5 blocks away (sqrt(36 + 36)), so a nearest-creature pick must
            // choose near.
            Pig near = DartTestKit.mob(h, EntityTypes.PIG, 11, 8, true);
            // Rooted so it stays where the berserk pig can reach it
            MobControl.hold(near, "fwip:test_still", MobControl.Hold.ROOTED);
            DartTestKit.mob(h, EntityTypes.PIG, 14, 14, false); // further away, must lose

            DartTestKit.hit(h, DartTypes.BERSERK, pig);
            // 140 ticks is 7 seconds.
            h.assertTrue(left(pig, DartTypes.BERSERK) == 140, "berserk is not 140 ticks");

            // Locked onto the nearest creature
            h.assertTrue(MindAi.forcedTarget(pig) == near,
                    "berserk mob does not go for the nearest creature");
            // Snapshot for the failure message
            String[] dbg = new String[1];
            // A one-element array lets the delayed lambda store a string that the succeedWhen
            // lambda reads later, since a lambda can't assign a captured local. The snapshot is
            // taken once, 30 ticks in.
            h.runAfterDelay(30, () -> dbg[0] = MindAi.debug(pig)
                    + " near=" + near.position()
                    + " floorAtPig=" + h.getLevel().getBlockState(pig.blockPosition())
                    + " below=" + h.getLevel().getBlockState(pig.blockPosition().below())
                    + " origin=" + h.absolutePos(BlockPos.ZERO));
            // Passes as soon as the rooted pig has lost any health, which shows the berserk pig
            // reached and hit it.
            h.succeedWhen(() -> h.assertTrue(near.getHealth() < near.getMaxHealth(),
                    "the berserk pig never attacked: " + dbg[0]));
        });

        FwipGameTests.test("dart/berserk_dart_damage_bonus", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // base is read before the hit so the expected value scales with the zombie's own
            // attribute. Example: a base of 3.0 must read 3.6 within 0.01 right after the hit.
            double base = z.getAttributeValue(Attributes.ATTACK_DAMAGE);
            DartTestKit.hit(h, DartTypes.BERSERK, z);
            DartTestKit.assertNear(h, z.getAttributeValue(Attributes.ATTACK_DAMAGE),
                    base * 1.2, 0.01, "berserk +20% attack damage");
            // Once the effect is removed the attribute must return to base. succeedWhen polls, so
            // the bonus may go on a later tick rather than at once.
            z.removeEffect(eff(DartTypes.BERSERK));
            h.succeedWhen(() -> DartTestKit.assertNear(h,
                    z.getAttributeValue(Attributes.ATTACK_DAMAGE), base, 0.01, "bonus not removed"));
        });

        FwipGameTests.test("dart/berserk_dart_shooter_last", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            Villager shooter = DartTestKit.mob(h, EntityTypes.VILLAGER, 12, 8, false);
            // The villager 4 blocks east is passed as the shooter, so the dart knows who fired it.
            DartTestKit.hit(h, DartTypes.BERSERK, z, shooter, false);
            // Last in the list: with nothing else in range it takes the shooter
            h.assertTrue(MindAi.forcedTarget(z) == shooter,
                    "with nothing else in range the berserk mob should take the shooter");
            // An animal comes close: after 40 ticks it takes that one instead
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 5, 8, false);
            // The pig spawned at (5,8) is 3 blocks from the zombie, against the shooter's 4, so it
            // is the nearer one. Checking at 45 ticks leaves 5 ticks of margin past the 40-tick
            // switch named in the message.
            h.runAfterDelay(45, () -> {
                h.assertTrue(MindAi.forcedTarget(z) == pig,
                        "berserk did not switch to the nearest creature after 40 ticks");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/berserk_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.BERSERK, 8, 8, null) == BlockOutcome.STICK,
                    "berserk dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/berserk_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.BERSERK, z);
            int before = left(z, DartTypes.BERSERK);
            // Example for this dart: before = 140 gives a bound of round(49.0) + 1 = 50 ticks.
            pull(h, z, DartTypes.BERSERK);
            assertReduced(h, z, DartTypes.BERSERK, before);
            h.succeed();
        });

        FwipGameTests.test("dart/berserk_dart_barbed", h -> {
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = z.getHealth();
            DartTestKit.hit(h, DartTypes.BERSERK, z, null, true);
            assertBarbed(h, DartTypes.BERSERK, z, hp);
            h.succeed();
        });

        FwipGameTests.test("dart/berserk_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.BERSERK, w);
            // A boss-immune dart must leave no effect on the Warden at all, unlike the scarecrow
            // and ventriloquist darts further down.
            DartTestKit.assertEffect(h, w, eff(DartTypes.BERSERK), false);
            h.succeed();
        });

        FwipGameTests.test("dart/berserk_dart_player", h -> {
            // Players get Strength I plus the red vignette effect, both for 70 ticks
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, DartTypes.BERSERK, p);
            // A plain Strength effect is read through MobEffects.STRENGTH, separately from the
            // dart's own effect read by left().
            var s = p.getEffect(MobEffects.STRENGTH);
            // Amplifier 0 is level I. Both effects must run 70 ticks, half the 140 a mob gets.
            h.assertTrue(s != null && s.getAmplifier() == 0 && s.getDuration() == 70,
                    "player: Strength I for 70");
            h.assertTrue(left(p, DartTypes.BERSERK) == 70, "player: red vignette effect for 70");
            h.succeed();
        });
    }

    // =====================================================================
    //  3. Hunger Dart
    // =====================================================================

    private static void hunger() {
        FwipGameTests.test("dart/hunger_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, true);
            DartTestKit.hit(h, DartTypes.HUNGER, pig);
            // 200 ticks is 10 seconds.
            h.assertTrue(left(pig, DartTypes.HUNGER) == 200, "starving is not 200 ticks");

            // Food within reach: it walks over and eats it
            ItemEntity carrot = h.spawnItem(Items.CARROT, new Vec3(9.5, 1.2, 8.5));
            // The pickup delay is cleared so the carrot can be taken on the first tick it is
            // reached.
            carrot.setPickUpDelay(0);
            // Success is the carrot entity being removed, which needs its single item to be used
            // up.
            h.succeedWhen(() -> h.assertTrue(carrot.isRemoved(),
                    "the starving pig did not eat the food"));
        });

        FwipGameTests.test("dart/hunger_dart_meat_first", h -> {
            Wolf wolf = DartTestKit.mob(h, EntityTypes.WOLF, 8, 8, true);
            ItemEntity bread = h.spawnItem(Items.BREAD, new Vec3(6.5, 1.2, 8.5)); // closer!
            // On the x axis the bread lies at 6.5 and the beef at 12.5, on either side of the wolf
            // at 8. The bread is nearer, so a nearest-food rule alone would choose it.
            ItemEntity beef = h.spawnItem(Items.BEEF, new Vec3(12.5, 1.2, 8.5));  // further, but meat

            DartTestKit.hit(h, DartTypes.HUNGER, wolf);
            // At 15 ticks the chosen meal must already be the beef. Only then is the polled
            // condition registered, so its checks run from tick 15 on.
            h.runAfterDelay(15, () -> {
                h.assertTrue(HungerDart.mealOf(wolf) == beef,
                        "the meat-eater did not go for the meat first");
                // Both conditions are checked in the same poll: the beef must be gone while the
                // bread is still there.
                h.succeedWhen(() -> {
                    h.assertTrue(beef.isRemoved(), "the meat was not eaten");
                    h.assertFalse(bread.isRemoved(), "the bread went first");
                });
            });
        });

        FwipGameTests.test("dart/hunger_dart_one_piece_at_a_time", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, true);
            ItemEntity carrots = h.spawnItem(Items.CARROT, new Vec3(8.5, 1.2, 8.5));
            // setItem turns the single entity into a stack of three carrots. One bite must leave
            // that same entity alive with count 2 rather than removing it.
            carrots.setItem(new ItemStack(Items.CARROT, 3));

            DartTestKit.hit(h, DartTypes.HUNGER, pig);
            // One piece eaten: the stack loses exactly one, even though
            // three sat on one spot
            h.succeedWhen(() -> h.assertTrue(carrots.isAlive()
                    && carrots.getItem().getCount() == 2,
                    "eating did not use up exactly one item"));
        });

        FwipGameTests.test("dart/hunger_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.HUNGER, 8, 8, null) == BlockOutcome.STICK,
                    "hunger dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/hunger_dart_pull_reduce", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HUNGER, pig);
            int before = left(pig, DartTypes.HUNGER);
            pull(h, pig, DartTypes.HUNGER);
            // Example for this dart: before = 200 gives a bound of round(70.0) + 1 = 71 ticks.
            assertReduced(h, pig, DartTypes.HUNGER, before);
            h.succeed();
        });

        FwipGameTests.test("dart/hunger_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = pig.getHealth();
            DartTestKit.hit(h, DartTypes.HUNGER, pig, null, true);
            assertBarbed(h, DartTypes.HUNGER, pig, hp);   // +0.5
            h.succeed();
        });

        FwipGameTests.test("dart/hunger_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HUNGER, w);
            DartTestKit.assertEffect(h, w, eff(DartTypes.HUNGER), false);
            h.succeed();
        });

        FwipGameTests.test("dart/hunger_dart_player", h -> {
            // Hunger III for 5 seconds
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, DartTypes.HUNGER, p);
            var i = p.getEffect(MobEffects.HUNGER);
            // The amplifier is zero-based, so 2 is Hunger III. 100 ticks is 5 seconds.
            h.assertTrue(i != null && i.getAmplifier() == 2 && i.getDuration() == 100,
                    "player: Hunger III for 100");
            h.succeed();
        });
    }

    // =====================================================================
    //  4. Cowardice Dart
    // =====================================================================

    private static void cowardice() {
        FwipGameTests.test("dart/cowardice_dart", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, true);
            // The chicken starts 2 blocks east of the zombie.
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 10, 8, false);
            DartTestKit.hit(h, DartTypes.COWARDICE, z);
            h.assertTrue(left(z, DartTypes.COWARDICE) == 200, "cowardice is not 200 ticks");

            // start is the distance at hit time. Success needs it to have grown by more than 2.5
            // blocks, for example from 2.0 to over 4.5.
            double start = z.distanceTo(c);
            h.succeedWhen(() -> h.assertTrue(z.distanceTo(c) > start + 2.5,
                    "the zombie did not run from the smaller chicken"));
        });

        FwipGameTests.test("dart/cowardice_dart_not_from_bigger", h -> {
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, true);
            // The chicken is the one hit, and the cow 2 blocks east is its only neighbour.
            DartTestKit.mob(h, EntityTypes.COW, 10, 8, false);
            DartTestKit.hit(h, DartTypes.COWARDICE, c);
            // Cowardice only flees from smaller creatures: a chicken
            // standing next to a cow does not flee
            h.runAfterDelay(20, () -> {
                // The fleeing visual is read 20 ticks later and must be 0; any other value means
                // the fleeing state was set.
                h.assertTrue(DartDataManager.visual(c, "fwip:cowardice_fleeing") == 0,
                        "a chicken fled from a bigger cow");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/cowardice_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.COWARDICE, 8, 8, null) == BlockOutcome.STICK,
                    "cowardice dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/cowardice_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.COWARDICE, z);
            int before = left(z, DartTypes.COWARDICE);
            pull(h, z, DartTypes.COWARDICE);
            assertReduced(h, z, DartTypes.COWARDICE, before);
            h.succeed();
        });

        FwipGameTests.test("dart/cowardice_dart_barbed", h -> {
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = z.getHealth();
            DartTestKit.hit(h, DartTypes.COWARDICE, z, null, true);
            assertBarbed(h, DartTypes.COWARDICE, z, hp);
            h.succeed();
        });

        FwipGameTests.test("dart/cowardice_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.COWARDICE, w);
            DartTestKit.assertEffect(h, w, eff(DartTypes.COWARDICE), false);
            h.succeed();
        });

        FwipGameTests.test("dart/cowardice_dart_player", h -> {
            // 5 seconds, and the player's hits on smaller mobs hit half as hard
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, DartTypes.COWARDICE, p);
            h.assertTrue(left(p, DartTypes.COWARDICE) == 100, "player cowardice is not 100 ticks");

            // The chicken is spawned after the hit, so only the player carries the effect.
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            float hp = c.getHealth();
            // hp is read first; the 2.0 player attack must then drop the chicken's health by 1.0
            // within 0.01.
            c.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(p), 2.0F);
            // 2 damage halved to 1
            DartTestKit.assertNear(h, hp - c.getHealth(), 1.0, 0.01, "half damage on a smaller creature");
            h.succeed();
        });
    }

    // =====================================================================
    //  5. Puppeteer Dart
    // =====================================================================

    private static void puppeteer() {
        FwipGameTests.test("dart/puppeteer_dart", h -> {
            // The shooter stands with the blowgun, looking at the far
            // corner; the pig follows where they look
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            // Changing the main-hand item ends the effect, as the switch test below shows, so the
            // shooter must be holding a blowgun.
            shooter.setItemInHand(InteractionHand.MAIN_HAND, blowgun());
            Vec3 eye = shooter.getEyePosition();
            Vec3 goal = h.absoluteVec(new Vec3(13.5, 1.0, 13.5));
            Vec3 d = goal.subtract(eye);
            // Yaw follows Minecraft's convention, where 0 faces +z and 90 faces -x, so yaw =
            // atan2(-dx, dz) in degrees. Example: a goal straight along +x gives atan2(-1, 0) =
            // -90.
            float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
            // Pitch is negative when looking up, hence the minus sign: a goal below the eye gives
            // dy < 0 and a positive, downward pitch. sqrt(dx*dx + dz*dz) is the horizontal side of
            // that angle.
            float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
            // Body yaw, head yaw and pitch are all set, so the shooter's look direction is the
            // same whether it is read from the body or the head.
            shooter.setYRot(yaw);
            shooter.setYHeadRot(yaw);
            shooter.setXRot(pitch);

            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 6, true);
            DartTestKit.hit(h, DartTypes.PUPPETEER, pig, shooter, false);
            // 100 ticks is 5 seconds.
            h.assertTrue(left(pig, DartTypes.PUPPETEER) == 100, "puppeteer is not 100 ticks");

            // start is the pig's distance to the goal at hit time. Success needs the pig to be at
            // least 3 blocks closer than that.
            double start = pig.position().distanceTo(goal);
            String[] dbg = new String[1];
            // A snapshot at 20 ticks of the pig's look point, remaining duration and AI state,
            // used only in the failure message.
            h.runAfterDelay(20, () -> dbg[0] = "point=" + PuppeteerDart.pointOf(pig)
                    + " eff=" + left(pig, DartTypes.PUPPETEER) + " " + MindAi.debug(pig));
            h.succeedWhen(() -> {
                h.assertTrue(pig.position().distanceTo(goal) < start - 3.0,
                        "the puppet did not walk where the shooter looks: goal=" + goal + " " + dbg[0]);
                // leave comes after the assertion, so it runs only on the poll that passes; a
                // failing poll throws before reaching it.
                DartTestKit.leave(h, shooter);
            });
        });

        FwipGameTests.test("dart/puppeteer_dart_switch_items_ends", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            shooter.setItemInHand(InteractionHand.MAIN_HAND, blowgun());
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 6, true);
            DartTestKit.hit(h, DartTypes.PUPPETEER, pig, shooter, false);
            DartTestKit.assertEffect(h, pig, eff(DartTypes.PUPPETEER), true);

            // Switch items and the string snaps
            shooter.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
            // The effect must end on some later tick after the item change, not necessarily at
            // once; leave runs only once it has ended.
            h.succeedWhen(() -> {
                DartTestKit.assertEffect(h, pig, eff(DartTypes.PUPPETEER), false);
                DartTestKit.leave(h, shooter);
            });
        });

        FwipGameTests.test("dart/puppeteer_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.PUPPETEER, 8, 8, null) == BlockOutcome.STICK,
                    "puppeteer dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/puppeteer_dart_pull_reduce", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            shooter.setItemInHand(InteractionHand.MAIN_HAND, blowgun());
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 6, false);
            DartTestKit.hit(h, DartTypes.PUPPETEER, pig, shooter, false);
            int before = left(pig, DartTypes.PUPPETEER);
            pull(h, pig, DartTypes.PUPPETEER);
            // Example for this dart: before = 100 gives a bound of round(35.0) + 1 = 36 ticks.
            assertReduced(h, pig, DartTypes.PUPPETEER, before);
            DartTestKit.leave(h, shooter);
            h.succeed();
        });

        FwipGameTests.test("dart/puppeteer_dart_barbed", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            shooter.setItemInHand(InteractionHand.MAIN_HAND, blowgun());
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 6, 6, false);
            float hp = pig.getHealth();
            DartTestKit.hit(h, DartTypes.PUPPETEER, pig, shooter, true);
            assertBarbed(h, DartTypes.PUPPETEER, pig, hp);
            DartTestKit.leave(h, shooter);
            h.succeed();
        });

        FwipGameTests.test("dart/puppeteer_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            // Even with a player passed as shooter, the Warden must get no effect.
            DartTestKit.hit(h, DartTypes.PUPPETEER, w, p, false);
            DartTestKit.assertEffect(h, w, eff(DartTypes.PUPPETEER), false);
            h.succeed();
        });

        FwipGameTests.test("dart/puppeteer_dart_player", h -> {
            // Players get a push toward the shooter's look point
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            shooter.setItemInHand(InteractionHand.MAIN_HAND, blowgun());
            // The target stands 8 blocks from the shooter along each axis.
            ServerPlayer target = DartTestKit.realPlayer(h, 10.0, 10.0);
            DartTestKit.hit(h, DartTypes.PUPPETEER, target, shooter, false);
            // 50 ticks, half the 100 a mob gets.
            h.assertTrue(left(target, DartTypes.PUPPETEER) == 50, "player puppeteer is not 50 ticks");
            // A look point must exist for the push
            h.assertTrue(PuppeteerDart.pointOf(target) != null, "no look point for the push");
            DartTestKit.leave(h, shooter);
            DartTestKit.leave(h, target);
            h.succeed();
        });
    }

    // =====================================================================
    //  6. Pack Leader Dart
    // =====================================================================

    private static void packLeader() {
        FwipGameTests.test("dart/pack_leader_dart", h -> {
            // Distances from the leader at (3,3): a at (13,13) is about 14.1 blocks (sqrt(200)),
            // otherCow at (13,3) is 10, and the pig at (8,12) is about 10.3 (sqrt(25 + 81)).
            Cow leader = DartTestKit.mob(h, EntityTypes.COW, 3, 3, false);   // far corner
            Cow a = DartTestKit.mob(h, EntityTypes.COW, 13, 13, true);
            Cow otherCow = DartTestKit.mob(h, EntityTypes.COW, 13, 3, true);
            Pig other = DartTestKit.mob(h, EntityTypes.PIG, 8, 12, true);    // another species

            DartTestKit.hit(h, DartTypes.PACK_LEADER, leader);
            // 300 ticks is 15 seconds.
            h.assertTrue(left(leader, DartTypes.PACK_LEADER) == 300, "pack leader is not 300 ticks");

            // 5.0 leaves a block of slack over the 4 blocks in the message. The other-species
            // check runs in the same poll, so it must still hold when the cows arrive.
            h.succeedWhen(() -> {
                // The whole herd converges within about 4 blocks
                h.assertTrue(a.distanceTo(leader) <= 5.0 && otherCow.distanceTo(leader) <= 5.0,
                        "the herd did not gather within 4 blocks of its leader");
                h.assertTrue(PackLeaderDart.leaderOf(other) == null, "a mob of another type followed");
            });
        });

        FwipGameTests.test("dart/pack_leader_dart_attacks_with_leader", h -> {
            Zombie leader = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            Zombie follower = DartTestKit.mob(h, EntityTypes.ZOMBIE, 10, 8, false);
            Pig prey = DartTestKit.mob(h, EntityTypes.PIG, 4, 4, false);

            DartTestKit.hit(h, DartTypes.PACK_LEADER, leader);
            // The leader picks its target; the follower adopts it
            leader.setTarget(prey);
            h.runAfterDelay(12, () -> {
                h.assertTrue(PackLeaderDart.leaderOf(follower) == leader,
                        "same-type mob did not join the pack");
                h.assertTrue(MindAi.forcedTarget(follower) == prey,
                        "the follower does not attack what its leader attacks");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/pack_leader_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.PACK_LEADER, 8, 8, null) == BlockOutcome.STICK,
                    "pack leader dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/pack_leader_dart_pull_reduce", h -> {
            Cow c = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            DartTestKit.hit(h, DartTypes.PACK_LEADER, c);
            int before = left(c, DartTypes.PACK_LEADER);
            pull(h, c, DartTypes.PACK_LEADER);
            assertReduced(h, c, DartTypes.PACK_LEADER, before);
            h.succeed();
        });

        FwipGameTests.test("dart/pack_leader_dart_barbed", h -> {
            Cow c = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            float hp = c.getHealth();
            DartTestKit.hit(h, DartTypes.PACK_LEADER, c, null, true);
            assertBarbed(h, DartTypes.PACK_LEADER, c, hp);
            h.succeed();
        });

        FwipGameTests.test("dart/pack_leader_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.PACK_LEADER, w);
            DartTestKit.assertEffect(h, w, eff(DartTypes.PACK_LEADER), false);
            h.succeed();
        });

        FwipGameTests.test("dart/pack_leader_dart_player", h -> {
            // 7.5 seconds, with nearby ANIMALS following the player;
            // hostiles keep their hate
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 8.0);
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 14, 14, true);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 14, false);

            DartTestKit.hit(h, DartTypes.PACK_LEADER, p);
            // 150 ticks is 7.5 seconds, half the 300 a mob gets.
            h.assertTrue(left(p, DartTypes.PACK_LEADER) == 150, "player pack leader is not 150 ticks");

            // One effect tick, run by hand
            behavior(DartTypes.PACK_LEADER).effectTick(h.getLevel(), p, 0);
            // The cow at (14,14) and the zombie at (2,14) are both about 8.5 blocks (sqrt(36 +
            // 36)) from the player at (8,8), so only their kind separates them.
            h.assertTrue(PackLeaderDart.leaderOf(cow) == p, "a passive animal did not follow the hit player");
            h.assertTrue(PackLeaderDart.leaderOf(z) == null, "a hostile followed the player");

            DartTestKit.leave(h, p);
            h.succeed();
        });
    }

    // =====================================================================
    //  7. Scarecrow Dart
    // =====================================================================

    private static void scarecrow() {
        FwipGameTests.test("dart/scarecrow_dart_block", h -> {
            BlockOutcome out = block(h, DartTypes.SCARECROW, 8, 8, null);
            // Unlike the other darts, a floor hit uses this dart up and stands a scarecrow entity
            // instead of sticking.
            h.assertTrue(out == BlockOutcome.CONSUMED, "the scarecrow dart is not used up");

            // The search within 2 blocks of (8,1,8), the spot above the hit floor block, must find
            // exactly one scarecrow.
            List<ScarecrowEntity> s = h.getEntities(MindEntities.SCARECROW.get(),
                    new BlockPos(8, 1, 8), 2.0);
            h.assertTrue(s.size() == 1, "no scarecrow stood up");
            ScarecrowEntity sc = s.get(0);
            // 3 hearts, 0.8 blocks tall
            DartTestKit.assertNear(h, sc.getMaxHealth(), 6.0, 0.01, "scarecrow health");
            DartTestKit.assertNear(h, sc.getBbHeight(), 0.80, 0.01, "scarecrow height");
            // The unfolding, then it stands for 30 seconds
            h.assertTrue(sc.unfold() == 10, "no 10-tick unfolding");
            h.assertTrue(sc.lifetime() == 600, "scarecrow does not last 600");

            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 1, 1, false);
            // Distances along x from the scarecrow at x 8: x 11 is 3 blocks in and x 15 is 7
            // blocks out, one on each side of the 6-block ring.
            BlockPos inside = h.absolutePos(new BlockPos(11, 1, 8)); // 3 away
            BlockPos outside = h.absolutePos(new BlockPos(15, 1, 8)); // 7 away
            // ScarecrowZones.blocked takes world block coordinates for a given mob, so the
            // positions go through absolutePos. The zombie at (1,1) is only the mob whose path is
            // asked about; it is not moved.
            h.assertTrue(ScarecrowZones.blocked(z, inside.getX(), inside.getY(), inside.getZ()),
                    "path node inside 6 blocks is walkable");
            h.assertFalse(ScarecrowZones.blocked(z, outside.getX(), outside.getY(), outside.getZ()),
                    "path node outside 6 blocks is blocked");

            // At 12 ticks the 10-tick unfold must have counted down to 0, with 2 ticks of margin.
            h.runAfterDelay(12, () -> {
                h.assertTrue(sc.unfold() == 0, "scarecrow never finished unfolding");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/scarecrow_dart_keeps_hostiles_out", h -> {
            block(h, DartTypes.SCARECROW, 8, 8, null);
            // The zombie starts 2 blocks from the scarecrow, well inside the ring.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 10, 8, true); // 2 away

            // The hostile retreats until it is outside the 6 block ring
            ScarecrowEntity sc = h.getEntities(MindEntities.SCARECROW.get(),
                    new BlockPos(8, 1, 8), 2.0).get(0);
            // The check uses 5.5, half a block under the 6 the message names.
            h.succeedWhen(() -> h.assertTrue(z.distanceTo(sc) > 5.5,
                    "a hostile stayed within 6 blocks of the scarecrow"));
        });

        FwipGameTests.test("dart/scarecrow_dart_ranged_decoy", h -> {
            // The chance is read as ConfigValue<Double> and forced to 1.0, so the pick cannot fail
            // by chance.
            ConfigValue<Double> chance = cfg("darts.scarecrow_dart.rangedDecoyChance");
            chance.setTyped(1.0); // deterministic for the test
            block(h, DartTypes.SCARECROW, 8, 8, null);
            // Outside the 6 block ring, so only the ranged rule can pick it
            Skeleton s = DartTestKit.mob(h, EntityTypes.SKELETON, 14, 14, false);
            // The skeleton at (14,14) is about 8.5 blocks (sqrt(36 + 36)) from the scarecrow at
            // (8,8): outside the 6-block ring but inside 10.
            ScarecrowEntity sc = h.getEntities(MindEntities.SCARECROW.get(),
                    new BlockPos(8, 1, 8), 2.0).get(0);

            // Re-assert each tick: natural targeting could overwrite one write
            h.succeedWhen(() -> {
                // The chance is set back to 0.5 only on the poll that passes, since a failing
                // assertion throws first.
                h.assertTrue(s.getTarget() == sc,
                        "a ranged hostile within 10 blocks did not take the scarecrow as its target");
                chance.setTyped(0.5);
            });
        });

        FwipGameTests.test("dart/scarecrow_dart", h -> {
            // Distances from the host at (8,8): the other zombie at (1,1) is about 9.9 blocks
            // (sqrt(98)) and the cow at (1,14) about 9.2 (sqrt(85)).
            Zombie host = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            Zombie other = DartTestKit.mob(h, EntityTypes.ZOMBIE, 1, 1, false);
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 1, 14, false);

            DartTestKit.hit(h, DartTypes.SCARECROW, host);
            // 300 ticks is 15 seconds.
            h.assertTrue(left(host, DartTypes.SCARECROW) == 300, "tiny scarecrow rides for 300");
            // Now standing on its back
            h.assertTrue(DartDataManager.visual(host, "fwip:scarecrow_rider") == 1,
                    "no tiny scarecrow on its back");

            // The node at (10,1,8) is 2 blocks from the host. It must be blocked for the other
            // zombie, open for the host itself and open for the cow.
            BlockPos near = h.absolutePos(new BlockPos(10, 1, 8)); // 2 from the host
            // The host's 6-ring covers the other zombie too
            h.assertTrue(ScarecrowZones.blocked(other, near.getX(), near.getY(), near.getZ()),
                    "other hostiles may come within 6 blocks");
            h.assertFalse(ScarecrowZones.blocked(host, near.getX(), near.getY(), near.getZ()),
                    "the host keeps itself out");
            h.assertFalse(ScarecrowZones.blocked(cow, near.getX(), near.getY(), near.getZ()),
                    "the on-mob scarecrow scares animals");
            h.succeed();
        });

        FwipGameTests.test("dart/scarecrow_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SCARECROW, z);
            int before = left(z, DartTypes.SCARECROW);
            pull(h, z, DartTypes.SCARECROW);
            assertReduced(h, z, DartTypes.SCARECROW, before);
            h.succeed();
        });

        FwipGameTests.test("dart/scarecrow_dart_barbed", h -> {
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = z.getHealth();
            DartTestKit.hit(h, DartTypes.SCARECROW, z, null, true);
            assertBarbed(h, DartTypes.SCARECROW, z, hp); // +0.5
            h.succeed();
        });

        FwipGameTests.test("dart/scarecrow_dart_boss_utility", h -> {
            // Utility: bosses get 25% of the duration (300 x 0.25 = 75)
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SCARECROW, w);
            // Unlike the boss-immune darts, the Warden keeps this one, only for a quarter of the
            // time.
            h.assertTrue(left(w, DartTypes.SCARECROW) == 75, "utility dart on a boss: 300 x0.25 = 75");
            h.succeed();
        });

        FwipGameTests.test("dart/scarecrow_dart_player", h -> {
            // Player: 150 ticks, guarding a 4 block circle. The player
            // stands alone at the center.
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            // The player is moved to (8,1,8), so the circle is centred where the distances below
            // are measured from.
            p.snapTo(h.absoluteVec(new Vec3(8.0, 1.0, 8.0)));
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 1, 1, false);

            DartTestKit.hit(h, DartTypes.SCARECROW, p);
            h.assertTrue(left(p, DartTypes.SCARECROW) == 150, "player scarecrow is not 150 ticks");

            // The nodes lie 3 and 5 blocks east of the player. 3 must be blocked and 5 open, which
            // puts the radius between them, in line with 4.
            BlockPos three = h.absolutePos(new BlockPos(11, 1, 8)); // 3 away
            BlockPos five = h.absolutePos(new BlockPos(13, 1, 8));  // 5 away
            h.assertTrue(ScarecrowZones.blocked(z, three.getX(), three.getY(), three.getZ()),
                    "hostile may come within 4 blocks of the player");
            h.assertFalse(ScarecrowZones.blocked(z, five.getX(), five.getY(), five.getZ()),
                    "player circle is bigger than 4");
            p.removeEffect(eff(DartTypes.SCARECROW));
            h.succeed();
        });
    }

    // =====================================================================
    //  8. Ventriloquist Dart
    // =====================================================================

    private static void ventriloquist() {
        FwipGameTests.test("dart/ventriloquist_dart", h -> {
            DartTestKit.seed(21L);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.VENTRILOQUIST, z);
            // 400 ticks is 20 seconds.
            h.assertTrue(left(z, DartTypes.VENTRILOQUIST) == 400, "ventriloquist is not 400 ticks");

            Voices.Voice v = VentriloquistDart.voiceOf(z);
            // The picked voice's id must be a key of the curated map.
            h.assertTrue(v != null && Voices.curated().containsKey(v.id()), "no voice from the list");
            // Every category plays the voice instead
            h.assertTrue(Voices.map(z, Voices.Category.HURT, SoundEvents.ZOMBIE_HURT)
                    == v.get(Voices.Category.HURT), "hurt sound not replaced");
            // Each check compares by identity: Voices.map must return the very object the voice
            // holds for that category, given the zombie's own sound as the default.
            h.assertTrue(Voices.map(z, Voices.Category.AMBIENT, SoundEvents.ZOMBIE_AMBIENT)
                    == v.get(Voices.Category.AMBIENT), "ambient not replaced");
            h.assertTrue(Voices.map(z, Voices.Category.DEATH, SoundEvents.ZOMBIE_DEATH)
                    == v.get(Voices.Category.DEATH), "death not replaced");
            // ATTACK is given a null default, yet the voice's attack sound must still come back.
            h.assertTrue(Voices.map(z, Voices.Category.ATTACK, null)
                    == v.get(Voices.Category.ATTACK), "attack not replaced");
            h.succeed();
        });

        FwipGameTests.test("dart/ventriloquist_dart_named", h -> {
            // A dart named as an entity imitates that entity
            Voices.Voice cat = Voices.resolveName(h.getLevel(), "cat");
            // resolveName takes the level and free text. A bare "cat" must give the voice whose id
            // is cat_meow.
            h.assertTrue(cat != null && cat.id().equals("cat_meow"), "a dart named \"cat\" is not a cat voice");
            // ...works by entity id too
            Voices.Voice pig = Voices.resolveName(h.getLevel(), "minecraft:pig");
            // A namespaced entity id must give a voice for that entity type that has both an
            // ambient and a hurt sound.
            h.assertTrue(pig != null && pig.type() == EntityTypes.PIG
                    && pig.ambient() != null && pig.hurt() != null, "entity id voice");
            // ...and by display name
            Voices.Voice zombie = Voices.resolveName(h.getLevel(), "Zombie");
            // "Zombie" is matched as a display name, with its capital letter.
            h.assertTrue(zombie != null && zombie.type() == EntityTypes.ZOMBIE, "display-name voice");
            // Something that isn't an entity is just a name
            h.assertTrue(Voices.resolveName(h.getLevel(), "not a mob at all") == null,
                    "nonsense name resolved");
            h.succeed();
        });

        FwipGameTests.test("dart/ventriloquist_dart_creepers_flee_cats", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The creeper starts 3 blocks from the pig that will carry the voice.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 11, 8, true); // 3 away
            VentriloquistDart vd = (VentriloquistDart) behavior(DartTypes.VENTRILOQUIST);
            // apply sets a chosen voice for 400 ticks directly, without a dart hit, so the voice
            // is known to be the cat's.
            vd.apply(pig, Voices.byId("cat_meow"), 400, null);

            // isFleeingVoice is polled every tick until the creeper reports fleeing.
            h.succeedWhen(() -> h.assertTrue(VentriloquistDart.isFleeingVoice(c),
                    "a creeper did not flee cat sounds"));
        });

        FwipGameTests.test("dart/ventriloquist_dart_skeletons_flee_wolves", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Skeleton s = DartTestKit.mob(h, EntityTypes.SKELETON, 11, 8, true);
            VentriloquistDart vd = (VentriloquistDart) behavior(DartTypes.VENTRILOQUIST);
            // The same direct apply as the creeper test, this time with the wolf growl voice, and
            // a skeleton 3 blocks away.
            vd.apply(pig, Voices.byId("wolf_growl"), 400, null);

            h.succeedWhen(() -> h.assertTrue(VentriloquistDart.isFleeingVoice(s),
                    "a skeleton did not flee wolf growls"));
        });

        FwipGameTests.test("dart/ventriloquist_dart_hiss_subtitle", h -> {
            // The hiss voice is the real creeper primed sound
            Voices.Voice creeper = Voices.byId("creeper_hiss");
            // The creeper hiss voice's ambient sound is compared by identity with
            // SoundEvents.CREEPER_PRIMED.
            h.assertTrue(creeper != null && creeper.ambient() == SoundEvents.CREEPER_PRIMED,
                    "the hiss must be the real creeper primed sound "
                            + "(its vanilla subtitle reads \"Creeper hisses\")");
            h.succeed();
        });

        FwipGameTests.test("dart/ventriloquist_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.VENTRILOQUIST, 8, 8, null) == BlockOutcome.STICK,
                    "ventriloquist dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/ventriloquist_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.VENTRILOQUIST, z);
            int before = left(z, DartTypes.VENTRILOQUIST);
            pull(h, z, DartTypes.VENTRILOQUIST);
            assertReduced(h, z, DartTypes.VENTRILOQUIST, before);
            h.succeed();
        });

        FwipGameTests.test("dart/ventriloquist_dart_barbed", h -> {
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = z.getHealth();
            DartTestKit.hit(h, DartTypes.VENTRILOQUIST, z, null, true);
            assertBarbed(h, DartTypes.VENTRILOQUIST, z, hp);
            h.succeed();
        });

        FwipGameTests.test("dart/ventriloquist_dart_boss_utility", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.VENTRILOQUIST, w);
            // 400 x 0.25 = 100, the same quarter rule the scarecrow dart uses on a Warden.
            h.assertTrue(left(w, DartTypes.VENTRILOQUIST) == 100,
                    "utility dart on a boss: 400 x0.25 = 100");
            h.succeed();
        });

        FwipGameTests.test("dart/ventriloquist_dart_player", h -> {
            // A player keeps their own sounds apart from footsteps and hurt
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, DartTypes.VENTRILOQUIST, p);
            // 200 ticks, half the 400 a mob gets.
            h.assertTrue(left(p, DartTypes.VENTRILOQUIST) == 200, "player ventriloquist is not 200 ticks");
            Voices.Voice v = VentriloquistDart.voiceOf(p);
            // The hurt check below passes when mapping changes PLAYER_HURT, or when the voice has
            // no hurt sound to swap in. Ambient breathing must map back to itself.
            h.assertTrue(v != null, "player has no voice");
            // The hurt sound became the voice
            h.assertTrue(Voices.map(p, Voices.Category.HURT, SoundEvents.PLAYER_HURT)
                    != SoundEvents.PLAYER_HURT || v.get(Voices.Category.HURT) == null,
                    "player hurt sound not replaced");
            // But a player's ambient sounds stay their own
            h.assertTrue(Voices.map(p, Voices.Category.AMBIENT, SoundEvents.PLAYER_BREATH)
                    == SoundEvents.PLAYER_BREATH, "players only have footsteps and hurt sounds replaced");
            p.removeEffect(eff(DartTypes.VENTRILOQUIST));
            h.succeed();
        });
    }

    // =====================================================================
    //  9. Hitchhiker Dart
    // =====================================================================

    private static void hitchhiker() {
        FwipGameTests.test("dart/hitchhiker_dart", h -> {
            // The shooter rides the target's view while their body is held
            // where it stood
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            // The pig stands 8 blocks from the shooter along each axis.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 10, 10, false);

            DartTestKit.hit(h, DartTypes.HITCHHIKER, pig, shooter, false);
            // 400 ticks is the window in which a ride may start; the ride itself is checked at 200
            // below.
            h.assertTrue(left(pig, DartTypes.HITCHHIKER) == 400, "hitchhike window is not 400 ticks");
            HitchhikerDart hd = (HitchhikerDart) behavior(DartTypes.HITCHHIKER);
            // markedFor gives the entity this shooter may ride, and right after the hit it must be
            // the pig.
            h.assertTrue(hd.markedFor(shooter) == pig, "the shooter can't ride the target");

            // startRide returns whether a ride began. rideOf then holds the ride's state, with
            // ticksLeft starting at 200, which is 10 seconds.
            h.assertTrue(hd.startRide(shooter, pig), "the ride did not start");
            HitchhikerDart.Ride ride = HitchhikerDart.rideOf(shooter);
            h.assertTrue(ride != null && ride.ticksLeft() == 200, "ride is not up to 200 ticks");
            // The target stays loaded for the rider, and the body is held
            h.assertTrue(HitchhikerDart.keepStreamed(pig, shooter),
                    "the target is not kept streamed to the rider");
            // The shooter is held under the key "fwip:hitchhiking", the same named-hold API the
            // berserk test uses with MobControl.hold on a pig.
            h.assertTrue(MobControl.isHeld(shooter, "fwip:hitchhiking"),
                    "the body is not held where it stood");
            // Damage ends the view
            shooter.setGameMode(GameType.SURVIVAL);
            // Survival is set first so the 1.0 generic damage is not ignored, as it would be for a
            // creative player. The ride must be gone in the same tick.
            shooter.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 1.0F);
            h.assertTrue(HitchhikerDart.rideOf(shooter) == null, "damage did not end the view");
            DartTestKit.leave(h, shooter);
            h.succeed();
        });

        FwipGameTests.test("dart/hitchhiker_dart_target_death_ends", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 10, 10, false);
            DartTestKit.hit(h, DartTypes.HITCHHIKER, pig, shooter, false);
            HitchhikerDart hd = (HitchhikerDart) behavior(DartTypes.HITCHHIKER);
            hd.startRide(shooter, pig);

            // Killing the target must end the ride on some later tick, so the check polls.
            pig.kill(h.getLevel());
            h.succeedWhen(() -> {
                h.assertTrue(HitchhikerDart.rideOf(shooter) == null, "the target died but the view went on");
                DartTestKit.leave(h, shooter);
            });
        });

        FwipGameTests.test("dart/hitchhiker_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.HITCHHIKER, 8, 8, null) == BlockOutcome.STICK,
                    "hitchhiker dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/hitchhiker_dart_pull_cancel", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 10, 10, false);
            DartTestKit.hit(h, DartTypes.HITCHHIKER, v, shooter, false);
            HitchhikerDart hd = (HitchhikerDart) behavior(DartTypes.HITCHHIKER);
            // startRide's result is not checked here. The assertions are about the state after the
            // pull: the effect gone and the ride ended in the same call.
            hd.startRide(shooter, v);

            // Any pull cancels the hitchhike
            pull(h, v, DartTypes.HITCHHIKER);
            DartTestKit.assertEffect(h, v, eff(DartTypes.HITCHHIKER), false);
            h.assertTrue(HitchhikerDart.rideOf(shooter) == null, "Cancel: the pull did not end the view");
            DartTestKit.leave(h, shooter);
            h.succeed();
        });

        FwipGameTests.test("dart/hitchhiker_dart_barbed", h -> {
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 10, 10, false);
            float hp = pig.getHealth();
            DartTestKit.hit(h, DartTypes.HITCHHIKER, pig, shooter, true);
            assertBarbed(h, DartTypes.HITCHHIKER, pig, hp); // +0.5
            DartTestKit.leave(h, shooter);
            h.succeed();
        });

        FwipGameTests.test("dart/hitchhiker_dart_player", h -> {
            // The shooter can ride a hit player too
            ServerPlayer shooter = DartTestKit.realPlayer(h, 2.0, 2.0);
            ServerPlayer target = DartTestKit.realPlayer(h, 12.0, 12.0);
            DartTestKit.hit(h, DartTypes.HITCHHIKER, target, shooter, false);
            HitchhikerDart hd = (HitchhikerDart) behavior(DartTypes.HITCHHIKER);
            h.assertTrue(hd.markedFor(shooter) == target, "the shooter can't see through the hit player's eyes");
            h.assertTrue(hd.startRide(shooter, target), "player ride did not start");
            // The ride is ended explicitly before both players leave.
            HitchhikerDart.endRide(shooter, false);
            DartTestKit.leave(h, shooter);
            DartTestKit.leave(h, target);
            h.succeed();
        });
    }

    // =====================================================================
    //  10. Amnesia Dart
    // =====================================================================

    private static void amnesia() {
        FwipGameTests.test("dart/amnesia_dart", h -> {
            Wolf wolf = DartTestKit.mob(h, EntityTypes.WOLF, 8, 8, false);
            Villager shooter = DartTestKit.mob(h, EntityTypes.VILLAGER, 12, 8, false);
            // An angry wolf with a target
            wolf.setTarget(shooter);
            // Three kinds of hostility are set up: a current target, persistent anger with its
            // timer running, and the last attacker.
            wolf.setPersistentAngerTarget(EntityReference.of(shooter));
            wolf.startPersistentAngerTimer();
            wolf.setLastHurtByMob(shooter);

            DartTestKit.hit(h, DartTypes.AMNESIA, wolf, shooter, false);
            // 200 ticks is 10 seconds, and all three kinds of hostility must be cleared in the
            // same tick as the hit.
            h.assertTrue(left(wolf, DartTypes.AMNESIA) == 200, "confusion is not 200 ticks");
            h.assertTrue(wolf.getTarget() == null, "the wolf kept its target");
            h.assertFalse(wolf.isAngry(), "the wolf is still angry");
            h.assertTrue(wolf.getLastHurtByMob() == null, "the wolf remembers who hurt it");

            // Even setTarget is blocked for the shooter, but others can still be targeted
            wolf.setTarget(shooter);
            // setTarget on the shooter is refused while the effect lasts.
            h.assertTrue(wolf.getTarget() == null, "it picked the shooter while confused");
            Pig other = DartTestKit.mob(h, EntityTypes.PIG, 4, 4, false);
            wolf.setTarget(other);
            // A different mob, the pig at (4,4), is accepted, so the refusal applies only to the
            // shooter.
            h.assertTrue(wolf.getTarget() == other, "others can't be targeted");
            h.succeed();
        });

        FwipGameTests.test("dart/amnesia_dart_hit_again", h -> {
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Villager shooter = DartTestKit.mob(h, EntityTypes.VILLAGER, 12, 8, false);
            // The shooter villager stands 4 blocks east and must be banned right after the hit.
            DartTestKit.hit(h, DartTypes.AMNESIA, z, shooter, false);
            // The shooter is off-limits
            h.assertTrue(AmnesiaDart.bans(z, shooter), "the shooter is not off-limits");

            // Hit again by the shooter later: it becomes fair game
            h.runAfterDelay(25, () -> {
                float hp = z.getHealth();
                // 25 ticks later the shooter hits again for 1.0, and bans must then be false. The
                // message records hurtServer's result, health before and after, and the remaining
                // effect, to explain a failure.
                boolean hurt = z.hurtServer(h.getLevel(),
                        h.getLevel().damageSources().mobAttack(shooter), 1.0F);
                h.assertFalse(AmnesiaDart.bans(z, shooter),
                        "hit again: the shooter should be fair game"
                                + " (hurt=" + hurt + " hp " + hp + " -> " + z.getHealth()
                                + " effect=" + left(z, DartTypes.AMNESIA) + ")");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/amnesia_dart_brain_anger", h -> {
            // Piglins keep their anger in a Brain: forgetting means clearing it
            Piglin p = DartTestKit.mob(h, EntityTypes.PIGLIN, 8, 8, false);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 12, 8, false);
            // ANGRY_AT holds the villager's UUID and UNIVERSAL_ANGER is set true. Both must be
            // left with no value after the hit.
            p.getBrain().setMemory(MemoryModuleType.ANGRY_AT, v.getUUID());
            p.getBrain().setMemory(MemoryModuleType.UNIVERSAL_ANGER, true);

            DartTestKit.hit(h, DartTypes.AMNESIA, p);
            h.assertFalse(p.getBrain().hasMemoryValue(MemoryModuleType.ANGRY_AT),
                    "piglin still angry (stolen gold)");
            h.assertFalse(p.getBrain().hasMemoryValue(MemoryModuleType.UNIVERSAL_ANGER),
                    "piglin still universally angry");
            h.succeed();
        });

        FwipGameTests.test("dart/amnesia_dart_villager_gossip", h -> {
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
            // A random UUID stands for someone with no other gossip, and 25 points of
            // MINOR_NEGATIVE are added for it.
            UUID someone = UUID.randomUUID();
            v.getGossips().add(someone, GossipType.MINOR_NEGATIVE, 25);

            // Reputation is then summed over MINOR_NEGATIVE only and must come to 0.
            DartTestKit.hit(h, DartTypes.AMNESIA, v);
            // The negative reputation is erased
            h.assertTrue(v.getGossips().getReputation(someone,
                    t -> t == GossipType.MINOR_NEGATIVE) == 0, "the villager remembers who hurt it");
            h.succeed();
        });

        FwipGameTests.test("dart/amnesia_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.AMNESIA, 8, 8, null) == BlockOutcome.STICK,
                    "amnesia dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/amnesia_dart_pull_none", h -> {
            // Special pull rule: None
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
            DartTestKit.hit(h, DartTypes.AMNESIA, v);
            int before = left(v, DartTypes.AMNESIA);
            pull(h, v, DartTypes.AMNESIA);
            // Pull rule None: the duration after one self-pull must equal the one before, unlike
            // the reduce tests.
            h.assertTrue(left(v, DartTypes.AMNESIA) == before, "Pull: None changed the confusion");
            h.succeed();
        });

        FwipGameTests.test("dart/amnesia_dart_barbed", h -> {
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = z.getHealth();
            DartTestKit.hit(h, DartTypes.AMNESIA, z, null, true);
            assertBarbed(h, DartTypes.AMNESIA, z, hp); // +0.5
            h.succeed();
        });

        FwipGameTests.test("dart/amnesia_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.AMNESIA, w);
            DartTestKit.assertEffect(h, w, eff(DartTypes.AMNESIA), false);
            h.succeed();
        });

        FwipGameTests.test("dart/amnesia_dart_player", h -> {
            // 3 seconds, with the selected hotbar slot switching
            DartTestKit.seed(31L);
            ServerPlayer p = DartTestKit.realPlayer(h, 8.0, 8.0);
            // Slot 4 is selected first so a switch is visible. The check below accepts any other
            // slot.
            p.getInventory().setSelectedSlot(4);

            DartTestKit.hit(h, DartTypes.AMNESIA, p);
            // 60 ticks is 3 seconds.
            h.assertTrue(left(p, DartTypes.AMNESIA) == 60, "player amnesia is not 60 ticks");
            // The slot switches right on contact
            h.assertTrue(p.getInventory().getSelectedSlot() != 4,
                    "the selected hotbar slot did not switch");
            DartTestKit.leave(h, p);
            h.succeed();
        });
    }

    // =====================================================================
    //  11. Mutiny Dart
    // =====================================================================

    private static void mutiny() {
        FwipGameTests.test("dart/mutiny_dart_owned", h -> {
            ServerPlayer owner = DartTestKit.realPlayer(h, 2.0, 2.0);
            // Survival matters because mobs do not target creative-mode players. The wolf at (6,6)
            // is about 5.7 blocks from the owner.
            owner.setGameMode(GameType.SURVIVAL);
            Wolf wolf = DartTestKit.mob(h, EntityTypes.WOLF, 6, 6, true);
            wolf.tame(owner);

            DartTestKit.hit(h, DartTypes.MUTINY, wolf);
            // 200 ticks is 10 seconds.
            h.assertTrue(left(wolf, DartTypes.MUTINY) == 200, "mutiny is not 200 ticks");
            // 3 ticks are given for the wolf to pick its leader and target.
            h.runAfterDelay(3, () -> {
                // A tamed mob turns on its owner
                h.assertTrue(MutinyDart.currentLeader(wolf) == owner,
                        "the tamed wolf did not turn on its owner");
                h.assertTrue(wolf.getTarget() == owner, "the owner is not its target");
                DartTestKit.leave(h, owner);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/mutiny_dart_raid_captain", h -> {
            // The list prefers the captain
            Pillager captain = DartTestKit.mob(h, EntityTypes.PILLAGER, 12, 12, false);
            captain.setItemSlot(EquipmentSlot.HEAD,
                    Raid.getOminousBannerInstance(
                            h.getLevel().registryAccess().lookupOrThrow(Registries.BANNER_PATTERN)));
            // An ominous banner on the head plus patrol leader status make isCaptain true, which
            // the test asserts as setup.
            captain.setPatrolLeader(true);
            Pillager nearer = DartTestKit.mob(h, EntityTypes.PILLAGER, 6, 6, false);
            // From the vindicator at (5,5), the nearer pillager at (6,6) is about 1.4 blocks
            // (sqrt(2)) and the captain at (12,12) about 9.9 (sqrt(98)), yet the captain must be
            // chosen.
            Vindicator v = DartTestKit.mob(h, EntityTypes.VINDICATOR, 5, 5, false);

            DartTestKit.hit(h, DartTypes.MUTINY, v);
            h.runAfterDelay(3, () -> {
                h.assertTrue(captain.isCaptain(), "test setup: captain has no banner");
                // The banner bearer wins over the nearer ordinary pillager
                h.assertTrue(MutinyDart.currentLeader(v) == captain,
                        "the raider did not turn on the captain");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/mutiny_dart_own_kind", h -> {
            // Unowned mobs go for the nearest of their own kind and ignore
            // the rest of the crowd, whatever is closer
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            Zombie near = DartTestKit.mob(h, EntityTypes.ZOMBIE, 10, 8, false);
            // The pig at (9,8) is 1 block from z and the other zombie 2 blocks, yet the zombie
            // must be chosen.
            DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false); // closer, and not kin

            DartTestKit.hit(h, DartTypes.MUTINY, z);
            h.runAfterDelay(3, () -> {
                h.assertTrue(MutinyDart.currentLeader(z) == near,
                        "it did not turn on the nearest of its own kind");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/mutiny_dart_recruits", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            Zombie k1 = DartTestKit.mob(h, EntityTypes.ZOMBIE, 11, 8, false);
            Zombie k2 = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 12, false);
            // The kin stand 3 and 4 blocks away, inside the 8 the message names. The chance is
            // forced to 1.0 so both must join.
            ConfigValue<Double> chance = cfg("darts.mutiny_dart.recruitChance");
            chance.setTyped(1.0); // deterministic

            DartTestKit.hit(h, DartTypes.MUTINY, z);
            h.succeedWhen(() -> {
                h.assertTrue(MutinyDart.isMutineer(k1) && MutinyDart.isMutineer(k2),
                        "kin within 8 did not join the mutiny");
                // The chance is set to 0.25 only on the poll that passes.
                chance.setTyped(0.25);
            });
        });

        FwipGameTests.test("dart/mutiny_dart_sulk", h -> {
            // A lone zombie with no owner and no kin spawned, so it has no one to turn on.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.MUTINY, z);
            h.runAfterDelay(3, () -> {
                h.assertTrue(MutinyDart.isSulking(z), "with no one to turn on it should sulk");
                // A visual value of 1 marks the sulking storm cloud.
                h.assertTrue(DartDataManager.visual(z, "fwip:mutiny_sulk") == 1, "no storm cloud");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/mutiny_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.MUTINY, 8, 8, null) == BlockOutcome.STICK,
                    "mutiny dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/mutiny_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, DartTypes.MUTINY, z);
            int before = left(z, DartTypes.MUTINY);
            pull(h, z, DartTypes.MUTINY);
            assertReduced(h, z, DartTypes.MUTINY, before);
            h.succeed();
        });

        FwipGameTests.test("dart/mutiny_dart_barbed", h -> {
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = z.getHealth();
            DartTestKit.hit(h, DartTypes.MUTINY, z, null, true);
            assertBarbed(h, DartTypes.MUTINY, z, hp); // +0.5
            h.succeed();
        });

        FwipGameTests.test("dart/mutiny_dart_boss_immune", h -> {
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.MUTINY, w);
            DartTestKit.assertEffect(h, w, eff(DartTypes.MUTINY), false);
            h.succeed();
        });

        FwipGameTests.test("dart/mutiny_dart_player", h -> {
            // Player: 5 seconds of the pets turning on them (at half damage)
            ServerPlayer owner = DartTestKit.realPlayer(h, 4.0, 4.0);
            owner.setGameMode(GameType.SURVIVAL);
            // The wolf at (8,8) is about 5.7 blocks from the owner at (4,4).
            Wolf wolf = DartTestKit.mob(h, EntityTypes.WOLF, 8, 8, false);
            wolf.tame(owner);

            DartTestKit.hit(h, DartTypes.MUTINY, owner);
            // 100 ticks is 5 seconds, half the 200 a mob gets.
            h.assertTrue(left(owner, DartTypes.MUTINY) == 100, "player mutiny is not 100 ticks");

            // One effect tick, run by hand
            behavior(DartTypes.MUTINY).effectTick(h.getLevel(), owner, 0);
            h.assertTrue(MutinyDart.isRevolting(wolf), "the player's pet did not turn on them");
            h.assertTrue(MindAi.forcedTarget(wolf) == owner, "the pet does not treat its owner as an enemy");

            // Pets bite at half damage: 4 becomes 2
            h.runAfterDelay(25, () -> {
                float hp = owner.getHealth();
                // At 25 ticks a 4.0 wolf attack on the owner must take 2.0 health within 0.01.
                owner.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(wolf), 4.0F);
                DartTestKit.assertNear(h, hp - owner.getHealth(), 2.0, 0.01, "pets bite at half damage");
                owner.removeEffect(eff(DartTypes.MUTINY));
                DartTestKit.leave(h, owner);
                h.succeed();
            });
        });
    }

    // =====================================================================
    //  12. Head Turner Dart
    // =====================================================================

    private static void headTurner() {
        FwipGameTests.test("dart/head_turner_dart", h -> {
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 8, false);
            // Head yaw 180 faces north (-z). The pig's head and body start at 0, facing south, a
            // full 180 degrees away.
            shooter.setYHeadRot(180.0F); // looking north
            shooter.setXRot(0.0F);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            pig.setYHeadRot(0.0F);
            pig.setYBodyRot(0.0F);

            DartTestKit.hit(h, DartTypes.HEAD_TURNER, pig, shooter, false);
            h.assertTrue(left(pig, DartTypes.HEAD_TURNER) == 200, "head-turner is not 200 ticks");

            // After one tick the head has only turned part of the way
            h.runAfterDelay(1, () -> {
                // The absolute wrapped yaw must be at most 61 after one tick, which is two
                // 30-degree steps plus one degree of slack.
                float first = Math.abs(Mth.wrapDegrees(HeadTurnerDart.headYaw(pig)));
                h.assertTrue(first <= 61.0F,
                        "the head turned more than 30 degrees per tick: " + first);
                // Later: looking the right way, and the BODY stays put
                h.runAfterDelay(8, () -> {
                    // 9 ticks in total are allowed; 180 degrees at 30 per tick takes 6. The sign
                    // is dropped because -180 and 180 are the same heading after wrapDegrees.
                    float yaw = Mth.wrapDegrees(HeadTurnerDart.headYaw(pig));
                    h.assertTrue(Math.abs(Math.abs(yaw) - 180.0F) < 1.0F,
                            "no owl turn to the shooter's view: " + yaw);
                    // The body yaw must stay within 1 degree of 0.
                    h.assertTrue(Math.abs(Mth.wrapDegrees(HeadTurnerDart.bodyYaw(pig))) < 1.0F,
                            "the body followed the head");
                    h.succeed();
                });
            });
        });

        FwipGameTests.test("dart/head_turner_dart_sight", h -> {
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
            shooter.setYHeadRot(0.0F); // looking south (+z)
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // Once the head has turned, z faces +z, so the south pig 5 blocks ahead is in view and
            // the north pig 5 blocks behind is not.
            Pig south = DartTestKit.mob(h, EntityTypes.PIG, 8, 13, false);
            Pig north = DartTestKit.mob(h, EntityTypes.PIG, 8, 3, false);

            DartTestKit.hit(h, DartTypes.HEAD_TURNER, z, shooter, false);
            // Give the head time to turn to the shooter's view
            h.runAfterDelay(10, () -> {
                // 10 ticks cover the 6 steps a full turn needs. Then setTarget on the north pig
                // must be refused.
                h.assertTrue(HeadTurnerDart.outsideView(z, north),
                        "it sees behind its head");
                h.assertFalse(HeadTurnerDart.outsideView(z, south),
                        "it can't see where its head faces");
                // And what lies outside the view can't be targeted (the view limits targets, not
                // the raycast of the mob's sensing)
                z.setTarget(north);
                h.assertTrue(z.getTarget() == null, "sight not cut outside the head's view");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/head_turner_dart_ranged_aim", h -> {
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
            shooter.setYHeadRot(0.0F);
            shooter.setXRot(0.0F);
            Skeleton s = DartTestKit.mob(h, EntityTypes.SKELETON, 8, 8, false);

            DartTestKit.hit(h, DartTypes.HEAD_TURNER, s, shooter, false);
            h.runAfterDelay(10, () -> {
                // An arrow owned by the skeleton must fly where the head points
                Arrow a = EntityTypes.ARROW.create(h.getLevel(), EntitySpawnReason.TRIGGERED);
                a.setOwner(s);
                a.snapTo(s.getX(), s.getEyeY(), s.getZ());
                // The arrow is given velocity along +x. After addFreshEntity, its normalised z
                // must exceed 0.9, within about 25.8 degrees of +z (acos 0.9), where the
                // skeleton's turned head faces.
                a.setDeltaMovement(1.6, 0.0, 0.0); // any velocity
                h.getLevel().addFreshEntity(a);
                // Adding it re-aims its velocity: read the result
                Vec3 v = a.getDeltaMovement().normalize();
                h.assertTrue(v.z > 0.9, "the arrow did not fly where the head points: " + v);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/head_turner_dart_range_ends", h -> {
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HEAD_TURNER, pig, shooter, false);

            // Moving the shooter 40 blocks east puts it far out of range. The effect must end on
            // some later tick.
            shooter.snapTo(shooter.getX() + 40, shooter.getY(), shooter.getZ());
            h.succeedWhen(() -> DartTestKit.assertEffect(h, pig, eff(DartTypes.HEAD_TURNER), false));
        });

        FwipGameTests.test("dart/head_turner_dart_block", h -> {
            h.assertTrue(block(h, DartTypes.HEAD_TURNER, 8, 8, null) == BlockOutcome.STICK,
                    "head-turner dart does not stick");
            h.succeed();
        });

        FwipGameTests.test("dart/head_turner_dart_pull_reduce", h -> {
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HEAD_TURNER, pig, shooter, false);
            int before = left(pig, DartTypes.HEAD_TURNER);
            pull(h, pig, DartTypes.HEAD_TURNER);
            assertReduced(h, pig, DartTypes.HEAD_TURNER, before);
            h.succeed();
        });

        FwipGameTests.test("dart/head_turner_dart_barbed", h -> {
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float hp = pig.getHealth();
            DartTestKit.hit(h, DartTypes.HEAD_TURNER, pig, shooter, true);
            assertBarbed(h, DartTypes.HEAD_TURNER, pig, hp); // +0.5
            h.succeed();
        });

        FwipGameTests.test("dart/head_turner_dart_boss_immune", h -> {
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.HEAD_TURNER, w, shooter, false);
            DartTestKit.assertEffect(h, w, eff(DartTypes.HEAD_TURNER), false);
            h.succeed();
        });

        FwipGameTests.test("dart/head_turner_dart_player", h -> {
            // The player's camera drifts to the shooter's view for 3 seconds
            Zombie shooter = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
            // Yaw 90 faces west (-x).
            shooter.setYHeadRot(90.0F); // face west
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            p.snapTo(h.absoluteVec(new Vec3(8.0, 1.0, 8.0)));

            DartTestKit.hit(h, DartTypes.HEAD_TURNER, p, shooter, false);
            // 60 ticks is 3 seconds.
            h.assertTrue(left(p, DartTypes.HEAD_TURNER) == 60, "player head-turner is not 60 ticks");
            // The drift target is already the shooter's view (yaw x10)
            h.runAfterDelay(2, () -> {
                // 90 degrees times 10 is 900, read 2 ticks after the hit.
                h.assertTrue(DartDataManager.visual(p, "fwip:head_turner_view_yaw") == 900,
                        "the camera drift target is not the shooter's view");
                p.removeEffect(eff(DartTypes.HEAD_TURNER));
                h.succeed();
            });
        });
    }
}
