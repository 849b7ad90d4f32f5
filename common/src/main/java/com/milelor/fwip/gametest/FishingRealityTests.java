package com.milelor.fwip.gametest;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingContent;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingLine;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingPhysics;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingRealityDart;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingReelPayload;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingSky;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingTestAccess;
import com.milelor.fwip.dart.behavior.absurd.fishing.LunarOddity;
import com.milelor.fwip.dart.behavior.absurd.fishing.MoonJellyItem;
import com.milelor.fwip.dart.behavior.absurd.fishing.MoonReflection;
import com.milelor.fwip.dart.behavior.absurd.fishing.RealityChunk;
import com.milelor.fwip.dart.behavior.absurd.fishing.TerrainRip;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.item.BlowgunTier;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.List;
import java.util.Locale;

import net.minecraft.advancements.predicates.BlockPredicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AdventureModePredicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.MoonPhase;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The fishing-reality behaviour: mob and player pulling by size, the cast and the line across
 * every hookable kind, terrain ripping with its protection checks, cloud hooking and the cloud
 * blocks, the moon's reflection, the Lunar Oddity, the Moon Jelly, and the ways a line gets cut.
 */
public final class FishingRealityTests {

  private FishingRealityTests() {}

  /** The behaviour instance a built dart runs. */
  private static FishingRealityDart dart() {
    // Safe only while the registry maps FISHING_REALITY to a FishingRealityDart; any other
    // behaviour type makes this cast throw ClassCastException and fails every test that calls it.
    return (FishingRealityDart) DartBehaviors.get(DartTypes.FISHING_REALITY);
  }

  /** A mock angler holding a blowgun, at a relative position and facing. */
  private static Player angler(GameTestHelper h, double x, double y, double z,
                               float yaw, float pitch) {
    Player p = h.makeMockPlayer(GameType.SURVIVAL);
    Vec3 at = h.absoluteVec(new Vec3(x, y, z));
    p.snapTo(at.x, at.y, at.z, yaw, pitch);
    p.setYHeadRot(yaw);
    // The cast needs a blowgun in the main hand. Without one it returns no dart and the test
    // fails.
    p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO)));
    // No gravity, so the angler stays where it was put.
    p.setNoGravity(true);
    return p;
  }

  /** A bamboo blowgun. */
  private static ItemStack gun() {
    return new ItemStack(FwipItems.blowgun(BlowgunTier.BAMBOO));
  }

  /** The angler's line, or null without one. */
  private static @Nullable FishingLine line(Player p) {
    return FishingTestAccess.line(p);
  }

  /** Casts at a target relative to the structure; fails the test if no dart comes out. */
  private static DartEntity cast(GameTestHelper h, Player p, Vec3 relTarget) {
    DartEntity d = FishingTestAccess.cast(h.getLevel(), p,
        h.absoluteVec(relTarget), true);
    h.assertTrue(d != null, "the cast needs a blowgun in hand");
    return d;
  }

  /** {@code line(p).kind()}, or -1 with no line - for assertion messages. */
  private static int kind(Player p) {
    FishingLine l = line(p);
    return l == null ? -1 : l.kind();
  }

  // --- Sky overrides -------------------------------------------------------------------------

  /**
   * Installs a {@link FishingSky} override over the test structure. {@code cloudHeightRel} is the
   * cloud height relative to the structure's origin.
   */
  private static FishingSky.Override sky(GameTestHelper h, @Nullable Boolean day,
                                         @Nullable Float moonAngle, @Nullable MoonPhase phase,
                                         @Nullable Float cloudHeightRel) {
    // The override area reaches 6 blocks past the structure, so casts and targets near the edge
    // still see the overridden sky.
    AABB area = h.getBounds().inflate(6.0D);
    // The override works in world coordinates, so the relative height is shifted by the structure
    // origin. With the origin at y=64, a cloudHeightRel of 5 becomes 69.
    Float cloud = cloudHeightRel == null ? null
        : (float) h.absoluteVec(new Vec3(0.0D, cloudHeightRel, 0.0D)).y;
    FishingSky.Override o = new FishingSky.Override(
        area, h.getLevel().getGameTime() + 1000L, day, moonAngle, phase, cloud, true);
    // Every caller in this file pairs this with FishingSky.remove once its checks are done.
    FishingSky.push(o);
    return o;
  }

  // --- World-state helpers --------------------------------------------------------------------

  private static BlockState at(GameTestHelper h, int x, int y, int z) {
    return h.getBlockState(new BlockPos(x, y, z));
  }

  /** How many of an item lie around the structure. */
  private static int items(GameTestHelper h, Item item) {
    // Stack counts are added, not entities, so a merged stack of 18 counts as 18.
    int n = 0;
    for (ItemEntity e : h.getLevel()
        .getEntitiesOfClass(ItemEntity.class, h.getBounds().inflate(3.0D))) {
      if (e.getItem().is(item)) n += e.getItem().getCount();
    }
    return n;
  }

  /** Every reality chunk around the structure - ripped chunks and clouds alike. */
  private static List<RealityChunk> chunks(GameTestHelper h) {
    // Entities removed this tick can still be listed, so those are filtered out.
    return h.getLevel().getEntitiesOfClass(RealityChunk.class, h.getBounds().inflate(8.0D),
        c -> !c.isRemoved());
  }

  /** Every Lunar Oddity around the structure. */
  private static List<LunarOddity> oddities(GameTestHelper h) {
    return h.getLevel().getEntitiesOfClass(LunarOddity.class, h.getBounds().inflate(8.0D),
        c -> !c.isRemoved());
  }

  /** Lays ground over a rectangle: dirt at {@code y=1}, grass above it. */
  private static void patch(GameTestHelper h, int x0, int x1, int z0, int z1) {
    for (int x = x0; x <= x1; x++) {
      for (int z = z0; z <= z1; z++) {
        h.setBlock(x, 1, z, Blocks.DIRT);
        h.setBlock(x, 2, z, Blocks.GRASS_BLOCK);
      }
    }
  }

  /** A water pool at {@code y=1}, walled with stone. */
  private static void pool(GameTestHelper h) {
    for (int x = 4; x <= 13; x++) {
      for (int z = 4; z <= 12; z++) {
        // The outer ring is stone, leaving water at x 5..12 and z 5..11.
        boolean wall = x == 4 || x == 13 || z == 4 || z == 12;
        h.setBlock(x, 1, z, wall ? Blocks.STONE : Blocks.WATER);
      }
    }
  }

  // --- Registration ---------------------------------------------------------------------------

  public static void register() {
    mobs();
    terrain();
    clouds();
    moon();
    oddity();
    line();
    misc();
  }

  // --- The hook kinds with something on the other end ----------------------------------------

  private static void mobs() {
    // The base behaviour end to end: the dart hooks a cow and reeling pulls it in.
    FwipGameTests.test("dart/fishing_reality_dart", h -> {
      // A fixed seed makes the random parts of the cast and pull repeat from run to run.
      DartTestKit.seed(1L);
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      Cow cow = DartTestKit.puller(h, EntityTypes.COW, 11, 8);
      double startX = cow.getX();
      cast(h, p, new Vec3(11.5D, 1.6D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(3, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 1 && l.host() == cow,
                "the hook holds the cow (kind " + kind(p) + ")");
            StuckDart d = StuckDarts.newest(cow,
                s -> s.dartType().equals(DartTypes.FISHING_REALITY.id()));
            h.assertTrue(d != null, "the dart is stuck in the cow");
            // Reel from here on, like a held key would.
            FishingTestAccess.reel(l, 80);
          })
          .thenExecuteAfter(60, () -> {
            // The angler is on the -x side, so the cow's x must drop by more than 3 blocks.
            h.assertTrue(startX - cow.getX() > 3.0D,
                "reeling pulled the cow in (moved " + (startX - cow.getX()) + ")");
            FishingLine l = line(p);
            // The cow started 9 blocks from the angler (x 11.5 to 2.5), so a length under 7 means
            // the line was reeled in by more than 2.
            h.assertTrue(l != null && l.length() < 7.0F,
                "the line shortened (" + (l == null ? -1.0F : l.length()) + ")");
          })
          .thenSucceed();
    });

    // The pull fades with bulk: small mobs are pulled harder than big ones.
    FwipGameTests.test("dart/fishing_reality_dart_pull_by_size", h -> {
      FishingRealityDart c = dart();
      Chicken chicken = DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false);
      Zombie zombie = DartTestKit.mob(h, EntityTypes.ZOMBIE, 6, 6, false);
      IronGolem golem = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 10, 10, false);

      double fc = FishingPhysics.sizeFactor(c, chicken);
      double fz = FishingPhysics.sizeFactor(c, zombie);
      double fg = FishingPhysics.sizeFactor(c, golem);
      h.assertTrue(fc > fz && fz > fg,
          "small pulled harder than big: chicken " + fc + ", zombie " + fz + ", golem " + fg);

      // The zombie's size factor is a cube root.
      DartTestKit.assertNear(h, fz, Math.cbrt(0.9230769230769231D), 0.02D, "zombie size factor");

      // A zombie's reel pull: 0.15 times its size factor, toward the reel point.
      Vec3 reel = zombie.position().add(-10.0D, 1.0D, 0.0D);
      Vec3 pull = FishingPhysics.mobPull(c, zombie, reel, 5.0F, true);
      // When reeling, the pull's length is 0.15 times the size factor whatever the distance. Here
      // the distance is sqrt(101), about 10.05, which is past the line length of 5.
      DartTestKit.assertNear(h, pull.length(), 0.15D * fz, 1e-6D,
          "the zombie's reel pull");
      h.assertTrue(pull.x < 0.0D, "the pull points at the shooter");

      // Slack and not reeling: nothing moves; past the line's length: the line holds.
      h.assertTrue(FishingPhysics.mobPull(c, zombie, reel, 20.0F, false).lengthSqr() == 0.0D,
          "slack and not reeling: no pull");
      h.assertTrue(FishingPhysics.mobPull(c, zombie, reel, 4.0F, false).length() > 0.0D,
          "strayed past the line's length: the line holds it");
      h.succeed();
    });

    // Players are pulled by the same logic, but half as strong.
    FwipGameTests.test("dart/fishing_reality_dart_player", h -> {
      FishingRealityDart c = dart();
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      ServerPlayer victim = DartTestKit.realPlayer(h, 11.5D, 8.5D);
      // If setup throws before the sequence is scheduled, the real player is removed and the
      // exception is rethrown, so the test still fails.
      try {
      cast(h, p, new Vec3(11.5D, 2.0D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(3, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 1 && l.host() == victim,
                "the hook holds the player (kind " + kind(p) + ")");

            Vec3 reel = FishingPhysics.reelPoint(p, 1.0F);
            // A mob standing where the player does, with the size factors divided out,
            // so the only difference between the two pulls is the 0.5 player factor.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 11, 5, false);
            // The zombie stands where the player stands, 0.001 blocks off in z, so both pulls aim
            // at the reel point from practically the same spot and their directions match.
            z.setPos(victim.getX(), victim.getY(), victim.getZ() - 0.001D);
            double pp = FishingPhysics.mobPull(c, victim, reel, 1.0F, true).length();
            // Scaling by sizeFactor(victim) / sizeFactor(zombie) turns the zombie's pull into the
            // pull a mob of the player's size would get. After that, the only thing that can
            // separate pp from zp is the player factor, and the test expects it to be 0.5.
            double zp = FishingPhysics.mobPull(c, z, reel, 1.0F, true).length()
                * FishingPhysics.sizeFactor(c, victim) / FishingPhysics.sizeFactor(c, z);
            DartTestKit.assertNear(h, pp, zp * 0.5D, 1e-4D,
                "a player's pull is half a mob's");

            // The server never moves a real player itself; its client does.
            Vec3 before = victim.getDeltaMovement();
            FishingTestAccess.reel(l, 5);
            // The helper zombie is gone before the reel takes effect, so it cannot get in the way.
            z.discard();
            // Three ticks after reeling, the server-side velocity has not changed by more than
            // 1e-6.
            h.runAfterDelay(3L, () -> h.assertTrue(victim.getDeltaMovement().distanceTo(before) < 1e-6D,
                "the server never moves a real player itself (its client does)"));
          })
          .thenExecuteAfter(6, () -> DartTestKit.leave(h, victim))
          .thenSucceed();
      } catch (RuntimeException ex) {
        DartTestKit.leave(h, victim);
        throw ex;
      }
    });

    // A boss is not held: the line slips off and the boss stays put.
    FwipGameTests.test("dart/fishing_reality_dart_boss", h -> {
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      ElderGuardian boss = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 11, 8, false);
      Vec3 start = boss.position();
      cast(h, p, new Vec3(11.5D, 1.8D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(3, () -> {
            // Three ticks are enough for the dart to reach the boss and for the line to let go of
            // it.
            h.assertTrue(line(p) == null, "the line slipped off the boss");
            h.assertTrue(boss.position().distanceTo(start) < 0.5D, "the boss was not reeled");
          })
          .thenSucceed();
    });

    // A barbed cast hooks like any other, and the stuck dart keeps the barb.
    FwipGameTests.test("dart/fishing_reality_dart_barbed", h -> {
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      Cow cow = DartTestKit.puller(h, EntityTypes.COW, 10, 8);
      DartEntity d = FishingTestAccess.castBarbed(h.getLevel(), p,
          h.absoluteVec(new Vec3(10.5D, 1.6D, 8.5D)));
      h.assertTrue(d != null && d.isBarbed(), "a barbed cast");
      h.startSequence()
          .thenExecuteAfter(3, () -> {
            StuckDart s = StuckDarts.newest(cow, x -> x.dartType().equals(DartTypes.FISHING_REALITY.id()));
            h.assertTrue(s != null && s.barbed(), "the barbed hook is in the cow");
            h.assertTrue(kind(p) == 1, "and on the line");
          })
          .thenSucceed();
    });

    // No pull rule: the line does the pulling, and it ends when the dart comes out.
    FwipGameTests.test("dart/fishing_reality_dart_pull_rule", h -> {
      h.assertTrue(DartTypes.FISHING_REALITY.pullRule() == PullRule.NONE,
          "pull rule None");
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      Cow cow = DartTestKit.puller(h, EntityTypes.COW, 10, 8);
      cast(h, p, new Vec3(10.5D, 1.6D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(3, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.serial() >= 0, "hooked");
            // Pull the dart out by hand.
            StuckDarts.remove(cow, l.serial());
          })
          .thenExecuteAfter(2, () -> h.assertTrue(line(p) == null, "the line ends when the dart comes out"))
          .thenSucceed();
    });
  }

  // --- Terrain --------------------------------------------------------------------------------

  private static void terrain() {
    // A hook in the ground rips a 3 x 3 x 2 chunk out, flies it home, and drops what each block
    // gives at the angler's feet.
    FwipGameTests.test("dart/fishing_reality_dart_on_block", h -> {
      patch(h, 7, 13, 5, 11);
      Player p = angler(h, 6.5D, 6.0D, 8.5D, -90f, 40f);
      cast(h, p, new Vec3(10.5D, 3.0D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 2,
                "a terrain hook (kind " + kind(p) + ")");
            // Reel long enough for the rip. The chunk is the 3 x 3 x 2 centred on the hooked
            // block (x 9..11, z 7..9), set back from the edge of the patch.
            FishingTestAccess.reel(l, 300);
          })
          // Past the rip tension: the chunk is out.
          .thenExecuteAfter(dart().ripTension.i() + 3, () -> {
            h.assertTrue(at(h, 10, 2, 8).isAir() && at(h, 10, 1, 8).isAir(),
                "the chunk ripped out");
            // Either the chunk is still in flight, or it has already landed and ended the line.
            // Both count as ripped.
            h.assertTrue(!chunks(h).isEmpty() || line(p) == null, "a flying chunk");
          })
          // The flight takes as long as it takes, so the landing is waited for, not counted.
          .thenWaitUntil(() -> h.assertTrue(line(p) == null && chunks(h).isEmpty(),
              "the chunk lands"))
          .thenExecute(() -> {
            // All 18 gone from the world.
            for (int x = 9; x <= 11; x++) {
              for (int z = 7; z <= 9; z++) {
                h.assertTrue(at(h, x, 1, z).isAir() && at(h, x, 2, z).isAir(), "ripped " + x + "," + z);
              }
            }
            // ...and only those.
            h.assertTrue(at(h, 8, 2, 8).is(Blocks.GRASS_BLOCK) && at(h, 12, 1, 8).is(Blocks.DIRT)
                && at(h, 10, 2, 6).is(Blocks.GRASS_BLOCK), "only 3 x 3 x 2 came out");
            // Dirt from every block, grass included.
            h.assertTrue(items(h, Items.DIRT) == 18, "18 blocks' drops (grass drops dirt by hand): "
                + items(h, Items.DIRT));
            // The drops land under the angler's feet, not where the chunk was.
            Vec3 feet = p.position();
            for (ItemEntity e : h.getLevel()
                .getEntitiesOfClass(ItemEntity.class, h.getBounds().inflate(3.0D))) {
              // Each drop must lie within 1.5 blocks of the angler on x and z, while the chunk
              // came from about 4 blocks away.
              h.assertTrue(Math.abs(e.getX() - feet.x) < 1.5D && Math.abs(e.getZ() - feet.z) < 1.5D,
                  "the drops land at the angler's feet");
            }
            // A command dart has no dart to give back.
            h.assertTrue(items(h, FwipItems.dart(DartTypes.FISHING_REALITY)) == 0,
                "a command dart gives no dart back");
          })
          .thenSucceed();
    });

    // The fill takes a box set by the hit face, and only connected, fishable blocks.
    FwipGameTests.test("dart/fishing_reality_dart_flood_fill", h -> {
      ServerLevel level = h.getLevel();

      // Ground wider than the box: only 3 x 3 x 2 comes out.
      for (int x = 1; x <= 6; x++) {
        for (int y = 1; y <= 4; y++) {
          for (int z = 1; z <= 6; z++) h.setBlock(x, y, z, Blocks.DIRT);
        }
      }
      BlockPos top = h.absolutePos(new BlockPos(3, 4, 3));
      // No player is given, so no protection check applies. With 3 and 2 the test expects a 3 x 3
      // x 2 box.
      List<TerrainRip.Piece> up = FishingTestAccess.fill(level, top, Direction.UP, null, 3, 2);
      h.assertTrue(up.size() == 18, "a floor hit takes 3 x 3 x 2: " + up.size());
      for (TerrainRip.Piece p : up) {
        // A floor hit keeps the hit block's layer and the one below it, so y offsets are 0 or -1
        // and x and z stay within ±1 of the hit block.
        BlockPos r = p.home().subtract(top);
        h.assertTrue(Math.abs(r.getX()) <= 1 && Math.abs(r.getZ()) <= 1
            && (r.getY() == 0 || r.getY() == -1), "inside the box: " + r);
      }

      // The same ground struck from the side: the depth goes into the wall.
      BlockPos side = h.absolutePos(new BlockPos(1, 2, 3));
      List<TerrainRip.Piece> west = FishingTestAccess.fill(level, side, Direction.WEST, null, 3, 2);
      h.assertTrue(west.size() == 18, "a wall hit takes 3 x 3 x 2 into the wall: " + west.size());
      for (TerrainRip.Piece p : west) {
        // The fill runs opposite to the hit face. A WEST hit at x=1 takes x=1 and x=2, so the
        // offsets are 0 or +1, while y and z spread ±1 around the hit.
        BlockPos r = p.home().subtract(side);
        h.assertTrue((r.getX() == 0 || r.getX() == 1) && Math.abs(r.getY()) <= 1 && Math.abs(r.getZ()) <= 1,
            "into the wall: " + r);
      }

      // Connectivity: a diagonal neighbour is left, and a block-entity block is never fishable.
      for (int x = 9; x <= 13; x++) {
        for (int z = 9; z <= 13; z++) {
          for (int y = 1; y <= 2; y++) h.setBlock(x, y, z, Blocks.AIR);
        }
      }
      h.setBlock(11, 1, 11, Blocks.DIRT);
      h.setBlock(12, 1, 11, Blocks.DIRT);      // side by side: joins the seed
      h.setBlock(10, 1, 10, Blocks.DIRT);      // diagonal only: does not
      h.setBlock(11, 1, 12, Blocks.SUSPICIOUS_SAND);  // a block entity: not fishable
      List<TerrainRip.Piece> joined = FishingTestAccess.fill(level,
          h.absolutePos(new BlockPos(11, 1, 11)), Direction.UP, null, 3, 2);
      // The two are the seed at (11,1,11) and its east neighbour (12,1,11). (10,1,10) touches the
      // seed only at a corner, and the suspicious sand holds a block entity.
      h.assertTrue(joined.size() == 2, "only the connected dirt: " + joined.size());
      h.assertFalse(TerrainRip.fishable(level, h.absolutePos(new BlockPos(11, 1, 12)),
          at(h, 11, 1, 12)), "a block entity is never fishable");
      // Smooth stone at relative y=0 is the structure floor. Because it is not fishable, the UP
      // fill at y=1 above (depth 2, so it also reaches y=0) takes only the two dirt blocks.
      h.assertFalse(TerrainRip.fishable(level, h.absolutePos(new BlockPos(0, 0, 0)),
          at(h, 0, 0, 0)), "smooth stone is not natural terrain");
      h.succeed();
    });

    // In Adventure mode only blocks the blowgun may break come out.
    FwipGameTests.test("dart/fishing_reality_dart_protection", h -> {
      ServerLevel level = h.getLevel();
      ServerPlayer p = DartTestKit.realPlayer(h, 2.5D, 2.5D);
      try {
        p.setGameMode(GameType.ADVENTURE);
        ItemStack g = gun();
        g.set(DataComponents.CAN_BREAK, new AdventureModePredicate(List.of(
            BlockPredicate.Builder.block()
                .of(level.registryAccess().lookupOrThrow(Registries.BLOCK), Blocks.DIRT)
                .build())));
        p.setItemInHand(InteractionHand.MAIN_HAND, g);

        // Dirt over coarse dirt: the coarse dirt is protected, so 9 come out, not 18.
        for (int x = 7; x <= 11; x++) {
          for (int z = 7; z <= 11; z++) {
            h.setBlock(x, 1, z, Blocks.COARSE_DIRT);
            h.setBlock(x, 2, z, Blocks.DIRT);
          }
        }
        // Passing the player makes the fill apply its Adventure rules. The 3 x 3 dirt layer is
        // allowed by CAN_BREAK and the coarse dirt below it is not, which gives 9.
        List<TerrainRip.Piece> got = FishingTestAccess.fill(level,
            h.absolutePos(new BlockPos(9, 2, 9)), Direction.UP, p, 3, 2);
        h.assertTrue(got.size() == 9, "the 9 dirt blocks, not the protected coarse dirt: " + got.size());
        for (TerrainRip.Piece pc : got) h.assertTrue(pc.state().is(Blocks.DIRT), "only allowed blocks");

        // With a plain blowgun every block is protected, and the hook becomes a fixed point.
        p.setItemInHand(InteractionHand.MAIN_HAND, gun());
        Vec3 up = h.absoluteVec(new Vec3(5.5D, 6.0D, 9.5D));
        p.teleportTo(up.x, up.y, up.z);
        DartEntity d = FishingTestAccess.cast(level, p, h.absoluteVec(new Vec3(9.5D, 3.0D, 9.5D)), true);
        h.assertTrue(d != null, "cast");
        h.startSequence()
            .thenExecuteAfter(2, () -> {
              FishingLine l = FishingTestAccess.line(p);
              h.assertTrue(l != null && l.kind() == 2, "a terrain hook");
              FishingTestAccess.reel(l, 40);
            })
            .thenExecuteAfter(dart().ripTension.i() + 4, () -> {
              FishingLine l = FishingTestAccess.line(p);
              h.assertTrue(l != null && l.kind() == 3,
                  "all protected: a fixed point (kind " + (l == null ? -1 : l.kind()) + ")");
              h.assertTrue(at(h, 9, 2, 9).is(Blocks.DIRT), "the ground stays");
              DartTestKit.leave(h, p);
            })
            .thenSucceed();
      } catch (RuntimeException ex) {
        DartTestKit.leave(h, p);
        throw ex;
      }
    });

    // Bedrock is a fixed point; reeling on one drags the angler, at most 0.1 blocks per tick.
    FwipGameTests.test("dart/fishing_reality_dart_anchor", h -> {
      FishingRealityDart c = dart();
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      h.setBlock(11, 1, 8, Blocks.BEDROCK);

      cast(h, p, new Vec3(11.0D, 1.5D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 3,
                "bedrock is a fixed point (kind " + kind(p) + ")");
            // The squared speed stays under 1e-8 until reeling starts.
            h.assertTrue(p.getDeltaMovement().lengthSqr() < 1.0e-8D, "no drag before reeling");
            FishingTestAccess.reel(l, 10);
          })
          .thenExecuteAfter(5, () -> {
            Vec3 v = p.getDeltaMovement();
            h.assertTrue(v.x > 0.05D, "dragged toward the hook: " + v);
            // The limit comes from the anchorPull setting, with 1e-6 of headroom for
            // floating-point rounding.
            h.assertTrue(v.length() <= c.anchorPull.d() + 1.0e-6D,
                "at most 0.1 blocks per tick: " + v.length());
            h.assertTrue(at(h, 11, 1, 8).is(Blocks.BEDROCK), "bedrock stays");
          })
          .thenSucceed();
    });
  }

  // --- Clouds ---------------------------------------------------------------------------------

  private static void clouds() {
    // A cloud hooked by day comes in as a 3 x 3 chunk, turns into Cloud Chunk blocks on arrival,
    // and those are gone again after their lifetime.
    FwipGameTests.test("dart/fishing_reality_dart_cloud", h -> {
      FishingRealityDart c = dart();
      int life = c.cloudLifetime.i();
      // The lifetime is set to 40 so the later 45-tick wait outlasts it. The saved value is put
      // back at the end of the sequence.
      c.cloudLifetime.setTyped(40);  // short enough for the test to wait it out
      FishingSky.Override o = sky(h, true, null, null, 5.0F);
      // Looking 30 degrees down, the look ray meets the floor near x 5, so the 3 x 3 cloud (x 4 to
      // 6) stays clear of the angler's own feet, where no chunk is placed.
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 30f);
      // The soft-cloud test shows an airborne angler gets the cloud right under its feet. This
      // angler is marked as standing so that case does not apply here.
      p.setOnGround(true);
      cast(h, p, new Vec3(12.5D, 5.0D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 6,
                "a cloud hooked (kind " + kind(p) + ")");
            RealityChunk k = l.cargo();
            h.assertTrue(k != null && k.mode() == 1 && FishingTestAccess.pieces(k) == 9,
                "a 3 x 3 cloud on the line");
            FishingTestAccess.reel(l, 200);
          })
          .thenWaitUntil(() -> h.assertTrue(line(p) == null, "the cloud comes in"))
          .thenExecute(() -> {
            // 9 Cloud Chunk blocks, each in the ledger.
            int clouds = 0;
            ServerLevel level = h.getLevel();
            // Only ledger entries owned by the fishing dart, inside the inflated bounds, and still
            // holding a Cloud Chunk block are counted. That keeps entries left by other tests out
            // of the count.
            for (var e : WorldChangeLedger.entries(level)) {
              if ("fwip:fishing_reality_dart".equals(e.owner())
                  && h.getBounds().inflate(2.0D).contains(Vec3.atCenterOf(e.pos()))
                  && level.getBlockState(e.pos()).is(FishingContent.CLOUD_CHUNK.get())) {
                clouds++;
              }
            }
            h.assertTrue(clouds == 9, "9 Cloud Chunk blocks in the ledger: " + clouds);
            h.assertTrue(chunks(h).isEmpty(), "the reeled cloud became the blocks");
          })
          // Past the lifetime: no block and no ledger entry is left.
          .thenExecuteAfter(45, () -> {
            ServerLevel level = h.getLevel();
            for (var e : WorldChangeLedger.entries(level)) {
              h.assertFalse("fwip:fishing_reality_dart".equals(e.owner())
                  && h.getBounds().inflate(2.0D).contains(Vec3.atCenterOf(e.pos())),
                  "a cloud ledger entry is left at " + e.pos());
            }
            for (int x = 0; x < 16; x++) {
              for (int z = 0; z < 16; z++) {
                for (int y = 1; y < 6; y++) {
                  h.assertFalse(at(h, x, y, z).is(FishingContent.CLOUD_CHUNK.get()),
                      "a cloud block is left");
                }
              }
            }
            c.cloudLifetime.setTyped(life);
            FishingSky.remove(o);
          })
          .thenSucceed();
    });

    // Cloud blocks let light through, can be stood on, and take no fall damage.
    FwipGameTests.test("dart/fishing_reality_dart_cloud_soft", h -> {
      ServerLevel level = h.getLevel();
      // Nothing marks this angler as on the ground, and its gravity is off, so it stays airborne
      // at relative y=6. That is the case the centre check below covers.
      Player p = angler(h, 8.5D, 6.0D, 8.5D, 0f, 0f);

      BlockPos centre = CloudChunksAccess.centre(level, p);
      // Adding 1e-6 before the floor keeps a feet Y that sits exactly on a whole number, but came
      // out a hair under it, in the right block. The check requires the centre to be the block
      // directly below the feet block.
      h.assertTrue(centre.getX() == p.getBlockX() && centre.getZ() == p.getBlockZ()
          && centre.getY() + 1 == Mth.floor(p.getY() + 1.0e-6D),
          "airborne: right under the feet (" + centre + " for feet at " + p.position() + ")");
      List<BlockPos> placed = CloudChunksAccess.place(level, p, h.absolutePos(new BlockPos(8, 1, 8)), 3, 600);
      h.assertTrue(placed.size() == 9, "3 x 3 placed: " + placed.size());

      BlockState s = at(h, 8, 1, 8);
      h.assertTrue(s.propagatesSkylightDown() && s.getLightDampening() == 0, "lets light through");
      h.assertTrue(!s.getCollisionShape(level, h.absolutePos(new BlockPos(8, 1, 8))).isEmpty(),
          "walkable");

      // Drop a pig onto the cloud.
      Pig pig = DartTestKit.puller(h, EntityTypes.PIG, 3, 3);
      // From relative y=6.5 onto the cloud top at y=2 is a 4.5-block drop. That is more than the 3
      // blocks after which ordinary ground deals fall damage.
      Vec3 drop = h.absoluteVec(new Vec3(8.5D, 6.5D, 8.5D));
      pig.teleportTo(drop.x, drop.y, drop.z);
      float hp = pig.getHealth();
      h.startSequence()
          .thenWaitUntil(() -> h.assertTrue(pig.onGround(), "the pig lands"))
          .thenExecuteAfter(2, () -> {
            h.assertTrue(pig.getHealth() >= hp, "no fall damage on a cloud (" + pig.getHealth() + " < " + hp + ")");
            // The cloud sits at relative y=1, so its top is at y=2. A pig above 1.9 is resting on
            // it and has not fallen through to the floor.
            h.assertTrue(pig.getY() > h.absoluteVec(new Vec3(0.0D, 1.9D, 0.0D)).y,
                "standing on the cloud");
            // The blocks were placed with a 600-tick life, so they are restored here rather than
            // left in the structure.
            for (BlockPos b : placed) WorldChangeLedger.restore(level, b);
          })
          .thenSucceed();
    });

    // No cloud to hook at night.
    FwipGameTests.test("dart/fishing_reality_dart_cloud_night", h -> {
      FishingSky.Override o = sky(h, false, 0.0F, MoonPhase.FULL_MOON, 5.0F);
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 50f);
      cast(h, p, new Vec3(12.5D, 5.0D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(2, () -> h.assertTrue(kind(p) != 6,
              "no cloud at night"))
          .thenExecute(() -> FishingSky.remove(o))
          .thenSucceed();
    });

    // Placed cloud blocks are ledgered from the air they replaced and restored on expiry.
    FwipGameTests.test("dart/fishing_reality_dart_cloud_ledger", h -> {
      ServerLevel level = h.getLevel();
      Player p = angler(h, 2.5D, 1.0D, 2.5D, 0f, 0f);
      p.setOnGround(true);
      // The lifetime is huge so that only the one-tick expiry set below can remove these blocks.
      // That proves the restore comes from the expiry.
      List<BlockPos> placed = CloudChunksAccess.place(level, p, h.absolutePos(new BlockPos(8, 3, 8)), 3, 100_000);
      h.assertTrue(placed.size() == 9, "placed");
      for (BlockPos b : placed) {
        WorldChangeLedger.Entry e = WorldChangeLedger.entry(level, b);
        h.assertTrue(e != null && e.original().isAir() && "fwip:fishing_reality_dart".equals(e.owner()),
            "recorded before the change");
        // Expire almost at once, so the restore below comes from the expiry.
        WorldChangeLedger.setExpiry(level, b, 1);
      }
      h.startSequence()
          .thenExecuteAfter(12, () -> {
            for (BlockPos b : placed) {
              h.assertTrue(level.getBlockState(b).isAir() && !WorldChangeLedger.isRecorded(level, b),
                  "restored " + b);
            }
          })
          .thenSucceed();
    });
  }

  // --- The moon --------------------------------------------------------------------------------

  private static void moon() {
    // Cast at the moon's reflection and reel: a Lunar Oddity comes up on the hook and lands by
    // the angler.
    FwipGameTests.test("dart/fishing_reality_dart_moon", h -> {
      DartTestKit.seed(3L);
      pool(h);
      FishingSky.Override o = sky(h, false, 50.0F, MoonPhase.FULL_MOON, null);
      Player p = angler(h, 13.5D, 4.0D, 8.5D, 90f, 40f);

      // Find the reflection, then cast at it.
      ServerLevel level = h.getLevel();
      BlockPos water = h.absolutePos(new BlockPos(9, 1, 8));
      double surface = MoonReflection.surfaceY(level, water);
      Vec3 moonDir = MoonReflection.visibleMoon(level, Vec3.atCenterOf(water), 5.0D, false, 0.5D);
      h.assertTrue(moonDir != null, "the moon is up");
      Vec3 refl = MoonReflection.reflectionPoint(p.getEyePosition(), surface, moonDir);
      h.assertTrue(refl != null && h.getBounds().contains(refl),
          "the reflection is on the pool: " + refl);
      // The cast aims 0.3 below the surface at the reflection's x and z, so the dart enters the
      // water at that point.
      FishingTestAccess.cast(level, p, new Vec3(refl.x, surface - 0.3D, refl.z), true);

      h.startSequence()
          .thenExecuteAfter(2, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 4,
                "the hook is in the moon's reflection (kind " + kind(p) + ")");
            h.assertTrue(oddities(h).isEmpty(), "nothing yet");
            FishingTestAccess.reel(l, 200);
          })
          .thenExecuteAfter(2, () -> {
            List<LunarOddity> o2 = oddities(h);
            h.assertTrue(o2.size() == 1, "a Lunar Oddity comes up: " + o2.size());
            // It is on the hook now.
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 1 && l.host() == o2.get(0),
                "on the hook");
          })
          .thenWaitUntil(() -> h.assertTrue(line(p) == null, "landed"))
          .thenExecute(() -> {
            LunarOddity odd = oddities(h).get(0);
            // A landed oddity is freed: it is alive, and no stuck dart remains in it.
            h.assertTrue(odd.isAlive() && StuckDarts.list(odd).isEmpty(), "free, the hook out");
            h.assertTrue(odd.distanceTo(p) < 4.0D, "landed by the angler: " + odd.distanceTo(p));
            odd.discard();
            FishingSky.remove(o);
          })
          .thenSucceed();
    });

    // The reflection needs open, still water under a visible moon that is not new.
    FwipGameTests.test("dart/fishing_reality_dart_moon_conditions", h -> {
      ServerLevel level = h.getLevel();
      pool(h);
      Vec3 c = h.absoluteVec(new Vec3(8.5D, 1.9D, 8.5D));  // just above the water surface

      FishingSky.Override night = sky(h, false, 50.0F, MoonPhase.FULL_MOON, null);
      h.assertTrue(MoonReflection.visibleMoon(level, c, 5.0D, false, 1.0D) != null,
          "night, full moon: up");
      FishingSky.remove(night);

      FishingSky.Override day = sky(h, true, 50.0F, MoonPhase.FULL_MOON, null);
      h.assertTrue(MoonReflection.visibleMoon(level, c, 5.0D, false, 1.0D) == null,
          "no moon by day");
      FishingSky.remove(day);

      // In these tests angles 0 and 50 give a visible moon and 180 does not.
      FishingSky.Override set = sky(h, false, 180.0F, MoonPhase.FULL_MOON, null);
      h.assertTrue(MoonReflection.visibleMoon(level, c, 5.0D, false, 1.0D) == null,
          "the moon below the horizon");
      FishingSky.remove(set);

      FishingSky.Override dark = sky(h, false, 0.0F, MoonPhase.NEW_MOON, null);
      h.assertTrue(MoonReflection.visibleMoon(level, c, 5.0D, false, 1.0D) == null,
          "no reflection on a new moon");
      // The fourth argument lets a new moon still count as visible.
      h.assertTrue(MoonReflection.visibleMoon(level, c, 5.0D, true, 1.0D) != null,
          "unless configured");

      // The water itself: open and still - and each disqualification turns the answer off.
      h.assertTrue(MoonReflection.isStillOpenWater(level, h.absolutePos(new BlockPos(8, 1, 8))),
          "the pool is still open water");
      // The slab sits right on top of (8,1,8), so that water is no longer open to the sky.
      h.setBlock(8, 2, 8, Blocks.STONE_SLAB);
      h.assertFalse(MoonReflection.isStillOpenWater(level, h.absolutePos(new BlockPos(8, 1, 8))),
          "covered water");
      // LEVEL 3 is a non-source fluid level, so this block is flowing water.
      h.setBlock(9, 1, 8, Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 3));
      h.assertFalse(MoonReflection.isStillOpenWater(level, h.absolutePos(new BlockPos(9, 1, 8))),
          "flowing water");
      // The water checks above do not use the sky, so the new-moon override is only removed here.
      FishingSky.remove(dark);

      // By day, water is a fixed point.
      FishingSky.Override noon = sky(h, true, 180.0F, MoonPhase.FULL_MOON, null);
      Player p = angler(h, 13.5D, 4.0D, 6.5D, 90f, 40f);
      FishingTestAccess.cast(level, p, h.absoluteVec(new Vec3(7.5D, 1.5D, 6.5D)), true);
      h.startSequence()
          .thenExecuteAfter(6, () -> h.assertTrue(kind(p) == 3,
              "water by day: a fixed point (kind " + kind(p) + ")"))
          .thenExecute(() -> FishingSky.remove(noon))
          .thenSucceed();
    });

    // A cast away from the reflection point does not hook the moon.
    FwipGameTests.test("dart/fishing_reality_dart_moon_miss", h -> {
      pool(h);
      FishingSky.Override o = sky(h, false, 50.0F, MoonPhase.FULL_MOON, null);
      Player p = angler(h, 13.5D, 4.0D, 8.5D, 90f, 40f);
      ServerLevel level = h.getLevel();
      Vec3 refl = MoonReflection.reflectionPoint(p.getEyePosition(),
          MoonReflection.surfaceY(level, h.absolutePos(new BlockPos(9, 1, 8))),
          MoonReflection.visibleMoon(level, h.absoluteVec(new Vec3(9.0D, 2.0D, 8.0D)), 5.0D, false, 1.0D));
      h.assertTrue(refl != null, "reflection");
      // A 3.2-block shift along z keeps the cast on the pool but away from the reflection, so the
      // hook must not be kind 4.
      FishingTestAccess.cast(level, p, new Vec3(refl.x - 0.2D, refl.y - 0.3D, refl.z + 3.2D), true);
      h.startSequence()
          .thenExecuteAfter(6, () -> h.assertTrue(kind(p) != 4,
              "off the reflection: no moon"))
          .thenExecute(() -> FishingSky.remove(o))
          .thenSucceed();
    });
  }

  // --- The oddity ------------------------------------------------------------------------------

  private static void oddity() {
    // A Lunar Oddity targets no one, but an attacker is stung for 2 with a brief Slowness, and it
    // drifts away from its attacker.
    FwipGameTests.test("dart/fishing_reality_dart_oddity_sting", h -> {
      FishingSky.Override o = sky(h, false, 0.0F, MoonPhase.FULL_MOON, null);
      ServerLevel level = h.getLevel();
      LunarOddity odd = FishingTestAccess.spawnOddity(level, h.absoluteVec(new Vec3(8.5D, 2.0D, 8.5D)));
      h.assertTrue(odd != null, "spawned");
      Cow z = DartTestKit.mob(h, EntityTypes.COW, 10, 8, false);
      float hp = z.getHealth();
      h.assertTrue(odd.getTarget() == null, "it ignores everyone");
      // The hit itself is 1.0. The 2 damage checked below is the sting dealt back to the cow, not
      // a share of this hit.
      odd.hurtServer(level, level.damageSources().mobAttack(z), 1.0F);
      DartTestKit.assertNear(h, z.getHealth(), hp - 2.0F, 1e-3D,
          "stung for 2");
      MobEffectInstance slow = z.getEffect(MobEffects.SLOWNESS);
      // 40 ticks is 2 seconds. Amplifier 0 is Slowness I.
      h.assertTrue(slow != null && slow.getAmplifier() == 0 && slow.getDuration() <= 40, "brief Slowness I");

      Vec3 start = odd.position();
      h.startSequence()
          .thenExecuteAfter(30, () -> {
            // The cow stands at x=10, east of the oddity at 8.5, so drifting away means x falls by
            // more than 0.3 within 30 ticks.
            h.assertTrue(odd.position().x < start.x - 0.3D,
                "it drifts away from the attacker: " + start + " -> " + odd.position());
            h.assertTrue(odd.getTarget() == null, "and still attacks no one");
            odd.discard();
            FishingSky.remove(o);
          })
          .thenSucceed();
    });

    // Oddities float about a meter up and are bright at night; by day an unnamed one fades, and a
    // named one stays, dim and still.
    FwipGameTests.test("dart/fishing_reality_dart_oddity_day", h -> {
      FishingSky.Override night = sky(h, false, 0.0F, MoonPhase.FULL_MOON, null);
      ServerLevel level = h.getLevel();
      LunarOddity plain = FishingTestAccess.spawnOddity(level, h.absoluteVec(new Vec3(5.5D, 3.5D, 8.5D)));
      LunarOddity named = FishingTestAccess.spawnOddity(level, h.absoluteVec(new Vec3(11.5D, 3.5D, 8.5D)));
      h.assertTrue(plain != null && named != null, "spawned");
      named.setCustomName(Component.literal("Glim"));

      // The floor block at relative y=0 has its top face at y=1, so "over" is the height above the
      // floor surface.
      double floor = h.absoluteVec(new Vec3(0.0D, 1.0D, 0.0D)).y;
      // A one-element array lets a later lambda read the day override that an earlier step
      // creates. A local variable could not be reassigned from inside the lambda.
      FishingSky.Override[] dayRef = new FishingSky.Override[1];
      h.startSequence()
          .thenExecuteAfter(80, () -> {
            double over = plain.getY() - floor;
            h.assertTrue(over > 0.6D && over < 1.5D, "it floats about a meter up: " + over);
            h.assertFalse(plain.isDim(), "bright at night");
            FishingSky.remove(night);
            // The night override is swapped for a day one. The next step gives the oddities 35
            // ticks to react to sunrise.
            dayRef[0] = sky(h, true, 180.0F, MoonPhase.FULL_MOON, null);
          })
          .thenExecuteAfter(35, () -> {
            h.assertTrue(plain.isRemoved(), "the unnamed one faded at sunrise");
            h.assertTrue(named.isAlive() && named.isDim(), "the named one stays, dim");
            Vec3 v = named.getDeltaMovement();
            h.assertTrue(v.horizontalDistance() < 0.02D, "and still by day: " + v);
            named.discard();
            FishingSky.remove(dayRef[0]);
          })
          .thenSucceed();
    });

    // Each Lunar Oddity drops 1 to 2 Moon Jelly.
    FwipGameTests.test("dart/fishing_reality_dart_oddity_drops", h -> {
      FishingSky.Override o = sky(h, false, 0.0F, MoonPhase.FULL_MOON, null);
      ServerLevel level = h.getLevel();
      int total = 0;
      for (int i = 0; i < 4; i++) {
        LunarOddity odd = FishingTestAccess.spawnOddity(level, h.absoluteVec(new Vec3(3.5D + i * 3, 2.0D, 8.5D)));
        h.assertTrue(odd != null, "spawned");
        odd.hurtServer(level, level.damageSources().genericKill(), 1000.0F);
      }
      h.startSequence()
          .thenExecuteAfter(3, () -> {
            int n = items(h, FishingContent.MOON_JELLY.get());
            // Four oddities with 1 to 2 Moon Jelly each give a total between 4 and 8.
            h.assertTrue(n >= 4 && n <= 8, "1 to 2 Moon Jelly each: " + n);
            FishingSky.remove(o);
          })
          .thenSucceed();
    });

    // Moon Jelly is food: 2 hunger, 30 seconds of Night Vision, and a glow that lasts as long.
    FwipGameTests.test("dart/fishing_reality_dart_moon_jelly", h -> {
      ServerPlayer p = DartTestKit.realPlayer(h, 8.5D, 8.5D);
      try {
      // Starting at 10 leaves room under the maximum of 20, so the 2 nutrition shows up as exactly
      // 12.
      p.getFoodData().setFoodLevel(10);
      ItemStack jelly = new ItemStack(FishingContent.MOON_JELLY.get());
      h.assertTrue(jelly.get(DataComponents.FOOD) != null
          && jelly.get(DataComponents.FOOD).nutrition() == 2, "2 hunger");
      ItemStack left = jelly.finishUsingItem(h.getLevel(), p);
      h.assertTrue(p.getFoodData().getFoodLevel() == 12, "ate it: " + p.getFoodData().getFoodLevel());
      MobEffectInstance nv = p.getEffect(MobEffects.NIGHT_VISION);
      // 600 ticks is 30 seconds at 20 ticks per second.
      h.assertTrue(nv != null && nv.getDuration() == 600, "Night Vision for 30 seconds");
      h.assertTrue(MoonJellyItem.Glow.glowing(p),
          "the soft glow");
      h.assertTrue(left.isEmpty(), "eaten");
      // The glow ends with the Night Vision.
      p.removeEffect(MobEffects.NIGHT_VISION);
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            h.assertFalse(MoonJellyItem.Glow.glowing(p),
                "the glow ends with the Night Vision");
            DartTestKit.leave(h, p);
          })
          .thenSucceed();
      } catch (RuntimeException ex) {
        DartTestKit.leave(h, p);
        throw ex;
      }
    });
  }

  // --- The cut conditions and the reel ---------------------------------------------------------

  private static void line() {
    // Sneaking cuts the line, and leaves the dart where it cut.
    FwipGameTests.test("dart/fishing_reality_dart_cut_sneak", h -> {
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      h.setBlock(11, 1, 8, Blocks.COBBLESTONE);

      DartEntity d = cast(h, p, new Vec3(11.0D, 1.5D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            h.assertTrue(kind(p) == 3, "hooked");
            p.setShiftKeyDown(true);
          })
          .thenExecuteAfter(2, () -> {
            h.assertTrue(line(p) == null, "sneak cut the line");
            // Cut, not carried: the dart stays stuck in the block.
            h.assertTrue(d.isAlive() && d.isInGroundPublic(), "the dart stays in the block");
          })
          .thenSucceed();
    });

    // Switching the held item cuts the line; the dart stays in the mob.
    FwipGameTests.test("dart/fishing_reality_dart_cut_switch", h -> {
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      Cow cow = DartTestKit.puller(h, EntityTypes.COW, 10, 8);
      cast(h, p, new Vec3(10.5D, 1.6D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(3, () -> {
            h.assertTrue(kind(p) == 1, "hooked");
            // Slot 4 is away from the selected slot where the blowgun was placed, so the held item
            // changes.
            p.getInventory().setSelectedSlot(4);
          })
          .thenExecuteAfter(2, () -> {
            h.assertTrue(line(p) == null, "switching items cut the line");
            h.assertTrue(StuckDarts.newest(cow, s -> s.dartType().equals(DartTypes.FISHING_REALITY.id())) != null,
                "the dart stays in the cow");
          })
          .thenSucceed();
    });

    // Moving more than 32 blocks away cuts the line.
    FwipGameTests.test("dart/fishing_reality_dart_cut_distance", h -> {
      Player p = angler(h, 2.5D, 1.0D, 8.5D, -90f, 0f);
      h.setBlock(11, 1, 8, Blocks.COBBLESTONE);
      cast(h, p, new Vec3(11.0D, 1.5D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            h.assertTrue(kind(p) == 3, "hooked");
            // About 29 blocks from the hook: still within reach.
            p.setPos(p.getX() - 20.0D, p.getY(), p.getZ());
          })
          .thenExecuteAfter(2, () -> {
            h.assertTrue(line(p) != null, "29 blocks: still on");
            // Another 5 blocks makes 33.5, past the 32-block limit.
            p.setPos(p.getX() - 5.0D, p.getY(), p.getZ());
          })
          .thenExecuteAfter(2, () -> h.assertTrue(line(p) == null, "more than 32 blocks away: cut"))
          .thenSucceed();
    });

    // Reeling is the held key carried as a packet, and while it is held the blowgun does not fire
    // and blocks are not used.
    FwipGameTests.test("dart/fishing_reality_dart_reel_input", h -> {
      ServerPlayer p = DartTestKit.realPlayer(h, 2.5D, 8.5D);
      try {
      p.setItemInHand(InteractionHand.MAIN_HAND, gun());
      h.setBlock(11, 1, 8, Blocks.COBBLESTONE);
      DartEntity d = FishingTestAccess.cast(h.getLevel(), p,
          h.absoluteVec(new Vec3(11.0D, 1.5D, 8.5D)), true);
      h.assertTrue(d != null, "cast");
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            FishingLine l = FishingTestAccess.line(p);
            h.assertTrue(l != null && l.kind() == 3, "hooked");
            // While a line is hooked the blowgun is the reel, so using it returns FAIL instead of
            // firing.
            h.assertTrue(FwipCommon.onItemRightClick(p, p.getMainHandItem(), InteractionHand.MAIN_HAND)
                == InteractionResult.FAIL, "the blowgun is the reel, never a shot");
            BlockHitResult hit = new BlockHitResult(h.absoluteVec(new Vec3(11.0D, 1.5D, 8.5D)),
                Direction.WEST, h.absolutePos(new BlockPos(11, 1, 8)), false);
            h.assertTrue(FwipCommon.onUseItemOnBlock(p, InteractionHand.MAIN_HAND, hit)
                == InteractionResult.FAIL, "reeling at a block doesn't use the block");
            // Key down, through the payload handler.
            FwipPayloads.receiveServerbound(new FishingReelPayload(true), p);
          })
          .thenExecuteAfter(2, () -> {
            FishingLine l = FishingTestAccess.line(p);
            h.assertTrue(l != null && l.reeling(), "the held key reels");
            FishingTestAccess.cut(h.getLevel(), l);
          })
          .thenExecuteAfter(1, () -> {
            h.assertTrue(FishingTestAccess.line(p) == null, "cut");
            // The reel key is still held after the cut, so the blowgun stays blocked until the
            // key-up packet arrives.
            h.assertTrue(FishingTestAccess.blocksBlowgun(p), "still held: the blowgun stays quiet");
            FwipPayloads.receiveServerbound(new FishingReelPayload(false), p);
            h.assertFalse(FishingTestAccess.blocksBlowgun(p), "let go: the blowgun fires again");
            // With the key released, the handler returns null as it does for a normal shot.
            h.assertTrue(FwipCommon.onItemRightClick(p, p.getMainHandItem(), InteractionHand.MAIN_HAND) == null,
                "a normal shot");
            BlockHitResult hit = new BlockHitResult(h.absoluteVec(new Vec3(11.0D, 1.5D, 8.5D)),
                Direction.WEST, h.absolutePos(new BlockPos(11, 1, 8)), false);
            h.assertTrue(FwipCommon.onUseItemOnBlock(p, InteractionHand.MAIN_HAND, hit) == null,
                "and blocks react normally again");
            DartTestKit.leave(h, p);
          })
          .thenSucceed();
      } catch (RuntimeException ex) {
        DartTestKit.leave(h, p);
        throw ex;
      }
    });

    // A ripped chunk that loses its line falls and breaks, giving every one of its blocks' drops.
    FwipGameTests.test("dart/fishing_reality_dart_chunk_orphan", h -> {
      patch(h, 8, 12, 6, 10);
      Player p = angler(h, 3.5D, 6.0D, 8.5D, -90f, 40f);

      cast(h, p, new Vec3(10.5D, 3.0D, 8.5D));
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            FishingLine l = line(p);
            h.assertTrue(l != null && l.kind() == 2, "hooked");
            FishingTestAccess.reel(l, 60);
          })
          .thenWaitUntil(() -> h.assertTrue(!chunks(h).isEmpty(), "ripped"))
          .thenExecute(() -> {
            FishingLine l = line(p);
            // Discarding only the line leaves the chunk in the world with nothing reeling it.
            if (l != null) l.discard();  // the line is gone; the chunk carries on alone
          })
          .thenWaitUntil(() -> h.assertTrue(chunks(h).isEmpty(), "it falls and breaks"))
          .thenExecute(() -> h.assertTrue(items(h, Items.DIRT) == 18,
              "every block's drops, where it fell: " + items(h, Items.DIRT)))
          .thenSucceed();
    });
  }

  // --- Commands --------------------------------------------------------------------------------

  private static void misc() {
    // The fishing commands cast, reel and cut a real player's line, and spawn an oddity.
    FwipGameTests.test("dart/fishing_reality_dart_commands", h -> {
      ServerLevel level = h.getLevel();
      ServerPlayer p = DartTestKit.realPlayer(h, 2.5D, 8.5D);
      try {
      p.setItemInHand(InteractionHand.MAIN_HAND, gun());
      h.setBlock(11, 1, 8, Blocks.COBBLESTONE);
      // Output is suppressed so command feedback does not flood the test log.
      CommandSourceStack src = level.getServer().createCommandSourceStack()
          .withLevel(level).withSuppressedOutput();
      Vec3 t = h.absoluteVec(new Vec3(11.0D, 1.5D, 8.5D));

      run(level, src, "fwip fishing cast " + p.getStringUUID() + " " + coords(t) + " instant");
      h.startSequence()
          .thenExecuteAfter(2, () -> {
            FishingLine l = FishingTestAccess.line(p);
            h.assertTrue(l != null && l.kind() == 3, "cast by command");
            run(level, src, "fwip fishing reel " + p.getStringUUID() + " 5");
          })
          .thenExecuteAfter(1, () -> {
            FishingLine l = FishingTestAccess.line(p);
            h.assertTrue(l != null && l.reeling(), "reeled by command");
            run(level, src, "fwip fishing cut " + p.getStringUUID());
            // The cut command ends the line within the same tick, so this is checked right away.
            h.assertTrue(FishingTestAccess.line(p) == null, "cut by command");

            Vec3 o = h.absoluteVec(new Vec3(8.5D, 3.0D, 8.5D));
            run(level, src, "fwip fishing spawn_oddity " + coords(o));
            List<LunarOddity> list = oddities(h);
            h.assertTrue(list.size() == 1, "spawned by command");
            list.forEach(Entity::discard);
            DartTestKit.leave(h, p);
          })
          .thenSucceed();
      } catch (RuntimeException ex) {
        DartTestKit.leave(h, p);
        throw ex;
      }
    });
  }

  /** Runs a command through the dispatcher from the given source. */
  private static void run(ServerLevel level, CommandSourceStack src, String command) {
    try {
      level.getServer().getCommands().getDispatcher().execute(command, src);
    } catch (CommandSyntaxException e) {
      // Wrapping the checked exception lets lambdas call this. The message keeps the failing
      // command.
      throw new IllegalStateException("/" + command + " failed: " + e.getMessage(), e);
    }
  }

  /** Coordinates for a command argument, to three decimals. */
  private static String coords(Vec3 v) {
    // Locale.ROOT always uses '.' as the decimal separator, which the command parser expects. For
    // example, 1234.5 becomes "1234.500".
    return String.format(Locale.ROOT, "%.3f %.3f %.3f", v.x, v.y, v.z);
  }

  /** Shortcuts to the cloud centre and cloud placement, so tests drive them without a cast. */
  private static final class CloudChunksAccess {
    static BlockPos centre(ServerLevel level, Player p) {
      return FishingTestAccess.cloudCentre(level, p);
    }

    /**
     * Places a cloud of the given size at an explicit centre, so tests can do it without a cast.
     */
    static List<BlockPos> place(ServerLevel level, Player p, BlockPos centre, int size, int life) {
      return FishingTestAccess.placeCloud(level, p, centre, size, life);
    }
  }
}
