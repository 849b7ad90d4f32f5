package com.milelor.fwip.client.absurd.terrain;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationDart;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarSword;
import com.milelor.fwip.dart.behavior.absurd.terrain.SwordHand;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Automated visual check of the constellation dart, armed by the
 * {@code FWIP_DEV_SELFTEST_CONSTELLATION} environment variable ({@code 1} or {@code all} for
 * everything, or a value containing {@code stars} and/or {@code sword}). It creates a fresh
 * world, builds a stage, makes constellations from summoned creatures, lets them fall, casts
 * the star sword twice, and screenshots each stage from chosen points of view. An invisible
 * armour stand named {@code fwip_cam} serves as the camera. A gated step that waits more than
 * a minute logs {@code FAIL} with the sword's phase and age and stops the client; reaching the
 * end logs {@code PASS} and stops it too.
 */
final class ConstellationSelfTest {

	private ConstellationSelfTest() {
	}

	/** One step: a delay in ticks, an optional screenshot name, the action, and its gate. */
	private record Step(
			int delay,
			@Nullable String shot,
			Runnable action,
			@Nullable BooleanSupplier gate
	) {
	}

	private static final List<Step> STEPS = new ArrayList<>();

	/**
	 * -1 until the title screen has been seen, then the index of the step in progress.
	 * STEPS.size() means finished.
	 */
	private static int index = -1;

	/**
	 * The number of ticks left before the current step fires.
	 */
	private static int wait;

	/**
	 * The number of consecutive ticks the current gate has been closed.
	 */
	private static int gateWait;

	private static double y0;

	/**
	 * Where each star struck: together they delimit the cluster whatever the seed, which is
	 * what the framing is built from so that it never depends on knowing the shape in
	 * advance.
	 */
	private static final List<Vec3> craters = new ArrayList<>();

	private static boolean starsPart;

	private static boolean swordPart;

	private static boolean rigOn;

	/** The id of a sword once seen, for asking after it when it is gone. */
	private static java.util.@Nullable UUID lastSword;

	/** Where each casting takes place and at what it casts. */
	private static final double[][] CASTERS = {
			{24.5, -30.5},
			{-20.5, 9.5},
	};

	private static final double[][] TARGETS = {
			{24.5, 14.5},
			{-27.5, 32.5},
	};

	/** The creatures made into stars for each casting. */
	private static final double[][][] CREATURES = {
			{{24.5, -4.5}, {31.5, 4.5}, {12.5, -14.5}, {36.5, -36.5}, {14.5, 2.5}, {34.5, -16.5}},
			{{-20.5, 35.5}, {-11.5, 29.5}, {-31.5, 24.5}, {-5.5, 11.5}, {-30.5, 5.5}, {-25.5, 18.5}},
	};

	static void init() {
		String v = System.getenv("FWIP_DEV_SELFTEST_CONSTELLATION");

		if (v == null) {
			return;
		}
		// The value is matched by substring, so "stars,sword" arms both parts. Any other value
		// registers nothing.
		v = v.trim().toLowerCase(java.util.Locale.ROOT);
		boolean all = v.equals("1") || v.equals("all");
		starsPart = all || v.contains("stars");
		swordPart = all || v.contains("sword");

		if (!starsPart && !swordPart) {
			return;
		}
		log("armed: " + v);
		com.milelor.fwip.client.FwipClient.onClientTick(mc -> tick());
		build();
	}

	/** A height given relative to the stage's ground. */
	private static double s(double dy) {
		// The fill puts stone, dirt and grass from y0 to y0 + 6, so y0 + 7 is the top of the
		// grass. With y0 = 64, s(0) is 71 and s(2) is 73.
		return y0 + 7 + dy;
	}

	/** A point described by a height above the ground, the way the sequences speak. */
	private static Vec3 at(double x, double dy, double z) {
		return new Vec3(x, s(dy), z);
	}

	/**
	 * Steps run in the order they are added here, and tick() walks them in that order. The first
	 * step only waits 40 ticks on the title screen before the world is made.
	 */
	private static void build() {
		act(40, () -> {
		});
		// A fresh world each run, so nothing from a saved one affects the result.
		act(5, () -> {
			mc().gui.setScreen(new TitleScreen());
			net.minecraft.world.level.LevelSettings settings = new net.minecraft.world.level.LevelSettings(
					"Fwip constellation selftest",
					net.minecraft.world.level.GameType.CREATIVE,
					net.minecraft.world.level.LevelSettings.DifficultySettings.DEFAULT,
					true,
					net.minecraft.world.level.WorldDataConfiguration.DEFAULT
			);
			mc().createWorldOpenFlows().createFreshLevel(
					"fwip_constellation_" + System.currentTimeMillis(),
					settings,
					new net.minecraft.world.level.levelgen.WorldOptions(2468L, false, false),
					net.minecraft.world.level.levelgen.presets.WorldPresets::createTestWorldDimensions,
					mc().gui.screen()
			);
		});

		STEPS.add(new Step(60, null, () -> {
			// y0 is taken from wherever the player spawned. Every later height is measured from it
			// through s().
			y0 = Math.floor(mc().player.getY());
			// This stage is gated until a level and player exist and no screen is open. cmd()
			// drops commands while there is no player, so none of these can be sent earlier.
			cmd("gamerule send_command_feedback false");
			cmd("gamerule advance_time false");
			cmd("gamerule spawn_mobs false");
			cmd("gamerule show_advancement_messages false");
			cmd("gamerule mob_griefing true");
			cmd("time set 14000");
			cmd("weather clear");
			cmd("gamemode creative");
			cmd("fwip debug seed 6");
			hud(false);

			// A flat stage to stand on.
			int y = (int) y0;
			cmd(java.lang.String.format(java.util.Locale.ROOT,
					"fill -40 %d -40 40 %d 40 minecraft:stone", y, y + 2));
			cmd(java.lang.String.format(java.util.Locale.ROOT,
					"fill -40 %d -40 40 %d 40 minecraft:dirt", y + 3, y + 5));
			cmd(java.lang.String.format(java.util.Locale.ROOT,
					"fill -40 %d -40 40 %d 40 minecraft:grass_block", y + 6, y + 6));
		}, () -> mc().level != null && mc().player != null && mc().gui.screen() == null));

		// Trees for depth, and the rig to look out from.
		act(10, () -> {
			int y = (int) y0 + 7;
			cmd(java.lang.String.format(java.util.Locale.ROOT, "place feature minecraft:oak 12 %d 18", y));
			cmd(java.lang.String.format(java.util.Locale.ROOT, "place feature minecraft:birch -14 %d 16", y));
			cmd(java.lang.String.format(java.util.Locale.ROOT, "place feature minecraft:oak -9 %d -4", y));
			// Grass and flowers to dress the ground.
			cmd(java.lang.String.format(java.util.Locale.ROOT, "place feature minecraft:patch_grass_plain 0 %d 6", y));
			cmd(java.lang.String.format(java.util.Locale.ROOT, "place feature minecraft:flower_plain 6 %d 10", y));
			cmd(java.lang.String.format(java.util.Locale.ROOT, "place feature minecraft:flower_plain 30 %d 0", y));

			cmd(java.lang.String.format(java.util.Locale.ROOT,
					"summon armor_stand 0.5 %s 0.5 {Invisible:1b,Marker:1b,NoGravity:1b,Invulnerable:1b," + "CustomName:\"fwip_cam\"}",
					f(s(2))
			));
			// Where the player stands first.
			stand(0.5, -9.5, 0, -30);
		});

		if (starsPart) {
			stars();
		}
		if (swordPart) {
			sword(0);
			sword(1);
		}

		act(20, () -> {
			rig(false);
			// The player's view is restored before the client stops.
			mc().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
			log("PASS: every step ran");
			mc().stop();
		});
	}

	/** The constellation run: six stars, their fall, and the craters they leave. */
	private static void stars() {

		// One creature per star, a few bystanders, and a view from which the whole cluster shows.
		act(5, () -> {
			summon("pig", 0.5, 6.5, "c1");
			summon("cow", 6.5, -4.5, "c2");
			summon("sheep", -8.5, 14.5, "c3");
			summon("cow", -30.5, 16.5, "c4");
			summon("pig", -14.5, -10.5, "c5");
			summon("sheep", -34.5, -14.5, "c6");
			for (int i = 0; i < 3; i++) {
				cmd(java.lang.String.format(java.util.Locale.ROOT,
						"summon cow %s %s %s {PersistenceRequired:1b}", f(-6 + i * 6.5), f(s(0)), f(22 + i * 2.5)
				));
			}
			view(at(-14.5, 14, -46), at(-12, 22, 2));
		});

		// First star, alone.
		act(10, () -> make("c1", "fwip:hound"));
		snap(30, "stars_rising");

		act(25, () -> make("c2", "fwip:hound"));
		snap(28, "stars_flight");

		// The rest come quickly.
		act(4, () -> make("c3", "fwip:hound"));
		act(14, () -> make("c4", "fwip:hound"));
		snap(26, "stars_flight_2");
		act(4, () -> make("c5", "fwip:hound"));
		act(16, () -> make("c6", "fwip:hound"));
		snap(36, "stars_flight_3");

		// Linked: looking up from the ground under it.
		act(1, () -> view(at(-14.5, 1.62, -26), at(-15, 40, 0)));
		snap(30, "stars_linking");
		snap(40, "stars_complete");
		snap(20, "stars_shining");

		// It falls.
		act(1, () -> view(at(30.5, 18, 6.5), at(-10.5, 11, 6.5)));
		act(8, () -> cmd("fwip dart constellation fall @s"));
		snap(18, "igniting");
		snap(30, "falling");
		snap(8, "falling_2");
		snap(8, "impact");
		snap(10, "impact_2");
		snap(25, "after");

		// Asking the dart where its stars struck, on the server's thread.
		act(1, () -> onServer(server -> {
			ConstellationDart d = ConstellationDart.get();
			if (d == null) {
				return;
			}
			List<Vec3> at = new ArrayList<>();
			for (ConstellationDart.Impact i : d.recentImpacts()) {
				at.add(i.at());
			}
			// Nearest first, so the crater carries the same number whatever the seed.
			at.sort(java.util.Comparator.comparingDouble(v -> v.distanceToSqr(-12, v.y, 0)));
			// The list is written on the server thread and read on the client thread, so every
			// access locks it. The next step waits 4 ticks before reading it; if the server task
			// has not run by then, the fallback centre is used.
			synchronized (craters) {
				craters.clear();
				craters.addAll(at);
			}
		}));
		// The marks from above.
		act(4, () -> {
			Vec3 c = centre();
			log("impacts: " + craterList());
			view(c.add(0, 24, -20), c);
		});
		snap(8, "craters");
		// Single marks, close.
		act(1, () -> {
			Vec3 c = crater(0);
			view(c.add(5.5, 3.5, -6), c);
		});
		snap(8, "crater_close");
		act(1, () -> {
			Vec3 c = crater(1);
			view(c.add(-6, 5, 5), c.add(0, -1, 0));
		});
		snap(8, "crater_close_2");
		// One of the marks straight down.
		act(1, () -> {
			Vec3 c = crater(0);
			view(c.add(0.5, 11, 0.6), c.add(0, -1, 0));
		});
		snap(8, "crater_top");
	}

	/**
	 * One star sword casting, from making its stars to the strike's aftermath: the first run
	 * watched mostly in first person, the second in third person.
	 */
	private static void sword(int run) {
		String p = run == 0 ? "sword_" : "sword2_";
		double cx = CASTERS[run][0];
		double cz = CASTERS[run][1];
		double tx = TARGETS[run][0];
		double tz = TARGETS[run][1];
		double[][] at = CREATURES[run];

		// A reference point behind the first creature for framing the sky, and the aim at the target.
		double rx = at[0][0];
		double rz = at[0][1] - 18;
		// This uses the same yaw convention as view(). For run 0, the caster is at (24.5, -30.5)
		// and the target at (24.5, 14.5), so dx is 0, dz is 45 and the yaw is 0. The pitch is
		// atan2(1.62, 45), about 2.1 degrees downward: eye height over distance, aimed at the
		// target's ground.
		float aimYaw = (float) Math.toDegrees(Math.atan2(-(tx - cx), tz - cz));
		float aimPitch = (float) Math.toDegrees(Math.atan2(1.62,
				java.lang.Math.sqrt((tx - cx) * (tx - cx) + (tz - cz) * (tz - cz))
		));
		String tag = "s" + run + "_";

		act(10, () -> {
			// The six kinds pair with the six points of CREATURES[run], and their tags run from 1
			// to 6 in the same order.
			String[] kinds = {"sheep", "cow", "sheep", "pig", "sheep", "cow"};

			for (int i = 0; i < kinds.length; i++) {
				summon(kinds[i], at[i][0], at[i][1], tag + (i + 1));
			}
			// Cows at the target, for the strike to land among.
			for (int i = 0; i < 3; i++) {
				cmd(java.lang.String.format(java.util.Locale.ROOT,
						"summon cow %s %s %s {PersistenceRequired:1b}", f(tx - 1.5 + i * 1.5), f(s(0)), f(tz - 1 + i)
				));
			}

			// A full hotbar for the first run, a lone sword for the second.
			cmd("clear @s");
			if (run == 0) {
				String[] items = {
						"diamond_sword",
						"bow",
						"torch",
						"oak_planks",
						"bread",
						"compass",
						"shield",
						"lantern",
						"spyglass"
				};
				for (int i = 0; i < items.length; i++) {
					cmd("item replace entity @s hotbar." + i + " with minecraft:" + items[i]);
				}
			} else {
				cmd("item replace entity @s hotbar.0 with minecraft:diamond_sword");
			}

			stand(cx, cz, 0, -60);
			view(at(rx + 46, 30, rz + 8), at(rx, 36, rz + 4));
		});

		act(10, () -> make(tag + "1", "fwip:sword"));
		act(14, () -> make(tag + "2", "fwip:sword"));
		act(14, () -> make(tag + "3", "fwip:sword"));
		act(14, () -> make(tag + "4", "fwip:sword"));
		act(14, () -> make(tag + "5", "fwip:sword"));
		if (run == 0) {
			snap(20, p + "stars");
		}
		// The sixth star completes the sword.
		act(run == 0 ? 1 : 20, () -> make(tag + "6", "fwip:sword"));

		when(phase(0, 0), 1, null, () -> {
			log(p + "begins");
			view(at(rx + 52, 40, rz), at(rx, 48, rz));
		});

		if (run == 0) {
			when(phase(0, 22), 1, p + "chain", () -> {
			});
			when(phase(0, 34), 1, null, () -> view(at(cx, 2, cz - 12), at(rx, 58, rz)));
			when(phase(0, 44), 1, p + "chain_below", () -> {
			});
			when(phase(1, 16), 1, p + "rune_forming", () -> {
			});
			// Back to the player's own eyes, looking up.
			when(phase(1, 30), 1, null, () -> {
				look(0, -64);
				rig(false);
				hud(true);
			});
			when(phase(1, 38), 1, p + "rune", () -> {
			});
			when(phase(2, 5), 1, p + "charge_flash", () -> serverLog(ConstellationSelfTest::handLog));
			when(phase(2, 34), 1, p + "charge_fp", () -> {
			});
			// Aim at the target.
			when(phase(2, 60), 1, p + "charge_fp_2", () -> look(aimYaw, aimPitch));
			when(phase(2, 76), 1, p + "charge_fp_aim", () -> {
			});

			when(phase(3, 6), 1, p + "ready_fp", () -> {
				hud(false);
				view(at(rx + 74, 26, rz + 14), at(rx, 26, rz + 14));
			});
			when(phase(3, 12), 1, p + "ready_side", () -> {
				rig(false);
				hud(true);
			});
			when(phase(3, 16), 1, null, () -> look(aimYaw, -40));
			when(phase(3, 20), 1, p + "ready_fp_up", () -> look(aimYaw, aimPitch));
			// Swing by pressing the attack key.
			when(phase(3, 24), 1, null, () ->
					KeyMapping.click(mc().options.keyAttack.getDefaultKey()));
			when(phase(4, 4), 1, p + "swing_tremble", () ->
					log("swing_tremble: " + handState()));

			when(phase(4, 10), 1, p + "swing_swish", () ->
					log("swing_swish: " + handState()));

			when(phase(5, 2), 1, p + "fire_fp", () -> {
			});
			when(phase(6, 1), 1, p + "impact_fp", () -> {
			});
			when(phase(6, 6), 1, p + "impact_fp_2", () -> {
			});
			// The embedded sword from outside.
			when(phase(6, 24), 1, p + "embedded_fp", () -> {
				hud(false);
				view(at(tx + 14, 7, tz - 12), at(tx, 9, tz - 2));
			});
			when(phase(6, 40), 1, p + "embedded", () ->
					view(at(tx - 9, 3, tz - 9), at(tx, 13, tz - 4)));
			when(phase(6, 60), 1, p + "embedded_2", () ->
					view(at(tx + 14, 7, tz - 12), at(tx, 9, tz - 2)));

			when(phase(7, 25), 1, p + "dissipate", () -> {
			});
			when(phase(7, 50), 1, p + "dissipate_2", () ->
					serverLog(sp -> strikeLog()));

			// Once the sword is gone, look at what it left.
			when(ConstellationSelfTest::lastSwordGone, 20, null, () ->
					view(at(tx + 3.5, 9, tz - 6), at(tx, 0, tz - 1)));

			snap(8, p + "slit");
			act(1, () -> view(at(tx + 1.2, 2.2, tz - 7.5), at(tx, -1.5, tz - 2)));
			snap(8, p + "slit_close");

		} else {
			// Third person from behind, aimed at the target.
			when(phase(1, 30), 1, null, () -> {
				look(aimYaw, aimPitch);
				rig(false);
				hud(true);
				mc().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
			});
			when(phase(2, 6), 1, p + "charge_tp", () -> serverLog(ConstellationSelfTest::handLog));
			when(phase(2, 50), 1, p + "charge_tp_2", () ->
					mc().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT));

			// From in front of the caster and low.
			when(phase(3, 6), 1, p + "ready_front", () -> {
				hud(false);
				view(at(cx + 2.2, 0.6, cz + 3.4), at(cx, 1.5, cz));
			});
			when(phase(3, 12), 1, p + "ready_low", () -> {
				hud(true);
				rig(false);
				mc().options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
			});
			// Swing through the command this time.
			when(phase(3, 18), 1, p + "ready_tp", () ->
					cmd("fwip dart constellation swing @s"));
			// What the client and the server each see right after the swing command.
			act(2, () -> {
				log("after the swing command, client: " + handState());
				serverLog(sp -> {
					StarSword s = StarSword.ofShooter(sp);
					return "after the swing command, server: " + (s == null ? "no sword" : "phase " + s.phase() + " id " + s.getId());
				});
			});
			when(phase(4, 4), 1, p + "swing_tremble_tp", () -> {
			});
			when(phase(4, 10), 1, p + "swing_swish_tp", () -> {
				hud(false);
				view(at(tx - 64, 30, (tz + rz) / 2), at(tx, 26, (tz + rz) / 2));
			});
			when(phase(5, 2), 1, p + "fire_side", () -> {
			});
			when(phase(5, 4), 1, p + "fire_side_2", () -> {
			});
			when(phase(6, 1), 1, p + "impact_side", () -> {
			});
			when(phase(6, 5), 1, p + "impact_side_2", () -> {
			});
			when(phase(6, 14), 1, p + "impact_side_3", () -> {
			});
			// Gone: back to the player and report the strike.
			when(ConstellationSelfTest::lastSwordGone, 10, null, () -> {
				rig(false);
				mc().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
				serverLog(sp -> strikeLog());
			});
		}
	}

	private static void summon(String type, double x, double z, String tag) {
		cmd(java.lang.String.format(java.util.Locale.ROOT,
				"summon %s %s %s %s {NoAI:1b,PersistenceRequired:1b,Tags:[\"%s\"]}",
				type,
				f(x),
				f(s(0)),
				f(z),
				tag
		));
	}

	private static void make(String tag, String shape) {
		cmd("fwip dart constellation make @e[tag=" + tag + ",limit=1] " + shape + " @s");
	}

	/** Sets the player's own position on the ground and stops them flying. */
	private static void stand(double x, double z, float yaw, float pitch) {
		cmd(java.lang.String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f", x, s(0), z, yaw, pitch));
		LocalPlayer p = mc().player;
		if (p != null) {
			// Creative players may be flying. onUpdateAbilities sends the change to the server.
			p.getAbilities().flying = false;
			p.onUpdateAbilities();
		}
	}

	/** Turns the player where they stand, without moving them. */
	private static void look(float yaw, float pitch) {
		LocalPlayer p = mc().player;

		if (p == null) {
			return;
		}
		p.setYRot(yaw);
		p.setXRot(pitch);
		// The previous-tick angles are set too, so the frame does not interpolate from the old
		// direction.
		p.yRotO = yaw;
		p.xRotO = pitch;
		p.setYHeadRot(yaw);
	}

	/** Moves the camera stand to a standpoint, looking at a target, and looks through it. */
	private static void view(Vec3 eye, Vec3 at) {
		Vec3 d = at.subtract(eye);
		// Yaw 0 faces +z, and positive pitch looks down, hence the negation. Looking from (0, 0,
		// 0) to (0, 10, 10) gives yaw 0 and pitch -45.
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, java.lang.Math.sqrt(d.x * d.x + d.z * d.z)));
		cmd(java.lang.String.format(java.util.Locale.ROOT,
				"tp @e[type=armor_stand,name=fwip_cam,limit=1] %.3f %.3f %.3f %.2f %.2f",
				eye.x,
				eye.y,
				eye.z,
				yaw,
				pitch
		));
		mc().options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
		rig(true);
	}

	/** Looks through the camera stand, or gives the view back to the player. */
	private static void rig(boolean on) {
		rigOn = on;
		// Turning off hands the camera back at once rather than waiting for the next tick.
		if (!on && mc().player != null && mc().getCameraEntity() != mc().player) {
			mc().setCameraEntity(mc().player);
		}
	}

	/** The rig entity, wherever it stands, found by what it is called. */
	private static @Nullable Entity rigEntity() {
		if (mc().level == null) {
			return null;
		}
		for (Entity e : mc().level.entitiesForRendering()) {
			if (e instanceof ArmorStand a && a.getCustomName() != null && "fwip_cam".equals(a.getCustomName().getString())) {
				return a;
			}
		}
		return null;
	}

	/** Whether the chat and the rest of the HUD are drawn. */
	private static void hud(boolean shown) {
		// The HUD is toggled only when its state differs from the one asked for, so repeated calls
		// leave it unchanged.
		if (mc().gui.hud.isHidden() == shown) {
			mc().gui.hud.toggle();
		}
	}

	/** The live sword, whatever stage it is at. */
	private static @Nullable StarSword sword() {
		if (mc().level == null) {
			return null;
		}
		// When there are two, the later one is the one on this run.
		StarSword best = null;
		for (Entity e : mc().level.entitiesForRendering()) {
			if (e instanceof StarSword s && !s.isRemoved() && (best == null || s.getId() > best.getId())) {
				best = s;
			}
		}
		if (best != null) {
			lastSword = best.getUUID();
		}
		return best;
	}

	/** True once the sword is at a phase and has lived at least this long in it. */
	private static BooleanSupplier phase(int phase, float minAge) {
		return () -> {
			StarSword s = sword();
			// The phase must match exactly, so a gate for a phase the sword has already left never
			// opens and ends in FAIL.
			return s != null && s.phase() == phase && mc().level != null && ConstellationStar.age(s.stampValue(),
					mc().level.getGameTime(), 0
			) >= minAge;
		};
	}

	private static boolean lastSwordGone() {
		return sword() == null;
	}

	/** The server's account of the player's raised hand. */
	private static String handLog(ServerPlayer sp) {
		SwordHand h = SwordHand.of(sp);
		String[] modes = {"none", "switched", "moved", "stashed"};

		// The mode is clamped to 0 to 3 so that it always indexes the four names.
		return "hand raised: " + (h == null ? "no" : modes[Math.clamp(h.mode(), 0, 3)] + ", slot " + h.handSlot() +
				", selected " + sp.getInventory().getSelectedSlot() + ", in hand '" + sp.getMainHandItem() + "'");
	}

	/** The server's record of the last seen sword's strike. */
	private static String strikeLog() {
		java.util.UUID id = lastSword;
		StarSword.Strike st = id == null ? null : StarSword.strikeOf(id);
		if (st == null) {
			return "no strike recorded";
		}
		StringBuilder b = new StringBuilder("strike: killed ");
		for (net.minecraft.world.entity.LivingEntity e : st.killed()) {
			b.append(e.getType().getDescriptionId()).append(' ');
		}
		return b.append("| carved ").append(st.carved()).append(" | at ").append(st.impact()).toString();
	}

	private static void serverLog(java.util.function.Function<ServerPlayer, String> what) {
		net.minecraft.client.player.LocalPlayer lp = mc().player;
		if (lp == null) {
			return;
		}
		java.util.UUID me = lp.getUUID();
		onServer(server -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(me);
			if (sp != null) {
				log(what.apply(sp));
			}
		});
	}

	/** The crater at {@code i}, nearest first, or the stage's middle when none were recorded. */
	private static Vec3 crater(int i) {
		synchronized (craters) {
			if (craters.isEmpty()) {
				// This fallback point is the same one the craters are sorted by distance to.
				return new Vec3(-12, s(0), 0);
			}
			// An index past the end gives the last crater, so crater(1) repeats crater(0) when
			// only one crater was recorded.
			return craters.get(java.lang.Math.min(i, craters.size() - 1));
		}
	}

	/** The centre of everything that struck, which is what a survey frames. */
	private static Vec3 centre() {
		synchronized (craters) {
			if (craters.isEmpty()) {
				return new Vec3(-12, s(0), 0);
			}
			Vec3 c = Vec3.ZERO;
			for (Vec3 v : craters) {
				c = c.add(v);
			}
			// This is the plain average. For craters at (0, 0, 0) and (4, 2, 6), the centre is (2,
			// 1, 3).
			return c.scale(1.0 / craters.size());
		}
	}

	private static String craterList() {
		synchronized (craters) {
			StringBuilder b = new StringBuilder();
			for (Vec3 v : craters) {
				b.append(java.lang.String.format(java.util.Locale.ROOT, "(%.1f %.1f %.1f) ", v.x, v.y, v.z));
			}
			return b.toString();
		}
	}

	/**
	 * Order within a tick matters. First the gate is checked, then the delay counts down, then the
	 * screenshot is taken, and only after that does the action run. A view set in one step is
	 * therefore what the next step's screenshot shows.
	 */
	private static void tick() {
		// While the rig is on, the camera entity is put back whenever something else has taken it.
		if (rigOn) {
			Entity cam = rigEntity();
			if (cam != null && mc().getCameraEntity() != cam) {
				mc().setCameraEntity(cam);
			}
		}
		if (index < 0) {
			// Wait for the title screen before starting.
			if (!(mc().gui.screen() instanceof TitleScreen)) {
				return;
			}
			index = 0;
			wait = STEPS.get(0).delay();
			return;
		}
		if (index >= STEPS.size()) {
			return;
		}
		Step st = STEPS.get(index);

		// A phase that never comes is a failure: after a minute of waiting the run stops.
		if (st.gate() != null && !st.gate().getAsBoolean()) {
			// 1200 ticks is one minute at 20 ticks a second. The first three steps are exempt, so
			// waiting for the world to load never counts as a failure.
			if (++gateWait > 1200 && index > 2) {
				log("FAIL: step " + index + " (" + st.shot() + ") waited a minute for its moment; sword " + swordState());
				// Jumping past the end leaves tick() idle until the client stops.
				index = STEPS.size();
				rig(false);
				mc().stop();
			}
			return;
		}
		gateWait = 0;

		// The delay only counts down on ticks when the gate holds. If the gate drops during the
		// countdown, the countdown pauses rather than restarting. A delay of 1 runs on the first
		// tick the gate holds.
		if (--wait > 0) {
			return;
		}
		if (st.shot() != null) {
			shot(st.shot());
			log("shot " + st.shot());
		}
		try {
			st.action().run();
		} catch (RuntimeException ex) {
			Fwip.LOGGER.error("[fwip constellation selftest] step {} failed", index, ex);
		}
		index++;
		if (index < STEPS.size()) {
			// After the first step, a delay below 1 is raised to 1, so each later step waits at
			// least one tick.
			wait = java.lang.Math.max(1, STEPS.get(index).delay());
		}
	}

	/** The client's account of the hand: its phase and age. */
	private static String handState() {
		LocalPlayer lp = mc().player;
		if (lp == null || mc().level == null) {
			return "no player";
		}
		int v = com.milelor.fwip.client.ClientState.visual(lp.getId(), "fwip:star_sword_hand");
		return "hand phase " + SwordHand.phaseOf(v) + " age " + SwordHand.ageOf(v, mc().level.getGameTime(),
				0
		) + "; sword " +
				swordState();
	}

	private static String swordState() {
		StarSword s = sword();
		if (s == null || mc().level == null) {
			return "none";
		}
		return "phase " + s.phase() + " age " + ConstellationStar.age(s.stampValue(), mc().level.getGameTime(), 0);
	}

	private static void act(int delay, Runnable action) {
		STEPS.add(new Step(delay, null, action, null));
	}

	private static void snap(int delay, String name) {
		STEPS.add(new Step(delay, name, () -> {
		}, null));
	}

	private static void when(BooleanSupplier gate, int delay, @Nullable String shot, Runnable action) {
		STEPS.add(new Step(delay, shot, action, gate));
	}

	private static void cmd(String command) {
		if (mc().player != null) {
			mc().player.connection.sendCommand(command);
		}
	}

	private static String f(double v) {
		return java.lang.String.format(java.util.Locale.ROOT, "%.2f", v);
	}

	/** Runs a task on the integrated server's thread, if there is one. */
	private static void onServer(java.util.function.Consumer<net.minecraft.server.MinecraftServer> task) {
		net.minecraft.server.MinecraftServer server = mc().getSingleplayerServer();
		if (server != null) {
			server.execute(() -> task.accept(server));
		}
	}

	/** Clears the chat and grabs a screenshot into the game directory. */
	private static void shot(String name) {
		try {
			// The chat is cleared so that log and command messages stay out of the image. A failed
			// grab only logs a warning, and the run continues.
			mc().gui.hud.getChat().clearMessages(false);
			Screenshot.grab(mc().gameDirectory, "fwip_constellation_" + name + ".png", mc().gameRenderer.mainRenderTarget(), 1, c -> {
			});
		} catch (RuntimeException ex) {
			Fwip.LOGGER.warn("[fwip constellation selftest] screenshot {} failed: {}", name, ex.toString());
		}
	}

	private static void log(String msg) {
		Fwip.LOGGER.info("[fwip constellation selftest] " + msg);
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}
}
