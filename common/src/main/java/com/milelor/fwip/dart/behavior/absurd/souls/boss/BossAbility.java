/*
 * Lists the abilities a mini-boss can use and derives each one's identifier, translation key and
 * codec form from a single path string, so the data files, the display text and the serialized
 * form all share that one name.
 */
package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.milelor.fwip.Fwip;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The abilities a mini-boss can unfold mid-fight.
 */
public enum BossAbility {

	BURROW("burrow"),
	EXPLOSIVE_EGGS("explosive_eggs"),
	CHARGE("charge"),
	SUMMON("summon"),
	GROUND_SLAM("ground_slam"),
	SANDSTORM("sandstorm"),
	WATER_GEYSER("water_geyser"),
	FIRE_TRAIL("fire_trail");

	private final String path;

	BossAbility(String path) {
		this.path = path;
	}

	public String path() {
		return path;
	}

	public Identifier id() {
		return Fwip.id(path);
	}

	public Component displayName() {
		return Component.translatable("fwip.boss_ability." + path);
	}

	/**
	 * Scans every constant and compares whole ids, namespace included; it returns null when none
	 * matches.
	 */
	public static @Nullable BossAbility byId(Identifier id) {
		for (BossAbility a : values()) {
			if (a.id().equals(id)) {
				return a;
			}
		}
		return null;
	}

	public static final Codec<BossAbility> CODEC = Identifier.CODEC.comapFlatMap(
		id -> {
			BossAbility a = byId(id);
			// A null lookup becomes a DataResult error, so an unknown id fails decoding instead of
			// yielding null.
			return a != null ? DataResult.success(a) : DataResult.error(() -> "unknown boss ability " + id);
		},
		BossAbility::id
	);
}
