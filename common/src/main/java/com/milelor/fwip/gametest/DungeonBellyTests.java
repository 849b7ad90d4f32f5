/*
 * Game tests for the dungeon-belly dart. Each test spawns an Iron Golem host, or a smaller mob,
 * player or boss to check who is refused. It then hits the host with the dart, opens a dungeon
 * directly, or runs a command, and inspects the Belly level, the dungeon's template, ledger
 * entries, occupants and saved records. register() calls eight grouping methods, and each one
 * hands named lambdas to FwipGameTests.test. The helpers keep no state of their own; every test
 * builds its own host and players. Synchronous bodies end the dungeon and remove players in
 * finally blocks. Timed ones do it in a last sequence step, after thenWaitUntil polls an assertion
 * or thenExecuteAfter waits a fixed number of ticks.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyContent;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyData;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDimension;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDungeon;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyDungeons;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyFrame;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyHeartHitbox;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyLeverBlock;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyMite;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyMouth;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyRollerBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyTemplate;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyTemplates;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyTesting;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.DungeonBellyDart;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** Dungeon Belly game tests. The hosts are Iron Golems, tall enough to get
 *  a dungeon; the tests go through the dart's hit, the Pull, the portals and
 *  the commands. */
public final class DungeonBellyTests {
    /**
     * Only static test builders live here, so no instance is ever made.
     */
    private DungeonBellyTests() {}

    /**
     * Shorthand for the dart singleton. The tests read its effect holder, its tick constants
     * (warnTicks, leverTicks, rollerPeriod) and call its callbacks through it.
     */
    private static DungeonBellyDart dart() { return DungeonBellyDart.get(); }

    /** The Belly's server level. */
    private static ServerLevel belly(GameTestHelper h) {
        // The Belly level is looked up from the test level's server each time. A missing dimension
        // throws at once with a named message, so a test fails there rather than with a null
        // dereference further on.
        ServerLevel l = BellyDimension.level(h.getLevel().getServer());
        if (l == null) throw new IllegalStateException("the fwip:belly dimension is missing");
        return l;
    }

    /** A standing Iron Golem facing south. */
    private static IronGolem golem(GameTestHelper h, boolean ai) {
        // With ai set, the golem comes from DartTestKit.puller; otherwise from DartTestKit.mob
        // with false. The no-AI variant is the host the lever_noai_host test relies on. Both spawn
        // at relative (8, 8).
        IronGolem g = ai ? DartTestKit.puller(h, EntityTypes.IRON_GOLEM, 8, 8)
                : DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 8, 8, false);
        // Yaw, head yaw and body yaw are all forced to 0, which faces south (+Z). The lever tests
        // measure movement along x and head turns from this known start: facing south, "left" is
        // +x and "right" is -x.
        g.snapTo(g.getX(), g.getY(), g.getZ(), 0, 0);
        g.setYHeadRot(0);
        g.setYBodyRot(0);
        return g;
    }

    /**
     * Goes through the real dart hit rather than BellyDungeons.open, so the effect, the stuck dart
     * and the dungeon all come from the normal path. The assertion makes a failed open stop the
     * test here, and callers may use the result without a null check.
     */
    private static BellyDungeon open(GameTestHelper h, LivingEntity host) {
        DartTestKit.hit(h, DartTypes.DUNGEON_BELLY, host);
        BellyDungeon d = BellyDungeons.of(host);
        h.assertTrue(d != null, "the dart opened no dungeon on " + host.getType().getDescriptionId());
        return d;
    }

    /** Puts a player just past the host's mouth window. */
    private static void atMouth(ServerPlayer p, LivingEntity host) {
        // The player is put 0.15 blocks along the mouth frame's normal from its centre, at the
        // host's foot height, with yaw 180 (facing north) and level pitch. The mouth's own portal
        // logic then carries the player in on a later tick.
        BellyFrame m = BellyMouth.frame(host);
        Vec3 c = m.center().add(m.normal().scale(0.15));
        p.snapTo(c.x, host.getY(), c.z, 180, 0);
    }

    /** A real player put into the dungeon through the host's mouth,
     *  synchronously. */
    private static ServerPlayer inside(GameTestHelper h, BellyDungeon d, LivingEntity host) {
        // Unlike atMouth, this calls BellyDungeons.enter directly with the mouth frame, so the
        // player is inside before the method returns. The enter result is asserted, and loaded()
        // then settles the connection so later teleports out behave as for a logged-in player.
        ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 12.5);
        h.assertTrue(BellyDungeons.enter(p, d, BellyMouth.frame(host), belly(h)),
                "the player could not go in");
        loaded(p);
        return p;
    }

    /** Finishes `p`'s pending client load and dimension change, as a
     *  connection tick would. */
    private static void loaded(ServerPlayer p) {
        // Ticks the client-load timeout until the connection reports the client loaded, capped at
        // 100,000 rounds so a connection that never reports loaded cannot hang the test thread.
        for (int i = 0; i < 100_000 && !p.connection.hasClientLoaded(); i++)
            p.connection.tickClientLoadTimeout();
        // Called after the loop to finish the dimension change left pending by the teleport into
        // the Belly.
        p.hasChangedDimension();
    }

    /** Ends the host's dungeon, if it has one. */
    private static void endAll(GameTestHelper h, LivingEntity host) {
        // A host with no dungeon is a no-op. Because of that, finally blocks can call this even
        // after the test body already ended the dungeon. The effect is cleared before end() is
        // called with the COMMAND reason.
        BellyDungeon d = BellyDungeons.of(host);
        if (d != null) {
            dart().clearEffect(host);
            BellyDungeons.end(d, BellyDungeons.EndReason.COMMAND);
        }
    }

    /** The Belly's ledger entries owned by `d`'s dungeon. */
    private static int ledger(ServerLevel belly, BellyDungeon d) {
        // Walks every ledger entry of the Belly level. An entry counts only when its optional
        // handle is present and equal to d.handle; entries with no handle never count. The tests
        // expect more than 500 after a build and exactly 0 once the dungeon is gone.
        int n = 0;
        for (WorldChangeLedger.Entry e : WorldChangeLedger.entries(belly))
            if (e.handle().map(d.handle::equals).orElse(false)) n++;
        return n;
    }

    /** Nothing at all built inside `d`'s bounding box. */
    private static boolean cellEmpty(ServerLevel belly, BellyDungeon d) {
        // Reads every position of the template's sx by sy by sz box, offset from d.origin. It
        // stops at the first non-air block. For a 15 x 9 x 15 template that is up to 2,025 reads.
        BellyTemplate t = d.template;
        for (int y = 0; y < t.sy; y++)
            for (int z = 0; z < t.sz; z++)
                for (int x = 0; x < t.sx; x++)
                    if (!belly.getBlockState(d.origin.offset(x, y, z)).isAir()) return false;
        return true;
    }

    /**
     * Registration only: each call below adds a group of named tests, and none of them runs here.
     */
    public static void register() {
        eligibility();
        templates();
        entering();
        levers();
        heart();
        exits();
        crashSafety();
        world();
    }

    // --- the dart and who may be eaten -------------------------------------

    private static void eligibility() {
        // The full success path of a dart hit on a tall mob: effect length, template choice, mite
        // roll, built heart, ledger entries, saved record, heart hitbox and the stuck dart.
        FwipGameTests.test("dart/dungeon_belly_dart_on_mob", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            // The effect's duration must be 600 ticks, give or take one tick.
            MobEffectInstance e = g.getEffect(dart().effectHolder());
            h.assertTrue(e != null && Math.abs(e.getDuration() - 600) <= 1,
                    "fwip:dungeon_belly_dart for 600, got "
                            + (e == null ? "none" : e.getDuration()));
            ServerLevel belly = belly(h);
            // The rolled template must be one of the registered names; the message counts four,
            // matching the templates test.
            h.assertTrue(BellyTemplates.NAMES.contains(d.template.name),
                    "one of the 4 templates: " + d.template.name);
            h.assertTrue(d.mitesTotal() >= 2 && d.mitesTotal() <= 4,
                    "2 to 4 mites, rolled " + d.mitesTotal());
            h.assertTrue(d.template.heart != null
                            && BellyTesting.state(belly, d, d.template.heart)
                            .is(BellyContent.HEART.get()), "the heart is built");
            // More than 500 owned entries shows that the built blocks were logged with this
            // dungeon's handle, which is what the end and crash tests later rely on to remove
            // them.
            h.assertTrue(ledger(belly, d) > 500,
                    "the dungeon's blocks are in the ledger: " + ledger(belly, d));
            // The record is looked up by the host's UUID on the server, not through the live
            // dungeon object.
            h.assertTrue(BellyTesting.record(h.getLevel().getServer(), g.getUUID()) != null,
                    "recorded with the host's UUID");
            // The heart hitbox is an entity in the Belly level, searched for within the dungeon's
            // box.
            h.assertTrue(!belly.getEntitiesOfClass(BellyHeartHitbox.class,
                    d.box(), x -> true).isEmpty(), "the heart's hitbox is there");
            DartTestKit.assertStuck(h, g, 1);
            // Ends the dungeon before succeeding so no blocks or hitbox are left for the following
            // tests.
            endAll(h, g);
            h.succeed();
        });

        // A pig is 0.9 tall: too small for a dungeon, so the dart acts as a
        // Plain Dart.
        FwipGameTests.test("dart/dungeon_belly_dart_too_small", h -> {
            // The damage check below compares health before and after: a fall of exactly 2 (within
            // 0.01) is the plain-dart damage, and no effect or dungeon may be present.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.DUNGEON_BELLY, pig);
            h.assertTrue(pig.getActiveEffects().isEmpty() && BellyDungeons.of(pig) == null,
                    "a pig (0.9 tall) gets no dungeon");
            DartTestKit.assertNear(h, before - pig.getHealth(), 2.0, 0.01,
                    "it acts as a Plain Dart: 2 damage");
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });

        // Bosses are immune (Control), however tall.
        FwipGameTests.test("dart/dungeon_belly_dart_boss", h -> {
            // The Warden is tall, so only the boss rule can account for the missing effect and
            // dungeon.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.DUNGEON_BELLY, w);
            h.assertTrue(w.getActiveEffects().isEmpty() && BellyDungeons.of(w) == null,
                    "bosses are immune (Control), even tall ones");
            h.succeed();
        });

        FwipGameTests.test("dart/dungeon_belly_dart_player", h -> {
            // A survival test player gets neither the effect nor a dungeon, but assertStuck-style
            // behavior is not checked here.
            Player p = DartTestKit.player(h, GameType.SURVIVAL);
            DartTestKit.hit(h, DartTypes.DUNGEON_BELLY, p);
            h.assertTrue(p.getActiveEffects().isEmpty() && BellyDungeons.of(p) == null,
                    "players are immune: only the dart");
            h.succeed();
        });

        FwipGameTests.test("dart/dungeon_belly_dart_barbed", h -> {
            IronGolem g = golem(h, false);
            float before = g.getHealth();
            // The extra null and true arguments make the hit barbed. The expected damage then
            // rises to 2.5, while the dungeon and effect are the same as for a plain hit.
            DartTestKit.hit(h, DartTypes.DUNGEON_BELLY, g, null, true);
            h.assertTrue(BellyDungeons.of(g) != null && g.hasEffect(dart().effectHolder()),
                    "barbed: the same effect");
            h.assertTrue(StuckDarts.list(g).get(0).barbed(), "the dart sticks barbed");
            DartTestKit.assertNear(h, before - g.getHealth(), 2.5, 0.01, "barbed damage");
            endAll(h, g);
            h.succeed();
        });

        FwipGameTests.test("dart/dungeon_belly_dart_pull", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            // The first stuck dart is the one just fired, and it is passed into the PullContext as
            // the dart being pulled.
            StuckDart dart = StuckDarts.list(g).get(0);

            // The remaining duration is read right before and after a pull whose context carries
            // 0.5. The result must be about half, within 2 ticks; for example, 598 before must
            // give 297 to 301 after.
            int before = g.getEffect(dart().effectHolder()).getDuration();
            dart().onPulled(new PullContext(h.getLevel(), g, null, dart, dart(), 0.5, false));
            int after = g.getEffect(dart().effectHolder()).getDuration();
            h.assertTrue(Math.abs(after - before * 0.5) <= 2,
                    "Reduce: time left halved (" + before + " -> " + after + ")");

            // Within the warning, a pull must not cut the warning short.
            ServerPlayer p = inside(h, d, g);
            try {
                // The effect is replaced with a fresh 30-tick one, which this test treats as
                // already in the warning window. After the pull, at least warnTicks() - 1 must
                // remain, so a plain halving of 30 down to 15 fails whenever warnTicks() exceeds
                // 16.
                g.removeEffect(dart().effectHolder());
                g.addEffect(new MobEffectInstance(dart().effectHolder(), 30, 0));
                dart().onPulled(new PullContext(h.getLevel(), g, null, dart, dart(), 0.5, false));
                int left = g.getEffect(dart().effectHolder()).getDuration();
                h.assertTrue(left >= dart().warnTicks() - 1,
                        "the warning is kept whole: " + left + " left");
            } finally {
                endAll(h, g);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // The effect given without a dart to a small mob opens no dungeon.
        FwipGameTests.test("dungeon_belly/effect_without_dart_on_small_or_player", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 4, false);
            // The effect is applied with a null source. The dungeon must stay closed because the
            // pig is too small, even though no dart was involved.
            dart().applyEffect(pig, null, 100, 1);
            h.assertTrue(BellyDungeons.of(pig) == null,
                    "an effect given by command to a small mob opens nothing");
            h.succeed();
        });
    }

    // --- the templates ----------------------------------------------------

    private static void templates() {
        // All 4 templates in one pass.
        FwipGameTests.test("dungeon_belly/templates", h -> {
            // Each template is loaded from the server by name, and all structural checks run on
            // the template's own block grid, relative to its corner, before anything is built.
            for (String name : BellyTemplates.NAMES) {
                BellyTemplate t = BellyTemplates.get(h.getLevel().getServer(), name);
                // Every template must be exactly 15 wide, 9 high and 15 deep; cellEmpty and the
                // other tests scan that box.
                h.assertTrue(t.sx == 15 && t.sy == 9 && t.sz == 15,
                        name + " is 15 x 9 x 15");
                h.assertTrue(t.heart != null, name + " has a heart");
                // One exit portal, six throat blocks forming the 3 x 2 window, and at least two
                // pores where mites come out.
                h.assertTrue(t.exits.size() == 1, name + " has one exit portal");
                h.assertTrue(t.throats.size() == 6, name + " has a 3 x 2 throat window");
                h.assertTrue(t.pores.size() >= 2, name + " has pores");
                // Four levers, four distinct actions.
                Set<BellyLeverBlock.Action> actions = EnumSet.noneOf(BellyLeverBlock.Action.class);
                for (BlockPos l : t.levers)
                    actions.add(t.state(l.getX(), l.getY(), l.getZ())
                            .getValue(BellyLeverBlock.ACTION));
                h.assertTrue(t.levers.size() == 4 && actions.size() == 4,
                        name + " has the 4 levers");
                // The arrival is in the chute's air, above the spongy floor,
                // and the chute has its peep window.
                BlockPos a = BlockPos.containing(t.arrival);
                h.assertTrue(t.state(a.getX(), a.getY(), a.getZ()).is(Blocks.LIGHT),
                        name + ": the arrival is in the chute's air");
                // The spongy floor may sit at template y 1 or y 2 under the arrival column; either
                // one passes.
                BlockState under = t.state(a.getX(), 1, a.getZ());
                BlockState under2 = t.state(a.getX(), 2, a.getZ());
                h.assertTrue(under.is(BellyContent.SPONGE.get())
                                || under2.is(BellyContent.SPONGE.get()),
                        name + ": the chute lands on the spongy floor");
                // The peep window is found from the entry centre: x and z are floored, y is
                // floored after adding 0.5, and z gets 2 more. For example, entryCenter (7.5, 2.6,
                // 1.2) checks block (7, 3, 3), which must be LIGHT.
                h.assertTrue(t.state((int) Math.floor(t.entryCenter.x),
                                (int) Math.floor(t.entryCenter.y + 0.5),
                                (int) Math.floor(t.entryCenter.z) + 2).is(Blocks.LIGHT),
                        name + ": the chute's peep window");
                // Only the template named gizzard is scanned block by block for rollers, and it
                // needs at least three.
                if (name.equals("gizzard")) {
                    int rollers = 0;
                    for (int y = 0; y < t.sy; y++)
                        for (int z = 0; z < t.sz; z++)
                            for (int x = 0; x < t.sx; x++)
                                if (t.state(x, y, z).is(BellyContent.ROLLER.get())) rollers++;
                    h.assertTrue(rollers >= 3, "the gizzard has its rollers");
                }
            }
            h.succeed();
        });

        // Each template builds with its exit portal and is cleared exactly.
        FwipGameTests.test("dungeon_belly/each_template_builds", h -> {
            // One golem is reused for every template. Each dungeon is ended before the next one
            // opens, so each build starts on a host with no dungeon.
            IronGolem g = golem(h, false);
            ServerLevel belly = belly(h);
            for (String name : BellyTemplates.NAMES) {
                // Opened by name directly, skipping the dart and its random template roll, so each
                // template is built on purpose.
                BellyDungeon d = BellyDungeons.open(g, name);
                h.assertTrue(d != null && d.template.name.equals(name), "opens " + name);
                h.assertTrue(BellyTesting.state(belly, d, d.template.exits.get(0))
                        .is(BellyContent.EXIT.get()),
                        name + ": the exit portal is built");
                BellyDungeons.end(d, BellyDungeons.EndReason.COMMAND);
                // After end() with the COMMAND reason, both the blocks and the ledger entries
                // owned by this dungeon must be gone right away, in the same tick.
                h.assertTrue(cellEmpty(belly, d) && ledger(belly, d) == 0,
                        name + ": cleared exactly");
            }
            h.succeed();
        });
    }

    // --- going in and out through the real portals ------------------------

    private static void entering() {
        // The player only stands at the mouth; the test passes only once the mouth's own tick
        // logic has moved them into the Belly.
        FwipGameTests.test("dungeon_belly/walk_into_mouth", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 12.5);
            atMouth(p, g);
            // thenWaitUntil repeats the dimension assertion every tick until it stops throwing, so
            // the crossing may take any number of ticks within the test's time limit.
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(BellyDimension.is(p.level()),
                            "walking into the mouth goes into the pocket dimension"))
                    .thenExecute(() -> {
                        h.assertTrue(BellyDungeons.inside(p) == d
                                        && d.occupants().contains(p.getUUID()),
                                "inside that host's dungeon");
                        // A positive depth in the entry frame means the player is on the inner
                        // side of the window plane, and the box check keeps them within this
                        // dungeon's cell.
                        BellyFrame entry = BellyTesting.entryFrame(d);
                        h.assertTrue(entry.depth(p.position()) > 0
                                        && d.box().contains(p.position()),
                                "in the entry chute, past the window");
                        // The return point must name the test level's dimension and lie within 4
                        // blocks of the golem, because it is where players are sent back to after
                        // a crash.
                        BellyData.ReturnPoint rp = BellyTesting.returnPoint(
                                h.getLevel().getServer(), p.getUUID());
                        h.assertTrue(rp != null && rp.level() == h.getLevel().dimension()
                                        && rp.pos().distanceTo(g.position()) < 4,
                                "a return point at the host's feet is saved");
                    })
                    .thenExecute(() -> { endAll(h, g); DartTestKit.leave(h, p); })
                    .thenSucceed();
        });

        // Flying creative players and spectators pass through the mouth.
        FwipGameTests.test("dungeon_belly/flying_and_spectators_pass", h -> {
            // Two players are set up: one in creative mode and flying, the other a spectator. Both
            // are placed at the mouth.
            IronGolem g = golem(h, false);
            open(h, g);
            ServerPlayer fly = DartTestKit.realPlayer(h, 8.5, 12.5);
            ServerPlayer spec = DartTestKit.realPlayer(h, 8.5, 13.5);
            fly.setGameMode(GameType.CREATIVE);
            fly.getAbilities().flying = true;
            spec.setGameMode(GameType.SPECTATOR);
            atMouth(fly, g);
            atMouth(spec, g);
            // After 5 idle ticks both must still be in the test level. The assertion is made once,
            // not polled, so a late crossing after those ticks would not be caught.
            h.startSequence()
                    .thenIdle(5)
                    .thenExecute(() -> {
                        h.assertTrue(!BellyDimension.is(fly.level())
                                && !BellyDimension.is(spec.level()),
                                "flying creative players and spectators pass through");
                        endAll(h, g);
                        DartTestKit.leave(h, fly);
                        DartTestKit.leave(h, spec);
                    })
                    .thenSucceed();
        });

        FwipGameTests.test("dungeon_belly/swallows_items_and_mobs", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);

            // An item, held at the mouth with no velocity.
            BellyFrame m = BellyMouth.frame(g);
            // The apples sit 0.1 along the mouth normal, nearer the window than the player spot in
            // atMouth. Gravity and velocity are zeroed so they stay in the window.
            Vec3 c = m.center().add(m.normal().scale(0.1));
            ItemEntity item = new ItemEntity(h.getLevel(), c.x, c.y, c.z,
                    new ItemStack(Items.APPLE, 3));
            item.setDeltaMovement(Vec3.ZERO);
            item.setNoGravity(true);
            h.getLevel().addFreshEntity(item);

            // A zombie, held at the mouth too.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 12, false);
            // The zombie is held half a block above the host's feet and 0.1 further along z than
            // the item, facing north.
            z.snapTo(c.x, g.getY() + 0.5, c.z + 0.1, 180, 0);
            z.setNoGravity(true);

            ServerLevel belly = belly(h);
            // Each tick, both entities are pinned back to the mouth only while they are still in
            // the test level. Once one has been moved into the Belly, its level no longer matches,
            // so the pinning stops and does not drag it back out.
            h.onEachTick(() -> {
                BellyFrame f = BellyMouth.frame(g); // read fresh each tick
                Vec3 at = f.center().add(f.normal().scale(0.1));
                if (item.isAlive() && item.level() == h.getLevel()) {
                    item.setPos(at.x, at.y, at.z);
                    item.setDeltaMovement(Vec3.ZERO);
                }
                if (z.isAlive() && z.level() == h.getLevel())
                    z.setPos(at.x, g.getY() + 0.5, at.z + 0.1);
            });

            // Both checks live in one polled step, so the sequence goes on only when the apples
            // and the zombie are both inside the dungeon's box in the Belly.
            h.startSequence()
                    .thenWaitUntil(() -> {
                        h.assertTrue(!belly.getEntitiesOfClass(ItemEntity.class, d.box(),
                                x -> x.getItem().is(Items.APPLE)).isEmpty(),
                                "the apples fell into the chute");
                        h.assertTrue(!belly.getEntitiesOfClass(Zombie.class, d.box(),
                                x -> true).isEmpty(), "the zombie is in the chute");
                    })
                    .thenExecute(() -> {
                        // The dungeon is ended, and the apples and zombie are then looked for near
                        // the golem in the same step. This means ending puts swallowed entities
                        // back out at once, within 4 blocks of the host's box.
                        endAll(h, g);
                        // Spat out at the host's feet.
                        h.assertTrue(!h.getLevel().getEntitiesOfClass(ItemEntity.class,
                                        g.getBoundingBox().inflate(4), x -> x.getItem().is(Items.APPLE))
                                .isEmpty(), "the apples came back out at its feet");
                        h.assertTrue(!h.getLevel().getEntitiesOfClass(Zombie.class,
                                        g.getBoundingBox().inflate(4), x -> true).isEmpty(),
                                "so did the zombie");
                    })
                    .thenSucceed();
        });

        // The /fwip belly commands, run from a gamemaster-level source.
        FwipGameTests.test("dungeon_belly/command_open_enter", h -> {
            IronGolem g = golem(h, false);
            ServerPlayer p = DartTestKit.realPlayer(h, 3.5, 3.5);
            MinecraftServer server = h.getLevel().getServer();
            // The source has no output sink, sits at relative (8.5, 1, 2.5) made absolute, has
            // zero rotation, and carries GAMEMASTER permission, which the belly commands are run
            // under here.
            CommandSourceStack src = new CommandSourceStack(CommandSource.NULL,
                    h.absoluteVec(new Vec3(8.5, 1, 2.5)), Vec2.ZERO, h.getLevel(),
                    LevelBasedPermissionSet.GAMEMASTER, Component.literal("fwip-gametest"), server);
            try {
                // performPrefixedCommand runs the text as a command; entities are named by their
                // UUID strings. Each command's effect is asserted right after it returns, so all
                // four must act at once.
                server.getCommands().performPrefixedCommand(src,
                        "fwip belly open " + g.getStringUUID() + " ribcage");
                BellyDungeon d = BellyDungeons.of(g);
                h.assertTrue(d != null && d.template.name.equals("ribcage")
                                && g.hasEffect(dart().effectHolder()),
                        "/fwip belly open <entity> ribcage");

                server.getCommands().performPrefixedCommand(src,
                        "fwip belly enter " + p.getStringUUID() + " " + g.getStringUUID());
                // The enter command must place the player in that host's dungeon and in the Belly
                // dimension right away.
                h.assertTrue(BellyDungeons.inside(p) == d && BellyDimension.is(p.level()),
                        "/fwip belly enter <player> <entity>");

                server.getCommands().performPrefixedCommand(src,
                        "fwip belly lever " + g.getStringUUID() + " freeze");
                // leverActive reads the dungeon's running action, not the lever block, so this
                // shows the command started the FREEZE action itself.
                h.assertTrue(BellyTesting.leverActive(d, BellyLeverBlock.Action.FREEZE),
                        "/fwip belly lever <entity> freeze");

                server.getCommands().performPrefixedCommand(src,
                        "fwip belly end " + g.getStringUUID());
                // The end command must do three things in one go: drop the dungeon, remove the
                // effect, and put the player out of the Belly.
                h.assertTrue(BellyDungeons.of(g) == null
                                && !g.hasEffect(dart().effectHolder())
                                && !BellyDimension.is(p.level()),
                        "/fwip belly end <entity>");
            } finally {
                // Runs even when an assertion fails. endAll does nothing if the end command
                // already worked.
                endAll(h, g);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });
    }

    // --- the levers ---------------------------------------------------------

    private static Consumer<GameTestHelper> lever(BellyLeverBlock.Action action) {
        // Builds one test body per action. Every lever test then shares the same setup, timing and
        // reset checks, and only the expected movement differs.
        return h -> {
            // An AI host is used so the lever actions are shown working against normal mob
            // movement.
            IronGolem g = golem(h, true);
            BellyDungeon d = open(h, g);
            ServerLevel belly = belly(h);
            // Position and head yaw are recorded before the pull, and the checks after 30 ticks
            // are measured against them.
            Vec3 start = g.position();
            float headStart = g.getYHeadRot();

            // Pulled through the API rather than by a player; the first pull of an idle lever must
            // return true.
            h.assertTrue(BellyDungeons.pullLever(d, action), "the lever pulls");
            BlockPos leverPos = null;
            // Finds the template lever whose built block has this action. If several matched, the
            // last would win, but the templates test requires one per action. lp is an effectively
            // final copy so the sequence lambdas can capture it.
            for (BlockPos l : d.template.levers)
                if (BellyTesting.state(belly, d, l).getValue(BellyLeverBlock.ACTION) == action)
                    leverPos = l;
            BlockPos lp = leverPos;
            h.assertTrue(lp != null && BellyTesting.state(belly, d, lp)
                    .getValue(BellyLeverBlock.PULLED), "the lever is down");

            h.startSequence()
                    .thenExecuteAfter(30, () -> {
                        Vec3 moved = g.position().subtract(start);
                        switch (action) {
                            case LEFT -> h.assertTrue(moved.x > 0.5 && Math.abs(moved.z) < 1.0,
                                    "walks left: moved " + moved);
                            case RIGHT -> h.assertTrue(moved.x < -0.5 && Math.abs(moved.z) < 1.0,
                                    "walks right: moved " + moved);
                            case HEAD -> h.assertTrue(Math.abs(Mth.wrapDegrees(
                                            g.getYHeadRot() - headStart - 90)) < 20,
                                    "turns its head 90 degrees: " + headStart + " -> "
                                            + g.getYHeadRot());
                            case FREEZE -> h.assertTrue(MobControl.isHeld(g,
                                            BellyTesting.freezeHoldId())
                                            && !MobControl.mayMove(g)
                                            && !MobControl.mayAttack(g),
                                    "frozen: can't move or attack");
                        }
                        // A lever, once pulled, stays pulled until it ends.
                        h.assertTrue(!BellyDungeons.pullLever(d, action),
                                "a lever that is down can't be pulled again");
                    })
                    .thenExecuteAfter(dart().leverTicks() - 30 + 3, () -> {
                        h.assertTrue(!BellyTesting.leverActive(d, action),
                                "the action ran out after 60 ticks");
                        h.assertTrue(!BellyTesting.state(belly, d, lp)
                                .getValue(BellyLeverBlock.PULLED), "the lever reset");
                        // Only FREEZE leaves a hold on the mob, so only it gets the extra check
                        // that the hold was lifted.
                        if (action == BellyLeverBlock.Action.FREEZE)
                            h.assertTrue(!MobControl.isHeld(g, BellyTesting.freezeHoldId()),
                                    "unfrozen");
                        endAll(h, g);
                    })
                    .thenSucceed();
        };
    }

    private static void levers() {
        // The four lever tests share the lever() body and differ only in the action.
        FwipGameTests.test("dungeon_belly/lever_left", lever(BellyLeverBlock.Action.LEFT));
        FwipGameTests.test("dungeon_belly/lever_right", lever(BellyLeverBlock.Action.RIGHT));
        FwipGameTests.test("dungeon_belly/lever_head", lever(BellyLeverBlock.Action.HEAD));
        FwipGameTests.test("dungeon_belly/lever_freeze", lever(BellyLeverBlock.Action.FREEZE));

        // A host without AI still walks and turns its head when the levers
        // are pulled, while its body keeps facing ahead.
        FwipGameTests.test("dungeon_belly/lever_noai_host", h -> {
            // A no-AI golem is used, so any movement or head turn can only come from the lever
            // actions, not from the mob's own goals.
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            Vec3 start = g.position();
            float headStart = g.getYHeadRot();
            // Two actions run together here; both pulls must return true, so one lever's action
            // does not block another.
            h.assertTrue(BellyDungeons.pullLever(d, BellyLeverBlock.Action.LEFT)
                            && BellyDungeons.pullLever(d, BellyLeverBlock.Action.HEAD),
                    "both levers pull");
            // Checked after only 15 ticks, half the wait of the AI test. The walk and head turn
            // must therefore show up within that time even without AI.
            h.startSequence()
                    .thenExecuteAfter(15, () -> {
                        Vec3 moved = g.position().subtract(start);
                        h.assertTrue(moved.x > 0.5 && Math.abs(moved.z) < 1.0,
                                "a NoAI host still walks left: moved " + moved);
                        h.assertTrue(Math.abs(Mth.wrapDegrees(
                                        g.getYHeadRot() - headStart - 90)) < 20,
                                "and turns its head: " + headStart + " -> " + g.getYHeadRot());
                        // The body yaw must stay within 1 degree of the starting 0 while the head
                        // turns, so the HEAD action moves only the head.
                        h.assertTrue(Math.abs(Mth.wrapDegrees(g.getYRot())) < 1,
                                "its body stays put");
                        endAll(h, g);
                        // Right after endAll, the head yaw must be within 1 degree of the body
                        // yaw. Ending the dungeon must reset the head turn at once, not over later
                        // ticks.
                        h.assertTrue(Math.abs(Mth.wrapDegrees(
                                g.getYHeadRot() - g.yBodyRot)) < 1,
                                "once the actions end its head looks ahead again");
                    })
                    .thenSucceed();
        });

        // A player inside pulls a lever by using it.
        FwipGameTests.test("dungeon_belly/lever_block_use", h -> {
            IronGolem g = golem(h, true);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            ServerLevel belly = belly(h);
            try {
                // Template lever positions are relative, so they are offset by d.origin to get the
                // built block in the Belly.
                BlockPos lp = d.origin.offset(d.template.levers.get(0));
                BlockState s = belly.getBlockState(lp);
                // The hit names the lever's centre and its FACING side, as a click on that face
                // would.
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(lp),
                        s.getValue(BellyLeverBlock.FACING), lp, false);
                // The player stands one block out along FACING from the lever, half a block lower,
                // so the use comes from the side the lever faces.
                p.snapTo(lp.getX() + 0.5 + s.getValue(BellyLeverBlock.FACING).getStepX(),
                        lp.getY() - 0.5,
                        lp.getZ() + 0.5 + s.getValue(BellyLeverBlock.FACING).getStepZ(),
                        0, 0);
                // useItemOn with an empty main hand goes through the server's normal block-use
                // path, so the lever block's own use handling runs, not a test shortcut.
                p.gameMode.useItemOn(p, belly, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit);
                h.assertTrue(belly.getBlockState(lp).getValue(BellyLeverBlock.PULLED),
                        "a player pulls a Belly Lever by using it");
                // The action is read from the block state captured before the use, and it must now
                // be running on the host.
                h.assertTrue(BellyTesting.leverActive(d, s.getValue(BellyLeverBlock.ACTION)),
                        "and its action runs on the host");

                // A second lever, in adventure mode.
                p.setGameMode(GameType.ADVENTURE);
                BlockPos lp2 = d.origin.offset(d.template.levers.get(1));
                BlockState s2 = belly.getBlockState(lp2);
                BlockHitResult hit2 = new BlockHitResult(Vec3.atCenterOf(lp2),
                        s2.getValue(BellyLeverBlock.FACING), lp2, false);
                p.gameMode.useItemOn(p, belly, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit2);
                h.assertTrue(belly.getBlockState(lp2).getValue(BellyLeverBlock.PULLED),
                        "in adventure mode too");
            } finally {
                endAll(h, g);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });
    }

    // --- the beating heart ----------------------------------------------------

    private static void heart() {
        FwipGameTests.test("dungeon_belly/heart_damage", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            try {
                float before = g.getHealth();
                // heartStrike applies a heart hit as player p. Each hit must take exactly 10
                // health from the host, and the totals are counted from the same starting health.
                BellyTesting.heartStrike(d, p);
                DartTestKit.assertNear(h, before - g.getHealth(), 10, 0.01,
                        "each hit on the heart deals 10 to the host");
                DamageSource last = g.getLastDamageSource();
                // The damage type must be fwip:heartbeat, and the damage must be credited to the
                // player who struck, not to the host or the dungeon.
                h.assertTrue(last != null && last.is(BellyContent.HEARTBEAT)
                                && last.getEntity() == p,
                        "fwip:heartbeat, attributed to the player");
                BellyTesting.heartStrike(d, p);
                DartTestKit.assertNear(h, before - g.getHealth(), 20, 0.01, "two hits, 20");
            } finally {
                endAll(h, g);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // A charged punch on the heart's hitbox, in adventure mode, counts
        // once; neither the heart nor the walls can be broken.
        FwipGameTests.test("dungeon_belly/heart_hit_by_punch", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            ServerLevel belly = belly(h);
            try {
                // The hitbox entity is what a player actually punches. get(0) throws if the
                // dungeon has none.
                BellyHeartHitbox hb = belly.getEntitiesOfClass(BellyHeartHitbox.class,
                        d.box(), x -> true).get(0);
                float before = g.getHealth();

                p.setGameMode(GameType.ADVENTURE);
                // Charge like a real player: ticks accrue the attack strength.
                for (int i = 0; i < 40; i++) p.doTick();

                p.attack(hb);
                DartTestKit.assertNear(h, before - g.getHealth(), 10, 0.01,
                        "a charged punch on the heart (adventure mode) counts");

                // An immediate second click does not count.
                p.attack(hb);
                DartTestKit.assertNear(h, before - g.getHealth(), 10, 0.01,
                        "spam-clicking does not count every click");

                // Even in creative mode, the heart and the walls don't break.
                p.setGameMode(GameType.CREATIVE);
                // Even a creative player's destroyBlock must leave the heart block in place.
                BlockPos hp = d.origin.offset(d.template.heart);
                p.gameMode.destroyBlock(hp);
                h.assertTrue(belly.getBlockState(hp).is(BellyContent.HEART.get()),
                        "the heart can't be broken");
                // The cell's origin corner is taken as a wall block here, since cellEmpty scans
                // from that corner and the templates build walls there.
                BlockPos wall = d.origin.offset(0, 0, 0);
                p.gameMode.destroyBlock(wall);
                h.assertTrue(!belly.getBlockState(wall).isAir(),
                        "nor can the walls");
            } finally {
                endAll(h, g);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        FwipGameTests.test("dungeon_belly/heart_kills_host", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            // Health 5 is below the 10 of one strike, so a single strike kills the host and the
            // dungeon must end with the player put out.
            g.setHealth(5);
            BellyTesting.heartStrike(d, p);
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(!BellyDimension.is(p.level()),
                            "the host dies: the player is spat out"))
                    .thenExecute(() -> {
                        h.assertTrue(BellyDungeons.of(g) == null, "the dungeon ended");
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });
    }

    // --- the ways out --------------------------------------------------------

    /** The shared exit assertions, for the teleport-out exits. */
    private static void spat(GameTestHelper h, ServerPlayer p, LivingEntity host, String why) {
        // The player must be in the host's level and within half the host's width plus 3 blocks of
        // its position. For an Iron Golem, 1.4 wide, that limit is 3.7.
        h.assertTrue(p.level() == host.level(), why + ": back in the host's world");
        h.assertTrue(p.position().distanceTo(host.position())
                        < host.getBbWidth() / 2 + 3,
                why + ": at the host's feet, got " + p.position() + " vs " + host.position());
    }

    private static void exits() {
        // Effect ends: spat out facing away from the host, and the cell is
        // cleared exactly once the player is gone.
        FwipGameTests.test("dungeon_belly/exit_effect_end", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            ServerLevel belly = belly(h);

            // Removing the effect is the trigger for ending; the test waits for its knock-on
            // effects rather than calling end itself.
            g.removeEffect(dart().effectHolder());
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(!BellyDimension.is(p.level()),
                            "the effect ended: spat out"))
                    .thenExecute(() -> {
                        spat(h, p, g, "effect end");
                        // away is the horizontal direction from host to player, and look is the
                        // player's yaw as a unit vector with pitch 0. A dot product above 0.3
                        // means the facing is within about 72.5 degrees of straight away from the
                        // host.
                        Vec3 away = p.position().subtract(g.position());
                        Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
                        h.assertTrue(look.dot(new Vec3(away.x, 0, away.z).normalize()) > 0.3,
                                "facing away from it (yaw " + p.getYRot() + ")");
                        DartTestKit.leave(h, p);
                    })
                    .thenWaitUntil(() -> {
                        h.assertTrue(cellEmpty(belly, d) && ledger(belly, d) == 0,
                                "the cell is cleared exactly");
                        h.assertTrue(BellyTesting.record(h.getLevel().getServer(),
                                g.getUUID()) == null, "and the record dropped");
                    })
                    .thenSucceed();
        });

        // Host removed: spat out at its last spot, and the cell is freed.
        FwipGameTests.test("dungeon_belly/exit_host_removed", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            Vec3 was = g.position();
            // discard() removes the golem outright. The player must land within 3.5 blocks of its
            // last position, and the dungeon must no longer own its cell.
            g.discard();
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(!BellyDimension.is(p.level()),
                            "the host was removed: spat out"))
                    .thenExecute(() -> {
                        h.assertTrue(p.position().distanceTo(was) < 3.5,
                                "at the host's last spot");
                        h.assertTrue(BellyDungeons.byCell(d.cell) != d, "the cell is freed");
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });

        // Host unloaded: spat out, and the record STAYS - that is what lets
        // the same dungeon be there again when the host is.
        FwipGameTests.test("dungeon_belly/exit_host_unloaded", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            Vec3 was = g.position();
            // Removed with the chunk-unload reason. The test then requires the record to keep the
            // template name, unlike the removal and effect-end tests.
            g.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK); // what chunk unload does
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(!BellyDimension.is(p.level()),
                            "the host unloaded: spat out"))
                    .thenExecute(() -> {
                        h.assertTrue(p.position().distanceTo(was) < 3.5, "at the host's last spot");
                        BellyData.Record r = BellyTesting.record(
                                h.getLevel().getServer(), g.getUUID());
                        h.assertTrue(r != null && r.template().equals(d.template.name),
                                "the record stays, to rebuild the same dungeon when it is back");
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });

        // Once a player is inside, the host's chunk is held by a ticket.
        FwipGameTests.test("dungeon_belly/host_held_while_occupied", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            // The host chunk's packed key is taken before the player goes in, so the ticket lookup
            // uses the chunk the host stands in.
            long key = ChunkPos.containing(g.blockPosition()).pack();
            TicketStorage tickets = h.getLevel().getDataStorage()
                    .computeIfAbsent(TicketStorage.TYPE);
            // The ticket is checked right after the synchronous enter, so it must be added while
            // the player is entering, not on a later tick.
            ServerPlayer p = inside(h, d, g);
            try {
                h.assertTrue(tickets.getTickets(key).stream()
                                .anyMatch(t -> t.getType() == BellyContent.HOST_TICKET.get()),
                        "the host's chunk is held from the moment a player goes in");
            } finally {
                endAll(h, g);
                DartTestKit.leave(h, p);
            }
            h.succeed();
        });

        // The exit tunnel, through its touch handler: players and items go
        // out, mites stay in.
        FwipGameTests.test("dungeon_belly/exit_tunnel", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            ServerLevel belly = belly(h);
            BlockPos exit = d.origin.offset(d.template.exits.get(0));

            // The player is placed one unit down and 0.05 out in the exit frame's local axes,
            // facing against the frame normal, as if walking into the exit.
            BellyFrame ef = BellyTesting.exitFrame(d);
            Vec3 at = ef.fromLocal(0, -1, 0.05);
            p.snapTo(at.x, at.y, at.z, BellyFrame.yawOf(ef.normal().scale(-1)), 0);
            // touchExit calls the exit block's touch handling directly, so the move out happens
            // before the next assertion, with no ticks in between.
            BellyTesting.touchExit(belly, exit, p);
            h.assertTrue(!BellyDimension.is(p.level()), "the exit tunnel leads out");
            spat(h, p, g, "exit tunnel");
            // Leaving by the exit ends only this player's stay: the host keeps the same dungeon,
            // and the player is no longer counted inside.
            h.assertTrue(BellyDungeons.of(g) == d && BellyDungeons.inside(p) == null,
                    "the dungeon goes on without them");
            Vec3 away = p.position().subtract(g.position());
            Vec3 look = Vec3.directionFromRotation(0, p.getYRot());
            h.assertTrue(look.dot(new Vec3(away.x, 0, away.z).normalize()) > 0.3,
                    "walking out of the portal: facing away from the host");

            // An item at the exit comes out at the host's side.
            ItemEntity item = new ItemEntity(belly, at.x, at.y + 0.5, at.z,
                    new ItemStack(Items.BONE));
            belly.addFreshEntity(item);
            BellyTesting.touchExit(belly, exit, item);
            h.assertTrue(!h.getLevel().getEntitiesOfClass(ItemEntity.class,
                            g.getBoundingBox().inflate(4), x -> x.getItem().is(Items.BONE))
                    .isEmpty(), "an item goes out too");

            // A mite at the exit stays in the dungeon.
            BellyMite mite = BellyContent.MITE.get().create(belly, EntitySpawnReason.TRIGGERED);
            mite.snapTo(at.x, at.y, at.z, 0, 0);
            belly.addFreshEntity(mite);
            BellyTesting.touchExit(belly, exit, mite);
            h.assertTrue(mite.level() == belly && !mite.isRemoved(),
                    "mites never leave the dungeon");
            mite.discard();

            endAll(h, g);
            DartTestKit.leave(h, p);
            h.succeed();
        });

        // Dying inside: the drops land at the host's feet, never in the
        // pocket dimension.
        FwipGameTests.test("dungeon_belly/death_inside_drops_at_feet", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            ServerLevel belly = belly(h);
            // Five diamonds and 50 experience points are given, so the death has drops to follow.
            p.getInventory().add(new ItemStack(Items.DIAMOND, 5));
            p.giveExperiencePoints(50);

            // Out-of-world damage of 1000 is dealt in the Belly level. isDeadOrDying is checked at
            // once, so the player is dying before any sequence tick runs.
            p.hurtServer(belly, belly.damageSources().fellOutOfWorld(), 1000);
            h.assertTrue(p.isDeadOrDying(), "the player died inside");

            h.startSequence()
                    .thenWaitUntil(() -> {
                        // Polled until diamonds show up within 5 blocks of the host's box in the
                        // test level.
                        h.assertTrue(!h.getLevel().getEntitiesOfClass(ItemEntity.class,
                                        g.getBoundingBox().inflate(5), x -> x.getItem().is(Items.DIAMOND))
                                .isEmpty(), "the drops land at the host's feet");
                    })
                    .thenExecute(() -> {
                        // Once the drops are out, none may be in or near the dungeon box, and the
                        // dead player must be gone from both the inside lookup and the occupant
                        // set.
                        h.assertTrue(belly.getEntitiesOfClass(ItemEntity.class,
                                        d.box().inflate(4), x -> x.getItem().is(Items.DIAMOND))
                                .isEmpty(), "never in the pocket dimension");
                        h.assertTrue(BellyDungeons.inside(p) == null
                                        && !d.occupants().contains(p.getUUID()),
                                "no longer inside");
                        endAll(h, g);
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });

        // The warning: the walls rumble with 3 seconds left, then everyone is
        // spat out.
        FwipGameTests.test("dungeon_belly/rumble_warning", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            // Leave just a little more than the warning on the timer.
            g.removeEffect(dart().effectHolder());
            g.addEffect(new MobEffectInstance(dart().effectHolder(), dart().warnTicks() + 10, 0));

            // Steps run one after another: after 4 ticks no warning (warnStarted below 0) and the
            // player still inside; after 12 more, 16 in total and past the 10-tick mark, the
            // warning has started while the player is still inside; then polling until the player
            // is out.
            h.startSequence()
                    .thenExecuteAfter(4, () -> h.assertTrue(BellyTesting.warnStarted(d) < 0
                                    && BellyDimension.is(p.level()), "no warning yet"))
                    .thenExecuteAfter(12, () -> h.assertTrue(BellyTesting.warnStarted(d) >= 0
                                    && BellyDimension.is(p.level()),
                            "the walls rumble for 3 seconds first"))
                    .thenWaitUntil(() -> h.assertTrue(!BellyDimension.is(p.level()),
                            "then everyone is spat out"))
                    .thenExecute(() -> DartTestKit.leave(h, p))
                    .thenSucceed();
        });
    }

    // --- crash safety ----------------------------------------------------------------

    private static void crashSafety() {
        // A crash mid-dungeon leaves its blocks behind. Server start clears
        // them, and the host's dungeon is rebuilt with the same template.
        FwipGameTests.test("dungeon_belly/restart_clears_orphans_and_rebuilds", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerLevel belly = belly(h);
            String template = d.template.name;

            // simulateCrash drops the dungeon from the live lookup but leaves its blocks, which is
            // what a server stopping mid-dungeon would leave behind.
            BellyTesting.simulateCrash(d);
            h.assertTrue(BellyDungeons.of(g) == null && !cellEmpty(belly, d),
                    "a crash leaves the dungeon's blocks behind");

            // serverStarted runs the start-up pass. Afterwards the cell must be empty, this
            // dungeon's ledger entries must be gone, and its heart hitbox must be gone too.
            BellyTesting.serverStarted(h.getLevel().getServer());
            h.assertTrue(cellEmpty(belly, d) && ledger(belly, d) == 0,
                    "the orphaned dungeon is cleared at server start");
            h.assertTrue(belly.getEntitiesOfClass(BellyHeartHitbox.class, d.box(),
                    x -> true).isEmpty(), "with everything in it");

            // The effect resumes: the same host gets the same kind of dungeon.
            dart().effectResumed(g, 0);
            BellyDungeon again = BellyDungeons.of(g);
            h.assertTrue(again != null && again.template.name.equals(template),
                    "rebuilt with the same template (" + template + ")");
            endAll(h, g);
            h.succeed();
        });

        // A player was inside when the crash came: the next login puts them
        // back at their return point.
        FwipGameTests.test("dungeon_belly/login_returns_player", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            // The return point is read before the crash, because the assertion below compares the
            // player's final position with it.
            BellyData.ReturnPoint rp = BellyTesting.returnPoint(
                    h.getLevel().getServer(), p.getUUID());
            h.assertTrue(rp != null, "a return point is saved");

            BellyTesting.simulateCrash(d);
            BellyTesting.serverStarted(h.getLevel().getServer());
            // playerJoined is called directly, in place of a real login, to trigger the check on
            // joining.
            BellyTesting.playerJoined(p); // as if they logged in

            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(!BellyDimension.is(p.level()),
                            "on the next login they are put back"))
                    .thenExecute(() -> {
                        // The player must land within 1 block of the saved return point, a tighter
                        // limit than the host-based exits use.
                        h.assertTrue(p.position().distanceTo(rp.pos()) < 1,
                                "at their recorded return point");
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });

        // A player put into the pocket dimension outside any dungeon is sent
        // home.
        FwipGameTests.test("dungeon_belly/stray_in_pocket_dimension", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 4.5, 4.5);
            ServerLevel belly = belly(h);
            // The player is teleported straight into the Belly at a spot the test assumes no
            // dungeon occupies. DO_NOTHING means no follow-up action once the teleport is done.
            p.teleport(new TeleportTransition(belly, new Vec3(-4000.5, 100, -4000.5),
                    Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(!BellyDimension.is(p.level()),
                            "a player in the pocket dimension outside any dungeon is sent home"))
                    .thenExecute(() -> DartTestKit.leave(h, p))
                    .thenSucceed();
        });
    }

    // --- the world's rules ------------------------------------------------------------

    private static void world() {
        // Mites come out of the pores, can't be moved out of the dungeon,
        // and pop when it ends.
        FwipGameTests.test("dungeon_belly/mites", h -> {
            IronGolem g = golem(h, false);
            BellyDungeon d = open(h, g);
            ServerPlayer p = inside(h, d, g);
            ServerLevel belly = belly(h);
            // The mite total is read once, before any mite has come out, and the polled check
            // waits until that exact number are inside the dungeon box.
            int total = d.mitesTotal();

            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(belly.getEntitiesOfClass(BellyMite.class,
                                            d.box(), x -> true).size() == total,
                            "all " + total + " mites came out of the pores"))
                    .thenExecute(() -> {
                        List<BellyMite> mites = belly.getEntitiesOfClass(BellyMite.class,
                                d.box(), x -> true);
                        // Stats are checked on the first mite found: a maximum health of 6 and an
                        // attack damage of 2, each within 0.01.
                        BellyMite m = mites.get(0);
                        h.assertTrue(Math.abs(m.getMaxHealth() - 6) < 0.01
                                        && Math.abs(m.getAttributeValue(Attributes.ATTACK_DAMAGE) - 2) < 0.01,
                                "6 health, 2 attack");
                        // A direct teleport to the host's spot in the test level is tried, and the
                        // mite must still be in the Belly afterwards.
                        m.teleport(new TeleportTransition(h.getLevel(), g.position(),
                                Vec3.ZERO, 0, 0, TeleportTransition.DO_NOTHING));
                        h.assertTrue(m.level() == belly,
                                "mites can't be moved out of the dungeon");
                    })
                    .thenExecute(() -> {
                        endAll(h, g);
                        // Right after endAll, no mite may remain in the dungeon box grown by 4
                        // blocks, so the ending removes them at once.
                        h.assertTrue(belly.getEntitiesOfClass(BellyMite.class, d.box().inflate(4),
                                x -> true).isEmpty(), "mites left inside pop when it ends");
                        DartTestKit.leave(h, p);
                    })
                    .thenSucceed();
        });

        // Acid: 1 damage a second to living things, never to items.
        FwipGameTests.test("dungeon_belly/acid", h -> {
            // Two acid blocks are placed: one under the pig at (8, 1, 8) and one under the ingot
            // at (4, 1, 4).
            h.setBlock(8, 1, 8, BellyContent.ACID.get());
            h.setBlock(4, 1, 4, BellyContent.ACID.get());
            Pig z = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The same relative point (4.5, 1.2, 4.5) is made absolute three times, once for each
            // coordinate of the ingot.
            ItemEntity item = new ItemEntity(h.getLevel(),
                    h.absoluteVec(new Vec3(4.5, 1.2, 4.5)).x, h.absoluteVec(new Vec3(4.5, 1.2, 4.5)).y,
                    h.absoluteVec(new Vec3(4.5, 1.2, 4.5)).z, new ItemStack(Items.IRON_INGOT));
            h.getLevel().addFreshEntity(item);
            float before = z.getHealth();
            h.startSequence()
                    .thenIdle(45)
                    .thenExecute(() -> {
                        // At 1 damage a second, 45 ticks gives 2 or 3 hits depending on when the
                        // first one lands. The 1-to-3 range allows for that timing.
                        float lost = before - z.getHealth();
                        h.assertTrue(lost >= 1 && lost <= 3,
                                "1 damage a second in the acid (lost " + lost + " in 45 ticks)");
                        // The ingot must still be alive with a count of 1, so acid never shrinks
                        // or destroys item stacks.
                        h.assertTrue(item.isAlive() && item.getItem().getCount() == 1,
                                "it never destroys items");
                        h.assertTrue(z.getLastDamageSource() != null
                                        && z.getLastDamageSource().is(BellyContent.ACID_DAMAGE),
                                "fwip:belly_acid");
                    })
                    .thenSucceed();
        });

        // The roller's teeth: a tooth pointing up sticks out more than a
        // step, and the roller turns slowly.
        FwipGameTests.test("dungeon_belly/roller_teeth", h -> {
            // A roller is placed in its default state at relative (8, 1, 8); abs is the same block
            // in level coordinates, which the block entity and angle lookups use.
            h.setBlock(8, 1, 8, BellyContent.ROLLER.get().defaultBlockState());
            BlockPos abs = h.absolutePos(new BlockPos(8, 1, 8));

            // Shapes are measured in block-local units, so a top above 1.6 sticks out more than
            // 0.6 above the block, more than the 0.6-block step of most mobs.
            double upTop = rollerTop(Direction.Axis.X, 0);       // a tooth up
            double sideTop = rollerTop(Direction.Axis.X, 90);    // the side up
            h.assertTrue(upTop > 1.6,
                    "a tooth pointing up sticks out " + (upTop - 1) + " (more than a step)");
            // The tiny tolerance above 1.0 absorbs floating-point error in the rotated shape's
            // top.
            h.assertTrue(sideTop <= 1.000001,
                    "a tooth pointing sideways doesn't stick up: " + sideTop);
            h.assertTrue(h.getLevel().getBlockEntity(abs) instanceof BellyRollerBlockEntity,
                    "a block entity turns it");
            // Angles are taken at ticks 0 and 30 for the same position. In 30 ticks a full turn of
            // rollerPeriod() ticks covers 30 × 360 / period = 10800 / period degrees; for a period
            // of 600 that is 18 degrees. wrapDegrees keeps the check correct only while that is
            // under 180 degrees, meaning a period above 60.
            float a0 = BellyRollerBlockEntity.angle(abs, 0);
            float a1 = BellyRollerBlockEntity.angle(abs, 30);
            h.assertTrue(Math.abs(Mth.wrapDegrees(a1 - a0) - 10800f / dart().rollerPeriod()) < 0.01,
                    "turning slowly: one turn per " + dart().rollerPeriod() + " ticks");
            h.succeed();
        });

        // The sponge soft landing: no fall damage where it is.
        FwipGameTests.test("dungeon_belly/sponge_soft_landing", h -> {
            // The sponge is set at floor level 0 under the test pig; the control pig at (3, 3)
            // falls onto the test's ordinary floor.
            h.setBlock(8, 0, 8, BellyContent.SPONGE.get());
            Pig z = DartTestKit.puller(h, EntityTypes.PIG, 8, 8);
            Pig control = DartTestKit.puller(h, EntityTypes.PIG, 3, 3);
            // Both pigs are lifted 6 blocks by snapTo, so they fall the same height and only the
            // floor differs.
            z.snapTo(z.getX(), z.getY() + 6, z.getZ(), 0, 0);
            control.snapTo(control.getX(), control.getY() + 6, control.getZ(), 0, 0);
            float before = z.getHealth();
            h.startSequence()
                    .thenWaitUntil(() -> h.assertTrue(z.onGround() && control.onGround()
                                    && z.tickCount > 5, "they land"))
                    .thenExecuteAfter(3, () -> {
                        h.assertTrue(control.getHealth() < control.getMaxHealth(),
                                "the same fall onto stone hurts");
                        DartTestKit.assertNear(h, z.getHealth(), before, 0.01,
                                "no fall damage on the spongy floor");
                    })
                    .thenSucceed();
        });

        // The window frames: mapping a point there and back returns it,
        // directions carry over, and only nearby boxes touch the oval.
        FwipGameTests.test("dungeon_belly/frames_map_back", h -> {
            // Frame a faces yaw 37 and pitch -12; frame c is vertical, facing east. Both take the
            // same two size values, and mapping goes from one frame's local space into the
            // other's.
            BellyFrame a = BellyFrame.facing(new Vec3(1, 2, 3), 37, -12, 0.6, 0.8);
            BellyFrame c = BellyFrame.vertical(new Vec3(-50, 70, 8), Direction.EAST, 0.6, 0.8);
            Vec3 p = new Vec3(1.3, 2.1, 3.4);
            // A point is mapped from a to c and back again, and must land within 1e-6 of where it
            // started.
            Vec3 there = a.mapPoint(p, c);
            Vec3 back = c.mapPoint(there, a);
            h.assertTrue(back.distanceTo(p) < 1e-6, "a point mapped through a link and back is where it was");

            // The direction into window a, its normal reversed, must map onto c's normal, so
            // anything entering one window comes out of the other moving away from it.
            Vec3 into = a.normal().scale(-1);
            h.assertTrue(a.mapDir(into, c).distanceTo(c.normal()) < 1e-6,
                    "walking into one window walks out of the other");

            // A box 0.6 wide and 1.8 high centred on the window must touch it with a margin of
            // 0.2. A box 2 to 3 blocks off on every axis must not.
            h.assertTrue(a.touches(new AABB(a.center().subtract(0.3, 0.9, 0.3),
                    a.center().add(0.3, 0.9, 0.3)), 0.2, true), "a box across the centre touches the oval");
            h.assertTrue(!a.touches(new AABB(a.center().add(2, 2, 2),
                    a.center().add(3, 3, 3)), 0.2, true), "a box far off doesn't");
            h.succeed();
        });
    }

    /** The top of a roller's shape at `angle`. */
    private static double rollerTop(Direction.Axis axis, float angle) {
        // BellyTesting.rollerShape gives the roller's shape on an axis at a given angle, and its
        // highest Y is the top used by the tooth checks; 1.0 is the block's top face.
        return BellyTesting.rollerShape(axis, angle).max(Direction.Axis.Y);
    }
}
