/*
 * Registers the game tests for the constellation darts and provides the helpers they share:
 * placing mobs and players, forcing night, building plans by hand, snapshotting the plot's blocks,
 * and an inventory harness for the Star Sword's raised hand. register() first hooks a server-tick
 * sweep over the static WATCHED list, then adds seven groups of tests. build(), groupOf(),
 * swordFor() and most tests put each group they create on that list, so a constellation a test
 * leaves standing is dismantled, along with any sword over it, about 390 game ticks later. Every
 * test shares the static ConstellationDart.testNight flag: night() sets it to TRUE, and tests that
 * need daytime set it to FALSE only inside try/finally and then restore TRUE. Small plans keep
 * shapes inside the 16-block plot, and the sword tests time their checks from the tick sums in
 * untilRaised() and untilReady().
 */
package com.milelor.fwip.gametest;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;
import com.milelor.fwip.dart.behavior.absurd.terrain.MeteorCrater;
import com.milelor.fwip.dart.behavior.absurd.terrain.MeteorDebris;
import com.milelor.fwip.dart.behavior.absurd.terrain.MeteorImpact;
import com.milelor.fwip.dart.behavior.absurd.terrain.MeteorScorch;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarFrog;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSword;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSwordSwingPayload;
import com.milelor.fwip.dart.behavior.absurd.terrain.SwordHand;
import com.milelor.fwip.data.DartState;
import com.milelor.fwip.data.DartStates;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Game tests for the constellation darts: building star by star, the meteors, the night rules,
// the summons, the shape darts and the Star Sword.
public final class ConstellationTests {
    /**
     * The class holds only static helpers and registrations, so the private constructor keeps it
     * from being instantiated.
     */
    private ConstellationTests() {}

    /**
     * Looks up the plain constellation dart's behaviour and casts it. Almost every helper and test
     * reaches the star, group, summon and timing API through this cast, so it throws a
     * ClassCastException if the registry maps CONSTELLATION to any other behaviour.
     */
    private static ConstellationDart stars() {
        return (ConstellationDart) DartBehaviors.get(DartTypes.CONSTELLATION);
    }

    /**
     * This is the effect the dart puts on a creature it turns into a star. Tests assert whether it
     * is present, and removing it is how the cured test frees a creature.
     */
    private static Holder<MobEffect> starbound() {
        return stars().effectHolder();
    }

    /**
     * Forces night through the dart's test override and opens the sky over the plot: any barrier
     * at test-local y=8 is replaced with air.
     */
    private static void night(GameTestHelper h) {
        // The flag is static and shared by every test in the run, and it stays TRUE after this
        // call. The day tests set it to FALSE only inside try/finally, so a failed assertion
        // cannot leave later tests running in daytime.
        ConstellationDart.testNight = Boolean.TRUE;
        // Scans the whole 16 by 16 plot at one height and removes only barrier blocks. Any other
        // block, such as the roof test's stone at y=5, still shades the plot.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                if (h.getBlockState(new BlockPos(x, 8, z)).is(Blocks.BARRIER)) {
                    h.setBlock(x, 8, z, Blocks.AIR);
                }
            }
        }
    }

    /** A shooter whose facing is forced. */
    private static ServerPlayer shooter(GameTestHelper h, double x, double z, float yaw, float pitch) {
        // The snap below keeps the position realPlayer gave and overwrites only the rotation. In
        // this game yaw 0 faces +z, yaw -90 faces +x, and a negative pitch looks up, so (0, -40)
        // looks along +z tilted upward.
        ServerPlayer p = DartTestKit.realPlayer(h, x, z);
        Vec3 at = p.position();
        p.snapTo(at.x, at.y, at.z, yaw, pitch);
        // snapTo sets the body's rotation. The head yaw is set as well so that code reading the
        // look direction from the head agrees with the body.
        p.setYHeadRot(yaw);
        return p;
    }

    /** A shooter standing at a test-local position whose eyes look exactly at a test-local point. */
    private static ServerPlayer shooterLookingAt(GameTestHelper h, double x, double y, double z, Vec3 look) {
        ServerPlayer p = DartTestKit.realPlayer(h, x, z);
        // The stand point and the look target are both converted from test-local to world
        // coordinates, so the angles are computed in one frame.
        Vec3 at = h.absoluteVec(new Vec3(x, y, z));
        Vec3 target = h.absoluteVec(look);
        // The direction is measured from the eyes, not the feet, because the eye height is added
        // to the stand point. A target at foot level therefore comes out slightly below
        // horizontal.
        Vec3 d = target.subtract(at.add(0, p.getEyeHeight(), 0));
        // Yaw is atan2(-dx, dz), which matches the game's convention. A target straight along +z
        // gives 0, one along +x gives -90, and one along -x gives 90.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Pitch is the negated elevation angle over the horizontal distance, so a target above the
        // eyes gives a negative pitch. For example, a target 3 blocks up and 3 blocks away
        // horizontally gives -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Moves the player to the exact fractional stand point, replacing wherever realPlayer put
        // them.
        p.snapTo(at.x, at.y, at.z, yaw, pitch);
        p.setYHeadRot(yaw);
        return p;
    }

    /** A mob spawned without free will and kept from despawning, placed at a test-local position. */
    private static <E extends Mob> E free(GameTestHelper h, EntityType<E> type, double x, double y, double z) {
        // The position is floored to a block because the spawn call takes a BlockPos; place()
        // restores the exact fractional position right after. For example, x 8.5 spawns in block 8
        // and is then snapped to 8.5.
        E e = h.spawnWithNoFreeWill(type, new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)));
        // Persistence stops the mob from despawning during the long timed tests, such as the
        // meteor falls.
        e.setPersistenceRequired();
        // Without this placement the mob would stay at the floored block position, and the
        // distance checks in the flight and strike tests would be off by up to a block.
        place(h, e, x, y, z);
        return e;
    }

    /** Moves an entity to a test-local position, keeping its rotation. */
    private static void place(GameTestHelper h, net.minecraft.world.entity.Entity e, double x, double y, double z) {
        // Converts the local position to world coordinates and passes yaw and pitch back
        // unchanged, so placing an entity never changes its facing.
        Vec3 at = h.absoluteVec(new Vec3(x, y, z));
        e.snapTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
    }

    /** Entities of a class within the test bounds (reaching high up into the sky). */
    private static <E extends net.minecraft.world.entity.Entity> List<E> all(GameTestHelper h, Class<E> c) {
        // Inflating the test bounds by 64 blocks vertically takes in stars lifted high above the
        // plot, arrows summoned in the sky and debris thrown upward. Horizontally it adds only 2
        // blocks of slack.
        return h.getLevel().getEntitiesOfClass(c, h.getBounds().inflate(2, 64, 2));
    }

    /** A mock survival player at a test-local position. */
    private static Player survivalPlayer(GameTestHelper h, double x, double z) {
        // This mock player serves only as a hit target in the immunity tests. It stands at
        // test-local y=1 facing yaw 0, pitch 0.
        Player p = h.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = h.absoluteVec(new Vec3(x, 1, z));
        p.snapTo(at.x, at.y, at.z, 0, 0);
        return p;
    }

    /** A dart hit on a block face, built directly. */
    private static DartBlockHit blockHit(GameTestHelper h, DartType t, int x, int y, int z, Direction face,
                                         @Nullable Entity shooter) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(x, y, z));
        // The hit point is the centre of the struck face: the block centre moved half a block
        // along the face's normal. For example, face UP on local block (8,0,8) gives the world
        // point over local (8.5, 1.0, 8.5).
        Vec3 at = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The travel direction passed in is the opposite of the face normal, meaning the dart
        // moves into the face. The shooter may be null, as it is in sticksOnBlock.
        return new DartBlockHit(level, null, pos, face, level.getBlockState(pos), at,
                Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()), shooter, t, false);
    }

    /** A hit on a block top just sticks: nothing is placed on the block. */
    private static void sticksOnBlock(GameTestHelper h, DartType t) {
        // Calls the behaviour directly rather than firing a dart entity. The hit lands on the top
        // of local block (8,0,8) with no shooter.
        BlockOutcome out = DartBehaviors.get(t).onHitBlock(blockHit(h, t, 8, 0, 8, Direction.UP, null));
        h.assertTrue(out == BlockOutcome.STICK, t.path() + " on a block should stick, got " + out);
        // Checking the block above the struck top face confirms that the hit placed nothing there.
        h.assertTrue(h.getBlockState(new BlockPos(8, 1, 8)).isAir(), "nothing placed on the block");
        h.succeed();
    }

    /** A boss is never held and never becomes a star. */
    private static void bossImmune(GameTestHelper h, DartType t) {
        // A Warden stands in for a boss. The kit's mob helper spawns it at local (8,8).
        Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
        DartTestKit.hit(h, t, w);
        DartTestKit.assertEffect(h, w, starbound(), false);
        // Both checks are needed. mayMove false would mean the hit pinned the boss, and a non-null
        // starOf would mean the dart made it a star even without the effect.
        h.assertTrue(MobControl.mayMove(w) && stars().starOf(w) == null, "a boss is never held, never a star");
        h.succeed();
    }

    /** Players are immune: no effect, never pinned. */
    private static void playerImmune(GameTestHelper h, DartType t) {
        // The mock survival player stands at the plot centre, and DartTestKit.hit applies the
        // given dart type to it.
        Player p = survivalPlayer(h, 8.5, 8.5);
        DartTestKit.hit(h, t, p);
        DartTestKit.assertEffect(h, p, starbound(), false);
        h.assertTrue(MobControl.mayMove(p), "players are immune (6.1)");
        h.succeed();
    }

    /** Block-for-block snapshot of the plot's lower region (test-local y 0..7). */
    private static Map<BlockPos, BlockState> snapshot(GameTestHelper h) {
        // Covers 16 x 8 x 16 = 2048 test-local positions, y 0 to 7. meteorGround's floor and every
        // crater and slit in these tests lie in that range; changes at y 8 and above are not seen.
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

    /** Positions (test-local) whose state no longer matches the snapshot. */
    private static List<String> diff(GameTestHelper h, Map<BlockPos, BlockState> before) {
        // States are compared with equals, so a change of block properties counts, not only a
        // change of block. Each entry is the local short position followed by the new block, which
        // keeps failure messages readable.
        List<String> out = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> en : before.entrySet()) {
            BlockState now = h.getBlockState(en.getKey());
            if (!now.equals(en.getValue())) {
                out.add(en.getKey().toShortString() + ":" + now.getBlock());
            }
        }
        return out;
    }

    /** Ledger entries of an owner inside this test's plot (and the sky over it). */
    private static int ledgerEntries(GameTestHelper h, String owner) {
        // The box starts at the plot's world-origin block and is stretched 16 blocks along +x and
        // +z and 60 blocks up. It is then grown by 1 on every side, so it also covers the sky over
        // the plot.
        AABB box = new AABB(h.absolutePos(BlockPos.ZERO)).expandTowards(16, 60, 16).inflate(1);
        int n = 0;
        for (var e : WorldChangeLedger.entries(h.getLevel())) {
            // An entry counts only if its owner string matches exactly and the centre of its block
            // lies inside the box. Entries from other tests or other owners are skipped.
            if (owner.equals(e.owner()) && box.contains(Vec3.atCenterOf(e.pos()))) {
                n++;
            }
        }
        return n;
    }

    // A level floor: dirt at test-local y=1..3, grass on top at y=4, air above.
    private static void meteorGround(GameTestHelper h) {
        // Fills the whole plot. The grass at local y=4 makes local y=5 the walkable surface, which
        // the meteor and sword tests use as ground height.
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = 1; y <= 3; y++) {
                    h.setBlock(x, y, z, Blocks.DIRT);
                }
                h.setBlock(x, 4, z, Blocks.GRASS_BLOCK);
            }
        }
    }

    // ---------------------------------------------------------------- constellation shapes

    private static final Identifier LONE = Identifier.parse("fwip:lone");
    /**
     * These are the identifiers of the six data-driven shapes the tests name. LONE, above them, is
     * used as a one-star shape, so each hit with it opens and completes a constellation of its
     * own.
     */
    private static final Identifier BOW = Identifier.parse("fwip:bow");
    private static final Identifier HOUND = Identifier.parse("fwip:hound");
    private static final Identifier FROG = Identifier.parse("fwip:frog");
    private static final Identifier CROWN = Identifier.parse("fwip:crown");
    private static final Identifier LILY = Identifier.parse("fwip:lily");
    private static final Identifier SWORD = Identifier.parse("fwip:sword");

    /** A small-scale plan for quick tests. */
    private static ConstellationDart.Plan small(@Nullable Identifier shape, double span, int timer) {
        // Only the shape, span and timer vary; the other Plan arguments are fixed for every quick
        // test. A null shape leaves the choice to the dart, as for a plain hit, and the sword
        // settings from swordPlan() ride along for Sword shapes.
        return new ConstellationDart.Plan(shape, span, 2, timer, 0, 3, 0, 0, 1.5F, 0.35F, 0, 0.2F, 4, swordPlan());
    }

    /** The small Sword plan with its four switches (raised hand, stash, shock, slit) set. */
    private static com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.Settings swordPlan(
            boolean hand, boolean stash, boolean shock, boolean slit) {
        // Copies each field of the base settings through its accessor, positionally in constructor
        // order, and replaces only the last four switches. A field added to Settings has to be
        // added here in the same position.
        var s = swordPlan();
        return new com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.Settings(
                s.runeHeight(), s.runeRadius(), s.cloudRadius(), s.chainTicks(), s.runeTicks(), s.chargeTicks(),
                s.holdTicks(), s.swingTremble(), s.swingTicks(), s.swordLength(), s.swordWidth(),
                s.fireSpeed(), s.aimRange(), s.skyAim(), s.strikeReach(), s.embedDepth(), s.embedTicks(),
                s.dissipateTicks(), s.fadeTicks(), s.killRadius(), s.shockRadius(), s.shockStrength(), s.hitsPlayers(),
                s.hitsShooter(), s.hitsCreative(), s.slitThickness(), s.slitMaxResistance(), s.slitRestoreTicks(),
                s.slitDrops(), s.casterRange(), s.fxRange(), s.shakeRange(), hand, stash, shock, slit);
    }

    /** A small-scale Sword constellation plan carrying the given sword settings. */
    private static ConstellationDart.Plan smallSword(
            com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.Settings sword) {
        // Span 4 and timer 1000 match small(SWORD, 4, 1000), so the only difference from that plan
        // is the sword settings passed in.
        return new ConstellationDart.Plan(SWORD, 4, 2, 1000, 0, 3, 0, 0, 1.5F, 0.35F, 0, 0.2F, 4, sword);
    }

    /** A small-scale Sword plan, sized to the test plot. */
    private static com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.Settings swordPlan() {
        // Read back through the accessors used in swordPlan(boolean...), these values give
        // runeHeight 4, chainTicks 4, runeTicks 4, chargeTicks 6, holdTicks 60, skyAim 4.0,
        // fadeTicks 4 and killRadius 2.5, with all four switches true. The timing helpers and
        // several assertions below depend on those values.
        return new com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.Settings(
                4, 3, 6, 4, 4, 6,
                60, 2, 2, 6.0, 1.4,
                9.0, 160, 4.0, 120, 0.3, 6, 4, 4,
                2.5, 2, 0.2, true, false, false, 1.0, 50, 0, false, 256, 64, 16, true, true, true, true);
    }

    /** Horizontal distance of a leap, stepped tick by tick with drag until it lands. */
    private static final class Leap {
        /**
         * Copies the game's per-tick motion step. Position moves by the current velocity first;
         * then horizontal speed is multiplied by 0.91, and vertical speed has gravity subtracted
         * before the 0.98 drag is applied.
         */
        static double distance(double vy, double vh, double g) {
            double x = 0, y = 0;
            // The loop is capped at 400 ticks, so a leap that never comes down still returns a
            // distance.
            for (int i = 0; i < 400; i++) {
                x += vh; y += vy; vh *= 0.91; vy = (vy - g) * 0.98;
                // The i > 0 guard lets the first tick pass even if y starts at or below zero. The
                // loop stops on the first later tick at or below ground, and that tick's
                // horizontal step is still counted. For example, vy 0.5, vh 1, g 0.08 gives y 0.5
                // and then about 0.91 after two ticks, with x at 1.91.
                if (y <= 0 && i > 0) {
                    break;
                }
            }
            // Returns only the horizontal distance. The part of the last tick that went below y=0
            // is not trimmed off.
            return x;
        }
    }

    /** A watched group: once its deadline passes, the whole constellation is taken down. */
    private record Watched(ServerLevel level, ConstellationDart.Group group, long deadline) {}

    /**
     * This list is static and shared by every test. watch() appends to it, and the tick hook in
     * register() removes from it, both on the server thread.
     */
    private static final List<Watched> WATCHED = new ArrayList<>();

    /** A built group is swept after the test, in case the test leaves it standing. */
    private static ConstellationDart.Group watch(GameTestHelper h, ConstellationDart.@Nullable Group g) {
        // A null group fails the test here, so callers can use the returned group without checking
        // for null.
        h.assertTrue(g != null, "no constellation was built");
        // The deadline is 390 ticks ahead on the level's game clock, not on the test's own tick
        // count.
        WATCHED.add(new Watched(h.getLevel(), g, h.getLevel().getGameTime() + 390));
        return g;
    }

    /** The constellation a creature's star belongs to (and watch it). */
    private static ConstellationDart.Group groupOf(GameTestHelper h, LivingEntity e) {
        // Asserting first makes a creature without a star fail the test, rather than throw on
        // s.groupId().
        var s = stars().starOf(e);
        h.assertTrue(s != null, "no star");
        // Watching the group puts it on the sweep list, so it comes down even if the test stops
        // before dismantling it.
        return watch(h, stars().group(h.getLevel(), s.groupId()));
    }

    /** Make a creature a star, asserting one was made. */
    private static ConstellationStar star(
            GameTestHelper h, LivingEntity target, @Nullable Entity shooter, @Nullable Identifier only,
            ConstellationDart.Plan plan) {
        // stars().star() returns null when it makes no star, for example for a creature that is
        // already one. This wrapper turns that null into a failure that names the entity type.
        var s = stars().star(h.getLevel(), target, shooter, only, plan);
        h.assertTrue(s != null, "no star for " + target.getType().getDescriptionId());
        return s;
    }

    /**
     * Build a whole constellation of a shape: one pig made a star per point of the shape (one star
     * if the shape is unknown). Returns the group (watched for sweep).
     */
    private static ConstellationDart.Group build(
            GameTestHelper h, Identifier shape, ConstellationDart.Plan plan, @Nullable Entity shooter) {
        // The default y=1 puts the pigs on the plot floor. The Sword tests pass y=5 so the pigs
        // stand on meteorGround's surface.
        return build(h, shape, plan, shooter, 1);
    }

    /** The default shooter for build(): an armor stand at the plot's edge. */
    private static Entity anchor(GameTestHelper h) {
        // The armor stand at local (8,1,0) is a shooter that is not a player, so a build does not
        // depend on any player's open constellation.
        return h.spawn(EntityTypes.ARMOR_STAND, new BlockPos(8, 1, 0));
    }

    private static ConstellationDart.Group build(GameTestHelper h, Identifier shape, ConstellationDart.Plan plan,
                                                 @Nullable Entity shooter, double y) {
        // The anchor is spawned only when no shooter is given. All pigs made by one call share
        // that shooter, so the later stars join the constellation the first one opened.
        if (shooter == null) {
            shooter = anchor(h);
        }
        var sh = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.get(shape);
        // A shape that ConstellationShapes does not know returns null, and then exactly one pig is
        // made.
        int n = sh == null ? 1 : sh.points().size();
        ConstellationStar first = null;
        for (int i = 0; i < n; i++) {
            // The first pig at the centre, the rest spread over the plot in rows of four.
            double px = i == 0 ? 8.5 : 2.5 + (i % 4) * 3.5;
            // i / 4 is integer division, so indices 1 to 3 share the row at z 4.5 and indices 4 to
            // 7 share the row at z 9.5, with x stepping 3.5 per column from 2.5. For example, i =
            // 5 lands at (6.0, 9.5). Index 0 is handled separately and goes to the centre.
            double pz = i == 0 ? 8.5 : 4.5 + (i / 4) * 5.0;
            Pig pig = free(h, EntityTypes.PIG, px, y, pz);
            // Each star names the shape and gets a plan set to that shape, so every star joins
            // this shape instead of picking its own.
            var s = star(h, pig, shooter, shape, plan.withShape(shape));
            // Only the first star's group id is kept, because the later stars join the same group.
            if (first == null) {
                first = s;
            }
        }
        // The group is looked up once all pigs are made, and watch() fails the test if the lookup
        // returns null.
        return watch(h, stars().group(h.getLevel(), first.groupId()));
    }

    /** The stars' (x,z) relative to the first star. */
    private static List<Vec2> fromBelow(List<ConstellationStar> stars) {
        // The first star in the list is the origin, so its offset is (0,0); an empty list throws
        // on get(0). Only x and z are kept, which gives the pattern as seen from straight below.
        List<Vec2> pts = new ArrayList<>();
        double ox = stars.get(0).getX(), oz = stars.get(0).getZ();
        for (ConstellationStar s : stars) {
            pts.add(new Vec2((float) (s.getX() - ox), (float) (s.getZ() - oz)));
        }
        return pts;
    }

    /** The star holding a shape point. */
    private static com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar starAt(List<ConstellationStar> sorted, int point) {
        // A linear search by the shape's point index. If two stars held the same point, the first
        // in list order would be returned.
        for (var s : sorted) {
            if (s.point() == point) {
                return s;
            }
        }
        // A missing point means the constellation lacks a star its shape expects. Throwing ends
        // the check outright instead of recording a failed assertion.
        throw new IllegalStateException("no star " + point);
    }

    /** Every star's line joins it to the star its shape says comes before it. */
    private static void assertLines(GameTestHelper h,
                                    com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Shape shape,
                                    List<ConstellationStar> sorted) {
        for (var s : sorted) {
            // A negative prev means the point has no predecessor, so its star must have prevId -1.
            // Otherwise the star must point to the entity id of the star holding the predecessor
            // point.
            int prev = shape.prev(s.point());
            int want = prev < 0 ? -1 : starAt(sorted, prev).getId();
            h.assertTrue(s.prevId() == want,
                    "star " + s.point() + " joined to star " + prev + " by its line (got " + s.prevId()
                            + ", want " + want + ")");
        }
    }

    // ---------------------------------------------------------------- chunk forcing

    /**
     * Force-load the chunks within a radius of an entity and return the ones that were NOT already
     * forced (so unforce() releases exactly those).
     */
    private static List<long[]> forceAround(GameTestHelper h, net.minecraft.world.entity.Entity e, double radius) {
        List<long[]> out = new ArrayList<>();
        ServerLevel level = h.getLevel();
        // Chunk coordinates come from flooring the world coordinate and shifting right by 4. That
        // divides by 16 rounding toward negative infinity, so negative coordinates also map to the
        // right chunk. For example, x 100 with radius 10 spans floor(90) >> 4 = 5 to floor(110) >>
        // 4 = 6.
        int x0 = net.minecraft.util.Mth.floor(e.getX() - radius) >> 4;
        int x1 = net.minecraft.util.Mth.floor(e.getX() + radius) >> 4;
        int z0 = net.minecraft.util.Mth.floor(e.getZ() - radius) >> 4;
        int z1 = net.minecraft.util.Mth.floor(e.getZ() + radius) >> 4;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                // Chunks that are already forced, by another test or by the world, are left alone
                // and not recorded, so unforce() releases only chunks this helper forced.
                if (!level.getForceLoadedChunks().contains(net.minecraft.world.level.ChunkPos.pack(cx, cz))) {
                    level.setChunkForced(cx, cz, true);
                    // Each newly forced chunk is stored as a two-long array of its chunk x and z,
                    // the pair unforce() reads back.
                    out.add(new long[]{cx, cz});
                }
            }
        }
        return out;
    }

    private static void unforce(GameTestHelper h, List<long[]> chunks) {
        // Releases exactly the chunks one forceAround call recorded. It has to run once for each
        // such call, or those chunks stay forced after the test.
        for (long[] c : chunks) {
            h.getLevel().setChunkForced((int) c[0], (int) c[1], false);
        }
    }

    /** Stars of a group currently in a given phase. */
    private static long count(ConstellationDart.Group g, int phase) {
        // Counts stars by their numeric phase. The tests use 1 for a star hanging in place, and 5
        // and 6 for catching fire and falling, as their messages describe.
        return g.stars.stream().filter(s -> s.phase() == phase).count();
    }

    /** An unmistakable stack: name, enchantment, damage and custom data holding a byte and a double. */
    private static ItemStack treasure(GameTestHelper h, String name) {
        // Each property differs from a fresh stack, so ItemStack.matches fails if the sword hand
        // loses any one of the name, enchantment, damage or custom data on the way through.
        ItemStack s = new ItemStack(Items.DIAMOND_SWORD);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        s.enchant(h.getLevel().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.SHARPNESS), 3);
        s.setDamageValue(17);
        // The byte and double are stored as separate typed tags so the saved-state test can check
        // that the tag types, not just the values, survive a JSON round trip.
        CompoundTag tag = new CompoundTag();
        tag.putByte("fwip_test_byte", (byte) 7);
        tag.putDouble("fwip_test_double", 0.1);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return s;
    }

    /** Fill every slot but the listed ones with junk — a full inventory with known free slots. */
    private static void fill(Inventory inv, int... keep) {
        // Covers the 36 main slots, with 0 to 8 being the hotbar; armor and offhand slots are not
        // touched. Slots named in keep are skipped rather than cleared, so they keep whatever they
        // held. With no arguments, every main slot is filled.
        for (int i = 0; i < 36; i++) {
            boolean free = false;
            for (int k : keep) {
                if (k == i) {
                    free = true;
                }
            }
            if (!free) {
                inv.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
            }
        }
    }

    /** How many copies of an exact stack exist: in the player's inventory plus items lying close by. */
    private static int copies(GameTestHelper h, Player p, ItemStack like) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            // Counts matching stacks, not items, so a stack of 5 counts once. The item and its
            // components must match, but the count need not.
            if (ItemStack.isSameItemSameComponents(p.getInventory().getItem(i), like)) {
                n++;
            }
        }
        // Item entities within 8 blocks of the player's box are counted too, so an item dropped at
        // the player's feet still counts as a copy.
        for (var e : h.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                p.getBoundingBox().inflate(8.0))) {
            if (ItemStack.isSameItemSameComponents(e.getItem(), like)) {
                n++;
            }
        }
        return n;
    }

    /** Start a Star Sword for `p` over a one-star Sword constellation, ten blocks above the pig. */
    private static com.milelor.fwip.dart.behavior.absurd.terrain.StarSword swordFor(GameTestHelper h, ServerPlayer p) {
        // The pig stands on the plot floor at the centre. p becomes both the star's shooter and
        // the sword's caster.
        Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
        // A timer of 1000 keeps the meteors far off for the whole of any sword test.
        var s = star(h, pig, p, SWORD, small(SWORD, 4.0, 1000));
        ConstellationDart.Group g = watch(h, stars().group(h.getLevel(), s.groupId()));
        // Starts the sword by hand over the one-star group, 10 blocks above the pig, instead of
        // completing a Sword build. The timers in tests that use this count from this call,
        // without the 9-tick lead-in that untilReady adds.
        var sword = com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.begin(h.getLevel(), g, p,
                pig.position().add(0, 10, 0), swordPlan());
        h.assertTrue(sword != null, "no sword");
        return sword;
    }

    /** Ticks until the caster's hand is raised: the chain then the rune. */
    private static int untilRaised() {
        // With the small plan's 4-tick chain and 4-tick rune this is 4 + 4 + 2 = 10 ticks. The two
        // extra ticks give the hand time to be raised before the checks run.
        return swordPlan().chainTicks() + swordPlan().runeTicks() + 2;
    }

    /** Ticks from a Sword build until the sword is formed and ready to swing. */
    private static int untilReady() {
        // The 9 ticks are the time the sequence test gives a Sword build to complete and start its
        // rune. With untilRaised at 10 and chargeTicks at 6 the total is 9 + 10 + 6 + 2 = 27
        // ticks.
        return 9 + untilRaised() + swordPlan().chargeTicks() + 2;
    }

    /**
     * Adds the sweep hook first, then registers the seven test groups in a fixed order.
     */
    public static void register() {
        // Watched groups past their deadline are taken down, along with any sword over them.
        FwipServerHooks.onServerTick(s -> {
            // Returns early on every tick when no group is being watched.
            if (WATCHED.isEmpty()) {
                return;
            }
            WATCHED.removeIf(w -> {
                // A group with no stars left was already taken down by its test, so its entry is
                // dropped without further work.
                if (w.group().stars.isEmpty()) {
                    return true; // already gone
                }
                // Before the deadline the entry is kept and checked again on a later tick.
                if (w.level().getGameTime() < w.deadline()) {
                    return false;
                }
                // The sword is found by the group's id and discarded first, so it is not left
                // hanging over stars that are gone.
                var sword = com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.of(w.level(), w.group().id);
                if (sword != null) {
                    sword.discard();
                }
                // Returning true after dismantling removes the entry, so the sweep takes each
                // group down at most once.
                stars().dismantle(w.group());
                return true;
            });
        });

        starByStar();
        meteors();
        nightTests();
        summons();
        shapeDarts();
        swordTests();
        swordHand();
    }

    // ---------------------------------------------------------------- star by star

    @SuppressWarnings("SpellCheckingInspection")
    private static void starByStar() {
        FwipGameTests.test("dart/constellation_dart", h -> {
            // Night comes first. The dart makes no star by day, and the barriers over the plot
            // would otherwise block the open sky.
            night(h);
            // The shooter stands at the plot's near edge with yaw 0, facing +z across the plot
            // toward the pig.
            ServerPlayer p = shooter(h, 8.5, 1.5, 0, -40); // looking back/up over the plot
            Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
            // The pig's starting height, used later to measure how far its star lifts it.
            double y0 = pig.getY();

            // Keep the chunks the shape can reach loaded.
            List<long[]> forced = forceAround(h, pig, stars().configuredSpan() + 4);

            // The hit goes through DartTestKit with a real player shooter, the path a fired dart
            // takes, unlike the direct star() calls in later tests. The forced chunks are released
            // only on the success path further down.
            DartTestKit.hit(h, DartTypes.CONSTELLATION, pig, p, false);
            DartTestKit.assertEffect(h, pig, starbound(), true);
            // The first hit must create point 0 in phase 0, and the group it opens holds only this
            // star.
            var first = stars().starOf(pig);
            h.assertTrue(first != null && first.phase() == 0 && first.point() == 0,
                    "the first hit: the shape's first star, rising");
            // mayMove false is the pinning rule the dart must keep for as long as a creature is a
            // star.
            h.assertFalse(MobControl.mayMove(pig), "pinned: it can't move");
            var g = groupOf(h, pig);
            // The star stores its shape id as a string, which is parsed back here to find the
            // shape's data.
            var shape = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.get(
                    Identifier.parse(first.shapeId()));
            h.assertTrue(shape != null, "the first star picked a shape from the data: " + first.shapeId());
            // This test runs with the server's starByStar setting in force, so one hit must not
            // fill the shape. The whole-build test covers the other setting.
            h.assertTrue(g.stars.size() == 1, "don't autobuild all at once: one star so far, got " + g.stars.size());

            // The second hit joins the same shape and flies to point 2.
            Pig second = free(h, EntityTypes.PIG, 4.5, 1, 12.5);
            // Waits riseTicks plus one, so the rise has finished when these checks run.
            h.runAfterDelay(stars().riseTicks() + 1, () -> {
                // liftHeight is read from the dart, so the check follows the configured lift,
                // within 0.3 blocks.
                DartTestKit.assertNear(h, pig.getY() - y0, stars().liftHeight(), 0.3, "40 blocks up");
                // Phase 1 with gravity off means the creature holds its height without falling.
                h.assertTrue(first.phase() == 1 && pig.isNoGravity(), "it hangs there, shining");
                // The second pig is hit by the same shooter, so it joins the open constellation as
                // point 1.
                DartTestKit.hit(h, DartTypes.CONSTELLATION, second, p, false);
                var s = stars().starOf(second);
                h.assertTrue(s != null && s.groupId().equals(first.groupId()) && s.point() == 1,
                        "the second hit joins it as star 2");
                // A flyTicks value above 1 shows the star flies to its place rather than jumping
                // there.
                h.assertTrue(s.phase() == 0 && s.flyTicks() > 1, "flying to its place");
                // Its place is the shape's first step, scaled to the configured span.
                double ratio = stars().configuredSpan() / shape.span();
                // The expected distance is point 1's offset from point 0 in shape units, scaled by
                // configuredSpan / shape.span(). For example, points (0,0) and (3,4) in a shape
                // spanning 10, with a 20-block configured span, give 5 x 2 = 10 blocks. Only the
                // horizontal distance is compared.
                Vec2 q = shape.points().get(0), pt = shape.points().get(1);
                double want = Math.sqrt((pt.x - q.x) * (pt.x - q.x) + (pt.y - q.y) * (pt.y - q.y)) * ratio;
                double got = Math.hypot(s.getX() - first.getX(), s.getZ() - first.getZ());
                DartTestKit.assertNear(h, got, want, 0.01,
                        "its place is the shape's point 2, " + stars().configuredSpan() + "-block shape");

                // This nested delay counts flyTicks + 1 from the moment the second star was made.
                h.runAfterDelay(s.flyTicks() + 1, () -> {
                    // The creature's middle, its feet plus half its height, must be within 0.05 of
                    // the star's y.
                    DartTestKit.assertNear(h, second.getY() + second.getBbHeight() * 0.5, s.getY(), 0.05,
                            "the creature reached its star");
                    // prevId must be the first star's entity id, meaning the line runs from point
                    // 0 to point 1. Phase 7 is the value this test expects for a star that has
                    // arrived.
                    h.assertTrue(s.prevId() == first.getId() && s.phase() == 7,
                            "its line is drawn to it from the first star");
                    // Long.MAX_VALUE in fallAt means no meteor is scheduled, and an incomplete
                    // constellation keeps that value until dawn.
                    h.assertTrue(first.fallAt() == Long.MAX_VALUE, "unfinished: no meteors before dawn");
                    // Cleanup before success: only the chunks this test forced are released, and
                    // the shooter is removed.
                    stars().dismantle(g);
                    unforce(h, forced);
                    DartTestKit.leave(h, p);
                    h.succeed();
                });
            });
        });
        FwipGameTests.test("dart/constellation_dart_random_shape", h -> {
            night(h);
            // The shapes come from data, the Sword among them.
            var loaded = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.all();
            // At least six shapes must be loaded. The shapes test checks for exactly six.
            h.assertTrue(loaded.size() >= 6 && loaded.containsKey(SWORD),
                    "the shapes come from data, the Sword among them: " + loaded.keySet());

            // The random pick follows each shape's weight, and the Sword is a rare pick.
            Map<Identifier, Integer> seen = new HashMap<>();
            // Seed 42 makes the 26,000 draws the same on every run, so the tolerances below hold
            // reproducibly.
            net.minecraft.util.RandomSource r = net.minecraft.util.RandomSource.create(42L);
            int draws = 26_000;
            for (int i = 0; i < draws; i++) {
                seen.merge(com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.pick(loaded, r).getKey(),
                        1, Integer::sum);
            }
            int total = 0;
            for (var shape : loaded.values()) {
                total += shape.weight();
            }
            for (var en : loaded.entrySet()) {
                // The expected count is draws x weight / total weight. For example, a weight of 2
                // out of a total of 20 expects 2,600 of the 26,000 draws.
                double expected = (double) (draws * en.getValue().weight()) / total;
                int got = seen.getOrDefault(en.getKey(), 0);
                // The tolerance is 15% of the expected count plus 20 draws, so an expected 2,600
                // allows 2,190 to 3,010. The extra 20 keeps low-weight shapes from failing on
                // small absolute noise.
                h.assertTrue(Math.abs(got - expected) < expected * 0.15 + 20,
                        "picked by its weight: " + en.getKey() + " " + got + " vs " + expected);
            }
            // The Sword's share of all draws must fall strictly between 2% and 6%.
            double sword = (double) seen.getOrDefault(SWORD, 0) / draws;
            h.assertTrue(sword > 0.02 && sword < 0.06,
                    "the Sword is a rare pick: " + sword);

            // The pick follows the given weights: weight 0 is never picked, weight 3 comes up three
            // times as often as weight 1.
            List<Vec2> tri = List.of(new Vec2(0, 0), new Vec2(2, 0), new Vec2(1, 2));
            // Three shapes use the same triangle and summon and differ only in weight (1, 0 and
            // 3), so the pick counts reflect only the weighting. The same random source carries on
            // from the draws above.
            var weighted = Map.of(
                    Identifier.parse("fwip:test_a"), new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Shape(
                            com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Summon.LILY, tri, true, 0.2f, 1),
                    Identifier.parse("fwip:test_b"), new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Shape(
                            com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Summon.LILY, tri, true, 0.2f, 0),
                    Identifier.parse("fwip:test_c"), new com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Shape(
                            com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.Summon.LILY, tri, true, 0.2f, 3));
            Map<String, Integer> w = new HashMap<>();
            for (int i = 0; i < 4000; i++) {
                w.merge(com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.pick(weighted, r).getKey().getPath(),
                        1, Integer::sum);
            }
            h.assertTrue(w.getOrDefault("test_b", 0) == 0, "weight 0 is never picked: " + w);
            // This is the ratio of test_c's picks to test_a's. Math.max(1, ...) avoids dividing by
            // zero if test_a is never picked. The accepted range is 2.4 to 3.6 around the expected
            // 3.
            double ratio = (double) w.getOrDefault("test_c", 0) / Math.max(1, w.getOrDefault("test_a", 0));
            h.assertTrue(ratio > 2.4 && ratio < 3.6,
                    "weight 3 comes up three times as often as weight 1: " + w);

            // A first star with no shape given builds what the seeded pick gives.
            Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
            // Seeds, picks once to learn the expected shape, then seeds again with 77. That
            // restores the random source, so the star's own pick starts from the same state.
            DartTestKit.seed(77L);
            Identifier expected = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.pick(
                    com.milelor.fwip.util.FwipRandom.get(h.getLevel())).getKey();
            DartTestKit.seed(77L);
            // With a null shooter and a null shape there is no open constellation to join and no
            // named shape, so the star has to pick a shape itself.
            var s = star(h, pig, null, null, small(null, 4, 1000));
            var g = watch(h, stars().group(h.getLevel(), s.groupId()));
            h.assertTrue(s.shapeId().equals(expected.toString()),
                    "the first star built the shape the seeded pick gives: " + s.shapeId() + " vs " + expected);
            stars().dismantle(g);
            h.succeed();
        });
        FwipGameTests.test("dart/constellation_dart_star_by_star", h -> {
            night(h);
            // Yaw 0 with pitch -60 faces +z across the plot while looking steeply upward.
            ServerPlayer p = shooter(h, 8.5, 0.5, 0, -60);

            var shape = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.get(HOUND);
            // A span of 6 is big enough to measure and still fits the plot, and a timer of 1000
            // keeps any meteor from falling during the test.
            var plan = small(HOUND, 6, 1000);
            // Six pigs, one for each of the six stars the test expects in the Hound, with the
            // first at the centre.
            double[][] at = {{8.5, 8.5}, {2.5, 6.5}, {5.5, 11.5}, {11.5, 6.5}, {13.5, 11.5}, {3.5, 13.5}};
            List<Pig> pigs = new ArrayList<>();
            for (double[] xz : at) {
                pigs.add(free(h, EntityTypes.PIG, xz[0], 1, xz[1]));
            }

            // The shape argument here is null, yet the build is a Hound, because the plan from
            // small() names HOUND.
            var first = star(h, pigs.get(0), p, null, plan);
            var g = watch(h, stars().group(h.getLevel(), first.groupId()));

            // Each further star goes to the next point; the casts are 6 ticks apart.
            for (int i = 1; i < 6; i++) {
                // The loop index is copied into an effectively final local because the lambda runs
                // later.
                int k = i;
                // The casts land at ticks 6, 12, 18, 24 and 30, one star each, and each check runs
                // right after its own cast.
                h.runAfterDelay(i * 6L, () -> {
                    var s = star(h, pigs.get(k), p, null, plan);
                    h.assertTrue(s.point() == k && s.groupId().equals(first.groupId()),
                            "target " + (k + 1) + " goes to the shape's point " + (k + 1));
                    // The group must grow by exactly one star per cast, and complete() must stay
                    // false until the last star is placed.
                    h.assertTrue(g.stars.size() == k + 1, "built one star at a time: " + g.stars.size());
                    h.assertFalse(g.complete(), "not complete before its last star");
                });
            }

            // Tick 39 leaves 9 ticks after the last cast at tick 30 for the final star to fly in
            // and its line to be drawn.
            h.runAfterDelay(39L, () -> {
                // A count of 6 in phase 1 means every star is hanging in place.
                h.assertTrue(count(g, 1) == 6 && g.complete(), "all six in place, every line drawn: complete");
                var sorted = g.sorted();
                assertLines(h, shape, sorted);
                // error() compares the stars' horizontal pattern, as fromBelow() gives it, with
                // the shape's points. The closed flag tells it whether the outline loops back to
                // its start.
                double err = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.error(
                        fromBelow(sorted), shape.points(), shape.closed());
                h.assertTrue(err < 0.01, "seen from below the stars draw the Hound: error " + err);
                // Each star sits at its point of the shape mirrored in x (seen from below), scaled to
                // the span, at the first star's height.
                Vec2 q = shape.points().get(0);
                // The scale is the plan's 6-block span divided by the shape's own span.
                double scale = 6.0 / shape.span();
                for (var s : sorted) {
                    Vec2 pt = shape.points().get(s.point());
                    // x is mirrored, so a shape point lying toward +x of point 0 ends up at a
                    // lower world x. For example, with scale 1.5, a point offset (2, 1) from point
                    // 0 sits 3 blocks toward -x and 1.5 blocks toward +z from the first star.
                    DartTestKit.assertNear(h, s.getX(), first.getX() - (pt.x - q.x) * scale, 0.01,
                            "star " + s.point() + " x");
                    DartTestKit.assertNear(h, s.getZ(), first.getZ() + (pt.y - q.y) * scale, 0.01,
                            "star " + s.point() + " z");
                    // Every star must share the first star's height within 0.01, so the pattern
                    // lies flat.
                    DartTestKit.assertNear(h, s.getY(), first.getY(), 0.01, "every star at the first star's height");
                    // A flashStamp of 0 means no flash was recorded for that star.
                    h.assertTrue(s.flashStamp() != 0, "the completed shape flashes");
                }
                // A completed Hound gives the shooter a tame StarHound.
                var hounds = all(h, com.milelor.fwip.dart.behavior.absurd.terrain.StarHound.class);
                // There must be exactly one StarHound in the enlarged bounds, and it must be owned
                // by p.
                h.assertTrue(hounds.size() == 1 && hounds.get(0).isOwnedBy(p),
                        "the completed Hound gives the shooter their starry wolf");
                // Completion comes around tick 30 and the timer is 1000 ticks counted from
                // completion, so at tick 39 fallAt must be more than 900 ticks ahead.
                h.assertTrue(first.fallAt() > h.getLevel().getGameTime() + 900,
                        "its meteor timer runs from completion");

                // The hound is not part of the group and the sweep does not remove it, so it is
                // discarded by hand.
                hounds.forEach(net.minecraft.world.entity.Entity::discard);
                stars().dismantle(g);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/constellation_dart_flight_arc", h -> {
            night(h);
            ServerPlayer p = shooter(h, 8.5, 0.5, 0, -60);
            // This equals small(BOW, 6, 1000) except that the argument after 0.2F is 0 instead of
            // 4.
            var plan = new ConstellationDart.Plan(BOW, 6, 2, 1000, 0, 3, 0, 0, 1.5F, 0.35F, 0, 0.2F, 0,
                    swordPlan());

            Pig a = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
            // The first cast opens a Bow constellation, taking its shape from the plan.
            var first = star(h, a, p, null, plan);
            var g = watch(h, stars().group(h.getLevel(), first.groupId()));
            Pig b = free(h, EntityTypes.PIG, 2.5, 1, 13.5);
            // withShape(null) removes the shape from the plan, so this star joins the shooter's
            // open Bow rather than naming a shape.
            var s = star(h, b, p, null, plan.withShape(null)); // a second star, a swoop away
            // The flight starts at the creature's middle, not its feet.
            Vec3 start = b.position().add(0, b.getBbHeight() * 0.5, 0);
            // flightPoint takes a tick value, fractions allowed; 0 and flyTicks are the two ends
            // of the arc.
            Vec3 at0 = s.flightPoint(0), atEnd = s.flightPoint(s.flyTicks());
            DartTestKit.assertNear(h, at0.distanceTo(start), 0.0, 0.0001, "the flight starts at the creature");
            DartTestKit.assertNear(h, atEnd.distanceTo(s.position()), 0.0, 0.0001, "and ends at its place");
            // Early on it has lifted more than it has moved across, and it eases in.
            Vec3 early = s.flightPoint(s.flyTicks() * 0.2F);
            // At one fifth of the flight, the rise since the start must be larger than the
            // sideways change in x, meaning the star lifts first and sweeps across after.
            h.assertTrue(early.y - start.y > Math.abs(early.x - start.x),
                    "it lifts off before it sweeps across: " + early.subtract(start));
            // Compares one tick's step at the start with one tick's step at mid-flight. The first
            // must be under half the middle one, which shows the motion eases in.
            double firstStep = s.flightPoint(1).distanceTo(at0);
            double midStep = s.flightPoint(s.flyTicks() * 0.5F + 1).distanceTo(s.flightPoint(s.flyTicks() * 0.5F));
            h.assertTrue(firstStep < midStep * 0.5, "eased in: " + firstStep + " then " + midStep);

            // The creature actually flies: sampled every tick, it never moves 3 blocks or more at once.
            List<Vec3> path = new ArrayList<>();
            // Schedules one sample per tick, from 1 to flyTicks, each scheduled now and run at its
            // own tick.
            for (int t = 1; t <= s.flyTicks(); t++) {
                h.runAfterDelay(t, () -> path.add(b.position()));
            }
            h.runAfterDelay(s.flyTicks() + 2, () -> {
                // No two consecutive samples may be 3 blocks or more apart, since that would be a
                // jump rather than a flight.
                for (int i = 1; i < path.size(); i++) {
                    h.assertTrue(path.get(i).distanceTo(path.get(i - 1)) < 3.0,
                            "the creature flies along the arc, never jumping: " + path);
                }
                // Allows one missed sample, then checks the creature still hangs at the end with
                // gravity off.
                h.assertTrue(path.size() >= s.flyTicks() - 1 && b.isNoGravity(), "it flew, and hangs there");
                stars().dismantle(g);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/constellation_dart_one_open", h -> {
            night(h);
            ServerPlayer p = shooter(h, 8.5, 0.5, 0, -60);
            // One open constellation per shooter: a plain hit adds to the open one, a hit naming
            // another shape leaves the open one unfinished and starts its own.
            Pig a = free(h, EntityTypes.PIG, 4.5, 1, 6.5);
            // The pigs sit in two rows, z 6.5 and z 11.5, at least 4 blocks apart.
            Pig b = free(h, EntityTypes.PIG, 8.5, 1, 6.5);
            Pig c = free(h, EntityTypes.PIG, 12.5, 1, 6.5);
            Pig d = free(h, EntityTypes.PIG, 4.5, 1, 11.5);
            Pig e = free(h, EntityTypes.PIG, 8.5, 1, 11.5);

            var s1 = star(h, a, p, LILY, small(null, 4, 1000)); // opens a Lily
            var s2 = star(h, b, p, null, small(null, 4, 1000)); // unnamed: joins the Lily
            // A star with no named shape takes the open group's shape string as its own shapeId.
            h.assertTrue(s2.groupId().equals(s1.groupId()) && s2.shapeId().equals(LILY.toString()),
                    "the plain dart adds to the open Lily");
            var lily = watch(h, stars().group(h.getLevel(), s1.groupId()));

            var s3 = star(h, c, p, FROG, small(null, 4, 1000)); // a Frog: leaves the Lily, opens a new Frog
            var frog = watch(h, stars().group(h.getLevel(), s3.groupId()));
            // Naming a different shape opens a new group, and its first star is point 0.
            h.assertTrue(!s3.groupId().equals(s1.groupId()) && s3.point() == 0 && s3.shapeId().equals(FROG.toString()),
                    "a new Frog, its first star");
            // Abandoned and no longer open: the Lily keeps its two stars but can take no more.
            h.assertTrue(lily.abandoned() && !lily.open() && lily.stars.size() == 2,
                    "the Lily stays as it is, unfinished, open no more");

            // The shooter's next plain hit joins the now-open Frog.
            var s4 = star(h, d, p, null, small(null, 4, 1000));
            // The Frog's second star is point 1.
            h.assertTrue(s4.groupId().equals(s3.groupId()) && s4.point() == 1,
                    "the next plain hit goes to the open Frog");

            // A different shooter starts a constellation of their own.
            ServerPlayer other = shooter(h, 1.5, 1.5, 0, 0);
            // The other shooter has no open group, so their plain hit starts a new one at point 0
            // instead of joining p's Frog.
            var s5 = star(h, e, other, null, small(null, 4, 1000));
            var theirs = watch(h, stars().group(h.getLevel(), s5.groupId()));
            h.assertTrue(!s5.groupId().equals(s3.groupId()) && s5.point() == 0,
                    "another shooter starts their own");
            // This is an identity comparison: openOf must return the same group object that
            // watch() is tracking.
            h.assertTrue(stars().openOf(h.getLevel(), p.getUUID()) == frog, "one open constellation per shooter");

            // Each group is dismantled by hand here, and all of them are also on the sweep list.
            stars().dismantle(lily);
            stars().dismantle(frog);
            stars().dismantle(theirs);
            DartTestKit.leave(h, p);
            DartTestKit.leave(h, other);
            h.succeed();
        });
        FwipGameTests.test("dart/constellation_dart_already_star", h -> {
            night(h);
            Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
            // With a null shooter the star is made without any open constellation.
            var s = star(h, pig, null, LILY, small(null, 4, 1000));
            var g = watch(h, stars().group(h.getLevel(), s.groupId()));

            // Calls stars().star directly instead of the asserting wrapper, so the null it must
            // return for a creature that is already a star can be checked.
            h.assertTrue(stars().star(h.getLevel(), pig, null, LILY, small(null, 4, 1000)) == null,
                    "a star can't become a star again");

            stars().dismantle(g);
            h.succeed();
        });
    }

    // ---------------------------------------------------------------- meteors

    @SuppressWarnings("SpellCheckingInspection")
    private static void meteors() {
        FwipGameTests.test("dart/constellation_dart_timer", h -> {
            night(h);
            // A Lily with a 30-tick timer; build makes its three stars at once from the anchor.
            var g = build(h, LILY, small(LILY, 4.0, 30), null);
            // The test assumes the constellation completes by tick 6, and the later checks are
            // offsets from that.
            int complete = 6;
            // At tick 26 all three stars must still shine. The message lists each star's phase,
            // with x marking a removed star, to help read a failure.
            h.runAfterDelay(complete + 20, () -> h.assertTrue(count(g, 1) == 3,
                    "it shines until its timer runs out (phases "
                            + g.stars.stream().map(s -> s.phase() + (s.isRemoved() ? "x" : "")).toList()
                            + ", complete " + g.complete() + ")"));
            // At tick 37, just past the 30-tick timer, all three stars must be in phase 5.
            h.runAfterDelay(complete + 31, () -> h.assertTrue(count(g, 5) == 3, "then every star catches fire"));
            // At tick 42, five ticks later, all three must be in phase 6.
            h.runAfterDelay(complete + 30 + 3 + 3, () -> {
                h.assertTrue(count(g, 6) == 3, "and falls as a meteor");
                var s = g.sorted().get(0);
                var held = s.held();
                // The pinned pig rides down with the star: its vehicle must be the star entity.
                h.assertTrue(held != null && held.getVehicle() == s, "the pinned pig falls with its star");
                // A speed above 0.3 shows the fall has already sped up during its first ticks.
                h.assertTrue(s.speed() > 0.3, "accelerating: " + s.speed());
                stars().dismantle(g);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/constellation_dart_meteor", h -> {
            night(h);
            meteorGround(h); // a level dirt floor, grass on top at test-local y=4
            // The pig and the zombie stand on the grass surface at local y=5, 3 blocks apart along
            // x.
            Pig pig = free(h, EntityTypes.PIG, 8.5, 5, 8.5);
            Zombie z = free(h, EntityTypes.ZOMBIE, 11.5, 5, 8.5);
            // The zombie's starting health, used to prove the blast hurt it.
            float zHp = z.getHealth();
            // A lone-star plan with a zero timer and null sword settings, differing from small()
            // in several fixed values.
            var plan = new ConstellationDart.Plan(LONE, 4, 2, 0, 0, 2, 0, 0, 2.0F, 0.4F, 0, 0.2F, 0, null);
            // Naming LONE makes a one-star constellation, which is complete as soon as it is made.
            var star = star(h, pig, null, LONE, plan); // falls as soon as its time is up
            var g = watch(h, stars().group(h.getLevel(), star.groupId()));
            // The UUID is kept because the impact is looked up by it after the star entity is
            // gone.
            UUID id = star.getUUID();

            // after its rise, record its height every tick of the fall
            java.util.List<Double> heights = new java.util.ArrayList<>();
            // Sampling runs from three ticks after the rise to rise + 39. A height is recorded
            // only on ticks when the star still exists and is in phase 6.
            int rise = stars().riseTicks();
            for (int t = rise + 3; t < rise + 40; t++) {
                h.runAfterDelay(t, () -> {
                    if (!star.isRemoved() && star.phase() == 6) {
                        heights.add(star.getY());
                    }
                });
            }

            // One tick after sampling starts, the star must already be falling, with its pig
            // riding it and burning.
            h.runAfterDelay(rise + 4, () -> {
                h.assertTrue(star.phase() == 6, "a lone star falls as soon as its time is up");
                h.assertTrue(pig.getVehicle() == star, "the pinned pig rides its star down");
                h.assertTrue(pig.isOnFire(), "burning");
            });
            // Retried every tick until all the assertions pass or the test times out.
            h.succeedWhen(() -> {
                // impactOf returns the impact recorded under the star's UUID, or null until the
                // star strikes.
                var imp = stars().impactOf(id);
                h.assertTrue(star.isRemoved() && imp != null, "it struck the ground");
                // each interval at least as deep as the last
                for (int i = 2; i < heights.size(); i++) {
                    // before and now are the drops between three consecutive samples. now must not
                    // be smaller than before, with 1e-6 of slack for rounding. For example,
                    // heights 40, 39.5 and 38.8 give drops of 0.5 and then 0.7.
                    double before = heights.get(i - 2) - heights.get(i - 1);
                    double now = heights.get(i - 1) - heights.get(i);
                    h.assertTrue(now >= before - 1e-6, "faster and faster: " + heights);
                }
                // More than four samples are required, so the acceleration check has several
                // intervals to compare.
                h.assertTrue(heights.size() > 4, "it fell for a while: " + heights);

                var r = imp.result();
                h.assertTrue(r.griefing() && r.carved() > 0 && r.scorched() > 0,
                        "a crater, scorched: " + r);
                // The impact's y must equal the world y of local 5, the top of the grass, within
                // 0.01.
                DartTestKit.assertNear(h, imp.at().y,
                        h.absoluteVec(new Vec3(0, 5, 0)).y, 0.01, "it struck the ground's surface");
                // This is the block just under the impact point, half a block below it.
                BlockPos c = BlockPos.containing(imp.at().x, imp.at().y - 0.5, imp.at().z);
                h.assertTrue(!h.getLevel().getBlockState(c).is(Blocks.GRASS_BLOCK),
                        "the ground where it struck is blasted out");
                // The zombie stood 3 blocks from the pig's path, close enough to be inside the
                // blast.
                h.assertTrue(z.getHealth() < zHp, "the blast hurt the zombie 3 blocks away");
                // The pig either died or lost some health.
                h.assertTrue(!pig.isAlive() || pig.getHealth() < pig.getMaxHealth(),
                        "the pig rode it into the blast");
                // After the strike the pig is released: it is no longer a star and has no vehicle.
                h.assertTrue(stars().starOf(pig) == null && !pig.isPassenger(), "and is let go");
                stars().dismantle(g);
            });
        });
        FwipGameTests.test("dart/constellation_dart_crater_shape", h -> {
            meteorGround(h); // a level dirt floor (y1..3) topped with grass at y=4
            Vec3 at = h.absoluteVec(new Vec3(8, 5, 8)); // the ground surface (grass top)
            // compute() only plans the crater and places nothing. Seed 7 makes the layout the same
            // on every run.
            var plan = MeteorCrater.compute(h.getLevel(), at,
                    new MeteorCrater.Params(4.0, 2.0, 1.0, 2.0, 0.0, 6.5, 0.5), net.minecraft.util.RandomSource.create(7L));

            // y0 is the block y of the surface, local 5, so depth is y0 minus the lowest carved y.
            // For example, a column carved down to local 3 is 2 deep.
            int y0 = net.minecraft.util.Mth.floor(at.y);
            // Nothing is carved past the radius; track each column's lowest carved block.
            Map<Long, Integer> deepest = new HashMap<>(); // column -> lowest carved y
            for (BlockPos p : plan.carve) {
                // The horizontal distance from the impact to the centre of the block's column.
                double r = Math.hypot(p.getX() + 0.5 - at.x, p.getZ() + 0.5 - at.z);
                h.assertTrue(r < 4.0, "nothing carved past the radius: " + p + " at " + r);
                // Columns are keyed by x and z with y set to 0, and merging with min keeps the
                // lowest carved y for each column.
                deepest.merge(BlockPos.asLong(p.getX(), 0, p.getZ()), p.getY(), Math::min);
            }
            // Ordered outward from the centre, the columns get no deeper.
            double prevR = -1;
            int prevDepth = Integer.MAX_VALUE;
            // Sorts the columns by distance from the impact, nearest first.
            java.util.List<Map.Entry<Long, Integer>> cols = new java.util.ArrayList<>(deepest.entrySet());
            cols.sort(java.util.Comparator.comparingDouble(
                    e -> Math.hypot(BlockPos.getX(e.getKey()) + 0.5 - at.x, BlockPos.getZ(e.getKey()) + 0.5 - at.z)));
            for (var e : cols) {
                double r = Math.hypot(BlockPos.getX(e.getKey()) + 0.5 - at.x, BlockPos.getZ(e.getKey()) + 0.5 - at.z);
                // How far this column is carved below the surface: y0 minus its lowest carved y.
                int depth = y0 - e.getValue();
                // Columns within 1 block of the centre must be exactly 2 deep.
                if (r < 1.0) {
                    h.assertTrue(depth == 2, "2 blocks deep at the heart, got " + depth);
                }
                // Depth is compared only when the radius has grown by more than 0.3 since the
                // previous column, so columns at almost the same radius on different sides may
                // differ.
                if (r > prevR + 0.3) {
                    h.assertTrue(depth <= prevDepth, "shallower outward: " + depth + " at " + r + " after " + prevDepth);
                }
                prevR = r;
                // prevDepth holds the shallowest depth seen so far, so no column at a larger
                // radius may be deeper than that.
                prevDepth = Math.min(prevDepth, depth);
            }
            // More than 30 distinct columns must be carved.
            h.assertTrue(deepest.size() > 30, "a wide bowl: " + deepest.size() + " columns");

            // molten bottom at the heart; a rim just past the edge; scorched ground around
            BlockPos heartFloor = BlockPos.containing(at.x, y0 - 3, at.z);
            // Three blocks below the surface, at local 2, is the heart's floor, and its scorch
            // zone must be CORE.
            h.assertTrue(plan.scorch.get(heartFloor) == MeteorScorch.Zone.CORE,
                    "the heart's floor turns molten: " + plan.scorch.get(heartFloor));
            h.assertTrue(!plan.ejecta.isEmpty(), "a raised rim");
            for (BlockPos p : plan.ejecta) {
                double r = Math.hypot(p.getX() + 0.5 - at.x, p.getZ() + 0.5 - at.z);
                // Every ejecta block must lie between 4 and 6 blocks out, at the surface level or
                // one block above it.
                h.assertTrue(r >= 4.0 && r <= 6.0 && p.getY() >= y0 && p.getY() <= y0 + 1,
                        "the rim lies on the ground just past the edge: " + p + " at " + r);
            }
            h.assertTrue(plan.scorch.containsValue(MeteorScorch.Zone.OUTER), "scorched ground around it");
            h.assertTrue(!plan.fire.isEmpty(), "fires");
            // No scorch entry may lie more than 7 blocks from the centre.
            for (BlockPos p : plan.scorch.keySet()) {
                h.assertTrue(Math.hypot(p.getX() + 0.5 - at.x, p.getZ() + 0.5 - at.z) <= 7.0,
                        "nothing past the scorch radius");
            }
            // Nothing was applied: the grass at the heart is still there.
            h.assertTrue(h.getBlockState(new BlockPos(8, 4, 8)).is(Blocks.GRASS_BLOCK), "computing it changes nothing");
            h.succeed();
        });
        FwipGameTests.test("dart/constellation_dart_crater_applied", h -> {
            meteorGround(h);
            // A real player, given local (1.5, 1.5), is then lifted onto the grass surface by the
            // snap below.
            ServerPlayer p = DartTestKit.realPlayer(h, 1.5, 1.5);
            p.snapTo(p.getX(), h.absoluteVec(new Vec3(0, 5, 0)).y, p.getZ(), 0, 0); // stand on the grass
            Vec3 at = h.absoluteVec(new Vec3(8, 5, 8));
            // strike() applies the crater for real. meteorAt makes a star entity at the impact
            // point that is never added to the world.
            var r = MeteorImpact.strike(h.getLevel(), meteorAt(h, at), at, p,
                    blast(1.0F, new MeteorCrater.Params(3.0, 1.6, 1.0, 1.6, 0.0, 5.0, 1.0), 0, 0.2F));
            DartTestKit.leave(h, p);
            // More than 10 blocks must be carved, with griefing allowed for this shooter.
            h.assertTrue(r.griefing() && r.carved() > 10, "a crater, as the shooter: " + r);
            // The heart is blasted out; it may be burning.
            BlockState heart = h.getBlockState(new BlockPos(8, 4, 8));
            // The strike may set fire in the carved hole, so either air or fire at the heart
            // counts as blasted out.
            h.assertTrue(heart.isAir() || heart.is(Blocks.FIRE), "blasted out at the heart (burning, at most): " + heart);
            // If local y 3 at the heart was carved, the floor is at y 2; otherwise it is at y 3.
            int fy = h.getBlockState(new BlockPos(8, 3, 8)).isAir() ? 2 : 3;
            BlockState floor = h.getBlockState(new BlockPos(8, fy, 8));
            // The floor block must be neither dirt nor air.
            h.assertTrue(!floor.is(Blocks.DIRT) && !floor.isAir(), "its floor scorched: " + floor);
            h.assertTrue(r.ejecta() > 0 && r.fires() > 0 && r.scorched() > 0, "a rim, fire and scorched ground: " + r);
            // and the rim is real: blocks stand above the old grass line
            int rim = 0;
            // Counts solid blocks at local y=5, one above the old grass line, ignoring air and
            // fire.
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    BlockState s = h.getBlockState(new BlockPos(x, 5, z));
                    if (!s.isAir() && !s.is(Blocks.FIRE)) {
                        rim++;
                    }
                }
            }
            h.assertTrue(rim > 0, "the rim stands above the old ground: " + r);
            h.succeed();
        });
        FwipGameTests.test("dart/constellation_dart_meteor_protection", h -> {
            meteorGround(h);
            // The snapshot is taken before both strikes, so the final diff covers both of them.
            Map<BlockPos, BlockState> before = snapshot(h);

            // (1) An adventure-mode shooter's meteor changes no block, but still hurts.
            ServerPlayer adventurer = DartTestKit.realPlayer(h, 1.5, 1.5);
            // The shooter is put in adventure mode; the strike must check the shooter's game mode,
            // not only the game rule.
            adventurer.setGameMode(GameType.ADVENTURE);
            Zombie z = free(h, EntityTypes.ZOMBIE, 9.5, 5, 8.5);
            float hp = z.getHealth();
            Vec3 at = h.absoluteVec(new Vec3(8, 5, 8));
            var crater = new MeteorCrater.Params(2.5, 1.5, 1.0, 1.5, 0.0, 4.0, 1.0);
            // The zombie stands 1.5 blocks from the impact, close enough to be hurt.
            var r = MeteorImpact.strike(h.getLevel(), meteorAt(h, at), at, adventurer, blast(1.5F, crater, 0, 0.2F));
            // The sum of every block-changing count must be zero; the damage to creatures is
            // checked separately.
            h.assertTrue(r.carved() + r.scorched() + r.ejecta() + r.fires() + r.burnt() == 0,
                    "an adventure-mode shooter's meteor changes no block (F2.5): " + r);
            h.assertTrue(z.getHealth() < hp, "its blast still hurts the creatures near");

            // (2) mobGriefing off stops the crater, the scorching and the debris.
            ServerPlayer survivor = DartTestKit.realPlayer(h, 14.5, 14.5);
            ServerLevel level = h.getLevel();
            // The old rule value is saved so the finally block can restore it even if the strike
            // throws. Otherwise the change would carry over into other tests.
            boolean was = level.getGameRules().get(GameRules.MOB_GRIEFING);
            level.getGameRules().set(GameRules.MOB_GRIEFING, false, level.getServer());
            MeteorImpact.Result r2;
            try {
                // This strike asks for 4 debris, and with griefing off none may fly.
                r2 = MeteorImpact.strike(level, meteorAt(h, at), at, survivor, blast(1.5F, crater, 4, 0.2F));
            } finally {
                level.getGameRules().set(GameRules.MOB_GRIEFING, was, level.getServer());
            }
            DartTestKit.leave(h, adventurer);
            DartTestKit.leave(h, survivor);
            // griefing() must report false, and every block count, debris included, must be zero.
            h.assertTrue(!r2.griefing() && r2.carved() + r2.scorched() + r2.ejecta() + r2.fires() + r2.debris() == 0,
                    "mobGriefing off: no block damage: " + r2);
            // The diff covers only the lower plot, y 0 to 7.
            var d = diff(h, before);
            h.assertTrue(d.isEmpty(), "not a block changed: " + d);
            h.succeed();
        });
        // The crater and scorch switches each turn their own part off.
        FwipGameTests.test("dart/constellation_dart_switch_craters", h -> {
            meteorGround(h);
            Map<BlockPos, BlockState> before = snapshot(h);
            ServerPlayer p = DartTestKit.realPlayer(h, 1.5, 1.5);
            p.snapTo(p.getX(), h.absoluteVec(new Vec3(0, 5, 0)).y, p.getZ(), 0, 0);
            Zombie z = free(h, EntityTypes.ZOMBIE, 9.5, 5, 8.5);
            float hp = z.getHealth();
            Vec3 at = h.absoluteVec(new Vec3(8, 5, 8));
            var crater = new MeteorCrater.Params(2.5, 1.5, 1.0, 1.5, 0.0, 4.0, 1.0);
            // Built by hand with 4 debris; the second-to-last boolean is false here, and per the
            // message that turns craters off.
            var off = MeteorImpact.strike(h.getLevel(), meteorAt(h, at), at, p,
                    new MeteorImpact.Settings(1.5F, 1.0F, 1.0F, false, crater, 50.0F, 0, 4, 0.2F, 3.0F, 16, 16, false, true));
            // Even the debris count must be zero while craters are off.
            h.assertTrue(off.carved() + off.scorched() + off.ejecta() + off.fires() + off.debris() == 0,
                    "craters switched off: nothing carved: " + off);
            h.assertTrue(z.getHealth() < hp, "the blast still hurts");
            var d1 = diff(h, before);
            h.assertTrue(d1.isEmpty(), "not a block changed: " + d1);
            // The opposite case: craters on, scorching off, no debris. It lands on ground the
            // first strike left unchanged.
            var bare = MeteorImpact.strike(h.getLevel(), meteorAt(h, at), at, p,
                    new MeteorImpact.Settings(1.5F, 1.0F, 1.0F, false, crater, 50.0F, 0, 0, 0.2F, 3.0F, 16, 16, true, false));
            DartTestKit.leave(h, p);
            // There must be a bowl with carved blocks but no scorched ones.
            h.assertTrue(bare.carved() > 0 && bare.scorched() == 0, "scorched ground switched off: a bowl, no scorching: " + bare);
            h.succeed();
        });
        // With starByStar off, one hit builds the whole shape at once.
        FwipGameTests.test("dart/constellation_dart_switch_whole_build", h -> {
            night(h);
            meteorGround(h);
            Entity shooter = anchor(h);
            Pig pig = free(h, EntityTypes.PIG, 8.5, 5, 8.5);
            // The key is "darts." plus the dart's path plus ".starByStar". A null result means the
            // setting does not exist, which fails the test on the next line.
            var v = FwipConfig.SERVER.get("darts." + DartTypes.CONSTELLATION.path() + ".starByStar");
            h.assertTrue(v != null, "no starByStar switch");
            // The value is set in its string form, and reset() runs in finally, so the switch is
            // put back even if the star assertion fails.
            v.set("false");
            ConstellationStar s;
            try {
                s = star(h, pig, shooter, HOUND, small(HOUND, 6, 1000));
            } finally {
                v.reset();
            }
            var g = watch(h, stars().group(h.getLevel(), s.groupId()));
            var sh = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.get(HOUND);
            // A single hit must fill every point of the Hound at once.
            h.assertTrue(g.stars.size() == sh.points().size(),
                    "every point holds a star at once: " + g.stars.size());
            // Completion may take a few ticks while the stars fly into place, so it is polled.
            h.succeedWhen(() -> {
                h.assertTrue(g.complete(), "it completes with no second hit");
                stars().dismantle(g);
            });
        });
        // A player and a boss are untouched by a meteor's blast; a plain mob is hurt.
        FwipGameTests.test("dart/constellation_dart_meteor_immunity", h -> {
            meteorGround(h);
            ServerPlayer p = DartTestKit.realPlayer(h, 10.5, 8.5);
            p.snapTo(p.getX(), h.absoluteVec(new Vec3(0, 5, 0)).y, p.getZ(), 0, 0);
            // The Warden is spawned and then moved onto the surface at local (5.5, 5, 8.5), 3
            // blocks from the impact.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 5, 8, false);
            place(h, w, 5.5, 5, 8.5);
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 5, 11.5);
            float pHp = p.getHealth();
            float wHp = w.getHealth();
            float zHp = z.getHealth();
            Vec3 at = h.absoluteVec(new Vec3(8.5, 5, 8.5));
            // A null shooter means the blast has no owner; power 2.0 with a small crater.
            MeteorImpact.strike(h.getLevel(), meteorAt(h, at), at, null,
                    blast(2.0F, new MeteorCrater.Params(1.0, 0.6, 0.0, 0.5, 0.0, 1.5, 0.0), 0, 0.2F));
            DartTestKit.leave(h, p);
            // The player must keep full health and have less than 0.01 of horizontal motion,
            // meaning no knockback.
            h.assertTrue(p.getHealth() == pHp && p.getDeltaMovement().horizontalDistance() < 0.01,
                    "a player keeps the absurd darts' immunity (6.1)");
            h.assertTrue(w.getHealth() == wHp, "so does a boss: " + w.getHealth() + "/" + wHp);
            h.assertTrue(z.getHealth() < zHp, "a zombie is hurt");
            // immune's second argument says whether meteors may hit players: with false the player
            // is immune, with true they are not.
            h.assertTrue(MeteorImpact.immune(p, false) && !MeteorImpact.immune(p, true),
                    "unless the server lets meteors hit players");
            h.succeed();
        });
        // Debris: burning chunks of the crater's ground fly out.
        FwipGameTests.test("dart/constellation_dart_debris", h -> {
            meteorGround(h);
            Vec3 at = h.absoluteVec(new Vec3(8, 5, 8));
            // Asks for 6 debris at a speed of 0.25.
            var r = MeteorImpact.strike(h.getLevel(), meteorAt(h, at), at, null,
                    blast(1.0F, new MeteorCrater.Params(2.0, 1.2, 0.5, 1.0, 0.0, 3.0, 0.0), 6, 0.25F));
            var flying = all(h, MeteorDebris.class);
            // Both the count the strike reports and the number of entities found in the bounds
            // must be 6.
            h.assertTrue(r.debris() == 6 && flying.size() == 6,
                    "burning chunks of the crater fly out: " + r.debris() + ", " + flying.size());
            for (MeteorDebris d : flying) {
                // Each piece must carry a non-air block state and be on fire.
                h.assertTrue(!d.blockState().isAir() && d.isOnFire(),
                        "a burning chunk of its ground: " + d.blockState());
            }
            // and they burst where they come down
            h.runAfterDelay(80L, () -> {
                // After 80 ticks every piece has come down and burst, so none remain.
                h.assertTrue(all(h, MeteorDebris.class).isEmpty(), "each bursts where it comes down");
                h.succeed();
            });
        });
    }

    /** A meteor entity (not added to the world) at a position, to strike with. */
    private static ConstellationStar meteorAt(GameTestHelper h, Vec3 at) {
        // Created from the star entity type but never added to the level, so it only carries the
        // position strike() needs.
        var m = ConstellationDart.STAR.get().create(h.getLevel(), EntitySpawnReason.TRIGGERED);
        m.snapTo(at.x, at.y, at.z, 0, 0);
        return m;
    }

    private static com.milelor.fwip.dart.behavior.absurd.terrain.MeteorImpact.Settings blast(
            float power, MeteorCrater.Params crater, int debris, float debrisSpeed) {
        // Fixed values surround the four that vary. The last two booleans are the crater and
        // scorch switches, both on here; the switch test turns each one off in turn.
        return new com.milelor.fwip.dart.behavior.absurd.terrain.MeteorImpact.Settings(power, 1, 1, false, crater,
                50.0F, 0, debris, debrisSpeed, 3.0F, 16, 16, true, true);
    }

    // ---------------------------------------------------------------- night: dawn and the rest

    @SuppressWarnings("SpellCheckingInspection")
    private static void nightTests() {
        FwipGameTests.test("dart/constellation_dart_dawn", h -> {
            night(h);
            // A 1000-tick timer keeps the normal meteor fall far off, so only dawn can bring the
            // stars down.
            var g = build(h, LILY, small(LILY, 4.0, 1000), null);
            h.runAfterDelay(10L, () -> {
                h.assertTrue(count(g, 1) == 3 && g.complete(), "complete and shining, its timer far off");
                // dawn: day for the check, then night again
                ConstellationDart.testNight = Boolean.FALSE;
                // Daytime lasts only for this one call; the finally block restores night for the
                // rest of the test and the run.
                try {
                    stars().dawnCheck(h.getLevel(), g);
                } finally {
                    ConstellationDart.testNight = Boolean.TRUE;
                }
                // Dawn must set every star's fallAt to the current time or earlier.
                for (var s : g.stars) {
                    h.assertTrue(s.fallAt() <= h.getLevel().getGameTime(), "dawn: its stars fall now");
                }
            });
            h.runAfterDelay(12L, () -> {
                // Two ticks after dawn, all three stars must be burning or falling, in phase 5 or
                // 6.
                h.assertTrue(count(g, 5) + count(g, 6) == 2 + 1, "they catch fire");
                stars().dismantle(g);
                h.succeed();
            });
        });
        // An unfinished constellation waits for dawn, closes then and still comes down.
        FwipGameTests.test("dart/constellation_dart_unfinished_dawn", h -> {
            night(h);
            // Two pigs stand left and right of the centre, 7 blocks apart.
            Pig a = free(h, EntityTypes.PIG, 4.5, 1, 8.5), b = free(h, EntityTypes.PIG, 11.5, 1, 8.5);
            Entity shooter = anchor(h);
            // Both stars name the Crown, and the plan has no shape, so the named shape decides.
            var s1 = star(h, a, shooter, CROWN, small(null, 4, 1000)); // opens a Crown
            star(h, b, shooter, CROWN, small(null, 4, 1000));         // 2 of 5: still open
            var g = watch(h, stars().group(h.getLevel(), s1.groupId()));

            h.runAfterDelay(8L, () -> {
                h.assertTrue(!g.complete() && g.stars.size() == 2, "two stars of a five-star Crown: unfinished");
                // While the constellation is unfinished, fallAt stays at Long.MAX_VALUE.
                for (var s : g.stars) {
                    h.assertTrue(s.fallAt() == Long.MAX_VALUE, "an unfinished constellation waits for dawn");
                }
                ConstellationDart.testNight = Boolean.FALSE;
                try {
                    stars().dawnCheck(h.getLevel(), g);
                } finally {
                    ConstellationDart.testNight = Boolean.TRUE;
                }
                // After the dawn check the group must be closed to new stars.
                h.assertFalse(g.open(), "no more stars join it at dawn");
            });
            h.runAfterDelay(10L, () -> {
                // Both stars must count as burning or falling even though the shape was never
                // completed.
                h.assertTrue(count(g, 5) + count(g, 6) == 2, "an unfinished constellation still comes down at dawn");
                stars().dismantle(g);
                h.succeed();
            });
        });
        // A star whose creature is killed stays in the sky, bare, and its constellation stays whole.
        FwipGameTests.test("dart/constellation_dart_creature_dies", h -> {
            night(h);
            var g = build(h, LILY, small(LILY, 4.0, 1000), null);
            // The first star in sorted order; its pig is taken before the kill.
            var st = g.sorted().get(0);
            LivingEntity pig = st.held();
            // The kill happens at tick 20 and the check at tick 24.
            h.runAfterDelay(20L, () -> pig.kill(h.getLevel()));
            h.runAfterDelay(24L, () -> {
                // A heldId of -1 means the star holds no creature.
                h.assertTrue(!st.isRemoved() && st.heldId() == -1,
                        "the creature died up there: its star shines on, bare");
                // The group still has all three stars.
                h.assertTrue(g.stars.size() == 3, "the constellation stays whole");
                stars().dismantle(g);
                h.succeed();
            });
        });
        // Cured: with the effect removed the creature is let go and drifts down; its star stays.
        FwipGameTests.test("dart/constellation_dart_cured", h -> {
            night(h);
            var g = build(h, LILY, small(LILY, 4.0, 1000), null);
            var st = g.sorted().get(1);
            LivingEntity pig = st.held();
            // At tick 8 the effect is removed, as milk would do.
            h.runAfterDelay(8L, () -> pig.removeEffect(starbound()));
            h.runAfterDelay(10L, () -> {
                // The released creature must be able to move, have gravity again, and have slow
                // falling for the drop.
                h.assertTrue(MobControl.mayMove(pig) && !pig.isNoGravity()
                                && pig.hasEffect(MobEffects.SLOW_FALLING),
                        "milk: the creature is let go and drifts down");
                // The star itself must stay in place with no creature.
                h.assertTrue(!st.isRemoved() && st.heldId() == -1, "its star stays in the sky, bare");
                stars().dismantle(g);
                h.succeed();
            });
        });
        // Triggering one star brings the whole constellation down now.
        FwipGameTests.test("dart/constellation_dart_trigger", h -> {
            night(h);
            var g = build(h, LILY, small(LILY, 4.0, 1000), null);
            // The pig held by the first star is the one the trigger is used on.
            LivingEntity pig = g.sorted().get(0).held();
            h.runAfterDelay(10L, () -> {
                // trigger() must return true for a creature that is a star.
                h.assertTrue(stars().trigger(pig), "/fwip dart trigger (and a hit with [instant]) brings it down now");
                for (var s : g.stars) {
                    h.assertTrue(s.fallAt() <= h.getLevel().getGameTime(), "its stars fall now");
                }
            });
            h.runAfterDelay(12L, () -> {
                // Two ticks later all three stars must be burning or falling.
                h.assertTrue(count(g, 5) + count(g, 6) == 3, "they catch fire");
                stars().dismantle(g);
                h.succeed();
            });
        });
        // A fifth constellation brings the shooter's oldest down at once.
        FwipGameTests.test("dart/constellation_dart_most", h -> {
            night(h);
            ServerPlayer p = shooter(h, 1.5, 1.5, 0, 0);
            List<ConstellationDart.Group> made = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // Five pigs stand 2 blocks apart along x, each given its own one-star LONE
                // constellation.
                Pig pig = free(h, EntityTypes.PIG, 3.5 + i * 2, 1, 8.5);
                var s = star(h, pig, p, LONE, small(LONE, 4.0, 1000)); // one-star shape: each opens its own
                made.add(watch(h, stars().group(h.getLevel(), s.groupId())));
            }
            // Each LONE group has a single star, so the iterator's first element is that star.
            var oldest = made.get(0).stars.iterator().next();
            // Checked straight after the fifth group is made, without waiting a tick.
            h.assertTrue(oldest.fallAt() <= h.getLevel().getGameTime(),
                    "a fifth constellation brings the shooter's oldest down at once");
            h.runAfterDelay(8L, () -> {
                for (int i = 1; i < 5; i++) {
                    // A fallAt more than 500 ticks ahead means the other four are still running on
                    // their 1000-tick timers.
                    h.assertTrue(made.get(i).stars.iterator().next().fallAt() > h.getLevel().getGameTime() + 500,
                            "the others shine on");
                }
                for (var g : made) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // By day the dart makes no star; it just sticks.
        FwipGameTests.test("dart/constellation_dart_day", h -> {
            night(h);
            Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
            ConstellationDart.testNight = Boolean.FALSE;
            try {
                // With testNight set to FALSE, the hit is an ordinary dart that just sticks.
                DartTestKit.hit(h, DartTypes.CONSTELLATION, pig);
            } finally {
                ConstellationDart.testNight = Boolean.TRUE;
            }
            // There must be no star for the pig and no star entity anywhere in the bounds.
            h.assertTrue(stars().starOf(pig) == null && all(h, ConstellationStar.class).isEmpty(),
                    "night only: by day it just glitters");
            DartTestKit.assertEffect(h, pig, starbound(), false);
            // Exactly one dart must be stuck in the pig.
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });
        // Night is day time 13,000 to 23,000.
        FwipGameTests.test("dart/constellation_dart_night_clock", h -> {
            var d = stars();
            // Boundary values: 13000 and 22999 count as night, and 12999 and 23000 as day, so
            // night is 13000 inclusive to 23000 exclusive.
            h.assertTrue(d.nightAtTime(18000) && d.nightAtTime(13000) && d.nightAtTime(22999),
                    "13,000 to 23,000 is night");
            h.assertFalse(d.nightAtTime(6000) || d.nightAtTime(12999) || d.nightAtTime(23000) || d.nightAtTime(0),
                    "the rest is day");
            h.succeed();
        });
        // No open sky, no star.
        FwipGameTests.test("dart/constellation_dart_roof", h -> {
            night(h);
            // Builds a 7 by 7 stone roof at local y=5 over x and z 5 to 11. night() removes only
            // barriers, so the roof stays.
            for (int x = 5; x <= 11; x++) {
                for (int z = 5; z <= 11; z++) {
                    h.setBlock(x, 5, z, Blocks.STONE); // a roof over the pig
                }
            }
            Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
            DartTestKit.hit(h, DartTypes.CONSTELLATION, pig);
            // A star needs open sky, so the pig under the roof must get none.
            h.assertTrue(stars().starOf(pig) == null, "no open sky over it: no star");
            h.succeed();
        });
        // The matcher recognises every shape scaled, moved, rotated, mirrored and listed in reverse.
        FwipGameTests.test("dart/constellation_dart_shapes", h -> {
            List<String> bad = new ArrayList<>();
            // Exactly six shapes, stricter than the at-least-six check in the random-shape test.
            h.assertTrue(com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.all().size() == 6,
                    "6 shapes loaded: " + com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.all().keySet());
            for (var en : com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.all().entrySet()) {
                var sh = en.getValue();
                List<Vec2> pts = new ArrayList<>();
                // A fixed rotation of 37° and a scale of 3.3; the translation by 100 and -40 moves
                // the pattern well away from the origin.
                double a = Math.toRadians(37), k = 3.3, x, y; // a rotation plus a scale
                // Walks the shape's points in reverse order.
                for (int i = sh.points().size() - 1; i >= 0; i--) { // listed reversed
                    Vec2 q = sh.points().get(i);
                    // Negating x mirrors the shape, the way the view from below does.
                    x = -q.x * k; y = q.y * k; // mirrored — the look from below
                    // A standard 2D rotation by angle a, followed by the translation.
                    pts.add(new Vec2((float) (x * Math.cos(a) - y * Math.sin(a) + 100),
                            (float) (x * Math.sin(a) + y * Math.cos(a) - 40)));
                }
                // 3.0 is the tolerance passed to the matcher.
                var m = com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.match(pts, 3.0);
                // A match is judged by its summon, so two shapes with the same summon would count
                // as the same shape here.
                if (m == null || m.shape().summon() != sh.summon()) {
                    bad.add(en.getKey() + " -> " + (m == null ? "none" : m.id()));
                }
            }
            h.assertTrue(bad.isEmpty(), "every shape is recognised however it is drawn: " + bad);
            // A clump of stars matches no shape.
            List<Vec2> clump = List.of(new Vec2(0, 0), new Vec2(0.5F, 0), new Vec2(0.2F, 0.4F));
            // Three points within half a block of each other must match nothing at the same
            // tolerance.
            h.assertTrue(com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.match(clump, 3.0) == null,
                    "a clump of stars draws nothing");
            h.succeed();
        });
        // Pull: None — the star stays whatever happens with the dart.
        FwipGameTests.test("dart/constellation_dart_pull_none", h -> {
            night(h);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.CONSTELLATION, v);
            // The dart type must declare PullRule.NONE.
            h.assertTrue(DartTypes.CONSTELLATION.pullRule() == com.milelor.fwip.dart.PullRule.NONE, "Pull: None");
            h.assertTrue(stars().starOf(v) != null, "a star");
            var g = groupOf(h, v);
            // 120 ticks later the villager must still be a star.
            h.runAfterDelay(120L, () -> {
                h.assertTrue(stars().starOf(v) != null, "still a star whatever it does with the dart");
                stars().dismantle(g);
                h.succeed();
            });
        });
        // A barbed dart still makes a star and stays stuck.
        FwipGameTests.test("dart/constellation_dart_barbed", h -> {
            night(h);
            Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
            // The last argument marks the dart as barbed; no shooter is given.
            DartTestKit.hit(h, DartTypes.CONSTELLATION, pig, (Entity) null, true);
            h.assertTrue(stars().starOf(pig) != null, "a star");
            // The star is dismantled first, and then the dart must still be stuck and barbed.
            stars().dismantle(groupOf(h, pig));
            h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "barbed dart stuck");
            h.succeed();
        });
        FwipGameTests.test("dart/constellation_dart_boss_immune", h -> {
            night(h);
            bossImmune(h, DartTypes.CONSTELLATION);
        });
        FwipGameTests.test("dart/constellation_dart_player", h -> {
            night(h);
            playerImmune(h, DartTypes.CONSTELLATION);
        });
        FwipGameTests.test("dart/constellation_dart_on_block", h -> {
            sticksOnBlock(h, DartTypes.CONSTELLATION);
        });
    }

    // ---------------------------------------------------------------- summons

    @SuppressWarnings("SpellCheckingInspection")
    private static void summons() {
        FwipGameTests.test("dart/constellation_dart_lily", h -> {
            night(h);
            // Yaw -90 faces +x, along the row at z=13.
            ServerPlayer p = shooter(h, 2.5, 13.5, -90, 0); // facing along the row at z=13

            // p is the shooter, so the Lily's path follows where p is looking.
            ConstellationDart.Group g = build(h, LILY, small(LILY, 4, 1000), p);
            h.runAfterDelay(10L, () -> {
                int lilies = 0;
                // Counts star-lily blocks at local y=1, z=13, for x from 3 to 14; at least 8 of
                // those 12 positions must hold one.
                for (int x = 3; x <= 14; x++) {
                    if (h.getBlockState(new BlockPos(x, 1, 13)).is(ConstellationDart.STAR_LILY.get())) {
                        lilies++;
                    }
                }
                h.assertTrue(lilies >= 8, "the Lily: a glowing lily-pad path where the shooter looks: " + lilies);
                // and it was laid through the ledger
                h.assertTrue(ledgerEntries(h, "fwip:constellation_dart") >= lilies, "laid through the ledger");
                // The summon does not end the stars: all three must still be in phase 1.
                h.assertTrue(count(g, 1) == 3, "its stars shine on until their meteors fall");
                stars().dismantle(g);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/constellation_dart_bow", h -> {
            night(h);
            // An unarmoured husk in the shooter's line of sight.
            Husk husk = DartTestKit.mob(h, EntityTypes.HUSK, 12, 8, false);
            // The husk is moved onto the floor at local (12.5, 1, 8.5), 9 blocks along +x from the
            // shooter.
            place(h, husk, 12.5, 1, 8.5);
            // With zero armor, the 10 damage is not reduced by armor.
            husk.getAttribute(Attributes.ARMOR).setBaseValue(0);
            // Yaw -90 faces +x toward the husk, and pitch 5 tilts the view slightly down.
            ServerPlayer p = shooter(h, 3.5, 8.5, -90, 5);
            float hp = husk.getHealth();

            // Calls summon directly with the shooter's position, skipping the build.
            stars().summon(h.getLevel(), p, ConstellationShapes.Summon.BOW, p.position());
            h.assertTrue(all(h, com.milelor.fwip.dart.behavior.absurd.terrain.StarArrow.class).size() == 1,
                    "a giant arrow appears in the sky");
            h.runAfterDelay(40L, () -> {
                // After 40 ticks the husk must have lost exactly 10 health, within 0.01.
                DartTestKit.assertNear(h, hp - husk.getHealth(), 10.0, 0.01,
                        "it fell on the crosshair target: 10 damage");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/constellation_dart_hound", h -> {
            night(h);
            ServerPlayer p = shooter(h, 5.5, 8.5, 0, 0);
            // Summons the hound directly at the shooter's position, without building a
            // constellation.
            stars().summon(h.getLevel(), p, ConstellationShapes.Summon.HOUND, p.position());
            var hounds = all(h, com.milelor.fwip.dart.behavior.absurd.terrain.StarHound.class);
            h.assertTrue(hounds.size() == 1, "a starry wolf");
            h.assertTrue(hounds.get(0).isTame() && hounds.get(0).isOwnedBy(p), "tame, the shooter's companion");
            // fade() is called by hand; per the message it is what happens at dawn, and it removes
            // the hound at once.
            hounds.get(0).fade(h.getLevel()); // fade it by hand instead of waiting for dawn
            h.assertTrue(hounds.get(0).isRemoved(), "at dawn it fades");
            DartTestKit.leave(h, p);
            h.succeed();
        });
        FwipGameTests.test("dart/constellation_dart_frog", h -> {
            night(h);
            ServerPlayer p = shooter(h, 5.5, 8.5, 0, 0);
            stars().summon(h.getLevel(), p, ConstellationShapes.Summon.FROG, p.position());
            var frogs = all(h, com.milelor.fwip.dart.behavior.absurd.terrain.StarFrog.class);
            h.assertTrue(frogs.size() == 1, "a Star Frog");
            StarFrog f = frogs.get(0);
            // The frog's ownerId must be p's UUID.
            h.assertTrue(p.getUUID().equals(f.ownerId()), "the shooter's mount");
            h.assertTrue(f.canJump(), "a rideable jumper");
            // a full leap carries it about 30 blocks on flat ground
            double g = f.getGravity();
            // The leap speeds depend on the frog's own gravity, and Leap.distance is fed the same
            // gravity.
            double[] v = stars().frogLeapSpeeds(g);
            // A full leap must cover about 30 blocks, within 0.3.
            DartTestKit.assertNear(h, Leap.distance(v[0], v[1], g), 30.0, 0.3,
                    "a full leap carries it 30 blocks");
            // causeFallDamage must return false even for a 20-block fall.
            h.assertFalse(f.causeFallDamage(20, 1, h.getLevel().damageSources().fall()), "no fall damage");
            f.fade(h.getLevel());
            h.assertTrue(f.isRemoved(), "at dawn it fades");
            DartTestKit.leave(h, p);
            h.succeed();
        });
        // A summoned Star Frog is whole and unhurt, standing on the floor.
        FwipGameTests.test("dart/constellation_dart_frog_stands", h -> {
            night(h);
            ServerPlayer p = shooter(h, 5.5, 8.5, 0, 0);
            stars().summon(h.getLevel(), p, ConstellationShapes.Summon.FROG, p.position());
            StarFrog f = all(h, com.milelor.fwip.dart.behavior.absurd.terrain.StarFrog.class).get(0);
            // Waits 20 ticks for the frog to settle.
            h.runAfterDelay(20L, () -> {
                // The frog must be alive, not dying (deathTime 0), not recently hurt (hurtTime 0),
                // and at full health.
                h.assertTrue(f.isAlive() && f.deathTime == 0 && f.hurtTime == 0
                                && f.getHealth() == f.getMaxHealth(),
                        "the Star Frog is summoned whole and unhurt: health "
                                + f.getHealth() + "/" + f.getMaxHealth());
                // It must be on the ground, with its feet within 0.05 of local y=1.
                h.assertTrue(f.onGround() && Math.abs(f.getY()
                                - h.absoluteVec(new Vec3(0, 1, 0)).y) < 0.05,
                        "standing on the floor: y " + f.getY());
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // Summoned from a shooter sunk slightly into the floor, the frog and the hound still stand
        // on the floor, not in it.
        FwipGameTests.test("dart/constellation_dart_summon_clear_of_blocks", h -> {
            night(h);
            ServerPlayer p = shooter(h, 5.5, 8.5, 0, 0);
            // Sinks the shooter 0.02 blocks into the floor, so the summon position starts inside a
            // block.
            p.snapTo(p.getX(), p.getY() - 0.02, p.getZ(), p.getYRot(), p.getXRot());
            stars().summon(h.getLevel(), p, ConstellationShapes.Summon.FROG, p.position());
            stars().summon(h.getLevel(), p, ConstellationShapes.Summon.HOUND, p.position());
            var f = all(h, com.milelor.fwip.dart.behavior.absurd.terrain.StarFrog.class).get(0);
            var w = all(h, com.milelor.fwip.dart.behavior.absurd.terrain.StarHound.class).get(0);
            // The world y of the top of the floor.
            double floor = h.absoluteVec(new Vec3(0, 1, 0)).y;
            h.runAfterDelay(20L, () -> {
                h.assertTrue(Math.abs(f.getY() - floor) < 0.05,
                        "the frog stands on the floor, not in it: y " + f.getY()
                                + " floor " + floor);
                h.assertTrue(Math.abs(w.getY() - floor) < 0.05,
                        "the hound stands on the floor, not in it: y " + w.getY()
                                + " floor " + floor);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/constellation_dart_crown", h -> {
            night(h);
            // A village bell near the shooter.
            h.setBlock(12, 1, 12, Blocks.BELL);
            // The shooter stands at local (5.5, 5.5), about 9.9 blocks from the bell.
            ServerPlayer p = shooter(h, 5.5, 5.5, 0, 0);
            // The summon runs two ticks after the test starts.
            h.runAfterDelay(2L, () -> {
                stars().summon(h.getLevel(), p, ConstellationShapes.Summon.CROWN, p.position());
                // p must have Hero of the Village.
                h.assertTrue(p.hasEffect(MobEffects.HERO_OF_THE_VILLAGE), "Hero of the Village until dawn");
                var fw = all(h, FireworkRocketEntity.class);
                // There must be at least three firework rockets in the bounds.
                h.assertTrue(fw.size() >= 3, "fireworks over the village bell: " + fw.size());
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
    }

    // ---------------------------------------------------------------- the shape darts

    private static void shapeBarbed(GameTestHelper h, DartType t) {
        night(h);
        // A barbed shape dart still makes a star and stays stuck.
        Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
        // A barbed hit with no shooter, the same check as the plain barbed test but using a shape
        // dart.
        DartTestKit.hit(h, t, pig, (Entity) null, true);
        h.assertTrue(stars().starOf(pig) != null, "a star");
        stars().dismantle(groupOf(h, pig));
        h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "barbed dart stuck");
        h.succeed();
    }

    private static void shapeDay(GameTestHelper h, DartType t) {
        night(h);
        // By day nothing is built; the dart stays stuck in the target.
        Pig pig = free(h, EntityTypes.PIG, 8.5, 1, 8.5);
        // Daytime lasts only for the hit, and finally restores night.
        ConstellationDart.testNight = Boolean.FALSE;
        try {
            DartTestKit.hit(h, t, pig);
        } finally {
            ConstellationDart.testNight = Boolean.TRUE;
        }
        // No star may be made by day.
        h.assertTrue(stars().starOf(pig) == null, "night only, like every constellation dart");
        DartTestKit.assertStuck(h, pig, 1);
        h.succeed();
    }

    /**
     * Night is set first, so only the boss rule can stop the star.
     */
    private static void shapeBoss(GameTestHelper h, DartType t) {
        night(h);
        bossImmune(h, t);
    }

    /**
     * Night is set first, so only the player rule can stop the effect.
     */
    private static void shapePlayer(GameTestHelper h, DartType t) {
        night(h);
        playerImmune(h, t);
    }

    /**
     * One shape dart per loaded shape. Each gets six tests: the build test, barbed, day, boss,
     * player and on-block.
     */
    private static final DartType[] SHAPE_DARTS = {
            DartTypes.BOW_CONSTELLATION, DartTypes.HOUND_CONSTELLATION,
            DartTypes.FROG_CONSTELLATION, DartTypes.CROWN_CONSTELLATION,
            DartTypes.LILY_CONSTELLATION, DartTypes.SWORD_CONSTELLATION
    };

    private static void shapeDarts() {
        FwipGameTests.test("dart/constellation_shape_darts_catalogue", h -> {
            for (var t : SHAPE_DARTS) {
                // Each shape dart must be absurd, a Control dart, and Pull: None.
                h.assertTrue(t.isAbsurd() && t.isControl() && t.pullRule() == PullRule.NONE,
                        t.path() + ": an absurd Control dart, Pull: None (6.1)");
                h.assertTrue(DartBehaviors.get(t)
                                instanceof com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart,
                        t.path() + " builds a shape");
                // The cast follows the instanceof assertion above, which fails the test first if
                // the behaviour is of another type.
                Identifier shape = ((com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart)
                        DartBehaviors.get(t)).shape();
                // The naming rule is path = shape path + "_constellation_dart". For example, shape
                // fwip:bow requires the path bow_constellation_dart.
                h.assertTrue(com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapes.get(shape) != null
                                && t.path().equals(shape.getPath() + "_constellation_dart"),
                        t.path() + " builds " + shape);
            }
            h.succeed();
        });
        // Each test is named after the dart's path and calls one of the shared helpers with that
        // dart.
        FwipGameTests.test("dart/bow_constellation_dart", h -> buildsOnlyItsShape(h, DartTypes.BOW_CONSTELLATION));
        FwipGameTests.test("dart/bow_constellation_dart_barbed", h -> shapeBarbed(h, DartTypes.BOW_CONSTELLATION));
        FwipGameTests.test("dart/bow_constellation_dart_day", h -> shapeDay(h, DartTypes.BOW_CONSTELLATION));
        FwipGameTests.test("dart/bow_constellation_dart_boss_immune", h -> shapeBoss(h, DartTypes.BOW_CONSTELLATION));
        FwipGameTests.test("dart/bow_constellation_dart_player", h -> shapePlayer(h, DartTypes.BOW_CONSTELLATION));
        FwipGameTests.test("dart/bow_constellation_dart_on_block", h -> sticksOnBlock(h, DartTypes.BOW_CONSTELLATION));
        FwipGameTests.test("dart/hound_constellation_dart", h -> buildsOnlyItsShape(h, DartTypes.HOUND_CONSTELLATION));
        FwipGameTests.test("dart/hound_constellation_dart_barbed", h -> shapeBarbed(h, DartTypes.HOUND_CONSTELLATION));
        FwipGameTests.test("dart/hound_constellation_dart_day", h -> shapeDay(h, DartTypes.HOUND_CONSTELLATION));
        FwipGameTests.test("dart/hound_constellation_dart_boss_immune",
                h -> shapeBoss(h, DartTypes.HOUND_CONSTELLATION));
        FwipGameTests.test("dart/hound_constellation_dart_player",
                h -> shapePlayer(h, DartTypes.HOUND_CONSTELLATION));
        FwipGameTests.test("dart/hound_constellation_dart_on_block",
                h -> sticksOnBlock(h, DartTypes.HOUND_CONSTELLATION));
        FwipGameTests.test("dart/frog_constellation_dart", h -> buildsOnlyItsShape(h, DartTypes.FROG_CONSTELLATION));
        FwipGameTests.test("dart/frog_constellation_dart_barbed", h -> shapeBarbed(h, DartTypes.FROG_CONSTELLATION));
        FwipGameTests.test("dart/frog_constellation_dart_day", h -> shapeDay(h, DartTypes.FROG_CONSTELLATION));
        FwipGameTests.test("dart/frog_constellation_dart_boss_immune",
                h -> shapeBoss(h, DartTypes.FROG_CONSTELLATION));
        FwipGameTests.test("dart/frog_constellation_dart_player", h -> shapePlayer(h, DartTypes.FROG_CONSTELLATION));
        FwipGameTests.test("dart/frog_constellation_dart_on_block", h -> sticksOnBlock(h, DartTypes.FROG_CONSTELLATION));
        FwipGameTests.test("dart/crown_constellation_dart", h -> buildsOnlyItsShape(h, DartTypes.CROWN_CONSTELLATION));
        FwipGameTests.test("dart/crown_constellation_dart_barbed", h -> shapeBarbed(h, DartTypes.CROWN_CONSTELLATION));
        FwipGameTests.test("dart/crown_constellation_dart_day", h -> shapeDay(h, DartTypes.CROWN_CONSTELLATION));
        FwipGameTests.test("dart/crown_constellation_dart_boss_immune",
                h -> shapeBoss(h, DartTypes.CROWN_CONSTELLATION));
        FwipGameTests.test("dart/crown_constellation_dart_player",
                h -> shapePlayer(h, DartTypes.CROWN_CONSTELLATION));
        FwipGameTests.test("dart/crown_constellation_dart_on_block",
                h -> sticksOnBlock(h, DartTypes.CROWN_CONSTELLATION));
        FwipGameTests.test("dart/lily_constellation_dart", h -> buildsOnlyItsShape(h, DartTypes.LILY_CONSTELLATION));
        FwipGameTests.test("dart/lily_constellation_dart_barbed", h -> shapeBarbed(h, DartTypes.LILY_CONSTELLATION));
        FwipGameTests.test("dart/lily_constellation_dart_day", h -> shapeDay(h, DartTypes.LILY_CONSTELLATION));
        FwipGameTests.test("dart/lily_constellation_dart_boss_immune",
                h -> shapeBoss(h, DartTypes.LILY_CONSTELLATION));
        FwipGameTests.test("dart/lily_constellation_dart_player", h -> shapePlayer(h, DartTypes.LILY_CONSTELLATION));
        FwipGameTests.test("dart/lily_constellation_dart_on_block",
                h -> sticksOnBlock(h, DartTypes.LILY_CONSTELLATION));
        FwipGameTests.test("dart/sword_constellation_dart", h -> buildsOnlyItsShape(h, DartTypes.SWORD_CONSTELLATION));
        FwipGameTests.test("dart/sword_constellation_dart_barbed", h -> shapeBarbed(h, DartTypes.SWORD_CONSTELLATION));
        FwipGameTests.test("dart/sword_constellation_dart_day", h -> shapeDay(h, DartTypes.SWORD_CONSTELLATION));
        FwipGameTests.test("dart/sword_constellation_dart_boss_immune",
                h -> shapeBoss(h, DartTypes.SWORD_CONSTELLATION));
        FwipGameTests.test("dart/sword_constellation_dart_player",
                h -> shapePlayer(h, DartTypes.SWORD_CONSTELLATION));
        FwipGameTests.test("dart/sword_constellation_dart_on_block",
                h -> sticksOnBlock(h, DartTypes.SWORD_CONSTELLATION));
    }

    /** Runs the shape-dart build test with the constellation span set to 6, restoring it after. */
    private static void buildsOnlyItsShape(GameTestHelper h, DartType t) {
        // Looks the setting up by key and casts it to the double config type; if the lookup
        // returns null, the assertion below fails.
        var span = (com.milelor.fwip.config.ConfigValue.Dbl)
                com.milelor.fwip.config.FwipConfig.find("darts.constellation_dart.constellationSpan");
        h.assertTrue(span != null, "no constellationSpan setting");
        // The current value is saved and restored in finally, so later tests see the original span
        // even if this one fails.
        double was = span.d();
        span.setTyped(6.0);
        try {
            buildsOnlyItsSmallShape(h, t);
        } finally {
            span.setTyped(was);
        }
    }

    /** A shape dart opens its own shape and its next hit adds to it; another shape dart leaves it
     *  unfinished and opens its own, and a plain constellation dart adds to that open one. */
    private static void buildsOnlyItsSmallShape(GameTestHelper h, DartType t) {
        night(h);
        // The shooter faces +z and looks steeply up.
        ServerPlayer p = shooter(h, 8.5, 0.5, 0, -60);
        // The shape this dart is bound to.
        Identifier shape = ((com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationShapeDart) DartBehaviors.get(t))
                .shape();

        // Four pigs: three in a row at z 8.5 and one at (8.5, 12.5).
        Pig a = free(h, EntityTypes.PIG, 4.5, 1, 8.5), b = free(h, EntityTypes.PIG, 8.5, 1, 8.5),
                c = free(h, EntityTypes.PIG, 12.5, 1, 8.5), d = free(h, EntityTypes.PIG, 8.5, 1, 12.5);
        // A real hit with shooter p, so the group opened belongs to p.
        DartTestKit.hit(h, t, a, p, false); // its own shape dart: opens its shape
        var s1 = stars().starOf(a);
        // The first star must carry the dart's own shape and be point 0.
        h.assertTrue(s1 != null && s1.shapeId().equals(shape.toString()) && s1.point() == 0,
                t.path() + " starts its own shape: " + (s1 == null ? "-" : s1.shapeId()));
        DartTestKit.assertEffect(h, a, starbound(), true);
        var g = watch(h, stars().group(h.getLevel(), s1.groupId()));

        // A second hit with the same dart joins the group as point 1.
        DartTestKit.hit(h, t, b, p, false); // its next hit joins the open one
        var s2 = stars().starOf(b);
        h.assertTrue(s2 != null && s2.groupId().equals(s1.groupId()) && s2.point() == 1,
                "its next hit adds the next star of " + shape);

        // Another shape dart starts its own shape; this one keeps its two stars, closed and unfinished.
        DartType otherDart = t == DartTypes.LILY_CONSTELLATION ? DartTypes.FROG_CONSTELLATION
                : DartTypes.LILY_CONSTELLATION;
        // The other dart is the Frog dart when t is the Lily dart and the Lily dart otherwise, so
        // it is never t itself.
        DartTestKit.hit(h, otherDart, c, p, false);
        var s3 = stars().starOf(c);
        h.assertTrue(s3 != null && !s3.groupId().equals(s1.groupId()) && s3.point() == 0,
                "another shape dart starts its own shape");
        var other = watch(h, stars().group(h.getLevel(), s3.groupId()));
        // The first group must keep exactly its two stars, abandoned and closed.
        h.assertTrue(g.abandoned() && !g.open() && g.stars.size() == 2,
                "and leaves this one unfinished");

        // A plain constellation dart adds to the open one.
        DartTestKit.hit(h, DartTypes.CONSTELLATION, d, p, false);
        var s4 = stars().starOf(d);
        // The plain dart has no shape of its own, so it must join the open group as point 1.
        h.assertTrue(s4 != null && s4.groupId().equals(s3.groupId()) && s4.point() == 1,
                "the plain dart adds to the open one");

        stars().dismantle(g);
        stars().dismantle(other);
        DartTestKit.leave(h, p);
        h.succeed();
    }

    // ---------------------------------------------------------------- the Star Sword

    private static void swordTests() {
        FwipGameTests.test("dart/sword_constellation_dart_sequence", h -> {
            night(h);
            meteorGround(h);
            // The shooter stands on the grass at local (2.5, 5, 2.5) with eyes aimed at the plot
            // centre (8.5, 5, 8.5).
            ServerPlayer p = shooterLookingAt(h, 2.5, 5, 2.5, new Vec3(8.5, 5, 8.5)); // facing the plot
            // Built at y=5 so the pigs stand on the grass; p owns the constellation and casts the
            // sword.
            ConstellationDart.Group g = build(h, SWORD, small(SWORD, 4.0, 1000), p, 5.0);
            // Indexed by sword phase, 0 to 8; a phase above 8 would throw out of bounds inside the
            // tick callback.
            int[] seen = new int[9];
            long[] phases = new long[9];
            // -1 marks a phase that has not been seen yet.
            java.util.Arrays.fill(phases, -1L);
            // the first tick each phase of the sword is seen
            h.onEachTick(() -> {
                // Returns null before the sword exists and after it is gone, and those ticks are
                // skipped.
                var sword = com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.of(h.getLevel(), g.id);
                if (sword == null) {
                    return;
                }
                // Only the first tick of each phase is kept, while seen counts every tick spent in
                // it.
                if (phases[sword.phase()] < 0) {
                    phases[sword.phase()] = h.getTick();
                }
                seen[sword.phase()]++;
            });

            // the rune begins over the completed constellation
            h.runAfterDelay(9L, () -> {
                // At tick 9 the constellation must be complete and its sword started.
                h.assertTrue(g.complete(), "the Sword constellation is complete");
                var sword = com.milelor.fwip.dart.behavior.absurd.terrain.StarSword.of(h.getLevel(), g.id);
                h.assertTrue(sword != null, "its summon: the rune begins over it");
                // The rune must hang more than 3.9 blocks above the first star, close to the
                // plan's runeHeight of 4.
                h.assertTrue(sword.getY() > g.sorted().get(0).getY() + 3.9,
                        "the rune hangs over the stars");
                // The meteors wait for the sword.
                for (ConstellationStar st : g.stars) {
                    // While the sword runs, no star may have a meteor scheduled.
                    h.assertTrue(st.fallAt() == Long.MAX_VALUE, "the meteors wait for the sword");
                }
            });
            // the hand rises once the rune is formed
            int raised = 9 + untilRaised();
            // Tick 19, that is 9 plus the 10 ticks of untilRaised.
            h.runAfterDelay(raised, () -> {
                var hand = com.milelor.fwip.dart.behavior.absurd.terrain.SwordHand.of(p);
                h.assertTrue(hand != null, "once the rune is formed the caster's hand rises");
                // ofShooter finds the sword by its caster, and phase 2 is the forming phase.
                h.assertTrue(StarSword.ofShooter(p).phase() == 2,
                        "and the sword of light forms");
            });

            // formed, it waits for the swing
            h.runAfterDelay(raised + swordPlan().chargeTicks() + 2, () -> {
                // Tick 27: the 6 charge ticks plus 2 more after the hand rises.
                var sword = StarSword.ofShooter(p);
                h.assertTrue(sword != null && sword.phase() == 3, "formed, it waits for the swing");
                // The visual is an int whose top four bits, read with >>> 28, must equal 3.
                h.assertTrue(DartDataManager.visual(p, "fwip:star_sword_hand") >>> 28 == 3,
                        "the raised hand trembles with its power (the visual)");
                // target is an offset from the sword's position, so adding them gives the aimed
                // point, which must be within 1 block of the plot centre.
                Vec3 aim = sword.position().add(sword.target().x(), sword.target().y(), sword.target().z());
                DartTestKit.assertNear(h, aim.distanceTo(h.absoluteVec(new Vec3(8.5, 5, 8.5))), 0, 1,
                        "the blade points where the caster aims");
                // the swing arrives as the client's payload
                FwipPayloads.receiveServerbound(new StarSwordSwingPayload(sword.getId()), p);
                // The next line expects phase 4 straight away, so the payload must take effect
                // during the receive call.
                h.assertTrue(sword.phase() == 4, "a left-click: the tremble and the swing");
            });

            h.succeedWhen(() -> {
                // Phase 7 must have been seen, and the sword must no longer exist.
                h.assertTrue(phases[7] >= 0 && StarSword.of(h.getLevel(), g.id) == null,
                        "it fired, struck, dissipated and is gone");
                // The first ticks of phases 4, 5 and 6 must come in that order.
                h.assertTrue(phases[5] > phases[4] && phases[6] > phases[5],
                        "in order: " + java.util.Arrays.toString(phases));
                // The caster's hand must be lowered again.
                h.assertTrue(com.milelor.fwip.dart.behavior.absurd.terrain.SwordHand.of(p) == null,
                        "the hand is down");
                // now the constellation's meteor timer runs
                for (ConstellationStar st : g.stars) {
                    // Once the sword is gone the normal meteor timer resumes, so fallAt is no
                    // longer Long.MAX_VALUE.
                    h.assertTrue(st.fallAt() != Long.MAX_VALUE, "then its constellation's meteor timer runs");
                }
                stars().dismantle(g);
                DartTestKit.leave(h, p);
            });
        });
        // Aimed at the sky, the blade points at the ground skyAim blocks ahead instead.
        FwipGameTests.test("dart/sword_constellation_dart_sky_aim", h -> {
            night(h);
            meteorGround(h);
            // Looks from local (2.5, 5, 2.5) toward a point 35 blocks higher and 10 blocks along
            // +z.
            ServerPlayer p = shooterLookingAt(h, 2.5, 5, 2.5, new Vec3(2.5, 40, 12.5)); // looking up into the sky
            ConstellationDart.Group g = build(h, SWORD, small(SWORD, 4.0, 1000), p, 5.0);
            // Tick 27, by which the sword should be formed.
            h.runAfterDelay(untilReady(), () -> {
                var sword = StarSword.ofShooter(p);
                h.assertTrue(sword != null && sword.phase() == 3, "formed");
                Vec3 aim = sword.position().add(sword.target().x(), sword.target().y(), sword.target().z());
                // skyAim is 4, so the expected aim is the ground at local (2.5, 5, 6.5), straight
                // ahead along +z.
                Vec3 want = h.absoluteVec(new Vec3(2.5, 5, 2.5 + swordPlan().skyAim()));
                // The aimed point must be within 0.6 blocks of that spot.
                DartTestKit.assertNear(h, aim.distanceTo(want), 0, 0.6,
                        "the blade points at the ground " + swordPlan().skyAim() + " blocks ahead");
                // A negative target y means the blade points down.
                h.assertTrue(sword.target().y() < 0f, "down, never into the sky");
                // cancel() ends the sword without a swing, so no strike runs.
                sword.cancel(h.getLevel());
                stars().dismantle(g);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // With the hand switch off, the held item stays and no hand is raised, yet a click still swings.
        FwipGameTests.test("dart/sword_constellation_dart_switch_hand", h -> {
            night(h);
            meteorGround(h);
            ServerPlayer p = shooterLookingAt(h, 2.5, 5, 2.5, new Vec3(8.5, 5, 8.5));
            // A diamond sword goes in the selected slot, to check that it stays there.
            p.getInventory().setItem(p.getInventory().getSelectedSlot(), new ItemStack(Items.DIAMOND_SWORD));
            // The hand switch is off; stash, shock and slit stay on.
            ConstellationDart.Group g = build(h, SWORD, smallSword(swordPlan(false, true, true, true)), p, 5.0);
            h.runAfterDelay(untilReady(), () -> {
                StarSword s = StarSword.ofShooter(p);
                h.assertTrue(s != null && s.phase() == 3, "formed");
                // With the switch off, no SwordHand state may exist for p.
                h.assertTrue(SwordHand.of(p) == null, "no hand raised");
                h.assertTrue(p.getMainHandItem().is(Items.DIAMOND_SWORD), "the item stays in the hand");
                // swing() must return true and move the sword to phase 4 even though no hand is
                // raised.
                h.assertTrue(s.swing(h.getLevel(), p) && s.phase() == 4, "a left-click still swings it");
                s.cancel(h.getLevel());
                stars().dismantle(g);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // With the slit (and shock) switched off, the strike still kills but changes no block.
        FwipGameTests.test("dart/sword_constellation_dart_switch_slit", h -> {
            night(h);
            meteorGround(h);
            ServerPlayer p = shooterLookingAt(h, 2.5, 5, 2.5, new Vec3(8.5, 5, 8.5));
            // A zombie stands on the surface at the aim point.
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            // Hand and stash are on; shock and slit are off.
            ConstellationDart.Group g = build(h, SWORD, smallSword(swordPlan(true, true, false, false)), p, 5.0);
            // The snapshot is taken after the build, so only changes made by the strike are
            // counted.
            Map<BlockPos, BlockState> before = snapshot(h);
            // A one-element array lets the lambda store the sword's UUID for the later poll.
            UUID[] id = new UUID[1];
            h.runAfterDelay(untilReady(), () -> {
                StarSword s = StarSword.ofShooter(p);
                h.assertTrue(s != null, "a sword");
                id[0] = s.getUUID();
                s.swing(h.getLevel(), p);
            });
            h.succeedWhen(() -> {
                // Stays null until the swing callback has run; strikeOf then returns the strike
                // recorded under that UUID.
                StarSword.Strike st = id[0] == null ? null : StarSword.strikeOf(id[0]);
                h.assertTrue(st != null, "it struck");
                h.assertTrue(!z.isAlive(), "it still kills what it strikes");
                // The carved count must be zero.
                h.assertTrue(st.carved() == 0, "no slit: " + st.carved());
                List<String> d = diff(h, before);
                h.assertTrue(d.isEmpty(), "not a block changed: " + d);
                stars().dismantle(g);
                DartTestKit.leave(h, p);
            });
        });
        // The strike kills what it hits (a boss and another player too, never its caster) and leaves a slit.
        FwipGameTests.test("dart/sword_constellation_dart_strike", h -> {
            night(h);
            meteorGround(h);
            ServerPlayer p = shooterLookingAt(h, 2.5, 5, 2.5, new Vec3(8.5, 5, 8.5));
            Zombie z = free(h, EntityTypes.ZOMBIE, 8.5, 5, 8.5);
            // A Warden placed on the surface at local (9.5, 5, 9.0), about 1.1 blocks from the aim
            // point.
            Warden warden = DartTestKit.mob(h, EntityTypes.WARDEN, 9, 9, false);
            place(h, warden, 9.5, 5, 9.0);
            // A second real player at (7.5, 9.5), about 1.4 blocks from the aim point, lifted onto
            // the grass below.
            ServerPlayer victim = DartTestKit.realPlayer(h, 7.5, 9.5);
            victim.snapTo(victim.getX(), h.absoluteVec(new Vec3(0, 5, 0)).y, victim.getZ(), 0, 0);
            // A pig at (13.5, 13.5), about 7.1 blocks from the aim point, well beyond the
            // 2.5-block kill radius.
            Pig farPig = free(h, EntityTypes.PIG, 13.5, 5, 13.5);
            ConstellationDart.Group g = build(h, SWORD, small(SWORD, 4.0, 1000), p, 5.0);
            // The snapshot is taken after the build, before the strike.
            Map<BlockPos, BlockState> before = snapshot(h);
            UUID[] id = new UUID[1];
            // 27 ticks, by which the sword is formed and ready to swing.
            int ready = untilReady();
            h.runAfterDelay(ready, () -> {
                StarSword s = StarSword.ofShooter(p);
                h.assertTrue(s != null && s.phase() == 3, "ready to swing");
                id[0] = s.getUUID();
                h.assertTrue(s.swing(h.getLevel(), p), "swung");
            });
            h.succeedWhen(() -> {
                StarSword.Strike st = id[0] == null ? null : StarSword.strikeOf(id[0]);
                h.assertTrue(st != null, "it struck");
                h.assertTrue(!z.isAlive() && !warden.isAlive(), "it kills whatever it hits: the zombie and the boss");
                // The victim must be dead or in the dying state.
                h.assertTrue(!victim.isAlive() || victim.isDeadOrDying(), "and a player");
                // The caster must keep full health.
                h.assertTrue(p.isAlive() && p.getHealth() == p.getMaxHealth(), "never its caster");
                h.assertTrue(farPig.isAlive(), "nothing it missed");
                h.assertTrue(st.impact() != null, "it embedded in the earth");
                Vec3 at = st.impact();
                // The impact must be within 1.5 blocks of the aim point.
                DartTestKit.assertNear(h, at.distanceTo(h.absoluteVec(new Vec3(8.5, 5, 8.5))), 0, 1.5,
                        "where the caster aimed");
                h.assertTrue(st.carved() > 0, "the slit it leaves: " + st.carved());
                // The block just under the impact must be air.
                BlockPos under = BlockPos.containing(at.x, at.y - 0.5, at.z);
                h.assertTrue(h.getLevel().getBlockState(under).isAir(), "the earth where its blade was is cut away");
                int changed = diff(h, before).size();
                // The diff counts every carved block plus any other change, and must stay under
                // 60.
                h.assertTrue(changed >= st.carved() && changed < 60, "a slit, not a crater: " + changed + " blocks");
                stars().dismantle(g);
                DartTestKit.leave(h, p);
                DartTestKit.leave(h, victim);
            });
        });
        // An adventure-mode caster's sword cuts no block.
        FwipGameTests.test("dart/sword_constellation_dart_slit_protection", h -> {
            night(h);
            meteorGround(h);
            ServerPlayer p = shooterLookingAt(h, 2.5, 5, 2.5, new Vec3(8.5, 5, 8.5));
            // The caster is put in adventure mode.
            p.setGameMode(GameType.ADVENTURE);
            ConstellationDart.Group g = build(h, SWORD, small(SWORD, 4.0, 1000), p, 5.0);
            Map<BlockPos, BlockState> before = snapshot(h);
            UUID[] id = new UUID[1];
            int ready = untilReady();
            h.runAfterDelay(ready, () -> {
                StarSword s = StarSword.ofShooter(p);
                h.assertTrue(s != null, "a sword");
                id[0] = s.getUUID();
                s.swing(h.getLevel(), p);
            });
            h.succeedWhen(() -> {
                StarSword.Strike st = id[0] == null ? null : StarSword.strikeOf(id[0]);
                h.assertTrue(st != null && st.impact() != null, "it struck the earth");
                // The carved count must be zero even though the strike hit the earth.
                h.assertTrue(st.carved() == 0, "an adventure-mode caster's sword cuts no block (F2.5): " + st.carved());
                List<String> d = diff(h, before);
                h.assertTrue(d.isEmpty(), "not a block changed: " + d);
                stars().dismantle(g);
                DartTestKit.leave(h, p);
            });
        });
        // With mobGriefing off, carving the slit changes no block.
        FwipGameTests.test("dart/sword_constellation_dart_slit_griefing", h -> {
            night(h);
            meteorGround(h);
            ServerLevel level = h.getLevel();
            ServerPlayer p = shooterLookingAt(h, 2.5, 5, 2.5, new Vec3(8.5, 5, 8.5));
            ConstellationDart.Group g = build(h, SWORD, small(SWORD, 4.0, 1000), p, 5.0);
            // A holder array lets the tick callback see the sword once the delayed swing stores
            // it.
            StarSword[] sword = new StarSword[1];
            h.runAfterDelay(untilReady(), () -> {
                sword[0] = StarSword.ofShooter(p);
                h.assertTrue(sword[0] != null, "a sword");
                sword[0].swing(level, p);
            });
            // done makes the carve run only on the first tick that phase 6 is seen.
            boolean[] done = {false};
            // once embedded, carve the slit by hand with mobGriefing off
            h.onEachTick(() -> {
                StarSword s = sword[0];
                // Phase 6 is the phase this test treats as embedded in the ground.
                if (!done[0] && s != null && s.phase() == 6) {
                    done[0] = true;
                    Map<BlockPos, BlockState> before = snapshot(h);
                    // The rule is saved here and restored in finally, even if the carve throws.
                    boolean was = level.getGameRules().get(GameRules.MOB_GRIEFING);
                    level.getGameRules().set(GameRules.MOB_GRIEFING, false, level.getServer());
                    int carved;
                    try {
                        // carveNow cuts the slit immediately and returns how many blocks it
                        // changed.
                        carved = s.carveNow(level);
                    } finally {
                        level.getGameRules().set(GameRules.MOB_GRIEFING, was, level.getServer());
                    }
                    h.assertTrue(carved == 0 && diff(h, before).isEmpty(), "mobGriefing off: no slit: " + carved);
                    // The sword is discarded straight after the check, and then the group is
                    // dismantled.
                    s.discard();
                    stars().dismantle(g);
                    DartTestKit.leave(h, p);
                    h.succeed();
                }
            });
        });
        // Left unswung, the sword fades, the hand comes down and the held item is back.
        FwipGameTests.test("dart/sword_constellation_dart_unswung", h -> {
            night(h);
            // Yaw -45 with pitch 30 faces between +x and +z, looking down.
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            // Five torches; a copy goes in the hand so the original can be compared later.
            ItemStack held = new ItemStack(Items.TORCH, 5);
            p.getInventory().setItem(p.getInventory().getSelectedSlot(), held.copy());
            StarSword s = swordFor(h, p);
            ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
            // Tick 18, that is untilRaised 10 + charge 6 + 2. There is no build lead-in because
            // swordFor starts the sword directly.
            h.runAfterDelay(untilRaised() + swordPlan().chargeTicks() + 2,
                    () -> h.assertTrue(s.phase() == 3, "waiting for the swing"));
            // Tick 76, adding the 60 hold ticks and 4 more; by then the sword is fading (phase 8)
            // or gone.
            h.runAfterDelay(untilRaised() + swordPlan().chargeTicks() + swordPlan().holdTicks() + 4, () -> {
                h.assertTrue(s.phase() == 8 || s.isRemoved(), "unswung, it fades away");
                h.assertTrue(SwordHand.of(p) == null, "the hand comes down");
                // matches compares the item, count and components, so exactly 5 torches are
                // required.
                h.assertTrue(ItemStack.matches(p.getMainHandItem(), held),
                        "the torches back in hand: " + p.getMainHandItem());
            });
            // Tick 88, adding the 4 fade ticks and 8 more.
            h.runAfterDelay(untilRaised() + swordPlan().chargeTicks() + swordPlan().holdTicks()
                    + swordPlan().fadeTicks() + 8, () -> {
                h.assertTrue(s.isRemoved() && StarSword.of(h.getLevel(), g.id) == null, "gone");
                stars().dismantle(g);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // A click while the sword forms is kept; the swing follows as soon as it is formed.
        FwipGameTests.test("dart/sword_constellation_dart_swing_early", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            StarSword s = swordFor(h, p);
            // Tick 12, before the charge ends at tick 16.
            h.runAfterDelay(untilRaised() + 2, () -> {
                h.assertTrue(s.phase() == 2, "still forming");
                // The click must be accepted while the sword is still forming.
                h.assertTrue(s.swing(h.getLevel(), p), "a click while it forms is taken");
                h.assertTrue(s.phase() == 2, "but it finishes forming first (nothing snaps)");
            });
            // Tick 17, one tick after forming ends, by which the sword must already be swinging.
            h.runAfterDelay(untilRaised() + swordPlan().chargeTicks() + 1, () -> {
                h.assertTrue(s.phase() == 4 || s.phase() == 5, "then the swing follows at once: " + s.phase());
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                // The group is fetched before the sword is discarded; it may be null.
                s.discard();
                if (g != null) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // Only the caster can swing their sword.
        FwipGameTests.test("dart/sword_constellation_dart_not_theirs", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            // A second player at (12.5, 2.5) with yaw 45.
            ServerPlayer other = shooter(h, 12.5, 2.5, 45, 30);
            StarSword s = swordFor(h, p);
            h.runAfterDelay(untilRaised() + swordPlan().chargeTicks() + 2, () -> {
                // A payload from the other player that carries p's sword id.
                FwipPayloads.receiveServerbound(new StarSwordSwingPayload(s.getId()), other);
                // The sword must still be in phase 3.
                h.assertTrue(s.phase() == 3, "nobody else can swing a caster's sword");
                h.assertFalse(s.swing(h.getLevel(), other), "refused");
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                s.discard();
                if (g != null) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                DartTestKit.leave(h, other);
                h.succeed();
            });
        });
    }

    /** The caster's raised hand: an empty hand rises in place (mode 0), else it switches to an empty
     *  hotbar slot (mode 1), else the held item moves to an empty inventory slot (mode 2), else it is
     *  stashed aside (mode 3). Each way the item comes back exactly, once. */
    private static void swordHand() {
        FwipGameTests.test("dart/sword_constellation_dart_hand_empty", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            // The selected slot 3 is left empty, and slot 5 holds bread.
            inv.setSelectedSlot(3);
            inv.setItem(5, new ItemStack(Items.BREAD, 3));
            var s = swordFor(h, p);
            // Tick 10, when the hand is raised.
            h.runAfterDelay(untilRaised(), () -> {
                var hand = SwordHand.of(p);
                h.assertTrue(hand != null && hand.mode() == 0, "an empty hand simply rises");
                // The selection and the bread must be unchanged.
                h.assertTrue(inv.getSelectedSlot() == 3 && inv.getItem(5).getCount() == 3,
                        "nothing moves");
                // cancel() lowers the hand immediately.
                s.cancel(h.getLevel());
                h.assertTrue(SwordHand.of(p) == null && inv.getSelectedSlot() == 3, "and comes down again");
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/sword_constellation_dart_hand_switch", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            // Hotbar slots 0 to 8 hold 1 to 9 sticks, except slot 6, which is left empty.
            for (int i = 0; i < 9; i++) {
                if (i != 6) { // slot 7 stays empty
                    inv.setItem(i, new ItemStack(Items.STICK, i + 1));
                }
            }
            // Selected slot 2 holds 3 sticks.
            inv.setSelectedSlot(2);
            var s = swordFor(h, p);
            h.runAfterDelay(untilRaised(), () -> {
                var hand = SwordHand.of(p);
                h.assertTrue(hand != null && hand.mode() == 1, "an empty hotbar slot: the hand switches to it");
                h.assertTrue(inv.getSelectedSlot() == 6 && p.getMainHandItem().isEmpty(),
                        "slot 7 is selected, the hand is empty");
                h.assertTrue(inv.getItem(2).getCount() == 3, "the held sticks stay where they were");
                // Changes the selection while the hand is raised; the next check sees whether the
                // hand takes it back.
                inv.setSelectedSlot(0); // try to switch away while the hand is raised
            });
            h.runAfterDelay(untilRaised() + 2, () -> {
                // Two ticks later the selection must be back on slot 6.
                h.assertTrue(inv.getSelectedSlot() == 6, "the raised hand keeps its empty slot");
                s.cancel(h.getLevel());
                // After cancel the selection returns to slot 2 with its 3 sticks.
                h.assertTrue(inv.getSelectedSlot() == 2 && p.getMainHandItem().getCount() == 3,
                        "afterwards it switches back");
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/sword_constellation_dart_hand_move", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            // Every main slot is full except 20, so the hotbar has no empty slot.
            fill(inv, 20);
            inv.setSelectedSlot(4);
            var held = treasure(h, "Moved");
            // A copy goes in, so held stays an untouched reference for comparison.
            inv.setItem(4, held.copy());
            var s = swordFor(h, p);
            h.runAfterDelay(untilRaised(), () -> {
                var hand = SwordHand.of(p);
                h.assertTrue(hand != null && hand.mode() == 2,
                        "a full hotbar: the held item moves to an empty inventory slot");
                // The item must be in slot 20 and the hand empty.
                h.assertTrue(p.getMainHandItem().isEmpty() && ItemStack.matches(inv.getItem(20), held),
                        "into slot 21, the hand empty");
                s.cancel(h.getLevel());
                h.assertTrue(ItemStack.matches(p.getMainHandItem(), held) && inv.getItem(20).isEmpty(),
                        "afterwards it moves back into the hand");
                // Exactly one copy must exist, in the inventory or dropped nearby.
                h.assertTrue(copies(h, p, held) == 1, "exactly one of it");
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        FwipGameTests.test("dart/sword_constellation_dart_hand_stash", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            // All 36 main slots are full, so there is no room anywhere.
            fill(inv);
            inv.setSelectedSlot(1);
            var held = treasure(h, "Stashed");
            inv.setItem(1, held.copy());
            var s = swordFor(h, p);
            h.runAfterDelay(untilRaised(), () -> {
                var hand = SwordHand.of(p);
                // mode 3 with stashed() true.
                h.assertTrue(hand != null && hand.mode() == 3 && hand.stashed(), "no room anywhere: the temporary slot");
                // A count of 0 copies means the stashed item is neither in the inventory nor
                // dropped nearby.
                h.assertTrue(p.getMainHandItem().isEmpty() && copies(h, p, held) == 0,
                        "the hand rises empty, the item kept aside");
                s.cancel(h.getLevel());
                h.assertTrue(ItemStack.matches(p.getMainHandItem(), held),
                        "afterwards it comes back into the hand, exactly: " + p.getMainHandItem());
                // One copy back, and no hand state left.
                h.assertTrue(copies(h, p, held) == 1 && SwordHand.of(p) == null, "once");
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // The stashed item's slot is taken before it comes back: it lands at the caster's feet.
        FwipGameTests.test("dart/sword_constellation_dart_hand_stash_taken", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            // Every slot full, and the treasure goes in the selected slot 0.
            fill(inv);
            inv.setSelectedSlot(0);
            var held = treasure(h, "Crowded");
            inv.setItem(0, held.copy());
            var s = swordFor(h, p);
            h.runAfterDelay(untilRaised(), () -> {
                h.assertTrue(SwordHand.of(p) != null && SwordHand.of(p).stashed(), "stashed");
                // Slot 0 gets one dirt before the cancel, so with every main slot full the item
                // has nowhere to go back to.
                inv.setItem(0, new ItemStack(Items.DIRT)); // the slot fills before the give-back
                s.cancel(h.getLevel());
                h.assertTrue(copies(h, p, held) == 1, "never lost: one copy, in the inventory or at the feet");
                // Looks for item entities within 3 blocks of the player.
                var dropped = h.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        p.getBoundingBox().inflate(3));
                // There must be exactly one such entity, and it must hold the treasure.
                h.assertTrue(dropped.size() == 1 && ItemStack.matches(dropped.get(0).getItem(), held),
                        "no room anywhere: at the caster's feet");
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                // Removes the dropped item.
                dropped.forEach(net.minecraft.world.entity.Entity::discard);
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // The caster dies with the item stashed: it drops once, or is kept with keepInventory.
        FwipGameTests.test("dart/sword_constellation_dart_hand_death", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            fill(inv);
            inv.setSelectedSlot(7);
            var held = treasure(h, "Died");
            inv.setItem(7, held.copy());
            var s = swordFor(h, p);
            var level = h.getLevel();
            // keepInventory is read before the kill to decide which outcome to expect.
            boolean keep = level.getGameRules().get(GameRules.KEEP_INVENTORY);
            h.runAfterDelay(untilRaised(), () -> {
                h.assertTrue(SwordHand.of(p) != null && SwordHand.of(p).stashed(), "stashed");
                // Float.MAX_VALUE of generic kill damage makes the hit lethal.
                p.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE); // lethal
                h.assertTrue(p.isDeadOrDying(), "the caster dies with the item in the temporary slot");
                int found = 0;
                // Counts dropped treasure within 8 blocks.
                for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        p.getBoundingBox().inflate(8))) {
                    if (ItemStack.matches(e.getItem(), held)) {
                        found++;
                    }
                }
                // Without keepInventory exactly one copy must drop; with it, none drop and one
                // stays in the inventory.
                if (!keep) {
                    h.assertTrue(found == 1, "it dropped with the rest of the inventory, once: " + found);
                } else {
                    h.assertTrue(found == 0 && copies(h, p, held) == 1, "kept with the rest of the inventory");
                }
                // A dead caster's sword must be fading or gone.
                h.assertTrue(s.phase() == 8 || s.isRemoved(), "a dead caster's sword fades");
                ConstellationDart.Group g = stars().group(level, s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                // Removes every item entity near the player so the drops do not linger.
                for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        p.getBoundingBox().inflate(8))) {
                    e.discard();
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // Logging out with the item stashed gives it back first.
        FwipGameTests.test("dart/sword_constellation_dart_hand_logout", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            fill(inv);
            inv.setSelectedSlot(8);
            var held = treasure(h, "Left");
            inv.setItem(8, held.copy());
            var s = swordFor(h, p);
            h.runAfterDelay(untilRaised(), () -> {
                h.assertTrue(SwordHand.of(p) != null && SwordHand.of(p).stashed(), "stashed");
                // The leave hook runs before the kit removes the player, and afterwards the item
                // must be back in slot 8.
                com.milelor.fwip.core.FwipCommon.onPlayerLeave(p);
                DartTestKit.leave(h, p);
                h.assertTrue(ItemStack.matches(inv.getItem(8), held) && copies(h, p, held) == 1,
                        "logging out gives the item back first");
                h.assertTrue(SwordHand.of(p) == null, "and the hand is down");
                // With the caster gone, the sword must be fading or removed.
                h.assertTrue(s.phase() == 8 || s.isRemoved(), "the caster gone, the sword fades");
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                h.succeed();
            });
        });
        // A stashed hand saves and reads back, and the stashed item round-trips exactly.
        FwipGameTests.test("dart/sword_constellation_dart_hand_saved", h -> {
            night(h);
            ServerPlayer p = shooter(h, 2.5, 2.5, -45, 30);
            Inventory inv = p.getInventory();
            fill(inv);
            inv.setSelectedSlot(5);
            var held = treasure(h, "Saved");
            inv.setItem(5, held.copy());
            var s = swordFor(h, p);
            h.runAfterDelay(untilRaised(), () -> {
                var hand = SwordHand.of(p);
                h.assertTrue(hand != null && hand.stashed(), "stashed");
                // Encodes a one-entry map under the hand's key to JSON, then parses it back;
                // getOrThrow fails the test on any codec error.
                JsonElement saved = DartStates.CODEC.encodeStart(JsonOps.INSTANCE,
                        Map.of("fwip:star_sword_hand", hand)).getOrThrow();
                Map<String, DartState> back = DartStates.CODEC.parse(JsonOps.INSTANCE, saved).getOrThrow();
                // The decoded value must be a SwordHand.
                h.assertTrue(back.get("fwip:star_sword_hand") instanceof SwordHand, "it reads back: " + saved);
                SwordHand reread = (SwordHand) back.get("fwip:star_sword_hand");
                // handSlot is zero-based, so 5 is the sixth slot.
                h.assertTrue(reread.stashed() && reread.handSlot() == 5, "still stashed for slot 6");
                // Encoding and then decoding the item on its own must give an identical stack.
                ItemStack exact = SwordHand.decode(h.getLevel(), SwordHand.encode(h.getLevel(), held));
                h.assertTrue(exact != null && ItemStack.matches(exact, held), "exact: " + exact + " vs " + held);
                CompoundTag data = exact.get(DataComponents.CUSTOM_DATA).copyTag();
                // The byte must still be a ByteTag and the double still 0.1; a missing key would
                // read as 0.0.
                h.assertTrue(data.get("fwip_test_byte") instanceof ByteTag
                        && data.getDoubleOr("fwip_test_double", 0.0) == 0.1, "custom data keeps its types: " + data);
                // lower() puts the item straight back into slot 5.
                SwordHand.lower(p);
                h.assertTrue(ItemStack.matches(inv.getItem(5), held) && copies(h, p, held) == 1, "back once");
                // The sword is cancelled only after the hand is lowered.
                s.cancel(h.getLevel());
                ConstellationDart.Group g = stars().group(h.getLevel(), s.groupId());
                if (g != null) {
                    stars().dismantle(g);
                }
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
    }
}
