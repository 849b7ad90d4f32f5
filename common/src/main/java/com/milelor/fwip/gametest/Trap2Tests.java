/*
 * Registers game tests for seven trap darts and checks what each one does to mobs, bosses, players
 * and blocks. register() calls one group method per dart, and each group hands a named lambda to
 * FwipGameTests.test. Block impacts are driven by calling the behaviour's onHitBlock with a
 * DartBlockHit built by blockHit, while mob impacts go through DartTestKit.hit. The checks read
 * effect durations, block states, WorldChangeLedger entries, stuck-dart lists and spawned
 * entities. Positions are relative to the test structure and are converted with absolutePos or
 * absoluteVec wherever a world API is called directly. Timed outcomes are checked with
 * runAfterDelay after a fixed wait, or with succeedWhen, which polls until the lambda stops
 * throwing.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartShots;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.mind.MindAi;
import com.milelor.fwip.dart.behavior.trap.AmberCocoonBlock;
import com.milelor.fwip.dart.behavior.trap.AmberCocoonBlockEntity;
import com.milelor.fwip.dart.behavior.trap.AmberDart;
import com.milelor.fwip.dart.behavior.trap.AmberMob;
import com.milelor.fwip.dart.behavior.trap.BurrowedDartEntity;
import com.milelor.fwip.dart.behavior.trap.BurrowingDart;
import com.milelor.fwip.dart.behavior.trap.CobwebDart;
import com.milelor.fwip.dart.behavior.trap.DecoyDart;
import com.milelor.fwip.dart.behavior.trap.DecoyEntity;
import com.milelor.fwip.dart.behavior.trap.FungalBridgeDart;
import com.milelor.fwip.dart.behavior.trap.FungalShelfBlock;
import com.milelor.fwip.dart.behavior.trap.MatryoshkaDart;
import com.milelor.fwip.dart.behavior.trap.PocketDart;
import com.milelor.fwip.dart.behavior.trap.Trap2Util;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.registry.FwipComponents;
import com.milelor.fwip.registry.FwipItems;
import com.milelor.fwip.stuck.StuckDarts;
import com.milelor.fwip.world.WorldChangeLedger;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Game tests for the trap darts: Fungal Bridge, Decoy, Amber, Matryoshka, Cobweb, Burrowing
 * and Pocket.
 */
public final class Trap2Tests {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private Trap2Tests() {}

    /** The registered behaviour instance for a dart type, down-cast to its concrete class. */
    private static <T extends DartBehavior> T b(DartType t, Class<T> cls) {
        // Class.cast throws ClassCastException if the behaviour registered for the type is not of
        // the requested class, so a wiring mismatch fails the test right here rather than later.
        return cls.cast(DartBehaviors.get(t));
    }

    /** The status effect a dart type applies. */
    private static Holder<MobEffect> effect(DartType t) {
        // Checks compare against whatever effect holder the behaviour reports, not a fixed vanilla
        // effect, so they follow the behaviour's own choice of effect.
        return DartBehaviors.get(t).effectHolder();
    }

    /** The duration left on the mob's instance of a given effect, 0 if absent. */
    private static int left(LivingEntity e, Holder<MobEffect> effect) {
        MobEffectInstance i = e.getEffect(effect);
        // An absent effect reads as 0, so a check like "== 100" fails cleanly instead of throwing
        // when the effect was never applied.
        return i == null ? 0 : i.getDuration();
    }

    /** A block hit on the given face, at the face centre unless a point is given. */
    private static DartBlockHit blockHit(
            GameTestHelper h, DartType type, BlockPos rel, Direction face, @Nullable Vec3 at,
            net.minecraft.world.entity.@Nullable Entity shooter, boolean barbed
    ) {
        var level = h.getLevel();
        BlockPos pos = h.absolutePos(rel);
        // With no point given, the impact sits in the middle of the hit face: block centre plus
        // half the face's unit vector. For relative (8,0,8) and UP that is (8.5,0.5,8.5) +
        // (0,0.5,0) = (8.5,1,8.5). A given point is relative and is shifted by absoluteVec.
        Vec3 loc = at != null
                ? h.absoluteVec(at)
                : Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The block state is read when the hit is built, so blocks must be placed before this
        // call. The travel direction is the reverse of the face: an EAST-face hit travels along
        // (-1,0,0), into the wall.
        return new DartBlockHit(
                level, null, pos, face, level.getBlockState(pos), loc,
                Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()), shooter, type, barbed
        );
    }

    /** A survival-mode mock player at a relative spot on the ground. */
    private static Player mockPlayer(GameTestHelper h, int x, int z) {
        // Survival mode, so the player takes damage and effects the way a normal player does.
        Player p = h.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = h.absoluteVec(new Vec3(x + 0.5, 1, z + 0.5));
        // Snaps to the centre of the column at y = 1, which is standing on the floor layer at y =
        // 0, with yaw and pitch 0.
        p.snapTo(at.x, at.y, at.z, 0, 0);
        return p;
    }

    /** The barbed check: base impact x1.25, and the dart sticks barbed. */
    private static void assertBarbedHit(GameTestHelper h, LivingEntity e, float before) {
        // 2.5 is base damage 2.0 (asserted at the end of the file) × 1.25, within 0.01. This holds
        // only if nothing else hurt the mob between the health reading and the hit.
        DartTestKit.assertNear(h, before - e.getHealth(), 2.5, 0.01, "barbed impact");
        // Only index 0 is checked, so the barbed dart has to be the first and usually the only
        // dart stuck in the mob.
        h.assertTrue(
                !StuckDarts.list(e).isEmpty() && StuckDarts.list(e).get(0).barbed(),
                "stuck dart not barbed"
        );
    }

    /** Asserts that the dart just sticks on a block and places nothing. */
    private static void sticks(GameTestHelper h, DartType type) {
        // The hit lands on the top face of the floor block (8,0,8), with no shooter and no barbs.
        var out = DartBehaviors.get(type)
                .onHitBlock(blockHit(h, type, new BlockPos(8, 0, 8), Direction.UP, null, null, false));
        h.assertTrue(
                out == BlockOutcome.STICK,
                type.path() + " on a block should just stick, got " + out
        );
        // The cell right above the hit face is where a placing dart would put its block, so it
        // must stay air.
        h.assertTrue(h.getBlockState(new BlockPos(8, 1, 8)).isAir(), "nothing placed on the block");
        // succeed() ends the test, which is why callers pass this helper as the whole test body.
        h.succeed();
    }

    /** Whether a hover name uses the given translation key with the given mob as its first argument. */
    private static boolean namedAfter(Component name, String key, String mob) {
        // Fails fast when the name isn't a translatable component, uses another key, has no
        // arguments, or has a first argument that isn't itself a Component.
        if (!(name.getContents() instanceof TranslatableContents t) || !t.getKey().equals(key)
                || t.getArgs().length == 0 || !(t.getArgs()[0] instanceof Component arg)) {
            return false;
        }
        // A translatable argument, such as a mob type's name, is matched by its key. Anything
        // else, such as a literal custom name, is matched by its text containing the string, so a
        // literal "Bob" matches "Bob".
        return arg.getContents() instanceof TranslatableContents at
                ? at.getKey().equals(mob)
                : arg.getString().contains(mob);
    }

    /** The item entities in the test structure. */
    private static List<ItemEntity> items(GameTestHelper h) {
        // Counts every item entity inside the structure bounds, so an "empty" check also catches
        // drops from sources other than the dart under test.
        return h.getLevel().getEntitiesOfClass(ItemEntity.class, h.getBounds());
    }

    /**
     * Each call adds one dart's group of named tests. The names all start with "dart/" and are
     * passed straight to FwipGameTests.test.
     */
    public static void register() {
        fungalBridge();
        decoy();
        amber();
        matryoshka();
        cobweb();
        burrowing();
        pocket();
    }

    // ── Fungal Bridge ────────────────────────────────────────────────────────

    private static void fungalBridge() {
        FwipGameTests.test("dart/fungal_bridge_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.FUNGAL_BRIDGE, pig);
            // 100 ticks is the base caps duration on an ordinary mob. The boss case expects 25 and
            // the player case 50, both scaled from this value.
            h.assertTrue(left(pig, effect(DartTypes.FUNGAL_BRIDGE)) == 100, "caps last 100 ticks");
            var slow = pig.getEffect(MobEffects.SLOWNESS);
            // Amplifier 0 is Slowness I, and its length matches the caps' 100 ticks.
            h.assertTrue(
                    slow != null && slow.getAmplifier() == 0 && slow.getDuration() == 100,
                    "Slowness I for 100"
            );
            // The visual flag under "fwip:fungal_caps" must be set to 1 on the struck mob.
            h.assertTrue(DartDataManager.visual(pig, "fwip:fungal_caps") == 1, "caps visual not set");
            // A mob hit still keeps the dart stuck in it: exactly one.
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });
        // a hit on a wall grows a shelf outward from it, row by row
        FwipGameTests.test("dart/fungal_bridge_dart_wall_shelf", h -> {
            // Stone wall at x = 3, y 1 to 4, z 5 to 11. It is wider than the 3-wide shelf, so
            // every shelf row has wall behind it.
            for (int y = 1; y <= 4; y++) {
                for (int z = 5; z <= 11; z++) {
                    h.setBlock(3, y, z, Blocks.STONE);
                }
            }
            // The point (4, 2.3, 8.5) lies on the east face of (3,2,8), 0.3 of the way up the
            // block. A lower-half impact gives bottom-half shelves.
            var out = DartBehaviors.get(DartTypes.FUNGAL_BRIDGE).onHitBlock(blockHit(
                    h, DartTypes.FUNGAL_BRIDGE, new BlockPos(3, 2, 8), Direction.EAST,
                    new Vec3(4, 2.3, 8.5), null, false
            ));
            h.assertTrue(out == BlockOutcome.CONSUMED, "a growing shelf uses the dart up");
            // The row against the wall (x = 4) exists straight away, while the far row (x = 8)
            // does not yet, which shows the shelf grows over time.
            h.assertBlockPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(4, 2, 8));
            h.assertBlockNotPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(8, 2, 8));
            // After 6 ticks the next row out (x = 5) must be there.
            h.runAfterDelay(6, () -> h.assertBlockPresent(
                    FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(5, 2, 8)
            ));
            // By 22 ticks the full shelf must exist: x 4 to 8 by z 7 to 9, which is 5 long and 3
            // wide, 15 blocks.
            h.runAfterDelay(22, () -> {
                for (int x = 4; x <= 8; x++) {
                    for (int z = 7; z <= 9; z++) {
                        BlockPos p = new BlockPos(x, 2, z);
                        h.assertBlockPresent(FungalBridgeDart.FUNGAL_SHELF.get(), p);
                        h.assertTrue(
                                h.getBlockState(p).getValue(FungalShelfBlock.TYPE) == SlabType.BOTTOM,
                                "surface at y+0.5 means bottom shelves"
                        );
                        // Ledger entries are keyed by world position, hence absolutePos. Each one
                        // must name the dart as its owner.
                        var e = WorldChangeLedger.entry(h.getLevel(), h.absolutePos(p));
                        h.assertTrue(
                                e != null && "fwip:fungal_bridge_dart".equals(e.owner()),
                                "shelf block not in the ledger at " + p
                        );
                        // Every shelf block must have a pending block tick, which is what crumbles
                        // it.
                        h.assertTrue(h.getLevel().getBlockTicks().hasScheduledTick(
                                h.absolutePos(p), FungalBridgeDart.FUNGAL_SHELF.get()
                        ), "no crumble tick at " + p);
                    }
                }
                // nothing beyond the shelf's length or width
                h.assertBlockNotPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(9, 2, 8));
                h.assertBlockNotPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(6, 2, 10));
                // the far row crumbles first
                long far = WorldChangeLedger.entry(
                        h.getLevel(), h.absolutePos(new BlockPos(8, 2, 8))
                ).expiry();
                // The far row has the earlier expiry even though it grew last, so the shelf breaks
                // up from its tip back toward the wall.
                long near = WorldChangeLedger.entry(
                        h.getLevel(), h.absolutePos(new BlockPos(4, 2, 8))
                ).expiry();
                // If this order were reversed, the row at the wall would vanish first and leave
                // the outer rows standing with nothing between them and the wall.
                h.assertTrue(far < near, "far row must crumble before the row at the wall");
                // Lifetime is measured at the 22-tick check, and the window from 1150 to 1300
                // leaves slack around the stated 1,200.
                long life = far - h.getLevel().getGameTime();
                h.assertTrue(life > 1150 && life < 1300, "the shelf lasts about 1,200 ticks, ledger says " + life);
                h.succeed();
            });
        });
        // a high impact on the wall grows top-half shelves
        FwipGameTests.test("dart/fungal_bridge_dart_top_half", h -> {
            // A single wall column is enough here, since only the first shelf block is inspected.
            for (int y = 1; y <= 4; y++) {
                h.setBlock(3, y, 8, Blocks.STONE);
            }
            // The impact is 0.9 of the way up the block. The upper-half case gives a top-half
            // shelf, so its walking surface is flush with y + 1.
            DartBehaviors.get(DartTypes.FUNGAL_BRIDGE).onHitBlock(blockHit(
                    h, DartTypes.FUNGAL_BRIDGE, new BlockPos(3, 2, 8), Direction.EAST,
                    new Vec3(4, 2.9, 8.5), null, false
            ));
            BlockState s = h.getBlockState(new BlockPos(4, 2, 8));
            h.assertTrue(
                    s.is(FungalBridgeDart.FUNGAL_SHELF.get())
                            && s.getValue(FungalShelfBlock.TYPE) == SlabType.TOP,
                    "an impact at y+0.9 grows a top-half shelf (surface at y+1)"
            );
            h.succeed();
        });
        // the scheduled tick crumbles a shelf back to air and clears its ledger entry
        FwipGameTests.test("dart/fungal_bridge_dart_crumbles", h -> {
            // Same wall and impact as the wall-shelf case, so the first shelf sits at (4,2,8).
            for (int y = 1; y <= 4; y++) {
                h.setBlock(3, y, 8, Blocks.STONE);
            }
            DartBehaviors.get(DartTypes.FUNGAL_BRIDGE).onHitBlock(blockHit(
                    h, DartTypes.FUNGAL_BRIDGE, new BlockPos(3, 2, 8), Direction.EAST,
                    new Vec3(4, 2.3, 8.5), null, false
            ));
            BlockPos p = new BlockPos(4, 2, 8);
            BlockState s = h.getBlockState(p);
            // Calling tick directly runs the crumble logic now instead of waiting about 1,200
            // ticks for the scheduled tick.
            s.tick(h.getLevel(), h.absolutePos(p), h.getLevel().getRandom());
            h.assertTrue(h.getBlockState(p).isAir(), "crumbled shelf restores the air");
            // A crumbled shelf must also drop its ledger entry, or a later restore pass could act
            // on a cell the shelf no longer holds.
            h.assertFalse(
                    WorldChangeLedger.isRecorded(h.getLevel(), h.absolutePos(p)),
                    "ledger entry left behind"
            );
            h.succeed();
        });
        // shelves never replace existing blocks: the planks stop their row
        FwipGameTests.test("dart/fungal_bridge_dart_no_replace", h -> {
            // Wall from z 6 to 10 covers the three shelf rows at z 7 to 9.
            for (int y = 1; y <= 4; y++) {
                for (int z = 6; z <= 10; z++) {
                    h.setBlock(3, y, z, Blocks.STONE);
                }
            }
            // Planks sit in the middle row, two cells out from the first shelf cell (x = 4).
            h.setBlock(6, 2, 8, Blocks.OAK_PLANKS);
            DartBehaviors.get(DartTypes.FUNGAL_BRIDGE).onHitBlock(blockHit(
                    h, DartTypes.FUNGAL_BRIDGE, new BlockPos(3, 2, 8), Direction.EAST,
                    new Vec3(4, 2.3, 8.5), null, false
            ));
            h.runAfterDelay(22, () -> {
                h.assertBlockPresent(Blocks.OAK_PLANKS, new BlockPos(6, 2, 8));
                h.assertBlockPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(5, 2, 8));
                // The blocked row stops at the planks: x = 5 grows, but nothing grows past them at
                // x = 7.
                h.assertBlockNotPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(7, 2, 8));
                // The side row at z = 7 is not blocked, so it still reaches the full length at x =
                // 8.
                h.assertBlockPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(8, 2, 7));
                h.succeed();
            });
        });
        // on a floor it grows a 3x3 pad one block high
        FwipGameTests.test("dart/fungal_bridge_dart_floor_pad", h -> {
            // Hitting the top face of the floor takes the floor branch rather than the wall
            // branch.
            var out = DartBehaviors.get(DartTypes.FUNGAL_BRIDGE).onHitBlock(blockHit(
                    h, DartTypes.FUNGAL_BRIDGE, new BlockPos(8, 0, 8), Direction.UP,
                    null, null, false
            ));
            h.assertTrue(out == BlockOutcome.CONSUMED, "the pad uses the dart up");
            // Only the centre pad cell has to exist at once. The rest must be there by 22 ticks.
            h.assertBlockPresent(FungalBridgeDart.FUNGAL_SHELF.get(), new BlockPos(8, 1, 8));
            h.runAfterDelay(22, () -> {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockState s = h.getBlockState(new BlockPos(8 + dx, 1, 8 + dz));
                        // Each of the 9 cells around (8,1,8) must be a DOUBLE shelf, which is a
                        // full block, so the pad is one block tall.
                        h.assertTrue(
                                s.is(FungalBridgeDart.FUNGAL_SHELF.get())
                                        && s.getValue(FungalShelfBlock.TYPE) == SlabType.DOUBLE,
                                "pad block missing at " + dx + "," + dz
                        );
                    }
                }
                // nothing grew above the 1 block
                h.assertTrue(h.getBlockState(new BlockPos(8, 2, 8)).isAir(), "the pad is 1 block high");
                h.succeed();
            });
        });
        // a ceiling hit grows nothing; the dart just sticks
        FwipGameTests.test("dart/fungal_bridge_dart_ceiling", h -> {
            // The ceiling block is at y = 4, hit on its DOWN face.
            h.setBlock(8, 4, 8, Blocks.STONE);
            var out = DartBehaviors.get(DartTypes.FUNGAL_BRIDGE).onHitBlock(blockHit(
                    h, DartTypes.FUNGAL_BRIDGE, new BlockPos(8, 4, 8), Direction.DOWN,
                    null, null, false
            ));
            // The dart sticks instead of being consumed, and no shelf is grown downward.
            h.assertTrue(out == BlockOutcome.STICK, "a ceiling hit just sticks");
            h.succeed();
        });
        FwipGameTests.test("dart/fungal_bridge_dart_pull_reduce", h -> {
            DartTestKit.seed(71);
            // The pull behaviour under test depends on this rule, so the rule is asserted first.
            h.assertTrue(DartTypes.FUNGAL_BRIDGE.pullRule() == PullRule.REDUCE, "Fungal Bridge's pull rule is Reduce");
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.FUNGAL_BRIDGE, v);
            // The starting caps duration is read right after the hit, as the baseline for the
            // reduction check.
            int start = left(v, effect(DartTypes.FUNGAL_BRIDGE));
            // succeedWhen reruns the check each tick until it passes: the villager must have no
            // dart left, and both the caps and the Slowness must be more than 40 ticks under the
            // starting length.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                int caps = left(v, effect(DartTypes.FUNGAL_BRIDGE));
                h.assertTrue(caps < start - 40, "caps not reduced by the pull (" + start + " -> " + caps + ")");
                h.assertTrue(left(v, MobEffects.SLOWNESS) < start - 40, "slowness not reduced by the pull");
            });
        });
        FwipGameTests.test("dart/fungal_bridge_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            // Hit with no shooter and with barbs.
            DartTestKit.hit(h, DartTypes.FUNGAL_BRIDGE, pig, null, true);
            assertBarbedHit(h, pig, before);
            // A barbed hit still applies the caps effect.
            DartTestKit.assertEffect(h, pig, effect(DartTypes.FUNGAL_BRIDGE), true);
            h.succeed();
        });
        FwipGameTests.test("dart/fungal_bridge_dart_boss", h -> {
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.FUNGAL_BRIDGE, g);
            // Bosses get 0.25 of the duration: 100 × 0.25 = 25.
            h.assertTrue(left(g, effect(DartTypes.FUNGAL_BRIDGE)) == 25, "boss: x0.25 duration (25)");
            h.succeed();
        });
        FwipGameTests.test("dart/fungal_bridge_dart_player", h -> {
            Player p = mockPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.FUNGAL_BRIDGE, p);
            // Players get half: 100 × 0.5 = 50, for both the caps and the Slowness.
            h.assertTrue(left(p, effect(DartTypes.FUNGAL_BRIDGE)) == 50, "players: x0.5 duration (50)");
            h.assertTrue(left(p, MobEffects.SLOWNESS) == 50, "players: Slowness for 50");
            h.succeed();
        });
    }

    // ── Decoy ────────────────────────────────────────────────────────────────

    /** The decoy in the structure, if any. */
    private static @Nullable DecoyEntity decoyIn(GameTestHelper h) {
        // Returns the first decoy found, or null, so each check assumes at most one decoy in the
        // structure.
        List<DecoyEntity> l = h.getLevel().getEntitiesOfClass(DecoyEntity.class, h.getBounds());
        return l.isEmpty() ? null : l.get(0);
    }

    private static void decoy() {
        // on a block: a decoy wearing the shooter's equipment and skin
        FwipGameTests.test("dart/decoy_dart_on_block", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            ItemStack chest = new ItemStack(Items.LEATHER_CHESTPLATE);
            // A dyed colour marks the chestplate, so the copy check can prove that item components
            // carry over, not just the item type.
            chest.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366CC));
            p.setItemSlot(EquipmentSlot.CHEST, chest);
            p.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
            // The shooter is passed in the hit, which is the only source the decoy has for
            // equipment, owner and skin.
            var out = DartBehaviors.get(DartTypes.DECOY).onHitBlock(blockHit(
                    h, DartTypes.DECOY, new BlockPos(8, 0, 8), Direction.UP, null, p, false
            ));
            h.assertTrue(out == BlockOutcome.CONSUMED, "the decoy uses the dart up");
            DecoyEntity d = decoyIn(h);
            h.assertTrue(d != null, "no decoy");
            // Decoy max health is 4, within 1e-4.
            DartTestKit.assertNear(h, d.getMaxHealth(), 4.0, 1.0e-4, "decoy health");
            // Decoy lifetime is 300 ticks when it spawns.
            h.assertTrue(d.lifetime() == 300, "decoy lasts 300, got " + d.lifetime());
            ItemStack dc = d.getItemBySlot(EquipmentSlot.CHEST);
            // The chestplate, its dye and the exact colour value must all survive the copy.
            h.assertTrue(
                    dc.is(Items.LEATHER_CHESTPLATE)
                            && dc.get(DataComponents.DYED_COLOR) != null
                            && dc.get(DataComponents.DYED_COLOR).rgb() == 0x3366CC,
                    "the decoy wears the shooter's dyed armour"
            );
            h.assertTrue(d.getMainHandItem().is(Items.IRON_SWORD), "the decoy holds the shooter's item");
            // The owner UUID ties the decoy to the shooter, and the target-redirect case relies on
            // that link.
            h.assertTrue(p.getUUID().equals(d.ownerUuid()), "decoy owner");
            // The skin profile's id must be the shooter's UUID, so the decoy shows the shooter's
            // skin.
            h.assertTrue(d.profile().partialProfile().id().equals(p.getUUID()), "decoy skin profile is the shooter's");
            DartTestKit.leave(h, p);
            h.succeed();
        });
        FwipGameTests.test("dart/decoy_dart_lures", h -> {
            // a hostile nearby picks the decoy over the shooter
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            // The zombie starts much nearer the decoy at (8.5, 8.5) than the player at (2, 2), so
            // target selection has an obvious nearest choice.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 12, 12, true);
            // Spawned straight through the behaviour, with the real player as owner, at structure
            // position (8.5, 1, 8.5).
            DecoyEntity d = b(DartTypes.DECOY, DecoyDart.class).spawn(
                    h.getLevel(), h.absoluteVec(new Vec3(8.5, 1, 8.5)), 0, p
            );
            h.assertTrue(d != null, "no decoy");
            // Polls until the zombie's own target selection settles on the decoy, which may take
            // several ticks.
            h.succeedWhen(() -> {
                h.assertTrue(
                        z.getTarget() == d,
                        "the zombie should go for the decoy before the shooter, target=" + z.getTarget()
                );
                DartTestKit.leave(h, p);
            });
        });
        // a hostile targeting the shooter is redirected to the decoy
        FwipGameTests.test("dart/decoy_dart_redirects_shooter_target", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 12, 12, false);
            DecoyEntity d = b(DartTypes.DECOY, DecoyDart.class).spawn(
                    h.getLevel(), h.absoluteVec(new Vec3(8.5, 1, 8.5)), 0, p
            );
            // Redirection happens inside setTarget itself: the next line reads the target without
            // waiting a tick.
            z.setTarget(p);
            h.assertTrue(z.getTarget() == d, "a hostile picking the shooter picks the decoy instead");
            DartTestKit.leave(h, p);
            h.succeed();
        });
        // With a helmet it still pops like the straw it is.
        FwipGameTests.test("dart/decoy_dart_pops", h -> {
            // The decoy has no owner here, so only its health handling is exercised.
            DecoyEntity d = b(DartTypes.DECOY, DecoyDart.class).spawn(
                    h.getLevel(), h.absoluteVec(new Vec3(8.5, 1, 8.5)), 0, null
            );
            d.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.DIAMOND_HELMET));
            // 3 generic damage against 4 max health must leave it alive at 1.
            d.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 3);
            h.assertTrue(d.isAlive(), "3 damage should not break a 4-health decoy");
            // armour gives the decoy no protection, so 3 damage leaves 1 health
            h.assertTrue(
                    Math.abs(d.getHealth() - 1.0f) < 1.0e-3,
                    "the diamond helmet gives a straw decoy no protection"
            );
            // A further 10 damage is far beyond the 1 health left, so the decoy must break.
            d.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 10);
            // Two ticks give time for the removal and for any drop to appear before the checks
            // run.
            h.runAfterDelay(2, () -> {
                h.assertTrue(d.isRemoved(), "broken decoy should pop");
                // Every item entity in the structure counts, so even the helmet it wore must not
                // drop.
                h.assertTrue(items(h).isEmpty(), "a decoy drops nothing");
                h.succeed();
            });
        });
        FwipGameTests.test("dart/decoy_dart_expires", h -> {
            DecoyEntity d = b(DartTypes.DECOY, DecoyDart.class).spawn(
                    h.getLevel(), h.absoluteVec(new Vec3(8.5, 1, 8.5)), 0, null
            );
            // A 5-tick lifetime, checked at 8 ticks, so the expiry path finishes well inside the
            // test.
            d.setLifetime(5);
            h.runAfterDelay(8, () -> {
                h.assertTrue(d.isRemoved(), "decoy should vanish when its time is up");
                h.succeed();
            });
        });
        // on a mob: a decoy appears 2 blocks from the target, which attacks it, and the dart
        // still sticks
        FwipGameTests.test("dart/decoy_dart_on_mob", h -> {
            // The shooter at (2,8) and the zombie at (10,8) stand on one line, 8 blocks apart.
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 8);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 10, 8, false);
            DartTestKit.hit(h, DartTypes.DECOY, z, p, false);
            DecoyEntity d = decoyIn(h);
            h.assertTrue(d != null, "no decoy next to the target");
            // Only horizontal distance counts, since height is ignored. The window from 1.8 to 3.0
            // allows for placement slack around 2 blocks.
            double dist = Math.sqrt(Math.pow(d.getX() - z.getX(), 2) + Math.pow(d.getZ() - z.getZ(), 2));
            h.assertTrue(dist > 1.8 && dist < 3.0, "decoy should appear 2 blocks from the target, was " + dist);
            // the target attacks the decoy, not the shooter
            h.assertTrue(z.getTarget() == d, "the target attacks the decoy");
            // The dart still sticks in the target as well as making the decoy.
            DartTestKit.assertStuck(h, z, 1);
            DartTestKit.leave(h, p);
            h.succeed();
        });
        // barbed: the barbed impact, and the decoy still appears
        FwipGameTests.test("dart/decoy_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.DECOY, pig, null, true);
            assertBarbedHit(h, pig, before);
            // The barbed path must not skip the decoy.
            h.assertTrue(decoyIn(h) != null, "barbed still makes a decoy");
            h.succeed();
        });
        // bosses: the decoy still appears and draws the boss
        FwipGameTests.test("dart/decoy_dart_boss", h -> {
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.DECOY, g);
            DecoyEntity d = decoyIn(h);
            h.assertTrue(d != null, "a Utility dart works on bosses: the decoy appears");
            // Bosses, unlike ordinary mobs in other darts, are not exempt: the boss must target
            // the decoy.
            h.assertTrue(g.getTarget() == d, "the boss goes for the decoy");
            h.succeed();
        });
        // the pull: its decoy stays where it stands
        FwipGameTests.test("dart/decoy_dart_pull_none", h -> {
            DartTestKit.seed(72);
            h.assertTrue(DartTypes.DECOY.pullRule() == PullRule.NONE, "Decoy's pull rule is None");
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.DECOY, v);
            // The decoy is captured right after the hit. The null check inside the poll covers the
            // case where none was made.
            DecoyEntity d = decoyIn(h);
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                // Pulling the dart out must leave the decoy alive.
                h.assertTrue(d != null && d.isAlive(), "pulling the dart does not remove the decoy");
            });
        });
        FwipGameTests.test("dart/decoy_dart_player", h -> {
            Player target = mockPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.DECOY, target);
            h.assertTrue(decoyIn(h) != null, "a decoy appears next to a hit player");
            h.succeed();
        });
    }

    // ── Amber ────────────────────────────────────────────────────────────────

    /** The cocoon's master entity at a relative position. */
    private static @Nullable AmberCocoonBlockEntity cocoonAt(GameTestHelper h, BlockPos rel) {
        BlockState s = h.getBlockState(rel);
        // Returns null if the cell is not a cocoon, so callers asserting on be != null catch a
        // missing cocoon.
        if (!(s.getBlock() instanceof AmberCocoonBlock)) return null;
        // masterEntity resolves the one block entity that holds the data from any cell of a
        // multi-cell cocoon.
        return AmberCocoonBlock.masterEntity(h.getLevel(), h.absolutePos(rel), s);
    }

    private static void amber() {
        FwipGameTests.test("dart/amber_dart_seals", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // The zombie's 5 of 20 health is 25%, under the 30% seal line.
            z.setHealth(5); // 25% of 20: the seal threshold is 30%
            DartTestKit.hit(h, DartTypes.AMBER, z);
            h.assertTrue(z.isRemoved(), "a mob at 30% health or less is sealed and leaves the world");
            // The cocoon's bottom cell sits where the zombie stood, one above the floor.
            BlockState s = h.getBlockState(new BlockPos(8, 1, 8));
            h.assertTrue(
                    s.is(AmberDart.COCOON.get()) && s.getValue(AmberCocoonBlock.SIZE) == AmberMob.Size.TALL,
                    "a zombie gets a tall (1 x 2) cocoon"
            );
            h.assertBlockPresent(AmberDart.COCOON.get(), new BlockPos(8, 2, 8));
            // Reading through the TOP cell (8,2,8) checks that master lookup works from a non-base
            // cell.
            AmberCocoonBlockEntity be = cocoonAt(h, new BlockPos(8, 2, 8));
            h.assertTrue(
                    be != null && be.data() != null && be.data().mob().type() == EntityTypes.ZOMBIE,
                    "the zombie is saved in the cocoon"
            );
            // Health is read from the saved tag, with -1 as the default, so a missing Health tag
            // fails instead of passing by accident.
            DartTestKit.assertNear(
                    h, be.data().mob().copyTagWithoutId().getFloatOr("Health", -1), 5, 1.0e-3, "saved health"
            );
            // a sealed mob keeps NO identity — a copied item must never clone one
            h.assertFalse(be.data().mob().contains("UUID"), "a sealed mob keeps no UUID (a copied item never clones an identity)");
            h.succeed();
        });
        // small mobs get a one-block cocoon
        FwipGameTests.test("dart/amber_dart_seals_small_mob", h -> {
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            // A chicken's 1 of 4 health is 25%, under the 30% line.
            c.setHealth(1); // 25% of 4: the threshold is 30%
            DartTestKit.hit(h, DartTypes.AMBER, c);
            h.assertTrue(
                    c.isRemoved() && h.getBlockState(new BlockPos(8, 1, 8)).is(AmberDart.COCOON.get()),
                    "the weak chicken is sealed, not killed"
            );
            AmberCocoonBlockEntity be = cocoonAt(h, new BlockPos(8, 1, 8));
            // The mob is saved at its current health, not healed to full.
            DartTestKit.assertNear(
                    h, be.data().mob().copyTagWithoutId().getFloatOr("Health", -1), 1, 1.0e-3, "sealed at the health it had"
            );
            h.succeed();
        });
        // the cocoon's size matches the mob
        FwipGameTests.test("dart/amber_dart_sizes", h -> {
            // The chicken at (3,3) and the spider at (10,10) are far enough apart that their
            // cocoons can't overlap.
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 3, 3, false);
            c.setHealth(1);
            Spider s = DartTestKit.mob(h, EntityTypes.SPIDER, 10, 10, false);
            // A spider's 4 of 16 health is 25%, under the line.
            s.setHealth(4);
            // seal is called directly with a null third argument, skipping the dart hit.
            b(DartTypes.AMBER, AmberDart.class).seal(h.getLevel(), c, null);
            b(DartTypes.AMBER, AmberDart.class).seal(h.getLevel(), s, null);
            BlockState small = h.getBlockState(new BlockPos(3, 1, 3));
            h.assertTrue(
                    small.is(AmberDart.COCOON.get()) && small.getValue(AmberCocoonBlock.SIZE) == AmberMob.Size.SMALL,
                    "a chicken gets a 1-block cocoon"
            );
            // A SMALL cocoon takes only one cell.
            h.assertTrue(h.getBlockState(new BlockPos(3, 2, 3)).isAir(), "a small cocoon is one block");
            int big = 0;
            // The scan box is larger than 2 × 2 × 2 around the spider, so it catches the cocoon
            // wherever it is anchored. Every cocoon cell found must be BIG, and there must be
            // exactly 8.
            for (int x = 8; x <= 11; x++) {
                for (int y = 1; y <= 3; y++) {
                    for (int z = 8; z <= 11; z++) {
                        BlockState st = h.getBlockState(new BlockPos(x, y, z));
                        if (st.is(AmberDart.COCOON.get())) {
                            big++;
                            h.assertTrue(
                                    st.getValue(AmberCocoonBlock.SIZE) == AmberMob.Size.BIG,
                                    "spider cocoon cell not BIG"
                            );
                        }
                    }
                }
            }
            h.assertTrue(big == 8, "a spider gets a 2 x 2 x 2 cocoon, cells=" + big);
            h.succeed();
        });
        // a healthy mob is not sealed, only slowed
        FwipGameTests.test("dart/amber_dart_healthy", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // At full health the pig is above 30%, so the amber only slows it.
            DartTestKit.hit(h, DartTypes.AMBER, pig);
            h.assertFalse(pig.isRemoved(), "a healthy mob is not sealed");
            var slow = pig.getEffect(MobEffects.SLOWNESS);
            // Amplifier 1 is Slowness II, for 100 ticks.
            h.assertTrue(
                    slow != null && slow.getAmplifier() == 1 && slow.getDuration() == 100,
                    "Slowness II for 100"
            );
            DartTestKit.assertEffect(h, pig, effect(DartTypes.AMBER), true);
            // An unsealed mob keeps the dart stuck in it.
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });
        // using the cocoon cracks it open and the mob steps out
        FwipGameTests.test("dart/amber_dart_crack_open", h -> {
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            c.setHealth(1);
            b(DartTypes.AMBER, AmberDart.class).seal(h.getLevel(), c, null);
            BlockPos cell = new BlockPos(8, 1, 8);
            Player p = mockPlayer(h, 5, 5);
            BlockState s = h.getBlockState(cell);
            // useWithoutItem stands in for an empty-hand right-click by the mock player on the
            // cocoon's top face.
            s.useWithoutItem(
                    h.getLevel(), p,
                    new BlockHitResult(h.absoluteVec(new Vec3(8.5, 1.5, 8.5)), Direction.UP, h.absolutePos(cell), false)
            );
            h.assertTrue(h.getBlockState(cell).isAir(), "a cracked cocoon is gone");
            // Only living chickens count, so a released chicken that died at once would fail the
            // size check.
            List<Chicken> out = h.getLevel().getEntitiesOfClass(Chicken.class, h.getBounds(), Entity::isAlive);
            h.assertTrue(out.size() == 1, "the chicken steps out");
            DartTestKit.assertNear(h, out.get(0).getHealth(), 1, 1.0e-3, "released at the health it had");
            h.succeed();
        });
        // the item: mining the cocoon drops it, it shows the mob's name, and using it on a block
        // places the cocoon again
        FwipGameTests.test("dart/amber_dart_mine_carry_place", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // 4 of 20 is 20% health.
            z.setHealth(4); // 20%
            z.setCustomName(Component.literal("Bob"));
            b(DartTypes.AMBER, AmberDart.class).seal(h.getLevel(), z, null);
            // A real ServerPlayer is needed for gameMode.destroyBlock, which runs a normal player
            // block break, drops included.
            ServerPlayer p = DartTestKit.realPlayer(h, 4, 8);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WOODEN_PICKAXE));
            // mined from the tall cocoon's TOP cell: one item, whole cocoon gone
            p.gameMode.destroyBlock(h.absolutePos(new BlockPos(8, 2, 8)));
            h.assertTrue(
                    h.getBlockState(new BlockPos(8, 1, 8)).isAir()
                            && h.getBlockState(new BlockPos(8, 2, 8)).isAir(),
                    "the whole cocoon is mined"
            );
            List<ItemEntity> drops = items(h);
            h.assertTrue(
                    drops.size() == 1 && drops.get(0).getItem().is(AmberDart.COCOON_ITEM.get()),
                    "mining with any pickaxe drops the cocoon item"
            );
            ItemStack cocoon = drops.get(0).getItem();
            // The AMBER_MOB component on the item must carry the saved zombie.
            AmberMob d = cocoon.get(AmberDart.AMBER_MOB.get());
            h.assertTrue(
                    d != null && d.mob().type() == EntityTypes.ZOMBIE,
                    "the item carries the mob"
            );
            // the mob's own name shows
            h.assertTrue(
                    namedAfter(cocoon.getHoverName(), "item.fwip.amber_cocoon.with", "Bob"),
                    "the item shows the mob's name, got " + cocoon.getHoverName()
            );
            // pick it up, place it (a tall one: the cell above must be clear)
            h.assertTrue(
                    h.getLevel().getEntitiesOfClass(Zombie.class, h.getBounds(), Entity::isAlive).isEmpty(),
                    "the mob stays in the amber"
            );
            // The dropped entity is removed, and an independent copy of its stack goes into the
            // player's hand for placing.
            drops.get(0).discard();
            p.setItemInHand(InteractionHand.MAIN_HAND, cocoon.copy());
            // Aimed at the top face of floor block (12,0,12), so the cocoon goes at y 1 and y 2. A
            // tall cocoon needs the cell above clear.
            BlockHitResult on = new BlockHitResult(
                    h.absoluteVec(new Vec3(12.5, 1, 12.5)), Direction.UP, h.absolutePos(new BlockPos(12, 0, 12)), false
            );
            // useOn with a UseOnContext stands in for the player right-clicking the block with the
            // item.
            p.getMainHandItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, on));
            h.assertBlockPresent(AmberDart.COCOON.get(), new BlockPos(12, 1, 12));
            h.assertBlockPresent(AmberDart.COCOON.get(), new BlockPos(12, 2, 12));
            // a placed cocoon cracks open like a sealed one
            BlockState s = h.getBlockState(new BlockPos(12, 2, 12));
            // The placed cocoon is cracked through its top cell, as with a sealed one.
            s.useWithoutItem(
                    h.getLevel(), p,
                    new BlockHitResult(h.absoluteVec(new Vec3(12.5, 2.5, 12.5)), Direction.UP, h.absolutePos(new BlockPos(12, 2, 12)), false)
            );
            List<Zombie> out = h.getLevel().getEntitiesOfClass(Zombie.class, h.getBounds(), Entity::isAlive);
            // The released zombie keeps its sealed health of 4.
            h.assertTrue(
                    out.size() == 1 && Math.abs(out.get(0).getHealth() - 4) < 1.0e-3,
                    "Bob steps out with the health he had"
            );
            // Cracking from the top cell also clears the bottom cell.
            h.assertTrue(h.getBlockState(new BlockPos(12, 1, 12)).isAir(), "cracked open");
            DartTestKit.leave(h, p);
            h.succeed();
        });
        // overwriting the cocoon must not lose the sealed mob
        FwipGameTests.test("dart/amber_dart_never_lost", h -> {
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            c.setHealth(1);
            b(DartTypes.AMBER, AmberDart.class).seal(h.getLevel(), c, null);
            // Overwriting the cocoon's only cell with stone bypasses normal breaking. The sealed
            // chicken must still come back as a live entity.
            h.setBlock(8, 1, 8, Blocks.STONE);
            h.assertTrue(
                    h.getLevel().getEntitiesOfClass(Chicken.class, h.getBounds(), Entity::isAlive).size() == 1,
                    "a sealed mob must never be lost"
            );
            h.succeed();
        });
        // bosses are immune: Slowness at x0.25, no seal
        FwipGameTests.test("dart/amber_dart_boss", h -> {
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            // 6 of an elder guardian's 80 health is 7.5%, which would be sealable if bosses
            // weren't excluded.
            g.setHealth(6); // would be sealable for a real mob, but not for a boss
            DartTestKit.hit(h, DartTypes.AMBER, g);
            h.assertFalse(g.isRemoved(), "bosses can't be sealed");
            // Bosses get 0.25 of the Slowness: 100 × 0.25 = 25.
            h.assertTrue(left(g, MobEffects.SLOWNESS) == 25, "boss: Slowness at x0.25 (25)");
            h.succeed();
        });
        // players are slowed at x0.5 and never sealed
        FwipGameTests.test("dart/amber_dart_player", h -> {
            Player p = mockPlayer(h, 8, 8);
            // A player at 5 health is under 30%, which would seal a mob.
            p.setHealth(5); // below the seal threshold
            DartTestKit.hit(h, DartTypes.AMBER, p);
            var slow = p.getEffect(MobEffects.SLOWNESS);
            // Players keep amplifier 1 (Slowness II) at half length: 100 × 0.5 = 50.
            h.assertTrue(
                    slow != null && slow.getAmplifier() == 1 && slow.getDuration() == 50,
                    "players: Slowness II for 50, never sealed"
            );
            h.succeed();
        });
        FwipGameTests.test("dart/amber_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.AMBER, pig, null, true);
            assertBarbedHit(h, pig, before);
            h.succeed();
        });
        // on blocks it just sticks
        FwipGameTests.test("dart/amber_dart_on_block", h -> sticks(h, DartTypes.AMBER));
        FwipGameTests.test("dart/amber_dart_pull_none", h -> {
            DartTestKit.seed(73);
            h.assertTrue(DartTypes.AMBER.pullRule() == PullRule.NONE, "Amber's pull rule is None");
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.AMBER, v);
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                // The Pull rule is None, so over 30 ticks of Slowness must still be left once the
                // dart is gone.
                h.assertTrue(left(v, MobEffects.SLOWNESS) > 30, "pulling doesn't shorten the slowness");
            });
        });
    }

    // ── Matryoshka ───────────────────────────────────────────────────────────

    /** The server's live minis of the test player. */
    private static List<Mob> minis(ServerPlayer owner) {
        // Looked up by the owner's UUID, so the result covers only minis tied to this player.
        return MatryoshkaDart.minisOf(owner.getUUID());
    }

    private static void matryoshka() {
        // a marked mob that dies pops a mini copy of itself
        FwipGameTests.test("dart/matryoshka_dart", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // The hit names the real player as shooter, and that links later minis to the player's
            // UUID.
            DartTestKit.hit(h, DartTypes.MATRYOSHKA, z, p, false);
            // The mark lasts 600 ticks on an ordinary mob.
            h.assertTrue(left(z, effect(DartTypes.MATRYOSHKA)) == 600, "mark lasts 600");
            // 1000 generic damage is lethal, so the marked zombie dies and its death spawns the
            // mini.
            z.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 1000);
            // Three ticks let the death and the mini spawn finish before the count.
            h.runAfterDelay(3, () -> {
                List<Mob> m = minis(p);
                h.assertTrue(m.size() == 1 && m.get(0) instanceof Zombie, "a tiny zombie pops out, minis=" + m);
                Mob mini = m.get(0);
                // the mini: 40% scale, 30% health, 50% attack damage
                DartTestKit.assertNear(h, mini.getAttributeValue(Attributes.SCALE), 0.40, 1.0e-4, "mini scale");
                DartTestKit.assertNear(h, mini.getMaxHealth(), 6.0, 1e-3, "mini max health (30%)");
                DartTestKit.assertNear(h, mini.getAttributeValue(Attributes.ATTACK_DAMAGE), 1.5, 1e-3, "mini attack damage (50%)");
                h.assertFalse(mini.isNoAi(), "the mini fights (its AI is on)");
                // The mini starts with no stuck darts, even though its original had one.
                h.assertTrue(StuckDarts.list(mini).isEmpty(), "the mini carries none of the original's darts");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // a Matryoshka hit that kills still leaves a mini
        FwipGameTests.test("dart/matryoshka_dart_killing_hit", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, false);
            // With 1 health, the dart hit itself is the killing blow.
            z.setHealth(1);
            DartTestKit.hit(h, DartTypes.MATRYOSHKA, z, p, false); // the hit kills it
            h.runAfterDelay(3, () -> {
                h.assertTrue(minis(p).size() == 1, "a Matryoshka Dart that kills still pops a mini");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // the mini attacks what its shooter attacks
        FwipGameTests.test("dart/matryoshka_dart_fights", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 5, 5, false);
            // spawnMini is called directly with a source mob and the owner's UUID, skipping both
            // mark and death.
            Mob mini = b(DartTypes.MATRYOSHKA, MatryoshkaDart.class).spawnMini(
                    h.getLevel(), z, p.getUUID()
            );
            h.assertTrue(mini != null, "no mini");
            // The source zombie is discarded so that it can't be picked as a target or be confused
            // with the mini.
            z.discard();
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 12, false);
            // setLastHurtMob records what the shooter is fighting, and the mini is expected to
            // follow it.
            p.setLastHurtMob(pig); // the shooter has it out with the pig
            h.succeedWhen(() -> {
                // Both MindAi's forced target and the mob's own target must point at the pig.
                h.assertTrue(
                        MindAi.forcedTarget(mini) == pig && mini.getTarget() == pig,
                        "the mini attacks what its shooter attacks"
                );
                DartTestKit.leave(h, p);
            });
        });
        FwipGameTests.test("dart/matryoshka_dart_loyal", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 5, 5, false);
            Mob mini = b(DartTypes.MATRYOSHKA, MatryoshkaDart.class).spawnMini(
                    h.getLevel(), z, p.getUUID()
            );
            z.discard();
            // setTarget is refused on the spot: the next line reads the target without waiting a
            // tick.
            mini.setTarget(p); // the one thing a mini must never do
            h.assertTrue(mini.getTarget() != p, "a mini never targets its own shooter");
            DartTestKit.leave(h, p);
            h.succeed();
        });
        // at most three minis per shooter; a fourth removes the oldest
        FwipGameTests.test("dart/matryoshka_dart_max_three", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            MatryoshkaDart m = b(DartTypes.MATRYOSHKA, MatryoshkaDart.class);
            Mob first = null;
            // Four pigs at x = 4, 6, 8 and 10 each give a mini. Each source is discarded after its
            // mini spawns.
            for (int i = 0; i < 4; i++) {
                Pig src = DartTestKit.mob(h, EntityTypes.PIG, 4 + 2 * i, 8, false);
                Mob mini = m.spawnMini(h.getLevel(), src, p.getUUID());
                if (i == 0) first = mini;
                src.discard();
            }
            Mob oldest = first;
            // Three minis remain after four spawns, and the first one spawned is the one removed.
            h.assertTrue(minis(p).size() == 3, "max 3 minis per shooter, got " + minis(p).size());
            h.assertTrue(oldest != null && oldest.isRemoved(), "the oldest mini vanished to make room");
            DartTestKit.leave(h, p);
            h.succeed();
        });
        // a mini vanishes when its time runs out, leaving nothing
        FwipGameTests.test("dart/matryoshka_dart_vanishes", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Pig src = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Mob mini = b(DartTypes.MATRYOSHKA, MatryoshkaDart.class).spawnMini(
                    h.getLevel(), src, p.getUUID()
            );
            src.discard();
            // The mini's state is read by the key "fwip:matryoshka_mini". Its left() starts at
            // 600.
            MatryoshkaDart.MiniState st = DartDataManager.state(mini, "fwip:matryoshka_mini", MatryoshkaDart.MiniState.class);
            h.assertTrue(st != null && st.left() == 600, "the mini fights for 600");
            // cut the mini's remaining time down to 3 ticks
            DartDataManager.putState(mini, new MatryoshkaDart.MiniState(p.getUUID(), 3, h.getLevel().getGameTime()));
            // Checked after 6 ticks, twice the remaining time.
            h.runAfterDelay(6, () -> {
                h.assertTrue(mini.isRemoved(), "the mini vanishes in a puff when its time is up");
                h.assertTrue(items(h).isEmpty(), "a vanished mini leaves nothing");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // a killed mini drops no loot and no XP
        FwipGameTests.test("dart/matryoshka_dart_no_loot", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Cow src = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            Mob mini = b(DartTypes.MATRYOSHKA, MatryoshkaDart.class).spawnMini(
                    h.getLevel(), src, p.getUUID()
            );
            src.discard();
            // Player-attack damage is the kind that normally yields loot and experience, so their
            // absence counts.
            mini.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(p), 1000);
            // 25 ticks runs past the vanilla 20-tick death animation, after which experience orbs
            // would appear.
            h.runAfterDelay(25, () -> {
                h.assertTrue(items(h).isEmpty(), "a mini drops no loot");
                h.assertTrue(
                        h.getLevel().getEntitiesOfClass(ExperienceOrb.class, h.getBounds()).isEmpty(),
                        "a mini drops no XP"
                );
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // bosses are neither marked nor copied
        FwipGameTests.test("dart/matryoshka_dart_boss", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.MATRYOSHKA, g, p, false);
            // The mark effect must be absent on the boss.
            DartTestKit.assertEffect(h, g, effect(DartTypes.MATRYOSHKA), false);
            // spawnMini returns null for a boss, so the boss is refused at copy time too.
            h.assertTrue(
                    b(DartTypes.MATRYOSHKA, MatryoshkaDart.class).spawnMini(
                            h.getLevel(), g, p.getUUID()
                    ) == null,
                    "bosses can't be copied"
            );
            DartTestKit.leave(h, p);
            h.succeed();
        });
        // players are marked at x0.5 but never copied
        FwipGameTests.test("dart/matryoshka_dart_player", h -> {
            Player target = mockPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.MATRYOSHKA, target);
            // Players are marked for half: 600 × 0.5 = 300.
            h.assertTrue(left(target, effect(DartTypes.MATRYOSHKA)) == 300, "players are marked at x0.5 (300)");
            target.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 1000);
            h.runAfterDelay(3, () -> {
                // isMini filters all mobs in the structure, so any mini from the dead player would
                // show up here.
                h.assertTrue(
                        h.getLevel().getEntitiesOfClass(Mob.class, h.getBounds(), MatryoshkaDart::isMini).isEmpty(),
                        "no mini from a player"
                );
                h.succeed();
            });
        });
        // pulling the dart removes the mark
        FwipGameTests.test("dart/matryoshka_dart_pull_cancel", h -> {
            DartTestKit.seed(74);
            h.assertTrue(DartTypes.MATRYOSHKA.pullRule() == PullRule.CANCEL, "Matryoshka's pull rule is Cancel");
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.MATRYOSHKA, v);
            // Once the dart is pulled, both the effect and the mark state under
            // "fwip:matryoshka_mark" must be gone.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                DartTestKit.assertEffect(h, v, effect(DartTypes.MATRYOSHKA), false);
                h.assertTrue(
                        DartDataManager.state(v, "fwip:matryoshka_mark", MatryoshkaDart.MarkState.class) == null,
                        "mark state left"
                );
            });
        });
        FwipGameTests.test("dart/matryoshka_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.MATRYOSHKA, pig, null, true);
            assertBarbedHit(h, pig, before);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.MATRYOSHKA), true);
            h.succeed();
        });
        FwipGameTests.test("dart/matryoshka_dart_on_block", h -> sticks(h, DartTypes.MATRYOSHKA));
        // triggering pops a mini out of a living marked mob
        FwipGameTests.test("dart/matryoshka_dart_trigger", h -> {
            ServerPlayer p = DartTestKit.realPlayer(h, 2, 2);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.MATRYOSHKA, pig, p, false);
            // trigger returns true when it pops a mini.
            h.assertTrue(DartBehaviors.get(DartTypes.MATRYOSHKA).trigger(pig), "trigger should pop a mini");
            // The mini comes out while the pig is still alive.
            h.assertTrue(minis(p).size() == 1 && pig.isAlive(), "the mini pops out of the living pig");
            // Triggering uses up the mark.
            DartTestKit.assertEffect(h, pig, effect(DartTypes.MATRYOSHKA), false);
            DartTestKit.leave(h, p);
            h.succeed();
        });
    }

    // ── Cobweb ───────────────────────────────────────────────────────────────

    private static void cobweb() {
        // the net, the hold, the visual — and what's left behind when it wears off
        FwipGameTests.test("dart/cobweb_dart", h -> {
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 8, true);
            DartTestKit.hit(h, DartTypes.COBWEB, z);
            // The net lasts 60 ticks on an ordinary mob.
            h.assertTrue(left(z, effect(DartTypes.COBWEB)) == 60, "netted for 60");
            // The hold key "fwip:cobweb_net" must be present, and MobControl must deny moving,
            // turning and attacking.
            h.assertTrue(
                    MobControl.isHeld(z, "fwip:cobweb_net") && !MobControl.mayMove(z)
                            && !MobControl.mayTurn(z) && !MobControl.mayAttack(z),
                    "a netted mob can't move, turn or attack"
            );
            h.assertTrue(DartDataManager.visual(z, "fwip:cobweb_net") == 1, "net visual");
            // Checked at 64 ticks, just past the 60-tick net.
            h.runAfterDelay(64, () -> {
                DartTestKit.assertEffect(h, z, effect(DartTypes.COBWEB), false);
                h.assertFalse(MobControl.isHeld(z, "fwip:cobweb_net"), "net hold released");
                // the net leaves a cobweb at the mob's feet
                BlockPos feet = z.blockPosition();
                h.assertTrue(h.getLevel().getBlockState(feet).is(Blocks.COBWEB), "a cobweb is left at its feet");
                var e = WorldChangeLedger.entry(h.getLevel(), feet);
                h.assertTrue(e != null && "fwip:cobweb_dart".equals(e.owner()), "the feet web is in the ledger");
                // The web was placed when the net ended, about 4 ticks before this check, so the
                // remaining life must fall in (190, 200].
                long life = e.expiry() - h.getLevel().getGameTime();
                h.assertTrue(life > 190 && life <= 200, "the feet web lasts 200, ledger says " + life);
                h.succeed();
            });
        });
        // on a block: a 3x3 patch of webs in the air in front of the hit face
        FwipGameTests.test("dart/cobweb_dart_on_block", h -> {
            // Stone wall at x = 3 from z 6 to 10, so the patch in front of the east face has wall
            // behind it.
            for (int y = 1; y <= 4; y++) {
                for (int z = 6; z <= 10; z++) {
                    h.setBlock(3, y, z, Blocks.STONE);
                }
            }
            // The planks take one of the patch's nine cells.
            h.setBlock(4, 3, 9, Blocks.OAK_PLANKS); // an obstruction inside the patch
            // Hitting the east face of (3,2,8) centres the patch on (4,2,8): x = 4, y 1 to 3, z 7
            // to 9.
            var out = DartBehaviors.get(DartTypes.COBWEB).onHitBlock(blockHit(
                    h, DartTypes.COBWEB, new BlockPos(3, 2, 8), Direction.EAST, null, null, false
            ));
            h.assertTrue(out == BlockOutcome.CONSUMED, "the web patch uses the dart up");
            // a 3x3 face patch, in air only
            int webs = 0;
            for (int y = 1; y <= 3; y++) {
                for (int z = 7; z <= 9; z++) {
                    BlockPos p = new BlockPos(4, y, z);
                    if (h.getBlockState(p).is(Blocks.COBWEB)) {
                        webs++;
                        var e = WorldChangeLedger.entry(h.getLevel(), h.absolutePos(p));
                        // Each web is checked on the tick it was placed, so its expiry is exactly
                        // 400 ticks away.
                        h.assertTrue(
                                e != null && e.expiry() - h.getLevel().getGameTime() == 400,
                                "patch webs last 400"
                        );
                    }
                }
            }
            // 9 cells minus the planks cell leaves 8 webs, so webs only go into air.
            h.assertTrue(webs == 8, "a 3x3 patch in air only (one cell was planks), webs=" + webs);
            h.assertBlockPresent(Blocks.OAK_PLANKS, new BlockPos(4, 3, 9));
            h.succeed();
        });
        // a dart web drops nothing when cut
        FwipGameTests.test("dart/cobweb_dart_drops_nothing", h -> {
            BlockPos cell = new BlockPos(8, 1, 8);
            // placeWeb is called directly, with no owner, facing UP, for 400 ticks.
            CobwebDart.placeWeb(h.getLevel(), h.absolutePos(cell), null, Direction.UP, 400);
            ServerPlayer p = DartTestKit.realPlayer(h, 6, 8);
            // A sword breaking a vanilla cobweb normally yields string, so an empty drop list
            // shows the dart web differs.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            p.gameMode.destroyBlock(h.absolutePos(cell));
            h.assertTrue(h.getBlockState(cell).isAir(), "the sword cuts the web");
            h.runAfterDelay(2, () -> {
                h.assertTrue(items(h).isEmpty(), "a dart web drops nothing");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // a dart web is restored to air when its time is up
        FwipGameTests.test("dart/cobweb_dart_restores", h -> {
            BlockPos cell = new BlockPos(8, 1, 8);
            // An 8-tick web, checked at 16 ticks.
            CobwebDart.placeWeb(h.getLevel(), h.absolutePos(cell), null, Direction.UP, 8);
            h.assertBlockPresent(Blocks.COBWEB, cell);
            h.runAfterDelay(16, () -> {
                h.assertTrue(h.getBlockState(cell).isAir(), "the web is restored to air on time");
                h.assertTrue(items(h).isEmpty(), "restoring drops nothing");
                h.succeed();
            });
        });
        // pulling the dart ends the net but still leaves a cobweb
        FwipGameTests.test("dart/cobweb_dart_pull_reduce", h -> {
            DartTestKit.seed(75);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            // The net is applied directly for 380 ticks, far longer than the 60 a normal hit
            // gives, so ending the effect falls to the pull.
            b(DartTypes.COBWEB, CobwebDart.class).applyEffect(v, null, 380, 1);
            // Sticks a Cobweb dart by hand at the villager's centre, so there is something to
            // pull.
            StuckDarts.add(
                    v, DartTypes.COBWEB, false, v.getBoundingBox().getCenter(), new Vec3(0, 0, 1), null
            );
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                DartTestKit.assertEffect(h, v, effect(DartTypes.COBWEB), false);
                // Even a net ended by the pull leaves a web at the villager's feet.
                h.assertTrue(
                        h.getLevel().getBlockState(v.blockPosition()).is(Blocks.COBWEB),
                        "the torn-off net still leaves a cobweb"
                );
            });
        });
        // bosses are never netted
        FwipGameTests.test("dart/cobweb_dart_boss_immune", h -> {
            ElderGuardian w = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.COBWEB, w);
            DartTestKit.assertEffect(h, w, effect(DartTypes.COBWEB), false);
            // No hold is placed on the boss either.
            h.assertFalse(MobControl.isHeld(w, "fwip:cobweb_net"), "bosses are never netted");
            h.succeed();
        });
        // players are netted for 30 ticks
        FwipGameTests.test("dart/cobweb_dart_player", h -> {
            Player p = mockPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.COBWEB, p);
            // Players are netted for half: 60 × 0.5 = 30.
            h.assertTrue(left(p, effect(DartTypes.COBWEB)) == 30, "players: netted for 30");
            h.succeed();
        });
        FwipGameTests.test("dart/cobweb_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.COBWEB, pig, null, true);
            assertBarbedHit(h, pig, before);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.COBWEB), true);
            h.succeed();
        });
    }

    // ── Burrowing ────────────────────────────────────────────────────────────

    /** The burrowed dart in the structure, if any. */
    private static @Nullable BurrowedDartEntity burrowedIn(GameTestHelper h) {
        // Returns the first burrowed dart found, or null.
        List<BurrowedDartEntity> l = h.getLevel().getEntitiesOfClass(BurrowedDartEntity.class, h.getBounds());
        return l.isEmpty() ? null : l.get(0);
    }

    /** Places dirt, hits its top with a burrowing dart and returns the buried dart entity. */
    private static BurrowedDartEntity burrow(GameTestHelper h, int x, int z, boolean barbed) {
        // Dirt replaces the floor cell, giving the soft, top-facing ground the dart needs.
        h.setBlock(x, 0, z, Blocks.DIRT);
        var out = DartBehaviors.get(DartTypes.BURROWING).onHitBlock(blockHit(
                h, DartTypes.BURROWING, new BlockPos(x, 0, z), Direction.UP, null, null, barbed
        ));
        // A burrow uses the dart up rather than sticking it.
        h.assertTrue(out == BlockOutcome.CONSUMED, "a burrowing dart digs into dirt");
        BurrowedDartEntity e = burrowedIn(h);
        h.assertTrue(e != null, "no burrowed dart");
        return e;
    }

    private static void burrowing() {
        FwipGameTests.test("dart/burrowing_dart_on_block", h -> {
            BurrowedDartEntity e = burrow(h, 8, 8, false);
            // The burrowed dart waits up to 600 ticks.
            h.assertTrue(e.waitLeft() == 600, "it waits up to 600");
            h.assertTrue(e.dartType() == DartTypes.BURROWING, "it holds the dart");
            h.succeed();
        });
        // a hostile mob on the spot sets it off: 4 damage, a small launch, the dart sticking in
        FwipGameTests.test("dart/burrowing_dart_erupts", h -> {
            BurrowedDartEntity e = burrow(h, 8, 8, false);
            // Single-element arrays let the tick lambdas store the creeper and the peak speed.
            Creeper[] z = new Creeper[1];
            double[] vy = {0};
            // The creeper appears 15 ticks after burrowing, right on the spot.
            h.runAfterDelay(15, () -> z[0] = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false));
            // track the highest upward speed the creeper reaches
            h.onEachTick(() -> {
                // Keeps the highest upward speed seen on any tick, since the launch lasts only a
                // moment.
                if (z[0] != null) vy[0] = Math.max(vy[0], z[0].getDeltaMovement().y);
            });
            h.succeedWhen(() -> {
                h.assertTrue(z[0] != null && e.isRemoved(), "the buried dart erupts under a hostile mob");
                // A creeper's 20 health minus 4 is 16.
                DartTestKit.assertNear(h, z[0].getHealth(), 16, 1.0e-3, "eruption: 4 damage");
                DartTestKit.assertStuck(h, z[0], 1);
                // The dart that sticks in the creeper must be the Burrowing type.
                h.assertTrue(
                        StuckDarts.list(z[0]).get(0).dartType().equals(DartTypes.BURROWING.id()),
                        "the burrowing dart sticks in it"
                );
                // Peak upward speed must exceed 0.3.
                h.assertTrue(vy[0] > 0.3, "the mob is launched up, vy=" + vy[0]);
            });
        });
        // players, pets, villagers and iron golems never set it off
        FwipGameTests.test("dart/burrowing_dart_ignores_friends", h -> {
            BurrowedDartEntity e = burrow(h, 8, 8, false);
            // The villager stands right on the spot. The golem and the wolf are one block to
            // either side.
            DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, false);
            IronGolem g = DartTestKit.mob(h, EntityTypes.IRON_GOLEM, 9, 8, false);
            Wolf w = DartTestKit.mob(h, EntityTypes.WOLF, 7, 8, false);
            Player owner = mockPlayer(h, 2, 2);
            // The wolf is tamed by a mock player, which makes it a pet.
            w.tame(owner);
            // The real player stands inside the spot's column, slightly off centre.
            ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 9.2);
            h.runAfterDelay(40, () -> {
                // After 40 ticks the burrowed dart must still be waiting.
                h.assertFalse(e.isRemoved(), "never at players, pets, villagers or iron golems");
                // The golem's health is unchanged, so no eruption hit it.
                h.assertTrue(g.getHealth() == g.getMaxHealth(), "the golem was hurt");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
        // on anything but soft, top-facing ground: it just sticks, and nothing is dug
        FwipGameTests.test("dart/burrowing_dart_other_block", h -> {
            // The floor here is not soft, so the dart sticks and nothing is dug.
            var out = DartBehaviors.get(DartTypes.BURROWING).onHitBlock(blockHit(
                    h, DartTypes.BURROWING, new BlockPos(8, 0, 8), Direction.UP, null, null, false
            ));
            h.assertTrue(out == BlockOutcome.STICK, "on stone it just sticks");
            h.assertTrue(burrowedIn(h) == null, "no burrow in stone");
            // a soft block face-on isn't ground either
            h.setBlock(3, 1, 8, Blocks.DIRT);
            // Dirt hit on its EAST face is soft but faces sideways, so it still just sticks.
            var side = DartBehaviors.get(DartTypes.BURROWING).onHitBlock(blockHit(
                    h, DartTypes.BURROWING, new BlockPos(3, 1, 8), Direction.EAST, null, null, false
            ));
            h.assertTrue(side == BlockOutcome.STICK, "only the top face of a soft block");
            h.succeed();
        });
        // after its wait it gives up and drops the dart back as an item
        FwipGameTests.test("dart/burrowing_dart_times_out", h -> {
            BurrowedDartEntity e = burrow(h, 8, 8, false);
            // setup resets the wait to 5 ticks and keeps the same dart stack.
            e.setup(e.dartStack(), null, 5);
            h.runAfterDelay(10, () -> {
                h.assertTrue(e.isRemoved(), "it gives up after its wait");
                List<ItemEntity> it = items(h);
                // Exactly one item drops, and it is the plain Burrowing dart.
                h.assertTrue(
                        it.size() == 1 && it.get(0).getItem().is(FwipItems.dart(DartTypes.BURROWING)),
                        "it pops back out as a dart item"
                );
                h.succeed();
            });
        });
        // a barbed dart erupts for 4.5 damage and sticks barbed
        FwipGameTests.test("dart/burrowing_dart_barbed", h -> {
            BurrowedDartEntity e = burrow(h, 8, 8, true);
            // The barbed flag carries through from the hit to the buried entity.
            h.assertTrue(e.barbed(), "barbed dart burrows barbed");
            Creeper[] z = new Creeper[1];
            h.runAfterDelay(15, () -> z[0] = DartTestKit.mob(h, EntityTypes.CREEPER, 8, 8, false));
            h.succeedWhen(() -> {
                h.assertTrue(z[0] != null && e.isRemoved(), "no eruption");
                // 20 − 4.5 = 15.5 for the barbed eruption.
                DartTestKit.assertNear(h, z[0].getHealth(), 15.5, 1.0e-3, "barbed eruption: 4.5 damage");
                h.assertTrue(StuckDarts.list(z[0]).get(0).barbed(), "sticks barbed");
            });
        });
        // on a mob: the normal 2 damage, and the dart sticks
        FwipGameTests.test("dart/burrowing_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            float before = pig.getHealth();
            DartTestKit.hit(h, DartTypes.BURROWING, pig);
            // A mob hit takes base damage 2.0, within 0.01.
            DartTestKit.assertNear(h, before - pig.getHealth(), 2.0, 0.01, "on mob: 2 damage");
            DartTestKit.assertStuck(h, pig, 1);
            h.succeed();
        });
        // no pull rule; the one-block launch speed stays under a jump
        FwipGameTests.test("dart/burrowing_dart_pull_none", h -> {
            h.assertTrue(DartTypes.BURROWING.pullRule() == PullRule.NONE, "Burrowing's pull rule is None");
            // With gravity 0.08, a 1-block rise needs a speed over 0.3 but under 0.42, which is
            // the vanilla jump speed.
            h.assertTrue(
                    BurrowingDart.velocityForHeight(1.0, 0.08) > 0.3
                            && BurrowingDart.velocityForHeight(1.0, 0.08) < 0.42,
                    "1-block launch speed sits under a vanilla jump"
            );
            h.succeed();
        });
    }

    // ── Pocket ───────────────────────────────────────────────────────────────

    /** A Pocketed Dart holding a named rabbit with full data; the mob itself is discarded. */
    private static ItemStack pocketed(GameTestHelper h) {
        // The rabbit is made in a far corner at (2,14), away from later targets.
        Rabbit r = DartTestKit.mob(h, EntityTypes.RABBIT, 2, 14, false);
        // Health 2 and a custom name make the release checks able to tell the saved rabbit from a
        // fresh one.
        r.setHealth(2);
        r.setCustomName(Component.literal("Thumper"));
        ItemStack s = new ItemStack(FwipItems.POCKETED_DART.get());
        // The saved data goes through forRespawn before being stored as TypedEntityData under
        // POCKETED_MOB.
        s.set(
                FwipComponents.POCKETED_MOB.get(),
                TypedEntityData.of(r.getType(), Trap2Util.forRespawn(Trap2Util.save(r)))
        );
        // Discarding the rabbit leaves the item as the only copy, so the live-rabbit count later
        // sees only the released one.
        r.discard();
        return s;
    }

    private static void pocket() {
        // a small mob is sucked in, can't be hurt meanwhile, and ends up in a Pocketed Dart
        FwipGameTests.test("dart/pocket_dart_pockets", h -> {
            Rabbit r = DartTestKit.mob(h, EntityTypes.RABBIT, 8, 8, false);
            DartTestKit.hit(h, DartTypes.POCKET, r);
            // The rabbit is small and weak enough to be sucked in.
            h.assertTrue(b(DartTypes.POCKET, PocketDart.class).isSucking(r), "the rabbit is being sucked in");
            // A dart that is sucking a mob in doesn't stay stuck in it.
            DartTestKit.assertStuck(h, r, 0);
            float hp = r.getHealth();
            // 1 damage must leave health unchanged while the mob is being sucked in.
            r.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 1);
            h.assertTrue(r.getHealth() == hp, "a mob being sucked in can't be hurt");
            // suckTicks() + 3 waits out the suck, plus a small margin.
            h.runAfterDelay(b(DartTypes.POCKET, PocketDart.class).suckTicks() + 3, () -> {
                h.assertTrue(r.isRemoved(), "the rabbit is in the dart");
                List<ItemEntity> it = items(h);
                h.assertTrue(
                        it.size() == 1 && it.get(0).getItem().is(FwipItems.POCKETED_DART.get()),
                        "a single Pocketed Dart drops"
                );
                ItemStack s = it.get(0).getItem();
                var data = s.get(FwipComponents.POCKETED_MOB.get());
                h.assertTrue(data != null && data.type() == EntityTypes.RABBIT, "it holds the rabbit");
                // Health is read from the stored tag, with -1 as the default, and must match the
                // value before the hit.
                DartTestKit.assertNear(
                        h, data.copyTagWithoutId().getFloatOr("Health", -1), hp, 1.0e-3,
                        "full entity data (health)"
                );
                // This rabbit has no custom name, so the name's argument is the rabbit type's
                // translation key.
                h.assertTrue(
                        namedAfter(s.getHoverName(), "item.fwip.pocketed_dart.with", "entity.minecraft.rabbit"),
                        "named after the mob: " + s.getHoverName()
                );
                h.succeed();
            });
        });
        // a Pocketed Dart fired at a block releases the mob where it lands
        FwipGameTests.test("dart/pocket_dart_release_block", h -> {
            ItemStack s = pocketed(h);
            Vec3 from = h.absoluteVec(new Vec3(8.5, 4, 4.5));
            Vec3 to = h.absoluteVec(new Vec3(8.5, 1, 8.5));
            // Fires the Pocketed Dart from 4 blocks up and 4 back at the landing point, with no
            // shooter and no barbs.
            DartShots.fireAt(h.getLevel(), from, to, null, s, false, 1.5);
            h.succeedWhen(() -> {
                List<Rabbit> out = h.getLevel().getEntitiesOfClass(Rabbit.class, h.getBounds(), Entity::isAlive);
                h.assertTrue(out.size() == 1, "the rabbit pops out where the dart lands");
                Rabbit r = out.get(0);
                DartTestKit.assertNear(h, r.getHealth(), 2, 1.0e-3, "unharmed (the health it had)");
                h.assertTrue(
                        r.getCustomName() != null && r.getCustomName().getString().equals("Thumper"),
                        "the whole mob (its name)"
                );
                // The rabbit must come out within 2.5 blocks of the aimed point.
                h.assertTrue(r.position().distanceTo(to) < 2.5, "near the landing spot");
                // An empty Pocket Dart item must be among the items. Other items may also be
                // present.
                h.assertTrue(
                        items(h).stream().anyMatch(i -> i.getItem().is(FwipItems.dart(DartTypes.POCKET))),
                        "the empty Pocket Dart falls"
                );
            });
        });
        // mob target: the release spills beside it and the EMPTY dart sticks
        FwipGameTests.test("dart/pocket_dart_release_mob", h -> {
            ItemStack s = pocketed(h);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 10, false);
            // Fired from 1.6 high toward the pig's centre, so the shot travels close to level.
            Vec3 from = h.absoluteVec(new Vec3(8.5, 1.6, 4.5)); // roughly horizontal: the pig stands
            DartShots.fireAt(h.getLevel(), from, pig.getBoundingBox().getCenter(), null, s, false, 1.5);
            h.succeedWhen(() -> {
                List<Rabbit> out = h.getLevel().getEntitiesOfClass(Rabbit.class, h.getBounds(), Entity::isAlive);
                h.assertTrue(out.size() == 1, "the rabbit pops out next to the hit mob");
                // Exactly one dart ends up stuck in the pig, and it is the empty Pocket type, not
                // the Pocketed one.
                DartTestKit.assertStuck(h, pig, 1);
                h.assertTrue(
                        StuckDarts.list(pig).get(0).dartType().equals(DartTypes.POCKET.id()),
                        "the empty Pocket Dart sticks in the mob"
                );
            });
        });
        // too big (a cow): no suck — Slowness, the dart sticks
        FwipGameTests.test("dart/pocket_dart_too_big", h -> {
            Cow c = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
            DartTestKit.hit(h, DartTypes.POCKET, c);
            // The cow is too big, so no suck starts.
            h.assertFalse(b(DartTypes.POCKET, PocketDart.class).isSucking(c), "a cow is too big");
            var slow = c.getEffect(MobEffects.SLOWNESS);
            // Amplifier 0, Slowness I, for 60 ticks, and the dart stays stuck.
            h.assertTrue(
                    slow != null && slow.getAmplifier() == 0 && slow.getDuration() == 60,
                    "bigger mobs: Slowness I for 60"
            );
            DartTestKit.assertStuck(h, c, 1);
            h.succeed();
        });
        // too strong (a shulker): no suck, just Slowness
        FwipGameTests.test("dart/pocket_dart_too_strong", h -> {
            Shulker sh = DartTestKit.mob(h, EntityTypes.SHULKER, 8, 8, false);
            DartTestKit.hit(h, DartTypes.POCKET, sh);
            // The shulker is refused for its strength, not its size.
            h.assertFalse(b(DartTypes.POCKET, PocketDart.class).isSucking(sh), "a 30-health shulker is too strong");
            h.assertTrue(sh.hasEffect(MobEffects.SLOWNESS), "stronger mobs: Slowness I");
            h.succeed();
        });
        // bosses are never pocketed, only slowed at x0.25
        FwipGameTests.test("dart/pocket_dart_boss", h -> {
            ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.POCKET, g);
            // Bosses get 0.25 of 60: 15.
            h.assertTrue(left(g, MobEffects.SLOWNESS) == 15, "bosses are never pocketed: Slowness at x0.25 (15)");
            h.succeed();
        });
        // players are slowed, never pocketed
        FwipGameTests.test("dart/pocket_dart_player", h -> {
            Player p = mockPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.POCKET, p);
            var slow = p.getEffect(MobEffects.SLOWNESS);
            h.assertTrue(
                    slow != null && slow.getAmplifier() == 0 && slow.getDuration() == 30,
                    "players: Slowness I for 30"
            );
            h.succeed();
        });
        // barbed: a barbed Pocket Dart pockets into a barbed Pocketed Dart
        FwipGameTests.test("dart/pocket_dart_barbed", h -> {
            Chicken c = DartTestKit.mob(h, EntityTypes.CHICKEN, 8, 8, false);
            // A barbed hit on a small mob goes through the same suck as an unbarbed one.
            DartTestKit.hit(h, DartTypes.POCKET, c, null, true);
            h.runAfterDelay(b(DartTypes.POCKET, PocketDart.class).suckTicks() + 3, () -> {
                List<ItemEntity> it = items(h);
                // Exactly one item drops, and DartItem.isBarbed must be true on it.
                h.assertTrue(
                        it.size() == 1 && DartItem.isBarbed(it.get(0).getItem()),
                        "a barbed Pocket Dart pockets into a barbed Pocketed Dart"
                );
                h.succeed();
            });
        });
        // on a block it just sticks
        FwipGameTests.test("dart/pocket_dart_on_block", h -> sticks(h, DartTypes.POCKET));
        FwipGameTests.test("dart/pocket_dart_pull_none", h -> {
            h.assertTrue(DartTypes.POCKET.pullRule() == PullRule.NONE, "Pocket's pull rule is None");
            // The barbed 2.5 and the on-mob 2 damage figures checked above both rest on this base
            // value of 2.0.
            h.assertTrue(CoreValues.Firing.BASE_DAMAGE.d() == 2.0, "base dart damage");
            h.succeed();
        });
    }
}
