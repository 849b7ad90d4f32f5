package com.milelor.fwip.dart.behavior.absurd.souls.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.biome.Biome;

import org.jspecify.annotations.Nullable;

/**
 * Name lists: two word tables and the pattern that joins them, all of it a data pack's. The first
 * table is keyed by biome, the second by mob type.
 *
 * <pre>
 * data/&lt;ns&gt;/boss_name/&lt;list&gt;.json
 * {
 *   "pattern": "fwip.boss_name.pattern",
 *   "first":   { "fwip:plains": ["the_ironclad"], "default": ["the_rotfather"] },
 *   "second":  { "#minecraft:underground_hostiles": ["the_marrow_king"], "default": ["the_deacon"] }
 * }
 * </pre>
 *
 * {@code pattern} is a translation key formatted with the two words as the arguments.
 */
public final class BossNames {
	private BossNames() {}

	public static final String FOLDER = "boss_name";

	public static final Identifier SECOND_PHASE = Fwip.id("second_phase");

	public static final Identifier AUDITION = Fwip.id("audition");

	/**
	 * Table keys are ids, "#"-prefixed tags or "default", and each key maps to a list of
	 * translation keys.
	 */
	public record NameList(String pattern, Map<String, List<String>> first, Map<String, List<String>> second) {}

	private static @Nullable ResourceManager loadedFrom;
	private static Map<Identifier, NameList> lists = Map.of();

	/**
	 * Cached per resource manager identity, as in BossAbilityPool.
	 */
	public static synchronized Map<Identifier, NameList> all(MinecraftServer server) {
		ResourceManager rm = server.getResourceManager();
		// Reload whenever the server has swapped in a different resource manager.
		if (rm != loadedFrom) {
			lists = load(rm);
			loadedFrom = rm;
		}
		return lists;
	}

	/**
	 * The name {@code list} gives this mob here, or null when the list does not exist or either of
	 * its tables offers no word.
	 */
	public static @Nullable Component generate(MinecraftServer server, Identifier list, LivingEntity mob, RandomSource random) {
		NameList l = all(server).get(list);
		if (l == null) {
			return null;
		}
		Holder<Biome> biome = mob.level().getBiome(mob.blockPosition());
		// The first table is matched on the biome at the mob's block position, the second on its
		// type.
		List<String> first = pool(l.first(), key -> matchesBiome(key, biome));
		List<String> second = pool(l.second(), key -> matchesType(key, mob.getType()));
		// A table with no matching key and no "default" words makes the whole name null.
		if (first.isEmpty() || second.isEmpty()) {
			return null;
		}
		// Arguments are translation KEYS, not finished words: the pattern translates them with itself.
		String a = first.get(random.nextInt(first.size()));
		String b = second.get(random.nextInt(second.size()));
		return Component.translatable(l.pattern(), Component.translatable(a), Component.translatable(b));
	}

	/**
	 * The words of every matching key, counted twice so they outweigh the {@code default} words,
	 * followed by the defaults.
	 */
	private static List<String> pool(Map<String, List<String>> table, Predicate<String> matches) {
		// Matching words [a, b] with default [c] give [a, b, a, b, c], so a is drawn 2 times in 5.
		// A word under two matching keys counts again for each.
		List<String> specific = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : table.entrySet()) {
			if (!e.getKey().equals("default") && matches.test(e.getKey())) {
				specific.addAll(e.getValue());
			}
		}
		List<String> out = new ArrayList<>(specific);
		out.addAll(specific);
		out.addAll(table.getOrDefault("default", List.of()));
		return out;
	}

	/**
	 * An unnamespaced key parses into the minecraft namespace, so "plains" matches
	 * minecraft:plains. A key that is not a valid identifier throws rather than failing to match.
	 */
	static boolean matchesBiome(String key, Holder<Biome> biome) {
		if (key.startsWith("#")) {
			return biome.is(TagKey.create(Registries.BIOME, Identifier.parse(key.substring(1))));
		}
		// A biome holder without a registry key never matches a plain id.
		return biome.unwrapKey().map(k -> k.identifier().toString().equals(Identifier.parse(key).toString())).orElse(false);
	}

	static boolean matchesType(String key, EntityType<?> type) {
		if (key.startsWith("#")) {
			// Tags are checked through the built-in registry holder of the type.
			return type.builtInRegistryHolder().is(TagKey.create(Registries.ENTITY_TYPE, Identifier.parse(key.substring(1))));
		}
		return BuiltInRegistries.ENTITY_TYPE.getKey(type).equals(Identifier.parse(key));
	}

	private static Map<Identifier, NameList> load(ResourceManager rm) {
		Map<Identifier, NameList> out = new LinkedHashMap<>();
		for (Map.Entry<Identifier, Resource> f : rm.listResources(
			FOLDER, id -> id.getPath().endsWith(".json")
		).entrySet()) {
			Identifier file = f.getKey();
			String path = file.getPath().substring(FOLDER.length() + 1, file.getPath().length() - ".json".length());
			Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(), path);
			try (Reader r = f.getValue().openAsReader()) {
				JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
				// A missing "pattern" falls back to the shared pattern key.
				String pattern = o.has("pattern")
					? o.get("pattern").getAsString()
					: "fwip.boss_name.pattern";
				// A missing "first" or "second" object gives an empty table, and generate then
				// returns null for this list.
				out.put(id, new NameList(pattern, table(o.getAsJsonObject("first")), table(o.getAsJsonObject("second"))));
			} catch (Exception ex) {
				Fwip.LOGGER.warn("Fwip: could not read boss name list {}: {}", file, ex.toString());
			}
		}
		return out;
	}

	/**
	 * A value that is not an array of strings throws, and load skips the whole file.
	 */
	private static Map<String, List<String>> table(@Nullable JsonObject o) {
		Map<String, List<String>> m = new LinkedHashMap<>();
		if (o == null) {
			return m;
		}
		for (Map.Entry<String, JsonElement> e : o.entrySet()) {
			List<String> words = new ArrayList<>();
			e.getValue().getAsJsonArray().forEach(w -> words.add(w.getAsString()));
			m.put(e.getKey(), List.copyOf(words));
		}
		return m;
	}
}
