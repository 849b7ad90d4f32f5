/*
 * Registers in-world game tests for the Runaway Soul, Animation Theft, Mime, Evolution Argument
 * and Second Phase darts, and for the boss abilities, loot and creative-tab extras that go with
 * them. register calls one method per group. Each group passes FwipGameTests.test a test name and
 * a GameTestHelper body. The body spawns mobs in the test structure and applies a dart or calls
 * its behaviour directly. It then asserts at once, after a fixed delay, or by polling through
 * succeedWhen. Shared factories build the block-stick, barbed, boss-immune and player-immune
 * checks that end every dart group, and tests that change shared config values put them back so a
 * failure does not carry into later tests.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.souls.AbsurdSouls;
import com.milelor.fwip.dart.behavior.absurd.souls.AnimationTheftDart;
import com.milelor.fwip.dart.behavior.absurd.souls.EvolutionArgumentDart;
import com.milelor.fwip.dart.behavior.absurd.souls.MimeBlock;
import com.milelor.fwip.dart.behavior.absurd.souls.MimeDart;
import com.milelor.fwip.dart.behavior.absurd.souls.RunawaySoulDart;
import com.milelor.fwip.dart.behavior.absurd.souls.RunawaySoulEntity;
import com.milelor.fwip.dart.behavior.absurd.souls.SecondPhaseArena;
import com.milelor.fwip.dart.behavior.absurd.souls.SecondPhaseDart;
import com.milelor.fwip.dart.behavior.absurd.souls.StolenActionDartItem;
import com.milelor.fwip.dart.behavior.absurd.souls.StolenActionKind;
import com.milelor.fwip.dart.behavior.absurd.souls.StolenActions;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbilities;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbility;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossAbilityPool;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossKit;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.BossNames;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.ExplosiveEggEntity;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.MiniBoss;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.souls.boss.TrophyData;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.mixin.HiccupCreeperAccessor;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.registry.FwipTabs;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.util.FwipRandom;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Holds only static helpers and test registrations; the private constructor keeps it from being
 * instantiated.
 */
public final class AbsurdSoulsTests {

    private AbsurdSoulsTests() {
    }

    /**
     * Looks up the behaviour object for a dart type. Every helper below goes through it, so tests
     * call onHitBlock, onPulled, applyEffect and trigger on the behaviour directly rather than
     * through a thrown dart.
     */
    private static DartBehavior b(DartType t) {
        return DartBehaviors.get(t);
    }

    /**
     * The mob effect that marks the dart as active on a host. bossImmune and playerImmune allow it
     * to be null and then skip the effect check.
     */
    private static Holder<MobEffect> eff(DartType t) {
        return b(t).effectHolder();
    }

    /**
     * Remaining duration in ticks of the dart's effect, or 0 when the effect is absent, so
     * assertReduced treats a 0 result as the effect having been removed rather than reduced.
     */
    private static int left(LivingEntity e, DartType t) {
        MobEffectInstance i = e.getEffect(eff(t));
        return i == null ? 0 : i.getDuration();
    }

    /**
     * Simulates a dart landing on the block at relative (8, 0, 8) without spawning a projectile.
     * The hit is on the UP face, the hit point is the top face centre (block centre plus 0.5 in
     * y), and the motion points straight down. The null and false arguments are passed as they
     * stand. sticks() compares the outcome with STICK.
     */
    private static BlockOutcome block(GameTestHelper h, DartType t) {
        BlockPos abs = h.absolutePos(new BlockPos(8, 0, 8));
        DartBlockHit hit = new DartBlockHit(h.getLevel(), null, abs, Direction.UP,
                h.getLevel().getBlockState(abs), Vec3.atCenterOf(abs).add(0, 0.5, 0),
                new Vec3(0, -1, 0), null, t, false);
        return b(t).onHitBlock(hit);
    }

    /**
     * Pulls the last dart in the host's stuck list, with the host in both of the first two context
     * slots and the reduce factor read from the host. onPulled runs before StuckDarts.remove, so
     * the behaviour still sees the dart listed while it reacts. Removing it by serial afterwards
     * keeps later stuck counts from seeing it. The emptiness check fails the test with a clear
     * message, since get(size - 1) would otherwise throw on an empty list.
     */
    private static void pull(GameTestHelper h, LivingEntity host, DartType t) {
        List<StuckDart> stuck = StuckDarts.list(host);
        h.assertTrue(!stuck.isEmpty(), "nothing stuck to pull");
        StuckDart d = stuck.get(stuck.size() - 1);
        b(t).onPulled(new PullContext(h.getLevel(), host, host, d, b(t),
                DartBehavior.reduceFactor(host), false));
        StuckDarts.remove(host, d.serial());
    }

    /**
     * The effect must survive the pull but be cut to about 35 percent. The bound is
     * Math.round(before * 0.35) + 1: a 300-tick effect must end in 1..106 ticks, a 1200-tick one
     * in 1..421, and the extra tick allows for rounding. An effect removed entirely reads as 0 and
     * fails.
     */
    private static void assertReduced(GameTestHelper h, LivingEntity e, DartType t, int before) {
        int after = left(e, t);
        h.assertTrue(after > 0 && after <= Math.round(before * 0.35) + 1L,
                t.path() + " not reduced by the pull: " + before + " -> " + after);
    }

    /**
     * Builds a test that hits a pig and expects exactly 2.5 health lost (±0.01) and the first
     * stuck dart flagged barbed. The failure message reads the loss as the impact plus a 0.5
     * barbed bonus.
     */
    private static Consumer<GameTestHelper> barbed(DartType t) {
        return g -> {
            DartTestKit.seed(3);
            Pig pig = DartTestKit.mob(g, EntityTypes.PIG, 8, 8, false);
            float hp = pig.getHealth();
            DartTestKit.hit(g, t, pig, null, true);
            DartTestKit.assertNear(g, hp - pig.getHealth(), 2.5, 0.01,
                    t.path() + " barbed damage (+0.5)");
            g.assertTrue(!StuckDarts.list(pig).isEmpty()
                            && StuckDarts.list(pig).get(0).barbed(),
                    "stuck dart not barbed");
            g.succeed();
        };
    }

    /**
     * Body shared by every dart group: the simulated block hit from block() must return STICK.
     */
    private static Consumer<GameTestHelper> sticks(DartType t) {
        return g -> {
            g.assertTrue(block(g, t) == BlockOutcome.STICK,
                    t.path() + " does not stick in a block");
            g.succeed();
        };
    }

    /**
     * A warden stands in as the boss. The impact may land, but none of the dart's side state may
     * appear: no effect (when the dart has one), no soul-out visual, no phase two, no soul entity
     * and no mime act.
     */
    private static Consumer<GameTestHelper> bossImmune(DartType t) {
        return g -> {
            Warden w = DartTestKit.mob(g, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(g, t, w);
            if (eff(t) != null) {
                DartTestKit.assertEffect(g, w, eff(t), false);
            }
            g.assertTrue(DartDataManager.visual(w, "fwip:runaway_soul_out") == 0
                    && !SecondPhaseDart.isPhaseTwo(w), "a boss was affected");
            g.assertTrue(RunawaySoulDart.soulOf(w) == null
                    && MimeDart.get().acting(w) == null, "a boss was affected");
            g.succeed();
        };
    }

    /**
     * A real server player is hit. The impact must still take health, but no dart effect or side
     * state may stick. leave runs in finally, so the player is removed even when an assertion
     * throws; succeed comes after it and is reached only on the passing path.
     */
    private static Consumer<GameTestHelper> playerImmune(DartType t) {
        return g -> {
            ServerPlayer p = DartTestKit.realPlayer(g, 8, 8);
            try {
                float hp = p.getHealth();
                DartTestKit.hit(g, t, p);
                g.assertTrue(p.getHealth() < hp, "the impact itself should still land on a player");
                if (eff(t) != null) {
                    DartTestKit.assertEffect(g, p, eff(t), false);
                }
                g.assertTrue(RunawaySoulDart.soulOf(p) == null, "a player's soul popped out");
                g.assertTrue(!SecondPhaseDart.isPhaseTwo(p), "a player went into phase two");
                g.assertTrue(EvolutionArgumentDart.state(p) == null
                        && AnimationTheftDart.markOf(p) == null, "a player got the effect");
            } finally {
                DartTestKit.leave(g, p);
            }
            g.succeed();
        };
    }

    /**
     * Sets a config value only while r runs and restores the old value in finally, so an exception
     * inside r cannot leave it changed. It fits only checks that finish inside r. Tests whose
     * checks run on later ticks set and restore config values by hand, as the gills and arena
     * tests do.
     */
    private static <T> void withConfig(ConfigValue<T> v, T value, Runnable r) {
        T old = v.get();
        v.setTyped(value);
        try {
            r.run();
        } finally {
            v.setTyped(old);
        }
    }

    /**
     * Registers every test in this class, one group method at a time; the call order only sets the
     * order of registration.
     */
    public static void register() {
        runawaySoul();
        animationTheft();
        mime();
        evolution();
        secondPhase();
        bossKit();
    }

    // -- Runaway Soul Dart ---------------------------------------------------

    private static void runawaySoul() {
        // t is captured by every test body below and used both for direct hits and for the shared
        // checks at the end of the group.
        DartType t = DartTypes.RUNAWAY_SOUL;

        // The shooter pig stands 3 blocks lower in z than the zombie. The hit must give a 300-tick
        // effect, spawn a soul as tall as the body, and put the body on the chasing program. After
        // 10 ticks the soul must have moved 2.4 to 3.4 blocks further from the shooter, about 0.3
        // per tick, and be more than 3 blocks past it in z. By then the chasing body must have no
        // forced target.
        FwipGameTests.test("dart/runaway_soul_dart", h -> {
            DartTestKit.seed(101);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 4, true);
            Pig shooter = DartTestKit.mob(h, EntityTypes.PIG, 8, 1, false);
            DartTestKit.hit(h, t, z, shooter, false);
            h.assertTrue(left(z, t) == 300, "soul out for 300, got " + left(z, t));
            RunawaySoulEntity soul = RunawaySoulDart.soulOf(z);
            h.assertTrue(soul != null, "no soul popped out");
            h.assertTrue(MindAi.has(z, "fwip:runaway_soul"), "the body is not chasing its soul");
            h.assertTrue(soul.getBbHeight() == z.getBbHeight(), "the soul is not a copy of its body's size");
            // d0 is taken right after the hit, so the delayed check measures only the drift during
            // those 10 ticks.
            double d0 = soul.distanceTo(shooter);
            h.runAfterDelay(10, () -> {
                double d1 = soul.distanceTo(shooter);
                h.assertTrue(d1 - d0 > 2.4 && d1 - d0 < 3.4,
                        "soul drifted " + (d1 - d0) + " blocks away in 10 ticks (3)");
                h.assertTrue(soul.getZ() > shooter.getZ() + 3,
                        "soul did not drift away from the shooter");
                h.assertTrue(MindAi.forcedTarget(z) == null,
                        "the chasing body still targets something");
                h.succeed();
            });
        });

        // The fake survival player is placed one block west of the soul (x − 1), so the punch
        // points along +x. hurtServer must return true, and the soul must stay alive. After
        // knockTicks + 1 ticks, the change in x alone must be 5.5 to 6.6 blocks, roughly 6.
        // Measuring only x ignores any sideways drift.
        FwipGameTests.test("dart/runaway_soul_dart_knock", h -> {
            DartTestKit.seed(102);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 3, 3, false);
            Pig shooter = DartTestKit.mob(h, EntityTypes.PIG, 3, 1, false);
            DartTestKit.hit(h, t, z, shooter, false);
            RunawaySoulEntity soul = RunawaySoulDart.soulOf(z);
            h.assertTrue(soul != null, "no soul");
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            p.setPos(soul.getX() - 1, soul.getY(), soul.getZ());
            Vec3 before = soul.position();
            h.assertTrue(soul.hurtServer(h.getLevel(),
                            h.getLevel().damageSources().playerAttack(p), 4f),
                    "a punch did not knock the soul");
            h.assertTrue(soul.isAlive(), "the soul was hurt");
            h.runAfterDelay(RunawaySoulDart.get().knockTicks.i() + 1, () -> {
                double moved = soul.getX() - before.x;
                h.assertTrue(moved > 5.5 && moved < 6.6,
                        "knocked " + moved + " blocks along the hit (6)");
                h.succeed();
            });
        });

        // Setting the soul onto the body's position stands for the body reaching it. Two ticks
        // later the soul must be removed, the effect gone and the chase program cleared.
        FwipGameTests.test("dart/runaway_soul_dart_rejoin_reach", h -> {
            DartTestKit.seed(103);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            RunawaySoulEntity soul = RunawaySoulDart.soulOf(z);
            h.assertTrue(soul != null, "no soul");
            soul.setPos(z.position());
            h.runAfterDelay(2, () -> {
                h.assertTrue(soul.isRemoved(), "the body touched its soul but they did not rejoin");
                DartTestKit.assertEffect(h, z, eff(t), false);
                h.assertTrue(!MindAi.has(z, "fwip:runaway_soul"), "the body still chases after rejoining");
                h.succeed();
            });
        });

        // applyEffect with a 20-tick duration skips the dart hit. By tick 24, four ticks after
        // that duration runs out, the soul must be flying back or already gone. succeedWhen then
        // waits for it to be removed and for the body's program and soul-out visual to clear.
        FwipGameTests.test("dart/runaway_soul_dart_rejoin_time", h -> {
            DartTestKit.seed(104);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 2, false);
            b(t).applyEffect(z, null, 20, 1);
            RunawaySoulEntity soul = RunawaySoulDart.soulOf(z);
            h.assertTrue(soul != null, "no soul");
            h.runAfterDelay(24, () -> h.assertTrue(soul.isReturning() || soul.isRemoved(),
                    "time ran out but the soul did not fly home"));
            h.succeedWhen(() -> {
                h.assertTrue(soul.isRemoved(), "the soul never got home");
                h.assertTrue(!MindAi.has(z, "fwip:runaway_soul"), "the body still waits after the soul got home");
                h.assertTrue(DartDataManager.visual(z, "fwip:runaway_soul_out") == 0, "still soulless");
            });
        });

        // Killing the body must also remove its soul; succeedWhen keeps polling until that happens
        // or the test times out.
        FwipGameTests.test("dart/runaway_soul_dart_body_dies", h -> {
            DartTestKit.seed(105);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            RunawaySoulEntity soul = RunawaySoulDart.soulOf(z);
            h.assertTrue(soul != null, "no soul");
            z.kill(h.getLevel());
            h.succeedWhen(() -> h.assertTrue(soul.isRemoved(), "the soul of a dead body did not fade"));
        });

        // before is read from the hit itself, so the 35 percent bound follows whatever duration
        // the hit actually gave rather than a fixed number.
        FwipGameTests.test("dart/runaway_soul_dart_pull_reduce", h -> {
            DartTestKit.seed(106);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            int before = left(z, t);
            pull(h, z, t);
            assertReduced(h, z, t, before);
            h.succeed();
        });

        // Every dart group ends with these four shared checks built by the factories at the top of
        // the class.
        FwipGameTests.test("dart/runaway_soul_dart_block", sticks(t));
        FwipGameTests.test("dart/runaway_soul_dart_barbed", barbed(t));
        FwipGameTests.test("dart/runaway_soul_dart_boss_immune", bossImmune(t));
        FwipGameTests.test("dart/runaway_soul_dart_player_immune", playerImmune(t));
    }

    // -- Animation Theft Dart ------------------------------------------------

    private static StolenActionDartItem.@Nullable Stolen stolenIn(Player p) {
        // Scans the inventory slots in order and returns the steal stored on the first Stolen
        // Action Dart found, or null when there is none; any later such dart is not read.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(AbsurdSouls.STOLEN_ACTION_DART.get())) {
                return StolenActionDartItem.stolen(s);
            }
        }
        return null;
    }

    /**
     * d is the shared Animation Theft behaviour; its robbed and borrowed effect holders and its
     * fuse, range and blaze timing config values drive the checks below.
     */
    private static void animationTheft() {
        DartType t = DartTypes.ANIMATION_THEFT;
        AnimationTheftDart d = AnimationTheftDart.get();

        // Reads the data-driven steal list from the server. Collecting the kinds into an EnumSet
        // drops repeats, so requiring both counts to equal 10 means ten entries with ten different
        // kinds.
        FwipGameTests.test("dart/animation_theft_dart_list", h -> {
            List<StolenActions.Entry> all = StolenActions.all(h.getLevel().getServer());
            Set<StolenActionKind> kinds = EnumSet.noneOf(StolenActionKind.class);
            for (StolenActions.Entry e : all) {
                kinds.add(e.kind());
            }
            h.assertTrue(all.size() == 10 && kinds.size() == 10,
                    "the data-driven list should have the 10 actions, has " + all.size() + " / " + kinds);
            h.succeed();
        });

        // A creeper hit must apply the effect and leave a mark whose kinds include
        // CREEPER_EXPLOSION.
        FwipGameTests.test("dart/animation_theft_dart", h -> {
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            DartTestKit.hit(h, t, c);
            DartTestKit.assertEffect(h, c, eff(t), true);
            AnimationTheftDart.Mark m = AnimationTheftDart.markOf(c);
            h.assertTrue(m != null && m.kinds().contains(StolenActionKind.CREEPER_EXPLOSION),
                    "creeper not marked for its explosion");
            h.succeed();
        });

        // The zombie has nothing in the list to steal, so the hit must leave no effect at all.
        FwipGameTests.test("dart/animation_theft_dart_nothing_to_steal", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            DartTestKit.assertEffect(h, z, eff(t), false);
            h.succeed();
        });

        // The shooter is a real player, so the stolen dart has an inventory to land in. Igniting
        // the marked creeper starts the action its mark covers. succeedWhen waits until several
        // things hold: the creeper is alive and robbed, its fuse is cleared (swell under 5 through
        // the mixin accessor, and not ignited), and the player holds a Stolen Action Dart for
        // CREEPER_EXPLOSION. The player is removed inside that check, after every assert in it has
        // passed.
        FwipGameTests.test("dart/animation_theft_dart_steal_creeper", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, true);
            DartTestKit.hit(h, t, c, p, false);
            c.ignite();
            h.succeedWhen(() -> {
                h.assertTrue(c.isAlive(), "the marked creeper exploded");
                StolenActionDartItem.Stolen s = stolenIn(p);
                h.assertTrue(s != null && s.kind() == StolenActionKind.CREEPER_EXPLOSION,
                        "the shooter did not get the stolen explosion");
                h.assertTrue(c.hasEffect(d.robbedHolder()), "the creeper is not robbed");
                h.assertTrue(((HiccupCreeperAccessor) c).fwip$getSwell() < 5 && !c.isIgnited(),
                        "the fuse is still burning");
                DartTestKit.leave(h, p);
            });
        });

        // The enderman's position is noted before the hit. Endermen normally teleport away from
        // projectile hits, so staying within 0.01 blocks shows the teleport was taken at the hit.
        // Afterwards, a direct teleport call 4 blocks east must return false while the enderman is
        // robbed.
        FwipGameTests.test("dart/animation_theft_dart_steal_enderman", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Enderman e = DartTestKit.mob(h, EntityTypes.ENDERMAN, 8, 8, false);
            Vec3 at = e.position();
            DartTestKit.hit(h, t, e, p, false);
            h.assertTrue(e.position().distanceTo(at) < 0.01,
                    "the enderman dodged away: its teleport was not stolen");
            StolenActionDartItem.Stolen s = stolenIn(p);
            h.assertTrue(s != null && s.kind() == StolenActionKind.ENDERMAN_TELEPORT,
                    "no stolen teleport");
            h.assertTrue(e.hasEffect(d.robbedHolder()), "the enderman is not robbed");
            h.assertFalse(e.teleport(e.getX() + 4, e.getY(), e.getZ()),
                    "a robbed enderman teleported");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        // A large fireball owned by the marked ghast is added 2 blocks above it. addFreshEntity
        // returning false shows the spawn was refused. With no shooter given to the hit, the test
        // expects the stolen dart as an item entity within 4 blocks of the ghast instead of in an
        // inventory.
        FwipGameTests.test("dart/animation_theft_dart_steal_ghast", h -> {
            Ghast g = DartTestKit.mob(h, EntityTypes.GHAST, 8, 8, false);
            DartTestKit.hit(h, t, g);
            LargeFireball fb = new LargeFireball(h.getLevel(), g,
                    new Vec3(1, 0, 0), 1);
            fb.setPos(g.getX(), g.getY() + 2.0, g.getZ());
            h.assertFalse(h.getLevel().addFreshEntity(fb), "the marked ghast's fireball left its mouth");
            h.assertTrue(g.hasEffect(d.robbedHolder()), "the ghast is not robbed of its fireball");
            h.assertTrue(!h.getLevel().getEntitiesOfClass(ItemEntity.class,
                            g.getBoundingBox().inflate(4),
                            i -> i.getItem().is(AbsurdSouls.STOLEN_ACTION_DART.get())).isEmpty(),
                    "no Stolen Action Dart dropped");
            h.succeed();
        });

        // Setting the spider to climbing after the hit sets off the steal. Two ticks later the
        // spider must be robbed and no longer climbing.
        FwipGameTests.test("dart/animation_theft_dart_steal_spider", h -> {
            Spider s = DartTestKit.mob(h, EntityTypes.SPIDER, 8, 8, false);
            DartTestKit.hit(h, t, s);
            s.setClimbing(true);
            h.runAfterDelay(2, () -> {
                h.assertTrue(s.hasEffect(d.robbedHolder()), "the spider's climbing was not stolen");
                h.assertFalse(s.isClimbing(), "the robbed spider still climbs");
                h.succeed();
            });
        });

        // A pull ends this dart outright: the effect and the mark must both be gone, unlike the
        // other darts, whose effects are only shortened.
        FwipGameTests.test("dart/animation_theft_dart_pull_cancel", h -> {
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            DartTestKit.hit(h, t, c);
            pull(h, c, t);
            DartTestKit.assertEffect(h, c, eff(t), false);
            h.assertTrue(AnimationTheftDart.markOf(c) == null, "the mark survived the pull");
            h.succeed();
        });

        // -- The borrowed actions, one by one --

        FwipGameTests.test("dart/animation_theft_dart_grant_explosion", h -> {
            // grant hands a mob a stolen action directly, with no dart or theft; the null last
            // argument is passed as it stands. The pig must show a lit fuse at once. After
            // explosionFuse + 3 ticks it must still be alive, while the zombie 2 blocks east has
            // lost health or died.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Zombie near = DartTestKit.mob(h, EntityTypes.ZOMBIE, 10, 8, false);
            float hp = near.getHealth();
            d.grant(h.getLevel(), pig, StolenActionKind.CREEPER_EXPLOSION, null);
            h.assertTrue(DartDataManager.visual(pig, "fwip:stolen_fuse") > 0, "no fuse lit");
            h.runAfterDelay(d.explosionFuse.i() + 3, () -> {
                h.assertTrue(pig.isAlive(), "the thief blew itself up");
                h.assertTrue(near.getHealth() < hp || !near.isAlive(),
                        "the borrowed explosion hurt nothing");
                h.succeed();
            });
        });

        // The stone wall spans x 6..10 and y 1..5 at z 10, two blocks in z from the zombie at 8.
        // The walk target at z 12.5 lies behind it. A MindAi program with priority 999 steers the
        // zombie straight at the target at speed 1.0. With spider climbing, the zombie must end
        // more than 2 blocks above its start, which succeedWhen checks on each poll.
        FwipGameTests.test("dart/animation_theft_dart_grant_climb", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, true);
            for (int y = 1; y <= 5; y++) {     // a wall face toward the target
                for (int x = 6; x <= 10; x++) {
                    h.setBlock(new BlockPos(x, y, 10), Blocks.STONE);
                }
            }
            d.grant(h.getLevel(), z, StolenActionKind.SPIDER_CLIMBING, null);
            double y0 = z.getY();
            MindAi.set(z, "fwip:test_walk", new MindAi.Program() {
                @Override
                public int priority() {
                    return 999;
                }

                @Override
                public MindAi.@Nullable Move move(Mob m) {
                    return MindAi.Move.direct(
                            h.absoluteVec(new Vec3(8.5, 1.0, 12.5)), 1.0);
                }
            });
            h.succeedWhen(() -> h.assertTrue(z.getY() > y0 + 2.0,
                    "the zombie with spider climbing did not climb the wall (y " + (z.getY() - y0) + ")"));
        });

        // The borrowed gallop must set the pig's movement speed to 0.35. After the borrowed effect
        // is removed, the speed must fall back to 0.25, the vanilla pig base, so the bonus is tied
        // to that effect.
        FwipGameTests.test("dart/animation_theft_dart_grant_gallop", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            d.grant(h.getLevel(), pig, StolenActionKind.HORSE_GALLOP, null);
            DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.MOVEMENT_SPEED),
                    0.35, 0.0001, "borrowed gallop speed");
            pig.removeEffect(d.borrowedHolder());
            h.succeedWhen(() -> DartTestKit.assertNear(h,
                    pig.getAttributeValue(Attributes.MOVEMENT_SPEED), 0.25, 0.0001,
                    "gallop speed not taken back"));
        });

        // Flight must turn gravity off at once. At tick 20 the pig must be more than 0.5 above
        // relative y 1, and then the borrowed effect is removed. Three ticks later, at tick 23,
        // gravity must be back.
        FwipGameTests.test("dart/animation_theft_dart_grant_flight", h -> {
            Pig pig = DartTestKit.puller(h, EntityTypes.PIG, 8, 8);
            d.grant(h.getLevel(), pig, StolenActionKind.BAT_FLIGHT, null);
            h.assertTrue(pig.isNoGravity(), "no flight");
            h.runAfterDelay(20, () -> {
                h.assertTrue(pig.getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 0.5,
                        "the pig with bat flight never took off");
                pig.removeEffect(d.borrowedHolder());
            });
            h.runAfterDelay(23, () -> {
                h.assertFalse(pig.isNoGravity(), "gravity not given back");
                h.succeed();
            });
        });

        // Squid swimming on dry land must also turn gravity off and, after 40 ticks, hold the pig
        // more than 0.3 above relative y 1.
        FwipGameTests.test("dart/animation_theft_dart_grant_swim", h -> {
            Pig pig = DartTestKit.puller(h, EntityTypes.PIG, 8, 8);
            d.grant(h.getLevel(), pig, StolenActionKind.SQUID_SWIMMING, null);
            h.runAfterDelay(40, () -> {
                h.assertTrue(pig.isNoGravity()
                                && pig.getY() > h.absoluteVec(new Vec3(0, 1, 0)).y + 0.3,
                        "the pig does not float through the air");
                h.succeed();
            });
        });

        // withConfig sets a 6-block teleport range only for the grant call. The teleport happens
        // inside that call, so the move of more than 0.5 blocks is checked after the old range is
        // already back.
        FwipGameTests.test("dart/animation_theft_dart_grant_teleport", h -> {
            DartTestKit.seed(61);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Vec3 at = pig.position();
            withConfig(d.teleportRange, 6.0, () -> d.grant(h.getLevel(), pig,
                    StolenActionKind.ENDERMAN_TELEPORT, null));
            h.assertTrue(pig.position().distanceTo(at) > 0.5, "the borrowed teleport went nowhere");
            h.succeed();
        });

        // The zombie stands 5 blocks away in z and is set as the pig's target before the grant.
        FwipGameTests.test("dart/animation_theft_dart_grant_ghast", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 13, false);
            pig.setTarget(z);
            d.grant(h.getLevel(), pig, StolenActionKind.GHAST_FIREBALL, null);
            // Either the fireball is still in the air, or it has already hurt the target.
            h.succeedWhen(() -> h.assertTrue(!h.getLevel().getEntitiesOfClass(LargeFireball.class,
                            pig.getBoundingBox().inflate(16.0),
                            f -> f.getOwner() == pig).isEmpty()
                            || z.getHealth() < z.getMaxHealth(),
                    "the pig shot no ghast fireball"));
        });

        // seen[0] keeps the largest number of the pig's small fireballs present within 24 blocks
        // in any one tick; it is a one-slot array because the lambda cannot assign a local. The
        // wait is blazeCharge plus two spacings plus 3 ticks. The test passes at 2 or more because
        // it counts fireballs present at the same time, not a running total.
        FwipGameTests.test("dart/animation_theft_dart_grant_blaze", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            int[] seen = {0};
            d.grant(h.getLevel(), pig, StolenActionKind.BLAZE_FIRE, null);
            h.onEachTick(() -> seen[0] = Math.max(seen[0],
                    h.getLevel().getEntitiesOfClass(SmallFireball.class,
                            pig.getBoundingBox().inflate(24.0),
                            f -> f.getOwner() == pig).size()));
            h.runAfterDelay(d.blazeCharge.i() + d.blazeSpacing.i() * 2 + 3, () -> {
                h.assertTrue(seen[0] >= 2,
                        "the blaze burst fired " + seen[0] + " fireballs (3)");
                h.succeed();
            });
        });

        // The pig at x 4 has the zombie at x 9 as its target. Right after the grant, the ram
        // visual must read 1, and succeedWhen then waits for the zombie to lose health.
        FwipGameTests.test("dart/animation_theft_dart_grant_ram", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, true);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 9, 8, false);
            pig.setTarget(z);
            float hp = z.getHealth();
            d.grant(h.getLevel(), pig, StolenActionKind.GOAT_RAM, null);
            h.assertTrue(DartDataManager.visual(pig, "fwip:stolen_ram") == 1, "no head-down wind-up");
            h.succeedWhen(() -> h.assertTrue(z.getHealth() < hp, "the borrowed ram never hit"));
        });

        // The size-1 slime is 4 blocks from the pig in x, and the zombie is 5 blocks away in z.
        // The test passes once the slime is removed.
        FwipGameTests.test("dart/animation_theft_dart_grant_tongue", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            Slime slime = DartTestKit.mob(h, EntityTypes.SLIME, 8, 8, false);
            slime.setSize(1, true);   // a small one a frog gulps whole
            Zombie far = DartTestKit.mob(h, EntityTypes.ZOMBIE, 4, 13, false);
            d.grant(h.getLevel(), pig, StolenActionKind.FROG_TONGUE, null);
            h.succeedWhen(() -> h.assertTrue(slime.isRemoved(),
                    "the tongue did not eat the small slime"));
        });

        // -- The dart itself -----------------------------------------------

        FwipGameTests.test("dart/animation_theft_dart_stolen_dart_fired", h -> {
            // A HORSE_GALLOP Stolen Action Dart item is wrapped in a DartEntity. The entity is
            // placed 1.5 blocks west of the target, given 1.5 blocks per tick along +x, and handed
            // straight to DartHits.onEntityHit. It must report the Animation Theft type, and the
            // hit must give the target the borrowed action.
            ServerLevel level = h.getLevel();
            Pig shooter = DartTestKit.mob(h, EntityTypes.PIG, 2, 8, false);
            Pig target = DartTestKit.mob(h, EntityTypes.PIG, 10, 8, false);
            ItemStack stack = StolenActionDartItem.of(StolenActionKind.HORSE_GALLOP, Optional.empty());
            DartEntity dart = new DartEntity(level, shooter, stack, null);
            dart.setPos(target.getX() - 1.5, target.getY() + 0.5, target.getZ());
            dart.setDeltaMovement(1.5, 0, 0);
            h.assertTrue(dart.dartType() == DartTypes.ANIMATION_THEFT,
                    "a Stolen Action Dart does not fly as an Animation Theft Dart");
            DartHits.onEntityHit(level, dart,
                    new EntityHitResult(target, target.getBoundingBox().getCenter()));
            h.assertTrue(target.hasEffect(d.borrowedHolder()), "the fired stolen dart gave no action");
            // The fired stolen dart neither sticks nor leaves a theft mark.
            DartTestKit.assertStuck(h, target, 0);
            DartTestKit.assertEffect(h, target, eff(t), false);
            h.succeed();
        });

        FwipGameTests.test("dart/animation_theft_dart_block", sticks(t));
        FwipGameTests.test("dart/animation_theft_dart_barbed", barbed(t));
        FwipGameTests.test("dart/animation_theft_dart_boss_immune", bossImmune(t));
        FwipGameTests.test("dart/animation_theft_dart_player_immune", playerImmune(t));
    }

    // -- Mime Dart -----------------------------------------------------------

    private static void mime() {
        // d is the Mime behaviour. The direct tests call start with a 200-tick duration and then
        // begin with a chosen act, so each act is tested without a dart hit.
        DartType t = DartTypes.MIME;
        MimeDart d = MimeDart.get();

        // A hit must give a 600-tick effect. One tick later an act must be running and the mime
        // visual must read 1.
        FwipGameTests.test("dart/mime_dart", h -> {
            DartTestKit.seed(201);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            h.assertTrue(left(z, t) == 600, "mime lasts 600");
            h.runAfterDelay(1, () -> {
                h.assertTrue(d.acting(z) != null, "no act at the hit");
                h.assertTrue(DartDataManager.visual(z, "fwip:mime") == 1, "no mime look");
                h.succeed();
            });
        });

        // Step i sits i blocks south and i − 1 blocks up from the zombie's block: step 1 is level
        // and one ahead, step 4 is four ahead and three up. Each step must be a mime block with a
        // world-change ledger entry owned by fwip:mime_dart.
        FwipGameTests.test("dart/mime_dart_stairs", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 4, 4, false);
            z.setYRot(0f);   // facing south
            d.start(z, null, 200);
            d.begin(h.getLevel(), z, MimeDart.Act.STAIRS);
            List<BlockPos> steps = d.placedBy(z);
            h.assertTrue(steps.size() == 4, "4 invisible steps, got " + steps.size());
            BlockPos base = z.blockPosition();
            for (int i = 1; i <= 4; i++) {
                BlockPos want = base.relative(Direction.SOUTH, i).above(i - 1);
                h.assertTrue(h.getLevel().getBlockState(want).is(AbsurdSouls.MIME_BLOCK.get()),
                        "step " + i + " missing at " + want);
                WorldChangeLedger.Entry e = WorldChangeLedger.entry(h.getLevel(), want);
                h.assertTrue(e != null && e.owner().equals("fwip:mime_dart"),
                        "step " + i + " is not a ledger change");
            }
            h.succeed();
        });

        // Exactly nine cells must be placed for the 3 x 3 wall.
        FwipGameTests.test("dart/mime_dart_wall", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 4, false);
            z.setYRot(0f);
            d.start(z, null, 200);
            d.begin(h.getLevel(), z, MimeDart.Act.WALL);
            h.assertTrue(d.placedBy(z).size() == 9, "3 x 3 wall, got " + d.placedBy(z).size());
            // A ray shot through the middle of the wall must stop on it.
            BlockPos mid = z.blockPosition().relative(Direction.SOUTH, 1).above(1);
            // The middle cell is one block ahead of the zombie and one up. The collider ray runs
            // from 3 blocks south of it to 3 blocks north, and the first block hit must be that
            // cell.
            Vec3 from = Vec3.atCenterOf(mid).add(0, 0, 3);
            Vec3 to = Vec3.atCenterOf(mid).add(0, 0, -3);
            BlockHitResult r = h.getLevel().clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, z));
            h.assertTrue(r.getType() == HitResult.Type.BLOCK && r.getBlockPos().equals(mid),
                    "the mime wall does not stop a shot");
            h.succeed();
        });

        // The chair is a mime block with the CHAIR shape in the zombie's own block, and the zombie
        // must sit 0.5 above that block's floor.
        FwipGameTests.test("dart/mime_dart_chair", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            z.setYRot(0f);
            d.start(z, null, 200);
            BlockPos at = z.blockPosition();
            d.begin(h.getLevel(), z, MimeDart.Act.CHAIR);
            BlockState s = h.getLevel().getBlockState(at);
            h.assertTrue(s.is(AbsurdSouls.MIME_BLOCK.get())
                            && s.getValue(MimeBlock.SHAPE) == MimeBlock.Shape.CHAIR,
                    "no invisible chair under the mime");
            DartTestKit.assertNear(h, z.getY(), at.getY() + 0.5, 0.01, "sitting height");
            h.succeed();
        });

        // The pig stands 8 blocks away in z. The rope must attach to it as the nearest creature.
        // After actTime + 10 ticks the pig must be 2 to 4 blocks closer, about 3.
        FwipGameTests.test("dart/mime_dart_rope", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 3, false);
            Pig pig = DartTestKit.puller(h, EntityTypes.PIG, 8, 11);
            d.start(z, null, 200);
            double d0 = pig.distanceTo(z);
            d.begin(h.getLevel(), z, MimeDart.Act.ROPE);
            h.assertTrue(d.ropeTarget(z) == pig, "the rope is not on the nearest creature");
            h.runAfterDelay(d.actTime.i() + 10, () -> {
                double pulled = d0 - pig.distanceTo(z);
                h.assertTrue(pulled > 2.0 && pulled < 4.0,
                        "the invisible rope pulled " + pulled + " blocks (3)");
                h.succeed();
            });
        });

        // The ledger expiry is an absolute game time, since it must equal the current time plus
        // blockLife. Setting every cell's expiry to game time 1 puts it before the current time,
        // so the ledger's own expiry clears the blocks; succeedWhen waits until all of them are
        // air.
        FwipGameTests.test("dart/mime_dart_vanish", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 4, false);
            z.setYRot(0f);
            d.start(z, null, 200);
            d.begin(h.getLevel(), z, MimeDart.Act.WALL);
            List<BlockPos> wall = d.placedBy(z);
            WorldChangeLedger.Entry e = WorldChangeLedger.entry(h.getLevel(), wall.get(0));
            h.assertTrue(e != null && e.expiry() - h.getLevel().getGameTime() == d.blockLife.i(),
                    "mime blocks do not last 1200");
            for (BlockPos p : wall) {
                WorldChangeLedger.setExpiry(h.getLevel(), p, 1);
            }
            h.succeedWhen(() -> {
                for (BlockPos p : wall) {
                    h.assertTrue(h.getLevel().getBlockState(p).isAir(), "a mime block did not vanish");
                }
            });
        });

        // A real player breaks the first wall cell through its game mode. The cell must be air and
        // out of the ledger at once. Two ticks later a Mime Block item must be on the ground
        // within 3 blocks or in the inventory. The player then places such an item on relative (3,
        // 0, 3). That block must have no ledger entry, so it has no expiry.
        FwipGameTests.test("dart/mime_dart_collect", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 4, false);
            z.setYRot(0f);
            d.start(z, null, 200);
            d.begin(h.getLevel(), z, MimeDart.Act.WALL);
            BlockPos cell = d.placedBy(z).get(0);
            p.gameMode.destroyBlock(cell);
            h.assertTrue(h.getLevel().getBlockState(cell).isAir(), "the mime block was not broken");
            h.assertFalse(WorldChangeLedger.isRecorded(h.getLevel(), cell),
                    "a collected mime block stayed in the ledger");
            h.runAfterDelay(2, () -> {
                boolean dropped = !h.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(cell).inflate(3),
                        i -> i.getItem().is(AbsurdSouls.MIME_BLOCK_ITEM.get())).isEmpty();
                boolean held = p.getInventory().contains(new ItemStack(AbsurdSouls.MIME_BLOCK_ITEM.get()));
                h.assertTrue(dropped || held, "breaking a mime block gave no Mime Block item");
                // And the item is real: it places without vanishing.
                BlockPos floor = h.absolutePos(new BlockPos(3, 0, 3));
                ItemStack st = new ItemStack(AbsurdSouls.MIME_BLOCK_ITEM.get());
                p.setItemInHand(InteractionHand.MAIN_HAND, st);
                p.gameMode.useItemOn(p, h.getLevel(), st, InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0),
                                Direction.UP, floor, false));
                h.assertTrue(h.getLevel().getBlockState(floor.above()).is(AbsurdSouls.MIME_BLOCK.get()),
                        "a Mime Block item could not be placed");
                h.assertFalse(WorldChangeLedger.isRecorded(h.getLevel(), floor.above()),
                        "a placed Mime Block would vanish");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });

        // With the 600-tick mime effect, the pull must leave 1..211 ticks (round(210) + 1).
        FwipGameTests.test("dart/mime_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            int before = left(z, t);
            pull(h, z, t);
            assertReduced(h, z, t, before);
            h.succeed();
        });

        FwipGameTests.test("dart/mime_dart_block", sticks(t));
        FwipGameTests.test("dart/mime_dart_barbed", barbed(t));
        FwipGameTests.test("dart/mime_dart_boss_immune", bossImmune(t));
        FwipGameTests.test("dart/mime_dart_player_immune", playerImmune(t));
    }

    // -- Evolution Argument Dart --------------------------------------------

    private static void evolution() {
        // d supplies the landAir, waterTicks and suffocateInterval config values the gills test
        // uses.
        DartType t = DartTypes.EVOLUTION_ARGUMENT;
        EvolutionArgumentDart d = EvolutionArgumentDart.get();

        // A hit must start a 1200-tick effect with a fresh state that holds no adaptations yet.
        FwipGameTests.test("dart/evolution_argument_dart", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            h.assertTrue(left(z, t) == 1200, "evolving for 1200");
            h.assertTrue(EvolutionArgumentDart.state(z) != null
                    && EvolutionArgumentDart.state(z).adaptations == 0, "no fresh evolution state");
            h.succeed();
        });

        // Three 1-damage arrow hits come from a fake player. damageCooldownTime is cleared before
        // each, so invulnerability frames cannot swallow the second and third. The hits must grow
        // plates: armour exactly 4 above its value right after the dart hit, and bit 1 set in the
        // evolution visual mask.
        FwipGameTests.test("dart/evolution_argument_dart_plates", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            double armor = z.getAttributeValue(Attributes.ARMOR);
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            for (int i = 0; i < 3; i++) {
                z.damageCooldownTime = 0;
                Arrow arrow = new Arrow(h.getLevel(), p, new ItemStack(Items.ARROW), null);
                z.hurtServer(h.getLevel(),
                        h.getLevel().damageSources().arrow(arrow, p), 1f);
            }
            h.assertTrue(EvolutionArgumentDart.Adaptation.PLATES.in(
                            EvolutionArgumentDart.state(z).adaptations),
                    "3 projectile hits grew no plates");
            DartTestKit.assertNear(h, z.getAttributeValue(Attributes.ARMOR), armor + 4.0, 0.0001,
                    "plates +4 armour");
            h.assertTrue((DartDataManager.visual(z, "fwip:evolution") & 1) != 0,
                    "no plates layer for the client");
            h.succeed();
        });

        // One on-fire hit must grow scales. A 4-damage in-fire hit must then leave health exactly
        // unchanged. The cooldown is cleared before it, so the block comes from the scales, not
        // from invulnerability frames.
        FwipGameTests.test("dart/evolution_argument_dart_scales", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            z.damageCooldownTime = 0;
            z.hurtServer(h.getLevel(), h.getLevel().damageSources().onFire(), 1f);
            h.assertTrue(EvolutionArgumentDart.Adaptation.SCALES.in(
                            EvolutionArgumentDart.state(z).adaptations),
                    "fire grew no scales");
            float hp = z.getHealth();
            z.damageCooldownTime = 0;
            z.hurtServer(h.getLevel(), h.getLevel().damageSources().inFire(), 4f);
            h.assertTrue(z.getHealth() == hp, "scales are not fire immune");
            h.succeed();
        });

        // The zombie is hit first so it is already evolving when the player builds. The placed
        // cobblestone ends at relative y 4, above the zombie. The build must succeed before the
        // wings check means anything, and wings must come with gravity turned off.
        FwipGameTests.test("dart/evolution_argument_dart_wings", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 3, 3);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            // The test player really builds: it places a block on top of a stone one.
            BlockPos below = h.absolutePos(new BlockPos(3, 3, 3));
            h.getLevel().setBlockAndUpdate(below, Blocks.STONE.defaultBlockState());
            ItemStack st = new ItemStack(Items.COBBLESTONE);
            p.setItemInHand(InteractionHand.MAIN_HAND, st);
            p.gameMode.useItemOn(p, h.getLevel(), st, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(below).add(0, 0.5, 0),
                            Direction.UP, below, false));
            h.assertTrue(h.getLevel().getBlockState(below.above()).is(Blocks.COBBLESTONE),
                    "the test player could not build");
            h.assertTrue(EvolutionArgumentDart.Adaptation.WINGS.in(
                            EvolutionArgumentDart.state(z).adaptations),
                    "building above it grew no wings");
            h.assertTrue(z.isNoGravity(), "wings but no flight");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        // Each tick, xo and zo take the current position before the move, so the player reads as
        // moving 0.1 blocks per tick toward the zombie along z. Once it is within 2 blocks, it
        // snaps back to relative z 1 and starts again, which keeps the chase going. Legs must
        // raise speed to exactly 1.3 times the value read right after the hit.
        FwipGameTests.test("dart/evolution_argument_dart_legs", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 8, 1);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 14, false);
            DartTestKit.hit(h, t, z);
            double speed = z.getAttributeValue(Attributes.MOVEMENT_SPEED);
            h.onEachTick(() -> {
                // The player closes in on the zombie, moving every tick.
                p.xo = p.getX();
                p.zo = p.getZ();
                if (p.getZ() < z.getZ() - 2) {
                    p.setPos(p.getX(), p.getY(), p.getZ() + 0.1);
                } else {
                    p.setPos(p.getX(), p.getY(), h.absoluteVec(new Vec3(8, 1, 1)).z);
                }
            });
            h.succeedWhen(() -> {
                h.assertTrue(EvolutionArgumentDart.Adaptation.LEGS.in(
                                EvolutionArgumentDart.state(z).adaptations),
                        "being chased grew no legs");
                DartTestKit.assertNear(h, z.getAttributeValue(Attributes.MOVEMENT_SPEED),
                        speed * 1.3, 0.0001, "long legs x1.3 speed");
                DartTestKit.leave(h, p);
            });
        });

        // The zombie's own cell and the one above are filled with water before the hit, so it
        // starts the effect submerged.
        FwipGameTests.test("dart/evolution_argument_dart_gills", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            BlockPos at = z.blockPosition();
            h.getLevel().setBlockAndUpdate(at, Blocks.WATER.defaultBlockState());
            h.getLevel().setBlockAndUpdate(at.above(), Blocks.WATER.defaultBlockState());
            DartTestKit.hit(h, t, z);
            // With only 2 ticks of air on land, the gills start suffocating almost at once
            // instead of after the normal air supply. Set before the water run, as the gills fill
            // the mob's land air to landAir while it is in water.
            d.landAir.setTyped(2);
            // hp is a one-slot array so the first delayed step can record the health and the
            // second step can compare against it.
            float[] hp = {0.0f};
            // dry is the tick when the water run is over: the water time plus 3 ticks of slack.
            int dry = d.waterTicks.i() + 3;
            h.runAfterDelay(dry, () -> {
                // The mob left the water with 2 ticks of air, which the reset does not refill; reset
                // before the assertion, so a failure does not leave the 2-tick air supply in the
                // shared config.
                d.landAir.setTyped(300);
                h.assertTrue(EvolutionArgumentDart.Adaptation.GILLS.in(
                                EvolutionArgumentDart.state(z).adaptations),
                        "100 ticks in water grew no gills");
                // Clearing both water blocks leaves the mob on land with only its 2-tick air
                // supply, and the health noted right after is the baseline for the suffocation
                // check.
                h.getLevel().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
                h.getLevel().setBlockAndUpdate(at.above(), Blocks.AIR.defaultBlockState());
                hp[0] = z.getHealth();
            });
            // The wait is the water time, plus two suffocation intervals, plus 4 ticks of slack.
            h.runAfterDelay(dry + d.suffocateInterval.i() * 2 + 4, () -> {
                h.assertTrue(z.getHealth() < hp[0],
                        "gills out of water did not suffocate it");
                h.succeed();
            });
        });

        // Six triggers against a cap of five must leave five adaptations, and one more trigger
        // must return false. Base movement speed is read before the effect is removed. succeedWhen
        // then waits until speed and armour match their base values, gravity is back on and the
        // visual mask is 0, so ending the effect removes every adaptation.
        FwipGameTests.test("dart/evolution_argument_dart_max_and_end", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            for (int i = 0; i < 6; i++) {
                b(t).trigger(z);
            }
            h.assertTrue(EvolutionArgumentDart.state(z).count() == 5,
                    "max 5 adaptations, got " + EvolutionArgumentDart.state(z).count());
            h.assertFalse(b(t).trigger(z), "a 6th adaptation grew");
            double base = z.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
            z.removeEffect(eff(t));
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, z.getAttributeValue(Attributes.MOVEMENT_SPEED),
                        base, 0.0001, "legs not gone");
                DartTestKit.assertNear(h, z.getAttributeValue(Attributes.ARMOR),
                        z.getAttributeBaseValue(Attributes.ARMOR), 0.0001, "plates not gone");
                h.assertFalse(z.isNoGravity(), "wings not gone");
                h.assertTrue(DartDataManager.visual(z, "fwip:evolution") == 0, "layers still shown");
            });
        });

        // With the 1200-tick effect, the pull must leave 1..421 ticks.
        FwipGameTests.test("dart/evolution_argument_dart_pull_reduce", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            int before = left(z, t);
            pull(h, z, t);
            assertReduced(h, z, t, before);
            h.succeed();
        });

        FwipGameTests.test("dart/evolution_argument_dart_block", sticks(t));
        FwipGameTests.test("dart/evolution_argument_dart_barbed", barbed(t));
        FwipGameTests.test("dart/evolution_argument_dart_boss_immune", bossImmune(t));
        FwipGameTests.test("dart/evolution_argument_dart_player_immune", playerImmune(t));
    }

    // -- Second Phase Dart ---------------------------------------------------

    private static void secondPhase() {
        // d supplies transformTicks and arenaRadius for the checks below.
        DartType t = DartTypes.SECOND_PHASE;
        SecondPhaseDart d = SecondPhaseDart.get();

        // The chicken is at 0.6 health, so the test expects the hit to be a killing blow. Instead
        // of dying, the chicken must enter TRANSFORMING and stay alive. It must get a translatable
        // name with the fwip.boss_name.pattern key, an arena entity within 20 blocks, and 3
        // abilities as a harmless mob. After transformTicks + 2 ticks it must be a BOSS at scale 3
        // with full health of 80, which is 20 times the vanilla chicken's 4.
        FwipGameTests.test("dart/second_phase_dart", h -> {
            DartTestKit.seed(301);
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            c.setHealth(0.6f);
            DartTestKit.hit(h, t, c, null, false);
            SecondPhaseDart.PhaseState s = SecondPhaseDart.state(c);
            h.assertTrue(s != null && s.stage == SecondPhaseDart.Stage.TRANSFORMING,
                    "the chicken did not refuse to die");
            h.assertTrue(c.isAlive(), "the chicken died");
            h.assertTrue(c.getCustomName() != null
                            && c.getCustomName().getContents() instanceof TranslatableContents tc
                            && tc.getKey().equals("fwip.boss_name.pattern"),
                    "no generated boss name");
            h.assertTrue(!h.getLevel().getEntitiesOfClass(SecondPhaseArena.class,
                    c.getBoundingBox().inflate(20)).isEmpty(), "no arena ring");
            h.assertTrue(s.abilities.size() == 3,
                    "a harmless chicken gets 3 abilities, got " + s.abilities);
            h.runAfterDelay(d.transformTicks.i() + 2, () -> {
                h.assertTrue(s.stage == SecondPhaseDart.Stage.BOSS, "still transforming after 60 ticks");
                DartTestKit.assertNear(h, c.getAttributeValue(Attributes.SCALE), 3.0, 0.001,
                        "a chicken grows x3");
                DartTestKit.assertNear(h, c.getMaxHealth(), 80.0, 0.001, "a chicken gets x20 health");
                DartTestKit.assertNear(h, c.getHealth(), 80.0, 0.001, "not back at full health");
                h.succeed();
            });
        });

        // The zombie at 3 health gets 1 ability as a normal hostile. Calling trigger lets the boss
        // numbers be checked after only 3 ticks instead of transformTicks + 2. The numbers are
        // scale 1.5 and 80 max health, 4 times the vanilla zombie's 20.
        FwipGameTests.test("dart/second_phase_dart_hostile", h -> {
            DartTestKit.seed(302);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            z.setHealth(3.0f);
            DartTestKit.hit(h, t, z);
            SecondPhaseDart.PhaseState s = SecondPhaseDart.state(z);
            h.assertTrue(s != null && s.abilities.size() == 1, "a normal hostile gets 1 ability");
            b(t).trigger(z);
            h.runAfterDelay(3, () -> {
                DartTestKit.assertNear(h, z.getAttributeValue(Attributes.SCALE), 1.5, 0.001,
                        "a hostile grows x1.5");
                DartTestKit.assertNear(h, z.getMaxHealth(), 80.0, 0.001, "a zombie gets x4 health");
                h.succeed();
            });
        });

        // At full health the hit must change nothing: no phase state and no effect.
        FwipGameTests.test("dart/second_phase_dart_not_yet", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            DartTestKit.hit(h, t, z);
            h.assertTrue(SecondPhaseDart.state(z) == null, "a healthy mob went into phase two");
            DartTestKit.assertEffect(h, z, eff(t), false);
            h.succeed();
        });

        // At 0.5 health, the chicken must come out of the hit alive and in phase two.
        FwipGameTests.test("dart/second_phase_dart_refuses_to_die", h -> {
            DartTestKit.seed(303);
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            c.setHealth(0.5f);
            DartTestKit.hit(h, t, c);
            h.assertTrue(c.isAlive() && SecondPhaseDart.isPhaseTwo(c),
                    "the killing blow was not refused");
            h.succeed();
        });

        // Without trigger, the chicken is still transforming. A 50-damage generic hit with the
        // cooldown cleared must either be refused or leave health unchanged, and the chicken must
        // stay alive.
        FwipGameTests.test("dart/second_phase_dart_transform_untouchable", h -> {
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            c.setHealth(0.5f);
            DartTestKit.hit(h, t, c);
            float hp = c.getHealth();
            c.damageCooldownTime = 0;
            h.assertFalse(c.hurtServer(h.getLevel(),
                            h.getLevel().damageSources().generic(), 50f) && c.getHealth() < hp,
                    "hurt while transforming");
            h.assertTrue(c.isAlive(), "killed while transforming");
            h.succeed();
        });

        // After trigger, a 10000-damage player attack at tick 4 kills the boss, and at tick 6 the
        // drops within 8 blocks are counted. Emeralds are summed across stacks, so split stacks
        // must still total 5 to 10. trophy stays EMPTY when none dropped, and its data lookup then
        // gives null, which fails the check.
        FwipGameTests.test("dart/second_phase_dart_loot", h -> {
            DartTestKit.seed(304);
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            c.setHealth(0.5f);
            DartTestKit.hit(h, t, c);
            b(t).trigger(c);
            h.runAfterDelay(4, () -> {
                Player p = DartTestKit.player(h, GameType.SURVIVAL);
                c.damageCooldownTime = 0;
                c.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(p), 10000f);
            });
            h.runAfterDelay(6, () -> {
                List<ItemEntity> items = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(c.position(), c.position()).inflate(8));
                int emeralds = 0;
                ItemStack trophy = ItemStack.EMPTY;
                for (ItemEntity i : items) {
                    if (i.getItem().is(Items.EMERALD)) {
                        emeralds += i.getItem().getCount();
                    }
                    if (i.getItem().is(BossKit.TROPHY_ITEM.get())) {
                        trophy = i.getItem();
                    }
                }
                h.assertTrue(!c.isAlive(), "the boss did not die");
                h.assertTrue(emeralds >= 5 && emeralds <= 10,
                        "5 to 10 emeralds, got " + emeralds);
                TrophyData td = trophy.get(BossKit.TROPHY_DATA.get());
                h.assertTrue(td != null && td.mob().type() == EntityTypes.CHICKEN,
                        "no Trophy of the chicken");
                h.succeed();
            });
        });

        // The pig at 1 health becomes a boss inside an arena whose radius is set to 3 before the
        // hit.
        FwipGameTests.test("dart/second_phase_dart_arena_keeps_boss", h -> {
            DartTestKit.seed(305);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, true);
            pig.setHealth(1.0f);
            double radiusWas = d.arenaRadius.get();
            d.arenaRadius.setTyped(3.0);
            DartTestKit.hit(h, t, pig);
            b(t).trigger(pig);
            // Shove the boss hard outward; the ring must still hold it.
            h.runAfterDelay(3, () -> pig.setDeltaMovement(1.2, 0, 0));
            h.onEachTick(() -> {
                SecondPhaseDart.PhaseState s = SecondPhaseDart.state(pig);
                // The distance is checked only once the state has an arena. It is horizontal only,
                // from x and z, so bouncing or falling does not count.
                if (s != null && s.arena != null) {
                    double off = Math.sqrt(Math.pow(pig.getX() - s.arena.x, 2)
                            + Math.pow(pig.getZ() - s.arena.z, 2));
                    // The ring radius is set to 3, and the boss only fails once it is 4.5 or more
                    // blocks from the arena centre, leaving 1.5 blocks of slack. The radius is a
                    // shared config value, so it is put back to its earlier value on this failing
                    // path as well as on the success path below. withConfig cannot be used, because
                    // the check runs on later ticks.
                    if (off >= 4.5) {
                        d.arenaRadius.setTyped(radiusWas);
                        h.fail("the boss left its arena ring (" + off + " blocks out)");
                    }
                }
            });
            // Reaching tick 40 without the boss leaving its ring passes, and the radius goes back
            // first.
            h.runAfterDelay(40, () -> {
                d.arenaRadius.setTyped(radiusWas);
                h.succeed();
            });
        });

        // Generates a name directly with the game's random source. It must be a translatable with
        // two arguments, and the second argument is itself a translatable whose key starts with
        // fwip.boss_name.species. The chain of casts repeats the shape that twoWords has already
        // confirmed, so it runs only after that check.
        FwipGameTests.test("dart/second_phase_dart_names", h -> {
            DartTestKit.seed(306);
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            Component name = BossNames.generate(h.getLevel().getServer(),
                    BossNames.SECOND_PHASE, c, FwipRandom.get(h.getLevel()));
            boolean twoWords = name != null
                    && name.getContents() instanceof TranslatableContents tc
                    && tc.getArgs().length == 2;
            h.assertTrue(twoWords, "no two-word name");
            String second = ((TranslatableContents) ((Component) ((TranslatableContents) name.getContents())
                    .getArgs()[1]).getContents()).getKey();
            h.assertTrue(second.startsWith("fwip.boss_name.species."),
                    "species word not from the list: " + second);
            h.succeed();
        });

        // The zombie at 2.5 health enters phase two. The dart's pull rule must be NONE, and
        // pulling the dart must leave phase two in place.
        FwipGameTests.test("dart/second_phase_dart_pull_none", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            z.setHealth(2.5f);
            DartTestKit.hit(h, t, z);
            h.assertTrue(DartTypes.SECOND_PHASE.pullRule() == PullRule.NONE,
                    "pull rule is not None");
            pull(h, z, t);
            h.assertTrue(SecondPhaseDart.isPhaseTwo(z), "a pull undid phase two");
            h.succeed();
        });

        FwipGameTests.test("dart/second_phase_dart_block", sticks(t));
        FwipGameTests.test("dart/second_phase_dart_barbed", barbed(t));
        FwipGameTests.test("dart/second_phase_dart_boss_immune", bossImmune(t));
        FwipGameTests.test("dart/second_phase_dart_player_immune", playerImmune(t));
    }

    // -- The boss kit --------------------------------------------------------

    private static Pig boss(GameTestHelper h, int x, int z) {
        // Makes a boss pig. At 1 health the Second Phase hit takes it into phase two, and trigger
        // then brings it to the boss stage without the full transform wait, as the hostile test
        // shows after 3 ticks.
        Pig pig = DartTestKit.mob(h, EntityTypes.PIG, x, z, true);
        pig.setHealth(1.0f);
        DartTestKit.hit(h, DartTypes.SECOND_PHASE, pig);
        DartBehaviors.get(DartTypes.SECOND_PHASE).trigger(pig);
        return pig;
    }

    private static void bossKit() {
        // BossAbilityPool.open maps each ability a mob may use to an integer. The chicken's map
        // must hold the three universal abilities and EXPLOSIVE_EGGS, and the zombie's must not
        // hold EXPLOSIVE_EGGS.
        FwipGameTests.test("boss/ability_pool", h -> {
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            Map<BossAbility, Integer> open = BossAbilityPool.open(h.getLevel().getServer(), c);
            h.assertTrue(open.containsKey(BossAbility.CHARGE)
                            && open.containsKey(BossAbility.SUMMON)
                            && open.containsKey(BossAbility.GROUND_SLAM),
                    "the universal abilities are not open to everyone: " + open.keySet());
            h.assertTrue(open.containsKey(BossAbility.EXPLOSIVE_EGGS),
                    "a chicken can't lob explosive eggs");
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 3, 3, false);
            h.assertFalse(BossAbilityPool.open(h.getLevel().getServer(), z)
                    .containsKey(BossAbility.EXPLOSIVE_EGGS), "a zombie lays eggs");
            h.succeed();
        });

        // MiniBoss.force starts a chosen ability against the given target. Here the zombie 8
        // blocks east must lose health to the charge.
        FwipGameTests.test("boss/charge", h -> {
            Pig pig = boss(h, 3, 8);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 11, 8, false);
            float hp = z.getHealth();
            MiniBoss.force(h.getLevel(), pig, BossAbility.CHARGE, z);
            h.succeedWhen(() -> h.assertTrue(z.getHealth() < hp, "the charge never hit"));
        });

        // SUMMON with no target must yield exactly 3 minions of the boss's own type. The boss is
        // then killed with 10000 generic damage after clearing its cooldown. Three ticks later
        // every minion in that list must be removed.
        FwipGameTests.test("boss/summon", h -> {
            Pig pig = boss(h, 8, 8);
            MiniBoss.force(h.getLevel(), pig, BossAbility.SUMMON, null);
            List<Mob> m = BossAbilities.minions(h.getLevel(), pig);
            h.assertTrue(m.size() == 3 && m.stream().allMatch(x -> x.getType() == EntityTypes.PIG),
                    "3 of its kind, got " + m.size());
            pig.damageCooldownTime = 0;
            pig.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 10000f);
            h.runAfterDelay(3, () -> {
                h.assertTrue(!pig.isAlive(), "the boss did not die");
                h.assertTrue(m.stream().allMatch(x -> x.isRemoved()),
                        "summons outlived their boss");
                h.succeed();
            });
        });

        // The zombie 2 blocks east must take damage from the slam's shockwave.
        FwipGameTests.test("boss/ground_slam", h -> {
            Pig pig = boss(h, 8, 8);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 10, 8, false);
            float hp = z.getHealth();
            MiniBoss.force(h.getLevel(), pig, BossAbility.GROUND_SLAM, z);
            h.succeedWhen(() -> h.assertTrue(z.getHealth() < hp, "the slam's shockwave hurt nothing"));
        });

        // eggs[0] keeps the largest number of egg entities seen within 20 blocks in any one tick.
        // Success needs at least one egg seen and the zombie below its max health.
        FwipGameTests.test("boss/explosive_eggs", h -> {
            Pig pig = boss(h, 4, 8);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 11, 8, false);
            int[] eggs = {0};
            MiniBoss.force(h.getLevel(), pig, BossAbility.EXPLOSIVE_EGGS, z);
            h.onEachTick(() -> eggs[0] = Math.max(eggs[0], h.getLevel().getEntitiesOfClass(
                    ExplosiveEggEntity.class,
                    pig.getBoundingBox().inflate(20)).size()));
            h.succeedWhen(() -> h.assertTrue(eggs[0] >= 1 && z.getHealth() < z.getMaxHealth(),
                    "no explosive egg burst on the target"));
        });

        // The sand floor covers x and z 1..14 at y 0 in place of the structure floor. canUse must
        // approve BURROW there before force is called.
        FwipGameTests.test("boss/burrow", h -> {
            for (int x = 1; x < 15; x++) {   // a sand floor
                for (int zz = 1; zz < 15; zz++) {
                    h.setBlock(new BlockPos(x, 0, zz), Blocks.SAND);
                }
            }
            Pig pig = boss(h, 3, 8);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 11, 8, false);
            float hp = z.getHealth();
            h.assertTrue(BossAbilities.canUse(BossAbility.BURROW, h.getLevel(), pig, z),
                    "can't burrow on sand");
            MiniBoss.force(h.getLevel(), pig, BossAbility.BURROW, z);
            // under[0] latches true on the first tick the pig is both burrowed and invisible,
            // since |= never clears it. The final check then needs the pig surfaced and visible
            // again, and the long message dumps positions, health, hurtTime, the floor block and
            // scale to help trace a failure.
            boolean[] under = {false};
            h.onEachTick(() -> under[0] |= BossAbilities.isBurrowed(pig) && pig.isInvisible());
            h.succeedWhen(() -> {
                h.assertTrue(under[0], "never went underground");
                h.assertTrue(!BossAbilities.isBurrowed(pig) && !pig.isInvisible(),
                        "never came back up");
                // It must surface on top of the floor, not inside it.
                h.assertTrue(h.relativeVec(pig.position()).y > 0.5,
                        "it came up under the floor, at " + h.relativeVec(pig.position()));
                // Bursting up under the target hurts it.
                h.assertTrue(z.getHealth() < hp,
                        "it burst up under nothing (boss at " + h.relativeVec(pig.position())
                                + ", zombie at " + h.relativeVec(z.position())
                                + " alive " + z.isAlive()
                                + ", hp " + z.getHealth() + "/" + hp
                                + ", hurtTime " + z.hurtTime
                                + ", floor under zombie "
                                + h.getBlockState(new BlockPos(11, 0, 8)).getBlock()
                                + ", boss scale " + pig.getScale() + ")");
            });
        });

        // The sandstorm must give the zombie 3 blocks away both blindness and slowness.
        FwipGameTests.test("boss/sandstorm", h -> {
            Pig pig = boss(h, 8, 8);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 11, 8, false);
            MiniBoss.force(h.getLevel(), pig, BossAbility.SANDSTORM, z);
            h.succeedWhen(() -> h.assertTrue(
                    z.hasEffect(MobEffects.BLINDNESS) && z.hasEffect(MobEffects.SLOWNESS),
                    "the sandstorm blinds and slows nothing"));
        });

        // The zombie 6 blocks east must lose health and rise more than 0.5 above its start.
        FwipGameTests.test("boss/water_geyser", h -> {
            Pig pig = boss(h, 4, 8);
            Zombie z = DartTestKit.puller(h, EntityTypes.ZOMBIE, 10, 8);
            double y0 = z.getY();
            float hp = z.getHealth();
            MiniBoss.force(h.getLevel(), pig, BossAbility.WATER_GEYSER, z);
            h.succeedWhen(() -> h.assertTrue(z.getHealth() < hp && z.getY() > y0 + 0.5,
                    "the geyser threw nothing up"));
        });

        // Each tick the pig's horizontal velocity is forced to 0.2 along +x with its vertical
        // speed kept, so it runs along row z 8 toward the zombie. The scan checks y 1 at x 2..13
        // in that row and stops at the first fire block.
        FwipGameTests.test("boss/fire_trail", h -> {
            Pig pig = boss(h, 3, 8);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 13, 8, false);
            MiniBoss.force(h.getLevel(), pig, BossAbility.FIRE_TRAIL, z);
            h.onEachTick(() -> pig.setDeltaMovement(0.2, pig.getDeltaMovement().y, 0));
            h.succeedWhen(() -> {
                boolean fire = false;
                for (int x = 2; x < 14 && !fire; x++) {
                    fire = h.getLevel().getBlockState(h.absolutePos(new BlockPos(x, 1, 8)))
                            .is(Blocks.FIRE);
                }
                h.assertTrue(fire, "no fire left behind");
            });
        });

        // The trophy stack is given data with the name "The Test Hen" and the live chicken, and
        // the player places it on relative (5, 0, 5). The block entity above must keep data of
        // chicken type. After the block is broken, within 2 ticks any trophy carrying data must be
        // on the ground within 3 blocks or in the inventory.
        FwipGameTests.test("boss/trophy_block", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 12, 12, false);
            ItemStack st = new ItemStack(BossKit.TROPHY_ITEM.get());
            st.set(BossKit.TROPHY_DATA.get(), TrophyData.of(Component.literal("The Test Hen"), c));
            BlockPos floor = h.absolutePos(new BlockPos(5, 0, 5));
            p.setItemInHand(InteractionHand.MAIN_HAND, st);
            p.gameMode.useItemOn(p, h.getLevel(), st, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0),
                            Direction.UP, floor, false));
            BlockPos at = floor.above();
            BlockEntity be = h.getLevel().getBlockEntity(at);
            h.assertTrue(be instanceof TrophyBlockEntity tb
                            && tb.data() != null && tb.data().mob().type() == EntityTypes.CHICKEN,
                    "the placed Trophy lost its statue");
            p.gameMode.destroyBlock(at);
            h.runAfterDelay(2, () -> {
                List<ItemEntity> drops = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(at).inflate(3),
                        i -> i.getItem().is(BossKit.TROPHY_ITEM.get()));
                boolean kept = drops.stream().anyMatch(i -> i.getItem().get(BossKit.TROPHY_DATA.get()) != null)
                        || p.getInventory().getNonEquipmentItems().stream()
                        .anyMatch(s -> s.get(BossKit.TROPHY_DATA.get()) != null);
                h.assertTrue(kept, "breaking the Trophy lost its name plate and statue");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });

        // The Mime Block and the Trophy show in the creative tab only while their darts are on.
        FwipGameTests.test("dart/absurd_souls_creative_extras", h -> {
            // For on = true and then false, both switches are set, the tab is rebuilt, and item
            // presence is compared with isEnabled rather than with the value just set. The trophy
            // is also expected whenever Boss Audition is enabled, which this test leaves as it is.
            // Mismatches are collected in bad so one run reports all of them. finally restores
            // both switches and rebuilds the tab even when an exception escapes.
            ServerLevel level = h.getLevel();
            CreativeModeTab tab = FwipTabs.MAIN.get();
            CreativeModeTab.ItemDisplayParameters params = new CreativeModeTab.ItemDisplayParameters(
                    level.enabledFeatures(), true, level.registryAccess());
            DartBehavior mime = DartBehaviors.get(DartTypes.MIME);
            DartBehavior phase = DartBehaviors.get(DartTypes.SECOND_PHASE);
            boolean mimeWas = mime.enabled.on();
            boolean phaseWas = phase.enabled.on();
            List<String> bad = new ArrayList<>();
            try {
                for (boolean on : new boolean[] {true, false}) {
                    mime.enabled.setTyped(on);
                    phase.enabled.setTyped(on);
                    tab.buildContents(params);

                    boolean m = DartBehaviors.isEnabled(DartTypes.MIME);
                    boolean s = DartBehaviors.isEnabled(DartTypes.SECOND_PHASE);
                    if (tab.contains(new ItemStack(AbsurdSouls.MIME_BLOCK_ITEM.get())) != m) {
                        bad.add("mime block with the Mime Dart " + (m ? "on" : "off"));
                    }
                    boolean trophy = s || DartBehaviors.isEnabled(DartTypes.BOSS_AUDITION);
                    if (tab.contains(new ItemStack(BossKit.TROPHY_ITEM.get())) != trophy) {
                        bad.add("trophy with the Second Phase Dart " + (s ? "on" : "off"));
                    }
                }
            } finally {
                mime.enabled.setTyped(mimeWas);
                phase.enabled.setTyped(phaseWas);
                tab.buildContents(params);   // put the tab back as it was
            }
            h.assertTrue(bad.isEmpty(),
                    "creative tab extras (F3.1): " + bad);
            h.succeed();
        });
    }

    private static ItemStack dart(DartType t) {
        return new ItemStack(FwipItems.dart(t));
    }
}
