package com.milelor.fwip.client.absurd.planet;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetActionPayload;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGravity;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGrid;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetLayout;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetProfile;
import com.milelor.fwip.platform.FwipNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Creates a fresh world, builds a small stage, hits a husk with the personal planet dart and then walks through the formation, the weather, walking,
 * mining, building, swimming and the collapse of the planet, screenshotting every named step and logging probes along the way.
 *
 * <p>Armed only by the environment variable {@code FWIP_DEV_SELFTEST_PLANET=1}.
 */
final class PlanetSelfTest {
	private PlanetSelfTest() {}

	/**
	 * One step: an optional screenshot name, taken when the step's ticks have run out, and an action run once when the step starts. {@code each} runs on every
	 * later tick while the step is current; {@code gate}, if set, must be true before the step's action starts.
	 */
	private record Step(@Nullable String shot, int ticks, Runnable action, @Nullable Runnable each, @Nullable BooleanSupplier gate) {}

	private static final List<Step> STEPS = new ArrayList<>();
	private static int index = -1;
	private static int wait;
	private static boolean started;
	private static int gy; // the y of the ground block under the spawn point
	private static final String PLANET = "@e[type=fwip:personal_planet,limit=1]";

	static void init() {
		if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_PLANET"))) return;
		Fwip.LOGGER.info("[fwip planet selftest] armed");
		FwipClient.onClientTick(mc -> tick());
		build();
	}

	// -------- the sequence --------

	private static void build() {
		// A fresh creative world, created from the title screen.
		step("title", 40, () -> {});
		step(null, 5, () -> {
			mc().gui.setScreen(new TitleScreen());
			LevelSettings settings =
					new LevelSettings("Fwip planet selftest", GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
			// A millisecond suffix gives each run its own world folder. The seed is 4321, with no
			// structures and no bonus chest.
			mc().createWorldOpenFlows().createFreshLevel(
					"fwip_planet_" + System.currentTimeMillis(), settings, new WorldOptions(4321L, false, false), WorldPresets::createTestWorldDimensions, mc().gui.screen());
		});
		// Waits until the world is open and no screen is shown.
		STEPS.add(new Step(null, 60, () -> {}, null, () -> mc().level != null && mc().player != null && mc().gui.screen() == null));
		step(null, 10, () -> {
			int baseY = (int) Math.floor(mc().player.getY());
			gy = baseY - 1;
			// Without command feedback, chat stays empty for the screenshots.
			cmd("gamerule send_command_feedback false");
			// Frozen time and weather and no mob spawns keep the shots the same from run to run.
			cmd("gamerule advance_time false");
			cmd("gamerule advance_weather false");
			cmd("gamerule spawn_mobs false");
			cmd("gamerule show_advancement_messages false");
			cmd("time set noon");
			cmd("weather clear");
			// Spectator lets the camera teleport through blocks for the overview shots.
			cmd("gamemode spectator");
			// Plains over the whole stage, set in 3x3 patches.
			for (int[] cx : new int[][]{{-30, -10}, {-9, 10}, {11, 30}}) {
				for (int[] cz : new int[][]{{-30, -10}, {-9, 10}, {11, 30}}) {
					// Each patch is at most 21 x 41 x 21 = 18081 blocks, and the y range gy-14 to
					// gy+26 covers the stone floor up to above the tree.
					cmd("fillbiome " + cx[0] + " " + (gy - 14) + " " + cz[0] + " " + cx[1] + " " + (gy + 26) + " " + cz[1] + " minecraft:plains");
				}
			}
			// The stage ground: stone, dirt and grass around the origin.
			cmd(fill(-22, -13, -22, 22, -4, 22, "stone"));
			cmd(fill(-22, -3, -22, 22, -1, 22, "dirt"));
			cmd(fill(-22, 0, -22, 22, 0, 22, "grass_block"));
			// Ore veins in the stone.
			cmd(fill(3, -6, -5, 6, -5, -2, "coal_ore"));
			cmd(fill(-7, -8, 4, -5, -7, 6, "iron_ore"));
			cmd(fill(1, -9, 6, 3, -9, 8, "copper_ore"));
			cmd(fill(-3, -11, -3, -2, -11, -2, "gold_ore"));
			cmd(fill(5, -10, 4, 6, -10, 5, "redstone_ore"));
			cmd(fill(-9, -9, -6, -8, -9, -5, "lapis_ore"));
			// The diamond ore lies deepest.
			cmd(fill(0, -12, 0, 0, -12, 1, "diamond_ore"));
			// Granite, diorite, andesite and gravel patches.
			cmd(fill(-12, -6, -2, -9, -4, 2, "granite"));
			cmd(fill(9, -7, -9, 12, -5, -6, "diorite"));
			cmd(fill(-4, -10, 9, -1, -8, 12, "andesite"));
			cmd(fill(10, -4, 10, 13, -3, 13, "gravel"));
			// A small pond lined with sand.
			cmd(fill(5, -3, 2, 12, 0, 9, "sand"));
			// Water 6x3x6 inside sand 8x4x8 leaves a one-block sand rim on the sides and bottom.
			cmd(fill(6, -2, 3, 11, 0, 8, "water"));
			// An oak tree on a dirt block.
			cmd(fill(-7, 0, -6, -7, 0, -6, "dirt"));
			cmd(fill(-9, 3, -8, -5, 4, -4, "oak_leaves[persistent=true]"));
			cmd(fill(-8, 5, -7, -6, 5, -5, "oak_leaves[persistent=true]"));
			// The log is filled after the leaves so it replaces the leaves in its own column at y
			// 3 and 4.
			cmd(fill(-7, 1, -6, -7, 4, -6, "oak_log"));
			// Grass, flowers, a chest with apples and a torch.
			for (int[] fl : new int[][]{{2, 3}, {-3, 6}, {4, -6}, {-5, 2}, {1, -8}, {-10, 7}, {8, -3}, {-2, -10}, {12, 1}, {-12, -9}}) {
				cmd(set(fl[0], 1, fl[1], "short_grass"));
			}
			cmd(set(3, 1, 2, "poppy"));
			cmd(set(-2, 1, 3, "dandelion"));
			cmd(set(2, 1, -4, "oxeye_daisy"));
			cmd(set(-4, 1, -2, "cornflower"));
			cmd(set(-3, 1, 4, "chest{Items:[{Slot:0b,id:\"minecraft:apple\",count:3}]}"));
			cmd(set(2, 1, -3, "torch"));
		});
		// An overview of the stage, and the husk the dart will hit.
		step("ground", 20, () -> {
			eye(0.5, gy + 13, -25, 0, 26);
			// The husk stands centred on the grass at (0, gy, 0). NoAI keeps it in place for the
			// dart, and the "planet" tag is what the later selectors find.
			cmd(String.format(Locale.ROOT, "summon husk 0.5 %d 0.5 {NoAI:1b,PersistenceRequired:1b,Silent:1b,Tags:[\"planet\"],Rotation:[0f,0f]}", gy + 1));
		});
		// The dart hits the husk and the planet starts forming.
		step("forming_suction", 12, () -> {
			cmd("gamemode creative");
			cmd("fwip dart hit personal_planet_dart @e[tag=planet,limit=1]");
			cmd("gamemode spectator");
		});
		// The camera watches the formation and the formed planet from several sides.
		step("forming_peel",     38, () -> {});
		step("forming_flight",   40, () -> eye(0.5, gy + 5, -8, 0, 26));
		step("forming_build",    35, () -> nearPlanet(0, 0.18, -0.75, 0, 12));
		step("forming_nearly",   15, () -> {});
		step(null,               45, () -> {});
		step("formed",    6, () -> nearPlanet(0, 0.12, -0.62, 0, 9));
		step("formed_side", 5, () -> nearPlanet(-0.6, 0.05, 0.1, -95, 4));
		step("formed_far",  5, () -> nearPlanet(0, 0.5, -2.6, 0, 11));
		step("crater",      5, () -> eye(0.5, gy + 22, -20, 0, 45));
		// Hits the target again, looks at the planet and starts profiling.
		step(null, 4, () -> {
			cmd("gamemode creative");
			cmd("fwip dart hit personal_planet_dart @e[tag=planet,limit=1]");
			cmd("gamemode spectator");
			nearPlanet(0, 0.12, -0.62, 0, 9);
			// Reset first so samples from before this point are not counted in the medians.
			PlanetProfile.reset();
			PlanetProfile.on = true;
		});
		// A hundred ticks of profiling.
		step(null, 100, () -> {});
		// Stops profiling and logs the median costs.
		step(null, 1, () -> {
			PlanetProfile.on = false;
			PersonalPlanet p = planet();
			log(String.format(Locale.ROOT,
					"budget: median tick %.3f + extract %.3f + submit %.3f + draw %.3f ms (%d frames, %d quads, %d cells, radius %.3f)",
					PlanetProfile.median(PlanetProfile.Kind.CLIENT_TICK),
					PlanetProfile.median(PlanetProfile.Kind.CLIENT_EXTRACT),
					PlanetProfile.median(PlanetProfile.Kind.CLIENT_SUBMIT),
					PlanetProfile.median(PlanetProfile.Kind.CLIENT_DRAW),
					PlanetProfile.count(PlanetProfile.Kind.CLIENT_DRAW),
					p == null ? -1 : PlanetClientData.of(p).quadCount(),
					p == null ? -1 : p.grid().size(),
					p == null ? -1.0 : p.radius()));
		});

		step("rain",    45, () -> {
			cmd("fwip planet weather " + PLANET + " rain");
			nearPlanet(-0.62, 0.14, 0.05, -95, 10);
		});
		step("thunder_1",    30, () -> cmd("fwip planet weather " + PLANET + " thunder"));
		// Waits for the first lightning bolt on the planet, or at most 200 ticks.
		final int[] waited = {0};
		STEPS.add(new Step("thunder_bolt", 1, () -> {}, null, () -> {
			PersonalPlanet p = planet();
			// No planet lets the step through at once. Otherwise it gives up on the 201st check.
			return p == null || !PlanetClientData.of(p).lightning.isEmpty() || ++waited[0] > 200;
		}));
		step("thunder_bolt_2",  2, () -> {});
		step("thunder_4",         9, () -> {});
		step("snow",    45, () -> cmd("fwip planet weather " + PLANET + " snow"));

		// Clears the weather, hits the target again and puts the player above the planet.
		step(null, 4, () -> {
			cmd("fwip planet weather " + PLANET + " clear");
			cmd("gamemode creative");
			cmd("fwip dart hit personal_planet_dart @e[tag=planet,limit=1]");
			nearPlanet(0, 1.9200000000000002, 0.0, 0, 60);    // above the centre, looking down
		});

		step("pull_in", 10, () -> {
			// onUpdateAbilities sends the changed flying state to the server.
			mc().player.getAbilities().flying = false; // stop flying so the planet can pull the player in
			mc().player.onUpdateAbilities();
			mc().options.setCameraType(CameraType.THIRD_PERSON_BACK);
			// 320 ticks of probes cover pull_in, pulled_in, on_planet and the start of walking.
			probe = 320;
		});
		step("pulled_in", 28, () -> {});
		step("on_planet", 12, () -> mc().options.setCameraType(CameraType.FIRST_PERSON));
		step(null, 2, () -> cmd("rotate @s ~ 8"));

		// Walks forward, first in first person, then in third person.
		STEPS.add(new Step("walking", 25, () -> log("walk: " + PlanetController.debugState()), () -> mc().options.keyUp.setDown(true), null));
		STEPS.add(new Step("walking_third_person", 20, () -> mc().options.setCameraType(CameraType.THIRD_PERSON_BACK), () -> mc().options.keyUp.setDown(true), null));
		step(null, 4, () -> {
			mc().options.keyUp.setDown(false);
			mc().options.setCameraType(CameraType.FIRST_PERSON);
			log("walked: " + PlanetController.debugState());
		});

		// Mining: stands on ground and digs three times, then places cobblestone three times.
		step(null, 6, () -> standOn((byte) 0, 0, 1, 0, "~ 90"));
		for (int i = 0; i < 3; i++) {
			step(null, 8, PlanetSelfTest::dig);
		}
		step("dug", 6, () -> cmd("rotate @s ~ 20"));
		step("dug_third_person", 6, () -> mc().options.setCameraType(CameraType.THIRD_PERSON_BACK));
		step(null, 6, () -> {
			mc().options.setCameraType(CameraType.FIRST_PERSON);
			cmd("item replace entity @s weapon.mainhand with cobblestone 16");
			// Ground facing mostly +z and slightly up, looking 50 degrees down for placing.
			standOn((byte) 0, 0.25, 1, 0, "~ 50");
		});
		for (int i = 0; i < 3; i++) {
			step(null, 5, PlanetSelfTest::place);
		}
		step("built", 6, () -> cmd("rotate @s ~ 25"));
		step("built_third_person", 6, () -> mc().options.setCameraType(CameraType.THIRD_PERSON_BACK));

		// Swimming: stands on water and swims forward.
		step(null, 4, () -> {
			mc().options.setCameraType(CameraType.FIRST_PERSON);
			cmd("item replace entity @s weapon.mainhand with air");
			standOn((byte) 1, 0, 1, 0, "~ 10");
		});
		STEPS.add(new Step("swimming", 20, () -> log("swim: " + PlanetController.debugState()), () -> mc().options.keyUp.setDown(true), null));
		STEPS.add(new Step("swimming_third_person", 14, () -> mc().options.setCameraType(CameraType.THIRD_PERSON_BACK), () -> mc().options.keyUp.setDown(true), null));
		step(null, 4, () -> {
			mc().options.keyUp.setDown(false);
			log("swum: " + PlanetController.debugState());
			standOn((byte) 0, 0, 1, 0, "~ 4");
		});

		// Weather and night, seen from on the planet.
		step("rain_on_planet", 40, () -> {
			mc().options.setCameraType(CameraType.FIRST_PERSON);
			cmd("fwip dart hit personal_planet_dart @e[tag=planet,limit=1]");
			cmd("fwip planet weather " + PLANET + " rain");
		});
		step("rain_on_planet_third_person", 8, () -> mc().options.setCameraType(CameraType.THIRD_PERSON_BACK));
		step("clouds_from_ground", 6, () -> {
			mc().options.setCameraType(CameraType.FIRST_PERSON);
			cmd("rotate @s ~ -55");
		});
		step("storm_on_planet", 30, () -> {
			cmd("rotate @s ~ -20");
			cmd("fwip planet weather " + PLANET + " thunder");
		});
		step("storm_on_planet_2", 10, () -> {});
		step("night_on_planet", 30, () -> {
			cmd("fwip planet weather " + PLANET + " clear");
			cmd("time set midnight");
			cmd("rotate @s ~ -10");
		});
		// Ends the planet and logs the ground under the player while it collapses.
		STEPS.add(new Step("homecoming_start", 8, () -> {
			cmd("time set noon");
			cmd("rotate @s ~ 10");
			cmd("fwip planet end @e[tag=planet,limit=1]");
		}, PlanetSelfTest::groundProbe, null));
		STEPS.add(new Step("grown_back", 24, () -> {}, PlanetSelfTest::groundProbe, null));
		// Back to the overview of the stage.
		step(null, 3, () -> {
			cmd("gamemode spectator");
			eye(0.5, gy + 13, -25, 0, 26);
		});
		step("homecoming",    25, () -> {});
		step("homecoming_2", 30, () -> {});
		step("home",            90, () -> {});
		step(null, 5, () -> {
			log("PASS: every step ran");
			mc().stop();
		});
	}

	// -------- execution --------

	private static int probe; // ticks left of position probing, logged every fifth tick

	private static void tick() {
		if (index < 0) {
			// Nothing starts until the title screen is up, so the world is never created while the
			// client is still loading.
			if (!(mc().gui.screen() instanceof TitleScreen)) return;
			index = 0;
			return;
		}
		if (index >= STEPS.size()) return;
		// Keeps toasts out of the screenshots.
		mc().gui.toastManager().clear();
		// Decrements first, so a count of 320 logs at 315, 310 … 0, giving 64 probe lines. It runs
		// before the step lookup, so probing also goes on while a gate is still holding a step
		// back.
		if (probe > 0 && --probe % 5 == 0) probe();
		Step s = STEPS.get(index);
		// A step of n ticks spans n + 1 client ticks: the action runs alone on the starting tick,
		// and each then runs on the n later ticks before the step ends.
		if (!started) {
			if (s.gate() != null && !s.gate().getAsBoolean()) return;
			started = true;
			// At least one tick, so a step with zero or negative ticks still ends on the following
			// tick instead of never.
			wait = Math.max(1, s.ticks());
			try {
				s.action().run();
				log("step " + (s.shot() == null ? "#" + index : s.shot()));
			} catch (RuntimeException ex) { // a failed step is logged and the run goes on
				Fwip.LOGGER.error("[fwip planet selftest] step {} failed", index, ex);
			}
			return;
		}
		if (s.each() != null) try { s.each().run(); } catch (RuntimeException ex) { Fwip.LOGGER.error("[fwip planet selftest] step {} failed", index, ex); }
		// The screenshot is taken on the last counted tick, after each has run, and only then does
		// the run move on to the next step.
		if (--wait > 0) return;
		if (s.shot() != null) shot(s.shot());
		index++;
		started = false;
	}

	/**
	 * Logs which planet cell the player's reach hits and starts mining through {@link PlanetMining}.
	 */
	private static void dig() {
		PersonalPlanet p = planet();
		LocalPlayer lp = mc().player;
		if (p == null || lp == null) return;
		PlanetGrid.Hit hit = PlanetMining.target(p, lp);
		log(hit == null ? "dig: nothing in reach"
				: "dig: " + hit.block().state + " at cell " + p.grid().keyOf(hit.cell()));
		// Mining is started even when the log says nothing is in reach.
		PlanetMining.start(p);
	}

	/** Sends the build action for the aimed cell and face to the server. */
	private static void place() {
		PersonalPlanet p = planet();
		LocalPlayer lp = mc().player;
		if (p == null || lp == null) return;
		PlanetGrid.Hit hit = PlanetMining.target(p, lp);
		if (hit == null) { log("build: nothing in reach"); return; }
		log("build: on " + hit.block().state + " face " + hit.face());
		// The face goes as its 3D data value, 0 to 5.
		FwipNetwork.INSTANCE.sendToServer(new PlanetActionPayload(p.getId(), PlanetActionPayload.USE,
				p.grid().keyOf(hit.cell()), hit.face().get3DDataValue(), 0));
	}

	private static void step(@Nullable String shot, int ticks, Runnable action) {
		STEPS.add(new Step(shot, ticks, action, null, null));
	}

	/**
	 * Logs on one line the player's distance to the planet centre, the planet's radius and cell size, the player's scale, shrink and hitbox height, and the
	 * controller state.
	 */
	private static void probe() {
		LocalPlayer lp = mc().player;
		PersonalPlanet p = planet();
		if (lp == null || p == null) {
			log("probe: no planet");
			return;
		}
		Vec3 c = p.center();
		// The integrated server's view of the same player, when there is one.
		String server = "";
		IntegratedServer srv = mc().getSingleplayerServer();
		// Without an integrated server, the server part of the line stays empty.
		ServerPlayer sp = srv == null ? null : srv.getPlayerList().getPlayer(lp.getUUID());
		if (sp != null) server = String.format(Locale.ROOT,
				" server: |feet-c|=%.4f phase=%d", sp.position().distanceTo(c), PlanetGravity.phaseOf(sp));
		log(String.format(Locale.ROOT, "probe |feet-c|=%.4f R=%.4f cell=%.4f scale=%.5f shrink=%.5f h=%.4f %s%s", lp.position().distanceTo(c), p.radius(),
				p.cellSize(), lp.getScale(), PlanetGravity.shrinkOf(lp), lp.getBbHeight(), PlanetController.debugState(), server));
	}

	/** Logs the player's height, the planet's column top under the player and the blocks at the eye and under the feet. */
	private static void groundProbe() {
		LocalPlayer lp = mc().player;
		if (lp == null || mc().level == null) return;
		PersonalPlanet p = planet();
		// Integer.MIN_VALUE marks "no planet" and is printed as "-", so top + 1 is never formed
		// from it.
		int top = p == null ? Integer.MIN_VALUE : p.columnTop(Mth.floor(lp.getX()), Mth.floor(lp.getZ()));
		BlockPos eye = BlockPos.containing(lp.getEyePosition());
		log(String.format(Locale.ROOT, "home probe feet y=%.3f ground top=%s scale=%.4f eye in %s, feet on %s; %s",
				lp.getY(), top == Integer.MIN_VALUE ? "-" : Integer.toString(top + 1), lp.getScale(),
				mc().level.getBlockState(eye).getBlock().getDescriptionId(),
				mc().level.getBlockState(lp.blockPosition().below()).getBlock().getDescriptionId(),
				PlanetController.debugState()));
	}

	private static @Nullable PersonalPlanet planet() {
		if (!(mc().level instanceof ClientLevel level)) return null;
		// With several planets, the first one in render order that is not removed is used.
		for (var e : level.entitiesForRendering()) {
			if (e instanceof PersonalPlanet p && !p.isRemoved()) return p;
		}
		return null;
	}

	private static void cmd(String command) {
		// Commands are dropped without a word while there is no player, as before the world opens.
		if (mc().player != null) mc().player.connection.sendCommand(command);
	}

	private static String fill(int x0, int dy0, int z0, int x1, int dy1, int z1, String block) {
		return "fill " + x0 + " " + (gy + dy0) + " " + z0 + " " + x1 + " " + (gy + dy1) + " " + z1 + " " + block;
	}

	private static String set(int x, int dy, int z, String block) {
		return "setblock " + x + " " + (gy + dy) + " " + z + " " + block;
	}

	/** Teleports so that the eye, 1.62 above the feet, sits at the given point, with the given rotation. */
	private static void eye(double x, double y, double z, float yaw, float pitch) {
		// Feet y is eye y minus 1.62, so eye(0.5, gy+13, -25, …) puts the feet at gy+11.38.
		// Locale.ROOT keeps a '.' decimal point, which the command parser needs.
		cmd(String.format(Locale.ROOT, "tp @s %.3f %.3f %.3f %.1f %.1f", x, y - 1.62, z, yaw, pitch));
	}

	/** Puts the eye at the given offset from the planet's centre, with the given rotation. */
	private static void nearPlanet(double dx, double dy, double dz, float yaw, float pitch) {
		PersonalPlanet p = planet();
		if (p == null) { log("no planet to look at"); return; }
		Vec3 c = p.center();
		eye(c.x + dx, c.y + dy, c.z + dz, yaw, pitch);
	}

	/**
	 * Teleports onto the open cell of the given kind whose outward direction best matches (tx, ty, tz), with the given rotation.
	 */
	private static void standOn(byte kind, double tx, double ty, double tz, String rotation) {
		PersonalPlanet p = planet();
		if (p == null) return;
		PlanetGrid grid = p.grid();
		// Below any dot product of a unit vector with the targets used here (|t| ≤ about 1.03), so
		// the first open cell always wins over it.
		double bestScore = -9;
		@Nullable Vec3 feet = null;
		for (int x = grid.minX(); x <= grid.maxX(); x++) {
			for (int y = grid.minY(); y <= grid.maxY(); y++) {
				for (int z = grid.minZ(); z <= grid.maxZ(); z++) {
					PlanetBlock b = grid.at(x, y, z);
					if (b == null || b.kind != kind) continue;
					Direction o = PlanetLayout.outward(x, y, z);
					PlanetBlock over = grid.at(x + o.getStepX(), y + o.getStepY(), z + o.getStepZ());
					// A cell covered by ground or water along its outward direction has no open
					// face to stand on.
					if (over != null && (over.kind == 0 || over.kind == 1)) continue;
					double cell = grid.cell;
					// World position of the outward face centre: the cell centre plus half a cell
					// outward, in grid units times cell size. For example, cell (0,3,0) facing +y
					// gives local (0, 3.5·cell, 0).
					Vec3 top = p.toWorld((x + o.getStepX() * 0.5) * cell, (y + o.getStepY() * 0.5) * cell, (z + o.getStepZ() * 0.5) * cell);
					Vec3 out = top.subtract(p.center()).normalize();
					double score = out.x * tx + out.y * ty + out.z * tz;
					// Strict comparison, so on a tie the first cell in x, y, z order is kept.
					if (score <= bestScore) continue;
					bestScore = score;
					// Five per cent of a cell above the top face.
					feet = top.add(p.dirToWorld(o.getStepX(), o.getStepY(), o.getStepZ()).scale(cell * 0.05));
				}
			}
		}
		if (feet == null) { log("stand on: no open " + (kind == 1 ? "water" : "ground")); return; }
		Vec3 rel = feet.subtract(p.center());
		log(String.format(Locale.ROOT, "stand on %s (%.2f along the wanted way) at (%.4f,%.4f,%.4f) from the centre",
				kind == 1 ? "water" : "ground", bestScore, rel.x, rel.y, rel.z));
		cmd(String.format(Locale.ROOT, "tp @s %.5f %.5f %.5f %s", feet.x, feet.y, feet.z, rotation));
	}

	private static void shot(String name) {
		try {
			// Clears chat and toasts so they stay out of the screenshot.
			mc().gui.hud.getChat().clearMessages(false);
			mc().gui.toastManager().clear();
			Screenshot.grab(mc().gameDirectory, "fwip_planet_" + name + ".png", mc().gameRenderer.mainRenderTarget(), 1, c -> {});
		} catch (RuntimeException ex) {
			Fwip.LOGGER.warn("[fwip planet selftest] screenshot {} failed: {}", name, ex.toString());
		}
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	private static void log(String s) {
		Fwip.LOGGER.info("[fwip planet selftest] {}", s);
	}
}
