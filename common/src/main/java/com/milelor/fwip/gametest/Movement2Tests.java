/*
 * Registers game tests that push darts into pigs, cows, villagers, wolves, slimes, a boat, an
 * elder guardian and players, then check positions, health, effects, attributes and the helper
 * entities the darts spawn. register() first installs a server teleport hook keyed on
 * NO_TELEPORT_TAG, then calls one method per dart kind, each handing named lambdas to
 * FwipGameTests.test. A test body builds blocks and entities inside the test structure and applies
 * a hit through DartTestKit or a behaviour method. It then asserts at once, at fixed later ticks
 * through runAfterDelay, or by polling with succeedWhen until its assertions pass. The private
 * helpers at the top build block hits, mock players, pull contexts and resting items, so the tests
 * make these the same way.
 */
package com.milelor.fwip.gametest;

import com.milelor.fwip.ai.MobControl;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.core.DartDataManager;
import com.milelor.fwip.core.FwipCommon;
import com.milelor.fwip.core.FwipServerHooks;
import com.milelor.fwip.dart.BlockOutcome;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartBlockHit;
import com.milelor.fwip.dart.DartHit;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.PullRule;
import com.milelor.fwip.dart.behavior.movement.AnchorDart;
import com.milelor.fwip.dart.behavior.movement.AnchorEntity;
import com.milelor.fwip.dart.behavior.movement.BalloonDart;
import com.milelor.fwip.dart.behavior.movement.BalloonEntity;
import com.milelor.fwip.dart.behavior.movement.MagnetDart;
import com.milelor.fwip.dart.behavior.movement.MagnetPouch;
import com.milelor.fwip.dart.behavior.movement.SwapDart;
import com.milelor.fwip.pull.PullContext;
import com.milelor.fwip.stuck.StuckDart;
import com.milelor.fwip.stuck.StuckDarts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.cubemob.Slime;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Game tests for the chorus, swap, magnet, balloon, momentum, feather and anchor darts. Where the
 * tick-driven ones need it, the test drives them by hand or waits a few ticks.
 */
public final class Movement2Tests {

	/** A mob carrying this tag refuses the chorus teleport - the "listener cancelled" case. */
	static final String NO_TELEPORT_TAG = "fwip_test_no_teleport";

	/**
	 * Only static members are used, so the class is never instantiated.
	 */
	private Movement2Tests() {
	}

	/** Looks up a dart's behaviour as its concrete class. */
	private static <T extends DartBehavior> T b(DartType type, Class<T> kind) {
		// Class.cast throws ClassCastException when the registered behaviour is not of the
		// requested class, so a wrong class fails the test at the lookup rather than later.
		return kind.cast(DartBehaviors.get(type));
	}

	/**
	 * May return null: barbed() only checks the effect when this is non-null, while most tests
	 * pass it straight to DartTestKit.assertEffect.
	 */
	private static Holder<MobEffect> effect(DartType type) {
		return DartBehaviors.get(type).effectHolder();
	}

	/**
	 * Builds a synthetic hit on the face of the block at relative (rx, ry, rz), so block behaviour
	 * can be tested without firing a projectile.
	 */
	private static DartBlockHit blockHit(GameTestHelper helper, DartType type, int rx, int ry, int rz,
			Direction face) {
		ServerLevel level = helper.getLevel();
		BlockPos pos = helper.absolutePos(new BlockPos(rx, ry, rz));
		// The hit point is the block centre moved half a block along the face normal, which is the
		// centre of that face. For (8, 0, 8) with UP it is the absolute form of (8.5, 1.0, 8.5),
		// the top of the floor block.
		Vec3 exact = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.5));
		// The motion vector is the opposite of the face normal, so a hit on the UP face arrives
		// moving straight down, (0, -1, 0), as a dart landing on the floor would.
		return new DartBlockHit(level, null, pos, face, level.getBlockState(pos), exact,
				Vec3.atLowerCornerOf(face.getOpposite().getUnitVec3i()), null, type, false);
	}

	/** A mock survival player standing at column (x, z). */
	private static Player survivalPlayer(GameTestHelper helper, int x, int z) {
		// A mock player is not added to the level or ticked by the server, so tests that need
		// ticking effects call them by hand (see the magnet player test).
		Player p = helper.makeMockPlayer(GameType.SURVIVAL);
		// x + 0.5 and z + 0.5 centre the player in the block column, and y = 1 stands it on the
		// floor layer at relative y 0.
		Vec3 at = helper.absoluteVec(new Vec3(x + 0.5, 1, z + 0.5));
		// snapTo sets position and rotation together; yaw and pitch of 0 give every mock player
		// the same facing.
		p.snapTo(at.x, at.y, at.z, 0F, 0F);
		return p;
	}

	/**
	 * Converts a structure-relative point to world coordinates; tests compare entity positions
	 * with these, since entities report world positions.
	 */
	private static Vec3 abs(GameTestHelper helper, double rx, double ry, double rz) {
		return helper.absoluteVec(new Vec3(rx, ry, rz));
	}

	/** A dart that hits a block just sticks. */
	private static void sticks(GameTestHelper helper, DartType type) {
		// Hits the top face of the floor block under column (8, 8); STICK is the only outcome
		// accepted, so CONSUMED or any other result fails.
		BlockOutcome out = DartBehaviors.get(type).onHitBlock(blockHit(helper, type, 8, 0, 8, Direction.UP));
		helper.assertTrue(out == BlockOutcome.STICK,
				type.path() + " on a block should just stick, got " + out);
		// Calls succeed itself, so a test body can be just sticks(h, type).
		helper.succeed();
	}

	/** A barbed dart deals the bonus damage on impact and stays stuck. */
	private static void barbed(GameTestHelper h, DartType type) {
		// spawnWithNoFreeWill keeps the pig from wandering or reacting, so its health and stuck
		// darts change only through the hit.
		Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
		// Read before the hit, so the difference afterwards is exactly the impact damage.
		float before = pig.getHealth();
		DartTestKit.hit(h, type, pig, null, true);
		// the initial hit deals the base damage plus the bonus
		DartTestKit.assertNear(h, before - pig.getHealth(),
				CoreValues.Firing.BASE_DAMAGE.d() + CoreValues.Barbed.DAMAGE_BONUS.d(), 0.01,
				"barbed impact");
		// Exactly one stuck dart is expected: a second one would mean the impact was recorded
		// twice.
		List<StuckDart> stuck = StuckDarts.list(pig);
		h.assertTrue(stuck.size() == 1 && stuck.get(0).barbed(),
				type.path() + ": expected one barbed stuck dart, got " + stuck);
		Holder<MobEffect> e = effect(type);
		// Dart kinds without an effect skip this check. barbed() never calls succeed, so each
		// caller must finish the test itself.
		if (e != null) {
			DartTestKit.assertEffect(h, pig, e, true);
		}
	}

	/**
	 * Builds the context a pull hands to onPulled. It reads the host's first stuck dart, so a dart
	 * must already be stuck; an empty list makes get(0) throw IndexOutOfBoundsException.
	 */
	private static PullContext pullOf(GameTestHelper h, LivingEntity host, DartType type) {
		StuckDart d = StuckDarts.list(host).get(0);
		DartBehavior bh = DartBehaviors.get(type);
		// The reduce factor is computed from the host itself, so a pull test sees the same factor
		// a real pull on that entity would get.
		return new PullContext(h.getLevel(), host, null, d, bh, DartBehavior.reduceFactor(host), false);
	}

	/**
	 * The hook must be in place before the tests run: the chorus hook test depends on it. The
	 * lambda returns false for tagged entities, and that test expects a tagged pig to stay put, so
	 * false refuses the teleport.
	 */
	public static void register() {
		// a mob with the test tag refuses to be teleported
		FwipServerHooks.onTeleport((entity, x, y, z) -> !entity.entityTags().contains(NO_TELEPORT_TAG));
		// Each call below only registers tests; none runs anything at this point.
		chorus();
		swap();
		magnet();
		balloon();
		momentum();
		feather();
		anchor();
	}

	// ========================================================================================== chorus

	private static void chorus() {
		// The pig is hit with no further arguments, so this covers the default chorus hit.
		FwipGameTests.test("dart/chorus_dart", h -> {
			// A fixed seed before the hit, so the random destination is the same on each run.
			DartTestKit.seed(501L);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
			Vec3 start = pig.position();
			DartTestKit.hit(h, DartTypes.CHORUS, pig);
			Vec3 now = pig.position();
			// Moving more than half a block rules out drift or a teleport onto the same spot.
			h.assertTrue(now.distanceTo(start) > 0.5, "the pig should have been teleported");
			// The bound is checked per axis, a square of half-width 8 with 0.01 of slack, not a
			// circle: a destination at (+8, +8) passes even though it lies about 11.3 blocks away.
			h.assertTrue(Math.abs(now.x - start.x) <= 8.01 && Math.abs(now.z - start.z) <= 8.01,
					"teleported further than 8 blocks: " + now);
			// noCollision tests the pig's bounding box against blocks at its new position, so a
			// landing inside the floor or a wall fails here.
			h.assertTrue(h.getLevel().noCollision(pig), "teleported into blocks");
			// the stuck dart must ride along, or it floats at the place where the mob was
			StuckDart d = StuckDarts.list(pig).get(0);
			// The stuck dart's offset is relative to the host. Had it been measured against the
			// old spot, its length would be about the teleport distance, which is over 0.5 and up
			// to the 8-block range.
			h.assertTrue(d.localPos().length() < 2, "stuck dart measured against the old spot: "
					+ d.localPos());
			h.succeed();
		});

		// a teleport listener can refuse the teleport
		FwipGameTests.test("dart/chorus_dart_teleport_hooks", h -> {
			DartTestKit.seed(502L);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
			// The tag is added before the hit, so the hook installed in register() sees it when
			// the chorus teleport is attempted.
			pig.addTag(NO_TELEPORT_TAG);
			Vec3 start = pig.position();
			DartTestKit.hit(h, DartTypes.CHORUS, pig);
			// 1e-6 allows only rounding: any accepted teleport, however short, fails the test.
			h.assertTrue(pig.position().distanceTo(start) < 1e-6, "a teleport listener refused it, but the pig moved");
			h.succeed();
		});

		FwipGameTests.test("dart/chorus_dart_on_block", h -> sticks(h, DartTypes.CHORUS));

		FwipGameTests.test("dart/chorus_dart_pull_none", h -> {
			// Checks the declared pull rule before exercising onPulled, so a changed rule shows up
			// as this message rather than as a movement failure.
			h.assertTrue(DartTypes.CHORUS.pullRule() == PullRule.NONE, "Chorus's pull rule is None");
			DartTestKit.seed(503L);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 8, 8, false);
			DartTestKit.hit(h, DartTypes.CHORUS, pig);
			Vec3 after = pig.position();
			// pullOf needs the stuck dart left by the hit above, so the pull must come after it.
			DartBehaviors.get(DartTypes.CHORUS).onPulled(pullOf(h, pig, DartTypes.CHORUS));
			// a pull must not move it again
			h.assertTrue(pig.position().equals(after), "a pull must not move it again");
			h.succeed();
		});

		FwipGameTests.test("dart/chorus_dart_barbed", h -> {
			DartTestKit.seed(504L);
			// barbed() does not call succeed, hence the explicit call after it.
			barbed(h, DartTypes.CHORUS);
			h.succeed();
		});

		FwipGameTests.test("dart/chorus_dart_boss_immune", h -> {
			// No seed here: the guardian must not move at all, so the random destination plays no
			// part.
			ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
			Vec3 start = g.position();
			DartTestKit.hit(h, DartTypes.CHORUS, g);
			h.assertTrue(g.position().distanceTo(start) < 1e-6, "a boss must not be teleported");
			// The dart still sticks in the boss; only the teleport is withheld.
			DartTestKit.assertStuck(h, g, 1);
			h.succeed();
		});

		FwipGameTests.test("dart/chorus_dart_player", h -> {
			DartTestKit.seed(505L);
			// A mock player, so this checks the teleport path for players without a connection.
			Player p = survivalPlayer(h, 8, 8);
			Vec3 start = p.position();
			DartTestKit.hit(h, DartTypes.CHORUS, p);
			h.assertTrue(p.position().distanceTo(start) > 0.5, "the player should have been teleported");
			// The same per-axis 8-block box as the pig test, read through getX and getZ.
			h.assertTrue(Math.abs(p.getX() - start.x) <= 8.01 && Math.abs(p.getZ() - start.z) <= 8.01,
					"further than 8 blocks");
			h.succeed();
		});
	}

	// ============================================================================================ swap

	private static void swap() {
		FwipGameTests.test("dart/swap_dart", h -> {
			// The shooter and the pig start 9 blocks apart along x at the same z.
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
			// Distinct yaws, 90 for the shooter and -45 for the pig, make a swapped facing
			// detectable.
			shooter.setYRot(90F);
			shooter.setYHeadRot(90F);
			pig.setYRot(-45F);
			pig.setYHeadRot(-45F);
			Vec3 sPos = shooter.position();
			Vec3 pPos = pig.position();
			// Passing the shooter is what gives the swap a partner; the pig is where the shooter
			// will end up.
			DartTestKit.hit(h, DartTypes.SWAP, pig, shooter, false);

			// the target carries the effect until the swap
			DartTestKit.assertEffect(h, pig, effect(DartTypes.SWAP), true);

			// At 25 ticks the pig must still be at its start and by 34 it must have swapped, so
			// the swap falls between those two ticks after the hit.
			h.runAfterDelay(25, () -> h.assertTrue(pig.position().distanceTo(pPos) < 0.01,
					"swapped too early"));
			h.runAfterDelay(34, () -> {
				// Both positions are checked with 0.01 of slack, so the swap must be exact, not
				// just nearby.
				h.assertTrue(pig.position().distanceTo(sPos) < 0.01,
						"the pig should stand where the shooter stood, is at " + pig.position());
				h.assertTrue(shooter.position().distanceTo(pPos) < 0.01,
						"the shooter should stand where the pig stood");
				// facing swapped as well
				DartTestKit.assertNear(h, pig.getYHeadRot(), 90, 0.5, "the pig faces the shooter's old way");
				DartTestKit.assertNear(h, shooter.getYHeadRot(), -45, 0.5, "the shooter faces the pig's old way");
				// Once the swap has happened the marker effect must be gone from the target.
				DartTestKit.assertEffect(h, pig, effect(DartTypes.SWAP), false);
				h.succeed();
			});
		});

		// the swap resets the fall distance, so there is no damage on landing
		FwipGameTests.test("dart/swap_dart_no_damage", h -> {
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
			DartTestKit.hit(h, DartTypes.SWAP, pig, shooter, false);
			// Health is read after the hit, so the dart's own impact damage is not counted as swap
			// damage.
			float pigHealth = pig.getHealth();
			float zHealth = shooter.getHealth();
			// simulate a fall before the swap
			pig.fallDistance = 20;
			shooter.fallDistance = 20;
			// after the swap, the fall distance must be reset and no damage must be dealt on landing
			h.runAfterDelay(34, () -> {
				// Exact comparison with 0, so any leftover fall distance fails.
				h.assertTrue(pig.fallDistance == 0 && shooter.fallDistance == 0,
						"the swap resets falling");
				DartTestKit.assertNear(h, pig.getHealth(), pigHealth, 0.01, "no damage from the swap (pig)");
				DartTestKit.assertNear(h, shooter.getHealth(), zHealth, 0.01, "no damage from the swap (shooter)");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/swap_dart_too_far", h -> {
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
			DartTestKit.hit(h, DartTypes.SWAP, pig, shooter, false);
			// The shooter's own spot moved 60 blocks along +x, to x 63.5 against the pig's 12.5,
			// about 51 blocks apart, past the 32-block limit named in the message.
			Vec3 far = abs(h, 3.5, 1, 8.5).add(60, 0, 0);
			// Moved after the hit, so the distance is checked at swap time, not at hit time.
			shooter.snapTo(far.x, far.y, far.z, 0F, 0F);
			Vec3 pPos = pig.position();
			h.runAfterDelay(34, () -> {
				h.assertTrue(pig.position().distanceTo(pPos) < 0.01,
						"more than 32 blocks apart: no swap");
				h.succeed();
			});
		});

		// a shooter walled in by stone: neither side may be swapped into blocks
		FwipGameTests.test("dart/swap_dart_never_inside_blocks", h -> {
			// Fills a 3x3 ring of stone around column (4, 8) on layers 1 to 3, leaving the centre
			// column open.
			for (int y = 1; y <= 3; y++) {
				for (int dx = -1; dx <= 1; dx++) {
					for (int dz = -1; dz <= 1; dz++) {
						// Skips the centre column so the pig shooter has a place to stand.
						if (dx != 0 || dz != 0) {
							h.setBlock(4 + dx, y, 8 + dz, Blocks.STONE);
						}
					}
				}
			}
			// stone right above the shooter's spot
			h.setBlock(4, 2, 8, Blocks.STONE);
			Pig shooter = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
			Zombie z = DartTestKit.mob(h, EntityTypes.HUSK, 12, 8, false);
			// Here a pig is the shooter and the husk the target, so the tall mob is the one that
			// would be moved into the narrow spot.
			DartTestKit.hit(h, DartTypes.SWAP, z, shooter, false);
			h.runAfterDelay(34, () -> {
				// The test only demands that neither ends up in blocks, whether the swap is
				// refused or moved to another spot.
				h.assertTrue(h.getLevel().noCollision(z), "the zombie was put inside blocks");
				h.assertTrue(h.getLevel().noCollision(shooter), "the pig was put inside blocks");
				h.succeed();
			});
		});

		// firing the pending swap by hand
		FwipGameTests.test("dart/swap_dart_trigger", h -> {
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
			Vec3 sPos = shooter.position();
			DartTestKit.hit(h, DartTypes.SWAP, pig, shooter, false);
			// trigger returns true when a pending swap exists and fires it at once, with no tick
			// delay.
			h.assertTrue(DartBehaviors.get(DartTypes.SWAP).trigger(pig), "trigger should fire the pending swap");
			h.assertTrue(pig.position().distanceTo(sPos) < 0.01, "/fwip dart trigger swap swaps at once");
			// A second trigger returns false because the first call used up the pending swap.
			h.assertTrue(!DartBehaviors.get(DartTypes.SWAP).trigger(pig), "nothing left to trigger");
			h.succeed();
		});

		FwipGameTests.test("dart/swap_dart_pull_cancel", h -> {
			h.assertTrue(DartTypes.SWAP.pullRule() == PullRule.CANCEL, "Swap's pull rule is Cancel");
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
			Vec3 pPos = pig.position();
			DartTestKit.hit(h, DartTypes.SWAP, pig, shooter, false);
			// The pull at tick 10 comes before the swap's time, which lies after tick 25, so the
			// pull gets there first.
			h.runAfterDelay(10, () -> DartBehaviors.get(DartTypes.SWAP).onPulled(pullOf(h, pig, DartTypes.SWAP)));
			// Tick 40 is past the normal swap time, so a swap that was not really cancelled would
			// have happened by now.
			h.runAfterDelay(40, () -> {
				h.assertTrue(pig.position().distanceTo(pPos) < 0.01, "a pulled swap dart must not swap");
				DartTestKit.assertEffect(h, pig, effect(DartTypes.SWAP), false);
				// pending(pig) must be null after a cancel; a leftover entry could still fire
				// through trigger.
				h.assertTrue(b(DartTypes.SWAP, SwapDart.class).pending(pig) == null, "pending swap left behind");
				h.succeed();
			});
		});

		// removing the effect prevents the swap - any cleanse cancels
		FwipGameTests.test("dart/swap_dart_milk_cancels", h -> {
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 12, 8, false);
			Vec3 pPos = pig.position();
			DartTestKit.hit(h, DartTypes.SWAP, pig, shooter, false);
			// removeAllEffects at tick 5 clears the marker effect well before the swap time.
			h.runAfterDelay(5, () -> pig.removeAllEffects());
			h.runAfterDelay(40, () -> {
				h.assertTrue(pig.position().distanceTo(pPos) < 0.01, "cleared effects: no swap");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/swap_dart_on_block", h -> sticks(h, DartTypes.SWAP));

		FwipGameTests.test("dart/swap_dart_barbed", h -> {
			barbed(h, DartTypes.SWAP);
			h.succeed();
		});

		FwipGameTests.test("dart/swap_dart_boss_immune", h -> {
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			// The boss is spawned one column nearer at x 11, since an elder guardian is much wider
			// than a pig.
			ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 11, 8, false);
			Vec3 gPos = g.position();
			DartTestKit.hit(h, DartTypes.SWAP, g, shooter, false);
			// bosses do not take swap darts - neither the effect nor the swap
			DartTestKit.assertEffect(h, g, effect(DartTypes.SWAP), false);
			h.runAfterDelay(34, () -> {
				h.assertTrue(g.position().distanceTo(gPos) < 0.01, "a boss is never swapped");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/swap_dart_player", h -> {
			Zombie shooter = DartTestKit.mob(h, EntityTypes.HUSK, 3, 8, false);
			// A real ServerPlayer, so the swap is tested with the teleport path a connected player
			// uses.
			ServerPlayer p = DartTestKit.realPlayer(h, 12.5, 8.5);
			Vec3 sPos = shooter.position();
			Vec3 pPos = p.position();
			DartTestKit.hit(h, DartTypes.SWAP, p, shooter, false);
			h.runAfterDelay(34, () -> {
				h.assertTrue(p.position().distanceTo(sPos) < 0.01,
						"the player should stand where the shooter stood, is at " + p.position());
				h.assertTrue(shooter.position().distanceTo(pPos) < 0.01,
						"the shooter should stand where the player stood");
				// Called just before succeed, when the test passes.
				DartTestKit.leave(h, p);
				h.succeed();
			});
		});
	}

	// ========================================================================================= magnet

	/** An item resting on the floor at (rx, rz) that cannot be picked up for 40 ticks. */
	private static ItemEntity item(GameTestHelper h, double rx, double rz, ItemStack stack) {
		// y 1.1 drops the item just above the floor, with zero starting velocity so it starts at
		// rest.
		Vec3 at = abs(h, rx, 1.1, rz);
		ItemEntity e = new ItemEntity(h.getLevel(), at.x, at.y, at.z, stack, 0, 0, 0);
		// A 40-tick pickup delay keeps the real players in the pet tests from collecting the items
		// in the first 40 ticks.
		e.setPickUpDelay(40);
		// addFreshEntity adds the item to the level, so the magnet sees it on its next scan.
		h.getLevel().addFreshEntity(e);
		return e;
	}

	private static void magnet() {
		FwipGameTests.test("dart/magnet_dart", h -> {
			Pig pig = DartTestKit.mob(h, EntityTypes.PIG, 4, 8, false);
			// The dirt lies about 6 blocks from the pig along x, the stone nearer 9.3 blocks away.
			ItemEntity dirt = item(h, 10.5, 8.5, new ItemStack(Items.DIRT));
			ItemEntity far = item(h, 13.8, 8.5, new ItemStack(Items.STONE));
			Vec3 farStart = far.position();
			// An experience orb worth 3, five blocks from the pig along z; abs is called once per
			// axis with the same point.
			ExperienceOrb orb = new ExperienceOrb(h.getLevel(), abs(h, 4.5, 1.2, 13.5).x,
					abs(h, 4.5, 1.2, 13.5).y, abs(h, 4.5, 1.2, 13.5).z, 3);
			h.getLevel().addFreshEntity(orb);
			DartTestKit.hit(h, DartTypes.MAGNET, pig);
			DartTestKit.assertEffect(h, pig, effect(DartTypes.MAGNET), true);
			// Sixty ticks gives the items time to travel; 1.8 blocks counts as arrived next to the
			// pig.
			h.runAfterDelay(60, () -> {
				h.assertTrue(dirt.distanceTo(pig) < 1.8, "the item should have come to the pig, is "
						+ dirt.distanceTo(pig) + " away");
				h.assertTrue(orb.distanceTo(pig) < 1.8, "the XP orb should have come to the pig, is "
						+ orb.distanceTo(pig) + " away");
				// 0.3 blocks of slack lets the stone settle on the floor without counting as
				// pulled.
				h.assertTrue(far.position().distanceTo(farStart) < 0.3, "an item 9 blocks away must stay put");
				h.succeed();
			});
		});

		// items keep following the mob with the effect when it moves
		FwipGameTests.test("dart/magnet_dart_follows", h -> {
			// The item starts 2.5 blocks from the pig, well within reach.
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 8));
			ItemEntity dirt = item(h, 5.5, 8.5, new ItemStack(Items.DIRT));
			DartTestKit.hit(h, DartTypes.MAGNET, pig);
			// let the item start moving, then move the pig across
			h.runAfterDelay(30, () -> {
				Vec3 to = abs(h, 10.5, 1, 8.5);
				pig.snapTo(to.x, to.y, to.z, 0F, 0F);
			});
			// By tick 90 the item has had 60 ticks after the jump to catch up.
			h.runAfterDelay(90, () -> {
				h.assertTrue(dirt.distanceTo(pig) < 1.8, "the item should follow the pig, is "
						+ dirt.distanceTo(pig) + " away");
				h.succeed();
			});
		});

		// a pet hit by its owner's magnet stores the items in its pouch
		FwipGameTests.test("dart/magnet_dart_loot_pet", h -> {
			// The owner starts in the far corner, about 11 blocks from the wolf, so the proximity
			// handover cannot happen until the owner is moved at tick 60.
			ServerPlayer owner = DartTestKit.realPlayer(h, 1.5, 1.5);
			Wolf wolf = h.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(9, 1, 9));
			// tame makes the owner the wolf's owner; the hit below passes the same owner as
			// shooter, the case in which the pet loots.
			wolf.tame(owner);

			// A stack of 5 bones 3 blocks from the wolf, so the pouch count can be checked
			// exactly.
			ItemEntity bone = item(h, 12.5, 9.5, new ItemStack(Items.BONE, 5));
			Vec3 o = abs(h, 9.5, 1.2, 13.5);
			ExperienceOrb orb = new ExperienceOrb(h.getLevel(), o.x, o.y, o.z, 5);
			h.getLevel().addFreshEntity(orb);

			DartTestKit.hit(h, DartTypes.MAGNET, wolf, owner, false);

			h.runAfterDelay(60, () -> {
				// The pouch is fetched from the server and keyed by the pet's UUID, not by the
				// entity object.
				MagnetPouch pouch = MagnetPouch.get(h.getLevel().getServer());
				// the bones are taken into the pouch, not left on the floor
				h.assertTrue(bone.isRemoved(), "the bones should be in the pet's pouch");
				// Exactly one stack of 5 bones: the items went into one stack, not several.
				List<ItemStack> in = pouch.contents(wolf.getUUID());
				h.assertTrue(in.size() == 1 && in.get(0).is(Items.BONE) && in.get(0).getCount() == 5,
						"pouch should hold 5 bones, holds " + in);
				// the experience still goes to the owner
				h.assertTrue(orb.isRemoved() || orb.distanceTo(owner) < 1.5,
						"the XP should go straight to the owner");

				// the owner comes near - the pouch is handed over
				Vec3 near = abs(h, 10.5, 1, 9.5);
				owner.snapTo(near.x, near.y, near.z, 0F, 0F);
			});
			// Tick 66 leaves six ticks for the handover to run after the owner came close.
			h.runAfterDelay(66, () -> {
				MagnetPouch pouch = MagnetPouch.get(h.getLevel().getServer());
				h.assertTrue(!pouch.has(wolf.getUUID()), "the pouch should have been emptied");
				// Looks for bones within one block of the owner's bounding box, where a handover
				// would drop them.
				List<ItemEntity> dropped = h.getLevel().getEntitiesOfClass(ItemEntity.class,
						owner.getBoundingBox().inflate(1.0), e -> e.getItem().is(Items.BONE));
				// either on the floor at the owner's feet or already picked up - never lost
				h.assertTrue(!dropped.isEmpty() || owner.getInventory().contains(new ItemStack(Items.BONE)),
						"the bones should be at the owner's feet");
				DartTestKit.leave(h, owner);
				h.succeed();
			});
		});

		// right-clicking a magnet-dart pet hands its pouch over
		FwipGameTests.test("dart/magnet_dart_pet_right_click", h -> {
			// The owner stands 2.5 blocks from the wolf, and the handover is driven by the
			// right-click rather than by walking up.
			ServerPlayer owner = DartTestKit.realPlayer(h, 9.5, 11.5);
			Wolf wolf = h.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(9, 1, 9));
			wolf.tame(owner);
			// The dart goes in before the bones are spawned, so the pouch fills while the effect
			// is already running.
			DartTestKit.hit(h, DartTypes.MAGNET, wolf, owner, false);

			ItemEntity bone = item(h, 12.5, 9.5, new ItemStack(Items.BONE, 3));

			h.runAfterDelay(50, () -> {
				h.assertTrue(bone.isRemoved(), "the bones should be in the pouch");
				// Calls the mod's interact handler directly with the main hand, the same entry a
				// real right-click on the wolf reaches.
				InteractionResult r = FwipCommon.onEntityInteract(owner, wolf, InteractionHand.MAIN_HAND);
				// consumesAction must be true, so the click counts as handled once the pouch is
				// handed over.
				h.assertTrue(r.consumesAction(), "right-clicking a pet with a full pouch hands it over, got " + r);
				h.assertTrue(owner.getInventory().contains(new ItemStack(Items.BONE)),
						"the bones should be in the owner's inventory");
				h.assertTrue(!MagnetPouch.get(h.getLevel().getServer()).has(wolf.getUUID()),
						"the pouch should be empty");
				DartTestKit.leave(h, owner);
				h.succeed();
			});
		});

		// a magnet shot by someone other than the owner: the pet does not loot, items just follow
		FwipGameTests.test("dart/magnet_dart_not_my_pet", h -> {
			ServerPlayer owner = DartTestKit.realPlayer(h, 1.5, 1.5);
			Wolf wolf = h.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(9, 1, 9));
			wolf.tame(owner);
			// A husk stranger is the shooter, so the shooter is not the wolf's owner.
			Zombie stranger = DartTestKit.mob(h, EntityTypes.HUSK, 2, 14, false);
			ItemEntity bone = item(h, 12.5, 9.5, new ItemStack(Items.BONE));
			DartTestKit.hit(h, DartTypes.MAGNET, wolf, stranger, false);
			h.runAfterDelay(60, () -> {
				// The bone must still exist and be near the wolf: it was attracted but not taken
				// into a pouch.
				h.assertTrue(!bone.isRemoved() && bone.distanceTo(wolf) < 1.8,
						"someone else's magnet: items just follow, never stored");
				DartTestKit.leave(h, owner);
				h.succeed();
			});
		});

		FwipGameTests.test("dart/magnet_dart_on_block", h -> {
			// Hits the top of floor block (4, 0, 8), so the dart sits at (4.5, 1.0, 8.5) relative,
			// the point used below.
			BlockOutcome out = DartBehaviors.get(DartTypes.MAGNET)
					.onHitBlock(blockHit(h, DartTypes.MAGNET, 4, 0, 8, Direction.UP));
			h.assertTrue(out == BlockOutcome.STICK, "the magnet dart sticks in the block");
			// and the stuck dart attracts loose items to itself
			ItemEntity dirt = item(h, 10.5, 8.5, new ItemStack(Items.DIRT));
			// The absolute top-face centre of that block, the same point blockHit computed for the
			// hit.
			Vec3 point = abs(h, 4.5, 1, 8.5);
			h.runAfterDelay(60, () -> {
				// After 60 ticks the dirt, spawned 6 blocks away, must be within 1.5 blocks of the
				// stuck dart.
				h.assertTrue(dirt.position().distanceTo(point) < 1.5,
						"the item should gather at the dart, is " + dirt.position().distanceTo(point) + " away");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/magnet_dart_pull_reduce", h -> {
			DartTestKit.seed(511L);
			h.assertTrue(DartTypes.MAGNET.pullRule() == PullRule.REDUCE, "Magnet's pull rule is Reduce");
			// A villager, with the final flag set to true; the test never pulls the dart itself,
			// it waits for it to be gone.
			Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
			DartTestKit.hit(h, DartTypes.MAGNET, v);
			// The starting duration is read at once; getEffect would return null if the hit gave
			// no effect, and the call would then throw.
			int start = v.getEffect(effect(DartTypes.MAGNET)).getDuration();
			// succeedWhen retries each tick until both checks pass in the same tick or the test
			// times out.
			h.succeedWhen(() -> {
				DartTestKit.assertStuck(h, v, 0);
				MobEffectInstance inst = v.getEffect(effect(DartTypes.MAGNET));
				// Requires the duration to fall under 60% of its start; unlike the momentum and
				// feather tests, a missing effect fails here.
				h.assertTrue(inst != null && inst.getDuration() < start * 0.6,
						"pulled: the magnet should be reduced");
			});
		});

		FwipGameTests.test("dart/magnet_dart_barbed", h -> {
			barbed(h, DartTypes.MAGNET);
			h.succeed();
		});

		FwipGameTests.test("dart/magnet_dart_boss", h -> {
			ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
			DartTestKit.hit(h, DartTypes.MAGNET, g);
			MobEffectInstance inst = g.getEffect(effect(DartTypes.MAGNET));
			// A duration of exactly 150 on the boss, against 300 for a player below; both match a
			// base of 600 at x0.25 and x0.5.
			h.assertTrue(inst != null && inst.getDuration() == 150, "Utility dart on a boss: x0.25 duration (150)");
			h.succeed();
		});

		FwipGameTests.test("dart/magnet_dart_player", h -> {
			Player p = survivalPlayer(h, 4, 8);
			DartTestKit.hit(h, DartTypes.MAGNET, p);
			MobEffectInstance inst = p.getEffect(effect(DartTypes.MAGNET));
			// Half of that same 600 base.
			h.assertTrue(inst != null && inst.getDuration() == 300, "players: half duration (300)");
			ItemEntity dirt = item(h, 10.5, 8.5, new ItemStack(Items.DIRT));
			MagnetDart m = b(DartTypes.MAGNET, MagnetDart.class);
			// the mock player's effect is ticked by hand
			h.onEachTick(() -> m.effectTick(h.getLevel(), p, 0));
			h.runAfterDelay(60, () -> {
				h.assertTrue(dirt.distanceTo(p) < 1.8, "the item should be pulled to the player, is "
						+ dirt.distanceTo(p) + " away");
				h.succeed();
			});
		});
	}

	// ======================================================================================= balloon

	/** A smooth stone platform at height 12, with the chunks under it force-loaded. */
	private static void skyPlatform(GameTestHelper h) {
		// A 25 x 25 floor from -4 to 20 on both axes, reaching past the structure so a drifting
		// mob still lands on stone.
		for (int x = -4; x <= 20; x++) {
			for (int z = -4; z <= 20; z++) {
				h.setBlock(x, 12, z, Blocks.SMOOTH_STONE);
			}
		}
		// keep every chunk under the platform loaded
		BlockPos c1 = h.absolutePos(new BlockPos(-4, 12, -4));
		BlockPos c2 = h.absolutePos(new BlockPos(20, 12, 20));
		// >> 4 turns a block coordinate into its chunk coordinate and floors negatives too, for
		// example -5 >> 4 is -1. min and max make the loop work whichever way the structure is
		// rotated.
		for (int cx = Math.min(c1.getX(), c2.getX()) >> 4; cx <= Math.max(c1.getX(), c2.getX()) >> 4; cx++) {
			for (int cz = Math.min(c1.getZ(), c2.getZ()) >> 4; cz <= Math.max(c1.getZ(), c2.getZ()) >> 4; cz++) {
				// The chunks are forced on and this method does not turn them off again.
				h.getLevel().setChunkForced(cx, cz, true);
			}
		}
	}

	private static void balloon() {
		// the balloon rises 0.1 per tick until its own time runs out, pops, and the mob falls
		FwipGameTests.test("dart/balloon_dart", h -> {
			DartTestKit.seed(521L);
			skyPlatform(h);
			// Spawned on the sky platform at relative y 13, so there is room to rise and a long
			// fall afterwards.
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 13, 8));
			// The height before the hit, the base for every rise checked below.
			double y0 = pig.getY();
			DartTestKit.hit(h, DartTypes.BALLOON, pig);
			// Health after the hit, so the fall damage check ignores the dart's own impact.
			float health = pig.getHealth();
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);

			DartTestKit.assertEffect(h, pig, effect(DartTypes.BALLOON), true);
			h.assertTrue(bd.balloons(pig).size() == 1, "one balloon for a pig");
			BalloonEntity balloon = bd.balloons(pig).get(0);
			// A fresh balloon starts with 200 ticks of life.
			h.assertTrue(balloon.lifeLeft() == 200,
					"the balloon's own time is 200, got " + balloon.lifeLeft());
			// it turns and attacks, only its own wandering stops
			h.assertTrue(!MobControl.mayMove(pig) && MobControl.mayTurn(pig) && MobControl.mayAttack(pig),
					"it can turn and attack but not walk");

			// no lift while the balloon is still growing
			h.runAfterDelay(8, () -> DartTestKit.assertNear(h, pig.getY(), y0, 0.05,
					"no lift while the balloon inflates"));
			// after inflation: 0.1/tick - 30 ticks later it has risen about 3 blocks
			h.runAfterDelay(40, () -> {
				double up = pig.getY() - y0;
				// Lift starts after the 10 ticks of inflation, so by tick 40 it is 30 x 0.1 = 3.0
				// blocks; the range 2.4 to 3.2 allows for the first ticks of acceleration.
				h.assertValueInBetween(2.4, up, 3.2, "rise at 0.1/tick after the 10-tick inflation");
			});
			// and it keeps going
			double[] at = new double[1];
			h.runAfterDelay(180, () -> {
				double up = pig.getY() - y0;
				// By tick 180, 170 lifting ticks at 0.1 give about 17 blocks.
				h.assertValueInBetween(15.5, up, 17.5, "kept rising past 12 blocks");
				at[0] = pig.getY();
			});
			// Ten more ticks at 0.1 give about 1.0, so the rate holds right up to the end of the
			// balloon's life.
			h.runAfterDelay(190, () -> h.assertValueInBetween(0.8, pig.getY() - at[0], 1.2,
					"still rising at 0.1/tick"));
			// then the balloon pops, the mob stops floating and keeps its normal fall physics
			h.runAfterDelay(206, () -> {
				h.assertTrue(balloon.isRemoved(), "the balloon should pop when its own time runs out");
				DartTestKit.assertEffect(h, pig, effect(DartTypes.BALLOON), false);
				DartTestKit.assertEffect(h, pig, MobEffects.SLOW_FALLING, false);
				h.assertTrue(!bd.hasSoftLanding(pig), "a mob gets no soft landing");
				h.assertTrue(MobControl.mayMove(pig), "free to walk again");
			});
			// and lands with normal fall damage - or dies of it
			h.succeedWhen(() -> {
				// Keeps polling until after tick 210 and the pig is either dead or on the ground.
				h.assertTrue(h.getTick() > 210 && (!pig.isAlive() || pig.onGround()), "not landed yet");
				// After a rise of over 16 blocks, losing more than 5 health or dying shows normal
				// fall damage was applied.
				h.assertTrue(!pig.isAlive() || pig.getHealth() < health - 5,
						"no fall damage after the balloon popped: " + pig.getHealth());
			});
		});

		// three darts, three balloons: more balloons lift faster, and popping one leaves the rest
		FwipGameTests.test("dart/balloon_dart_several", h -> {
			DartTestKit.seed(530L);
			skyPlatform(h);
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 13, 8));
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);

			// Three hits at ticks 0, 10 and 20, so each balloon starts at a different time.
			DartTestKit.hit(h, DartTypes.BALLOON, pig);
			h.runAfterDelay(10, () -> DartTestKit.hit(h, DartTypes.BALLOON, pig));
			h.runAfterDelay(20, () -> {
				DartTestKit.hit(h, DartTypes.BALLOON, pig);
				List<BalloonEntity> l = bd.balloons(pig);
				h.assertTrue(l.size() == 3, "three hits, three balloons: " + l.size());
				// each its own colour, its own place in the bunch, its own time
				Set<Integer> colours = new HashSet<>();
				Set<Integer> slots = new HashSet<>();
				Set<Integer> lives = new HashSet<>();
				for (BalloonEntity b : l) {
					colours.add(b.colour());
					slots.add(b.slot());
					lives.add(b.lifeLeft());
					h.assertTrue(b.host() == pig, "every balloon is tied to the pig");
				}
				h.assertTrue(colours.size() == 3, "each balloon has its own colour: " + colours);
				h.assertTrue(slots.size() == 3, "each balloon has its own place in the bunch: " + slots);
				h.assertTrue(lives.size() == 3, "each balloon keeps its own time: " + lives);
				// and three darts are stuck too, one per string
				List<StuckDart> stuck = StuckDarts.list(pig);
				// Each balloon comes with its own stuck dart.
				h.assertTrue(stuck.size() == 3, "three stuck darts, one per string");
			});
			double[] y = new double[1];
			// By tick 40 even the third balloon (hit at 20, inflating until 30) is lifting.
			h.runAfterDelay(40, () -> y[0] = pig.getY());
			h.runAfterDelay(50, () -> {
				// 3 x 0.1 = 0.3 per tick
				h.assertValueInBetween(2.7, pig.getY() - y[0], 3.3,
						"three balloons lift at 0.3/tick");
				// rise reports the combined speed for the host's current balloons: 3 x 0.1.
				DartTestKit.assertNear(h, bd.rise(h.getLevel(), pig), 0.3, 1e-6, "rise per balloon");
				// pop one balloon
				BalloonEntity first = bd.balloons(pig).get(0);
				// Pops one balloon directly; the other two stay attached and keep the effect.
				first.pop(h.getLevel(), true);
				h.assertTrue(bd.balloons(pig).size() == 2, "popping one leaves the others");
				DartTestKit.assertEffect(h, pig, effect(DartTypes.BALLOON), true);
				y[0] = pig.getY();
			});
			h.runAfterDelay(60, () -> {
				// two left: 0.2 a tick - still lifting
				h.assertValueInBetween(1.7, pig.getY() - y[0], 2.3,
						"the two left keep lifting, at 0.2/tick");
				// popAll clears every remaining balloon, and with the last one go the effect and
				// the movement lock.
				bd.popAll(h.getLevel(), pig);
				DartTestKit.assertEffect(h, pig, effect(DartTypes.BALLOON), false);
				DartTestKit.assertEffect(h, pig, MobEffects.SLOW_FALLING, false);
				h.assertTrue(MobControl.mayMove(pig), "let go when the last balloon popped");
				y[0] = pig.getY();
			});
			h.runAfterDelay(70, () -> {
				// falls at normal speed, no soft landing for a mob
				h.assertTrue(pig.getDeltaMovement().y < -0.3, "falls at normal speed, vy="
						+ pig.getDeltaMovement().y);
				h.assertTrue(y[0] - pig.getY() > 1, "dropped " + (y[0] - pig.getY()));
				h.succeed();
			});
		});

		// popping the balloon removes the effect
		FwipGameTests.test("dart/balloon_dart_pop", h -> {
			DartTestKit.seed(522L);
			// Spawned on the ground, so there is no real fall after the pop.
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.BALLOON, pig);
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);
			h.runAfterDelay(40, () -> {
				BalloonEntity balloon = bd.balloons(pig).get(0);
				// any attack pops it at once
				balloon.hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 1);
				h.assertTrue(balloon.isRemoved(), "1 health: any hit pops it");
				DartTestKit.assertEffect(h, pig, effect(DartTypes.BALLOON), false);
				DartTestKit.assertEffect(h, pig, MobEffects.SLOW_FALLING, false);
				h.assertTrue(!bd.hasSoftLanding(pig), "a mob gets no soft landing");
				// the fall damage modifier is back to normal
				DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 1.0, 1e-6,
						"normal fall damage");
			});
			// and for a mob the fall stays normal - no damage prevention
			h.succeedWhen(() -> h.assertTrue(h.getTick() > 45 && pig.onGround(), "not landed yet"));
		});

		// a cow lifted by two balloons and let go takes normal fall damage on landing
		FwipGameTests.test("dart/balloon_dart_normal_fall", h -> {
			DartTestKit.seed(531L);
			skyPlatform(h);
			// A cow on the sky platform, kept still by spawnWithNoFreeWill.
			Cow z = h.spawnWithNoFreeWill(EntityTypes.COW, new BlockPos(8, 13, 8));
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);
			DartTestKit.hit(h, DartTypes.BALLOON, z);
			// The second dart at tick 10 gives two balloons that started lifting 10 ticks apart.
			h.runAfterDelay(10, () -> DartTestKit.hit(h, DartTypes.BALLOON, z));

			float[] hp = new float[1];
			double[] top = new double[1];
			// two balloons have been up long enough to lift it; now let them go
			h.runAfterDelay(50, () -> {
				// The height above the spawn layer at relative y 13 when the balloons are popped.
				top[0] = z.getY() - h.absoluteVec(new Vec3(0, 13, 0)).y;
				// With 10 ticks of inflation each, the first balloon has lifted for 40 ticks and
				// the second for 30 by tick 50, about 4 + 3 = 7 blocks at 0.1 per tick each.
				h.assertTrue(top[0] > 6, "two balloons should have lifted it about 7 blocks, got " + top[0]);
				// full health, so the fall damage can be read off
				z.setHealth(z.getMaxHealth());
				hp[0] = z.getHealth();
				bd.popAll(h.getLevel(), z);
			});
			// normal fall damage: 3 blocks free, a point for each block beyond
			h.succeedWhen(() -> {
				h.assertTrue(h.getTick() > 52 && z.onGround(), "not landed yet");
				// Expects at least (top - 3) damage, less 1.5 of slack: a 7-block drop from a
				// cow's 10 health must end at 7.5 or below.
				h.assertTrue(z.getHealth() <= hp[0] - (top[0] - 3) + 1.5,
						"normal fall damage: " + hp[0] + " -> " + z.getHealth()
								+ " after " + top[0] + " blocks");
			});
		});

		// projectiles pop the balloon, and a popped balloon takes its effect with it
		FwipGameTests.test("dart/balloon_dart_arrow_pops", h -> {
			DartTestKit.seed(523L);
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.BALLOON, pig);
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);
			h.runAfterDelay(20, () -> {
				BalloonEntity balloon = bd.balloons(pig).get(0);
				// Both flags are needed for an arrow to collide with the balloon.
				h.assertTrue(balloon.isPickable() && balloon.canBeHitByProjectile(),
						"projectiles must be able to hit the balloon");
				// The arrow starts 3 blocks above the balloon and falls straight down at 1.5
				// blocks per tick, so it passes through the balloon within a few ticks.
				Arrow arrow = new Arrow(h.getLevel(), balloon.getX(), balloon.getY() + 3, balloon.getZ(),
						new ItemStack(Items.ARROW), null);
				arrow.setDeltaMovement(0, -1.5, 0);
				h.getLevel().addFreshEntity(arrow);
			});
			h.succeedWhen(() -> {
				// Polling ends once the balloon list is empty and the effect is gone.
				h.assertTrue(bd.balloons(pig).isEmpty(), "the arrow should pop the balloon");
				DartTestKit.assertEffect(h, pig, effect(DartTypes.BALLOON), false);
			});
		});

		// wide mobs get a pair of balloons per dart - a size-4 slime is over 2 blocks wide
		FwipGameTests.test("dart/balloon_dart_wide_mob", h -> {
			DartTestKit.seed(524L);
			Slime slime = h.spawnWithNoFreeWill(EntityTypes.SLIME, new BlockPos(8, 1, 8));
			// setSize(4, true) makes the slime over 2 blocks wide, the case in which one dart
			// brings a pair of balloons.
			slime.setSize(4, true);
			h.assertTrue(slime.getBbWidth() > 2, "test setup: a slime of size 4 is over 2 blocks wide");
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);
			double y0 = slime.getY();
			DartTestKit.hit(h, DartTypes.BALLOON, slime);
			// Checked right after the hit: one dart gives two balloons on a wide mob.
			h.assertTrue(bd.balloons(slime).size() == 2, "wide mobs get 2 balloons");

			double[] y = new double[1];
			h.runAfterDelay(50, () -> {
				// half the rise speed (0.05/tick)
				double up = slime.getY() - y0;
				// The pair lifts at 0.05 per tick, 0.025 each; after the 10-tick inflation that is
				// 40 x 0.05 = 2.0 blocks by tick 50.
				h.assertValueInBetween(1.6, up, 2.4, "half speed: 0.05/tick for 40 ticks");
				// one balloon pops: the effect stays, and the mob keeps rising
				bd.balloons(slime).get(0).pop(h.getLevel(), true);
				DartTestKit.assertEffect(h, slime, effect(DartTypes.BALLOON), true);
				y[0] = slime.getY();
			});
			h.runAfterDelay(70, () -> {
				// One balloon left for 20 ticks at 0.025 gives 0.5 blocks.
				h.assertValueInBetween(0.35, slime.getY() - y[0], 0.65,
						"one balloon left keeps lifting at 0.025/tick");
				// every further dart adds another pair
				DartTestKit.hit(h, DartTypes.BALLOON, slime);
				// One remaining balloon plus the new pair makes three.
				h.assertTrue(bd.balloons(slime).size() == 3, "another hit adds another pair");
			});
			h.runAfterDelay(85, () -> {
				// Three balloons at 0.025 each on a wide mob: 0.075.
				DartTestKit.assertNear(h, bd.rise(h.getLevel(), slime), 0.075, 1e-6,
						"three balloons on a wide mob: 3 x 0.025");
				bd.popAll(h.getLevel(), slime);
				// popping them all still ends in a normal fall
				DartTestKit.assertEffect(h, slime, effect(DartTypes.BALLOON), false);
				DartTestKit.assertEffect(h, slime, MobEffects.SLOW_FALLING, false);
				h.succeed();
			});
		});

		// the wind pushes the mob sideways while it rises
		FwipGameTests.test("dart/balloon_dart_wind", h -> {
			DartTestKit.seed(525L);
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.BALLOON, pig);
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);
			Vec3 start = pig.position();
			// sum up the wind as it blows, because it changes direction
			Vec3[] blown = {Vec3.ZERO};
			// Adds each tick's wind vector, so the total points along the net push even if the
			// wind turns.
			h.onEachTick(() -> blown[0] = blown[0].add(bd.windVector(h.getLevel())));
			h.runAfterDelay(70, () -> {
				Vec3 moved = pig.position().subtract(start);
				// Only the horizontal part counts: the vertical rise is ignored here.
				Vec3 flat = new Vec3(moved.x, 0, moved.z);
				Vec3 wind = blown[0];
				// Drift of 0.05 per tick; the range 2.4 to 3.6 corresponds to 48 to 72 ticks of
				// it.
				h.assertValueInBetween(2.4, flat.length(), 3.6,
						"drift 0.05/tick for 60-70 ticks");
				// and going with the wind, not across it
				h.assertTrue(flat.normalize().dot(wind.normalize()) > 0.95,
						"drifts with the wind " + wind + ", moved " + flat);
				h.succeed();
			});
		});

		FwipGameTests.test("dart/balloon_dart_on_block", h -> {
			DartTestKit.seed(526L);
			BlockOutcome out = DartBehaviors.get(DartTypes.BALLOON)
					.onHitBlock(blockHit(h, DartTypes.BALLOON, 8, 0, 8, Direction.UP));
			// A block hit gives STICK here and spawns one free balloon rather than one tied to a
			// host.
			h.assertTrue(out == BlockOutcome.STICK, "the dart sticks; a loose balloon floats away");
			// The search box is the test bounds widened 20 blocks up and down, so a balloon that
			// has already risen is still found.
			List<BalloonEntity> loose = h.getLevel().getEntitiesOfClass(BalloonEntity.class,
					h.getBounds().inflate(0.25, 20, 0.25), BalloonEntity::isLoose);
			h.assertTrue(loose.size() == 1, "one loose balloon");
			BalloonEntity bl = loose.get(0);
			double y0 = bl.getY();
			// Thirty ticks at 0.1 is 3.0 blocks; the range allows half a block either way.
			h.runAfterDelay(30, () -> h.assertValueInBetween(2.5, bl.getY() - y0, 3.5, "a loose balloon rises"));
			// Tick 205 is past the 200-tick life, so the balloon must have been removed by now.
			h.runAfterDelay(205, () -> {
				h.assertTrue(bl.isRemoved(), "it pops after 200 ticks");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/balloon_dart_pull_none", h -> {
			h.assertTrue(DartTypes.BALLOON.pullRule() == PullRule.NONE, "Balloon's pull rule is None");
			DartTestKit.seed(527L);
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.BALLOON, pig);
			// pullOf reads the stuck dart, so the pull has to come before the removal below.
			DartBehaviors.get(DartTypes.BALLOON).onPulled(pullOf(h, pig, DartTypes.BALLOON));
			// removing the stuck dart does not untie the balloon
			StuckDarts.remove(pig, StuckDarts.list(pig).get(0).serial());
			h.runAfterDelay(30, () -> {
				DartTestKit.assertEffect(h, pig, effect(DartTypes.BALLOON), true);
				h.assertTrue(b(DartTypes.BALLOON, BalloonDart.class).balloons(pig).size() == 1,
						"the string is out of reach: still tied");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/balloon_dart_barbed", h -> {
			DartTestKit.seed(528L);
			barbed(h, DartTypes.BALLOON);
			h.succeed();
		});

		FwipGameTests.test("dart/balloon_dart_boss_immune", h -> {
			ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
			DartTestKit.hit(h, DartTypes.BALLOON, g);
			DartTestKit.assertEffect(h, g, effect(DartTypes.BALLOON), false);
			// Same widened search as for the loose balloon: nothing may appear even above the
			// boss.
			h.assertTrue(h.getLevel().getEntitiesOfClass(BalloonEntity.class,
					h.getBounds().inflate(0.25, 20, 0.25)).isEmpty(), "no balloon on a boss");
			h.succeed();
		});

		FwipGameTests.test("dart/balloon_dart_player", h -> {
			DartTestKit.seed(529L);
			ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 8.5);
			DartTestKit.hit(h, DartTypes.BALLOON, p);
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);
			MobEffectInstance inst = p.getEffect(effect(DartTypes.BALLOON));
			// 100 ticks, half of the 200 a balloon lives.
			h.assertTrue(inst != null && inst.getDuration() == 100, "players: half duration (100)");
			h.assertTrue(bd.balloons(p).size() == 1, "one balloon for a player");

			// the lift numbers reach the player's client as visual data
			h.runAfterDelay(15, () -> {
				// The real player is ticked by hand here, just before the visual data is read, so
				// the check does not depend on where the server tick has reached.
				bd.effectTick(h.getLevel(), p, 0);
				// The lift numbers are stored as two visual entries on the player and decoded back
				// into a Lift.
				BalloonDart.Lift lift = BalloonDart.Lift.decode(
						DartDataManager.visual(p, "fwip:balloon"), DartDataManager.visual(p, "fwip:balloon_speed"));
				h.assertTrue(lift != null && lift.lifting(), "the player's client gets the lift numbers");
				DartTestKit.assertNear(h, lift.rise(), 0.1, 1e-6, "rise speed");
				DartTestKit.assertNear(h, lift.wind(), 0.05, 1e-6, "wind speed");
				// One balloon on a player gives a vertical velocity of 0.1.
				DartTestKit.assertNear(h, lift.velocity().y, 0.1, 1e-6, "rising");

				// a second hit adds a second balloon
				DartTestKit.hit(h, DartTypes.BALLOON, p);
				h.assertTrue(bd.balloons(p).size() == 2, "a second hit ties a second balloon to a player");
			});
			h.runAfterDelay(30, () -> {
				bd.effectTick(h.getLevel(), p, 0);
				BalloonDart.Lift lift = BalloonDart.Lift.decode(
						DartDataManager.visual(p, "fwip:balloon"), DartDataManager.visual(p, "fwip:balloon_speed"));
				h.assertTrue(lift != null, "still lifting");
				// Two balloons give 2 x 0.1 = 0.2.
				DartTestKit.assertNear(h, lift.velocity().y, 0.2, 1e-6,
						"two balloons lift a player twice as fast");

				// the player's own attack pops one balloon, any damage pops the other
				BalloonEntity balloon = bd.balloons(p).get(0);
				// The player's own melee attack, not a generic damage source.
				p.attack(balloon);
				h.assertTrue(balloon.isRemoved(), "the player's own attack pops it");
				DartTestKit.assertEffect(h, p, effect(DartTypes.BALLOON), true); // the other one still holds
				// With the first balloon gone, get(0) now returns the remaining one.
				bd.balloons(p).get(0).hurtServer(h.getLevel(), h.getLevel().damageSources().generic(), 1);
				DartTestKit.assertEffect(h, p, effect(DartTypes.BALLOON), false);
				MobEffectInstance slow = p.getEffect(MobEffects.SLOW_FALLING);
				// At least 59 ticks of Slow Falling: 60 with one tick of slack.
				h.assertTrue(slow != null && slow.getDuration() >= 59,
						"a player floats down with Slow Falling 60: " + slow);
				h.assertTrue(bd.hasSoftLanding(p), "a player lands softly");

				DartTestKit.leave(h, p);
				h.succeed();
			});
		});

		// the maths itself: each balloon adds its rise, a wide mob's pair lifts at half speed
		FwipGameTests.test("dart/balloon_dart_rise_per_balloon", h -> {
			BalloonDart bd = b(DartTypes.BALLOON, BalloonDart.class);
			// riseFor gives 0.1 per balloon on a normal mob, so 12 balloons give 1.2 with no cap.
			DartTestKit.assertNear(h, bd.riseFor(1, false), 0.1, 1e-9, "one balloon");
			DartTestKit.assertNear(h, bd.riseFor(3, false), 0.3, 1e-9,
					"three balloons lift three times as fast");
			DartTestKit.assertNear(h, bd.riseFor(12, false), 1.2, 1e-9, "no limit on balloons or speed");
			// On a wide mob each balloon gives 0.025, so a pair gives 0.05 and two pairs 0.1.
			DartTestKit.assertNear(h, bd.riseFor(2, true), 0.05, 1e-9, "a wide mob's pair: half speed");
			DartTestKit.assertNear(h, bd.riseFor(4, true), 0.1, 1e-9, "two pairs on a wide mob");
			// packed lift numbers as the client receives them
			BalloonDart.Lift lift = BalloonDart.Lift.decode(1074004868, 1077019824);
			h.assertTrue(lift != null && lift.lifting(), "decodes");
			DartTestKit.assertNear(h, lift.velocity().y, 1.2, 1e-9, "fast rise decoded");
			DartTestKit.assertNear(h, lift.wind(), 0.05, 1e-9, "wind decoded");
			// windAngle is in radians and is converted to degrees for the check.
			DartTestKit.assertNear(h, Math.toDegrees(lift.windAngle()), 90, 1e-6, "wind angle decoded");
			h.succeed();
		});
	}

	// ======================================================================================= momentum

	private static void momentum() {
		FwipGameTests.test("dart/momentum_dart", h -> {
			// Spawned at x 2, so the slide along +x has room before any wall.
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(2, 1, 8));
			DartTestKit.hit(h, DartTypes.MOMENTUM, pig);
			DartTestKit.assertEffect(h, pig, effect(DartTypes.MOMENTUM), true);
			// no ground friction, no air drag - the slide is never slowed down
			DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.FRICTION_MODIFIER), 0, 1e-9, "no ground friction");
			DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.AIR_DRAG_MODIFIER), 0, 1e-9, "no drag");
			// The push comes at tick 5, after the effect is in place.
			h.runAfterDelay(5, () -> pig.setDeltaMovement(0.3, 0, 0));
			h.runAfterDelay(25, () -> {
				// Twenty ticks later the x speed must still be 0.3 within 0.01.
				DartTestKit.assertNear(h, pig.getDeltaMovement().x, 0.3, 0.01,
						"a slide is never slowed down");
				h.succeed();
			});
		});

		// sliding into a wall bounces back at half the speed
		FwipGameTests.test("dart/momentum_dart_wall", h -> {
			// A stone wall at x 11, five blocks wide (z 6 to 10) and three high, across the pig's
			// path.
			for (int y = 1; y <= 3; y++) {
				for (int z = 6; z <= 10; z++) {
					h.setBlock(11, y, z, Blocks.STONE);
				}
			}
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 8));
			DartTestKit.hit(h, DartTypes.MOMENTUM, pig);
			float[] health = new float[1];
			h.runAfterDelay(5, () -> {
				health[0] = pig.getHealth();
				// A push of 0.8 along +x toward the wall, with health read at the same tick.
				pig.setDeltaMovement(0.8, 0, 0);
			});
			h.succeedWhen(() -> {
				h.assertTrue(pig.getDeltaMovement().x < -0.2, "it should bounce back off the wall");
				// The bounce keeps half the speed in reverse: 0.8 becomes -0.4.
				DartTestKit.assertNear(h, pig.getDeltaMovement().x, -0.4, 0.02,
						"bounces back at half speed");
				// damage = speed x 4
				DartTestKit.assertNear(h, health[0] - pig.getHealth(), 3.2, 0.05,
						"damage = speed x 4");
			});
		});

		// at 0.4 blocks/tick, under the threshold, the wall deals no damage
		FwipGameTests.test("dart/momentum_dart_slow_wall", h -> {
			for (int y = 1; y <= 3; y++) {
				for (int z = 6; z <= 10; z++) {
					// A nearer wall at x 7, so the slower pig reaches it within the 40 ticks.
					h.setBlock(7, y, z, Blocks.STONE);
				}
			}
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 8));
			DartTestKit.hit(h, DartTypes.MOMENTUM, pig);
			float[] health = new float[1];
			h.runAfterDelay(5, () -> {
				health[0] = pig.getHealth();
				// At 0.4 per tick the speed x 4 rule would give 1.6 damage, but the test expects
				// none.
				pig.setDeltaMovement(0.4, 0, 0);
			});
			h.runAfterDelay(40, () -> {
				DartTestKit.assertNear(h, pig.getHealth(), health[0], 0.01,
						"0.4 blocks/tick is under the threshold: no damage");
				h.succeed();
			});
		});

		// sliding into a creature damages both
		FwipGameTests.test("dart/momentum_dart_creature", h -> {
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(2, 1, 8));
			Cow z = DartTestKit.mob(h, EntityTypes.COW, 9, 8, false);
			DartTestKit.hit(h, DartTypes.MOMENTUM, pig);
			float[] health = new float[2];
			h.runAfterDelay(5, () -> {
				health[0] = pig.getHealth();
				health[1] = z.getHealth();
				// Puts the pig back on its lane at (2.5, 8.5) and leaves its height alone, so it
				// slides straight at the cow.
				Vec3 lane = abs(h, 2.5, 1, 8.5); // back onto the lane towards the cow
				pig.snapTo(lane.x, pig.getY(), lane.z, 0F, 0F);
				pig.setDeltaMovement(0.8, 0, 0);
			});
			h.succeedWhen(() -> {
				h.assertTrue(z.getHealth() < health[1], "the husk in the way should be hit");
				// The cow takes 0.8 x 4 = 3.2.
				DartTestKit.assertNear(h, health[1] - z.getHealth(), 3.2, 0.05,
						"the creature it hits takes speed x 4");
				// The slider takes the same 3.2.
				DartTestKit.assertNear(h, health[0] - pig.getHealth(), 3.2, 0.05,
						"and so does the slider");
				h.assertTrue(pig.getDeltaMovement().x < 0, "it bounces back off the creature");
			});
		});

		// knockback adds to the slide's speed
		FwipGameTests.test("dart/momentum_dart_knockback", h -> {
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(3, 1, 8));
			DartTestKit.hit(h, DartTypes.MOMENTUM, pig);
			h.runAfterDelay(5, () -> {
				pig.setDeltaMovement(0.5, 0, 0);
				// Knockback pushes away from the given x/z, so (-1, 0) pushes along +x, the same
				// way as the slide.
				pig.knockback(0.4, -1, 0, h.getLevel().damageSources().generic(), 1f);
				// the 0.4 of knockback adds to the 0.5 slide
				DartTestKit.assertNear(h, pig.getDeltaMovement().x,
						0.9, 1e-6, "knockback adds to the slide");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/momentum_dart_on_block", h -> sticks(h, DartTypes.MOMENTUM));

		FwipGameTests.test("dart/momentum_dart_pull_reduce", h -> {
			DartTestKit.seed(531L);
			h.assertTrue(DartTypes.MOMENTUM.pullRule() == PullRule.REDUCE, "Momentum's pull rule is Reduce");
			Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
			DartTestKit.hit(h, DartTypes.MOMENTUM, v);
			// The starting duration is read right after the hit.
			int start = v.getEffect(effect(DartTypes.MOMENTUM)).getDuration();
			h.succeedWhen(() -> {
				DartTestKit.assertStuck(h, v, 0);
				MobEffectInstance inst = v.getEffect(effect(DartTypes.MOMENTUM));
				// Unlike the magnet test, an effect that is gone entirely also passes.
				h.assertTrue(inst == null || inst.getDuration() < start * 0.6,
						"pulled: the slide should be reduced");
			});
		});

		FwipGameTests.test("dart/momentum_dart_barbed", h -> {
			barbed(h, DartTypes.MOMENTUM);
			h.succeed();
		});

		FwipGameTests.test("dart/momentum_dart_boss_immune", h -> {
			ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
			DartTestKit.hit(h, DartTypes.MOMENTUM, g);
			DartTestKit.assertEffect(h, g, effect(DartTypes.MOMENTUM), false);
			h.succeed();
		});

		FwipGameTests.test("dart/momentum_dart_player", h -> {
			Player p = survivalPlayer(h, 8, 8);
			DartTestKit.hit(h, DartTypes.MOMENTUM, p);
			MobEffectInstance inst = p.getEffect(effect(DartTypes.MOMENTUM));
			// 100 ticks, half the mob duration.
			h.assertTrue(inst != null && inst.getDuration() == 100, "players: half duration (100)");
			DartTestKit.assertNear(h, p.getAttributeValue(Attributes.FRICTION_MODIFIER), 0, 1e-9,
					"no friction (synced to the player's client)");
			DartTestKit.assertNear(h, p.getAttributeValue(Attributes.AIR_DRAG_MODIFIER), 0, 1e-9, "no drag");
			h.succeed();
		});
	}

	// ========================================================================================== feather

	private static void feather() {
		FwipGameTests.test("dart/feather_dart", h -> {
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			// Gravity is read before the hit, so the check is relative to the pig's own value.
			double g0 = pig.getAttributeValue(Attributes.GRAVITY);
			DartTestKit.hit(h, DartTypes.FEATHER, pig);
			DartTestKit.assertEffect(h, pig, effect(DartTypes.FEATHER), true);
			// The attribute value must be exactly one quarter of the starting gravity.
			DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.GRAVITY), g0 * 0.25, 1e-9, "gravity x0.25");
			DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0, 1e-9,
					"no knockback resistance");
			DartTestKit.assertNear(h, pig.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER), 0, 1e-9,
					"no fall damage");
			h.succeed();
		});

		FwipGameTests.test("dart/feather_dart_knockback", h -> {
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.FEATHER, pig);
			h.runAfterDelay(5, () -> {
				// Cleared first, so the velocity afterwards comes from the knockback alone.
				pig.setDeltaMovement(Vec3.ZERO);
				pig.knockback(0.4, -1, 0, h.getLevel().damageSources().generic(), 1f);
				// 0.4 of knockback becomes 1.6, four times as much.
				DartTestKit.assertNear(h, pig.getDeltaMovement().x, 1.6, 1e-6,
						"knockback x4");
				h.succeed();
			});
		});

		// and indeed it floats down: a pig dropped from 6 blocks lands slowly and takes no damage
		FwipGameTests.test("dart/feather_dart_fall", h -> {
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.FEATHER, pig);
			float[] health = new float[1];
			// At tick 2 the pig is lifted to relative y 7, six blocks above the floor layer where
			// it stood.
			h.runAfterDelay(2, () -> {
				health[0] = pig.getHealth();
				Vec3 top = abs(h, 8.5, 7, 8.5);
				pig.snapTo(top.x, top.y, top.z, 0F, 0F);
				pig.setDeltaMovement(Vec3.ZERO);
			});
			h.runAfterDelay(15, () -> {
				// Thirteen ticks after the drop it must still be in the air.
				h.assertTrue(!pig.onGround(), "it should still be floating down");
			});
			h.succeedWhen(() -> {
				// Passes once it has landed after tick 16 with its health unchanged.
				h.assertTrue(h.getTick() > 16 && pig.onGround(), "not down yet");
				DartTestKit.assertNear(h, pig.getHealth(), health[0], 0.01, "no fall damage");
			});
		});

		FwipGameTests.test("dart/feather_dart_on_block", h -> sticks(h, DartTypes.FEATHER));

		FwipGameTests.test("dart/feather_dart_pull_reduce", h -> {
			DartTestKit.seed(541L);
			h.assertTrue(DartTypes.FEATHER.pullRule() == PullRule.REDUCE, "Feather's pull rule is Reduce");
			Villager v = DartTestKit.mob(h, EntityTypes.VILLAGER, 8, 8, true);
			DartTestKit.hit(h, DartTypes.FEATHER, v);
			// The starting duration is read right after the hit, as in the other pull tests.
			int start = v.getEffect(effect(DartTypes.FEATHER)).getDuration();
			h.succeedWhen(() -> {
				DartTestKit.assertStuck(h, v, 0);
				MobEffectInstance inst = v.getEffect(effect(DartTypes.FEATHER));
				// An effect that has fully run out also passes.
				h.assertTrue(inst == null || inst.getDuration() < start * 0.6,
						"pulled: featherlight should be reduced");
			});
		});

		FwipGameTests.test("dart/feather_dart_barbed", h -> {
			barbed(h, DartTypes.FEATHER);
			h.succeed();
		});

		FwipGameTests.test("dart/feather_dart_boss_immune", h -> {
			ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
			DartTestKit.hit(h, DartTypes.FEATHER, g);
			DartTestKit.assertEffect(h, g, effect(DartTypes.FEATHER), false);
			h.succeed();
		});

		FwipGameTests.test("dart/feather_dart_player", h -> {
			Player p = survivalPlayer(h, 8, 8);
			DartTestKit.hit(h, DartTypes.FEATHER, p);
			MobEffectInstance inst = p.getEffect(effect(DartTypes.FEATHER));
			// 100 ticks, half the mob duration.
			h.assertTrue(inst != null && inst.getDuration() == 100, "players: half duration (100)");
			p.setDeltaMovement(Vec3.ZERO);
			p.knockback(0.4, -1, 0, h.getLevel().damageSources().generic(), 1f);
			// players take x2 knockback
			DartTestKit.assertNear(h, p.getDeltaMovement().x,
					0.8, 1e-6,
					"players: knockback x2");
			h.succeed();
		});
	}

	// ========================================================================================== anchor

	/** The one anchor entity around the test structure. */
	private static AnchorEntity anchorNear(GameTestHelper h) {
		// The test bounds widened 8 blocks vertically, so an anchor still falling from above is
		// found.
		List<AnchorEntity> l = h.getLevel().getEntitiesOfClass(AnchorEntity.class,
				h.getBounds().inflate(0.25, 8, 0.25));
		// assertTrue throws on a count other than one, so get(0) is reached only with exactly one
		// anchor.
		h.assertTrue(l.size() == 1, "expected one anchor, found " + l.size());
		return l.get(0);
	}

	private static void anchor() {
		// the anchor drops from above, beside the target, and lands holding it
		FwipGameTests.test("dart/anchor_dart", h -> {
			DartTestKit.seed(551L);
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.ANCHOR, pig);
			MobEffectInstance inst = pig.getEffect(effect(DartTypes.ANCHOR));
			// Exactly 300 ticks for a mob.
			h.assertTrue(inst != null && inst.getDuration() == 300, "anchored for 300");
			AnchorEntity a = anchorNear(h);
			// Phase 0 straight after the hit, while the anchor is still falling.
			h.assertTrue(a.phase() == 0, "it drops");
			// It starts between 3.5 and 4.5 blocks above the pig's feet.
			h.assertValueInBetween(3.5, a.getY() - pig.getY(), 4.5, "from 4 blocks above the ground");
			// The horizontal distance only; more than 0.8 blocks keeps it clear of the pig.
			double side = Math.hypot(a.getX() - pig.getX(), a.getZ() - pig.getZ());
			h.assertTrue(side > 0.8, "beside the target, not on it");

			// and it lands, there
			h.succeedWhen(() -> {
				// Phase 2 once it has landed and holds its host.
				h.assertTrue(a.phase() == 2, "landed and holding");
				DartTestKit.assertNear(h, a.getY(), pig.getY(), 0.05, "on the ground");
				DartTestKit.assertNear(h, a.reach(), 5.0, 1e-6, "reach 5");
			});
		});

		// and holds its mob: the pig is moved away and pulled back within the chain's reach
		FwipGameTests.test("dart/anchor_dart_hold", h -> {
			DartTestKit.seed(552L);
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.ANCHOR, pig);
			h.runAfterDelay(30, () -> {
				AnchorEntity a = anchorNear(h);
				h.assertTrue(a.phase() == 2, "landed");
				// 8 blocks off the anchor, past the chain's end
				Vec3 far = a.position().add(0, 0, a.getZ() > abs(h, 8, 0, 8).z ? -8 : 8);
				// Only x and z change; the pig keeps its height.
				pig.snapTo(far.x, pig.getY(), far.z, 0F, 0F);
			});
			h.runAfterDelay(80, () -> {
				AnchorEntity a = anchorNear(h);
				// it came back inside the chain's reach
				double d = pig.position().distanceTo(a.pivot(pig.position()));
				// 5.6 is the 5-block reach with 0.6 of slack.
				h.assertTrue(d <= 5.6, "the chain should hold it within 5 blocks, is " + d);
				h.succeed();
			});
		});

		// a dart in a block drops the anchor there, damaging anything standing where it lands
		FwipGameTests.test("dart/anchor_dart_landing_damage", h -> {
			Cow z = DartTestKit.mob(h, EntityTypes.COW, 8, 8, false);
			float health = z.getHealth();
			BlockOutcome out = DartBehaviors.get(DartTypes.ANCHOR)
					.onHitBlock(blockHit(h, DartTypes.ANCHOR, 8, 0, 8, Direction.UP));
			// A block hit gives CONSUMED rather than STICK here: the dart does not stay in the
			// block.
			h.assertTrue(out == BlockOutcome.CONSUMED, "the dart becomes the open hook");
			h.succeedWhen(() -> {
				AnchorEntity a = anchorNear(h);
				h.assertTrue(a.isSet(), "not landed yet");
				// The cow stands on the column that was hit, so the landing anchor costs it
				// exactly 4 health.
				DartTestKit.assertNear(h, health - z.getHealth(), 4.0, 0.01, "4 damage to anything standing where it lands");
			});
		});

		// an open hook catches a mob that comes within reach
		FwipGameTests.test("dart/anchor_dart_open_hook", h -> {
			// Sets an open hook at column (3, 3); the pig starts at (12, 12), about 12.7 blocks
			// away.
			DartBehaviors.get(DartTypes.ANCHOR).onHitBlock(blockHit(h, DartTypes.ANCHOR, 3, 0, 3, Direction.UP));
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(12, 1, 12));
			h.runAfterDelay(30, () -> {
				AnchorEntity a = anchorNear(h);
				// At tick 30 the hook is waiting in phase 3 and nothing is hooked.
				h.assertTrue(a.phase() == 3, "waits as an open hook");
				DartTestKit.assertEffect(h, pig, effect(DartTypes.ANCHOR), false);
				// Two blocks along +x from the hook, inside the 5-block reach.
				Vec3 close = a.position().add(2, 0, 0);
				pig.snapTo(close.x, pig.getY(), close.z, 0F, 0F);
			});
			h.runAfterDelay(35, () -> {
				AnchorEntity a = anchorNear(h);
				// Five ticks later the hook has switched to phase 2 with the pig as host.
				h.assertTrue(a.phase() == 2 && a.hooked() && a.hostEntityId() == pig.getId(), "the pig should be hooked");
				MobEffectInstance inst = pig.getEffect(effect(DartTypes.ANCHOR));
				// chained for what is left of the hook's time
				h.assertTrue(inst != null && inst.getDuration() > 250 && inst.getDuration() < 300,
						"chained for the time left, got " + (inst == null ? 0 : inst.getDuration()));
				h.succeed();
			});
		});

		// a waiting open hook never grabs a player
		FwipGameTests.test("dart/anchor_dart_hook_skips_players", h -> {
			DartBehaviors.get(DartTypes.ANCHOR).onHitBlock(blockHit(h, DartTypes.ANCHOR, 3, 0, 3, Direction.UP));
			// The player stands 1.5 blocks from the hook at (3.5, 3.5), inside its reach.
			ServerPlayer p = DartTestKit.realPlayer(h, 5.0, 3.5);
			h.runAfterDelay(40, () -> {
				AnchorEntity a = anchorNear(h);
				// Still phase 3 after 40 ticks: the hook kept waiting.
				h.assertTrue(a.phase() == 3, "a player is never hooked");
				DartTestKit.assertEffect(h, p, effect(DartTypes.ANCHOR), false);
				DartTestKit.leave(h, p);
				h.succeed();
			});
		});

		// two iron pickaxe hits break the anchor and free the target
		FwipGameTests.test("dart/anchor_dart_break", h -> {
			DartTestKit.seed(553L);
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.ANCHOR, pig);
			Player miner = survivalPlayer(h, 2, 2);
			// A mock player holding an iron pickaxe as the damage source, so the pickaxe
			// multiplier applies.
			miner.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_PICKAXE));
			h.runAfterDelay(30, () -> {
				AnchorEntity a = anchorNear(h);
				AnchorDart ad = b(DartTypes.ANCHOR, AnchorDart.class);
				a.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(miner), 4f);
				// 4 x 3 = 12 damage takes the anchor from 20 to 8 health.
				DartTestKit.assertNear(h, ad.health(a), 8.0, 1e-4, "a pickaxe deals x3 (4 -> 12 of 20)");
				a.hurtServer(h.getLevel(), h.getLevel().damageSources().playerAttack(miner), 4f);
				// A second 12 is more than the remaining 8, so the anchor is removed.
				h.assertTrue(a.isRemoved(), "broken at 0 health");
				DartTestKit.assertEffect(h, pig, effect(DartTypes.ANCHOR), false);
				h.succeed();
			});
		});

		// in water the anchor sinks to the bottom and its chain rises to the surface
		FwipGameTests.test("dart/anchor_dart_water", h -> {
			// A 9 x 9 pool of water four blocks deep, relative y 1 to 4.
			for (int x = 4; x <= 12; x++) {
				for (int z = 4; z <= 12; z++) {
					for (int y = 1; y <= 4; y++) {
						h.setBlock(x, y, z, Blocks.WATER);
					}
				}
			}
			// The pig is spawned at relative y 4, the top layer of the water.
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 4, 8));
			DartTestKit.seed(554L);
			DartTestKit.hit(h, DartTypes.ANCHOR, pig);
			h.succeedWhen(() -> {
				AnchorEntity a = anchorNear(h);
				h.assertTrue(a.phase() == 2, "sunk and holding");
				// The anchor must rest at relative y 1, the bottom of the pool.
				DartTestKit.assertNear(h, a.getY(), abs(h, 0, 1, 0).y, 0.1, "on the bottom");
				// the chain goes up to the surface, and is long enough to reach it
				h.assertTrue(!Float.isNaN(a.surface()) && a.surface() > a.ring().y + 1.5, "the chain rises to the surface");
				// The chain is longer than reach + 1.5, so it can still reach up to the surface.
				h.assertTrue(a.chainLength() > a.reach() + 1.5, "the chain is long enough to reach the surface");
			});
		});

		// a boat hit by the dart is anchored too
		FwipGameTests.test("dart/anchor_dart_boat", h -> {
			// spawn rather than spawnWithNoFreeWill; a boat has no AI to switch off.
			Boat boat = h.spawn(EntityTypes.OAK_BOAT, new BlockPos(8, 1, 8));
			Pig shooterless = DartTestKit.mob(h, EntityTypes.PIG, 1, 1, false);
			DartBehavior ad = DartBehaviors.get(DartTypes.ANCHOR);
			// A non-living hit on the boat at the boat's own position, with the pig named
			// shooterless as the extra entity argument.
			boolean used = ad.onHitNonLiving(new DartHit.NonLiving(h.getLevel(), null, boat, shooterless,
					DartTypes.ANCHOR, false, boat.position()));
			// onHitNonLiving returns true when the hit was used.
			h.assertTrue(used, "an Anchor Dart that hits a boat anchors it");
			h.succeedWhen(() -> {
				AnchorEntity a = anchorNear(h);
				h.assertTrue(a.phase() == 2 && a.hostEntityId() == boat.getId(), "the boat is anchored");
			});
		});

		// pulling the dart releases the target
		FwipGameTests.test("dart/anchor_dart_pull_frees", h -> {
			DartTestKit.seed(555L);
			// The declared rule is REDUCE, yet the effect is gone as soon as the dart is pulled.
			h.assertTrue(DartTypes.ANCHOR.pullRule() == PullRule.REDUCE, "Anchor's pull rule is Reduce");
			Pig pig = h.spawnWithNoFreeWill(EntityTypes.PIG, new BlockPos(8, 1, 8));
			DartTestKit.hit(h, DartTypes.ANCHOR, pig);
			h.runAfterDelay(30, () -> {
				// The pull comes at tick 30, after the anchor has landed and holds the pig.
				DartBehaviors.get(DartTypes.ANCHOR).onPulled(pullOf(h, pig, DartTypes.ANCHOR));
				// the target is released straight away
				DartTestKit.assertEffect(h, pig, effect(DartTypes.ANCHOR), false);
			});
			// shortly after, the anchor has let go of its host
			h.runAfterDelay(33, () -> {
				AnchorEntity a = anchorNear(h);
				// Phase 4 with a negative host id three ticks later shows the anchor has let go.
				h.assertTrue(a.phase() == 4 && a.hostEntityId() < 0, "pulling the dart frees the target");
				h.succeed();
			});
		});

		FwipGameTests.test("dart/anchor_dart_barbed", h -> {
			DartTestKit.seed(556L);
			barbed(h, DartTypes.ANCHOR);
			h.succeed();
		});

		FwipGameTests.test("dart/anchor_dart_boss_immune", h -> {
			ElderGuardian g = DartTestKit.mob(h, EntityTypes.ELDER_GUARDIAN, 8, 8, false);
			DartTestKit.hit(h, DartTypes.ANCHOR, g);
			DartTestKit.assertEffect(h, g, effect(DartTypes.ANCHOR), false);
			// No anchor is spawned for a boss, even in the widened search area.
			h.assertTrue(h.getLevel().getEntitiesOfClass(AnchorEntity.class,
					h.getBounds().inflate(0.25, 8, 0.25)).isEmpty(), "no anchor for a boss");
			h.succeed();
		});

		FwipGameTests.test("dart/anchor_dart_player", h -> {
			DartTestKit.seed(557L);
			ServerPlayer p = DartTestKit.realPlayer(h, 8.5, 8.5);
			DartTestKit.hit(h, DartTypes.ANCHOR, p);
			MobEffectInstance inst = p.getEffect(effect(DartTypes.ANCHOR));
			// Exactly 150 ticks for a player.
			h.assertTrue(inst != null && inst.getDuration() == 150, "players: 150 ticks exactly (the spec's own number)");
			// wait until the anchor has landed and holds the player
			h.succeedWhen(() -> {
				AnchorEntity a = anchorNear(h);
				h.assertTrue(a.phase() == 2 && a.hostEntityId() == p.getId(), "holding the player");
				DartTestKit.assertNear(h, a.reach(), 5.0, 1e-6, "players: radius 5");
				// past the end of the chain the player is dragged back
				Vec3 v = AnchorDart.constrain(new Vec3(0.3, 0, 0), new Vec3(1, 0, 0), 0.5, 0.35, 0.25);
				h.assertTrue(v.x < 0, "past the end of the chain the player is pulled back");
				// Reached only in the tick in which all the checks above pass, just before the
				// test succeeds.
				DartTestKit.leave(h, p);
			});
		});
	}
}
