package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;

import java.io.Reader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * The table that says what a mini-boss can do: {@code boss_ability} JSON files on the resource
 * path, each opening a {@link BossAbility} to mobs of its types standing in one of its biomes.
 */
public final class BossAbilityPool {
	private BossAbilityPool() {}

	public static final String FOLDER = "boss_ability";

	/**
	 * One row: {@link #ability} opens wherever BOTH lists allow. Empty lists allow everything.
	 */
	public record Entry(Identifier id, BossAbility ability, List<String> biomes, List<String> mobs, int weight) {
		/**
		 * Keys are ids or "#"-prefixed tags, matched by BossNames. A missing array in JSON becomes
		 * an empty list, so it matches everywhere.
		 */
		boolean opens(Holder<Biome> biome, LivingEntity mob) {
			boolean b = biomes.isEmpty() || biomes.stream().anyMatch(k -> BossNames.matchesBiome(k, biome));
			boolean m = mobs.isEmpty() || mobs.stream().anyMatch(k -> BossNames.matchesType(k, mob.getType()));
			return b && m;
		}
	}

	private static @Nullable ResourceManager loadedFrom;
	private static List<Entry> entries = List.of();

	/**
	 * Cached per resource manager identity. Synchronized so that two callers cannot load at once.
	 * The returned list is unmodifiable.
	 */
	public static synchronized List<Entry> all(MinecraftServer server) {
		ResourceManager rm = server.getResourceManager();
		// Reload whenever the server has swapped in a different resource manager.
		if (rm != loadedFrom) {
			entries = load(rm);
			loadedFrom = rm;
		}
		return entries;
	}

	/**
	 * Every ability that could open for this mob where it stands, at its largest weight: a pack that
	 * adds two lists for one ability does not make it twice as likely.
	 */
	public static Map<BossAbility, Integer> open(MinecraftServer server, LivingEntity mob) {
		Holder<Biome> biome = mob.level().getBiome(mob.blockPosition());
		Map<BossAbility, Integer> out = new EnumMap<>(BossAbility.class);
		for (Entry e : all(server)) {
			// Entries with weight zero or below never open, so every weight summed in draw is
			// positive.
			if (e.weight() > 0 && e.opens(biome, mob)) {
				// Duplicates keep the larger weight, not the sum: weights 5 and 20 for one ability
				// give 20.
				out.merge(e.ability(), e.weight(), Math::max);
			}
		}
		return out;
	}

	/**
	 * Up to {@code count} abilities, drawn by weight without repeating one. Fewer are returned when
	 * fewer are open.
	 */
	public static List<BossAbility> draw(MinecraftServer server, LivingEntity mob, int count, RandomSource random) {
		Map<BossAbility, Integer> open = open(server, mob);
		List<BossAbility> out = new ArrayList<>();
		// A count of zero or less returns an empty list.
		while (out.size() < count && !open.isEmpty()) {
			int total = 0;
			for (int w : open.values()) {
				total += w;
			}
			// Weights 10 and 30 give total 40. Rolls 0 to 9 pick the first in EnumMap
			// (declaration) order, and 10 to 39 pick the second. Math.max keeps nextInt's bound
			// positive.
			int roll = random.nextInt(Math.max(1, total));
			BossAbility pick = null;
			for (Map.Entry<BossAbility, Integer> e : open.entrySet()) {
				roll -= e.getValue();
				if (roll < 0) {
					pick = e.getKey();
					break;
				}
			}
			// Keeps a pick even if the walk ends without the roll dropping below zero.
			if (pick == null) {
				pick = open.keySet().iterator().next();
			}
			out.add(pick);
			// Removing the pick keeps the draws distinct and shrinks the next total.
			open.remove(pick);
		}
		return out;
	}

	private static List<Entry> load(ResourceManager rm) {
		// TreeMap orders entries by id, so the result does not depend on the order resources are
		// listed in.
		Map<Identifier, Entry> byId = new TreeMap<>();
		for (Map.Entry<Identifier, Resource> f : rm.listResources(
			FOLDER, id -> id.getPath().endsWith(".json")
		).entrySet()) {
			Identifier file = f.getKey();
			// For example, "boss_ability/desert/burrow.json" gives the path "desert/burrow".
			String path = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - ".json".length());
			Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
			try (Reader r = f.getValue().openAsReader()) {
				JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
				// A missing "ability" field throws, and the catch below skips only this file.
				BossAbility a = BossAbility.byId(Identifier.parse(o.get("ability").getAsString()));
				if (a == null) {
					// A misspelt ability opens nothing, loudly.
					Fwip.LOGGER.warn("Fwip: boss ability {} names an unknown ability {}", id, o.get("ability"));
					continue;
				}
				// A missing "weight" defaults to 10.
				byId.put(id, new Entry(id, a,
					strings(o.getAsJsonArray("biomes")), strings(o.getAsJsonArray("mobs")),
					o.has("weight") ? o.get("weight").getAsInt() : 10
				));
			} catch (Exception ex) {
				Fwip.LOGGER.warn("Fwip: could not read boss ability {}: {}", file, ex.toString());
			}
		}
		return List.copyOf(byId.values());
	}

	private static List<String> strings(@Nullable JsonArray a) {
		List<String> out = new ArrayList<>();
		if (a != null) {
			a.forEach(e -> out.add(e.getAsString()));
		}
		return List.copyOf(out);
	}
}
