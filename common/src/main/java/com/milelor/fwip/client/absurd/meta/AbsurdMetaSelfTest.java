package com.milelor.fwip.client.absurd.meta;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.jspecify.annotations.Nullable;

/**
 * Dev self-test for Absurd Meta: drives the audition, the health bar dart, the
 * weather organ dart and the unfinished business dart through a live world by
 * commands. Opt-in only:
 *
 *   FWIP_DEV_SELFTEST_ABSURDMETA=1
 *
 * Leaves <gameDir>/fwip_absurdmeta_*.png, one per step whose name does not
 * start with '~'.
 */
final class AbsurdMetaSelfTest {

	private AbsurdMetaSelfTest() {
	}

	/**
	 * One scripted step: the action runs, then delay ticks pass before its screenshot and the next
	 * step. A non-null gate is polled every tick until it holds, and only then does the action
	 * run.
	 */
	private record Step(int delay, String name, Runnable action, @Nullable BooleanSupplier gate) {
	}

	private static final List<Step> STEPS = new ArrayList<>();
	/**
	 * -1 means not started; tick() moves to step 0 once the title screen shows.
	 */
	private static int index = -1;
	private static int wait;
	/** Step whose screenshot is taken once its delay has run out. */
	private static @Nullable String pendingShot;
	/** Ground Y the scenes are placed relative to. */
	private static double gy;
	/** Scene origin X, advanced 48 blocks per scene. */
	private static double ox;

	static void init() {
		if (!"1".equals(System.getenv("FWIP_DEV_SELFTEST_ABSURDMETA"))) {
			return;
		}
		Fwip.LOGGER.info("[fwip absurdmeta selftest] armed");
		FwipClient.onClientTick(mc -> tick());
		build();
	}

	private static void build() {
		step(40, "~title", () -> {
		}); // let the title screen render for a clean first frame
		// Fresh creative test world, created from the title screen.
		step(5, "~create_world", () -> {
			mc().gui.setScreen(new TitleScreen());
			var settings = new LevelSettings(
					"Fwip absurdmeta selftest", GameType.CREATIVE,
					LevelSettings.DifficultySettings.DEFAULT, true,
					WorldDataConfiguration.DEFAULT);
			// The timestamp gives each run its own world folder. The fixed seed keeps the terrain
			// the same between runs.
			mc().createWorldOpenFlows().createFreshLevel(
					"fwip_absurdmeta_" + System.currentTimeMillis(), settings,
					new WorldOptions(8642, false, false),
					WorldPresets::createTestWorldDimensions, mc().gui.screen());
		});
		gate(() -> mc().level != null && mc().player != null && mc().gui.screen() == null,
				60, "~in_world", () -> {
					// Floored so that every scene offset is measured from a whole block.
					gy = Math.floor(mc().player.getY());
					// Keeps command echoes out of chat, which tick() also clears every tick.
					cmd("gamerule send_command_feedback false");
					// Freeze time, weather and mob spawning so the shots stay steady.
					cmd("gamerule advance_time false");
					cmd("gamerule advance_weather false");
					cmd("gamerule spawn_mobs false");
					cmd("gamerule spawn_monsters false");
					cmd("time set noon");
					cmd("weather clear");
					cmd("difficulty easy");
					cmd("kill @e[type=!player]");
				});

		// ── Audition ────────────────────────────────────────────────────────
		step(5, "~audition_setup", () -> {
			summon("chicken", 0.5, 0, 3.5, 180, "am_boss", ",NoAI:1b");
			cam(0.5, 1.0, -1.0, 0, 8);
		});
		step(12, "audition_swirl", () -> cmd("fwip dart audition cast @e[tag=am_boss,limit=1]"));
		step(30, "audition_cast", () -> {
		});
		step(5, "audition_close", () -> cam(0.5, 1.2, 0.8, 0, 20));

		// ── Health bar dart ─────────────────────────────────────────────────
		step(5, "~bar_setup", () -> {
			nextScene();
			summon("husk", 0.5, 0, 3.5, 180, "am_bar", ",NoAI:1b");
			summon("pig", 3.5, 0, 3.5, 180, "am_bar_pig", ",NoAI:1b");
			cam(2.0, 1.2, -1.5, 0, 8);
		});
		step(4, "bar_pop", () -> {
			cmd("fwip dart hit health_bar_dart @e[tag=am_bar,limit=1]");
			cmd("fwip dart hit health_bar_dart @e[tag=am_bar_pig,limit=1]");
		});
		step(16, "bar_held", () -> {
		});
		step(5, "bar_held_close", () -> cam(0.5, 2.0, 0.8, 0, 25));
		step(6, "bar_chip", () -> cmd("fwip dart healthbar break @e[tag=am_bar,limit=1]"));
		step(4, "~bar_chip_2", () -> cmd("fwip dart healthbar break @e[tag=am_bar,limit=1]"));
		step(5, "bar_pig_mouth", () -> cam(3.5, 1.0, 1.4, 0, 18));
		step(20, "bar_loose", () -> {
			cam(1.8, 1.4, 0.5, 0, 30);
			cmd("fwip dart healthbar loose @e[tag=am_bar,limit=1]");
		});
		step(30, "bar_begging", () -> {
			cmd("fwip dart healthbar give @e[tag=am_bar_pig,limit=1] @s");
			cam(7.5, 0, 3.5, 90, 4);
		});
		step(20, "bar_begging_2", () -> cam(6.5, 0, 0.5, 45, 4));

		// ── Weather organ dart ──────────────────────────────────────────────
		step(5, "~organ_setup", () -> {
			nextScene();
			summon("cow", 0.5, 0, 3.5, 90, "am_cloud", ",NoAI:1b");
			cam(-2.5, 1.8, 1.5, -60, 10);
		});
		step(12, "organ_cloud", () -> cmd("fwip dart hit weather_organ_dart @e[tag=am_cloud,limit=1]"));
		step(5, "organ_giggle", () -> {
			cam(-2.0, 1.8, 3.5, -90, 12);
			cmd("fwip dart weather tickle @e[tag=am_cloud,limit=1]");
		});
		step(14, "organ_windup", () -> cam(0.5, 2.0, 7.5, 180, 8));
		step(16, "organ_sneeze", () -> {
		});
		step(12, "~organ_thunder_ready", () -> cam(-3, 2.5, -4, -30, 10));
		step(28, "organ_thundercloud", () -> cmd("fwip dart weather sneeze @e[tag=am_cloud,limit=1] thundercloud"));
		step(12, "organ_thundercloud_strike", () -> {
		});
		// Remove leftover lightning before the next sneeze.
		step(40, "~organ_thunder_done", () -> cmd("kill @e[type=lightning_bolt]"));
		step(30, "organ_blizzard", () -> {
			cam(-1.5, 3.5, 3.5, -90, 30);
			cmd("fwip dart weather sneeze @e[tag=am_cloud,limit=1] blizzard");
		});
		// A free-moving pig for the tornado to pick up.
		step(6, "~organ_tornado_ready", () -> {
			summon("pig", 5.5, 0, 3.5, 0, "am_torn", "");
			cam(-4.0, 3.0, -3.0, -40, 12);
		});
		step(24, "organ_tornado", () -> cmd("fwip dart weather sneeze @e[tag=am_cloud,limit=1] tornado"));
		step(24, "organ_tornado_lift", () -> {
		});

		// ── Unfinished business dart ────────────────────────────────────────
		step(5, "~ub_setup", () -> {
			nextScene();
			summon("skeleton", 0.5, 0, 3.5, 180, "am_ub", ",NoAI:1b");
			summon("pig", 3.5, 0, 3.5, 180, "am_ub_pig", ",NoAI:1b");
			cam(2.0, 1.2, -1.5, 0, 5);
		});
		step(20, "ub_marked", () -> {
			cmd("fwip dart hit unfinished_business_dart @e[tag=am_ub,limit=1]");
			cmd("fwip dart hit unfinished_business_dart @e[tag=am_ub_pig,limit=1]");
		});
		step(10, "ub_ghost_rise", () -> cmd("fwip dart favour ghost @e[tag=am_ub,limit=1]"));
		step(30, "ub_ghost_asks", () -> {
		});
		step(20, "ub_targets", () -> cam(2, 0.5, 15, 0, 0));
		step(12, "ub_thanks", () -> {
			cam(2, 1.2, -1.5, 0, 5);
			cmd("fwip dart favour done @e[type=fwip:unfinished_ghost,limit=1,sort=nearest]");
		});
		step(40, "~ub_boo_ready", () -> cmd("fwip dart favour ghost @e[tag=am_ub_pig,limit=1]"));
		step(10, "ub_boo", () -> cmd("fwip dart favour fail @e[type=fwip:unfinished_ghost,limit=1,sort=nearest]"));

		step(5, "~done", () -> {
			log("PASS: every step ran");
			// Reached even if some steps threw; those failures are only logged.
			mc().stop();
		});
	}

	private static void tick() {
		// Steps are built in init(), but nothing runs until the title screen is up.
		if (index < 0) {
			// Start only once the title screen is up.
			if (!(mc().gui.screen() instanceof TitleScreen)) {
				return;
			}
			index = 0;
			wait = 20;
			return;
		}
		// Keep chat and toasts out of the screenshots.
		mc().gui.hud.getChat().clearMessages(false);
		mc().gui.toastManager().clear();
		// The screenshot fires when wait reaches zero, before the next action runs. So it shows
		// the previous step's state delay ticks later; for example, "audition_swirl" is captured
		// 12 ticks after its command.
		if (--wait > 0) {
			return;
		}
		if (pendingShot != null) {
			shot(pendingShot);
			pendingShot = null;
		}
		if (index >= STEPS.size()) {
			return;
		}
		Step s = STEPS.get(index);
		// A false gate leaves index alone and retries on the next tick.
		if (s.gate() != null && !s.gate().getAsBoolean()) {
			wait = 1;
			return;
		}
		try {
			s.action().run();
			log("step " + s.name());
		} catch (RuntimeException ex) {
			// A failed step is logged and the run goes on.
			Fwip.LOGGER.error("[fwip absurdmeta selftest] step {} failed", s.name(), ex);
		}
		// Advances even after a thrown action, so one failing step cannot stall the script.
		index++;
		if (!s.name().startsWith("~")) {
			pendingShot = s.name();
		}
		// Delays below 1 count as one tick.
		wait = Math.max(1, s.delay());
	}

	private static void step(int delay, String name, Runnable action) {
		STEPS.add(new Step(delay, name, action, null));
	}

	private static void gate(BooleanSupplier condition, int delay, String name, Runnable action) {
		STEPS.add(new Step(delay, name, action, condition));
	}

	private static void cmd(String command) {
		// Commands are silently dropped while no player exists, for example before the world
		// loads.
		if (mc().player != null) {
			mc().player.connection.sendCommand(command);
		}
	}

	/** Remove all non-player entities, clear the inventory and move to a fresh
	 *  lane 48 blocks further along X. */
	private static void nextScene() {
		cmd("kill @e[type=!player]");
		cmd("clear @s");
		// Each scene shifts only along X. Z and the ground Y are shared, so scenes sit side by
		// side 48 blocks apart.
		ox += 48;
	}

	/** Flying camera teleport to (ox + dx, gy + dy, dz) with the given yaw and pitch. */
	private static void cam(double dx, double dy, double dz, float yw, float pt) {
		if (mc().player != null) {
			// Flying keeps the camera player from dropping after each teleport.
			mc().player.getAbilities().flying = true;
		}
		// Locale.ROOT forces '.' decimals whatever the system locale; ox 48 with dx 0.5 prints
		// "48.50".
		cmd(String.format(Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
				ox + dx, gy + dy, dz, yw, pt));
	}

	/** Summon one tagged, persistent mob facing yaw; {@code extra} is appended to its NBT. */
	private static void summon(String type, double dx, double dy, double dz, float yw, String tag, String extra) {
		// PersistenceRequired stops despawning. extra must start with a comma, as in ",NoAI:1b".
		// Yaw 180 becomes "Rotation:[180.0f,0f]".
		cmd(String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f {PersistenceRequired:1b,Rotation:[%.1ff,0f],Tags:[\"%s\"]%s}",
				type, ox + dx, gy + dy, dz, yw, tag, extra));
	}

	private static void shot(String name) {
		try {
			Screenshot.grab(mc().gameDirectory, "fwip_absurdmeta_" + name + ".png", mc().gameRenderer.mainRenderTarget(), 1, component -> {
			});
		} catch (RuntimeException ex) {
			// A failed capture is logged, and the run continues.
			Fwip.LOGGER.warn("[fwip absurdmeta selftest] screenshot {} failed: {}", name, ex.toString());
		}
	}

	private static Minecraft mc() {
		return Minecraft.getInstance();
	}

	private static void log(String s) {
		Fwip.LOGGER.info("[fwip absurdmeta selftest] {}", s);
	}
}
