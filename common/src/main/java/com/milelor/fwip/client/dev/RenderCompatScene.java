package com.milelor.fwip.client.dev;

import com.mojang.blaze3d.platform.NativeImage;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.model.DartAtlas;
import com.milelor.fwip.client.model.ModelDrawCheck;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * The rendered pass of the self-test.
 *
 * Arms itself only when FWIP_DEV_SELFTEST_RENDER=1 is in the
 * environment. Starting from the title screen it creates a fresh
 * creative world, stages each scene with commands and teleports, and
 * takes one screenshot per view. During a shot the game is paused
 * behind an empty screen.
 *
 * Screenshots land in the game directory, named
 * fwip_render_<label>_<step>.png, where <label> comes from the
 * FWIP_DEV_SCENE_LABEL environment variable (default "run").
 *
 * After the last step the scene logs a model-draw check and closes the
 * game.
 */
public final class RenderCompatScene {

	private RenderCompatScene() {}

	/**
	 * Delay is the ticks to wait after the action. A gate holds the step until it returns true.
	 * Shot takes a picture once the delay has elapsed.
	 */
	private record Step(String name, int delay, Runnable action,
			@Nullable BooleanSupplier gate, boolean shot) {}

	private static final List<Step> STEPS = new ArrayList<>();

	private static int index = -1;
	private static int wait;
	private static int preTitle;
	private static boolean shotDue;
	private static int gy;

	// The screenshot label, from FWIP_DEV_SCENE_LABEL (default "run").
	private static String label = "run";

	// Where the last teleport should put the player; a view's shot
	// waits until the player is there.
	private static net.minecraft.world.phys.@Nullable Vec3 target;
	private static int arriveWait;

	// The resource reload started by the animated test pack.
	private static java.util.concurrent.@Nullable CompletableFuture<Void> animReload;

	/** Registers the scene when the self-test asks for it; otherwise does nothing. */
	public static void init() {
		if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_RENDER"))) {
			return;
		}
		String l = System.getenv("FWIP_DEV_SCENE_LABEL");
		if (l != null && !l.isBlank()) {
			// Every character outside letters, digits and _.+- becomes '_', so the label stays
			// inside one file name.
			label = l.strip().replaceAll("[^A-Za-z0-9_.+-]", "_");
		}
		log("armed, label " + label);
		FwipClient.onClientTick(mc -> tick());
		build();
	}

	private static void build() {
		// Let the title screen settle before creating a world.
		step("title", 40, () -> {
		});

		step("create_world", 5, () -> {
			// Opening a title screen first makes it the screen passed to createFreshLevel.
			mc().gui.setScreen(new TitleScreen());
			LevelSettings settings = new LevelSettings("Fwip render scene", GameType.CREATIVE,
					LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT);
			// The millisecond suffix gives each run a new world folder.
			mc().createWorldOpenFlows().createFreshLevel("fwip_render_" + System.currentTimeMillis(),
					settings, new WorldOptions(1234L, false, false), WorldPresets::createTestWorldDimensions,
					mc().gui.screen());
		});

		// A null screen means world loading has finished.
		gate("in_world", () -> mc().level != null && mc().player != null && mc().gui.screen() == null,
				80, () -> {
					// Every summon, tp, fill and setblock is offset from this ground height.
					gy = mc().player.getBlockY();
					// A quiet scene: no command feedback or advancement
					// messages, time and weather held, no mob spawning,
					// and every other entity removed.
					cmd("gamerule send_command_feedback false");
					// Each cmd only sends the command, so these rules apply on the server some
					// ticks later. The steps in between have delays, and nothing here waits for
					// them.
					cmd("gamerule show_advancement_messages false");
					cmd("gamerule advance_time false");
					cmd("gamerule advance_weather false");
					cmd("gamerule spawn_mobs false");
					cmd("gamerule spawn_monsters false");
					cmd("difficulty normal");
					cmd("time set noon");
					cmd("weather clear");
					cmd("kill @e[type=!player]");
					// Spectator mode keeps the player out of the way of the mobs and blocks being
					// placed.
					cmd("gamemode spectator");
					if (!mc().gui.hud.isHidden()) {
						mc().gui.hud.toggle();
					}
					log("ground y " + gy);
					log("dart atlas: " + DartAtlas.report());
					log("models: " + ModelDrawCheck.run().summary());
				});

		// ----- stuck and flying darts --------------------------------
		// Three villagers with a dart on every body part, and a husk
		// with the maximum stuck set.

		step("darts_setup", 10, () -> {
			String[] tags = {"rd_v0", "rd_v1", "rd_v2"};
			for (int v = 0; v < tags.length; v++) {
				summon("villager", -2.0 + v * 2.0, 0, 5, 180, tags[v], ",Invulnerable:1b");
			}
			summon("husk", 4.2, 0, 5, 200, "rd_h", ",Invulnerable:1b");
			// A stone wall for the fired darts.
			cmd(String.format(java.util.Locale.ROOT, "fill 6 %d 3 7 %d 6 stone", gy, gy + 2));
		});

		step("darts_add", 20, () -> {
			String[][] stuck = {
					{"plain_dart", "poison_dart", "sleepy_dart", "frost_dart", "feather_dart", "chicken_dart"},
					{"glass_dart", "bubble_dart", "amber_dart", "phase_dart", "hiccup_dart", "ink_dart"},
					{"glow_dart", "firefly_dart", "magnet_dart", "anchor_dart", "confetti_dart", "cobweb_dart"},
			};
			String[] parts = {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"};
			for (int v = 0; v < stuck.length; v++) {
				for (int i = 0; i < parts.length; i++) {
					// The last argument is true for the odd parts: body, right_arm and right_leg.
					cmd("fwip dart stuck add @e[tag=rd_v" + v + ",limit=1] "
							+ stuck[v][i] + " " + parts[i] + " " + (i % 2 == 1));
				}
			}
			// The husk gets the maximum stuck set, from a fixed seed.
			cmd("fwip debug seed 20261001");
			cmd("fwip dart stuck max @e[tag=rd_h,limit=1]");
			// Darts held in the air (no gravity, a tiny motion), each
			// type once plain and once barbed.
			String[] flying = {"plain_dart", "glass_dart", "amber_dart",
					"phase_dart", "poison_dart", "sleepy_dart"};
			// Six types at x -2.5 to 2.5, two rows at gy+1.2 and gy+1.7; the upper row is barbed.
			for (int i = 0; i < flying.length; i++) {
				for (int b = 0; b < 2; b++) {
					cmd(String.format(java.util.Locale.ROOT,
							"summon fwip:dart %.1f %.2f 2.6 {NoGravity:1b,"
									+ "Motion:[0.0001d,0.0d,0.0d],Rotation:[90f,0f],"
									+ "fwip_type:\"%s\",fwip_barbed:%s}",
							-2.5 + i, gy + 1.2 + b * 0.5, flying[i],
							b == 1 ? "1b" : "0b"));
				}
			}
			// Two darts falling straight down into the ground.
			cmd(String.format(java.util.Locale.ROOT,
					"summon fwip:dart -0.5 %.1f 1.6 {Motion:[0.0d,-1.0d,0.0d],"
							+ "Rotation:[0f,-90f],fwip_type:\"plain_dart\","
							+ "fwip_barbed:1b}", gy + 1.5));
			cmd(String.format(java.util.Locale.ROOT,
					"summon fwip:dart 0.5 %.1f 1.6 {Motion:[0.0d,-1.0d,0.0d],"
							+ "Rotation:[0f,-90f],fwip_type:\"glass_dart\"}", gy + 1.5));
			// Three darts fired at the stone wall.
			String[] flying2 = {"glow_dart", "sleepy_dart", "frost_dart"};
			double[] fy = {1.4, 0.8, 1.9};
			double[] fz = {4.2, 5.0, 5.6};
			// Each dart starts and ends at the same height and z, so it flies straight along x
			// into the wall at x 6 to 7.
			for (int i = 0; i < flying2.length; i++) {
				cmd(String.format(java.util.Locale.ROOT,
						"fwip dart fire %s from 3.0 %.1f %.1f at 6.0 %.1f %.1f",
						flying2[i], gy + fy[i], fz[i], gy + fy[i], fz[i]));
			}
		});

		view("darts", 30, () -> tp(0, 0, -0.6, 0, 12));
		view("darts_close", 10, () -> tp(0, 0.25, 0.4, 0, 24));
		view("darts_wall", 10, () -> tp(3.6, 0.4, 2.2, -70, 18));

		// ----- the scale: stuck darts on rescaled mobs ---------------

		step("scale_setup", 10, () -> {
			// The preceding view left the freeze screen up; the game runs again while this scene
			// is built.
			unfreeze();
			summon("villager", 10, 0, 5, 180, "rd_grow", ",Invulnerable:1b");
			summon("villager", 12.5, 0, 5, 180, "rd_small", ",Invulnerable:1b");
			cmd("attribute @e[tag=rd_small,limit=1] minecraft:scale base set 0.4");
		});

		step("scale_darts", 10, () -> {
			// Four darts each on both mobs at their current scale.
			for (String p : new String[] {"head", "body", "left_arm", "right_arm"}) {
				cmd("fwip dart stuck add @e[tag=rd_grow,limit=1] plain_dart " + p + " false");
				cmd("fwip dart stuck add @e[tag=rd_small,limit=1] glass_dart " + p + " false");
			}
		});

		view("scale_before", 10, () -> tp(11.2, 0, -0.6, 0, 12));

		step("scale_change", 10, () -> {
			// Grow the first villager to 2.5 and bring the small one
			// back to 1.
			cmd("attribute @e[tag=rd_grow,limit=1] minecraft:scale base set 2.5");
			cmd("attribute @e[tag=rd_small,limit=1] minecraft:scale base set 1");
		});

		view("scale_after", 10, () -> tp(11.2, 0.8, -4.0, 0, 14));

		// ----- the effects ------------------------------------------
		// Mobs in two rows, each given one dart effect or hit, and a
		// row of reference mobs beside them.

		step("effects_setup", 10, () -> {
			summon("pig", 16, 0, 5, 180, "re_balloon", "");
			summon("cow", 18.5, 0, 5, 180, "re_shell", "");
			summon("husk", 21, 0, 5, 180, "re_frost", ",Invulnerable:1b");
			summon("villager", 23, 0, 5, 180, "re_glow", ",Invulnerable:1b");
			summon("sheep", 25, 0, 5, 180, "re_track", "");
			summon("cow", 16, 0, 10, 180, "re_anchor", "");
			summon("pig", 18.5, 0, 10, 180, "re_amber", "");
			summon("sheep", 21, 0, 10, 180, "re_bubble", "");
			summon("husk", 23.5, 0, 10, 180, "re_orbit", ",Invulnerable:1b");
			summon("pig", 26, 0, 10, 180, "re_drum", "");
			summon("villager", 28.5, 0, 5, 180, "re_ref_glow", ",Invulnerable:1b");
			summon("slime", 30.5, 0, 5, 180, "re_ref_slime", ",Size:1");
			summon("spider", 32.5, 0, 5, 180, "re_ref_spider", "");
			summon("cow", 34.5, 0, 5, 180, "re_ref_shell", "");
		});

		step("effects_apply", 40, () -> {
			cmd("fwip dart effect frost_dart @e[tag=re_shell,limit=1] 2000 5");
			cmd("fwip dart effect frost_dart @e[tag=re_frost,limit=1] 2000 4");
			cmd("fwip dart effect glow_dart @e[tag=re_glow,limit=1] 2000 1");
			cmd("fwip dart effect tracking_dart @e[tag=re_track,limit=1] 2000 1");
			cmd("fwip dart hit anchor_dart @e[tag=re_anchor,limit=1]");
			cmd("fwip dart hit amber_dart @e[tag=re_amber,limit=1]");
			cmd("fwip dart hit bubble_dart @e[tag=re_bubble,limit=1]");
			cmd("fwip dart hit orbit_dart @e[tag=re_orbit,limit=1]");
			cmd("fwip dart hit drum_dart @e[tag=re_drum,limit=1]");
			// The reference mobs.
			cmd("fwip dart effect glow_dart @e[tag=re_ref_glow,limit=1] 2000 1");
			cmd("fwip dart effect frost_dart @e[tag=re_ref_shell,limit=1] 2000 5");
		});

		// The balloon dart hits on its own step, shortly before the
		// effects views.
		step("balloon_hit", 16, () -> cmd("fwip dart hit balloon_dart @e[tag=re_balloon,limit=1]"));

		view("effects", 4, () -> tp(20.5, 0.6, -1.5, 0, 6));
		view("effects_close", 8, () -> tp(19, 0.5, 2.2, 0, 8));
		view("effects_back", 8, () -> tp(21, 1.6, 4.8, 0, 22));

		// The reference mobs further along the row.
		view("references", 6, () -> tp(31.5, 0.3, 0.6, 0, 8));

		// The same framings at midnight, then back to noon.
		view("night_darts", 10, () -> {
			// Time stays at midnight for the next two views because advance_time is off.
			cmd("time set midnight");
			tp(0, 0.25, 0.4, 0, 24);
		});
		view("night_effects", 6, () -> tp(20.5, 0.6, -1.5, 0, 6));
		view("night_references", 6, () -> tp(31.5, 0.3, 0.6, 0, 8));
		step("day", 5, () -> cmd("time set noon"));

		// ----- the absurd darts --------------------------------------

		step("absurd_setup", 10, () -> {
			// A small grass-on-stone patch with ores, flowers, a
			// lantern and a path.
			cmd(String.format(java.util.Locale.ROOT, "fill 39 %d 3 47 %d 11 stone", gy - 4, gy - 2));
			cmd(String.format(java.util.Locale.ROOT, "fill 39 %d 3 47 %d 11 grass_block", gy - 1, gy - 1));
			cmd(String.format(java.util.Locale.ROOT, "setblock 44 %d 7 coal_ore", gy - 3));
			cmd(String.format(java.util.Locale.ROOT, "setblock 42 %d 8 iron_ore", gy - 3));
			cmd(String.format(java.util.Locale.ROOT, "setblock 44 %d 8 poppy", gy));
			cmd(String.format(java.util.Locale.ROOT, "setblock 42 %d 6 oxeye_daisy", gy));
			cmd(String.format(java.util.Locale.ROOT, "setblock 45 %d 6 lantern", gy));
			cmd(String.format(java.util.Locale.ROOT, "fill 42 %d 9 44 %d 9 dirt_path", gy - 1, gy - 1));
			summon("husk", 43.5, 0, 7.5, 180, "ra_planet", ",Invulnerable:1b");
			summon("villager", 50, 0, 6, 180, "ra_bank", ",Invulnerable:1b");
			summon("cow", 53, 0, 6, 180, "ra_cloud", "");
			summon("pig", 55.5, 0, 6, 180, "ra_crow", "");
		});

		step("absurd_apply", 60, () -> {
			cmd("gamemode creative");
			cmd("fwip dart hit personal_planet_dart @e[tag=ra_planet,limit=1]");
			cmd("fwip dart hit knockback_bank_dart @e[tag=ra_bank,limit=1]");
			cmd("fwip dart hit weather_organ_dart @e[tag=ra_cloud,limit=1]");
			cmd("fwip dart hit scarecrow_dart @e[tag=ra_crow,limit=1]");
			// Two darts driven into blocks, facing up.
			cmd(String.format(java.util.Locale.ROOT, "fwip dart block scarecrow_dart 51 %d 2 up", gy - 1));
			cmd(String.format(java.util.Locale.ROOT, "fwip dart block skitter_dart 54 %d 2 up", gy - 1));
			cmd("gamemode spectator");
		});

		view("absurd_row", 6, () -> tp(52.5, 0.6, -0.5, 0, 12));

		// A long settle before the planet view.
		view("absurd_planet", 200, () -> tp(43.5, 1.2, -1.5, 0, 6));
		view("absurd_planet_close", 6, () -> tp(43.5, 2.5, 3, 0, 25));

		// ----- the player: the kit as the player sees it -------------

		step("player_setup", 20, () -> {
			cmd("gamemode creative");
			// Away from the other scenes.
			tp(-20, 0, 0, 0, 10);
			summon("villager", -21.2, 0, 6, 160, "rp_target", ",Invulnerable:1b");
			cmd("clear @s");
			// The blowgun in the first hotbar slot, then every dart
			// type and the other items.
			cmd("item replace entity @s hotbar.0 with fwip:blowgun");
			String[] darts = {"plain_dart", "glass_dart", "sleepy_dart", "glow_dart",
					"frost_dart", "balloon_dart", "personal_planet_dart", "amber_dart",
					"bubble_dart", "phase_dart", "poison_dart", "firefly_dart",
					"ember_dart", "anchor_dart", "confetti_dart", "world_seam_dart",
					"stage_fright_dart", "fight_cloud_dart", "constellation_dart",
					"dungeon_belly_dart", "chicken_dart", "magnet_dart", "cobweb_dart",
					"hiccup_dart", "ink_dart", "spore_dart"};
			for (int i = 0; i < darts.length; i++) {
				// The first eight types get 16 each, the rest 1. The last argument is true for
				// every third index (2, 5, 8 and so on).
				cmd("fwip dart give @s " + darts[i] + " " + (i < 8 ? 16 : 1)
						+ " " + (i % 3 == 2));
			}
			cmd("give @s fwip:dart_pouch");
			cmd("give @s fwip:reed_blowgun");
			cmd("give @s fwip:elder_blowgun");
			cmd("give @s fwip:barbing_kit");
			cmd("give @s fwip:dart_whistle");
			// A dart stuck on each of the player's body parts.
			String[] onPlayer = {"plain_dart", "glass_dart", "glow_dart",
					"sleepy_dart", "frost_dart", "amber_dart"};
			String[] parts = {"head", "body", "left_arm", "right_arm", "left_leg", "right_leg"};
			for (int i = 0; i < onPlayer.length; i++) {
				cmd("fwip dart stuck add @s " + onPlayer[i] + " " + parts[i] + " " + (i % 2 == 1));
			}
		});

		// The HUD back on, first person, the blowgun selected.
		step("hud_on", 2, () -> {
			if (mc().gui.hud.isHidden()) {
				mc().gui.hud.toggle();
			}
			mc().options.setCameraType(CameraType.FIRST_PERSON);
			if (mc().player != null) {
				mc().player.getInventory().setSelectedSlot(0);
			}
		});
		view("first_person", 12, () -> {
		});

		// The same view with hotbar slot 3 selected.
		view("first_person_dart", 12, () -> {
			if (mc().player != null) {
				mc().player.getInventory().setSelectedSlot(3);
			}
		});

		// Hold use with the blowgun, then freeze while it is drawn.
		step("aim", 25, () -> {
			unfreeze();
			if (mc().player != null) {
				mc().player.getInventory().setSelectedSlot(0);
			}
			// The use key is held down so item use continues while the step's 25 ticks pass.
			mc().options.keyUse.setDown(true);
			if (mc().player != null && mc().gameMode != null) {
				mc().gameMode.useItem(mc().player, InteractionHand.MAIN_HAND);
			}
		});
		// This freezes mid-draw; the screenshot follows on the tick after the 3-tick delay.
		step("first_person_aiming", 3, RenderCompatScene::freeze, null, true);
		step("aim_release", 5, () -> {
			// Unfreezing comes first, so the release happens while the game runs.
			unfreeze();
			mc().options.keyUse.setDown(false);
			if (mc().player != null && mc().player.isUsingItem() && mc().gameMode != null) {
				mc().gameMode.releaseUsingItem(mc().player);
			}
		});

		// Third person, both sides, and the survival inventory.
		view("third_back", 10, () -> mc().options.setCameraType(CameraType.THIRD_PERSON_BACK));
		view("third_front", 10, () -> mc().options.setCameraType(CameraType.THIRD_PERSON_FRONT));

		step("inventory_setup", 10, () -> {
			unfreeze();
			mc().options.setCameraType(CameraType.FIRST_PERSON);
			// Survival mode makes the inventory screen the survival one rather than the creative
			// one.
			cmd("gamemode survival");
		});
		step("inventory", 10, () -> {
			quiet();
			if (mc().player != null) {
				mc().gui.setScreen(new InventoryScreen(mc().player));
			}
		}, null, true);
		step("inventory_close", 5, () -> {
			mc().gui.setScreen(null);
			cmd("gamemode creative");
		});

		// ----- the texturing pass ----------------------------------
		// A temporary pack with an animated plain dart texture; once
		// its reload is done, four pictures while the texture cycles.
		step("anim_pack", 5, RenderCompatScene::animatedPackOn);
		gate("anim_ready", () -> animReload != null && animReload.isDone()
				&& mc().gui.overlay() == null, 40, () -> {
			cmd("gamemode spectator");
			if (!mc().gui.hud.isHidden()) {
				mc().gui.hud.toggle();
			}
			tp(-1.7, 0.1, 1.5, 0, 22);
		});
		// Four shots 5 ticks apart, 20 ticks in all.
		for (int i = 1; i <= 4; i++) {
			step("anim_" + i, 5, RenderCompatScene::quiet, null, true);
		}

		step("done", 10, () -> {
			log("models after the scene: " + ModelDrawCheck.run().summary());
			log("PASS: every step ran");
			// This closes the game, ending the run.
			mc().stop();
		});
	}

	private static void step(String name, int delay, Runnable action) {
		step(name, delay, action, null, false);
	}

	private static void step(String name, int delay, Runnable action, @Nullable BooleanSupplier gate,
			boolean shot) {
		STEPS.add(new Step(name, delay, action, gate, shot));
	}

	private static void gate(String name, BooleanSupplier gate, int delay, Runnable action) {
		step(name, delay, action, gate, false);
	}

	// A view: unfreeze and set up the camera, then, once the player
	// has arrived, clear chat and toasts, freeze and take the picture.
	private static void view(String name, int settle, Runnable setup) {
		step(name + "_setup", settle, () -> {
			unfreeze();
			// Clearing the target means a view whose setup does not teleport passes arrived() at
			// once.
			target = null;
			arriveWait = 0;
			setup.run();
		});
		// The shot step waits 8 ticks after freezing, and only starts once arrived() holds.
		step(name, 8, () -> {
			quiet();
			freeze();
		}, RenderCompatScene::arrived, true);
	}

	// True once the player is at the teleport target, or after 100
	// checks.
	private static boolean arrived() {
		if (target == null || mc().player == null) {
			return true;
		}
		// The cap bounds the wait at 101 checks, so the shot is taken even if the player never
		// reaches the target. 0.05 is tighter than the two-decimal rounding of the target.
		return ++arriveWait > 100 || mc().player.position().distanceTo(target) < 0.05;
	}

	private static void tick() {
		// An index of -1 means not started. preTitle counts only ticks with no world and a
		// non-title screen up, and is never reset.
		if (index < 0) {
			// Start only from the title screen; if another screen stays
			// up without a world for 200 ticks, open the title screen.
			if (!(mc().gui.screen() instanceof TitleScreen)) {
				if (mc().level == null && mc().gui.screen() != null && ++preTitle > 200) {
					mc().gui.setScreen(new TitleScreen());
				}
				return;
			}
			index = 0;
			wait = 0;
			return;
		}
		if (index >= STEPS.size()) {
			return;
		}
		// Toasts would show up in the pictures.
		mc().gui.toastManager().clear();
		if (wait > 0) {
			wait--;
			return;
		}
		// A shot step's picture is taken here, after its delay, before the next step runs. The
		// screenshot is named after the step just finished (index - 1). The flag is cleared before
		// the gate check, so a closed gate never takes a second shot.
		if (shotDue) {
			shotDue = false;
			shot(STEPS.get(index - 1).name());
		}
		Step s = STEPS.get(index);
		// A closed gate holds the scene on this step, re-checked every tick. There is no timeout
		// here.
		if (s.gate() != null && !s.gate().getAsBoolean()) {
			return;
		}
		try {
			s.action().run();
			log("step " + s.name());
		} catch (RuntimeException ex) {
			Fwip.LOGGER.error("[fwip render scene] step {} failed", s.name(), ex);
		}
		// A step that threw still advances, and a shot it asked for is still taken.
		index++;
		// At least one tick passes between an action and its screenshot, so the freeze screen is
		// on screen by then. A step with delay 0 still waits 1.
		wait = Math.max(1, s.delay());
		shotDue = s.shot();
	}

	/**
	 * Writes a temporary resource pack whose plain dart texture is a
	 * two-frame animation (the plain dart, then the poison dart, ten
	 * ticks per frame), selects it and starts a resource reload.
	 */
	private static void animatedPackOn() {
		Minecraft mc = mc();
		String name = "fwip_render_animated_dart";
		try {
			Path root = mc.gameDirectory.toPath().resolve("resourcepacks").resolve(name);
			Path texture = root.resolve("assets/fwip/textures/entity/dart/plain_dart.png");
			Files.createDirectories(texture.getParent());
			Files.writeString(root.resolve("pack.mcmeta"),
					"{\"pack\":{\"description\":\"Fwip render scene: an animated Plain Dart texture\","
							+ "\"min_format\":97,\"max_format\":121}}");
			// All five images are closed by the try block, the strip after it has been written.
			try (InputStream firstStream = mc.getResourceManager().open(Fwip.id("textures/entity/dart/plain_dart.png"));
					InputStream secondStream = mc.getResourceManager()
							.open(Fwip.id("textures/entity/dart/poison_dart.png"));
					NativeImage first = NativeImage.read(firstStream);
					NativeImage second = NativeImage.read(secondStream);
					NativeImage strip = new NativeImage(first.getWidth(), first.getHeight() * 2, true)) {
				// The strip stacks two frames vertically, the plain dart on top and the poison
				// dart below it. The second texture is sampled by integer scaling to the first's
				// size: a 32x32 source into 16x16 reads pixel (2x, 2y).
				for (int y = 0; y < first.getHeight(); y++) {
					for (int x = 0; x < first.getWidth(); x++) {
						strip.setPixel(x, y, first.getPixel(x, y));
						strip.setPixel(x, y + first.getHeight(),
								second.getPixel(x * second.getWidth() / first.getWidth(),
										y * second.getHeight() / first.getHeight()));
					}
				}
				strip.writeToFile(texture);
			}
			// The frame time of 10 ticks gives a 20-tick cycle, so each anim_ shot, 5 ticks apart,
			// can land on a different phase.
			Files.writeString(texture.resolveSibling("plain_dart.png.mcmeta"),
					"{\"animation\":{\"frametime\":10}}");
		} catch (IOException e) {
			// On failure animReload stays null, which the anim_ready gate waits on.
			log("could not write the animated test pack: " + e);
			return;
		}
		net.minecraft.server.packs.repository.PackRepository packs = mc.getResourcePackRepository();
		// Rescanning the repository makes the folder just written known before it is added by its
		// "file/" id.
		packs.reload();
		log("animated test pack selected: " + packs.addPack("file/" + name));
		// The returned future is what the anim_ready gate polls.
		animReload = mc.reloadResourcePacks();
	}

	/** An empty screen that pauses the game while a picture is taken. */
	private static final class FreezeScreen extends Screen {
		FreezeScreen() {
			super(net.minecraft.network.chat.Component.literal("Fwip render scene: paused for a picture"));
		}

		@Override
		public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		}
	}

	private static void freeze() {
		mc().gui.setScreen(new FreezeScreen());
	}

	private static void unfreeze() {
		// Only the scene's own freeze screen is closed; any other screen stays.
		if (mc().gui.screen() instanceof FreezeScreen) {
			mc().gui.setScreen(null);
		}
	}

	private static void shot(String name) {
		Minecraft mc = mc();
		try {
			// Screenshot.grab writes the file into the screenshots folder under the game
			// directory.
			Screenshot.grab(mc.gameDirectory, "fwip_render_" + label + "_" + name + ".png",
					mc.gameRenderer.mainRenderTarget(), 1, c -> {
					});
		} catch (RuntimeException ex) {
			Fwip.LOGGER.warn("[fwip render scene] screenshot {} failed: {}", name, ex.toString());
		}
	}

	private static void quiet() {
		mc().gui.hud.getChat().clearMessages(false);
		mc().gui.toastManager().clear();
	}

	/** Summons a silent mob without AI relative to ground level, tagged for later commands. */
	private static void summon(String type, double x, double dy, double z, float yaw, String tag, String extra) {
		// Extra is appended after the tags, so it must be empty or begin with a comma. Yaw 180
		// becomes "180.0f".
		cmd(String.format(java.util.Locale.ROOT,
				"summon %s %.2f %.2f %.2f {NoAI:1b,PersistenceRequired:1b,Silent:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]%s}",
				type, x, gy + dy, z, yaw, tag, extra));
	}

	private static void tp(double x, double dy, double z, float yaw, float pitch) {
		String at = String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f", x, gy + dy, z);
		cmd("tp @s " + at + String.format(java.util.Locale.ROOT, " %.1f %.1f", yaw, pitch));
		String[] p = at.split(" ");
		// The target is parsed back from the formatted text so it equals the rounded coordinates
		// the server receives. For example, x 43.5 and gy 64 with dy 1.2 give "43.50 65.20", so
		// the target is (43.50, 65.20, z). Locale.ROOT keeps '.' as the decimal separator, which
		// both the split and the command rely on.
		target = new net.minecraft.world.phys.Vec3(Double.parseDouble(p[0]),
				Double.parseDouble(p[1]), Double.parseDouble(p[2]));
	}

	private static void cmd(String command) {
		// Commands sent before a player exists are dropped.
		if (mc().player != null) {
			mc().player.connection.sendCommand(command);
		}
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	private static void log(String s) {
		Fwip.LOGGER.info("[fwip render scene] {}", s);
	}
}
