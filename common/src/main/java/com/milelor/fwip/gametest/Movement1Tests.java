/*
 * Registers GameTests that drive each movement dart through its real behaviour object and check
 * the effects, helper entities and positions it leaves behind. Each test gets a GameTestHelper and
 * spawns mobs or players relative to the test structure. It then fires a dart through
 * DartTestKit.hit, a synthetic block hit, or the behaviour's own applyEffect, and asserts either
 * at once or in callbacks scheduled by tick delay. The private helpers at the top build block
 * hits, position entities and find entities near the structure. The shared sticks, barbed and
 * bossImmune checks are reused across several darts, and no test exists until register runs,
 * because every test is added from inside it through FwipGameTests.test.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHits;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.movement.BubbleDart;
import com.milelor.fwip.dart.behavior.movement.DartBubble;
import com.milelor.fwip.dart.behavior.movement.GravityDart;
import com.milelor.fwip.dart.behavior.movement.GustDart;
import com.milelor.fwip.dart.behavior.movement.OrbitDart;
import com.milelor.fwip.dart.behavior.movement.OrbitPebbles;
import com.milelor.fwip.dart.behavior.movement.RewindDart;
import com.milelor.fwip.dart.behavior.movement.RewindEcho;
import com.milelor.fwip.dart.behavior.movement.ShadowPin;
import com.milelor.fwip.dart.behavior.movement.ShadowPinDart;
import com.milelor.fwip.dart.behavior.movement.TetherDart;
import com.milelor.fwip.dart.behavior.movement.TetherRope;
import com.milelor.fwip.entity.DartEntity;
import com.milelor.fwip.pull.PullManager;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Giant;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * GameTests for the Movement-category darts: Bubble, Gravity, Gust, Reverse, Orbit, Rewind,
 * Shadow Pin and Tether.
 */
public final class Movement1Tests {
    /**
     * The private constructor prevents instances; the class holds only static registrations and
     * helpers.
     */
    private Movement1Tests() {}

    /**
     * Looks up the behaviour registered for a dart type and casts it to the concrete class a test
     * needs, so the caller can reach methods that DartBehavior lacks. Passing the wrong class
     * throws ClassCastException, which fails the test that asked for it.
     */
    private static <T extends DartBehavior> T b(DartType t, Class<T> c) {
        return c.cast(DartBehaviors.get(t));
    }

    /**
     * Returns the mob-effect holder of a dart type's behaviour. The sticks, barbed and bossImmune
     * checks compare it with null before asserting, so they still run for a behaviour whose holder
     * is null.
     */
    private static Holder<MobEffect> effect(DartType t) {
        return DartBehaviors.get(t).effectHolder();
    }

    /** A synthetic block hit on a relative pos, hitting the given face. */
    private static DartBlockHit blockHit(
            GameTestHelper h, DartType t, int x, int y, int z, Direction face, @Nullable Entity shooter) {
        // The relative block position is turned into an absolute one, and the block state is read
        // from the live level, so the hit sees whatever the test has placed there.
        ServerLevel l = h.getLevel();
        BlockPos p = h.absolutePos(new BlockPos(x, y, z));
        // The hit location is the centre of the struck face: the block centre plus half the face's
        // unit normal. For Direction.UP on relative block (8,0,8) that is y 0.5 + 0.5 = 1.0, the
        // floor's top surface, which is why callers pass y 0 to hit the floor.
        Vec3 loc = Vec3.atCenterOf(p).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
        // The travel vector is the opposite of the face normal, so the synthetic dart moves into
        // the face, for example straight down for an UP hit. The shooter may be null for checks
        // that need no owner, and the tether tests pass one so that successive hits are tied to
        // the same shooter.
        return new DartBlockHit(l, null, p, face, l.getBlockState(p), loc,
                Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()), shooter, t, false);
    }

    /**
     * A direct hit from an explicit direction: calls {@code DartHits.applyDirect} with a fixed
     * {@code toTarget}.
     */
    private static void hitDir(
            GameTestHelper h, DartType t, LivingEntity target, @Nullable Entity shooter, boolean barbed,
            Vec3 toTarget) {
        // Damage matches a fired dart: the base damage, plus the barbed bonus only when barbed.
        // hitDir therefore hits as hard as a normal or barbed shot, while letting the caller fix
        // the travel direction that direction-based effects such as the Gust shove read.
        float dmg = (float) (CoreValues.Firing.BASE_DAMAGE.d() + (barbed ? CoreValues.Barbed.DAMAGE_BONUS.d() : 0));
        DartHits.applyDirect(h.getLevel(), t, target, shooter, barbed, dmg, toTarget);
    }

    private static Player survivalPlayer(GameTestHelper h, int x, int z) {
        // A mock player in survival mode, so the duration halving and pulling rules for players
        // apply to it.
        Player p = h.makeMockPlayer(GameType.SURVIVAL);
        Vec3 at = h.absoluteVec(new Vec3(x + 0.5, 1, z + 0.5));
        // The player is placed on the centre of the floor block at relative y 1 with yaw and pitch
        // 0, so position-based checks start from a known spot.
        p.snapTo(at.x, at.y, at.z, 0, 0);
        return p;
    }

    /** A mob spawned without free will, kept from despawning. */
    private static <E extends Mob> E free(GameTestHelper h, EntityType<E> type, int x, int z) {
        // With no free will the mob's AI never moves it, so any movement a check measures comes
        // from the dart.
        E e = h.spawnWithNoFreeWill(type, new BlockPos(x, 1, z));
        // Persistence keeps the mob alive through checks scheduled up to 125 ticks after the
        // start.
        e.setPersistenceRequired();
        return e;
    }

    /** Move an entity to a relative position, keeping its rotation. */
    private static void place(GameTestHelper h, Entity e, double x, double y, double z) {
        // The coordinates are converted from relative to absolute, and the current yaw and pitch
        // are passed back unchanged, so only the position moves.
        Vec3 at = h.absoluteVec(new Vec3(x, y, z));
        e.snapTo(at.x, at.y, at.z, e.getYRot(), e.getXRot());
    }

    /** Height above the floor (relative y 1). */
    private static double lift(GameTestHelper h, Entity e) {
        // Measures from the absolute y of relative height 1, which is where every mob in these
        // tests is spawned. A mob standing on the floor reads about 0, and one hovering three
        // blocks up reads about 3.
        return e.getY() - h.absoluteVec(new Vec3(0, 1, 0)).y;
    }

    private static <E extends Entity> List<E> all(GameTestHelper h, Class<E> c) {
        // The search box is the structure bounds grown by 2 blocks on every side, so entities
        // slightly outside the test area are still counted, such as a mob lifted by a bubble or a
        // ring of pebbles around it.
        return h.getLevel().getEntitiesOfClass(c, h.getBounds().inflate(2));
    }

    // -------------------------------------------------------------------------------------
    // Sticking in a block (no effect, nothing placed)
    // -------------------------------------------------------------------------------------

    private static void sticks(GameTestHelper h, DartType t) {
        // Fires the dart at the top face of floor block (8,0,8) with no shooter. The outcome must
        // be STICK, and block (8,1,8), where anything placed on that face would appear, must stay
        // air.
        BlockOutcome out = DartBehaviors.get(t).onHitBlock(blockHit(h, t, 8, 0, 8, Direction.UP, null));
        h.assertTrue(out == BlockOutcome.STICK, t.path() + " on a block should stick, got " + out);
        h.assertTrue(h.getBlockState(new BlockPos(8, 1, 8)).isAir(), "nothing placed on the block");
        h.succeed();
    }

    // -------------------------------------------------------------------------------------
    // Barbed: extra impact damage, the effect, and a barbed stuck dart
    // -------------------------------------------------------------------------------------

    private static void barbed(GameTestHelper h, DartType t) {
        // A fresh pig is hit barbed with no shooter. The expected health loss is a fixed 2.5, the
        // same barbed impact that the barbed Shadow Pin test builds its own threshold on.
        Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
        float before = pig.getHealth();
        DartTestKit.hit(h, t, pig, null, true);
        DartTestKit.assertNear(h, before - pig.getHealth(), 2.5, 0.01, "barbed impact damage");
        // Darts whose behaviour has no effect holder skip the effect check, but they must still
        // leave a barbed dart stuck in the pig.
        if (effect(t) != null) {
            DartTestKit.assertEffect(h, pig, effect(t), true);
        }
        // The list is tested for emptiness before its first entry is read, so a missing dart fails
        // the assertion instead of throwing.
        h.assertTrue(!StuckDarts.list(pig).isEmpty() && StuckDarts.list(pig).get(0).barbed(),
                "barbed dart stuck");
        h.succeed();
    }

    // A boss gets none of the dart's effect.
    private static void bossImmune(GameTestHelper h, DartType t) {
        // A warden is the boss hit here. Only the absence of the effect is required, so a dart
        // whose holder is null passes this check with no assertion made.
        Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
        DartTestKit.hit(h, t, w);
        if (effect(t) != null) {
            DartTestKit.assertEffect(h, w, effect(t), false);
        }
        h.succeed();
    }

    // -------------------------------------------------------------------------------------
    // Registration
    // -------------------------------------------------------------------------------------

    public static void register() {
        // Each group method adds its own tests through FwipGameTests.test. The shared block and
        // barbed checks are added last and cover only darts whose groups don't test those cases
        // themselves.
        bubble();
        gravity();
        gust();
        reverse();
        orbit();
        rewind();
        shadowPin();
        tether();
        onBlockAndBarbed();
    }

    /**
     * The darts are split so that each case is checked once: Bubble's barbed check sits in
     * bubble(), while Gust, Shadow Pin and Tether have dedicated barbed or boss tests of their
     * own.
     */
    private static void onBlockAndBarbed() {
        // Sticking in a block and barbed hits for darts without their own tests of these.
        FwipGameTests.test("dart/gravity_dart_on_block", h -> sticks(h, DartTypes.GRAVITY));
        FwipGameTests.test("dart/reverse_dart_on_block", h -> sticks(h, DartTypes.REVERSE));
        FwipGameTests.test("dart/rewind_dart_on_block", h -> sticks(h, DartTypes.REWIND));
        FwipGameTests.test("dart/shadow_pin_dart_on_block", h -> sticks(h, DartTypes.SHADOW_PIN));

        // The barbed checks need only an entity hit, so Orbit appears here even though its block
        // behaviour is tested in orbit().
        FwipGameTests.test("dart/gravity_dart_barbed", h -> barbed(h, DartTypes.GRAVITY));
        FwipGameTests.test("dart/reverse_dart_barbed", h -> barbed(h, DartTypes.REVERSE));
        FwipGameTests.test("dart/orbit_dart_barbed", h -> barbed(h, DartTypes.ORBIT));
        FwipGameTests.test("dart/rewind_dart_barbed", h -> barbed(h, DartTypes.REWIND));

        // Bosses are immune to these darts' effects.
        FwipGameTests.test("dart/bubble_dart_boss_immune", h -> bossImmune(h, DartTypes.BUBBLE));
        // Shadow Pin and Tether are missing from this list because their own groups test the boss
        // case, and each also checks that no pin or mark appears.
        FwipGameTests.test("dart/gravity_dart_boss_immune", h -> bossImmune(h, DartTypes.GRAVITY));
        FwipGameTests.test("dart/reverse_dart_boss_immune", h -> bossImmune(h, DartTypes.REVERSE));
        FwipGameTests.test("dart/rewind_dart_boss_immune", h -> bossImmune(h, DartTypes.REWIND));
    }

    // -------------------------------------------------------------------------------------
    // Bubble Dart
    // -------------------------------------------------------------------------------------

    private static void bubble() {
        FwipGameTests.test("dart/bubble_dart", h -> {
            // The no-free-will pig means every bit of rise measured later comes from the bubble.
            Pig pig = free(h, EntityTypes.PIG, 8, 8);
            DartTestKit.hit(h, DartTypes.BUBBLE, pig);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.BUBBLE), true);
            // The 160-tick duration applies to a mob; the player test below expects 60 instead.
            h.assertTrue(pig.getEffect(effect(DartTypes.BUBBLE)).getDuration() == 160, "160 ticks");
            // MobControl is what the bubble uses to block both movement and attacks, and the
            // gravity attribute is set to zero so the pig can float.
            h.assertFalse(MobControl.mayMove(pig), "a bubbled mob can't move");
            h.assertFalse(MobControl.mayAttack(pig), "a bubbled mob can't attack");
            DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.GRAVITY), 0, 1e-9,
                    "no gravity inside the bubble");
            // Two seconds in: risen three blocks and hovering.
            h.runAfterDelay(40, () -> {
                // At 40 ticks the pig must be about 3 blocks above the floor, within 0.2, and
                // exactly one DartBubble must exist, bound to the pig by its entity id.
                DartTestKit.assertNear(h, lift(h, pig), 3.0, 0.2, "risen 3 blocks and hovering");
                List<DartBubble> bubbles = all(h, DartBubble.class);
                h.assertTrue(bubbles.size() == 1 && bubbles.get(0).targetId() == pig.getId(),
                        "one bubble around the pig");
                // The expected size is sqrt(2.43) + 0.5, about 1.559 + 0.5 = 2.059, checked within
                // 0.01.
                DartTestKit.assertNear(h, bubbles.get(0).size(), Math.sqrt(2.43) + 0.5,
                        0.01, "bubble = the sphere round the hitbox + 0.5");
                // The dart still counts as stuck in the pig, but canBePulled must refuse it while
                // the bubble holds.
                h.assertTrue(StuckDarts.list(pig).size() == 1, "the dart is inside the bubble with it");
                h.assertFalse(b(DartTypes.BUBBLE, BubbleDart.class)
                                .canBePulled(pig, StuckDarts.list(pig).get(0)),
                        "can't reach the dart inside a bubble");
            });
            // A mob's attack pops the bubble and still deals damage.
            h.runAfterDelay(45, () -> {
                // At 45 ticks a damage source naming a zombie as the attacker hurts the pig for 1.
                // The bubble effect must end, the health must still drop and MobControl must allow
                // movement again. The zombie only supplies the source; it is at (2,2), far from
                // the pig, and never swings.
                float before = pig.getHealth();
                Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 2, 2, false);
                pig.hurtServer(h.getLevel(), h.getLevel().damageSources().mobAttack(z), 1);
                DartTestKit.assertEffect(h, pig, effect(DartTypes.BUBBLE), false);
                h.assertTrue(pig.getHealth() < before, "the hit still dealt damage");
                h.assertTrue(MobControl.mayMove(pig), "free again");
            });
            // Once popped it falls back down and the bubble is gone.
            h.runAfterDelay(75, () -> {
                // Thirty ticks after the pop the pig must be back on the floor with a lift under
                // 0.1, and its DartBubble entity must be gone.
                h.assertTrue(pig.onGround() && lift(h, pig) < 0.1, "fell back down");
                h.assertTrue(all(h, DartBubble.class).isEmpty(), "the bubble is gone");
                h.succeed();
            });
        });

        // Magic damage doesn't pop it.
        FwipGameTests.test("dart/bubble_dart_not_popped_by_poison", h -> {
            // A magic damage source hurts the pig right after the hit, and the bubble effect must
            // survive it. The mob attack in the main bubble test, by contrast, pops the bubble.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.BUBBLE, pig);
            pig.hurtServer(h.getLevel(), h.getLevel().damageSources().magic(), 1);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.BUBBLE), true);
            h.succeed();
        });

        FwipGameTests.test("dart/bubble_dart_expires", h -> {
            Pig pig = free(h, EntityTypes.PIG, 8, 8);
            // applyEffect skips the dart hit, so no dart is stuck. The 50 passed here is short
            // enough that the pig is still hovering near 3 blocks, within 0.25, at 40 ticks, and
            // the effect is over by 90.
            b(DartTypes.BUBBLE, BubbleDart.class).applyEffect(pig, null, 50, 1);
            float health = pig.getHealth();
            h.runAfterDelay(40, () -> DartTestKit.assertNear(h, lift(h, pig),
                    3.0, 0.25, "hovering before it pops"));
            h.runAfterDelay(90, () -> {
                DartTestKit.assertEffect(h, pig, effect(DartTypes.BUBBLE), false);
                h.assertTrue(pig.onGround() && lift(h, pig) < 0.1, "fell when it popped");
                h.assertTrue(all(h, DartBubble.class).isEmpty(), "the bubble is gone");
                // The fall may or may not cost health, so the check only requires that health did
                // not rise.
                h.assertTrue(pig.getHealth() <= health, "fell 3 blocks: vanilla fall damage rules");
                h.succeed();
            });
        });

        // A mob over 2 blocks wide gets Slowness I instead.
        FwipGameTests.test("dart/bubble_dart_wide_mob", h -> {
            // A giant is the wide mob; it must get no bubble effect at all.
            Giant giant = DartTestKit.mob(h, EntityTypes.GIANT, 8, 8, false);
            DartTestKit.hit(h, DartTypes.BUBBLE, giant);
            DartTestKit.assertEffect(h, giant, effect(DartTypes.BUBBLE), false);
            // Slowness must be present at amplifier 0, which is level I; a missing instance fails
            // the check rather than throwing.
            MobEffectInstance slow = giant.getEffect(MobEffects.SLOWNESS);
            h.assertTrue(slow != null && slow.getAmplifier() == 0,
                    "a mob over 2 blocks wide gets Slowness I instead");
            h.succeed();
        });

        // Underwater: the bubble rises to the surface and the creature breathes inside it.
        FwipGameTests.test("dart/bubble_dart_underwater", h -> {
            // Fills a 5 by 5 column of water from relative y 1 to 5 around the pig's spot, which
            // puts the water surface at relative y 6.
            for (int x = 6; x <= 10; x++) {
                for (int z = 6; z <= 10; z++) {
                    for (int y = 1; y <= 5; y++) {
                        h.setBlock(x, y, z, Blocks.WATER);
                    }
                }
            }
            Pig pig = free(h, EntityTypes.PIG, 8, 8);
            // Air supply is set low before the hit, so a full supply at 80 ticks can only come
            // from the bubble.
            pig.setAirSupply(10);
            DartTestKit.hit(h, DartTypes.BUBBLE, pig);
            h.runAfterDelay(80, () -> {
                // The pig's middle ends up at the water surface.
                double mid = lift(h, pig) + 1 + pig.getBbHeight() * 0.5;
                // mid adds 1 to turn the lift into a relative height and half the bounding-box
                // height to reach the body's middle. For example, a lift of 4.5 and a height of
                // 0.9 give 4.5 + 1 + 0.45 = 5.95, within 0.35 of the surface at 6.
                DartTestKit.assertNear(h, mid, 6, 0.35, "rose straight to the surface");
                h.assertTrue(pig.getAirSupply() == pig.getMaxAirSupply(), "breathes inside the bubble");
                h.succeed();
            });
        });

        // Pull = none.
        FwipGameTests.test("dart/bubble_dart_pull_none", h -> {
            // A villager is used here, as in every pull test in this class, and it is left to act
            // for 100 ticks.
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.BUBBLE, v);
            // The NONE rule is read directly off the dart type. The delayed check then confirms
            // that no pull happened: the dart is still stuck and PullManager reports no pull on
            // the villager.
            h.assertTrue(DartTypes.BUBBLE.pullRule() == PullRule.NONE, "Pull: None");
            h.runAfterDelay(100, () -> {
                DartTestKit.assertStuck(h, v, 1);
                h.assertFalse(PullManager.isPulling(v), "nobody reaches into a bubble");
                h.succeed();
            });
        });

        // A player is trapped for 60 and can still attack.
        FwipGameTests.test("dart/bubble_dart_player", h -> {
            // A mock player, which is enough here because only effect state and attributes are
            // read.
            Player p = survivalPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.BUBBLE, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.BUBBLE));
            // Players are trapped for 60 ticks against 160 for mobs; a missing instance fails the
            // check rather than throwing.
            h.assertTrue(inst != null && inst.getDuration() == 60, "players: trapped for 60");
            h.assertFalse(MobControl.mayMove(p), "trapped");
            // Unlike a mob, a bubbled player may still attack, although movement stays blocked.
            h.assertTrue(MobControl.mayAttack(p), "a player can still attack from inside");
            // Gravity is zeroed on the server side for the player as well.
            DartTestKit.assertNear(h, p.getAttributeValue(Attributes.GRAVITY), 0, 1e-9,
                    "the player floats (its client rises)");
            h.succeed();
        });

        // Attacking from inside the bubble pops it.
        FwipGameTests.test("dart/bubble_dart_player_attack_pops", h -> {
            // A real ServerPlayer is used, and DartTestKit.leave removes it before success.
            ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 8.5);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 10, 8, false);
            DartTestKit.hit(h, DartTypes.BUBBLE, p);
            DartTestKit.assertEffect(h, p, effect(DartTypes.BUBBLE), true);
            // A pig 1.5 blocks away is hurt with the bubbled player as the attacker, and that
            // attack alone must end the player's bubble.
            pig.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(p), 1);
            DartTestKit.assertEffect(h, p, effect(DartTypes.BUBBLE), false);
            DartTestKit.leave(h, p);
            h.succeed();
        });

        // On a block the dart sticks and no creature bubble forms.
        FwipGameTests.test("dart/bubble_dart_on_block", h -> {
            // The bubble dart's block hit must return STICK and must create no DartBubble, the
            // entity that carries a creature.
            BlockOutcome out = DartBehaviors.get(DartTypes.BUBBLE)
                    .onHitBlock(blockHit(h, DartTypes.BUBBLE, 8, 0, 8, Direction.UP, null));
            h.assertTrue(out == BlockOutcome.STICK, "the dart sticks while its 5 bubbles float up");
            h.assertTrue(all(h, DartBubble.class).isEmpty(), "no creature bubble from a block hit");
            h.succeed();
        });

        // Barbed bubble hits reuse the shared check; bubble() registers it, so the shared list
        // does not.
        FwipGameTests.test("dart/bubble_dart_barbed", h -> barbed(h, DartTypes.BUBBLE));
    }

    // -------------------------------------------------------------------------------------
    // Gravity Dart
    // -------------------------------------------------------------------------------------

    private static void gravity() {
        FwipGameTests.test("dart/gravity_dart", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // Jump strength is read before the hit, so its ratio to the value after the hit shows
            // how far the effect lowered it.
            double jump0 = pig.getAttributeValue(Attributes.JUMP_STRENGTH);
            DartTestKit.hit(h, DartTypes.GRAVITY, pig);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.GRAVITY), true);
            h.assertTrue(pig.getEffect(effect(DartTypes.GRAVITY)).getDuration() == 200, "200 ticks");
            // 0.16 is twice the vanilla default gravity of 0.08, the value apex uses below for a
            // normal jump. The fall damage multiplier must be 1.5.
            DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.GRAVITY), 0.16, 1e-6, "double gravity");
            DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER),
                    1.5, 1e-6, "fall damage x1.5");
            // Jump height under double gravity, from the lowered jump strength.
            double k = pig.getAttributeValue(Attributes.JUMP_STRENGTH) / jump0;
            // apex returns the jump peak for an initial upward speed and a gravity. The normal
            // jump uses 0.42 with 0.08, while the heavy jump scales 0.42 by k and uses 0.16. Their
            // ratio must be 0.3 within 0.01.
            double normal = GravityDart.apex(0.42, 0.08);
            double heavy = GravityDart.apex(0.42 * k, 0.16);
            DartTestKit.assertNear(h, heavy / normal, 0.3, 0.01,
                    "jump height x0.3 under double gravity");
            h.succeed();
        });

        // Drop a heavy pig 5 blocks onto the floor: the fall damage is x1.5.
        FwipGameTests.test("dart/gravity_dart_fall_damage", h -> {
            // A no-free-will pig gets the effect directly for 200 ticks, with no dart stuck in it.
            Pig pig = free(h, EntityTypes.PIG, 8, 8);
            b(DartTypes.GRAVITY, GravityDart.class).applyEffect(pig, null, 200, 1);
            // The pig is moved to relative y 6, 5 blocks above the floor's top at y 1.
            Vec3 top = h.absoluteVec(new Vec3(8.5, 6, 8.5));
            pig.snapTo(top.x, top.y, top.z, 0, 0);
            float health = pig.getHealth();
            h.runAfterDelay(40, () -> {
                h.assertTrue(pig.onGround(), "landed");
                // In vanilla the first 3 blocks of a fall deal no damage, so a 5-block fall costs
                // 2 health; times 1.5 that gives the 3.0 checked here within 0.01.
                DartTestKit.assertNear(h, health - pig.getHealth(), 3.0, 0.01, "fall damage x1.5");
                h.succeed();
            });
        });

        // Fliers are pulled down and walk while under the effect, and fly again when it ends.
        gravityFlier("dart/gravity_dart_flier_bee", EntityTypes.BEE, 5);
        // Each flier gets its own named test from the same helper.
        gravityFlier("dart/gravity_dart_flier_phantom", EntityTypes.PHANTOM, 5);
        gravityFlier("dart/gravity_dart_flier_vex", EntityTypes.VEX, 5);
        gravityFlier("dart/gravity_dart_flier_bat", EntityTypes.BAT, 5);
        // The ghast starts at height 3 rather than 5; the same checks apply.
        gravityFlier("dart/gravity_dart_flier_ghast", EntityTypes.GHAST, 3);

        // Pull = Reduce: the pull shortens the effect.
        FwipGameTests.test("dart/gravity_dart_pull_reduce", h -> {
            // Each pull test seeds DartTestKit with its own fixed value before spawning.
            DartTestKit.seed(11);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.GRAVITY, v);
            // start is the duration just after the hit, the baseline for the reduction check.
            int start = v.getEffect(effect(DartTypes.GRAVITY)).getDuration();
            // succeedWhen re-runs the block every tick until the assertions all pass or the test
            // times out, so the pull may happen at any point before that.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                MobEffectInstance inst = v.getEffect(effect(DartTypes.GRAVITY));
                // The check passes if the effect is gone or is more than 60 ticks below its
                // starting duration.
                h.assertTrue(inst == null || inst.getDuration() < start - 60,
                        "gravity effect reduced by the pull");
            });
        });

        // Players: duration x0.5; Elytra-gliding stops and can't restart while under the effect.
        FwipGameTests.test("dart/gravity_dart_player", h -> {
            // The player wears an elytra in the chest slot so that gliding can start.
            Player p = survivalPlayer(h, 8, 8);
            p.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.ELYTRA));
            // The player is lifted to relative y 5 and its ground flag is cleared, so
            // startFallFlying finds it airborne and gliding is on before the hit.
            Vec3 up = h.absoluteVec(new Vec3(8.5, 5, 8.5));
            p.snapTo(up.x, up.y, up.z, 0, 0);
            p.setOnGround(false);
            p.startFallFlying();
            h.assertTrue(p.isFallFlying(), "gliding before the hit");
            DartTestKit.hit(h, DartTypes.GRAVITY, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.GRAVITY));
            // 100 is half the 200-tick mob duration; a missing instance fails the check rather
            // than throwing.
            h.assertTrue(inst != null && inst.getDuration() == 100, "players: x0.5 duration (100)");
            h.assertFalse(p.isFallFlying(), "elytra gliding stops");
            // tryToStartFallFlying must return false, and blocksGliding must report the same from
            // GravityDart's side.
            h.assertFalse(p.tryToStartFallFlying(), "and can't restart");
            h.assertTrue(GravityDart.blocksGliding(p), "gliding blocked while heavy");
            // The doubled gravity attribute also applies to the player.
            DartTestKit.assertNear(h, p.getAttributeValue(Attributes.GRAVITY), 0.16, 1e-6,
                    "double gravity (synced to its client)");
            h.succeed();
        });

        // The jump-factor solver itself.
        FwipGameTests.test("dart/gravity_dart_jump_math", h -> {
            // jumpFactor solves for the jump-strength scale k. The 0.30 matches the height ratio
            // checked below, and the 2.0 matches the doubled gravity.
            double k = GravityDart.jumpFactor(0.30, 2.0);
            // The solved k, put back through apex, must give 0.3 within 1e-3; this is tighter than
            // the 0.01 allowed for the attribute-based check in gravity_dart.
            DartTestKit.assertNear(h, GravityDart.apex(0.42 * k, 0.16) / GravityDart.apex(0.42, 0.08),
                    0.3, 1e-3, "solved jump height");
            h.succeed();
        });
    }

    /**
     * Builds one test per flying type at a given starting height. It uses spawn rather than free,
     * so the mob keeps its AI and any flying navigation of its own.
     */
    private static <E extends Mob> void gravityFlier(String name, EntityType<E> type, int y) {
        FwipGameTests.test(name, h -> {
            // The mob spawns at height y above the structure floor; it is the only entity in the
            // test, so lift measures its own descent.
            E mob = h.spawn(type, new BlockPos(8, y, 8));
            mob.setPersistenceRequired();
            // Only mobs that had a flying navigation get it back afterwards.
            boolean flyingNav = mob.getNavigation() instanceof FlyingPathNavigation;

            // The effect is applied directly for 80 ticks. isGrounded and the switch to a ground
            // navigation must both hold at once.
            b(DartTypes.GRAVITY, GravityDart.class).applyEffect(mob, null, 80, 1);
            h.assertTrue(GravityDart.isGrounded(mob), type.getDescriptionId() + " is grounded");
            // While grounded it walks with a ground navigation.
            h.assertTrue(mob.getNavigation() instanceof GroundPathNavigation,
                    "walks with a ground navigation");
            // At 60 ticks, still inside the 80-tick effect, the mob must be on the ground or less
            // than 0.2 above the floor; the message reports the measured lift.
            h.runAfterDelay(60, () -> h.assertTrue(mob.onGround() || lift(h, mob) < 0.2,
                    type.getDescriptionId() + " pulled to the ground, at " + lift(h, mob)));
            // At 100 ticks the effect has ended and isGrounded must be false. Only types that
            // started with a flying navigation are required to have one again.
            h.runAfterDelay(100, () -> {
                h.assertFalse(GravityDart.isGrounded(mob), "free to fly again when it ends");
                if (flyingNav) {
                    h.assertTrue(mob.getNavigation() instanceof FlyingPathNavigation,
                            "its own flying navigation is back");
                }
                h.succeed();
            });
        });
    }

    // -------------------------------------------------------------------------------------
    // Gust Dart
    // -------------------------------------------------------------------------------------

    private static void gust() {
        // The shove: velocity forward and up, carrying it at least 6 blocks; a creature within
        // 2 blocks is pushed 2 blocks, one farther away isn't.
        FwipGameTests.test("dart/gust_dart", h -> {
            // The target pig stands at (3,8). The near pig at (4,9) is about 1.41 blocks away,
            // inside 2, and the far pig at (3,13) is 5 blocks away.
            Pig pig = free(h, EntityTypes.PIG, 3, 8);
            Pig near = free(h, EntityTypes.PIG, 4, 9); // within 2 blocks
            Pig far = free(h, EntityTypes.PIG, 3, 13); // 5 blocks: outside
            // Starting X values are kept so that movement along +x, the shot's direction, can be
            // measured.
            double x0 = pig.getX(), n0 = near.getX(), f0 = far.getX();
            // hitDir fixes the travel direction to +x. The shove sets velocity straight away, 1.2
            // along travel and 0.4 up, each checked within 1e-6.
            hitDir(h, DartTypes.GUST, pig, null, false, new Vec3(1, 0, 0));
            Vec3 v = pig.getDeltaMovement();
            DartTestKit.assertNear(h, v.x, 1.2, 1e-6, "velocity 1.2 forward");
            DartTestKit.assertNear(h, v.y, 0.4, 1e-6, "velocity 0.4 up");

            h.runAfterDelay(40, () -> {
                // After 40 ticks the pig must be at least 6 blocks further along x. The near pig
                // must have moved 2 blocks along x within 0.5, and the far pig's X must be
                // unchanged within 1e-6.
                double moved = pig.getX() - x0;
                h.assertTrue(moved >= 6, "shoved at least 6 blocks along the flight, went " + moved);
                double pushed = near.getX() - n0;
                DartTestKit.assertNear(h, pushed, 2.0, 0.5,
                        "a creature within 2 blocks pushed 2 blocks");
                DartTestKit.assertNear(h, far.getX(), f0, 1e-6, "a creature 5 blocks away isn't pushed");
                h.succeed();
            });
        });

        // The side push is solved to carry the creature 2 blocks with the shove's own proportion.
        FwipGameTests.test("dart/gust_dart_side_push_physics", h -> {
            // sidePush takes the 2-block target and the shove's 1.2 and 0.4, and returns two
            // numbers. carry on them must give 2.0, and second over first must match 0.4 / 1.2,
            // the shove's up-to-forward proportion, written out as the literal.
            double[] s = GustDart.sidePush(2.0, 1.2, 0.4);
            DartTestKit.assertNear(h, GustDart.carry(s[0], s[1]),
                    2.0, 0.001, "solved to carry 2 blocks");
            DartTestKit.assertNear(h, s[1] / s[0], 0.33333333333333337, 1e-6,
                    "same forward : up proportion as the shove");
            h.succeed();
        });

        // On a block: doors toggle like with a wind charge, and creatures within 3 blocks are
        // blown away from the impact.
        FwipGameTests.test("dart/gust_dart_on_block", h -> {
            // A closed oak door facing north stands at (8,1,9), right beside the impact point on
            // top of (8,0,8).
            h.setBlock(new BlockPos(8, 1, 9), Blocks.OAK_DOOR.defaultBlockState(), Direction.NORTH);
            BlockState door = h.getBlockState(new BlockPos(8, 1, 9));
            h.assertTrue(door.getBlock() instanceof DoorBlock && !door.getValue(DoorBlock.OPEN),
                    "a closed door");
            // The near pig at (6,8) is 2 blocks from the impact; the far pig at (13,13) is about
            // 7.07 blocks away, since 5 and 5 give sqrt(50).
            Pig pig = free(h, EntityTypes.PIG, 6, 8); // 2 blocks from the impact
            Pig away = free(h, EntityTypes.PIG, 13, 13); // outside the 3-block range
            double px = pig.getX();
            // The hit comes from above, on the floor's top face, with no shooter.
            BlockOutcome out = DartBehaviors.get(DartTypes.GUST)
                    .onHitBlock(blockHit(h, DartTypes.GUST, 8, 0, 8, Direction.UP, null));
            h.assertTrue(out == BlockOutcome.STICK, "the dart stays");
            // Two ticks later the door's OPEN property must be true.
            h.runAfterDelay(2, () -> h.assertTrue(
                    h.getBlockState(new BlockPos(8, 1, 9)).getValue(DoorBlock.OPEN),
                    "the blast toggled the door, like a wind charge"));
            h.runAfterDelay(10, () -> {
                // After 10 ticks the near pig must have moved more than 0.3 toward -x, away from
                // the impact. The far pig must have almost no horizontal velocity, less than 1e-6
                // squared.
                h.assertTrue(pig.getX() < px - 0.3, "a creature within 3 blocks is blown away from the impact");
                h.assertTrue(away.getDeltaMovement().horizontalDistanceSqr() < 1e-6,
                        "a creature farther away is not");
                h.succeed();
            });
        });

        // The shooter caught in its own blast gets the wind-charge fall-damage grace.
        FwipGameTests.test("dart/gust_dart_self_launch", h -> {
            // A real player stands on the impact block's centre and is passed as the shooter, so
            // the blast catches its own shooter.
            ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 8.5);
            DartBehaviors.get(DartTypes.GUST).onHitBlock(
                    blockHit(h, DartTypes.GUST, 8, 0, 8, Direction.UP, p));
            // isIgnoringFallDamageFromCurrentImpulse must be true immediately after the hit; the
            // player is then removed.
            h.assertTrue(p.isIgnoringFallDamageFromCurrentImpulse(),
                    "a self-launch gets the wind-charge fall grace");
            DartTestKit.leave(h, p);
            h.succeed();
        });

        // Players get the same shove; bosses too.
        FwipGameTests.test("dart/gust_dart_player", h -> {
            // The shot travels along +z here, so the shove shows up in the z velocity.
            Player p = survivalPlayer(h, 3, 8);
            hitDir(h, DartTypes.GUST, p, null, false, new Vec3(0, 0, 1));
            DartTestKit.assertNear(h, p.getDeltaMovement().z, 1.2, 1e-6,
                    "players: the same shove");
            // syncVelocity must be set on the player, and it is checked directly after the hit.
            h.assertTrue(p.syncVelocity, "sent to the player's own client");
            h.succeed();
        });

        FwipGameTests.test("dart/gust_dart_boss", h -> {
            // A warden stands 4 blocks in; any x velocity above 1.0 shows the shove was applied.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 4, 8, false);
            hitDir(h, DartTypes.GUST, w, null, false, new Vec3(1, 0, 0));
            h.assertTrue(w.getDeltaMovement().x > 1.0,
                    "Utility: works on bosses too");
            h.succeed();
        });

        // Utility dart: Pull = none.
        FwipGameTests.test("dart/gust_dart_pull_none", h -> {
            // The dart has no pull rule, so this test only waits, through succeedWhen, until no
            // dart is left stuck in the villager.
            DartTestKit.seed(3);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.GUST, v);
            h.assertTrue(DartTypes.GUST.pullRule() == PullRule.NONE, "Pull: None");
            h.succeedWhen(() -> DartTestKit.assertStuck(h, v, 0));
        });

        // Barbed: the shove happens as normal.
        FwipGameTests.test("dart/gust_dart_barbed", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 3, 8, false);
            // A barbed shot along +x must still give x velocity above 1.0, and its stuck dart must
            // be marked barbed.
            hitDir(h, DartTypes.GUST, pig, null, true, new Vec3(1, 0, 0));
            h.assertTrue(pig.getDeltaMovement().x > 1.0,
                    "a barbed gust still shoves");
            h.assertTrue(StuckDarts.list(pig).get(0).barbed(), "dart not barbed");
            h.succeed();
        });
    }

    // -------------------------------------------------------------------------------------
    // Reverse Dart
    // -------------------------------------------------------------------------------------

    private static void reverse() {
        // Knockback on the reversed creature pulls it toward the attacker instead, at the same
        // strength.
        FwipGameTests.test("dart/reverse_dart", h -> {
            // The zombie stands 4 blocks west of the pig, at x 4 against x 8, and is only used for
            // its position and damage source.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 4, 8, false);
            DartTestKit.hit(h, DartTypes.REVERSE, pig);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.REVERSE), true);
            // Mobs get 200 ticks; the player test below expects 100.
            h.assertTrue(pig.getEffect(effect(DartTypes.REVERSE)).getDuration() == 200, "200 ticks");

            // Velocity is zeroed first, so afterwards it holds only this knockback.
            pig.setDeltaMovement(Vec3.ZERO);
            // The attacker is at -x.
            pig.knockback(0.5, z.getX() - pig.getX(), z.getZ() - pig.getZ(),
                    h.getLevel().damageSources().mobAttack(z), 1.0f);
            // The knockback arguments point from the pig toward the zombie, the usual vanilla
            // form, which normally pushes the target away along +x. With the effect the velocity
            // must point -x by more than 0.4, and its horizontal length must equal the 0.5
            // strength within 0.01.
            Vec3 v = pig.getDeltaMovement();
            h.assertTrue(v.x < -0.4, "pulled toward the attacker (-x), got " + v);
            DartTestKit.assertNear(h, Math.sqrt(v.x * v.x + v.z * v.z), 0.5, 0.01, "same strength");
            h.succeed();
        });

        // A real melee attack on the reversed creature pulls it toward the attacker.
        FwipGameTests.test("dart/reverse_dart_melee", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The zombie stands one block west with an empty main hand, so the hit is a
            // bare-handed melee attack.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 7, 8, false); // just west of the pig
            z.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY); // bare hands
            DartTestKit.hit(h, DartTypes.REVERSE, pig);
            // The attack comes 20 ticks after the dart hit. Velocity is zeroed just before
            // doHurtTarget runs the real melee path, and any -x velocity afterwards shows the pull
            // toward the zombie.
            h.runAfterDelay(20, () -> {
                pig.setDeltaMovement(Vec3.ZERO);
                z.doHurtTarget(h.getLevel(), pig);
                // Pulled west, toward the zombie, not away from it.
                h.assertTrue(pig.getDeltaMovement().x < 0,
                        "a real melee hit pulls the pig in toward the zombie, got " + pig.getDeltaMovement());
                h.succeed();
            });
        });

        // Pull = Reduce.
        FwipGameTests.test("dart/reverse_dart_pull_reduce", h -> {
            // The same seed, wait and reduction threshold as the gravity pull test, applied to the
            // reverse effect.
            DartTestKit.seed(12);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.REVERSE, v);
            int start = v.getEffect(effect(DartTypes.REVERSE)).getDuration();
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                MobEffectInstance inst = v.getEffect(effect(DartTypes.REVERSE));
                // The check passes if the effect is gone or more than 60 ticks below its start.
                h.assertTrue(inst == null || inst.getDuration() < start - 60, "reverse effect reduced by the pull");
            });
        });

        FwipGameTests.test("dart/reverse_dart_player", h -> {
            Player p = survivalPlayer(h, 8, 8);
            // The zombie is at z 4, north of the player at z 8, so a pull shows as negative z
            // velocity.
            Zombie z = DartTestKit.mob(h, EntityTypes.ZOMBIE, 8, 4, false); // north of the player
            DartTestKit.hit(h, DartTypes.REVERSE, p);
            h.assertTrue(p.getEffect(effect(DartTypes.REVERSE)).getDuration() == 100,
                    "players: x0.5 duration (100)");
            // Velocity is zeroed first, for the same reason as in the mob test.
            p.setDeltaMovement(Vec3.ZERO);
            p.knockback(0.5, z.getX() - p.getX(), z.getZ() - p.getZ(),
                    h.getLevel().damageSources().mobAttack(z), 1.0f);
            h.assertTrue(p.getDeltaMovement().z < -0.4, // pulled north, toward the zombie
                    "players are pulled in too, got " + p.getDeltaMovement());
            h.succeed();
        });
    }

    // -------------------------------------------------------------------------------------
    // Orbit Dart
    // -------------------------------------------------------------------------------------

    private static void orbit() {
        // The ring: four pebbles round the mid-body, one lap per two seconds, and the pebbles
        // hurt whatever they touch but never the shooter.
        FwipGameTests.test("dart/orbit_dart", h -> {
            // The ring is centred on the first pig; the other two are moved into place next.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            Pig shooter = DartTestKit.mob(h, EntityTypes.PIG, 8, 6, false);
            Pig other = DartTestKit.mob(h, EntityTypes.PIG, 8, 10, false);
            // The shooter sits north at z 7 and the other pig south at z 10. With the ring pig
            // near z 8.5 and a 1.5 radius, pebbles pass by both, so the shooter check is a real
            // test of exclusion.
            place(h, shooter, 8.5, 1, 7); // just north (-z): a pebble skims it
            place(h, other, 8.5, 1, 10); // south (+z): a neighbouring creature in the way
            float shooterHealth = shooter.getHealth();
            float otherHealth = other.getHealth();

            // The second pig is passed as the shooter, which is what the pebbles must spare.
            DartTestKit.hit(h, DartTypes.ORBIT, pig, shooter, false);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.ORBIT), true);
            List<OrbitPebbles> rings = all(h, OrbitPebbles.class);
            h.assertTrue(rings.size() == 1, "one ring");
            OrbitPebbles ring = rings.get(0);
            // mask 15 has its four low bits set, one per pebble, and the arrow test below counts
            // bits to find broken ones.
            h.assertTrue(ring.count() == 4 && ring.mask() == 15,
                    "4 pebbles");
            DartTestKit.assertNear(h, ring.radius(), 1.5, 1e-6, "at 1.5 blocks");
            // One lap takes 40 ticks, two seconds at 20 ticks per second.
            h.assertTrue(ring.lap() == 40, "one lap per 40 ticks");
            // The ring's centre sits half the pig's bounding-box height above its feet.
            DartTestKit.assertNear(h, ring.center().y - pig.getY(), pig.getBbHeight() * 0.5, 1e-6,
                    "mid-height");

            // Within 45 ticks a pebble has hit the creature to the south; the shooter is never
            // touched.
            h.runAfterDelay(45, () -> {
                // By 45 ticks, more than one full lap, the south pig must have lost at least 2
                // health, with 0.01 of slack. The shooter's health must be unchanged within 1e-4.
                h.assertTrue(other.getHealth() <= otherHealth - 2f + 0.01f,
                        "a creature touching a pebble takes 2 damage");
                DartTestKit.assertNear(h, shooter.getHealth(), shooterHealth, 1e-4, "the shooter is never hit");
                h.succeed();
            });
        });

        // A pebble blocks an arrow and breaks.
        FwipGameTests.test("dart/orbit_dart_blocks_projectiles", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.ORBIT, pig);
            OrbitPebbles ring = all(h, OrbitPebbles.class).get(0);
            float health = pig.getHealth();
            // Aim an arrow at a pebble's position three ticks from now (three blocks away at one
            // block per tick): the pebble breaks and the pig is never touched.
            long now = h.getLevel().getGameTime();
            // pebble(c, 0, now + 3) gives pebble 0's position three ticks ahead, and in is the
            // unit vector from that point toward the ring's centre.
            Vec3 c = ring.center();
            Vec3 meet = ring.pebble(c, 0, now + 3);
            Vec3 in = c.subtract(meet).normalize();
            // The arrow starts 3 blocks outward from the meeting point along in, moving 1 block
            // per tick with gravity off, so it reaches the meeting point at now + 3, the same time
            // as pebble 0.
            Vec3 start = meet.subtract(in.scale(3.0));
            Arrow arrow = new Arrow(h.getLevel(),
                    start.x, start.y, start.z, new ItemStack(Items.ARROW), null);
            arrow.setDeltaMovement(in.scale(1.0));
            arrow.setNoGravity(true);
            h.getLevel().addFreshEntity(arrow);
            // After 8 ticks exactly three mask bits must remain, and the pig's health must be
            // unchanged within 1e-4.
            h.runAfterDelay(8, () -> {
                h.assertTrue(Integer.bitCount(ring.mask()) == 3,
                        "the pebble that blocked the arrow broke (mask "
                                + Integer.toBinaryString(ring.mask()) + ")");
                DartTestKit.assertNear(h, pig.getHealth(), health, 1e-4, "the arrow was blocked");
                h.succeed();
            });
        });

        // On a block: the dart stays stuck as the trap's centre and the ring turns round it,
        // striking creatures next to it.
        FwipGameTests.test("dart/orbit_dart_on_block", h -> {
            // A pig at z 10 sits 1.5 blocks from the trap centre's column, within the ring's
            // reach.
            Pig other = DartTestKit.mob(h, EntityTypes.PIG, 8, 10, false);
            place(h, other, 8.5, 1, 10);
            float otherHealth = other.getHealth();

            // The hit lands on top of (8,0,8) with no shooter.
            DartBlockHit hit = blockHit(h, DartTypes.ORBIT, 8, 0, 8, Direction.UP, null);
            BlockOutcome out = DartBehaviors.get(DartTypes.ORBIT).onHitBlock(hit);
            h.assertTrue(out == BlockOutcome.STICK, "the dart stays stuck as the trap's centre");
            List<OrbitPebbles> rings = all(h, OrbitPebbles.class);
            // A negative hostId marks a ring with no host creature; this trap ring must last 400
            // ticks.
            h.assertTrue(rings.size() == 1 && rings.get(0).hostId() < 0, "a trap ring around the stuck dart");
            h.assertTrue(rings.get(0).lifetime() == 400,
                    "for 400 instead");

            // By 45 ticks, past one lap, any health loss on the nearby pig shows the trap's
            // pebbles struck it.
            h.runAfterDelay(45, () -> {
                h.assertTrue(other.getHealth() < otherHealth, "the trap's pebbles hit a creature next to it");
                h.succeed();
            });
        });

        // Pull = Reduce.
        FwipGameTests.test("dart/orbit_dart_pull_reduce", h -> {
            // The same seeded pull pattern as before, checking that the orbit effect is reduced by
            // more than 60 ticks or removed.
            DartTestKit.seed(13);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.ORBIT, v);
            int start = v.getEffect(effect(DartTypes.ORBIT)).getDuration();
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                MobEffectInstance inst = v.getEffect(effect(DartTypes.ORBIT));
                h.assertTrue(inst == null || inst.getDuration() < start - 60,
                        "orbit effect reduced by the pull");
            });
        });

        // Ending the effect ends the ring.
        FwipGameTests.test("dart/orbit_dart_ends_with_effect", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The effect is applied directly for 20 ticks, and exactly one ring must exist at
            // once.
            b(DartTypes.ORBIT, OrbitDart.class).applyEffect(pig, null, 20, 1);
            h.assertTrue(all(h, OrbitPebbles.class).size() == 1, "ring built");
            // By 40 ticks the effect is over and no OrbitPebbles entity may remain.
            h.runAfterDelay(40, () -> {
                h.assertTrue(all(h, OrbitPebbles.class).isEmpty(),
                        "the pebbles crumble when the effect ends");
                h.succeed();
            });
        });

        // Damage dart: works on bosses at the reduced duration; players halve the duration.
        FwipGameTests.test("dart/orbit_dart_boss", h -> {
            // A warden gets 50 ticks, a quarter of the 200 a mob gets; a missing instance fails
            // the check rather than throwing.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.ORBIT, w);
            MobEffectInstance inst = w.getEffect(effect(DartTypes.ORBIT));
            h.assertTrue(inst != null && inst.getDuration() == 50,
                    "Damage dart: works on bosses at x0.25 (50)");
            h.succeed();
        });

        FwipGameTests.test("dart/orbit_dart_player", h -> {
            // A player gets 100 ticks, half the mob duration.
            Player p = survivalPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.ORBIT, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.ORBIT));
            h.assertTrue(inst != null && inst.getDuration() == 100, "players: x0.5 duration (100)");
            h.succeed();
        });
    }

    // -------------------------------------------------------------------------------------
    // Rewind Dart
    // -------------------------------------------------------------------------------------

    private static void rewind() {
        // The creature's path is recorded, then replayed backwards at double speed, ending
        // exactly on the hit spot.
        FwipGameTests.test("dart/rewind_dart", h -> {
            // hitAt is the pig's position at the moment of the hit, where the rewind must end.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 4, false);
            Vec3 hitAt = pig.position();
            DartTestKit.hit(h, DartTypes.REWIND, pig);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.REWIND), true);
            RewindDart rd = b(DartTypes.REWIND, RewindDart.class);
            // Drift the pig while it is being recorded.
            Vec3[] at40 = {null};
            // While the state is in phase 0 and the tick lies between 1 and 69, the pig drifts 0.1
            // east per tick before tick 35 and 0.1 south from then on. The phase check stops the
            // drift once the rewind begins.
            h.onEachTick(() -> {
                long t = h.getTick();
                if (t >= 1 && t < 70 && rd.state(pig) != null && rd.state(pig).phase() == 0) {
                    // East for the first 35 ticks, then south.
                    double further = t < 35 ? 0.10 : 0;
                    double side = t >= 35 ? 0.10 : 0;
                    pig.setPos(pig.getX() + further, pig.getY(), pig.getZ() + side);
                }
            });
            // A one-element array lets the lambda store the position at delay 41. The check at 100
            // compares against it: 20 rewind ticks after the rewind starts at 80 have replayed 40
            // recorded ticks at double speed, landing within 0.35 of that spot.
            h.runAfterDelay(41, () -> at40[0] = pig.position());
            // At 90 the state must be in phase 1, MobControl must block movement, and the pig must
            // still be more than 0.5 from hitAt.
            h.runAfterDelay(90, () -> {
                // Rewinding, and still on its way back.
                h.assertTrue(rd.state(pig) != null && rd.state(pig).phase() == 1,
                        "rewinding after 80 ticks of recording");
                h.assertFalse(MobControl.mayMove(pig), "it can't act while rewinding");
                h.assertTrue(pig.position().distanceTo(hitAt) > 0.5, "still on its way back");
            });
            // Twenty rewind ticks consume forty recorded ticks: double speed.
            h.runAfterDelay(100, () -> DartTestKit.assertNear(h, pig.position().distanceTo(at40[0]), 0,
                    0.35,
                    "double speed: 20 rewind ticks = 40 recorded ticks"));
            // By 125 the pig must be on hitAt within 1e-6, the state must be cleared, the effect
            // removed and movement allowed again.
            h.runAfterDelay(125, () -> {
                DartTestKit.assertNear(h, pig.position().distanceTo(hitAt), 0, 1e-6,
                        "ends exactly where it was hit");
                h.assertTrue(rd.state(pig) == null, "done");
                DartTestKit.assertEffect(h, pig, effect(DartTypes.REWIND), false);
                h.assertTrue(MobControl.mayMove(pig), "free again");
                h.succeed();
            });
        });

        // During the rewind: after-images left behind.
        FwipGameTests.test("dart/rewind_dart_after_images", h -> {
            // The effect is applied directly for 30 ticks, and seen keeps the most RewindEcho
            // entities found on any one tick.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 4, false);
            b(DartTypes.REWIND, RewindDart.class).applyEffect(pig, null, 30, 1);
            int[] seen = {0};
            // The count is a running maximum, because echoes found on one tick may be gone by the
            // next.
            h.onEachTick(() -> seen[0] = Math.max(seen[0], all(h, RewindEcho.class).size()));
            // By 34 ticks at least two after-images must have existed at the same time.
            h.runAfterDelay(34, () -> {
                h.assertTrue(seen[0] >= 2, "pale after-images left while rewinding (" + seen[0] + ")");
                h.succeed();
            });
        });

        // Being rewound down from a height doesn't cause fall damage.
        FwipGameTests.test("dart/rewind_dart_no_fall_damage", h -> {
            // A no-free-will pig, so only the manual lift moves it during recording.
            Pig pig = free(h, EntityTypes.PIG, 4, 4);
            Vec3 hitAt = pig.position();
            DartTestKit.hit(h, DartTypes.REWIND, pig);
            RewindDart rd = b(DartTypes.REWIND, RewindDart.class);
            // Lift it six blocks mid-recording: the rewind brings it back down, and that must not
            // hurt.
            h.runAfterDelay(5, () -> pig.setPos(pig.getX(), pig.getY() + 6, pig.getZ()));
            // Health is sampled at 79, after the 6-block lift at 5 and before the rewind would
            // begin at 80, so any later loss comes from the rewind bringing the pig down.
            float[] before = {0};
            h.runAfterDelay(79, () -> before[0] = pig.getHealth());
            // At 125 the state must be cleared, the pig back on hitAt within 1e-6 and its health
            // equal to the sample within 1e-4.
            h.runAfterDelay(125, () -> {
                h.assertTrue(rd.state(pig) == null, "rewind over");
                DartTestKit.assertNear(h, pig.position().distanceTo(hitAt), 0, 1e-6, "back on the hit spot");
                DartTestKit.assertNear(h, pig.getHealth(), before[0], 1e-4, "no fall damage from rewinding");
                h.succeed();
            });
        });

        // Pull = Cancel, before the rewind starts.
        FwipGameTests.test("dart/rewind_dart_pull_cancel", h -> {
            // The seeded villager is expected to pull the dart out during recording.
            DartTestKit.seed(14);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.REWIND, v);
            RewindDart rd = b(DartTypes.REWIND, RewindDart.class);
            // Once no dart is stuck, the rewind state and its effect must both be gone, and the
            // tick must still be below 80, showing that the pull came during recording.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                h.assertTrue(rd.state(v) == null, "pulled before the rewind: cancelled");
                DartTestKit.assertEffect(h, v, effect(DartTypes.REWIND), false);
                h.assertTrue(h.getTick() < 80, "the pull came before the rewind would have started");
            });
        });

        // Triggering starts the rewind at once.
        FwipGameTests.test("dart/rewind_dart_trigger", h -> {
            // hitAt is where the triggered rewind must bring the pig back to.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 4, false);
            Vec3 hitAt = pig.position();
            DartTestKit.hit(h, DartTypes.REWIND, pig);
            RewindDart rd = b(DartTypes.REWIND, RewindDart.class);
            h.runAfterDelay(10, () -> {
                // After 10 ticks the pig jumps 2 blocks east, trigger must return true, and the
                // state must switch to phase 1 at once.
                pig.setPos(pig.getX() + 2, pig.getY(), pig.getZ()); // drift 2 blocks east while recording
                h.assertTrue(rd.trigger(pig), "/fwip dart trigger rewind_dart starts it now");
                h.assertTrue(rd.state(pig).phase() == 1, "rewinding");
            });
            // Back on the hit spot 15 ticks later.
            h.runAfterDelay(25, () -> {
                // By delay 25, 15 ticks after the trigger, the pig must be back on hitAt within
                // 1e-6.
                DartTestKit.assertNear(h, pig.position().distanceTo(hitAt), 0, 1e-6, "back where it was hit");
                h.succeed();
            });
        });

        // Players: half the times (40 ticks recorded).
        FwipGameTests.test("dart/rewind_dart_player", h -> {
            // A real player is used here, and DartTestKit.leave removes it at the end.
            ServerPlayer p = DartTestKit.realPlayer(h, 4.5, 4.5);
            Vec3 hitAt = p.position();
            DartTestKit.hit(h, DartTypes.REWIND, p);
            RewindDart rd = b(DartTypes.REWIND, RewindDart.class);
            h.assertTrue(rd.state(p) != null, "recording");
            // At 10 ticks the player is teleported 3 blocks east, so the replay has a path to
            // undo.
            h.runAfterDelay(10, () -> p.teleportTo(p.getX() + 3, p.getY(), p.getZ())); // 3 blocks east while recording
            // At 50 the state must be in phase 1 or later, since players record for only 40 ticks.
            // Movement must be blocked and isRewinding true.
            h.runAfterDelay(50, () -> {
                h.assertTrue(rd.state(p) != null && rd.state(p).phase() >= 1,
                        "players: half the times (40 recorded)");
                h.assertFalse(MobControl.mayMove(p), "can't act while rewinding");
                h.assertTrue(RewindDart.isRewinding(p), "rewinding");
            });
            // By 95 the state must be cleared and the player back within 1e-3, a looser bound than
            // the 1e-6 used for mobs.
            h.runAfterDelay(95, () -> {
                h.assertTrue(rd.state(p) == null, "done");
                DartTestKit.assertNear(h, p.position().distanceTo(hitAt), 0, 1e-3, "ends exactly where it was hit");
                DartTestKit.leave(h, p);
                h.succeed();
            });
        });
    }

    // -------------------------------------------------------------------------------------
    // Shadow Pin Dart
    // -------------------------------------------------------------------------------------

    private static void shadowPin() {
        // The pin: the dart goes into the ground under the creature, the effect lasts 200, and
        // the creature is held within 3 blocks of the pin.
        FwipGameTests.test("dart/shadow_pin_dart", h -> {
            // A no-free-will pig, so only the forced push below moves it.
            Pig pig = free(h, EntityTypes.PIG, 8, 8);
            DartTestKit.hit(h, DartTypes.SHADOW_PIN, pig);
            // No dart may be stuck in the pig: it goes into the ground as a ShadowPin instead.
            DartTestKit.assertStuck(h, pig, 0);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.SHADOW_PIN), true);
            h.assertTrue(pig.getEffect(effect(DartTypes.SHADOW_PIN)).getDuration() == 200, "200 ticks");
            List<ShadowPin> pins = all(h, ShadowPin.class);
            h.assertTrue(pins.size() == 1, "a pin in the ground under it");
            ShadowPin pin = pins.get(0);
            // The pin's y must equal the floor's top at relative height 1.
            DartTestKit.assertNear(h, pin.getY(), h.absoluteVec(new Vec3(0, 1, 0)).y, 1e-6, "on the ground");

            // Push the pig east for two seconds; it stays near the pin.
            Vec3 c = pin.position();
            // For the first 40 ticks the pig gets 0.25 added to its x velocity every tick, pushing
            // it east away from the pin.
            h.onEachTick(() -> {
                if (h.getTick() < 40) pig.setDeltaMovement(pig.getDeltaMovement().add(0.25, 0, 0));
            });
            h.runAfterDelay(45, () -> {
                // The horizontal distance from the pin must stay within 3.6, the 3-block hold plus
                // 0.6 of slack.
                double dx = pig.getX() - c.x;
                double dz = pig.getZ() - c.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                h.assertTrue(d <= 3.6,
                        "held within 3 blocks of the disc (" + d + ")");
                h.succeed();
            });
        });

        // A creature under a stone roof casts no shadow: no pin.
        FwipGameTests.test("dart/shadow_pin_dart_dark", h -> {
            // A stone roof and walls around the pig.
            for (int x = 6; x <= 10; x++) {
                // A stone roof at relative y 4 covers x and z from 6 to 10, and stone walls fill
                // that square's border from y 1 to 3, enclosing the pig's spot at (8,8).
                for (int z = 6; z <= 10; z++) {
                    h.setBlock(x, 4, z, Blocks.STONE);
                    for (int y = 1; y <= 3; y++) {
                        if (x == 6 || x == 10 || z == 6 || z == 10) {
                            h.setBlock(x, y, z, Blocks.STONE);
                        }
                    }
                }
            }
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The hit comes 20 ticks later. No pin may form, the dart must stay stuck in the pig
            // as one ordinary dart, and no effect may be applied.
            h.runAfterDelay(20, () -> {
                DartTestKit.hit(h, DartTypes.SHADOW_PIN, pig);
                h.assertTrue(all(h, ShadowPin.class).isEmpty(), "no shadow in the dark: no pin");
                DartTestKit.assertStuck(h, pig, 1);
                DartTestKit.assertEffect(h, pig, effect(DartTypes.SHADOW_PIN), false);
                h.succeed();
            });
        });

        // Breaking the pin breaks the dart: the effect ends and no item is left.
        FwipGameTests.test("dart/shadow_pin_dart_break", h -> {
            // Once the pin is removed, the pig's effect must end as well.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SHADOW_PIN, pig);
            ShadowPin pin = all(h, ShadowPin.class).get(0);
            // The pin must be pickable and attackable so that a player can strike it.
            h.assertTrue(pin.isPickable() && pin.isAttackable(), "the dart in the ground can be hit");
            Player p = survivalPlayer(h, 6, 6);
            // A single player attack for 1 damage must remove the pin, end the pig's effect and,
            // two ticks later, leave no item entity in the area.
            pin.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(p), 1);
            h.assertTrue(pin.isRemoved(), "the pin broke");
            DartTestKit.assertEffect(h, pig, effect(DartTypes.SHADOW_PIN), false);
            h.runAfterDelay(2, () -> {
                h.assertTrue(all(h, ItemEntity.class).isEmpty(), "broken: no dart left");
                h.succeed();
            });
        });

        // A smart mob pulls the pin out of the ground after its reaction delay and grip.
        FwipGameTests.test("dart/shadow_pin_dart_smart_mob", h -> {
            // Seeded like the other pull tests; the villager is the smart mob that tries the pull.
            DartTestKit.seed(2);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            DartTestKit.hit(h, DartTypes.SHADOW_PIN, v);
            h.assertTrue(all(h, ShadowPin.class).size() == 1, "pinned");
            ShadowPinDart sp = b(DartTypes.SHADOW_PIN, ShadowPinDart.class);
            boolean[] reacted = {false};
            h.onEachTick(() -> {
                // Before VILLAGER_DELAY ticks have passed, reacted stores the latest
                // restrictsPuller value of any pull phase. It must still be false when the test
                // succeeds.
                if (sp.pullPhase(v) != null && h.getTick() < CoreValues.Pulling.VILLAGER_DELAY.i()) {
                    reacted[0] = sp.pullPhase(v).restrictsPuller();
                }
            });
            h.succeedWhen(() -> {
                h.assertFalse(reacted[0], "nothing is pulled before the reaction delay");
                h.assertTrue(all(h, ShadowPin.class).isEmpty(), "pulled out of the ground");
                DartTestKit.assertEffect(h, v, effect(DartTypes.SHADOW_PIN), false);
                // Success needs a tick of at least VILLAGER_DELAY plus half of VILLAGER_PULL.
                h.assertTrue(h.getTick() >= CoreValues.Pulling.VILLAGER_DELAY.i()
                        + CoreValues.Pulling.VILLAGER_PULL.i() / 2, "after its reaction delay and grip");
            });
        });

        // Barbed pin: the tug costs the creature 1 HP and it can't pull the pin out.
        FwipGameTests.test("dart/shadow_pin_dart_barbed", h -> {
            // Health is read before the barbed hit so that both losses can be counted.
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            float health = v.getHealth();
            DartTestKit.hit(h, DartTypes.SHADOW_PIN, v, null, true);
            ShadowPin pin = all(h, ShadowPin.class).get(0);
            h.assertTrue(pin.barbed(), "a barbed pin");
            h.runAfterDelay(160, () -> {
                h.assertFalse(pin.isRemoved(), "a smart mob can't pull a barbed pin out");
                // At 160 ticks the pin must still stand, and health must be more than 3.4 below
                // the start: 2.5 from the barbed impact plus 1 from the failed tug, less 0.1 of
                // slack.
                h.assertTrue(v.getHealth() < health - 3.4F,
                        "it tugged, failed and took 1 damage (after the 2.5 barbed impact)");
                DartTestKit.assertEffect(h, v, effect(DartTypes.SHADOW_PIN), true);
                h.succeed();
            });
        });

        // When the effect ends the pin lets go and the dart stays in the ground.
        FwipGameTests.test("dart/shadow_pin_dart_expires", h -> {
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // The effect is applied directly for 20 ticks, which must create exactly one pin.
            b(DartTypes.SHADOW_PIN, ShadowPinDart.class).applyEffect(pig, null, 20, 1);
            h.assertTrue(all(h, ShadowPin.class).size() == 1, "pinned");
            h.runAfterDelay(40, () -> {
                h.assertTrue(all(h, ShadowPin.class).isEmpty(), "the pin let go");
                List<DartEntity> darts = all(h, DartEntity.class);
                // At 40 no pin may remain, and exactly one DartEntity, of the shadow pin type,
                // must be stuck in the ground.
                h.assertTrue(darts.size() == 1 && darts.get(0).dartType() == DartTypes.SHADOW_PIN
                        && darts.get(0).isInGroundPublic(),
                        "its dart stays in the ground as an ordinary stuck dart");
                h.succeed();
            });
        });

        FwipGameTests.test("dart/shadow_pin_dart_pull_cancel", h -> {
            // The CANCEL rule is read off the type, and cancel is then called directly, with no
            // pull involved.
            h.assertTrue(DartTypes.SHADOW_PIN.pullRule() == PullRule.CANCEL,
                    "Pull: Cancel (from the ground)");
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SHADOW_PIN, pig);
            // Cancelling ends the effect and removes the pin.
            b(DartTypes.SHADOW_PIN, ShadowPinDart.class).cancel(pig);
            DartTestKit.assertEffect(h, pig, effect(DartTypes.SHADOW_PIN), false);
            h.assertTrue(all(h, ShadowPin.class).isEmpty(), "the pin is gone");
            h.succeed();
        });

        // A boss isn't pinned: no effect, no pin.
        FwipGameTests.test("dart/shadow_pin_dart_boss_immune", h -> {
            // A warden must get neither the effect nor a pin.
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            DartTestKit.hit(h, DartTypes.SHADOW_PIN, w);
            DartTestKit.assertEffect(h, w, effect(DartTypes.SHADOW_PIN), false);
            h.assertTrue(all(h, ShadowPin.class).isEmpty(), "no pin on a boss");
            h.succeed();
        });

        FwipGameTests.test("dart/shadow_pin_dart_player", h -> {
            Player p = survivalPlayer(h, 8, 8);
            DartTestKit.hit(h, DartTypes.SHADOW_PIN, p);
            MobEffectInstance inst = p.getEffect(effect(DartTypes.SHADOW_PIN));
            // Players get 100 ticks, half the mob duration, and a pin still forms.
            h.assertTrue(inst != null && inst.getDuration() == 100, "players: x0.5 duration (100)");
            h.assertTrue(all(h, ShadowPin.class).size() == 1, "its shadow is pinned");
            h.succeed();
        });
    }

    // -------------------------------------------------------------------------------------
    // Tether Dart
    // -------------------------------------------------------------------------------------

    private static void tether() {
        // The full flow: mark on A, tie B, the smaller one is drawn after the bigger, both
        // debuffed.
        FwipGameTests.test("dart/tether_dart", h -> {
            // The shooter stands at (1,1). The cow at (4,8) and the chicken at (6,8) are 2 blocks
            // apart, and only the chicken lacks free will.
            Player shooter = survivalPlayer(h, 1, 1);
            Cow cow = DartTestKit.mob(h, EntityTypes.COW, 4, 8, false);
            Chicken chicken = free(h, EntityTypes.CHICKEN, 6, 8);
            TetherDart td = b(DartTypes.TETHER, TetherDart.class);

            // The first hit, with the shooter named, must mark the cow for 200 ticks.
            DartTestKit.hit(h, DartTypes.TETHER, cow, shooter, false);
            DartTestKit.assertEffect(h, cow, td.markHolder(), true);
            h.assertTrue(cow.getEffect(td.markHolder()).getDuration() == 200, "marks creature A for 200");
            // The second hit from the same shooter ties the two: one rope, the cow's mark replaced
            // by the tether effect on both, and a rope lifetime of 300.
            DartTestKit.hit(h, DartTypes.TETHER, chicken, shooter, false);
            List<TetherRope> ropes = all(h, TetherRope.class);
            h.assertTrue(ropes.size() == 1, "a rope ties them");
            DartTestKit.assertEffect(h, cow, td.markHolder(), false);
            DartTestKit.assertEffect(h, cow, effect(DartTypes.TETHER), true);
            DartTestKit.assertEffect(h, chicken, effect(DartTypes.TETHER), true);
            h.assertTrue(ropes.get(0).lifetime() == 300, "for 300");

            // Move the bigger one away and watch the smaller one get drawn after it.
            h.runAfterDelay(3, () -> {
                // At 3 ticks the cow is moved to x 14.5, about 8 blocks from the chicken and past
                // the 6.8 checked later.
                Vec3 far = h.absoluteVec(new Vec3(14.5, 1, 8.5));
                cow.snapTo(far.x, far.y, far.z, 0, 0);
            });
            h.runAfterDelay(50, () -> {
                // At 50 the pair must be within 6.8 of each other, while the cow's x stays within
                // 0.05 of where it was placed. Only the chicken is drawn after it.
                double d = cow.distanceTo(chicken);
                h.assertTrue(d <= 6.8,
                        "the smaller one (the chicken) was dragged after the cow (" + d + ")");
                DartTestKit.assertNear(h, cow.getX(), h.absoluteVec(new Vec3(14.5, 1, 8.5)).x, 0.05,
                        "the bigger one isn't pulled");
                h.succeed();
            });
        });

        // First dart in a block: marks it; the next one ties to that point.
        FwipGameTests.test("dart/tether_dart_block", h -> {
            Player shooter = survivalPlayer(h, 1, 1);
            // The first dart, with the shooter named, hits the top of (3,0,8).
            DartBlockHit bh = blockHit(h, DartTypes.TETHER, 3, 0, 8, Direction.UP, shooter);
            BlockOutcome out = DartBehaviors.get(DartTypes.TETHER).onHitBlock(bh);
            h.assertTrue(out == BlockOutcome.STICK, "a first dart in a block marks it");

            // The pig at (5,8) is 2 blocks from that block, well inside the rope's reach.
            Pig pig = free(h, EntityTypes.PIG, 5, 8); // 2 blocks from the tied block
            DartTestKit.hit(h, DartTypes.TETHER, pig, shooter, false);
            List<TetherRope> ropes = all(h, TetherRope.class);
            h.assertTrue(ropes.size() == 1 && ropes.get(0).isBlockTie(), "tied to the block");
            // anchor is the rope's fixed point on the block, and the pig's distance is measured
            // from it.
            Vec3 anchor = ropes.get(0).anchor();
            // Push it away from the block; the rope keeps it within range.
            h.onEachTick(() -> {
                // From tick 3 to 39 the pig gets 0.20 added to its x velocity each tick, away from
                // the anchor.
                if (h.getTick() > 2 && h.getTick() < 40) pig.setDeltaMovement(pig.getDeltaMovement().add(0.20, 0, 0));
            });
            h.runAfterDelay(50, () -> {
                // At 50 the pig must be within 6.8 of the anchor, the 6-block radius plus slack.
                double d = pig.position().distanceTo(anchor);
                h.assertTrue(d <= 6.8, "can't leave the 6-block radius (" + d + ")");
                h.succeed();
            });
        });

        // More than 16 blocks apart ties nothing; the second dart makes a new mark.
        FwipGameTests.test("dart/tether_dart_out_of_range", h -> {
            Player shooter = survivalPlayer(h, 1, 1);
            // The pigs stand at (0,0) and (15,15), 15·√2 ≈ 21.2 blocks apart, more than 16.
            Pig a = DartTestKit.mob(h, EntityTypes.PIG, 0, 0, false);
            Pig bpig = DartTestKit.mob(h, EntityTypes.PIG, 15, 15, false); // about 21 blocks away
            TetherDart td = b(DartTypes.TETHER, TetherDart.class);
            DartTestKit.hit(h, DartTypes.TETHER, a, shooter, false);
            // The second hit ties nothing and moves the mark from the first pig to the second.
            DartTestKit.hit(h, DartTypes.TETHER, bpig, shooter, false);
            h.assertTrue(all(h, TetherRope.class).isEmpty(), "more than 16 blocks apart: no rope");
            DartTestKit.assertEffect(h, bpig, td.markHolder(), true);
            DartTestKit.assertEffect(h, a, td.markHolder(), false);
            h.succeed();
        });

        FwipGameTests.test("dart/tether_dart_other_shooter", h -> {
            // The two ends are hit by different shooters, so no rope may form.
            Player s1 = survivalPlayer(h, 1, 1);
            Player s2 = survivalPlayer(h, 2, 2);
            Pig a = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            Pig bpig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            DartTestKit.hit(h, DartTypes.TETHER, a, s1, false);
            DartTestKit.hit(h, DartTypes.TETHER, bpig, s2, false);
            h.assertTrue(all(h, TetherRope.class).isEmpty(), "the second dart must come from the same shooter");
            h.succeed();
        });

        // Pulling either dart breaks the rope.
        FwipGameTests.test("dart/tether_dart_pull_breaks", h -> {
            DartTestKit.seed(15);
            Player shooter = survivalPlayer(h, 1, 1);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 6, 8, true);
            // The pig is hit first and marked, and the villager second, which ties them 3 blocks
            // apart.
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 9, 8, false); // 3 blocks from the villager
            DartTestKit.hit(h, DartTypes.TETHER, pig, shooter, false);
            DartTestKit.hit(h, DartTypes.TETHER, v, shooter, false);
            h.assertTrue(all(h, TetherRope.class).size() == 1, "tied");
            // Once the villager has no stuck dart left, the rope must be gone and the pig's tether
            // effect must have ended too.
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                h.assertTrue(all(h, TetherRope.class).isEmpty(), "pulling either dart breaks the rope");
                DartTestKit.assertEffect(h, pig, effect(DartTypes.TETHER), false);
            });
        });

        // The mark reacts to Pull like any debuff dart: Reduce.
        FwipGameTests.test("dart/tether_dart_mark_pull_reduce", h -> {
            DartTestKit.seed(16);
            Player shooter = survivalPlayer(h, 1, 1);
            Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
            TetherDart td = b(DartTypes.TETHER, TetherDart.class);
            // One hit only marks the villager; the mark's duration is the baseline for the
            // reduction check.
            DartTestKit.hit(h, DartTypes.TETHER, v, shooter, false); // marks (no second dart)
            int start = v.getEffect(td.markHolder()).getDuration();
            h.succeedWhen(() -> {
                DartTestKit.assertStuck(h, v, 0);
                MobEffectInstance inst = v.getEffect(td.markHolder());
                // The check passes if the mark is gone or more than 60 ticks below its start.
                h.assertTrue(inst == null || inst.getDuration() < start - 60, "the mark is Reduced by the pull");
            });
        });

        // A boss is never marked.
        FwipGameTests.test("dart/tether_dart_boss_immune", h -> {
            Player shooter = survivalPlayer(h, 1, 1);
            Warden w = DartTestKit.mob(h, EntityTypes.WARDEN, 8, 8, false);
            TetherDart td = b(DartTypes.TETHER, TetherDart.class);
            // A warden hit with a named shooter must get no mark.
            DartTestKit.hit(h, DartTypes.TETHER, w, shooter, false);
            DartTestKit.assertEffect(h, w, td.markHolder(), false);
            h.succeed();
        });

        // Players: the mark and the rope last half as long when a player is an end.
        FwipGameTests.test("dart/tether_dart_player", h -> {
            Player shooter = survivalPlayer(h, 1, 1);
            Player p = survivalPlayer(h, 8, 8);
            Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 5, 8, false);
            TetherDart td = b(DartTypes.TETHER, TetherDart.class);
            DartTestKit.hit(h, DartTypes.TETHER, p, shooter, false); // marks the player
            // A player is marked for 100 ticks, half the mob mark.
            h.assertTrue(p.getEffect(td.markHolder()).getDuration() == 100, "players: the mark at x0.5 (100)");
            // Tie the pig to the player directly.
            TetherRope rope = td.tie(h.getLevel(), pig, p, -1, -1, shooter, 300);
            // tie is asked for 300 ticks with a player as one end, and it must return a rope that
            // lasts 150.
            h.assertTrue(rope != null && rope.lifetime() == 150,
                    "a player end halves the rope (150)");
            h.succeed();
        });

        // Barbed darts tie the same way.
        FwipGameTests.test("dart/tether_dart_barbed", h -> {
            Player shooter = survivalPlayer(h, 1, 1);
            Pig a = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
            Pig bpig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
            // Two barbed hits from one shooter must tie exactly like normal ones, and each pig's
            // stuck dart must be marked barbed.
            DartTestKit.hit(h, DartTypes.TETHER, a, shooter, true);
            DartTestKit.hit(h, DartTypes.TETHER, bpig, shooter, true);
            h.assertTrue(all(h, TetherRope.class).size() == 1, "barbed darts tie the same way");
            h.assertTrue(StuckDarts.list(a).get(0).barbed()
                            && StuckDarts.list(bpig).get(0).barbed(),
                    "barbed darts");
            h.succeed();
        });

        // On a block: sticks and marks it; a second block hit starts a new end A, no rope.
        FwipGameTests.test("dart/tether_dart_on_block", h -> {
            Player shooter = survivalPlayer(h, 1, 1);
            // The first block hit, at (8,0,8), sticks and marks the block.
            BlockOutcome out = DartBehaviors.get(DartTypes.TETHER)
                    .onHitBlock(blockHit(h, DartTypes.TETHER, 8, 0, 8, Direction.UP, shooter));
            h.assertTrue(out == BlockOutcome.STICK, "sticks and marks the block");
            BlockOutcome out2 = DartBehaviors.get(DartTypes.TETHER)
                    .onHitBlock(blockHit(h, DartTypes.TETHER, 10, 0, 8, Direction.UP, shooter));
            // A second block hit at (10,0,8) must also stick and form no rope, starting a new
            // first end instead.
            h.assertTrue(out2 == BlockOutcome.STICK && all(h, TetherRope.class).isEmpty(),
                    "block to block: a new end A, no rope");
            h.succeed();
        });
    }
}
