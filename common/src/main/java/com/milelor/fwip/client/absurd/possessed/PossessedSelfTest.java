package com.milelor.fwip.client.absurd.possessed;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.possessed.PossessedBuildingEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * A scripted client run through a possessed house, with a screenshot after every step.
 *
 * <p>It builds a house, possesses it, watches it stand and walk, sets a zombie next to it
 * for a bite, stands on its roof, makes it sit and stand, clicks its front door, kills it
 * and possesses the spot again. Armed by FWIP_DEV_SELFTEST_POSSESSED=1.
 */
public final class PossessedSelfTest {

	private PossessedSelfTest() {
	}

	/** One keyframe.
	 *
	 * @param delay  ticks to wait before the action
	 * @param gate   the step waits here until this is true
	 */
	private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {
	}

	/**
	 * Filled once by build(); list order is play order.
	 */
	private static final List<Step> STEPS = new ArrayList<>();
	/**
	 * -1 until the title screen first shows.
	 */
	private static int index = -1;
	/**
	 * Ticks left before the current step runs.
	 */
	private static int wait;

	/* The player's block height on arrival; every build height is counted from it. */
	private static int ground;
	/**
	 * Ticks the current gate has been false.
	 */
	private static int gateWaited;

	private static @Nullable BlockPos collapsedAt;
	/** Where the possessed building's door is, and where to stand to click it. */
	private static @Nullable BlockPos doorAt;
	private static @Nullable Direction doorFace;
	private static net.minecraft.world.phys.@Nullable Vec3 doorStand;

	private static int y(final int dy) {
		return ground + dy;
	}

	/**
	 * The quickplay check has its own variable, so it is armed with or without this test.
	 */
	static void init() {
		PossessedSelfTest.initQuickplayCheck();
		if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_POSSESSED"))) {
			return;
		}
		Fwip.LOGGER.info("[fwip possessed selftest] armed");
		FwipClient.onClientTick(mc -> PossessedSelfTest.tick());
		PossessedSelfTest.build();
	}

	private static void build() {
		/* === a world and a house === */
		PossessedSelfTest.step(40, "title", () -> {
		});
		PossessedSelfTest.step(5, "create_world", () -> {
			// Made current first, so it is the screen passed to createFreshLevel below.
			mc().gui.setScreen(new TitleScreen());
			LevelSettings data = new LevelSettings("Fwip possessed selftest", GameType.CREATIVE,
					LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
			// The time in the name gives every run a fresh save; the fixed seed keeps the terrain
			// the same.
			mc().createWorldOpenFlows().createFreshLevel("fwip_possessed_" + System.currentTimeMillis(), data,
					new WorldOptions(4321L, false, false), WorldPresets::createTestWorldDimensions, mc().gui.screen());
		});
		PossessedSelfTest.gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null, 60,
				"in_world", () -> {
					// Every build step comes after this, so y() never counts from an unset ground.
					PossessedSelfTest.ground = mc().player.blockPosition().getY();

					// Command replies stay out of chat; frozen time, no spawns and no fire spread
					// keep the frames alike between runs.
					PossessedSelfTest.cmd("gamerule send_command_feedback false");
					PossessedSelfTest.cmd("gamerule advance_time false");
					PossessedSelfTest.cmd("gamerule spawn_mobs false");
					PossessedSelfTest.cmd("gamerule do_fire_tick false");
					PossessedSelfTest.cmd("time set 1000");
					PossessedSelfTest.cmd("weather clear");
					/* Clear the area and lay flat grass under it. */
					PossessedSelfTest.cmd("fill -20 " + y(0) + " -20 20 " + y(12) + " 40 air");
					PossessedSelfTest.cmd("fill -20 " + y(-1) + " -20 20 " + y(-1) + " 40 grass_block");
					// Yaw 0 faces south, toward the house at z 6 to 12.
					PossessedSelfTest.cmd("tp @s 0.5 " + y(0) + " -6 0 10");
				});

		/* The house: a cobblestone floor, oak plank walls with log corners, a door and windows. */
		PossessedSelfTest.step(10, "build_walls", () -> {
			PossessedSelfTest.cmd("fill -3 " + y(
					0) + " 6 3 " + y(0) + " 12 cobblestone");
			PossessedSelfTest.cmd("fill -3 " + y(1) + " 6 3 " + y(3) + " 6 oak_planks");
			PossessedSelfTest.cmd("fill -3 " + y(1) + " 12 3 " + y(3) + " 12 oak_planks");
			PossessedSelfTest.cmd("fill -3 " + y(1) + " 6 -3 " + y(3) + " 12 oak_planks");
			PossessedSelfTest.cmd("fill 3 " + y(1) + " 6 3 " + y(3) + " 12 oak_planks");
			/* Corner posts. */
			for (int[] cell : new int[][]{{-3, 6}, {3, 6}, {-3, 12}, {3, 12}}) {
				PossessedSelfTest.cmd("fill " + cell[0] + " " + y(1) + " " + cell[1] + " " + cell[0] + " " + y(
						3) + " " + cell[1] + " oak_log");
			}
			/* A door on the front, two blocks tall. */
			PossessedSelfTest.cmd("setblock 0 " + y(1) + " 6 oak_door[facing=north,half=lower]");
			PossessedSelfTest.cmd("setblock 0 " + y(2) + " 6 oak_door[facing=north,half=upper]");
			/* Windows: two in the front, one on each side. */
			PossessedSelfTest.cmd("setblock -2 " + y(2) + " 6 glass_pane");
			PossessedSelfTest.cmd("setblock 2 " + y(2) + " 6 glass_pane");
			PossessedSelfTest.cmd("setblock -3 " + y(2) + " 9 glass_pane");
			PossessedSelfTest.cmd("setblock 3 " + y(2) + " 9 glass_pane");
			/* and one in the back wall */
			PossessedSelfTest.cmd("setblock 0 " + y(2) + " 12 glass_pane");
		});
		/* A gabled roof of stairs with a slab ridge. */
		PossessedSelfTest.step(6, "build_roof", () -> {
			/* Stairs step up from both eaves to the ridge. */
			PossessedSelfTest.cmd("fill -4 " + y(4) + " 5 4 " + y(
					4) + " 5 spruce_stairs[facing=south]");
			PossessedSelfTest.cmd("fill -4 " + y(4) + " 13 4 " + y(
					4) + " 13 spruce_stairs[facing=north]");

			PossessedSelfTest.cmd("fill -4 " + y(5) + " 6 4 " + y(
					5) + " 6 spruce_stairs[facing=south]");
			PossessedSelfTest.cmd("fill -4 " + y(5) + " 12 4 " + y(
					5) + " 12 spruce_stairs[facing=north]");

			PossessedSelfTest.cmd("fill -4 " + y(6) + " 7 4 " + y(
					6) + " 7 spruce_stairs[facing=south]");
			PossessedSelfTest.cmd("fill -4 " + y(6) + " 11 4 " + y(
					6) + " 11 spruce_stairs[facing=north]");
			PossessedSelfTest.cmd("fill -4 " + y(7) + " 8 4 " + y(
					7) + " 8 spruce_stairs[facing=south]");
			PossessedSelfTest.cmd("fill -4 " + y(7) + " 10 4 " + y(
					7) + " 10 spruce_stairs[facing=north]");
			PossessedSelfTest.cmd("fill -4 " + y(
					8) + " 9 4 " + y(8) + " 9 spruce_slab");
			/* gable ends */
			PossessedSelfTest.cmd("fill -3 " + y(
					4) + " 6 -3 " + y(4) + " 12 oak_planks");
			PossessedSelfTest.cmd("fill 3 " + y(4) + " 6 3 " + y(
					4) + " 12 oak_planks");

			PossessedSelfTest.cmd("fill -3 " + y(5) + " 7 -3 " + y(
					5) + " 11 oak_planks");
			PossessedSelfTest.cmd("fill 3 " + y(5) + " 7 3 " + y(
					5) + " 11 oak_planks");

			PossessedSelfTest.cmd("fill -3 " + y(6) + " 8 -3 " + y(
					6) + " 10 oak_planks");
			PossessedSelfTest.cmd("fill 3 " + y(6) + " 8 3 " + y(
					6) + " 10 oak_planks");

			PossessedSelfTest.cmd("setblock -3 " + y(
					7) + " 9 oak_planks");
			PossessedSelfTest.cmd("setblock 3 " + y(7) + " 9 oak_planks");
			/* a brick chimney */
			PossessedSelfTest.cmd("fill 2 " + y(
					4) + " 10 2 " + y(9) + " 10 bricks");
		});
		/* The inside: a ceiling and furniture. */
		PossessedSelfTest.step(6, "build_inside", () -> {
			PossessedSelfTest.cmd("fill -2 " + y(
					4) + " 7 2 " + y(4) + " 11 spruce_planks");
			PossessedSelfTest.cmd("setblock -2 " + y(1) + " 10 chest[facing=north]");
			PossessedSelfTest.cmd("setblock 2 " + y(1) + " 7 crafting_table");
			PossessedSelfTest.cmd("setblock 1 " + y(1) + " 11 red_bed[facing=south,part=head]");
			PossessedSelfTest.cmd("setblock 1 " + y(1) + " 10 red_bed[facing=south,part=foot]");
			/* a hanging lantern */
			PossessedSelfTest.cmd("setblock 0 " + y(3) + " 9 lantern[hanging=true]");
			/* a carpet */
			PossessedSelfTest.cmd("setblock -1 " + y(1) + " 8 red_carpet");
			/* a wall torch inside the front wall, a trapdoor outside it */
			PossessedSelfTest.cmd("setblock -1 " + y(
					2) + " 7 wall_torch[facing=south]");
			PossessedSelfTest.cmd("setblock -2 " + y(
					1) + " 5 oak_trapdoor[facing=north,half=top]");
			/* An item frame with a golden apple on the outside of the side wall. */
			PossessedSelfTest.cmd("summon item_frame 4 " + y(2) + " 9 {Facing:5b,Item:{id:\"minecraft:golden_apple\",count:1}}");
			/* and step back to look at it */
			PossessedSelfTest.cmd("tp @s 0.5 " + y(2) + " -8 0 12");
		});

		/* === give the player some darts === */
		PossessedSelfTest.step(20, "house", () -> {
			/* A fresh inventory every run. */
			PossessedSelfTest.cmd("clear @s");
			PossessedSelfTest.cmd("fwip dart give @s possessed_building_dart 16 false");
			PossessedSelfTest.cmd("fwip dart give @s possessed_building_dart 16 true");
		});
		/* Select the first hotbar slot. */
		PossessedSelfTest.step(10, "items", () -> {
			if (mc().player != null) {
				mc().player.getInventory().setSelectedSlot(0);
			}
		});
		/* === possess === */
		/* possess the house through its door block */
		PossessedSelfTest.step(4, "possess", () -> PossessedSelfTest.cmd("fwip building possess 0 " + y(
				1) + " 6"));
		// Empty steps only mark frames. A step is shot when the next one runs, so the next step's
		// delay sets the moment: the wake_shudder frame comes 7 ticks after it, 10 after the
		// possess command.
		PossessedSelfTest.step(3, "wake_shudder", () -> {
		});
		PossessedSelfTest.step(7, "wake_hand", () -> {
		});
		PossessedSelfTest.step(6, "wake_legs_1", () -> {
		});
		PossessedSelfTest.step(8, "wake_legs_2", () -> {
		});
		/* Look at it standing, from three sides. */
		PossessedSelfTest.step(24, "standing", () -> PossessedSelfTest.view(15, 4, 0));
		PossessedSelfTest.step(8, "standing_side", () -> PossessedSelfTest.view(-9, 7, 11));
		PossessedSelfTest.step(8, "standing_back", () -> PossessedSelfTest.view(3, 3, -7));

		/* === walking === */
		PossessedSelfTest.step(8, "standing_legs", () -> PossessedSelfTest.cmd("tp @s 0.5 " + y(
				1) + " 44 180 6"));
		PossessedSelfTest.step(25, "walking_1", () -> {
		});
		PossessedSelfTest.step(20, "walking_2", () -> {
		});
		PossessedSelfTest.step(25, "walking_3", () -> {
		});

		/* === the bite === a zombie beside it for it to bite. */
		PossessedSelfTest.step(20, "bite_setup", () -> {
			/* NoAI keeps the zombie where it is put */
			PossessedBuildingEntity pet = PossessedSelfTest.pet();
			// Seven blocks east and one south of the pet, or a fixed spot without one. Example: a
			// pet at x 0, z 30 puts the zombie at 7, 31 and the player at 10, 20, looking at 5,
			// 31.
			double zx = pet == null ? 5 : pet.getX() + 7, zz = pet == null ? 36 : pet.getZ() + 1;
			// Locale.ROOT keeps a dot as the decimal mark, which the command parser needs.
			PossessedSelfTest.cmd(String.format(
					java.util.Locale.ROOT,
					"summon zombie %.1f %d %.1f {NoAI:1b,PersistenceRequired:1b,Tags:[\"fwip_pb_target\"]}",
					zx, y(0), zz));
			/* survival, so the player can take a hit credited to the zombie */
			PossessedSelfTest.cmd("gamemode survival");
			PossessedSelfTest.cmd("damage @s 1 minecraft:mob_attack by @e[tag=fwip_pb_target,limit=1]");
			PossessedSelfTest.cmd(String.format(java.util.Locale.ROOT, "tp @s %.1f %d %.1f facing %.1f %d %.1f",
					zx + 3, y(3), zz - 11, zx - 2, y(
							2), zz));
		});
		/* wait for the bite to start */
		PossessedSelfTest.gate(() -> PossessedSelfTest.biting(), 2, "bite_wait",
				() -> {
				});
		PossessedSelfTest.step(3, "bite_open", () -> {
		});
		PossessedSelfTest.step(3, "bite_snap", () -> {
			// The tag given at the summon finds the zombie again.
			PossessedSelfTest.cmd("kill @e[tag=fwip_pb_target]");
			PossessedSelfTest.cmd("gamemode creative");
		});

		/* === on the roof === */
		PossessedSelfTest.step(20, "roof_setup", () -> {
			/* stand on top of its collision box */
			PossessedBuildingEntity pet = PossessedSelfTest.pet();
			if (pet != null) {
				net.minecraft.world.phys.AABB b = pet.collisionBounds();
				PossessedSelfTest.cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f 40 25",
						b.getCenter().x + 1, b.maxY + 0.5, b.getCenter().z - 1));
			}
		});
		PossessedSelfTest.step(15, "on_the_roof", () -> {
		});
		/* === turning === */
		PossessedSelfTest.step(10, "turn_setup", () -> PossessedSelfTest.view(17, 5, 3));
		PossessedSelfTest.step(12, "turning_1", () -> {
		});
		PossessedSelfTest.step(4, "turning_2", () -> {
		});
		PossessedSelfTest.step(6, "turning_3", () -> {
		});
		PossessedSelfTest.step(30, "turned", () -> {
			/* Tell it to sit, and watch from another side. */
			PossessedSelfTest.cmd("fwip building sit @s");
			PossessedSelfTest.view(-12, 6, -8);
		});
		PossessedSelfTest.step(14, "sitting_down_1", () -> {
		});
		PossessedSelfTest.step(12, "sitting_down_2", () -> {
		});
		PossessedSelfTest.step(40, "sat", () -> {
			PossessedBuildingEntity pet = PossessedSelfTest.pet();
			if (pet != null) {
				PossessedSelfTest.cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f 0 10",
						pet.getX() - 1, pet.getY() + 1, pet.getZ() - 1.5));
			}
		});
		/* === inside === it stands up with the player in it. */
		PossessedSelfTest.step(10, "inside", () -> PossessedSelfTest.cmd("fwip building stand @s"));
		PossessedSelfTest.step(6, "someone_inside", () -> PossessedSelfTest.view(0, 3, -13));
		/* === the front door === find it, stand in front of it and click it. */
		PossessedSelfTest.step(10, "outside", () -> {
			PossessedBuildingEntity pet = PossessedSelfTest.pet();
			if (pet != null && mc().player != null) {
				/* Select the last hotbar slot. */
				mc().player.getInventory().setSelectedSlot(8);
				/* The door is the mouth cell, rotated into the world. */
				BlockPos door = pet.sitOrigin().offset(pet.shape().rotated(
						pet.shape().cell(pet.mouthCell()).local(), pet.rot()));
				doorFace = pet.mouthFacing();
				doorAt = door;
				/* Stand two and a half blocks out from the door, facing it. */
				doorStand = new net.minecraft.world.phys.Vec3(door.getX() + 0.5 + doorFace.getStepX() * 2.5,
						door.getY(), door.getZ() + 0.5 + doorFace.getStepZ() * 2.5);
				PossessedSelfTest.log(
						"its front door: " + PossessedSelfTest.mc().level.getBlockState(door) + ", facing " + doorFace);
				// Faces the door block's center, its integer corner plus .5 on each axis.
				PossessedSelfTest.cmd(String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
						doorStand.x, doorStand.y, doorStand.z, door.getX() + 0.5, door.getY() + 0.5, door.getZ() + 0.5));
			}
		});
		/* Click once the player has arrived in front of the door. */
		PossessedSelfTest.gate(() -> PossessedSelfTest.doorStand == null || (
				PossessedSelfTest.mc().player != null
						&& Math.abs(PossessedSelfTest.mc().player.getX() - PossessedSelfTest.doorStand.x) < 0.25
						&& Math.abs(PossessedSelfTest.mc().player.getZ() - PossessedSelfTest.doorStand.z) < 0.25),
				6, "door_click", () -> {
					if (doorAt != null && doorFace != null && mc().player != null && mc().gameMode != null) {
						// A right click on the door's center with the main hand, as the client
						// would send it; the result is logged.
						net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
								net.minecraft.world.phys.Vec3.atCenterOf(doorAt), doorFace, doorAt, false);
						PossessedSelfTest.log("door click: "
								+ mc().gameMode.useItemOn(mc().player, net.minecraft.world.InteractionHand.MAIN_HAND, hit));
					}
				});
		PossessedSelfTest.step(12, "standing_up", () -> {
			PossessedBuildingEntity pet = PossessedSelfTest.pet();
			PossessedSelfTest.log("after the door click the pet is "
					+ (pet == null ? "gone" : pet.phase()));
			PossessedSelfTest.view(0, 3, -13);
		});
		PossessedSelfTest.step(40, "stood", () -> {
			PossessedBuildingEntity pet = PossessedSelfTest.pet();
			if (pet != null) {
				// Read before the kill. It stays null without a pet, and the fizzle step then
				// skips the repossess.
				PossessedSelfTest.collapsedAt = pet.blockPosition();
			}
			/* Remember where it stood, then kill it so it collapses. */
			PossessedSelfTest.cmd("kill @e[type=fwip:possessed_building]");
		});
		PossessedSelfTest.step(4, "collapsing_1", () -> {
		});
		PossessedSelfTest.step(6, "collapsing_2", () -> {
		});
		PossessedSelfTest.step(30, "collapsed", () -> {
			// A three-by-three pad centered on x -7, z -11, the block the dart goes into next.
			PossessedSelfTest.cmd("fill -8 " + y(0) + " -12 -6 " + y(0) + " -10 oak_planks");
			PossessedSelfTest.cmd("tp @s -7 " + y(2) + " -15 0 35");
		});
		/* === the fizzle === a dart in a plank pad away from the house. */
		PossessedSelfTest.step(10, "fizzle_setup", () ->
			PossessedSelfTest.cmd("fwip dart block possessed_building_dart -7 " + y(0) + " -11 up"));
		PossessedSelfTest.step(2, "fizzle", () -> {
			/* possess again where it stood, and step back to watch */
			if (collapsedAt != null) {
					PossessedSelfTest.cmd("fwip building possess " + collapsedAt.getX() + " " + collapsedAt.getY()
							+ " " + collapsedAt.getZ());
				}
			if (collapsedAt != null) {
					PossessedSelfTest.cmd("tp @s " + (collapsedAt.getX() + 0.5) + " " + (collapsedAt.getY() + 3) + " " + (collapsedAt.getZ() - 14.5) + " 0 8");
				}
		});
		PossessedSelfTest.step(60, "repossessed", () -> PossessedSelfTest.view(-12, 6, -12));
		// This step is never shot, since its action stops the client; the repossessed frame is
		// taken just before.
		PossessedSelfTest.step(20, "done", () -> {
			PossessedSelfTest.log("PASS: every step ran");
			PossessedSelfTest.mc().stop();
		});
	}

	/** Teleport to an offset from the pet, facing its center. */
	private static void view(final double dx, final double dy, final double dz) {
		PossessedBuildingEntity pet = PossessedSelfTest.pet();
		if (pet == null) {
			return;
		}
		net.minecraft.world.phys.AABB b = pet.getBoundingBox();
		net.minecraft.world.phys.Vec3 c = b.getCenter();
		// dx and dz are added to the box center, dy to the pet's feet.
		PossessedSelfTest.cmd(String.format(java.util.Locale.ROOT,
				"tp @s %.2f %.2f %.2f facing %.2f %.2f %.2f",
				c.x + dx, pet.getY() + dy, c.z + dz,
				c.x, c.y, c.z));
	}

	/**
	 * The first living possessed building the client renders; with several, whichever comes first.
	 * Null while no level is loaded.
	 */
	private static @Nullable PossessedBuildingEntity pet() {
		Minecraft mc = PossessedSelfTest.mc();
		if (mc.level == null) {
			return null;
		}
		for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
			if (e instanceof PossessedBuildingEntity p && p.isAlive()) {
				return p;
			}
		}
		return null;
	}

	/**
	 * True for three ticks from the bite, while now minus biteTick is 0, 1 or 2. The bite_wait
	 * gate has a delay of 2, so it needs two true ticks in a row, which fits inside that window.
	 */
	private static boolean biting() {
		PossessedBuildingEntity p = PossessedSelfTest.pet();
		return p != null && p.now() - p.biteTick() >= 0 && p.now() - p.biteTick() < 3;
	}

	/* === the quickplay check === */

	/** Armed by FWIP_DEV_POSSESSED_QUICKPLAY=1. After 200 ticks in a world it logs the
	 *  possessed buildings loaded and takes a screenshot, and at 220 ticks it stops the
	 *  client, so the screenshot shows the loaded world. */
	static void initQuickplayCheck() {
		if (!"1".equals(System.getenv("FWIP_DEV_POSSESSED_QUICKPLAY"))) {
			return;
		}
		Fwip.LOGGER.info("[fwip possessed quickplay] armed");
		FwipClient.onClientTick(mc -> {
			// Reset while out of a world, so the count starts again on every join.
			if (mc.level == null || mc.player == null) {
				quickplayTicks = 0;
				return;
			}
			quickplayTicks++;
			/* Give the world time to load before looking. */
			if (quickplayTicks == 200) {
				StringBuilder sb = new StringBuilder();
				int n = 0;
				// Counts every loaded possessed building, living or not.
				for (net.minecraft.world.entity.Entity e : mc.level.entitiesForRendering()) {
					if (e instanceof PossessedBuildingEntity p) {
						n++;
						sb.append(' ').append(p.phase()).append('(').append(p.shape().size()).append(" blocks)");
					}
				}
				Fwip.LOGGER.info("[fwip possessed quickplay] {} possessed building(s) loaded:{} {}", n, sb,
						n > 0 ? "PASS" : "(none in view)");
				shot("quickplay");
			}
			if (quickplayTicks == 220) {
				mc.stop();
			}
		});
	}
	private static int quickplayTicks;

	/**
	 * Runs one step at a time. The step's gate must hold first, then its delay counts down, then
	 * the previous step is shot and this step's action runs. Nothing starts until the title screen
	 * shows.
	 */
	private static void tick() {
		if (index < 0) {
			if (!(PossessedSelfTest.mc().gui.screen() instanceof TitleScreen)) {
				return;
			}
			index = 0;
			wait = PossessedSelfTest.STEPS.getFirst().delay();
			return;
		}
		if (index >= PossessedSelfTest.STEPS.size()) {
			return;
		}
		Step s = PossessedSelfTest.STEPS.get(index);
		// The gate is checked on every tick, not once, so it must keep holding until the delay
		// runs out; a false tick stops the countdown. The counter restarts from zero only when the
		// step runs.
		if (s.gate() != null && !s.gate().getAsBoolean()) {
			/* Wait for the gate, but go on after 400 ticks anyway. */
			if (gateWaited++ < 400) {
				return;
			}
		}
		if (--wait > 0) {
			return;
		}
		PossessedSelfTest.gateWaited = 0;
		if (index > 0) {
			/* Shoot the step that just finished, while it is still on screen. */
			PossessedSelfTest.shot(PossessedSelfTest.STEPS.get(index - 1).name());
		}
		// A failing step is logged and the run goes on with the next one.
		try {
			s.action().run();
			PossessedSelfTest.log("step " + s.name());
		} catch (RuntimeException e) {
			Fwip.LOGGER.error("[fwip possessed selftest] step {} failed", s.name(), e);
		}
		index++;
		if (index < PossessedSelfTest.STEPS.size()) {
			// A delay of zero or less still takes one tick.
			wait = Math.max(1, PossessedSelfTest.STEPS.get(index).delay());
		}
	}

	private static void step(final int delay, final String name, final Runnable action) {
		PossessedSelfTest.STEPS.add(new Step(delay, name, action, null));
	}

	/**
	 * The empty step shoots the step before on schedule, so that shot is not held back by the wait
	 * on the condition. The delay is paid twice: once before the empty step and again after the
	 * condition holds.
	 */
	private static void gate(
			final BooleanSupplier condition, final int delay, final String name, final Runnable action) {
		/* An empty plain step first, then the action, which waits until its condition holds. */
		PossessedSelfTest.STEPS.add(new Step(delay, name + "_gate", () -> {
		}, null));
		PossessedSelfTest.STEPS.add(new Step(delay, name, action, condition));
	}

	/**
	 * Only while a player exists; otherwise the command is dropped.
	 */
	private static void cmd(final String command) {
		/* Sent to the server through the player's connection. */
		if (PossessedSelfTest.mc().player != null) {
			PossessedSelfTest.mc().player.connection.sendCommand(command);
		}
	}

	/**
	 * A failed screenshot only warns, and the run goes on.
	 */
	private static void shot(final String name) {
		try {
			/* Clear the chat so it stays out of the screenshots. */
			PossessedSelfTest.mc().gui.hud.getChat().clearMessages(false);
			Screenshot.grab(
					PossessedSelfTest.mc().gameDirectory,
					"fwip_possessed_" + name + ".png",
					PossessedSelfTest.mc().gameRenderer.mainRenderTarget(),
					1,
					c -> {
					});
		} catch (RuntimeException e) {
			Fwip.LOGGER.warn("[fwip possessed selftest] screenshot {} failed: {}", name, e.toString());
		}
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	private static void log(final String s) {
		Fwip.LOGGER.info("[fwip possessed selftest] {}", s);
	}
}
