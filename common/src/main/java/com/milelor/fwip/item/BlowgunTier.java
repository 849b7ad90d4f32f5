/*
 * Defines three blowgun tiers whose speed, cooldown and damage bonus become server config entries
 * created in each constant's constructor. BlowgunItem reads them through the public fields at shot
 * time, while durability comes from separate startup values.
 */
package com.milelor.fwip.item;

import com.milelor.fwip.config.ConfigSpec;
import com.milelor.fwip.config.ConfigValue;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.config.FwipConfig;

/** The blowgun tiers, each with configurable speed, cooldown and damage bonus. */
public enum BlowgunTier {

	/**
	 * The numbers are path, speed, cooldown in ticks and damage bonus; they seed the config
	 * entries rather than being read directly.
	 */
	BAMBOO("blowgun", 3.0, 20, 0.0),
	REED("reed_blowgun", 2.4, 12, -0.5),
	ELDER("elder_blowgun", 3.6, 16, 0.5);

	private final String path;

	public final ConfigValue.Dbl speed;
	public final ConfigValue.Int cooldown;
	public final ConfigValue.Dbl damageBonus;

	BlowgunTier(final String path, final double speed, final int cooldown, final double damageBonus) {
		this.path = path;

		// Each tier gets its own section named "blowguns." plus its path, so the three tiers keep
		// separate settings.
		final ConfigSpec.Builder b = FwipConfig.server("blowguns." + path, "blowguns", path);
		this.speed = b.number("speed", speed, 0.1, 20.0, ConfigValue.Unit.BLOCKS_PER_TICK);
		this.cooldown = b.integer("cooldown", cooldown, 0, 1200, ConfigValue.Unit.TICKS);
		this.damageBonus = b.number("damageBonus", damageBonus, -64.0, 64.0, ConfigValue.Unit.HEALTH);
	}

	public String path() {
		return path;
	}

	/** Tier durability from the startup config. */
	public int durability() {
		// The switch has no default, so adding a constant without a durability case fails to
		// compile.
		return switch (this) {
			case BAMBOO -> CoreValues.Startup.BAMBOO_DURABILITY.i();
			case REED -> CoreValues.Startup.REED_DURABILITY.i();
			case ELDER -> CoreValues.Startup.ELDER_DURABILITY.i();
		};
	}

	/** Parses an enum name or item path; null when unknown. */
	public static BlowgunTier byName(final String name) {
		// Matches the enum name in any case or the exact item path, so "Reed" and "reed_blowgun"
		// give REED, but "REED_BLOWGUN" and null give null.
		for (final BlowgunTier t : values()) {
			if (t.name().equalsIgnoreCase(name) || t.path.equals(name)) {
				return t;
			}
		}
		return null;
	}
}
