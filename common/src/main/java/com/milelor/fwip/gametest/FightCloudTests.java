/*
 * Registers game tests for the fight-cloud dart behaviour, grouped into trigger rules, the fight,
 * poking from outside, players inside, endings and odd cases. Most tests build a brawl directly
 * through the test-access hooks in make, freeze its wandering and stretch its hit interval, then
 * land swings by hand with swingNow so damage is exact. The other tests fire a real dart hit and
 * watch the cloud that forms. Each test seeds randomness, spawns mobs at local coordinates and
 * checks results through delayed callbacks, per-tick polling or succeedWhen. Small one-element
 * arrays carry state between these callbacks.
 */
package com.milelor.fwip.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloud;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudDart;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudTestAccess;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.LimpBody;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.PoppedOut;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownLingeringPotion;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the Fight Cloud Dart: forming the brawl and who can be caught, the fight itself,
 * poking the cloud from outside, players inside it, and how the brawl ends.
 */
public final class FightCloudTests {
        /**
         * Holds only static helpers and test registrations, so it is never instantiated.
         */
        private FightCloudTests() {
        }

        /**
         * Looks up the behaviour registered for the fight-cloud dart type and casts it. A
         * different behaviour registered under that type would make every caller throw
         * ClassCastException.
         */
        private static FightCloudDart dart() {
                return (FightCloudDart) DartBehaviors.get(DartTypes.FIGHT_CLOUD);
        }

        /**
         * Gives the holder of the effect this dart applies, which the tests call dazed. It is
         * fetched fresh on each call rather than cached, so it always matches whatever dart()
         * returns at that moment.
         */
        private static Holder<MobEffect> dazed() {
                return dart().effectHolder();
        }

        /**
         * Spawns a wolf at local (x, z) with the kit's flag set to false; sheep below does the
         * same for a sheep. Both feed the many tests that need a ready-made pair of opponents.
         */
        private static Wolf wolf(GameTestHelper h, int x, int z) {
                return DartTestKit.mob(h, EntityTypes.WOLF, x, z, false);
        }

        private static Sheep sheep(GameTestHelper h, int x, int z) {
                return DartTestKit.mob(h, EntityTypes.SHEEP, x, z, false);
        }

        /** Make two mobs target each other, so they count as fighting. */
        private static void feud(Mob a, Mob b) {
                // Both directions are set, so either mob can be the one the dart hits and still
                // have a valid opponent. It makes no difference which of the two is passed first.
                a.setTarget(b);
                b.setTarget(a);
        }

        /**
         * Searches the test bounds grown by 6 blocks, because a kicked or wandering cloud can
         * drift past the test area. Removed clouds are filtered out, so a burst cloud stops
         * counting as soon as it is discarded.
         */
        private static List<FightCloud> clouds(GameTestHelper h) {
                return h.getLevel().getEntitiesOfClass(FightCloud.class, h.getBounds().inflate(6.0),
                                c -> !c.isRemoved());
        }

        /**
         * Returns the first live cloud or null. The tests that call this expect at most one cloud,
         * so which of several would be picked does not matter.
         */
        private static @Nullable FightCloud cloud(GameTestHelper h) {
                List<FightCloud> l = clouds(h);

                return l.isEmpty() ? null : l.get(0);
        }

        /**
         * Start a brawl directly with the given fighters, stop it wandering, and set its hit interval
         * (0 or less: so long that only the test lands hits).
         */
        private static FightCloud make(GameTestHelper h, int interval, LivingEntity... who) {
                // The hook receives the fighters as an immutable list and the flag true. A null
                // return means the hook refused the group, and the assertion just below reports
                // that with a clear message.
                FightCloud c = FightCloudTestAccess.start(h.getLevel(), List.of(who), true);

                h.assertTrue(c != null, "the brawl did not start");
                // A wander of 0 keeps the cloud at its starting point, so later position checks,
                // such as the kick distance, measure only what the test did to it.
                FightCloudTestAccess.wander(c, 0.0);
                // Any interval of 0 or less becomes 100000 ticks, far longer than any test runs.
                // For example, make(h, 0, w, s) sets 100000 and no automatic swing ever lands,
                // while make(h, 20, a, b) keeps the real 20-tick cadence.
                FightCloudTestAccess.hitInterval(c, interval > 0 ? interval : 100000);

                return c;
        }

        /**
         * Finds an entity by UUID in the level and returns it only if it is a LivingEntity,
         * otherwise null. Tests look fighters up this way because the objects they spawned are
         * removed from the world while inside the cloud, and what comes back out is found by its
         * id.
         */
        private static @Nullable LivingEntity byUuid(GameTestHelper h, UUID id) {
                return h.getLevel().getEntity(id) instanceof LivingEntity l ? l : null;
        }

        /** Run a command with the given source, failing the test on a syntax error. */
        private static int run(GameTestHelper h, CommandSourceStack src, String command) {
                try {
                        // Sends the command text straight to the server's Brigadier dispatcher
                        // with the given source and returns the dispatcher's result count.
                        return h.getLevel().getServer().getCommands().getDispatcher().execute(command, src);
                } catch (CommandSyntaxException e) {
                        // The checked exception is wrapped in an unchecked one so that the test
                        // lambdas, which cannot throw checked exceptions, still fail with the
                        // command text and the parser's message.
                        throw new IllegalStateException("/" + command + " failed: " + e.getMessage(), e);
                }
        }

        /** A landing on the block at local (x, y, z), the way a dart going straight into the ground arrives. */
        private static DartBlockHit blockHit(GameTestHelper h, int x, int y, int z) {
                // Builds the same block-hit record a dart carries when it lands vertically on top
                // of a block, so onHitBlock can be tested without firing a projectile.
                ServerLevel level = h.getLevel();
                BlockPos pos = h.absolutePos(new BlockPos(x, y, z));
                // The block centre raised by 0.5 is the middle of the top face, which matches the
                // UP face and the straight-down velocity passed below.
                Vec3 at = Vec3.atCenterOf(pos).add(0.0, 0.5, 0.0);

                return new DartBlockHit(level, null, pos, Direction.UP, level.getBlockState(pos), at,
                                new Vec3(0.0, -1.0, 0.0), null, DartTypes.FIGHT_CLOUD, false);
        }

        /**
         * Each group method registers its own named tests through FwipGameTests.test. This method
         * only needs to be called once, because every call registers the full set again.
         */
        public static void register() {
                trigger();
                fight();
                poking();
                players();
                ending();
                misc();
        }

        // ---- The trigger and who can be caught ----

        private static void trigger() {
                // A hit between two fighters: the cloud forms at the average of their positions, both
                // are held and yanked in, and they are gone from the world when it closes.
                FwipGameTests.test("dart/fight_cloud_dart", h -> {
                        // A fixed seed makes random choices repeatable, such as who a swing
                        // targets or where fighters land, so a failing run can be reproduced. The
                        // other tests use their own distinct seeds for the same reason.
                        DartTestKit.seed(1);

                        Wolf w = wolf(h, 6, 8);
                        Sheep s = sheep(h, 10, 8);
                        feud(w, s);
                        // The midpoint of the two positions is where the cloud is expected to
                        // form. With the wolf at local x 6 and the sheep at x 10, it lies at about
                        // x 8 on the same row.
                        Vec3 mid = w.position().add(s.position()).scale(0.5);

                        // The dart hits only the wolf. The sheep joins because it is the wolf's
                        // target, and feud made each the other's target.
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, w);

                        FightCloud c = cloud(h);
                        h.assertTrue(c != null && c.phase() == 0, "no forming cloud after the hit");
                        // Wandering is frozen after formation starts, so the position check on the
                        // next line is not spoiled by drift.
                        FightCloudTestAccess.wander(c, 0.0);
                        h.assertTrue(c.position().distanceTo(mid) < 0.05,
                                        "cloud not at the average of the fighters' positions");
                        h.assertTrue(MobControl.isHeld(w, "fwip:fight_yank") && MobControl.isHeld(s, "fwip:fight_yank"),
                                        "fighters not held during the yank");

                        // Mid-formation they are travelling in.
                        double before = w.position().distanceTo(mid);
                        // After 5 ticks the wolf must be more than 0.3 blocks closer to the
                        // midpoint than it was at the hit. That shows it is being moved in, not
                        // merely held in place.
                        h.runAfterDelay(5, () -> h.assertTrue(w.position().distanceTo(mid) < before - 0.3,
                                        "the wolf is not being yanked in"));
                        // Checked at 13 ticks, giving the 10-tick formation a small margin before
                        // asserting that the cloud has closed to phase 1.
                        h.runAfterDelay(13, () -> {
                                h.assertTrue(c.phase() == 1, "the cloud did not close after the 10-tick formation");
                                h.assertTrue(w.isRemoved() && s.isRemoved(), "the fighters are still in the world");
                                // fighterEntities still reports both fighters, even though both
                                // world entities were just shown to be removed. The cloud keeps
                                // its own record of who is inside.
                                h.assertTrue(c.fighterEntities().size() == 2,
                                                "expected 2 fighters inside, got " + c.fighterEntities().size());
                                // radius 1.5 + 0.35 per fighter.
                                DartTestKit.assertNear(h, c.radius(), 2.2, 1e-4, "radius 1.5 + 0.35 x 2");
                                h.succeed();
                        });
                });

                // Pointless darts stick: not fighting each other, not enough fighters, a Boss.
                FwipGameTests.test("dart/fight_cloud_dart_not_fighting", h -> {
                        Wolf w = wolf(h, 7, 8);
                        sheep(h, 9, 8);    // Neither targets nor struck the other.
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, w);

                        // Waits 12 ticks, longer than the 10-tick formation, so a cloud that
                        // wrongly began forming would already exist by the time the checks run.
                        h.runAfterDelay(12, () -> {
                                h.assertTrue(clouds(h).isEmpty(), "a cloud formed with nobody fighting");
                                h.assertTrue(!w.isRemoved(), "the wolf vanished");
                                DartTestKit.assertStuck(h, w, 1);
                                h.succeed();
                        });
                });

                // "Fighting" is not only the current target: a melee hit marks attacker and victim for
                // 100 ticks, while thorns damage never does.
                FwipGameTests.test("dart/fight_cloud_dart_fight_memory", h -> {
                        Wolf w = wolf(h, 5, 8);
                        Sheep s = sheep(h, 7, 8);
                        Pig p = DartTestKit.mob(h, EntityTypes.PIG, 11, 4, false);
                        Pig q = DartTestKit.mob(h, EntityTypes.PIG, 13, 4, false);
                        ServerLevel level = h.getLevel();

                        // The sheep is hurt by a mob-attack damage source from the wolf. Per the
                        // test's claim, that should mark both the attacker and the victim as
                        // fighting.
                        s.hurtServer(level, level.damageSources().mobAttack(w), 1.0F);
                        // Thorns damage from one pig to the other is the control case: the
                        // assertions below expect that it marks neither pig.
                        q.hurtServer(level, level.damageSources().thorns(p), 1.0F);

                        h.assertTrue(FightCloudTestAccess.fighting(w) && FightCloudTestAccess.fighting(s),
                                        "melee attacker and victim should be fighting");
                        h.assertTrue(!FightCloudTestAccess.fighting(p) && !FightCloudTestAccess.fighting(q),
                                        "thorns is not a fight");

                        // Checked at 102 ticks, just past the 100-tick memory, so both marks
                        // should have lapsed by then.
                        h.runAfterDelay(102, () -> {
                                h.assertTrue(!FightCloudTestAccess.fighting(w) && !FightCloudTestAccess.fighting(s),
                                                "still fighting after 100 ticks");
                                h.succeed();
                        });
                });

                FwipGameTests.test("dart/fight_cloud_dart_recent_melee", h -> {
                        DartTestKit.seed(3);

                        Wolf w = wolf(h, 6, 8);
                        Sheep s = sheep(h, 9, 8);

                        // The wolf hits the sheep first, then nothing targets anything.
                        s.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(w), 1.0F);
                        // The dart hits the victim, not the attacker. Neither mob has a target, so
                        // only the recorded melee hit can connect the sheep to the wolf.
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, s);

                        FightCloud c = cloud(h);
                        h.assertTrue(c != null, "recent melee did not count as fighting");
                        FightCloudTestAccess.wander(c, 0.0);
                        h.succeedWhen(() -> h.assertTrue(c.phase() == 1 && c.fighterEntities().size() == 2,
                                        "brawl not formed"));
                });

                // A fight needs two fighters.
                FwipGameTests.test("dart/fight_cloud_dart_one_fighter", h -> {
                        Wolf w = wolf(h, 7, 8);
                        Player p = DartTestKit.player(h, GameType.SURVIVAL);
                        // The wolf's only opponent is a player. The test expects no cloud, because
                        // a player cannot be the second fighter.
                        w.setTarget(p);    // Players cannot join.

                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, w);

                        h.runAfterDelay(12, () -> {
                                h.assertTrue(clouds(h).isEmpty(), "a cloud formed with one fighter");
                                DartTestKit.assertStuck(h, w, 1);
                                h.succeed();
                        });
                });

                // Bosses never join, so a mob fighting only a Boss has nobody to brawl with.
                FwipGameTests.test("dart/fight_cloud_dart_boss", h -> {
                        Warden boss = DartTestKit.mob(h, EntityTypes.WARDEN, 5, 8, false);
                        Wolf w = wolf(h, 10, 8);
                        feud(boss, w);
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, boss);    // Not catchable, ever.
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, w);       // Its only opponent is a Boss.
                        // Both hits are checked together after 12 ticks. Neither the hit on the
                        // Warden nor the hit on the wolf may start a cloud or remove anyone.
                        h.runAfterDelay(12, () -> {
                                h.assertTrue(clouds(h).isEmpty(), "a boss was pulled into a brawl");
                                h.assertTrue(!boss.isRemoved() && !w.isRemoved(), "someone vanished");
                                h.succeed();
                        });
                });

                // Players are never caught: a dart hitting one does nothing at all.
                FwipGameTests.test("dart/fight_cloud_dart_player", h -> {
                        Player p = DartTestKit.player(h, GameType.SURVIVAL);
                        Wolf w = wolf(h, 8, 8);
                        w.setTarget(p);
                        // The wolf targets the player, so a fight exists. The hit lands on the
                        // player itself, and the test expects it to have no effect at all.
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, p);

                        h.runAfterDelay(12, () -> {
                                h.assertTrue(clouds(h).isEmpty(), "a dart hit on a player made a cloud");
                                h.assertTrue(!p.hasEffect(dazed()), "the player was dazed");
                                h.succeed();
                        });
                });

                // A barbed dart starts the brawl too, and comes back out stuck in its target.
                FwipGameTests.test("dart/fight_cloud_dart_barbed", h -> {
                        DartTestKit.seed(4);

                        Wolf w = wolf(h, 6, 8);
                        Sheep s = sheep(h, 10, 8);
                        feud(w, s);
                        UUID id = w.getUUID();

                        // The extra arguments to hit are null and true. The trailing true is the
                        // barbed flag, and the test checks for it again when the wolf comes back
                        // out.
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, w, null, true);    // Barbed hit on the wolf.
                        FightCloud c = cloud(h);
                        h.assertTrue(c != null, "a barbed dart did not start the brawl");
                        FightCloudTestAccess.wander(c, 0.0);
                        // The hit interval is stretched here by hand, because this cloud came from
                        // a real dart and not from make. No automatic swing can then wound the
                        // wolf before the end call.
                        FightCloudTestAccess.hitInterval(c, 100000);

                        // Then the wolf pops out carrying it.
                        h.runAfterDelay(13, () -> {
                                h.assertTrue(c.phase() == 1, "not brawling");
                                // Ending the brawl right away, instead of waiting for it to run
                                // out, makes the wolf pop out at a known moment. It is then looked
                                // up by its UUID.
                                c.end(h.getLevel());
                                LivingEntity back = byUuid(h, id);
                                h.assertTrue(back != null && back.isAlive(), "the wolf did not pop out");
                                h.assertTrue(StuckDarts.list(back).size() == 1
                                                && StuckDarts.list(back).get(0).barbed(),
                                                "the barbed dart did not come back out with it");
                                h.succeed();
                        });
                });

                // On block: like Plain Dart.
                FwipGameTests.test("dart/fight_cloud_dart_on_block", h -> {
                        // onHitBlock is called directly with the synthetic landing from blockHit,
                        // so no projectile or entity is involved. Only the returned outcome and
                        // the lack of a cloud are checked.
                        BlockOutcome out = DartBehaviors.get(DartTypes.FIGHT_CLOUD).onHitBlock(blockHit(h, 8, 0, 8));

                        h.assertTrue(out == BlockOutcome.STICK,
                                        "On block should stick like a Plain Dart, got " + out);
                        h.assertTrue(clouds(h).isEmpty(), "a block hit made a cloud");
                        h.succeed();
                });

                // Pull: none.
                FwipGameTests.test("dart/fight_cloud_dart_pull", h -> {
                        h.assertTrue(DartTypes.FIGHT_CLOUD.pullRule() == PullRule.NONE, "pull rule should be None");
                        // A villager spawned through the kit's puller helper lets the test see
                        // whether pulling the stuck dart does anything besides removing it.
                        Villager v = DartTestKit.puller(h, EntityTypes.VILLAGER, 8, 8);
                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, v);
                        DartTestKit.assertStuck(h, v, 1);
                        // succeedWhen polls until the stuck count drops to 0, which means the dart
                        // has been pulled. It then requires that no cloud formed and that the
                        // villager was not dazed.
                        h.succeedWhen(() -> {
                                DartTestKit.assertStuck(h, v, 0);
                                h.assertTrue(clouds(h).isEmpty() && !v.hasEffect(dazed()), "the pull did something");
                        });
                });

                // Allegiance: two wolves tamed by one player are one side and do not brawl.
                FwipGameTests.test("dart/fight_cloud_dart_same_side", h -> {
                        Player owner = DartTestKit.player(h, GameType.SURVIVAL);
                        Wolf a = wolf(h, 6, 8);
                        Wolf b = wolf(h, 9, 8);
                        // Taming both wolves to one player puts them on the same side. The
                        // argument set up by feud below then cannot count as a fight.
                        a.tame(owner);
                        b.tame(owner);
                        feud(a, b);    // They argue, but they are one side.

                        DartTestKit.hit(h, DartTypes.FIGHT_CLOUD, a);

                        // Checked after 12 ticks, past any formation, so even a brief forming
                        // cloud would be seen.
                        h.runAfterDelay(12, () -> {
                                h.assertTrue(clouds(h).isEmpty(), "pets of one owner started a brawl");
                                h.succeed();
                        });
                });
        }

        // ---- The fight itself ----

        private static void fight() {
                // A swing lands the attacker's attack damage (2 without any) with no knockback. The hit
                // interval is stretched so only the test lands hits.
                FwipGameTests.test("dart/fight_cloud_damage_ticks", h -> {
                        // A brawl built with interval 0 has swings only from swingNow. The health
                        // changes checked below then come from exactly one swing each.
                        DartTestKit.seed(5);

                        Wolf w = wolf(h, 7, 8);
                        Sheep s = sheep(h, 9, 8);
                        // The fighters are fetched from the cloud's own list two ticks later,
                        // because the wolf and sheep objects held here are removed from the world
                        // once they are inside.
                        FightCloud c = make(h, 0, w, s);

                        h.runAfterDelay(2, () -> {
                                var in = c.fighterEntities();
                                LivingEntity wolf = in.stream().filter(e -> e.getType() == EntityTypes.WOLF).findFirst()
                                                .orElseThrow();
                                LivingEntity sheep = in.stream().filter(e -> e.getType() == EntityTypes.SHEEP)
                                                .findFirst().orElseThrow();

                                // One wolf swing takes the sheep from its full 8 health to the
                                // expected 4, which is the wolf's attack damage of 4 used in full.
                                FightCloudTestAccess.swingNow(c, wolf);
                                // The wolf's real attack damage, not 2.
                                DartTestKit.assertNear(h, sheep.getHealth(), 4.0, 1e-4,
                                                "the wolf hits for its attack damage (4)");
                                h.assertTrue(sheep.getDeltaMovement().lengthSqr() < 1e-8,
                                                "knockback was applied inside the cloud");
                                // And the other way round: a sheep declares no attack damage, so 2.
                                FightCloudTestAccess.swingNow(c, sheep);
                                // The sheep has no attack damage attribute, so the cloud uses its
                                // fallback of 2. The wolf drops from 8 to the expected 6.
                                DartTestKit.assertNear(h, wolf.getHealth(), 6.0, 1e-4,
                                                "a sheep (no attack damage) hits for 2");
                                h.succeed();
                        });
                });

                // And on a 20-tick cadence: a pig with no attack damage takes 2 or 3 hits of 2 in any
                // window of 40.
                FwipGameTests.test("dart/fight_cloud_hits_every_20", h -> {
                        DartTestKit.seed(6);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
                        // Interval 20 keeps automatic swings running. Pigs have no attack damage,
                        // so each swing lands for the fallback 2.
                        FightCloud c = make(h, 20, a, b);

                        // The check runs at tick 41, so the window is just over 40 ticks. How the
                        // 20-tick beats fall inside it decides whether 2 or 3 hits land.
                        h.runAfterDelay(41, () -> {
                                for (LivingEntity e : c.fighterEntities()) {
                                        float lost = e.getMaxHealth() - e.getHealth();
                                        // Two hits of 2 cost 4 health and three cost 6. The bounds
                                        // 3.99 and 6.01 allow that range with a little float
                                        // slack, and reject 1 hit or 4.
                                        h.assertTrue(lost >= 3.99F && lost <= 6.01F,
                                                        "in 40 ticks each pig should take 2 or 3 hits of 2, lost "
                                                                        + lost);
                                }
                                h.succeed();
                        });
                });

                // Knockout: a fighter brought to 0 is thrown out limp but alive, dies where it lands,
                // and the last fighter left pops out dazed.
                FwipGameTests.test("dart/fight_cloud_knockout", h -> {
                        DartTestKit.seed(7);

                        Wolf w = DartTestKit.mob(h, EntityTypes.WOLF, 7, 8, true);
                        Chicken ch = DartTestKit.mob(h, EntityTypes.CHICKEN, 9, 8, true);

                        UUID wolfId = w.getUUID();
                        // Interval 0 means no automatic swings. A chicken has 4 health, so the
                        // single wolf swing of 4 below takes it to exactly 0.
                        FightCloud c = make(h, 0, w, ch);

                        // Both are looked up inside the cloud, then one wolf swing knocks the chicken out.
                        final LivingEntity[] chicken = new LivingEntity[1];
                        // One-element arrays act as mutable holders shared between the delayed
                        // callback, the per-tick watcher and the succeedWhen check, since lambdas
                        // can only capture effectively final variables.
                        final boolean[] limpSeen = { false };
                        h.runAfterDelay(2, () -> {
                                LivingEntity wolf = c.fighterEntities().stream()
                                                .filter(e -> e.getType() == EntityTypes.WOLF).findFirst().orElseThrow();
                                chicken[0] = c.fighterEntities().stream()
                                                .filter(e -> e.getType() == EntityTypes.CHICKEN)
                                                .findFirst().orElseThrow();

                                // The knockout is checked in the same callback right after the
                                // swing, so the thrown-out, limp and alive state is seen before
                                // the chicken has a chance to die.
                                FightCloudTestAccess.swingNow(c, wolf);

                                // Knocked out this very tick: back in the world, alive and limp.
                                h.assertTrue(!chicken[0].isRemoved() && chicken[0].isAlive(),
                                                "the knocked-out chicken is not back in the world, flying");
                                h.assertTrue(LimpBody.isLimp(chicken[0])
                                                && DartDataManager.visual(chicken[0], "fwip:fight_limp") == 1,
                                                "the chicken is not limp");
                                limpSeen[0] = true;
                        });

                        // Watch for the wolf popping out dazed.
                        final boolean[] wolfDazed = { false };
                        // The daze lasts only 40 ticks and succeedWhen may check later, so a
                        // per-tick watcher records whether the wolf was ever seen alive and dazed
                        // after it popped out.
                        h.onEachTick(() -> {
                                LivingEntity back = byUuid(h, wolfId);

                                if (back != null && back.isAlive() && back.hasEffect(dazed())) {
                                        wolfDazed[0] = true;
                                }
                        });

                        // succeedWhen keeps retrying until every assertion holds at once. The
                        // order is knocked out first, then the chicken dead, then the wolf seen
                        // dazed, then every remaining cloud ended.
                        h.succeedWhen(() -> {
                                h.assertTrue(limpSeen[0], "not yet knocked out");
                                // The chicken dies where it landed, away from the cloud.
                                h.assertTrue(chicken[0] != null && !chicken[0].isAlive(),
                                                "the chicken did not die where it landed");
                                // The chicken must have died more than 0.8 blocks from the cloud's
                                // position, which shows it was thrown clear and did not die on the
                                // spot.
                                h.assertTrue(chicken[0].position().distanceTo(c.position()) > 0.8,
                                                "the chicken died inside the cloud, not where it landed");

                                // The wolf, the last fighter, pops out dazed and the brawl ends.
                                h.assertTrue(wolfDazed[0], "the last fighter did not pop out dazed");
                                h.assertTrue(clouds(h).stream().allMatch(FightCloud::isEnded),
                                                "the brawl did not end with one fighter left");
                        });
                });
        }

        // ---- Poking the cloud ----

        private static void poking() {
                // Kick: a melee hit slides the cloud about 3 blocks the way the hit came.
                FwipGameTests.test("dart/fight_cloud_kick", h -> {
                        DartTestKit.seed(8);

                        // The pigs stand at local x 4 and x 6, so the frozen cloud sits near x 5.
                        // The zombie spawned later at x 1 is west of it.
                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 6, 8, false);
                        FightCloud c = make(h, 0, a, b);
                        final Vec3[] start = new Vec3[1];

                        // The cloud gets 10 ticks to settle before its starting position is
                        // recorded and the kick is delivered.
                        h.runAfterDelay(10, () -> {
                                start[0] = c.position();
                                // A melee damage source from a zombie to the west makes the hit
                                // come from the west, so the cloud is expected to slide east,
                                // toward +x.
                                Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 1, 8, false);
                                boolean hurt = c.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(z),
                                                4.0F);
                                h.assertTrue(hurt, "a melee hit did not land on the cloud");
                                // The zombie is discarded right after its one hit, so it cannot
                                // hit again, wander into the cloud or be pushed back and blur the
                                // result.
                                z.discard();
                        });

                        // About 3 blocks east, with little sideways drift.
                        h.runAfterDelay(90, () -> {
                                // Checked 80 ticks after the kick, giving the roll time to stop.
                                // The window from 2.4 to 3.8 accepts the roughly 3-block slide
                                // with some tolerance for drift and friction.
                                double moved = c.position().x - start[0].x;
                                h.assertTrue(moved > 2.4 && moved < 3.8,
                                                "kicked " + moved + " blocks east, expected about 3");
                                DartTestKit.assertNear(h, Math.abs(c.position().z - start[0].z), 0.0, 0.3,
                                                "kick sideways drift");
                                // And a kick is not damage.
                                for (LivingEntity e : c.fighterEntities()) {
                                        DartTestKit.assertNear(h, e.getHealth(), e.getMaxHealth(), 1e-4,
                                                        "a kick hurt a fighter");
                                }
                                h.succeed();
                        });
                });

                // Healing: food that reaches the cloud is eaten, healing one fighter by its nutrition.
                FwipGameTests.test("dart/fight_cloud_food_heal", h -> {
                        DartTestKit.seed(9);

                        Wolf w = wolf(h, 7, 8);
                        Sheep s = sheep(h, 9, 8);
                        FightCloud c = make(h, 0, w, s);

                        h.runAfterDelay(2, () -> {
                                for (LivingEntity e : c.fighterEntities()) {
                                        // Both fighters are set to 1 health, so a heal can be
                                        // measured and neither is near full. Bread's 5 nutrition
                                        // then yields a total of 1 + 1 + 5 = 7.
                                        e.setHealth(1.0F);
                                }

                                // The bread is dropped at the cloud's centre, so it is inside from
                                // the first tick and does not need to travel to reach the cloud.
                                Vec3 at = c.centre();
                                h.getLevel().addFreshEntity(new ItemEntity(h.getLevel(), at.x, at.y, at.z,
                                                new ItemStack(Items.BREAD)));
                        });

                        h.succeedWhen(() -> {
                                // Both started at 1; bread's 5 nutrition goes to one of them.
                                float total = 0.0F;
                                for (LivingEntity e : c.fighterEntities()) {
                                        total += e.getHealth();
                                }

                                // A total of 7 means exactly one fighter was healed by the full 5.
                                // A split heal of the same amount would also give 7, but two heals
                                // would give 12.
                                DartTestKit.assertNear(h, total, 7.0, 1e-4, "bread (nutrition 5) heals one fighter by 5");
                                h.assertTrue(h.getLevel()
                                                .getEntitiesOfClass(ItemEntity.class, c.getBoundingBox().inflate(2.0))
                                                .isEmpty(), "the bread was not eaten");
                        });
                });

                // Weapons: a weapon in the cloud is grabbed by a fighter, adds to its hits, and drops
                // when the brawl ends.
                FwipGameTests.test("dart/fight_cloud_weapon", h -> {
                        DartTestKit.seed(10);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
                        FightCloud c = make(h, 0, a, b);
                        // The checked flag makes the swing and end steps below run only once,
                        // because onEachTick keeps calling this lambda after the test has
                        // succeeded.
                        final boolean[] checked = { false };

                        h.runAfterDelay(2, () -> {
                                Vec3 at = c.centre();
                                h.getLevel().addFreshEntity(new ItemEntity(h.getLevel(), at.x, at.y, at.z,
                                                new ItemStack(Items.IRON_SWORD)));
                        });

                        // The sword is grabbed on some later tick, so this poll waits for the
                        // first fighter whose weapon count is 1 and then runs the checks.
                        h.onEachTick(() -> {
                                if (checked[0]) {
                                        return;
                                }

                                var in = c.fighterEntities();
                                LivingEntity armed = in.stream().filter(e -> c.weaponsOf(e) == 1).findFirst()
                                                .orElse(null);

                                if (armed == null) {
                                        return;
                                }

                                checked[0] = true;

                                // An iron sword: 3 cloud damage on top of the 2.
                                LivingEntity other = in.stream().filter(e -> e != armed).findFirst().orElseThrow();
                                float before = other.getHealth();

                                // The armed pig's swing should take 2 + 3 = 5 from the other pig:
                                // the fallback 2 for a mob without attack damage, plus 3 for the
                                // iron sword.
                                FightCloudTestAccess.swingNow(c, armed);
                                DartTestKit.assertNear(h, before - other.getHealth(), 5.0, 1e-4,
                                                "a pig with a grabbed sword hits for 2 + 3");

                                // The sword drops when the brawl ends.
                                c.end(h.getLevel());
                                // Only iron swords within 4 blocks of the cloud box are counted,
                                // and exactly one must exist. A duplicate drop or a missing drop
                                // would both fail the check.
                                List<ItemEntity> swords = h.getLevel().getEntitiesOfClass(ItemEntity.class,
                                                c.getBoundingBox().inflate(4.0),
                                                i -> i.getItem().is(Items.IRON_SWORD));
                                h.assertTrue(swords.size() == 1,
                                                "the sword did not drop when the brawl ended (found " + swords.size()
                                                                + ")");
                                h.succeed();
                        });
                });

                // Potions that burst on the cloud reach every fighter in full.
                FwipGameTests.test("dart/fight_cloud_potion_splash", h -> {
                        DartTestKit.seed(11);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
                        FightCloud c = make(h, 0, a, b);

                        h.runAfterDelay(3, () -> {
                                // The potion starts 1.5 blocks above the top of the sphere. With a
                                // downward speed of 0.6 per tick, it meets the cloud within a few
                                // ticks.
                                Vec3 at = c.centre().add(0.0, c.radius() + 1.5, 0.0);
                                ThrownSplashPotion p = new ThrownSplashPotion(h.getLevel(), at.x, at.y, at.z,
                                                PotionContents.createItemStack(Items.SPLASH_POTION, Potions.WEAKNESS));
                                // The thrown potion is given a plain downward velocity, so it
                                // lands on the cloud and not beside it.
                                p.setDeltaMovement(0.0, -0.6, 0.0);
                                h.getLevel().addFreshEntity(p);
                        });

                        h.succeedWhen(() -> {
                                for (LivingEntity e : c.fighterEntities()) {
                                        MobEffectInstance inst = e.getEffect(MobEffects.WEAKNESS);
                                        // The expected weakness is the potion's full 1800 ticks.
                                        // Anything over 1700 leaves room for ticks that have
                                        // passed since the burst, but rules out a distance-scaled
                                        // splash.
                                        h.assertTrue(inst != null && inst.getDuration() > 1700,
                                                        "a fighter did not get the full weakness (1800)");
                                }
                        });
                });

                FwipGameTests.test("dart/fight_cloud_potion_lingering", h -> {
                        DartTestKit.seed(12);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
                        FightCloud c = make(h, 0, a, b);

                        h.runAfterDelay(3, () -> {
                                Vec3 at = c.centre().add(0.0, c.radius() + 1.5, 0.0);
                                ThrownLingeringPotion p = new ThrownLingeringPotion(h.getLevel(), at.x, at.y, at.z,
                                                PotionContents.createItemStack(Items.LINGERING_POTION, Potions.SLOWNESS));
                                p.setDeltaMovement(0.0, -0.6, 0.0);
                                h.getLevel().addFreshEntity(p);
                        });

                        h.succeedWhen(() -> {
                                for (LivingEntity e : c.fighterEntities()) {
                                        MobEffectInstance inst = e.getEffect(MobEffects.SLOWNESS);
                                        // As with the splash, more than 1700 of the 1800 ticks
                                        // means each fighter got the full slowness and not a slice
                                        // of a lingering cloud.
                                        h.assertTrue(inst != null && inst.getDuration() > 1700,
                                                        "a fighter did not get the full slowness (1800)");
                                }

                                // And no lingering cloud was left behind.
                                h.assertTrue(h.getLevel()
                                                .getEntitiesOfClass(AreaEffectCloud.class,
                                                                h.getBounds().inflate(4.0))
                                                .isEmpty(), "the lingering potion left a lingering cloud");
                        });
                });

                // Anything that is not a fighter bounces off the wall.
                FwipGameTests.test("dart/fight_cloud_bounce", h -> {
                        DartTestKit.seed(13);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);
                        FightCloud c = make(h, 0, a, b);
                        final Pig[] bounced = new Pig[1];

                        // A pig placed just inside the wall.
                        h.runAfterDelay(2, () -> {
                                // The pig is placed 0.3 blocks inside the wall on the +x side, so
                                // being pushed away means moving further toward +x.
                                Vec3 at = c.position().add(c.radius() - 0.3, 0.0, 0.0);
                                bounced[0] = EntityTypes.PIG.create(h.getLevel(), EntitySpawnReason.COMMAND);
                                bounced[0].snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
                                // With AI off the pig cannot walk by itself, so any outward
                                // movement comes from the cloud.
                                bounced[0].setNoAi(true);
                                h.getLevel().addFreshEntity(bounced[0]);
                        });

                        h.runAfterDelay(4, () -> {
                                // Still in the world, never a fighter, and going away from the wall.
                                h.assertTrue(!bounced[0].isRemoved() && FightCloud.of(bounced[0]) == null,
                                                "a non-fighter was pulled in");
                                // Either an outward speed above 0.1 or a position already past the
                                // wall counts. By tick 4 the pig may already have been pushed
                                // clear.
                                h.assertTrue(bounced[0].getDeltaMovement().x > 0.1 || bounced[0].getX() > c.getX() + c.radius(),
                                                "the pig was not bounced away");
                                h.assertTrue(c.fighterEntities().size() == 2, "the fighter count changed");
                                h.succeed();
                        });
                });
        }

        // ---- The players ----

        private static void players() {
                // Getting in, being held, and getting out: three jumps, then the cloud tosses the player
                // out upward and dazes them on landing.
                FwipGameTests.test("dart/fight_cloud_player_escape", h -> {
                        DartTestKit.seed(14);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 6, 8, false);
                        FightCloud c = make(h, 0, a, b);
                        // A real server player is needed here because the test sets its client
                        // input and checks what the client is told.
                        ServerPlayer p = DartTestKit.realPlayer(h, 12.0, 8.0);
                        // The step counter drives a small state machine across ticks: 0 waits to
                        // get inside, 1 to 6 send jump input, 7 checks the toss, 8 waits for the
                        // daze, and 9 means done.
                        int[] step = { 0 };

                        h.runAfterDelay(2, () -> {
                                Vec3 at = c.position().add(c.radius() - 0.2, 0.0, 0.0);
                                p.teleportTo(at.x, at.y, at.z);
                        });

                        h.onEachTick(() -> {
                                try {
                                        // Step 0 runs on every tick until the player is inside, so
                                        // the checks below wait for however long the cloud takes
                                        // to catch the teleported player.
                                        if (step[0] == 0 && FightCloudTestAccess.inside(p)) {
                                                h.assertTrue(c.fighterEntities().size() == 3, "the player is not a fighter");
                                                h.assertTrue(MobControl.isHeld(p, "fwip:fight_cloud") && !MobControl.mayMove(p),
                                                                "the player is not held");
                                                h.assertTrue(FightCloudTestAccess.blocked(p) && !DartShots.mayFire(p),
                                                                "the player can still use items inside");
                                                // No gravity inside.
                                                h.assertTrue(p.getAttributeValue(Attributes.GRAVITY) < 1e-6,
                                                                "no zero gravity inside (the flying kick)");
                                                // The client is told which cloud the player is in, by entity id.
                                                h.assertTrue(DartDataManager.visual(p, "fwip:fight_cloud") == c.getId(),
                                                                "no inside visual for the client");
                                                step[0] = 1;
                                        } else if (step[0] >= 1 && step[0] <= 6) {
                                                // Three jumps: jump pressed and released on alternating ticks.
                                                boolean jump = (step[0] % 2) == 1;
                                                // Odd steps 1, 3 and 5 press jump and even steps 2,
                                                // 4 and 6 release it. Alternating like this gives
                                                // three separate presses, not one held key.
                                                p.setLastClientInput(new Input(false, false, false, false, jump, false, false));
                                                step[0]++;
                                        } else if (step[0] == 7) {
                                                // Step 7 comes one tick after the last release, so
                                                // the three presses should have freed the player by
                                                // now.
                                                h.assertTrue(!FightCloudTestAccess.inside(p),
                                                                "three jumps did not free the player");
                                                // Tossed out, not dropped.
                                                h.assertTrue(PoppedOut.isPopping(p) && FightCloudTestAccess.blocked(p),
                                                                "the player is not being tossed out (then dazed)");
                                                h.assertTrue(p.getDeltaMovement().y > 0.3, "the player did not pop out upward");
                                                h.assertTrue(p.getAttributeValue(Attributes.GRAVITY) > 0.01,
                                                                "gravity not restored");
                                                h.assertTrue(c.fighterEntities().size() == 2,
                                                                "the fighter count did not go back down");
                                                // Step 8 then does nothing until the dazed effect
                                                // appears, which happens when the player lands.
                                                step[0] = 8;
                                        } else if (step[0] == 8 && p.hasEffect(dazed())) {
                                                // Landed dazed; the toss is over.
                                                h.assertTrue(!PoppedOut.isPopping(p), "still being tossed while dazed");
                                                // The daze lasts 40 ticks. Requiring more than 30
                                                // confirms it was applied freshly on landing and has
                                                // not been running since the pop.
                                                h.assertTrue(p.getEffect(dazed()).getDuration() > 30,
                                                                "the daze is not the 40 ticks");
                                                step[0] = 9;
                                                h.succeed();
                                        }
                                } finally {
                                        // The player leaves once the test has passed.
                                        if (step[0] == 9) {
                                                // The finally block runs on every tick, but the
                                                // player leaves only once step 9 has been reached.
                                                // That happens right after succeed, so a test still
                                                // in progress keeps its player.
                                                DartTestKit.leave(h, p);
                                        }
                                }
                        });
                });

                // Players hit with their attack damage and get no knockback while inside.
                FwipGameTests.test("dart/fight_cloud_player_hits", h -> {
                        DartTestKit.seed(15);

                        Wolf w = wolf(h, 4, 8);
                        Sheep s = sheep(h, 6, 8);
                        FightCloud c = make(h, 0, w, s);
                        ServerPlayer p = DartTestKit.realPlayer(h, 12.0, 8.0);
                        final boolean[] done = { false };

                        h.runAfterDelay(2, () -> {
                                Vec3 at = c.position().add(c.radius() - 0.2, 0.0, 0.0);
                                p.teleportTo(at.x, at.y, at.z);
                        });

                        h.onEachTick(() -> {
                                // Nothing runs until the player is inside. After that, done makes
                                // the checks run only once even though onEachTick keeps calling.
                                if (done[0] || !FightCloudTestAccess.inside(p)) {
                                        return;
                                }

                                // done is set before the try, so an assertion that throws does not
                                // make the checks repeat on later ticks.
                                done[0] = true;

                                try {
                                        // The health of everyone except the player is summed
                                        // before and after the player's swing. The difference is
                                        // the damage however the target was chosen.
                                        float others = 0.0F;
                                        for (LivingEntity e : c.fighterEntities()) {
                                                if (e != p) {
                                                        others += e.getHealth();
                                                }
                                        }

                                        FightCloudTestAccess.swingNow(c, p);

                                        float after = 0.0F;
                                        for (LivingEntity e : c.fighterEntities()) {
                                                if (e != p) {
                                                        after += e.getHealth();
                                                }
                                        }

                                        // The player's attack damage (1 without a weapon).
                                        DartTestKit.assertNear(h, others - after,
                                                        p.getAttributeValue(Attributes.ATTACK_DAMAGE), 1e-3,
                                                        "a player hits with its attack damage");

                                        // Then the wolf swings, as often as it takes to hit the player.
                                        LivingEntity wolfIn = c.fighterEntities().stream()
                                                        .filter(e -> e.getType() == EntityTypes.WOLF).findFirst().orElseThrow();

                                        // The wolf's target among the fighters is not fixed, so it
                                        // swings until the player's health drops. The cap of 40
                                        // makes a wolf that never hits the player fail the
                                        // assertion below instead of looping forever.
                                        for (int i = 0; i < 40 && p.getHealth() >= p.getMaxHealth(); i++) {
                                                FightCloudTestAccess.swingNow(c, wolfIn);
                                        }

                                        h.assertTrue(p.getHealth() < p.getMaxHealth(),
                                                        "the player was never hit inside");
                                        // Only horizontal speed is checked, so vertical motion
                                        // inside the cloud does not trip the knockback assertion.
                                        h.assertTrue(p.getDeltaMovement().horizontalDistanceSqr() < 1e-6,
                                                        "the player got knockback inside");
                                        h.succeed();
                                } finally {
                                        // Even when an assertion throws.
                                        DartTestKit.leave(h, p);
                                }
                        });
                });
        }

        // ---- Ending ----

        private static void ending() {
                // Timeout: everyone pops out dazed and about 2 blocks away, the cloud bursts.
                FwipGameTests.test("dart/fight_cloud_end_timeout", h -> {
                        DartTestKit.seed(16);

                        // The pigs' UUIDs are saved before make, because the pig objects are
                        // removed while inside and only the UUIDs find the survivors afterwards.
                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, true);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, true);
                        UUID ia = a.getUUID(), ib = b.getUUID();
                        FightCloud c = make(h, 0, a, b);
                        // A 30-tick brawl lets the timeout happen well within the test instead of
                        // after the real duration.
                        FightCloudTestAccess.duration(c, 30);    // Shortened for the test.

                        Vec3 at = c.position();
                        // At 46 ticks the 30-tick brawl is over and the survivors have had time to
                        // fly out and land, yet they are still within the 40-tick daze.
                        h.runAfterDelay(46, () -> {
                                h.assertTrue(c.isEnded(), "the brawl did not end when its time ran out");
                                for (UUID id : List.of(ia, ib)) {
                                        LivingEntity e = byUuid(h, id);
                                        h.assertTrue(e != null && e.isAlive(), "a survivor did not pop out");
                                        h.assertTrue(e.hasEffect(dazed()) && !MobControl.mayMove(e)
                                                                        && !MobControl.mayAttack(e),
                                                        "a survivor is not dazed");
                                        h.assertTrue(DartDataManager.visual(e, "fwip:fight_dazed") == 1,
                                                        "no dazed ring visual");

                                        // Only horizontal distance is measured, so where on the
                                        // ground they land does not matter. Each is thrown to land
                                        // 2 blocks out, but the two leave from one spot in opposite
                                        // directions and shove each other apart while their boxes
                                        // overlap (as any two mobs do): up to about 1.4 blocks
                                        // more, most along a diagonal. Hence 1.2 to 3.5.
                                        double d = Math.hypot(e.getX() - at.x, e.getZ() - at.z);
                                        h.assertTrue(d > 1.2 && d < 3.5,
                                                        "a survivor landed " + d + " blocks away, expected about 2");
                                }
                        });

                        // After the 40-tick daze: free to act again.
                        h.runAfterDelay(110, () -> {
                                for (UUID id : List.of(ia, ib)) {
                                        LivingEntity e = byUuid(h, id);

                                        // At 110 ticks the 40-tick daze, counted from landing at
                                        // the latest, has passed, so both must be free to move
                                        // again.
                                        h.assertTrue(e != null && !e.hasEffect(dazed()) && MobControl.mayMove(e),
                                                        "the daze did not wear off after 40");
                                }

                                h.assertTrue(clouds(h).isEmpty(), "the burst cloud is still there");
                                h.succeed();
                        });
                });

                // One owner's pets are not a fight.
                FwipGameTests.test("dart/fight_cloud_end_same_owner", h -> {
                        DartTestKit.seed(17);

                        Player owner = DartTestKit.player(h, GameType.SURVIVAL);
                        Wolf a = wolf(h, 6, 8);
                        Wolf b = wolf(h, 8, 8);
                        Chicken ch = DartTestKit.mob(h, EntityTypes.CHICKEN, 10, 8, false);
                        a.tame(owner);
                        b.tame(owner);
                        // Two pets of one owner and a chicken: the chicken is their only opponent,
                        // so once it is gone only one side is left.
                        FightCloud c = make(h, 0, a, b, ch);

                        h.runAfterDelay(2, () -> {
                                LivingEntity wolfIn = c.fighterEntities().stream()
                                                .filter(e -> e.getType() == EntityTypes.WOLF).findFirst().orElseThrow();
                                // The chicken's 4 health matches the wolf's 4 attack damage. That
                                // holds only if this one swing lands on the chicken.
                                FightCloudTestAccess.swingNow(c, wolfIn);    // The chicken is knocked out;
                                                                        // one owner's pets are left.
                        });

                        h.succeedWhen(() -> h.assertTrue(c.isEnded(),
                                        "the brawl went on with only one owner's pets left"));
                });

                // Teammates are one side: a brawl of only teammates ends.
                FwipGameTests.test("dart/fight_cloud_end_same_team", h -> {
                        DartTestKit.seed(18);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, false);
                        Pig b = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false);

                        // A unique team name, and the team removed when the test passes, since the
                        // level's scoreboard outlives the test.
                        var board = h.getLevel().getScoreboard();
                        // A random hex suffix keeps the team name from colliding with teams left
                        // by other tests on the shared scoreboard.
                        String name = "fwip_cloud_" + Integer.toHexString(h.getLevel().getRandom().nextInt());
                        PlayerTeam team = board.addPlayerTeam(name);
                        board.addPlayerToTeam(a.getScoreboardName(), team);
                        board.addPlayerToTeam(b.getScoreboardName(), team);

                        FightCloud c = make(h, 0, a, b);

                        h.succeedWhen(() -> {
                                h.assertTrue(c.isEnded(), "a brawl between teammates did not end");
                                // The team is removed only after the assertion passes, so it is
                                // removed once, on the tick the test succeeds.
                                board.removePlayerTeam(team);
                        });
                });

                // The /fwip cloud commands: make and end, with a save and load in between.
                FwipGameTests.test("dart/fight_cloud_commands", h -> {
                        DartTestKit.seed(19);

                        Pig a = DartTestKit.mob(h, EntityTypes.PIG, 7, 8, false);
                        Sheep b = sheep(h, 9, 8);

                        var server = h.getLevel().getServer();
                        // The command source sits at local (8.5, 1, 8.5), between the pig at x 7
                        // and the sheep at x 9. The selector's 3-block radius then picks up both.
                        Vec3 mid = h.absoluteVec(new Vec3(8.5, 1.0, 8.5));
                        var src = new CommandSourceStack(CommandSource.NULL,
                                        mid, Vec2.ZERO, h.getLevel(),
                                        LevelBasedPermissionSet.GAMEMASTER,
                                        Component.literal("fwip-gametest"), server);

                        // The selector leaves out existing cloud entities, so only the two mobs
                        // are passed. The trailing instant argument is expected to skip formation,
                        // since phase 1 is asserted right away.
                        run(h, src, "fwip cloud make @e[distance=..3,type=!fwip:fight_cloud] instant");

                        FightCloud c = cloud(h);
                        h.assertTrue(c != null && c.phase() == 1 && c.fighterEntities().size() == 2,
                                        "/fwip cloud make did not start the brawl");
                        FightCloudTestAccess.wander(c, 0.0);
                        FightCloudTestAccess.hitInterval(c, 100000);

                        // Saving and loading keeps the fighters.
                        List<String> live = FightCloudTestAccess.describe(c);
                        // Both describe and saveLoad return string lists, so comparing them with
                        // equals checks that every fighter survives a save and load round trip in
                        // the same order.
                        List<String> loaded = FightCloudTestAccess.saveLoad(c);

                        h.assertTrue(live.equals(loaded), "save and load changed the fighters: "
                                        + live + " -> " + loaded);

                        // The brawl is addressed by the cloud's UUID string, the form the end
                        // subcommand takes here.
                        run(h, src, "fwip cloud end " + c.getStringUUID());

                        h.assertTrue(c.isEnded(), "/fwip cloud end did not end the brawl");
                        // Both fighters are found again by their UUIDs, which shows that ending
                        // through the command pops them back into the world.
                        h.assertTrue(byUuid(h, a.getUUID()) != null && byUuid(h, b.getUUID()) != null,
                                        "the fighters did not pop out");
                        h.succeed();
                });
        }

        // ---- Misc ----

        private static void misc() {
                // Dazed: no attack, no walking, no turning -- it stands in place -- for 40 ticks, then
                // normal.
                FwipGameTests.test("dart/fight_cloud_dazed", h -> {
                        Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, true);
                        // The dazed effect is applied directly through the behaviour with its
                        // default duration, without any cloud, so the daze is tested on its own.
                        dart().applyEffect(pig, null, dart().defaultDuration(), 1);

                        h.assertTrue(pig.hasEffect(dazed()) && !MobControl.mayMove(pig)
                                        && !MobControl.mayTurn(pig) && !MobControl.mayAttack(pig),
                                        "dazed: it can't move or act");
                        // Pins the default duration at 40 ticks, the figure the other tests rely
                        // on when they time their daze checks.
                        h.assertTrue(dart().defaultDuration() == 40, "dazed for 40");

                        // At 42 ticks the 40-tick daze has ended, and its ring visual must be back
                        // to 0.
                        h.runAfterDelay(42, () -> {
                                h.assertTrue(!pig.hasEffect(dazed()) && MobControl.mayMove(pig),
                                                "the daze did not end");
                                h.assertTrue(DartDataManager.visual(pig, "fwip:fight_dazed") == 0,
                                                "the dazed visual stayed");
                                h.succeed();
                        });
                });

                // The kick's launch speed rolls the cloud 3 blocks.
                FwipGameTests.test("dart/fight_cloud_kick_maths", h -> {
                        // A pure calculation with no world involved: the roll distance for the
                        // kick launch speed must be 3 blocks to within 0.01.
                        double v = FightCloudTestAccess.kickSpeed();
                        DartTestKit.assertNear(h, FightCloudTestAccess.rollDistance(v), 3.0, 0.01, "kick roll length");
                        h.succeed();
                });
        }
}
