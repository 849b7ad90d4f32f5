package com.milelor.fwip.portal;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.FwipConfig;
import com.milelor.fwip.portal.ip.platform_specific.IPConfig;

/**
 * Settings for the portal feature.
 *
 * <p>{@link #sync()} copies the relevant values into {@link IPConfig} whenever they change.
 */
public final class PortalConfig {
	private PortalConfig() {
	}

	private static final ConfigSpec.Builder S = FwipConfig.server("portals", "absurd", "portals");

	// -- Keeping things loaded ---------------------------------------------------------------------

	private static final ConfigSpec.Builder LOADED = S.section("keeping_loaded");
	/**
	 * Default 3, allowed 1 to 8. This value and CROSS_COOLDOWN are not part of Snapshot, so sync()
	 * never pushes them.
	 */
	public static final ConfigValue.Int TICKET_RADIUS = LOADED.integer(
			"ticketRadius",
			3, 1, 8);
	/** Cap on the indirect loading radius. */
	public static final ConfigValue.Int NESTED_LOAD_RADIUS = LOADED.integer(
			"nestedLoadRadius",
			8, 1, 32);

	// -- Going through a portal --------------------------------------------------------------------

	private static final ConfigSpec.Builder THROUGH = S.section("going_through");
	/** Cooldown between portal crossings, in ticks. */
	public static final ConfigValue.Int CROSS_COOLDOWN = THROUGH.integer(
			"crossCooldown",
			10, 1, 200, ConfigValue.Unit.TICKS);
	/** Whether interacting through portals is enabled. */
	public static final ConfigValue.Bool INTERACT_THROUGH = THROUGH.bool(
			"interactThrough",
			true);

	/** The values last pushed to {@link IPConfig}, so {@link #sync()} writes only on an actual change. */
	private record Snapshot(int nested, boolean interact, boolean show, int recursion,
			int shaderRecursion, int windowDistance, int renderLimit, boolean seeYourself,
			boolean farSounds, boolean compatibility) {}

	/**
	 * Null until the first sync(), so the first call always pushes.
	 */
	private static Snapshot applied;

	/** Pushes the current values into {@link IPConfig} if any of them changed since the last push. */
	public static synchronized void sync() {
		// Each call reads server and client values together. It runs at the end of every server
		// tick, so building this record is the per-tick cost.
		final Snapshot now = new Snapshot(
				NESTED_LOAD_RADIUS.i(), INTERACT_THROUGH.on(),
				Client.SHOW_FAR_SIDES.on(), Client.RECURSION.i(), Client.SHADER_RECURSION.i(),
				Client.WINDOW_DISTANCE.i(), Client.RENDER_LIMIT.i(), Client.SEE_YOURSELF.on(),
				Client.FAR_SOUNDS.on(), Client.COMPATIBILITY_MODE.on());
		// Record equality compares every component. One changed value therefore rewrites all the
		// fields below.
		if (now.equals(applied)) return;
		applied = now;
		final IPConfig c = IPConfig.getConfig();
		c.indirectLoadingRadiusCap = now.nested;
		c.enableCrossPortalInteraction = now.interact;
		c.fwipShowFarSides = now.show;
		c.maxPortalLayer = now.recursion;
		c.irisRecursionDepth = now.shaderRecursion;
		c.portalWindowRenderDistance = now.windowDistance;
		c.portalRenderLimit = now.renderLimit;
		c.renderYourselfInPortal = now.seeYourself;
		c.enableCrossPortalSound = now.farSounds;
		c.compatibilityRenderMode = now.compatibility;
		// Called once per actual change, after every field has been written.
		c.onConfigChanged();
	}

	/** Client-side drawing and feedback settings, applied to {@link IPConfig} by {@link #sync()}. */
	public static final class Client {
		private Client() {
		}

		private static final ConfigSpec.Builder C = FwipConfig.client("portals", "absurd", "portals");

		// -- Drawing the other side --------------------------------------------------------------------

		private static final ConfigSpec.Builder DRAWING = C.section("drawing_far_sides");
		public static final ConfigValue.Bool SHOW_FAR_SIDES = DRAWING.bool(
				"showFarSides",
				true);
		public static final ConfigValue.Int RECURSION = DRAWING.integer(
				"recursionDepth",
				5, 1, 16);
		/** Recursion depth used with shaders. */
		public static final ConfigValue.Int SHADER_RECURSION = DRAWING.integer(
				"shaderRecursionDepth",
				5, 1, 16);
		/**
		 * Default 0, allowed 0 to 32.
		 */
		public static final ConfigValue.Int WINDOW_DISTANCE = DRAWING.integer(
				"windowRenderDistance",
				0, 0, 32);
		/**
		 * Default 200, allowed 1 to 1000.
		 */
		public static final ConfigValue.Int RENDER_LIMIT = DRAWING.integer(
				"renderLimit",
				200, 1, 1000);
		public static final ConfigValue.Bool SEE_YOURSELF = DRAWING.bool(
				"seeYourself",
				true);
		public static final ConfigValue.Bool COMPATIBILITY_MODE = DRAWING.bool(
				"compatibilityMode",
				false);

		// -- Feedback ----------------------------------------------------------------------------------

		private static final ConfigSpec.Builder FEEDBACK = C.section("feedback");
		/** Whether sounds from the far side of a portal are heard. */
		public static final ConfigValue.Bool FAR_SOUNDS = FEEDBACK.bool(
				"farSounds",
				true);

		/**
		 * Empty on purpose: calling it makes Java initialize Client, which creates the client
		 * settings above.
		 */
		static void init() {
		}
	}

	/**
	 * Forces both PortalConfig and Client to initialize, so server and client settings are both
	 * created.
	 */
	static void init() {
		Client.init();
	}
}
