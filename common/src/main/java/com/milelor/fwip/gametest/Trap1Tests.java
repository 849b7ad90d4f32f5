/*
 * Registers game tests for eight trap dart types, Ricochet, Phase, Skitter, Porcupine, Seedpod,
 * Drum, Tripwire and Spring, plus one test that checks each type's pull rule. Most block tests
 * build a synthetic DartBlockHit and call the behaviour's onHitBlock directly, so the outcome is
 * seen on the same tick; flight tests instead fire a real dart with DartShots.fireAt. Players come
 * either connected through an in-memory Netty channel or as mock players, and damage is measured
 * as max health minus current health. Tests that span ticks keep shared state in one-element
 * arrays, because the tick lambdas can only capture effectively final locals. Nothing is
 * registered until register is called.
 */
package com.milelor.fwip.gametest;

import com.mojang.authlib.GameProfile;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.trap.DrumDart;
import com.milelor.fwip.dart.behavior.trap.DrumEntity;
import com.milelor.fwip.dart.behavior.trap.PhaseDart;
import com.milelor.fwip.dart.behavior.trap.PorcupineDart;
import com.milelor.fwip.dart.behavior.trap.RicochetDart;
import com.milelor.fwip.dart.behavior.trap.SeedpodDart;
import com.milelor.fwip.dart.behavior.trap.SeedpodPlantBlock;
import com.milelor.fwip.dart.behavior.trap.SeedpodPlantBlockEntity;
import com.milelor.fwip.dart.behavior.trap.SkitterDart;
import com.milelor.fwip.dart.behavior.trap.SkitterDartEntity;
import com.milelor.fwip.dart.behavior.trap.SpringBlock;
import com.milelor.fwip.dart.behavior.trap.SpringBlockEntity;
import com.milelor.fwip.dart.behavior.trap.SpringDart;
import com.milelor.fwip.dart.behavior.trap.TripwireCord;
import com.milelor.fwip.dart.behavior.trap.TripwireDart;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SculkSensorPhase;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the trap darts: Ricochet, Phase, Skitter, Porcupine, Seedpod,
 * Drum, Tripwire and Spring.
 */
public final class Trap1Tests {

    /**
     * Only static helpers and test registrations live here, so instances are never needed.
     */
    private Trap1Tests() {}

    /** The behaviour of a dart type, as its concrete class. */
    private static <T extends DartBehavior> T b(DartType t, Class<T> c) {
        // The cast throws ClassCastException when the behaviour registered for t is not an
        // instance of c, so a wrong pairing fails the test during setup rather than later.
        return c.cast(DartBehaviors.get(t));
    }

    private static Holder<MobEffect> effect(DartType t) {
        // Used by effectTicks and by hasEffect checks, so tests follow whatever effect holder the
        // behaviour itself exposes.
        return DartBehaviors.get(t).effectHolder();
    }

    private static DartBlockHit blockHit(GameTestHelper h, DartType t, int x, int y, int z,
            Direction face, @Nullable Entity shooter, boolean barbed) {
        // The dart entity is passed as null, so any behaviour that needs a flying dart sees none;
        // the Ricochet test uses this path to check that it falls back to sticking.
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(x, y, z));
        // The impact point is the block centre moved half a block along the face normal, which
        // lands on the face itself. For face UP on a block whose absolute corner is (x, y, z), the
        // centre is at y + 0.5 and the hit point at y + 1.
        Vec3 at = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The travel direction is the reverse of the face normal, so the dart moves into the
        // block; face EAST gives a direction of (-1, 0, 0).
        return new DartBlockHit(level, null, pos, face, level.getBlockState(pos), at,
                Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()), shooter, t, barbed);
    }

    private static DartBlockHit blockHit(GameTestHelper h, DartType t, int x, int y, int z, Direction face) {
        // Shortcut for an unowned, unbarbed hit, the most common case in these tests.
        return blockHit(h, t, x, y, z, face, null, false);
    }

    private static BlockOutcome hitBlock(GameTestHelper h, DartType t, int x, int y, int z, Direction face) {
        // Runs onHitBlock with no flight or ticking, so the returned outcome and any blocks or
        // entities it creates can be checked straight away.
        return DartBehaviors.get(t).onHitBlock(blockHit(h, t, x, y, z, face));
    }

    /** A connected player for teams/pets/pulling. */
    private static ServerPlayer realPlayer(GameTestHelper h, String name, double x, double z) {
        // Builds a real ServerPlayer with a random UUID under the given name and joins it through
        // the server's player list. gameMode is overridden to report SURVIVAL whatever the game
        // mode manager holds.
        MinecraftServer server = h.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), name), false);
        ServerPlayer p = new ServerPlayer(server, h.getLevel(), cookie.gameProfile(),
                cookie.clientInformation()) {
            @Override
            public GameType gameMode() {
                return GameType.SURVIVAL;
            }
        };
        // A serverbound Connection on an in-memory Netty channel lets placeNewPlayer set up a
        // listener without a network socket.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The constructor adds the connection as a handler on the embedded channel; the channel
        // object itself is not kept.
        new EmbeddedChannel(connection);
        // This shared config value is set before the player joins and is not restored by this
        // method.
        CoreValues.General.REQUIRE_CLIENT_MOD.setTyped(false);
        server.getPlayerList().placeNewPlayer(connection, p, cookie);
        Vec3 at = h.absoluteVec(new Vec3(x, 1, z));
        // Yaw -90 faces along +x. The position is given relative to the test structure and raised
        // to y = 1.
        p.snapTo(at.x, at.y, at.z, -90f, 0f);
        // Ticks the client-load timeout until the listener reports the client as loaded. The
        // 100000-iteration cap means a connection that never reports loaded cannot hang the test,
        // and the player is returned either way.
        for (int i = 0; i < 100000 && !p.connection.hasClientLoaded(); i++) {
            p.connection.tickClientLoadTimeout();
        }
        // Set after joining, so the server-side game mode matches the SURVIVAL value the override
        // reports.
        p.setGameMode(GameType.SURVIVAL);
        return p;
    }

    private static Player mockPlayer(GameTestHelper h, double x, double z) {
        // A mock player has no connection and cannot join teams or receive packets; it is used
        // where only a Player target with a position is needed.
        Player p = h.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = h.absoluteVec(new Vec3(x, 1, z));
        p.snapTo(at.x, at.y, at.z, 0, 0);
        return p;
    }

    private static float lost(LivingEntity e) {
        // Damage taken so far. For a creeper with 20 max health at 18 health this gives 2.0, and
        // every damage assertion in this file reads it.
        return e.getMaxHealth() - e.getHealth();
    }

    private static <T extends Entity> List<T> all(GameTestHelper h, Class<T> c) {
        // The test bounds are widened by 4 blocks so darts or mobs pushed slightly outside still
        // count. Entity::isAlive drops removed and dead entities, so a discarded entity disappears
        // from the result.
        return h.getLevel().getEntitiesOfClass(c, h.getBounds().inflate(4), Entity::isAlive);
    }

    private static int count(Player p, Item item) {
        // Adds up the counts of every matching stack across the whole container, so darts split
        // over several slots still total correctly.
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    private static int effectTicks(LivingEntity e, DartType t) {
        MobEffectInstance inst = e.getEffect(effect(t));
        // Returns -1 when the effect is absent, so an absent effect is never mistaken for one that
        // has a duration of 0.
        return inst == null ? -1 : inst.getDuration();
    }

    /** Moves a mob by a fixed step each tick until it passes the given z. */
    private static void moveEachTick(GameTestHelper h, LivingEntity e, double dx, double dz, double untilZ) {
        // untilZ is relative and is converted to absolute every tick. The handler stays registered
        // for the whole test, and movement stops once the mob dies or passes that z. Setting
        // onGround each step keeps the mob treated as walking rather than falling. At a step of
        // 0.4, a mob near z = 5.5 passes z = 12 after about 17 ticks.
        h.onEachTick(() -> {
            if (e.isAlive() && e.getZ() < h.absoluteVec(new Vec3(0, 0, untilZ)).z) {
                e.setPos(e.getX() + dx, e.getY(), e.getZ() + dz);
                e.setOnGround(true);
            }
        });
    }

    /**
     * Each section method only registers its tests through FwipGameTests.test. The call order
     * affects registration order and nothing else.
     */
    public static void register() {
        ricochet();
        phase();
        skitter();
        porcupine();
        seedpod();
        drum();
        tripwire();
        spring();

        // Seedpod and Drum are the only types with the Cancel rule; the other six use None. The
        // later pull tests depend on this table.
        FwipGameTests.test("dart/trap1_pull_rules", h -> {
            h.assertTrue(DartTypes.RICOCHET.pullRule() == PullRule.NONE, "Ricochet: None");
            h.assertTrue(DartTypes.PHASE.pullRule() == PullRule.NONE, "Phase: None");
            h.assertTrue(DartTypes.SKITTER.pullRule() == PullRule.NONE, "Skitter: None");
            h.assertTrue(DartTypes.PORCUPINE.pullRule() == PullRule.NONE, "Porcupine: None");
            h.assertTrue(DartTypes.SEEDPOD.pullRule() == PullRule.CANCEL, "Seedpod: Cancel");
            h.assertTrue(DartTypes.DRUM.pullRule() == PullRule.CANCEL, "Drum: Cancel");
            h.assertTrue(DartTypes.TRIPWIRE.pullRule() == PullRule.NONE, "Tripwire: None");
            h.assertTrue(DartTypes.SPRING.pullRule() == PullRule.NONE, "Spring: None");
            h.succeed();
        });
    }

    // --- Ricochet Dart --------------------------------------------------

    private static void ricochet() {
        // Four creepers sit 4 blocks apart in a row. Each bounce multiplies the damage by 0.7 and
        // rounds it to one decimal: 2.0, then 1.4, then 0.98 rounded to 1.0, then 0.7. The dart
        // carries on through the first three hits and sticks only in the fourth.
        FwipGameTests.test("dart/ricochet_dart", h -> {
            Creeper c1 = DartTestKit.mob(h, EntityTypes.CREEPER, 2, 8, false);
            Creeper c2 = DartTestKit.mob(h, EntityTypes.CREEPER, 6, 8, false);
            Creeper c3 = DartTestKit.mob(h, EntityTypes.CREEPER, 10, 8, false);
            Creeper c4 = DartTestKit.mob(h, EntityTypes.CREEPER, 14, 8, false);
            DartTestKit.hit(h, DartTypes.RICOCHET, c1);
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, lost(c1), 2.0, 0.01, "first hit");
                DartTestKit.assertNear(h, lost(c2), 1.4, 0.01, "bounce 1 (x0.7)");
                DartTestKit.assertNear(h, lost(c3), 1.0, 0.01, "bounce 2");
                DartTestKit.assertNear(h, lost(c4), 0.7, 0.01, "bounce 3");
                DartTestKit.assertStuck(h, c1, 0);
                DartTestKit.assertStuck(h, c2, 0);
                DartTestKit.assertStuck(h, c3, 0);
                DartTestKit.assertStuck(h, c4, 1);
            });
        });

        // The friends are placed so that some sit nearer to the first creeper than the second
        // creeper does: the tamed wolf 2 blocks away, the villager and the armour stand. The
        // assertion shows the bounce passed over them all and still carried the first bounce's 1.4
        // damage.
        FwipGameTests.test("dart/ricochet_dart_skips_friends", h -> {
            ServerPlayer shooter = realPlayer(h, "fwip-rico-shooter", 1.5, 3.5);
            Creeper c1 = DartTestKit.mob(h, EntityTypes.CREEPER, 4, 8, false);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 4, 10, false);
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 6, 5, false);
            Wolf w = DartTestKit.mob(h, EntityTypes.WOLF, 2, 8, false);
            // Taming ties the wolf to the shooter, which makes it the shooter's pet for the friend
            // check.
            w.tame(shooter);
            DartTestKit.entity(h, EntityTypes.ARMOR_STAND, 5, 9);
            Creeper c2 = DartTestKit.mob(h, EntityTypes.CREEPER, 11, 8, false);
            DartTestKit.hit(h, DartTypes.RICOCHET, c1, shooter, false);
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, lost(c2), 1.4, 0.01, "the bounce should skip villager, golem, pet, armour stand and shooter");
                h.assertTrue(lost(v) == 0 && lost(g) == 0 && lost(w) == 0 && lost(shooter) == 0, "a friend was hit");
                DartTestKit.assertStuck(h, c1, 0);
                DartTestKit.assertStuck(h, c2, 1);
                DartTestKit.leave(h, shooter);
            });
        });

        // Calls the Ricochet behaviour directly with a real DartEntity, to check the bounce maths,
        // the once-per-dart rule and the angle gate.
        FwipGameTests.test("dart/ricochet_dart_on_block", h -> {
            ServerLevel level = h.getLevel();
            RicochetDart r = b(DartTypes.RICOCHET, RicochetDart.class);
            // A grazing hit on the floor.
            BlockPos floor = h.absolutePos(new BlockPos(8, 0, 8));
            Vec3 at = Vec3.atCenterOf(floor).add(0, 0.5, 0);
            // The dart is built 0.1 above the floor face but never added to the level; it only
            // carries velocity and state into onHitBlock.
            DartEntity d = new DartEntity(level, at.x, at.y + 0.1, at.z,
                    new ItemStack(FwipItems.dart(DartTypes.RICOCHET)));
            // The incoming velocity (2, -0.2, 0) strikes the floor at about 5.7 degrees.
            // Reflecting it at 70% gives x = 2 × 0.7 = 1.4 and y = 0.2 × 0.7 = 0.14, which the
            // next two asserts check.
            d.setDeltaMovement(2, -0.2, 0);
            BlockOutcome out = r.onHitBlock(new DartBlockHit(level, d, floor, Direction.UP,
                    level.getBlockState(floor), at, d.getDeltaMovement().normalize(), null,
                    DartTypes.RICOCHET, false));
            h.assertTrue(out == BlockOutcome.CONTINUE, "a grazing hit should bounce, got " + out);
            DartTestKit.assertNear(h, d.getDeltaMovement().x, 1.4, 1e-6, "70% speed along the floor");
            DartTestKit.assertNear(h, d.getDeltaMovement().y, 0.14, 1e-6, "reflected upward at 70%");
            // The same dart hitting again does not bounce a second time.
            d.setDeltaMovement(2, -0.2, 0);
            out = r.onHitBlock(new DartBlockHit(level, d, floor, Direction.UP, level.getBlockState(floor),
                    at, d.getDeltaMovement().normalize(), null, DartTypes.RICOCHET, false));
            h.assertTrue(out == BlockOutcome.STICK, "it bounces off a block only once, got " + out);
            // Angle gate: just under 30 degrees bounces, just over sticks.
            for (double deg : new double[]{29, 31}) {
                DartEntity e = new DartEntity(level, at.x, at.y + 0.1, at.z,
                        new ItemStack(FwipItems.dart(DartTypes.RICOCHET)));
                double rad = Math.toRadians(deg);
                e.setDeltaMovement(2 * Math.cos(rad), -2 * Math.sin(rad), 0);
                BlockOutcome o = r.onHitBlock(new DartBlockHit(level, e, floor, Direction.UP,
                        level.getBlockState(floor), at, e.getDeltaMovement().normalize(), null,
                        DartTypes.RICOCHET, false));
                h.assertTrue(o == (deg < 30 ? BlockOutcome.CONTINUE : BlockOutcome.STICK),
                        deg + " degrees gave " + o);
            }
            // Defensive: without a flying dart it sticks.
            h.assertTrue(hitBlock(h, DartTypes.RICOCHET, 8, 0, 8, Direction.UP) == BlockOutcome.STICK,
                    "without a flying dart it just sticks");
            h.succeed();
        });

        FwipGameTests.test("dart/ricochet_dart_on_block_flight", h -> {
            ServerLevel level = h.getLevel();
            // A real throw grazing a real floor.
            Vec3 from = h.absoluteVec(new Vec3(1.5, 1.35, 8.5));
            // The dart is launched from y 1.35 toward y 1.0 across 8 blocks, a drop shallow enough
            // for the angle gate, so it should skim the floor.
            Vec3 to = h.absoluteVec(new Vec3(9.5, 1.0, 8.5));
            DartShots.fireAt(level, from, to, null,
                    new ItemStack(FwipItems.dart(DartTypes.RICOCHET)), false, 2.0);
            // The behaviour leaves the "fwip.ricochet_block_bounced" entity tag on a dart that
            // glanced off a block; the test polls every tick until some live dart carries it.
            h.succeedWhen(() -> h.assertTrue(all(h, DartEntity.class).stream()
                            .anyMatch(d -> d.entityTags().contains("fwip.ricochet_block_bounced")),
                    "the grazing dart should have glanced off the floor"));
        });

        FwipGameTests.test("dart/ricochet_dart_pull", h -> {
            // The fixed seed and the puller flag on the villager give it a repeatable chance to
            // pull the dart out.
            DartTestKit.seed(71); // None rule: pulling does nothing
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.RICOCHET, v);
            // Health is read right after the hit, so the later check compares against the health
            // after the hit and shows that pulling the dart out adds no damage.
            float after = v.getHealth();
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                DartTestKit.assertNear(h, v.getHealth(), after, 0.01, "None: pulling changes nothing");
            });
        });

        FwipGameTests.test("dart/ricochet_dart_barbed", h -> {
            Creeper c1 = DartTestKit.mob(h, EntityTypes.CREEPER, 4, 8, false);
            Creeper c2 = DartTestKit.mob(h, EntityTypes.CREEPER, 9, 8, false);
            DartTestKit.hit(h, DartTypes.RICOCHET, c1, null, true);
            h.succeedWhen(() -> {
                // A barbed hit deals 2.5, and the bounce gives 2.5 × 0.7 = 1.75, rounded to 1.8.
                DartTestKit.assertNear(h, lost(c1), 2.5, 0.01, "barbed first hit");
                DartTestKit.assertNear(h, lost(c2), 1.8, 0.01, "barbed bounce (2.5 x 0.7, to 0.1)");
                DartTestKit.assertStuck(h, c2, 1);
                h.assertTrue(StuckDarts.list(c2).get(0).barbed(), "the bounced dart keeps its barbs");
            });
        });

        FwipGameTests.test("dart/ricochet_dart_boss", h -> {
            // The creeper is the only other target, so the bounce has to reach the Elder Guardian
            // 6 blocks away.
            Creeper c1 = DartTestKit.mob(h, EntityTypes.CREEPER, 3, 8, false);
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 9, 8, false);
            DartTestKit.hit(h, DartTypes.RICOCHET, c1);
            h.succeedWhen(() -> {
                h.assertTrue(g.getHealth() < g.getMaxHealth(), "a Damage dart bounces onto bosses too");
                DartTestKit.assertStuck(h, g, 1);
            });
        });

        FwipGameTests.test("dart/ricochet_dart_player_pvp", h -> {
            var sb = h.getLevel().getScoreboard();
            // Teams left over from an earlier run with the same name are reused rather than added
            // a second time.
            var red = sb.getPlayerTeam("fwip_rico_red") != null ? sb.getPlayerTeam("fwip_rico_red")
                    : sb.addPlayerTeam("fwip_rico_red");
            var blue = sb.getPlayerTeam("fwip_rico_blue") != null ? sb.getPlayerTeam("fwip_rico_blue")
                    : sb.addPlayerTeam("fwip_rico_blue");
            ServerPlayer a = realPlayer(h, "fwip-rico-red", 1.5, 1.5);
            ServerPlayer enemy = realPlayer(h, "fwip-rico-blue", 7.5, 8.5);
            // The neutral player stands about 2 blocks from the first creeper, nearer than the
            // enemy at about 3 blocks. The bounce still has to pick the enemy-team player, so
            // distance alone cannot decide it.
            ServerPlayer neutral = realPlayer(h, "fwip-rico-none", 4.5, 10.5);
            sb.addPlayerToTeam(a.getScoreboardName(), red);
            sb.addPlayerToTeam(enemy.getScoreboardName(), blue);
            Creeper c1 = DartTestKit.mob(h, EntityTypes.CREEPER, 4, 8, false);
            DartTestKit.hit(h, DartTypes.RICOCHET, c1, a, false);
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, lost(enemy), 1.4, 0.01, "the bounce should go to the enemy-team player");
                h.assertTrue(lost(neutral) == 0, "a player not hostile to the shooter's team was hit");
                // The leave calls and team removals come after the asserts, so they run on the
                // tick the asserts first pass.
                DartTestKit.leave(h, a);
                DartTestKit.leave(h, enemy);
                DartTestKit.leave(h, neutral);
                sb.removePlayerTeam(red);
                sb.removePlayerTeam(blue);
            });
        });
    }

    // --- Phase Dart -----------------------------------------------------

    private static void phase() {
        FwipGameTests.test("dart/phase_dart_on_block", h -> {
            ServerLevel level = h.getLevel();
            PhaseDart p = b(DartTypes.PHASE, PhaseDart.class);
            // The wall is a single stone block with nothing behind it, which is the case the Phase
            // dart is meant to pass through.
            h.setBlock(8, 1, 8, Blocks.STONE); // a 1-thick wall
            BlockPos wall = h.absolutePos(new BlockPos(8, 1, 8));
            // The hit point is on the west face at mid-height, and the dart starts 0.1 west of it
            // moving +x at speed 2.
            Vec3 at = new Vec3(wall.getX(), wall.getY() + 0.5, wall.getZ() + 0.5);
            DartEntity d = new DartEntity(level, at.x - 0.1, at.y, at.z,
                    new ItemStack(FwipItems.dart(DartTypes.PHASE)));
            d.setDeltaMovement(2, 0, 0);
            BlockOutcome out = p.onHitBlock(new DartBlockHit(level, d, wall, Direction.WEST,
                    level.getBlockState(wall), at, new Vec3(1, 0, 0), null, DartTypes.PHASE, false));
            h.assertTrue(out == BlockOutcome.CONTINUE, "a 1-thick wall should be phased through, got " + out);
            // The dart is moved to wall.x + 1.05, just past the far face of the 1-block wall, and
            // its speed drops to 2 × 0.8 = 1.6.
            DartTestKit.assertNear(h, d.getX(), wall.getX() + 1.05, 1e-6, "the dart comes out of the far face");
            DartTestKit.assertNear(h, d.getDeltaMovement().x, 1.6, 1e-6, "80% speed");
            h.assertTrue(d.phased, "phased flag");
            // The same dart hitting a second wall sticks.
            h.setBlock(11, 1, 8, Blocks.STONE);
            BlockPos wall2 = h.absolutePos(new BlockPos(11, 1, 8));
            Vec3 at2 = new Vec3(wall2.getX(), wall2.getY() + 0.5, wall2.getZ() + 0.5);
            // The same dart, now flagged as phased, meets a second wall and must stick.
            out = p.onHitBlock(new DartBlockHit(level, d, wall2, Direction.WEST,
                    level.getBlockState(wall2), at2, new Vec3(1, 0, 0), null, DartTypes.PHASE, false));
            h.assertTrue(out == BlockOutcome.STICK, "only once per dart, got " + out);
            h.succeed();
        });

        FwipGameTests.test("dart/phase_dart_thick_or_blocked", h -> {
            ServerLevel level = h.getLevel();
            PhaseDart p = b(DartTypes.PHASE, PhaseDart.class);
            // Three walls in separate rows: stone two blocks thick at z 4, obsidian at z 8 and
            // bedrock at z 12. Each gets a fresh dart, and none of them may phase.
            h.setBlock(4, 1, 4, Blocks.STONE);   // 2 thick
            h.setBlock(5, 1, 4, Blocks.STONE);
            h.setBlock(4, 1, 8, Blocks.OBSIDIAN);
            h.setBlock(4, 1, 12, Blocks.BEDROCK);
            for (int z : new int[]{4, 8, 12}) {
                BlockPos wall = h.absolutePos(new BlockPos(4, 1, z));
                Vec3 at = new Vec3(wall.getX(), wall.getY() + 0.5, wall.getZ() + 0.5);
                DartEntity d = new DartEntity(level, at.x - 0.1, at.y, at.z,
                        new ItemStack(FwipItems.dart(DartTypes.PHASE)));
                d.setDeltaMovement(2, 0, 0);
                BlockOutcome out = p.onHitBlock(new DartBlockHit(level, d, wall, Direction.WEST,
                        level.getBlockState(wall), at, new Vec3(1, 0, 0), null, DartTypes.PHASE, false));
                h.assertTrue(out == BlockOutcome.STICK && !d.phased,
                        "z=" + z + " (2 thick / obsidian / bedrock) should stop it, got " + out);
            }
            h.succeed();
        });

        FwipGameTests.test("dart/phase_dart_flight", h -> {
            ServerLevel level = h.getLevel();
            // Two walls, 5 wide and 3 high, at x 6 and x 11, each 1 block thick. The dart is fired
            // at y 2 along z 8.5, so it meets the first wall and then the second.
            for (int y = 1; y <= 3; y++)
                for (int z = 6; z <= 10; z++) h.setBlock(6, y, z, Blocks.STONE);
            for (int y = 1; y <= 3; y++)
                for (int z = 6; z <= 10; z++) h.setBlock(11, y, z, Blocks.STONE);
            DartShots.fireAt(level, h.absoluteVec(new Vec3(2.5, 2, 8.5)),
                    h.absoluteVec(new Vec3(14.5, 2, 8.5)), null,
                    new ItemStack(FwipItems.dart(DartTypes.PHASE)), false, 2.0);
            double x11 = h.absoluteVec(new Vec3(11, 0, 0)).x;
            h.succeedWhen(() -> {
                // Exactly one dart must exist, so the phase moved the original dart rather than
                // spawning a copy.
                java.util.List<DartEntity> darts = all(h, DartEntity.class);
                h.assertTrue(darts.size() == 1, "one dart");
                DartEntity d = darts.get(0);
                h.assertTrue(d.isInGroundPublic(), "not landed yet");
                h.assertTrue(d.phased, "it should have phased through the first wall");
                // Stuck in the FACE of the second wall, not behind it.
                h.assertValueInBetween(x11 - 0.4, d.getX(), x11 + 0.01, "stuck in the face of the second wall");
            });
        });

        // A hit on a creature is identical to a Plain Dart
        FwipGameTests.test("dart/phase_dart_on_mob", h -> {
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 4, 8, false);
            Creeper cb = DartTestKit.mob(h, EntityTypes.CREEPER, 10, 8, false);
            // Both hits are checked straight after the calls with no waiting, so the damage and
            // the stuck dart must be in place by the time hit returns.
            DartTestKit.hit(h, DartTypes.PHASE, c);
            DartTestKit.hit(h, DartTypes.PHASE, cb, null, true);
            DartTestKit.assertNear(h, lost(c), 2.0, 0.01, "2 damage like a Plain Dart");
            DartTestKit.assertNear(h, lost(cb), 2.5, 0.01, "barbed");
            DartTestKit.assertStuck(h, c, 1);
            h.assertTrue(StuckDarts.list(cb).get(0).barbed(), "barbed stuck dart");
            h.succeed();
        });
    }

    // --- Skitter Dart ---------------------------------------------------

    private static @Nullable SkitterDartEntity skitter(GameTestHelper h) {
        // Returns the first live SkitterDartEntity in the widened bounds, or null; the tests
        // create at most one.
        java.util.List<SkitterDartEntity> l = all(h, SkitterDartEntity.class);
        return l.isEmpty() ? null : l.get(0);
    }

    private static void skitter() {
        FwipGameTests.test("dart/skitter_dart_on_block", h -> {
            // A missed Skitter dart returns CONSUMED, and the behaviour replaces it with a
            // SkitterDartEntity sitting in phase 0.
            h.assertTrue(hitBlock(h, DartTypes.SKITTER, 8, 0, 8, Direction.UP)
                            == BlockOutcome.CONSUMED,
                    "the missed dart becomes a skitter");
            SkitterDartEntity e = skitter(h);
            h.assertTrue(e != null && e.phase() == 0, "lies stuck first");
            // Phase 1 is checked at tick 22, two ticks after the 20-tick mark, to leave room for
            // scheduling.
            h.runAfterDelay(22, () ->
                    h.assertTrue(e.phase() == 1, "legs sprout 20 ticks later, phase " + e.phase()));
            // By tick 36 the entity must be crawling, with 1 health and a base movement speed of
            // 0.25. It is discarded afterwards so it does not keep hunting.
            h.runAfterDelay(36, () -> {
                h.assertTrue(e.phase() == 2, "then it crawls, phase " + e.phase());
                h.assertTrue(e.getHealth() == 1f, "1 health");
                DartTestKit.assertNear(h, e.getAttributeBaseValue(Attributes.MOVEMENT_SPEED),
                        0.25, 1e-6, "speed");
                e.discard();
                h.succeed();
            });
        });

        FwipGameTests.test("dart/skitter_dart_hunt", h -> {
            // The creeper sits 8 blocks along z from the landing point; the skitter must reach it,
            // leap, and turn into a Skitter stuck dart dealing Plain Dart damage.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 13, false);
            hitBlock(h, DartTypes.SKITTER, 8, 0, 5, Direction.UP);
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, lost(c), 2.0, 0.01, "the skitter should leap and hit as a Plain Dart");
                DartTestKit.assertStuck(h, c, 1);
                h.assertTrue(StuckDarts.typeOf(StuckDarts.list(c).get(0)) == DartTypes.SKITTER,
                        "the stuck dart is a Skitter Dart");
                // Once the leap lands, the skitter entity must be gone, so no entity and stuck
                // dart exist for the same dart at once.
                h.assertTrue(skitter(h) == null, "the skitter entity is now the stuck dart");
            });
        });

        FwipGameTests.test("dart/skitter_dart_climbs", h -> {
            // Builds a 3 × 3 plateau two blocks high around (8, 12). The creeper stands on top at
            // y 3, so the skitter has to climb to reach it.
            for (int x = 7; x <= 9; x++)
                for (int z = 11; z <= 13; z++) {
                    h.setBlock(x, 1, z, Blocks.STONE);
                    h.setBlock(x, 2, z, Blocks.STONE);
                }
            // The creeper stands on the plateau, pinned so it stays put.
            Creeper c = h.spawn(EntityTypes.CREEPER, new net.minecraft.core.BlockPos(8, 3, 12));
            c.setNoAi(true);
            c.setPersistenceRequired();
            hitBlock(h, DartTypes.SKITTER, 8, 0, 6, Direction.UP);
            SkitterDartEntity e = skitter(h);
            // Starting the crawl at once skips the stuck and legs phases; the null check lets the
            // failing assert in succeedWhen report the problem instead of a NullPointerException.
            if (e != null) e.startCrawling(); // skip the legs animation
            h.succeedWhen(() -> {
                DartTestKit.assertNear(h, lost(c), 2.0, 0.01, "the skitter should have climbed up to the creeper");
                DartTestKit.assertStuck(h, c, 1);
            });
        });

        FwipGameTests.test("dart/skitter_dart_gives_up", h -> {
            hitBlock(h, DartTypes.SKITTER, 8, 0, 8, Direction.UP);
            SkitterDartEntity e = skitter(h);
            h.assertTrue(e != null, "skitter");
            // The 235-tick wait leaves room for the stuck and legs phases before the 200 crawling
            // ticks end with no prey in the arena.
            h.runAfterDelay(235, () -> {
                h.assertTrue(skitter(h) == null, "it should have given up after 200 ticks of crawling");
                h.assertTrue(all(h, ItemEntity.class).stream().anyMatch(
                                i -> i.getItem().is(FwipItems.dart(DartTypes.SKITTER))),
                        "and become a normal dart item on the ground");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/skitter_dart_killed", h -> {
            hitBlock(h, DartTypes.SKITTER, 8, 0, 8, Direction.UP);
            SkitterDartEntity e = skitter(h);
            h.assertTrue(e != null, "skitter");
            // Five generic damage is far more than the skitter's 1 health, so this kills it; its
            // dart should then appear as an item.
            e.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 5);
            h.succeedWhen(() -> h.assertTrue(all(h, ItemEntity.class).stream().anyMatch(
                            i -> i.getItem().is(FwipItems.dart(DartTypes.SKITTER))),
                    "a killed skitter drops its dart"));
        });

        FwipGameTests.test("dart/skitter_dart_on_mob", h -> {
            // Direct mob hit: like a Plain Dart.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SKITTER, c);
            DartTestKit.assertNear(h, lost(c), 2.0, 0.01, "2 damage");
            DartTestKit.assertStuck(h, c, 1);
            h.succeed();
        });

        FwipGameTests.test("dart/skitter_dart_barbed", h -> {
            // A barbed skitter leaps as a barbed stuck dart.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 11, false);
            // Calls onHitBlock with barbed set to true, so the skitter must carry the barbs both
            // as its own flag and on its dart stack.
            b(DartTypes.SKITTER, SkitterDart.class).onHitBlock(blockHit(h, DartTypes.SKITTER,
                    8, 0, 7, Direction.UP, null, true));
            SkitterDartEntity e = skitter(h);
            h.assertTrue(e != null && e.isBarbed() && DartItem.isBarbed(e.dartStack()), "a barbed skitter");
            e.startCrawling();
            h.succeedWhen(() -> {
                // The leap deals the barbed 2.5, and exactly one barbed dart ends up stuck in the
                // creeper.
                DartTestKit.assertNear(h, lost(c), 2.5, 0.01, "barbed leap hit");
                h.assertTrue(StuckDarts.list(c).size() == 1 && StuckDarts.list(c).get(0).barbed(),
                        "barbed stuck dart");
            });
        });

        FwipGameTests.test("dart/skitter_dart_spares_friends", h -> {
            // A villager and a pig are the only mobs here, and neither is hostile. After 80 ticks
            // of crawling the skitter must still be alive with no prey and nobody hurt.
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 11, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 11, 8, false);
            hitBlock(h, DartTypes.SKITTER, 8, 0, 8, Direction.UP);
            SkitterDartEntity e = skitter(h);
            e.startCrawling();
            h.runAfterDelay(80, () -> {
                h.assertTrue(lost(v) == 0 && lost(pig) == 0, "it only hunts hostiles");
                h.assertTrue(e.isAlive() && e.prey() == null, "no prey here");
                e.discard();
                h.succeed();
            });
        });
    }

    // --- Porcupine Dart -------------------------------------------------

    private static void porcupine() {
        FwipGameTests.test("dart/porcupine_dart_never_falls_out", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.PORCUPINE, pig);
            DartTestKit.hit(h, DartTypes.PLAIN, pig);
            // Age every stuck dart by 5000 ticks: only the porcupine dart stays.
            long now = h.getLevel().getGameTime();
            // Moving the stuck time back 5000 ticks makes both darts look long stuck. Five ticks
            // later the Plain dart must have fallen out while the Porcupine dart stays.
            for (StuckDart d : StuckDarts.list(pig)) StuckDarts.update(pig, d.withStuckAt(now - 5000L));
            h.runAfterDelay(5, () -> {
                DartTestKit.assertStuck(h, pig, 1);
                h.assertTrue(StuckDarts.typeOf(StuckDarts.list(pig).get(0)) == DartTypes.PORCUPINE,
                        "only the porcupine dart stays in");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/porcupine_dart_whistle", h -> {
            ServerLevel level = h.getLevel();
            ServerPlayer p = realPlayer(h, "fwip-porcupine-a", 2.5, 8.5);
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 12, 8, false);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 10, 8, false);
            DartTestKit.hit(h, DartTypes.PORCUPINE, c, p, false);
            // A stone block at (8, 2, 1) is the target for the second dart, which is fired 3
            // blocks along -z at speed 1.5.
            h.setBlock(8, 2, 1, Blocks.STONE);
            // a dart of the player's that sticks in the stone,
            DartShots.fireAt(level, h.absoluteVec(new Vec3(8.5, 2.5, 4.5)),
                    h.absoluteVec(new Vec3(8.5, 2.5, 1.5)), p,
                    new ItemStack(FwipItems.dart(DartTypes.PORCUPINE)), false, 1.5);
            // plus one on the ground, marked as the player's
            Vec3 g = h.absoluteVec(new Vec3(5.5, 1.1, 12.5));
            ItemEntity ground = new ItemEntity(level, g.x, g.y, g.z,
                    new ItemStack(FwipItems.dart(DartTypes.PORCUPINE)));
            ground.setPickUpDelay(400);
            level.addFreshEntity(ground);
            PorcupineDart.markGround(ground, p.getUUID());
            // blow the whistle as an item use
            net.minecraft.world.item.ItemStack whistle =
                    new net.minecraft.world.item.ItemStack(FwipItems.DART_WHISTLE.get());
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, whistle);
            // The one-element array lets the tick lambda fire the whistle exactly once, at tick
            // 12, after the thrown dart has had time to stick.
            boolean[] blown = {false};
            h.onEachTick(() -> {
                if (!blown[0] && h.getTick() >= 12) {
                    blown[0] = true;
                    // The whistle is used as an item, through the same code path as a real
                    // right-click, and the cooldown check runs on that same tick.
                    whistle.getItem().use(level, p, net.minecraft.world.InteractionHand.MAIN_HAND);
                    h.assertTrue(p.getCooldowns().isOnCooldown(whistle), "60-tick whistle cooldown");
                }
            });
            h.succeedWhen(() -> {
                h.assertTrue(blown[0], "not whistled yet");
                // Three darts come back: one from the creeper, one from the stone and one from the
                // ground. None may be left in the world as a DartEntity.
                h.assertTrue(count(p, FwipItems.dart(DartTypes.PORCUPINE)) == 3,
                        "all 3 porcupine darts should be back in the inventory, got "
                                + count(p, FwipItems.dart(DartTypes.PORCUPINE)));
                DartTestKit.assertStuck(h, c, 0);
                // The creeper's dart deals 2 when it goes in and 1 more as it tears out. On its
                // way home toward the player it passes through the pig at x 10, between the
                // creeper and the player, dealing 2 to it.
                DartTestKit.assertNear(h, lost(c), 3.0, 0.01, "2 on impact + 1 tearing out");
                DartTestKit.assertNear(h, lost(pig), 2.0, 0.01, "2 damage to a creature it passes through");
                h.assertTrue(all(h, DartEntity.class).isEmpty(), "no porcupine darts left out");
                DartTestKit.leave(h, p);
            });
        });

        FwipGameTests.test("dart/porcupine_dart_whistle_barbed", h -> {
            ServerLevel level = h.getLevel();
            ServerPlayer p = realPlayer(h, "fwip-porcupine-b", 2.5, 8.5);
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 10, 12, false);
            DartTestKit.hit(h, DartTypes.PORCUPINE, c, p, true);
            DartTestKit.assertNear(h, lost(c), 2.5, 0.01, "barbed impact");
            // whistle returns the number of darts it recalled, and the tear-out damage is applied
            // within the call: the creeper goes from 2.5 to 4.5, because a barbed dart tears out
            // for 2.
            int n = b(DartTypes.PORCUPINE, PorcupineDart.class).whistle(level, p);
            h.assertTrue(n == 1, "one dart recalled, got " + n);
            DartTestKit.assertNear(h, lost(c), 4.5, 0.01, "a barbed dart tears out for 2");
            h.succeedWhen(() -> {
                h.assertTrue(count(p, FwipItems.dart(DartTypes.PORCUPINE)) == 1, "back in the inventory");
                // Scans every slot for the returned Porcupine dart, to check that its barbed state
                // survived the trip home.
                net.minecraft.world.item.ItemStack back = null;
                for (int i = 0; i < p.getInventory().getContainerSize(); i++)
                    if (p.getInventory().getItem(i).is(FwipItems.dart(DartTypes.PORCUPINE)))
                        back = p.getInventory().getItem(i);
                h.assertTrue(back != null && DartItem.isBarbed(back), "still barbed");
                DartTestKit.leave(h, p);
            });
        });

        FwipGameTests.test("dart/porcupine_dart_only_own", h -> {
            ServerLevel level = h.getLevel();
            ServerPlayer a = realPlayer(h, "fwip-porcupine-c", 2.5, 4.5);
            ServerPlayer other = realPlayer(h, "fwip-porcupine-d", 2.5, 12.5);
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 10, 8, false);
            // The dart belongs to the other player, so a's whistle must recall none and the dart
            // stays stuck.
            DartTestKit.hit(h, DartTypes.PORCUPINE, c, other, false);
            int n = b(DartTypes.PORCUPINE, PorcupineDart.class).whistle(level, a);
            h.assertTrue(n == 0, "someone else's dart must stay, recalled " + n);
            DartTestKit.assertStuck(h, c, 1);
            DartTestKit.leave(h, a);
            DartTestKit.leave(h, other);
            h.succeed();
        });

        FwipGameTests.test("dart/porcupine_dart_pulled_recall", h -> {
            // Wait for the villager to pull the dart out; once it lies on the
            // ground as the owner's dart, whistle it home. If it is not on the
            // ground, stick a new dart in and wait again.
            ServerLevel level = h.getLevel();
            ServerPlayer p = realPlayer(h, "fwip-porcupine-e", 2.5, 2.5);
            Villager v = DartTestKit.puller(h, EntityTypes.VILLAGER, 9, 9);
            DartTestKit.hit(h, DartTypes.PORCUPINE, v, p, false);
            // state[0] is the phase: 0 waits for the dart to leave the villager, 1 waits 15 ticks
            // before looking on the ground, and 2 means the dart was whistled home. state[1] holds
            // the tick at which phase 1 began.
            int[] state = {0, 0}; // phase, mark tick
            h.onEachTick(() -> {
                if (state[0] == 0 && StuckDarts.list(v).isEmpty()) {
                    state[0] = 1;
                    state[1] = (int) h.getTick();
                } else if (state[0] == 1 && h.getTick() > state[1] + 15) {
                    boolean onGround = all(h, ItemEntity.class).stream().anyMatch(
                            i -> PorcupineDart.isGroundDartOf(i, p.getUUID()));
                    // If no marked ground dart is found, a fresh dart is stuck into the villager
                    // and the cycle starts again. The test keeps trying until one pulled dart
                    // lands on the ground as the owner's.
                    if (!onGround) { // not on the ground: a new dart, a new cycle
                        state[0] = 0;
                        DartTestKit.hit(h, DartTypes.PORCUPINE, v, p, false);
                    } else {
                        state[0] = 2;
                        b(DartTypes.PORCUPINE, PorcupineDart.class).whistle(level, p);
                    }
                }
            });
            h.succeedWhen(() -> {
                h.assertTrue(state[0] == 2, "waiting for the villager to pull the dart");
                h.assertTrue(count(p, FwipItems.dart(DartTypes.PORCUPINE)) == 1,
                        "the pulled dart should fly home from the ground");
                DartTestKit.leave(h, p);
            });
        });

        FwipGameTests.test("dart/porcupine_dart_on_block", h -> {
            // A direct block hit returns STICK, unlike the other trap darts that are used up.
            h.assertTrue(hitBlock(h, DartTypes.PORCUPINE, 8, 0, 8, Direction.UP)
                            == BlockOutcome.STICK,
                    "sticks");
            ServerLevel level = h.getLevel();
            h.setBlock(8, 2, 1, Blocks.STONE);
            DartShots.fireAt(level, h.absoluteVec(new Vec3(8.5, 2.5, 4.5)),
                    h.absoluteVec(new Vec3(8.5, 2.5, 1.5)), null,
                    new ItemStack(FwipItems.dart(DartTypes.PORCUPINE)), false, 1.5);
            // After 150 ticks the thrown dart must still be the only DartEntity and still in the
            // ground.
            h.runAfterDelay(150, () -> {
                java.util.List<DartEntity> l = all(h, DartEntity.class);
                h.assertTrue(l.size() == 1 && l.get(0).isInGroundPublic(), "it stays in the block");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/porcupine_dart_player", h -> {
            ServerPlayer p = realPlayer(h, "fwip-porcupine-f", 8.5, 8.5);
            DartTestKit.hit(h, DartTypes.PORCUPINE, p);
            long now = h.getLevel().getGameTime();
            // The same backdating as the mob test, done on a player; the dart must still be there
            // 5 ticks later.
            for (StuckDart d : StuckDarts.list(p)) StuckDarts.update(p, d.withStuckAt(now - 5000L));
            h.runAfterDelay(5, () -> {
                DartTestKit.assertStuck(h, p, 1);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
    }

    // --- Seedpod Dart ---------------------------------------------------

    private static BlockState at(GameTestHelper h, int x, int y, int z) {
        // Reads the block at a position relative to the test structure.
        return h.getBlockState(new BlockPos(x, y, z));
    }

    private static @Nullable SeedpodPlantBlockEntity plantBe(GameTestHelper h, int x, int y, int z) {
        // Returns null when there is no block entity at the spot or it is not a Seedpod plant's,
        // so callers can assert on null.
        return h.getLevel().getBlockEntity(h.absolutePos(new BlockPos(x, y, z)))
                instanceof SeedpodPlantBlockEntity be ? be : null;
    }

    private static int plantsInArena(GameTestHelper h) {
        // Scans every relative position in a 16 × 8 × 16 box, 2048 blocks, and counts Seedpod
        // plants.
        int n = 0;
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 8; y++)
                for (int z = 0; z < 16; z++)
                    if (at(h, x, y, z).is(SeedpodDart.PLANT.get())) n++;
        return n;
    }

    private static void seedpod() {
        FwipGameTests.test("dart/seedpod_dart_on_block", h -> {
            // The creeper stands 6 blocks from where the plant sprouts, so that once grown the
            // plant has a hostile target.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 14, false);
            h.assertTrue(hitBlock(h, DartTypes.SEEDPOD, 8, 0, 8, Direction.UP)
                            == BlockOutcome.CONSUMED,
                    "uses up the dart");
            // The plant takes the block above the face that was hit, (8, 1, 8), faces UP and
            // starts at stage 0.
            BlockState s = at(h, 8, 1, 8);
            h.assertTrue(s.is(SeedpodDart.PLANT.get())
                            && s.getValue(SeedpodPlantBlock.FACING) == Direction.UP
                            && s.getValue(SeedpodPlantBlock.STAGE) == 0,
                    "a sprouting Seedpod Plant");
            h.assertTrue(WorldChangeLedger.isRecorded(h.getLevel(), h.absolutePos(new BlockPos(8, 1, 8))),
                    "recorded in the World Change Ledger");
            // Stage 1 is checked at tick 25, partway through growth, and stage 2 at tick 41, just
            // after the 40-tick growth time.
            h.runAfterDelay(25, () -> h.assertTrue(
                    at(h, 8, 1, 8).getValue(SeedpodPlantBlock.STAGE) == 1,
                    "stage 2 of 3 half-way"));
            h.runAfterDelay(41, () -> h.assertTrue(
                    at(h, 8, 1, 8).getValue(SeedpodPlantBlock.STAGE) == 2,
                    "grown after 40"));
            h.succeedWhen(() -> {
                // The grown plant's thorn deals 1 damage and leaves no stuck dart.
                DartTestKit.assertNear(h, lost(c), 1.0, 0.01, "one weak thorn");
                DartTestKit.assertStuck(h, c, 0);
            });
        });

        FwipGameTests.test("dart/seedpod_dart_any_face", h -> {
            h.setBlock(8, 1, 8, Blocks.STONE);   // a wall
            h.setBlock(4, 3, 4, Blocks.STONE);   // a ceiling
            // Hitting the east face of the wall puts a plant at x 9 facing EAST; hitting the
            // underside of the ceiling block puts one at y 2 facing DOWN.
            h.assertTrue(hitBlock(h, DartTypes.SEEDPOD, 8, 1, 8, Direction.EAST)
                    == BlockOutcome.CONSUMED, "wall");
            h.assertTrue(hitBlock(h, DartTypes.SEEDPOD, 4, 3, 4, Direction.DOWN)
                    == BlockOutcome.CONSUMED, "ceiling");
            h.assertTrue(at(h, 9, 1, 8).getValue(SeedpodPlantBlock.FACING) == Direction.EAST,
                    "oriented out of the wall");
            h.assertTrue(at(h, 4, 2, 4).getValue(SeedpodPlantBlock.FACING) == Direction.DOWN,
                    "hanging from the ceiling");
            // No room: sticks without consuming
            h.assertTrue(hitBlock(h, DartTypes.SEEDPOD, 8, 1, 8, Direction.EAST) == BlockOutcome.STICK,
                    "no room: it just sticks");
            h.succeed();
        });

        FwipGameTests.test("dart/seedpod_dart_twelve_shots", h -> {
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 13, false);
            hitBlock(h, DartTypes.SEEDPOD, 8, 0, 8, Direction.UP);
            SeedpodPlantBlockEntity be = plantBe(h, 8, 1, 8);
            h.assertTrue(be != null, "plant");
            // Age 40 makes the plant grown at once, and 11 shots already fired leaves one shot;
            // after that 12th shot the block must turn to air and its ledger entry must be
            // cleared.
            be.setAge(40); // grown now
            be.setShots(11);
            BlockPos pos = h.absolutePos(new BlockPos(8, 1, 8));
            h.succeedWhen(() -> {
                h.assertTrue(at(h, 8, 1, 8).isAir(), "after its 12th shot it withers away");
                h.assertTrue(!WorldChangeLedger.isRecorded(h.getLevel(), pos),
                        "and the ledger entry is restored");
                // The creeper must lose exactly 1, so the plant fired once more and not again.
                DartTestKit.assertNear(h, lost(c), 1.0, 0.01, "exactly one more thorn (the 12th)");
            });
        });

        FwipGameTests.test("dart/seedpod_dart_withers", h -> {
            hitBlock(h, DartTypes.SEEDPOD, 8, 0, 8, Direction.UP);
            SeedpodPlantBlockEntity be = plantBe(h, 8, 1, 8);
            // Age 637 plus the 10-tick wait passes 640, which is 40 growing ticks plus 600 active
            // ones, so the block should show stage 3 by then and be air by tick 40.
            be.setAge(637); // just under the withering mark
            h.runAfterDelay(10, () -> {
                h.assertTrue(at(h, 8, 1, 8).is(SeedpodDart.PLANT.get())
                                && at(h, 8, 1, 8).getValue(SeedpodPlantBlock.STAGE) == 3,
                        "withered after 600 active ticks");
            });
            h.runAfterDelay(40, () -> {
                h.assertTrue(at(h, 8, 1, 8).isAir(), "then gone");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/seedpod_dart_spares", h -> {
            // The wolf is tamed by a mock player, and a real player also stands nearby. After 70
            // ticks of being grown the plant must have fired no shots at all.
            Player owner = mockPlayer(h, 1, 1);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 12, false);
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 12, 8, false);
            Wolf w = DartTestKit.mob(h, EntityTypes.WOLF, 4, 8, false);
            w.tame(owner);
            ServerPlayer p = realPlayer(h, "fwip-seedpod-a", 8.5, 4.5);
            hitBlock(h, DartTypes.SEEDPOD, 8, 0, 8, Direction.UP);
            SeedpodPlantBlockEntity be = plantBe(h, 8, 1, 8);
            be.setAge(40);
            h.runAfterDelay(70, () -> {
                h.assertTrue(be.shots() == 0, "it never fires at players, pets, villagers or iron golems"
                        + " (fired " + be.shots() + ")");
                h.assertTrue(lost(v) == 0 && lost(g) == 0 && lost(w) == 0 && lost(p) == 0, "nobody hurt");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });

        FwipGameTests.test("dart/seedpod_dart_one_hit", h -> {
            ServerLevel level = h.getLevel();
            // One point of ANY damage takes it out, including an arrow.
            hitBlock(h, DartTypes.SEEDPOD, 8, 0, 8, Direction.UP);
            hitBlock(h, DartTypes.SEEDPOD, 4, 0, 4, Direction.UP);
            // shoot one, punch the other
            Vec3 from = h.absoluteVec(new Vec3(5.5, 1.2, 8.5));
            // The arrow starts at x 5.5 and flies +x at speed 1.5 toward the plant at x 8.
            Arrow arrow = new Arrow(level, from.x, from.y, from.z, new ItemStack(Items.ARROW), null);
            arrow.shoot(1, 0, 0, 1.5f, 0);
            level.addFreshEntity(arrow);
            ServerPlayer p = realPlayer(h, "fwip-seedpod-b", 4.5, 2.5);
            // destroyBlock goes through the player's game mode, the same path as a punch that
            // breaks the block.
            p.gameMode.destroyBlock(h.absolutePos(new BlockPos(4, 1, 4)));
            h.succeedWhen(() -> {
                h.assertTrue(at(h, 4, 1, 4).isAir(), "one punch breaks it");
                h.assertTrue(at(h, 8, 1, 8).isAir(), "one arrow breaks it");
                h.assertTrue(!WorldChangeLedger.isRecorded(level, h.absolutePos(new BlockPos(8, 1, 8)))
                        && !WorldChangeLedger.isRecorded(level, h.absolutePos(new BlockPos(4, 1, 4))),
                        "ledger entries settled");
                DartTestKit.leave(h, p);
            });
        });

        FwipGameTests.test("dart/seedpod_dart_on_mob", h -> {
            // Hitting a hostile marks it (200 ticks) and deals 2.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SEEDPOD, c);
            DartTestKit.assertNear(h, lost(c), 2.0, 0.01, "2 damage");
            // A Seedpod hit on a hostile deals 2 and applies the mark for exactly 200 ticks.
            h.assertTrue(effectTicks(c, DartTypes.SEEDPOD) == 200, "marked for 200");
            // Killing a marked mob grows a Seedpod Plant where it died.
            c.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100);
            h.succeedWhen(() -> h.assertTrue(at(h, 8, 1, 8).is(SeedpodDart.PLANT.get()),
                    "a Seedpod Plant grows where it died"));
        });

        FwipGameTests.test("dart/seedpod_dart_killing_hit", h -> {
            // The hit that kills counts.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            // With 1 health the dart's own hit kills the creeper, so the mark has to take effect
            // even when the hit that applies it is the killing blow.
            c.setHealth(1);
            DartTestKit.hit(h, DartTypes.SEEDPOD, c);
            h.succeedWhen(() -> h.assertTrue(at(h, 8, 1, 8).is(SeedpodDart.PLANT.get()),
                    "the killing hit counts"));
        });

        FwipGameTests.test("dart/seedpod_dart_pull_cancel", h -> {
            DartTestKit.seed(73); // Cancel rule
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.SEEDPOD, v);
            boolean[] killed = {false};
            long[] when = {0};
            // On the first tick the villager has no stuck dart left, the mark must already be
            // gone. The villager is then killed, and the tick is recorded so the check can wait 5
            // more ticks.
            h.onEachTick(() -> {
                if (!killed[0] && StuckDarts.list(v).isEmpty()) {
                    killed[0] = true;
                    when[0] = h.getTick();
                    h.assertTrue(!v.hasEffect(effect(DartTypes.SEEDPOD)),
                                    "Cancel: the mark is gone with the dart");
                    v.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 100);
                }
            });
            h.succeedWhen(() -> {
                h.assertTrue(killed[0] && h.getTick() > when[0] + 5, "waiting for the pull");
                // With the mark cancelled, the death must grow no plant anywhere in the 16 × 8 ×
                // 16 scan.
                h.assertTrue(plantsInArena(h) == 0, "no plant after a cancelled mark");
            });
        });

        FwipGameTests.test("dart/seedpod_dart_barbed", h -> {
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SEEDPOD, c, null, true);
            DartTestKit.assertNear(h, lost(c), 2.5, 0.01, "barbed");
            // A barbed hit still marks the target, and its stuck dart keeps the barbs.
            h.assertTrue(c.hasEffect(effect(DartTypes.SEEDPOD))
                            && StuckDarts.list(c).get(0).barbed(),
                    "marked, barbed dart");
            h.succeed();
        });

        FwipGameTests.test("dart/seedpod_dart_boss", h -> {
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SEEDPOD, g);
            // The 200-tick mark scaled by 0.25 for a boss gives 50.
            h.assertTrue(effectTicks(g, DartTypes.SEEDPOD) == 50, "boss: x0.25, got " + effectTicks(g, DartTypes.SEEDPOD));
            h.succeed();
        });

        FwipGameTests.test("dart/seedpod_dart_player", h -> {
            Player p = mockPlayer(h, 8.5, 8.5);
            DartTestKit.hit(h, DartTypes.SEEDPOD, p);
            // The 200-tick mark scaled by 0.5 for a player gives 100.
            h.assertTrue(effectTicks(p, DartTypes.SEEDPOD) == 100, "players: x0.5, got " + effectTicks(p, DartTypes.SEEDPOD));
            h.succeed();
        });
    }

    // --- Drum Dart ------------------------------------------------------

    private static @Nullable DrumEntity drum(GameTestHelper h) {
        // Returns the first live DrumEntity found, or null.
        java.util.List<DrumEntity> l = all(h, DrumEntity.class);
        return l.isEmpty() ? null : l.get(0);
    }

    private static void drum() {
        FwipGameTests.test("dart/drum_dart_on_block", h -> {
            // The dart is used up, and a standalone DrumEntity starts playing in its place.
            h.assertTrue(hitBlock(h, DartTypes.DRUM, 8, 0, 8, Direction.UP) == BlockOutcome.CONSUMED,
                    "no dart entity: the drum carries it");
            DrumEntity d = drum(h);
            h.assertTrue(d != null && d.standalone() && d.playing(), "a thumping drum");
            ZombifiedPiglin zp = DartTestKit.mob(h, EntityTypes.ZOMBIFIED_PIGLIN, 2, 2, true);
            h.succeedWhen(() -> {
                // The piglin must come within 3.2 blocks of the drum centre, checked as squared
                // distance against 3.2 × 3.2 = 10.24, and be marked as lured.
                h.assertTrue(zp.distanceToSqr(d.drumCentre()) < 3.2 * 3.2,
                        "the hostile mob should walk to the drum");
                h.assertTrue(DrumDart.isLured(zp), "lured");
                d.discard();
                zp.discard();
            });
        });

        FwipGameTests.test("dart/drum_dart_distract", h -> {
            // The seed makes the drum's chance of distracting the husk repeatable.
            DartTestKit.seed(77);
            hitBlock(h, DartTypes.DRUM, 8, 0, 12, Direction.UP);
            DrumEntity d = drum(h);
            IronGolem golem = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 2, 4, false);
            Husk husk = DartTestKit.mob(h, EntityTypes.HUSK, 6, 6, true);
            // The husk's target is set back to the golem every tick, so it is always hunting; the
            // test waits until the drum distracts it all the same.
            h.onEachTick(() -> {
                if (husk.getTarget() != golem) husk.setTarget(golem);
            });
            h.succeedWhen(() -> {
                h.assertTrue(DrumDart.isDistracted(husk),
                        "a hunting husk within 12 blocks should turn toward the drum sometimes");
                d.discard();
                husk.discard();
                golem.discard();
            });
        });

        FwipGameTests.test("dart/drum_dart_hit_breaks", h -> {
            // A drum holding a stuck dart: one hit breaks both.
            ServerLevel level = h.getLevel();
            // The thrown dart should stick in this stone block, and a drum should form around the
            // stuck dart.
            h.setBlock(8, 2, 3, Blocks.STONE);
            DartShots.fireAt(level, h.absoluteVec(new Vec3(8.5, 2.5, 8.5)),
                    h.absoluteVec(new Vec3(8.5, 2.5, 3.5)), null,
                    new ItemStack(FwipItems.dart(DartTypes.DRUM)), false, 1.5);
            boolean[] hit = {false};
            h.onEachTick(() -> {
                DrumEntity d = drum(h);
                // Waits until the drum is more than 3 ticks old. It must not be standalone, and
                // the single dart must have pickup DISALLOWED, which shows the drum holds it.
                if (!hit[0] && d != null && d.age() > 3) {
                    java.util.List<DartEntity> darts = all(h, DartEntity.class);
                    h.assertTrue(!d.standalone() && darts.size() == 1
                                    && darts.get(0).pickup == net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.DISALLOWED,
                            "the stuck dart is held by its drum");
                    hit[0] = true;
                    // hurtServer must return true for one point of damage. Afterwards neither the
                    // drum nor the dart may remain.
                    h.assertTrue(d.hurtServer(level, level.damageSources().generic(), 1),
                            "any hit breaks it");
                }
            });
            h.succeedWhen(() -> {
                h.assertTrue(hit[0], "waiting for the drum");
                h.assertTrue(drum(h) == null, "drum gone");
                h.assertTrue(all(h, DartEntity.class).isEmpty(), "the dart broke with it");
            });
        });

        FwipGameTests.test("dart/drum_dart_ends", h -> {
            ServerLevel level = h.getLevel();
            // Age both drums to their last tick: the stuck dart's drum leaves an
            // ordinary stuck dart, the other drum drops its dart.
            h.setBlock(8, 2, 3, Blocks.STONE);
            DartShots.fireAt(level, h.absoluteVec(new Vec3(8.5, 2.5, 8.5)),
                    h.absoluteVec(new Vec3(8.5, 2.5, 3.5)), null,
                    new ItemStack(FwipItems.dart(DartTypes.DRUM)), false, 1.5);
            // A second, standalone drum comes from a direct block hit, so this test covers both
            // kinds of drum.
            hitBlock(h, DartTypes.DRUM, 3, 0, 12, Direction.UP);
            boolean[] aged = {false};
            h.onEachTick(() -> {
                java.util.List<DrumEntity> drums = all(h, DrumEntity.class);
                // Both drums are aged to 399 on the first tick they both exist, and only once, so
                // both reach their 400-tick end together.
                if (!aged[0] && drums.size() == 2) {
                    aged[0] = true;
                    for (DrumEntity d : drums) d.setAge(399);
                }
            });
            h.succeedWhen(() -> {
                h.assertTrue(aged[0], "waiting for both drums");
                h.assertTrue(all(h, DrumEntity.class).isEmpty(), "after 400 the drums stop");
                java.util.List<DartEntity> darts = all(h, DartEntity.class);
                // The drum that held a stuck dart leaves it behind with pickup ALLOWED. The
                // standalone drum drops its dart as an item.
                h.assertTrue(darts.size() == 1
                                && darts.get(0).pickup == net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.ALLOWED,
                        "the dart is an ordinary stuck dart again");
                h.assertTrue(all(h, ItemEntity.class).stream().anyMatch(
                                i -> i.getItem().is(FwipItems.dart(DartTypes.DRUM))),
                        "the command drum drops its dart");
            });
        });

        FwipGameTests.test("dart/drum_dart_sculk", h -> {
            // The sculk sensor is 4 blocks from the drum; any phase other than INACTIVE shows the
            // thump was heard.
            h.setBlock(8, 1, 12, Blocks.SCULK_SENSOR);
            hitBlock(h, DartTypes.DRUM, 8, 0, 8, Direction.UP);
            h.succeedWhen(() -> {
                BlockState s = at(h, 8, 1, 12);
                h.assertTrue(s.is(Blocks.SCULK_SENSOR)
                                && s.getValue(SculkSensorBlock.PHASE) != SculkSensorPhase.INACTIVE,
                        "a sculk sensor should hear the thump");
                DrumEntity d = drum(h);
                if (d != null) d.discard();
            });
        });

        FwipGameTests.test("dart/drum_dart_warden", h -> {
            // A warden penned in one corner, the drum more than 16 blocks away
            // in the opposite corner.
            int up = 40;
            h.setBlock(0, up, 0, Blocks.STONE);
            for (int y = up + 1; y <= up + 3; y++) {
                h.setBlock(1, y, 0, Blocks.STONE);
                h.setBlock(-1, y, 0, Blocks.STONE);
                h.setBlock(0, y, 1, Blocks.STONE);
                h.setBlock(0, y, -1, Blocks.STONE);
            }
            h.setBlock(15, up, 15, Blocks.STONE); // the drum's floor
            hitBlock(h, DartTypes.DRUM, 15, up, 15, Direction.UP);
            Vec3 top = h.absoluteVec(new Vec3(15.5, up + 1, 15.5));
            // Finds the drum by searching a 2-block box around the top of its floor block, because
            // this arena is higher than the widened bounds used by all.
            DrumEntity d = h.getLevel().getEntitiesOfClass(DrumEntity.class,
                    new net.minecraft.world.phys.AABB(top, top).inflate(2)).get(0);
            Warden w = h.spawn(EntityTypes.WARDEN, new BlockPos(0, up + 1, 0));
            w.setPersistenceRequired();
            BlockPos drumPos = BlockPos.containing(d.drumCentre());
            // Horizontally the corners are about 15 × √2 ≈ 21.2 blocks apart, beyond the warden's
            // normal 16-block hearing range.
            h.assertTrue(w.position().distanceTo(d.drumCentre()) > 16.5,
                    "the warden is beyond vanilla's 16-block hearing");
            // Heard: the drum is its current vibration, or it is disturbed near the drum.
            boolean[] heard = {false};
            h.onEachTick(() -> {
                var cv = w.getVibrationData().getCurrentVibration();
                // Counts as heard if the warden's current vibration carries the drum's UUID.
                if (cv != null && d.getUUID().equals(cv.uuid())) heard[0] = true;
                java.util.Optional<BlockPos> mem = w.getBrain().getMemory(
                        net.minecraft.world.entity.ai.memory.MemoryModuleType.DISTURBANCE_LOCATION);
                // Also counts as heard if the disturbance memory points within a Manhattan
                // distance of 3 from the drum block, which covers a warden that is already
                // investigating.
                if (mem.isPresent() && mem.get().distManhattan(drumPos) <= 3) heard[0] = true;
            });
            h.succeedWhen(() -> {
                h.assertTrue(heard[0], "the warden should treat the thump as a vibration "
                        + "(on its way to it, or investigating the drum)");
                w.discard();
                d.discard();
            });
        });

        FwipGameTests.test("dart/drum_dart_on_mob", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 10, 10, false);
            DartTestKit.hit(h, DartTypes.DRUM, pig);
            // A hit on a creature applies the drumming effect for 200 ticks.
            h.assertTrue(effectTicks(pig, DartTypes.DRUM) == 200, "drumming for 200");
            // An untargeted hostile walks to the drumming mob.
            ZombifiedPiglin zp = DartTestKit.mob(h, EntityTypes.ZOMBIFIED_PIGLIN, 2, 3, true);
            h.succeedWhen(() -> {
                // The untargeted piglin must come within 3.6 blocks of the pig. clearEffect then
                // stops the drumming so it does not run on after the test.
                h.assertTrue(zp.distanceTo(pig) < 3.6, "hostiles without a target walk to the drumming mob");
                b(DartTypes.DRUM, DrumDart.class).clearEffect(pig);
                zp.discard();
            });
        });

        FwipGameTests.test("dart/drum_dart_pull_cancel", h -> {
            // The seed makes the villager's pull repeatable; with the Cancel rule, pulling the
            // dart out must also remove the drumming effect.
            DartTestKit.seed(79); // Cancel rule
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.DRUM, v);
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                DartTestKit.assertEffect(h, v, effect(DartTypes.DRUM), false);
            });
        });

        FwipGameTests.test("dart/drum_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.DRUM, pig, null, true);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.DRUM), true);
            h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "barbed");
            h.succeed();
        });

        FwipGameTests.test("dart/drum_dart_boss", h -> {
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.DRUM, g);
            // Drumming for 200 ticks scaled by 0.25 for a boss gives 50.
            h.assertTrue(effectTicks(g, DartTypes.DRUM) == 50, "Utility: works on bosses at x0.25, got " + effectTicks(g, DartTypes.DRUM));
            h.succeed();
        });

        FwipGameTests.test("dart/drum_dart_player", h -> {
            Player p = mockPlayer(h, 8.5, 8.5);
            DartTestKit.hit(h, DartTypes.DRUM, p);
            // Drumming for 200 ticks scaled by 0.5 for a player gives 100.
            h.assertTrue(effectTicks(p, DartTypes.DRUM) == 100, "players: x0.5, got " + effectTicks(p, DartTypes.DRUM));
            h.succeed();
        });
    }

    // --- Tripwire Dart --------------------------------------------------

    private static @Nullable TripwireCord cord(GameTestHelper h) {
        // Anchors on the east face of x 2 and the west face of x 12 put the cord ends at x 3 and x
        // 12, 9 blocks apart. The helper returns the cord only when the two ends merged into a
        // single TripwireCord.
        h.setBlock(2, 1, 8, Blocks.STONE);
        h.setBlock(12, 1, 8, Blocks.STONE);
        hitBlock(h, DartTypes.TRIPWIRE, 2, 1, 8, Direction.EAST);  // cast west
        hitBlock(h, DartTypes.TRIPWIRE, 12, 1, 8, Direction.WEST); // cast east
        java.util.List<TripwireCord> l = all(h, TripwireCord.class);
        return l.size() == 1 ? l.get(0) : null;
    }

    private static void tripwire() {
        FwipGameTests.test("dart/tripwire_dart_cord", h -> {
            h.setBlock(2, 1, 8, Blocks.STONE);
            h.setBlock(12, 1, 8, Blocks.STONE);
            // The first dart leaves one waiting, unstrung end; the second joins it, so there is
            // still one entity, now strung, with ends 9.0 apart.
            h.assertTrue(hitBlock(h, DartTypes.TRIPWIRE, 2, 1, 8, Direction.EAST)
                    == BlockOutcome.CONSUMED, "end A");
            java.util.List<TripwireCord> l = all(h, TripwireCord.class);
            h.assertTrue(l.size() == 1 && !l.get(0).strung(), "end A waits");
            hitBlock(h, DartTypes.TRIPWIRE, 12, 1, 8, Direction.WEST);
            l = all(h, TripwireCord.class);
            h.assertTrue(l.size() == 1 && l.get(0).strung(), "the second dart stretches the cord");
            DartTestKit.assertNear(h, l.get(0).endA().distanceTo(l.get(0).endB()), 9.0, 1e-4, "cord length");
            h.succeed();
        });

        FwipGameTests.test("dart/tripwire_dart_trip", h -> {
            TripwireCord c = cord(h);
            h.assertTrue(c != null, "cord");
            // The pig starts at z 5 and moves 0.4 per tick along +z across the cord at z 8.5.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 5, false);
            moveEachTick(h, pig, 0, 0.4, 12);
            h.succeedWhen(() -> {
                DartTestKit.assertEffect(h, pig, effect(DartTypes.TRIPWIRE), true);
                DartTestKit.assertNear(h, lost(pig), 1.0, 0.01, "1 damage");
                // The trip applies the effect and 1 damage, holds the mob under the "fwip:tripped"
                // key and counts one trip on the cord.
                h.assertTrue(MobControl.isHeld(pig, "fwip:tripped"), "can't act while down");
                h.assertTrue(c.trips() == 1, "one trip counted");
            });
        });

        FwipGameTests.test("dart/tripwire_dart_walk_safe", h -> {
            // The same pig at 0.1 blocks per tick walks over the cord safely.
            TripwireCord c = cord(h);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 5, false);
            // At 0.1 per tick the pig passes z 11 well within 80 ticks, and it must cross the cord
            // without tripping.
            moveEachTick(h, pig, 0, 0.1, 12);
            h.runAfterDelay(80, () -> {
                h.assertTrue(pig.getZ() > h.absoluteVec(new Vec3(0, 0, 11)).z, "the pig walked through");
                DartTestKit.assertEffect(h, pig, effect(DartTypes.TRIPWIRE), false);
                h.assertTrue(c.trips() == 0 && lost(pig) == 0, "walking passes safely");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/tripwire_dart_breaks", h -> {
            cord(h);
            // Three pigs at x 4, 7 and 10 cross the cord at the same speed. All three must trip,
            // and the cord must be gone after the third.
            Pig p1 = DartTestKit.mob(h, EntityTypes.PIG, 4, 5, false);
            Pig p2 = DartTestKit.mob(h, EntityTypes.PIG, 7, 5, false);
            Pig p3 = DartTestKit.mob(h, EntityTypes.PIG, 10, 5, false);
            moveEachTick(h, p1, 0, 0.4, 12);
            moveEachTick(h, p2, 0, 0.4, 12);
            moveEachTick(h, p3, 0, 0.4, 12);
            h.succeedWhen(() -> {
                h.assertTrue(p1.hasEffect(effect(DartTypes.TRIPWIRE)) && p2.hasEffect(effect(DartTypes.TRIPWIRE))
                        && p3.hasEffect(effect(DartTypes.TRIPWIRE)), "three trips");
                h.assertTrue(all(h, TripwireCord.class).isEmpty(), "the cord breaks after 3 trips");
            });
        });

        FwipGameTests.test("dart/tripwire_dart_redstone", h -> {
            // The anchor blocks are redstone lamps, so a redstone pulse at either end shows up as
            // the lamp's LIT state.
            h.setBlock(2, 1, 8, Blocks.REDSTONE_LAMP);
            h.setBlock(12, 1, 8, Blocks.REDSTONE_LAMP);
            hitBlock(h, DartTypes.TRIPWIRE, 2, 1, 8, Direction.EAST);
            hitBlock(h, DartTypes.TRIPWIRE, 12, 1, 8, Direction.WEST);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 7, 5, false);
            moveEachTick(h, pig, 0, 0.4, 12);
            long[] lit = {-1};
            // Records the first tick on which both lamps are lit, so the check can wait until that
            // pulse should be over.
            h.onEachTick(() -> {
                if (lit[0] < 0 && at(h, 2, 1, 8).getValue(RedstoneLampBlock.LIT)
                        && at(h, 12, 1, 8).getValue(RedstoneLampBlock.LIT)) lit[0] = h.getTick();
            });
            h.succeedWhen(() -> {
                h.assertTrue(lit[0] >= 0, "both blocks the darts are stuck in should get a redstone pulse");
                // Waiting more than 12 ticks after the lamps light covers the 10-tick pulse. Both
                // lamps must then be off, and the pulse blocks in front of them at x 3 and x 11
                // must be gone.
                h.assertTrue(h.getTick() > lit[0] + 12, "waiting for the pulse to end");
                h.assertTrue(!at(h, 2, 1, 8).getValue(RedstoneLampBlock.LIT)
                        && !at(h, 12, 1, 8).getValue(RedstoneLampBlock.LIT), "a 10-tick pulse");
                h.assertTrue(!at(h, 3, 1, 8).is(TripwireDart.PULSE.get())
                                && !at(h, 11, 1, 8).is(TripwireDart.PULSE.get()),
                        "pulse blocks cleaned up");
            });
        });

        FwipGameTests.test("dart/tripwire_dart_too_far", h -> {
            h.setBlock(1, 1, 8, Blocks.STONE);
            h.setBlock(14, 1, 8, Blocks.STONE);
            // The anchor faces at x 2 and x 14 are 12 blocks apart, compared with 9 in the cord
            // test, so no cord forms and two waiting ends remain.
            hitBlock(h, DartTypes.TRIPWIRE, 1, 1, 8, Direction.EAST);
            hitBlock(h, DartTypes.TRIPWIRE, 14, 1, 8, Direction.WEST);
            java.util.List<TripwireCord> l = all(h, TripwireCord.class);
            h.assertTrue(l.size() == 2 && l.stream().noneMatch(TripwireCord::strung),
                    "12 blocks apart: no cord, two waiting ends");
            h.succeed();
        });

        FwipGameTests.test("dart/tripwire_dart_blocked", h -> {
            h.setBlock(3, 1, 8, Blocks.STONE);
            h.setBlock(11, 1, 8, Blocks.STONE);
            // A stone block at x 7 stands between the ends at x 4 and x 11, so the line of sight
            // is cut and no cord forms.
            h.setBlock(7, 1, 8, Blocks.STONE); // the line of sight between them
            hitBlock(h, DartTypes.TRIPWIRE, 3, 1, 8, Direction.EAST);
            hitBlock(h, DartTypes.TRIPWIRE, 11, 1, 8, Direction.WEST);
            java.util.List<TripwireCord> l = all(h, TripwireCord.class);
            h.assertTrue(l.size() == 2 && l.stream().noneMatch(TripwireCord::strung), "a block in the way: no cord");
            h.succeed();
        });

        FwipGameTests.test("dart/tripwire_dart_end_a_expires", h -> {
            h.setBlock(2, 1, 8, Blocks.STONE);
            hitBlock(h, DartTypes.TRIPWIRE, 2, 1, 8, Direction.EAST);
            TripwireCord waiting = all(h, TripwireCord.class).get(0);
            // Age 399 puts the waiting end one tick before its 400-tick limit.
            waiting.setAge(399);
            h.succeedWhen(() -> h.assertTrue(all(h, TripwireCord.class).isEmpty(), "end A waits 400"));
        });

        FwipGameTests.test("dart/tripwire_dart_cord_expires", h -> {
            TripwireCord c = cord(h);
            h.assertTrue(c != null && c.strung(), "cord");
            // Age 1199 puts the strung cord one tick before its 1200-tick limit.
            c.setAge(1199);
            h.succeedWhen(() -> h.assertTrue(all(h, TripwireCord.class).isEmpty(), "the cord lasts 1,200"));
        });

        // A hit on a creature is identical to a Plain Dart
        FwipGameTests.test("dart/tripwire_dart_on_mob", h -> {
            // A direct hit only does Plain Dart damage, 2 or 2.5 when barbed, and applies no trip
            // effect.
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 4, 8, false);
            Creeper cb = DartTestKit.mob(h, EntityTypes.CREEPER, 10, 8, false);
            DartTestKit.hit(h, DartTypes.TRIPWIRE, c);
            DartTestKit.hit(h, DartTypes.TRIPWIRE, cb, null, true);
            DartTestKit.assertNear(h, lost(c), 2.0, 0.01, "2 damage");
            DartTestKit.assertNear(h, lost(cb), 2.5, 0.01, "barbed");
            DartTestKit.assertEffect(h, c, effect(DartTypes.TRIPWIRE), false);
            h.succeed();
        });

        FwipGameTests.test("dart/tripwire_dart_player", h -> {
            cord(h);
            ServerPlayer runner = realPlayer(h, "fwip-trip-runner", 5.5, 5.5);
            ServerPlayer walker = realPlayer(h, "fwip-trip-walker", 9.5, 5.5);
            // The runner sprints at 0.28 per tick and the walker walks at 0.21 per tick. Only the
            // runner may trip, and the test waits until the walker has passed z 11.
            runner.setSprinting(true);
            walker.setSprinting(false);
            moveEachTick(h, runner, 0, 0.28, 12);
            moveEachTick(h, walker, 0, 0.21, 12);
            h.succeedWhen(() -> {
                h.assertTrue(walker.getZ() > h.absoluteVec(new Vec3(0, 0, 11)).z, "waiting for the walker to pass");
                DartTestKit.assertEffect(h, runner, effect(DartTypes.TRIPWIRE), true);
                DartTestKit.assertEffect(h, walker, effect(DartTypes.TRIPWIRE), false);
                DartTestKit.leave(h, runner);
                DartTestKit.leave(h, walker);
            });
        });

        FwipGameTests.test("dart/tripwire_dart_boss", h -> {
            cord(h);
            // Starting at z 4 and moving at 0.4 per tick to z 13, the guardian crosses the cord.
            // Any duration from 1 to 10 passes, allowing for the effect ticking down from its
            // boss-scaled 10 before the check.
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 7, 4, false);
            moveEachTick(h, g, 0, 0.4, 13);
            h.succeedWhen(() -> {
                int t = effectTicks(g, DartTypes.TRIPWIRE);
                h.assertTrue(t > 0 && t <= 10, "bosses trip for x0.25 (10), got " + t);
            });
        });
    }

    // --- Spring Dart ----------------------------------------------------

    private static void spring() {
        FwipGameTests.test("dart/spring_dart_on_block_top", h -> {
            // The dart is used up and a spring block takes its place above the hit face, recorded
            // in the World Change Ledger.
            h.assertTrue(hitBlock(h, DartTypes.SPRING, 8, 0, 8, Direction.UP) == BlockOutcome.CONSUMED,
                    "plants a spring");
            h.assertTrue(at(h, 8, 1, 8).is(SpringDart.SPRING.get()), "spring block");
            h.assertTrue(WorldChangeLedger.isRecorded(h.getLevel(), h.absolutePos(new BlockPos(8, 1, 8))),
                    "recorded in the ledger");
            Creeper c = h.spawn(EntityTypes.CREEPER, new Vec3(8.5, 1, 8.5));
            c.setPersistenceRequired();
            double y0 = c.getY();
            double[] max = {y0};
            // Tracks the highest y the creeper reaches each tick. After 30 ticks the rise must be
            // between 2.6 and 3.4 blocks, the spring must be gone, and its ledger entry must be
            // cleared.
            h.onEachTick(() -> max[0] = Math.max(max[0], c.getY()));
            h.runAfterDelay(30, () -> {
                h.assertValueInBetween(2.6, max[0] - y0, 3.4, "launched 3 blocks up");
                h.assertTrue(at(h, 8, 1, 8).isAir(), "used up after one launch");
                h.assertTrue(!WorldChangeLedger.isRecorded(h.getLevel(), h.absolutePos(new BlockPos(8, 1, 8))),
                        "ledger restored");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/spring_dart_side", h -> {
            h.setBlock(3, 1, 8, Blocks.STONE);  // the wall...
            h.setBlock(3, 2, 8, Blocks.STONE);  // and the block above it
            // The spring sits at x 4 on the wall's east face and faces EAST. The creeper has no
            // free will, so any sideways movement comes from the launch.
            hitBlock(h, DartTypes.SPRING, 3, 1, 8, Direction.EAST);
            h.assertTrue(at(h, 4, 1, 8).is(SpringDart.SPRING.get())
                    && at(h, 4, 1, 8).getValue(SpringBlock.FACING) == Direction.EAST, "side spring");
            Creeper c = h.spawnWithNoFreeWill(EntityTypes.CREEPER, new Vec3(4.5, 1, 8.5));
            c.setPersistenceRequired();
            double x0 = c.getX();
            h.runAfterDelay(40, () -> {
                // After 40 ticks the creeper must have moved between 3.8 and 6.2 blocks along +x.
                h.assertValueInBetween(3.8, c.getX() - x0, 6.2, "launched 5 blocks straight out");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/spring_dart_used_up", h -> {
            hitBlock(h, DartTypes.SPRING, 8, 0, 8, Direction.UP);
            Pig first = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // Three ticks after spawning, the first pig must be rising faster than 0.4. A second
            // pig placed on the same spot must still be below 0.2 two ticks later, because the
            // spring has gone.
            h.runAfterDelay(3, () -> {
                h.assertTrue(first.getDeltaMovement().y > 0.4, "the first creature is launched");
                Pig second = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
                h.runAfterDelay(2, () -> {
                    h.assertTrue(second.getDeltaMovement().y < 0.2, "used up after one launch");
                    h.succeed();
                });
            });
        });

        FwipGameTests.test("dart/spring_dart_expires", h -> {
            hitBlock(h, DartTypes.SPRING, 8, 0, 8, Direction.UP);
            // The cast assumes the block entity at the spring's position is a SpringBlockEntity.
            // Age 598 puts it two ticks before its 600-tick limit.
            SpringBlockEntity be = (SpringBlockEntity) h.getLevel()
                    .getBlockEntity(h.absolutePos(new BlockPos(8, 1, 8)));
            be.setAge(598);
            h.succeedWhen(() -> {
                h.assertTrue(at(h, 8, 1, 8).isAir(), "gone after 600");
                // An unused spring that expires must drop its Spring dart as an item.
                h.assertTrue(all(h, ItemEntity.class).stream().anyMatch(
                                i -> i.getItem().is(FwipItems.dart(DartTypes.SPRING))),
                        "the unused spring pops back into its dart");
            });
        });

        FwipGameTests.test("dart/spring_dart_on_mob", h -> {
            Creeper c = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, true);
            double y0 = c.getY();
            // A direct hit deals 2 and also launches the creeper; its highest point over 30 ticks
            // must be 2.6 to 3.4 blocks above where it started.
            DartTestKit.hit(h, DartTypes.SPRING, c);
            DartTestKit.assertNear(h, lost(c), 2.0, 0.01, "2 damage");
            double[] max = {y0};
            h.onEachTick(() -> max[0] = Math.max(max[0], c.getY()));
            h.runAfterDelay(30, () -> {
                h.assertValueInBetween(2.6, max[0] - y0, 3.4, "launched 3 blocks straight up");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/spring_dart_player", h -> {
            Player p = mockPlayer(h, 8.5, 8.5);
            DartTestKit.hit(h, DartTypes.SPRING, p);
            // The expected upward speed comes from the same formula for a 3-block rise with the
            // player's own gravity, so the player gets exactly the launch a mob gets.
            double want = SpringDart.verticalSpeed(3, p.getGravity());
            DartTestKit.assertNear(h, p.getDeltaMovement().y, want, 1e-6, "the same launch for players");
            // The flag must be set so the new velocity is sent to the player's client.
            h.assertTrue(p.syncVelocity, "sent to the player's client");
            h.succeed();
        });

        FwipGameTests.test("dart/spring_dart_barbed_and_boss", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 11, 8, false);
            // The barbed hit must deal 2.5 and still launch the pig faster than 0.5 upward. The
            // unbarbed hit on the guardian must still push it upward faster than 0.4.
            DartTestKit.hit(h, DartTypes.SPRING, pig, null, true);
            DartTestKit.hit(h, DartTypes.SPRING, g);
            DartTestKit.assertNear(h, lost(pig), 2.5, 0.01, "barbed");
            h.assertTrue(pig.getDeltaMovement().y > 0.5, "barbed still launches");
            h.assertTrue(g.getDeltaMovement().y > 0.4, "Utility: works on bosses");
            h.succeed();
        });
    }
}
