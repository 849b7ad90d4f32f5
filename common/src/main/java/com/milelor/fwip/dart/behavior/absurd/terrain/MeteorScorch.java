package com.milelor.fwip.dart.behavior.absurd.terrain;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.core.FwipServerHooks;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * What the meteor's heat does to the blocks around its crater, as datapack rules.
 *
 * Each block is scorched according to the zone it lies in, from the core out:
 *
 * <pre>
 *   core
 *   bowl
 *   rim
 *   outer
 * </pre>
 *
 * Rules are JSON in `data/&lt;ns&gt;/meteor_scorch/` and reload with the datapacks:
 * a rule names the blocks it recognises (ids or #tags) and gives each zone an
 * output pool -- {@code "keep"} leaves the block as it is, anything else is a block
 * id. First matching rule wins.
 */
public final class MeteorScorch {
	private MeteorScorch() {}

	/** Where a block lies relative to the impact. */
	public enum Zone { CORE, BOWL, RIM, OUTER }

	/** What one rule states: which blocks it knows, and what each zone makes of them. */
	record Rule(List<String> blocks, List<String> core, List<String> bowl,
			List<String> rim, List<String> outer) {
		static final Codec<Rule> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.listOf(1, 256).fieldOf("blocks").forGetter(Rule::blocks),
				Codec.STRING.listOf().optionalFieldOf("core", List.of()).forGetter(Rule::core),
				Codec.STRING.listOf().optionalFieldOf("bowl", List.of()).forGetter(Rule::bowl),
				Codec.STRING.listOf().optionalFieldOf("rim", List.of()).forGetter(Rule::rim),
				Codec.STRING.listOf().optionalFieldOf("outer", List.of()).forGetter(Rule::outer)
		).apply(i, Rule::new));
	}

	/** One file: rules in the order they were written. */
	record Table(List<Rule> rules) {
		static final Codec<Table> CODEC = RecordCodecBuilder.create(i -> i.group(
				Rule.CODEC.listOf().fieldOf("rules").forGetter(Table::rules)
		).apply(i, Table::new));
	}

	/** A rule ready to ask: ids resolved, tags kept as keys, outputs as state
	 *  pools with {@code empty} standing for "keep the block as it was". */
	record Compiled(List<TagKey<Block>> tags, Set<Block> blocks,
			Map<Zone, List<Optional<BlockState>>> out) {
		boolean matches(BlockState s) {
			if (this.blocks.contains(s.getBlock())) return true;
			for (TagKey<Block> t : this.tags) {
				if (s.is(t)) return true;
			}
			return false;
		}
	}

	/**
	 * Rule order is priority. The list is replaced wholesale on every reload.
	 */
	private static final List<Compiled> RULES = new ArrayList<>();

	/** Register the datapack reload listener. */
	static void init() {
		FwipServerHooks.addReloadListener(Fwip.id("meteor_scorch"), new Loader());
	}

	public static int ruleCount() {
		return RULES.size();
	}

	/**
	 * What the meteor leaves of one block, or {@code null} to leave it as-is.
	 * {@code null} also comes back for rules that said {@code keep}.
	 */
	public static @Nullable BlockState scorch(BlockState state, Zone zone, RandomSource random) {
		for (Compiled c : RULES) {
			if (!c.matches(state)) continue;
			List<Optional<BlockState>> options = c.out().get(zone);
			// A matching rule stops the search even when it says nothing for this zone, so later
			// rules never see that block.
			if (options == null || options.isEmpty()) return null;   // a rule deciding nothing decides keep
			// Entries are picked uniformly, so duplicates weight the pool.
			// ["stone","stone","keep"] gives stone two times in three and null once.
			return options.get(random.nextInt(options.size())).orElse(null);
		}
		return null;
	}

	/** Whether any rule matches the block at all. */
	public static boolean known(BlockState state) {
		for (Compiled c : RULES) {
			if (c.matches(state)) return true;
		}
		return false;
	}

	/** Install a reloaded ruleset, compiling it; rules matching nothing are skipped. */
	static void set(List<Rule> rules) {
		// A reload with no files leaves no rules, and every block is then kept.
		RULES.clear();
		for (Rule r : rules) {
			Compiled c = compile(r);
			if (c != null) RULES.add(c);
		}
	}

	private static @Nullable Compiled compile(Rule r) {
		List<TagKey<Block>> tags = new ArrayList<>();
		Set<Block> blocks = new HashSet<>();
		for (String s : r.blocks()) {
			if (s.startsWith("#")) {
				Identifier id = Identifier.tryParse(s.substring(1));
				// Tag names are only parsed, not checked. A tag that does not exist matches
				// nothing.
				if (id == null) {
					Fwip.LOGGER.warn("Meteor scorch: bad tag {}", s);
					continue;
				}
				tags.add(TagKey.create(Registries.BLOCK, id));
			} else {
				Block b = block(s);
				if (b != null) blocks.add(b);
			}
		}
		// A rule whose entries all failed to resolve is dropped, so later rules get the chance to
		// match.
		if (tags.isEmpty() && blocks.isEmpty()) return null;   // a rule about nothing
		Map<Zone, List<Optional<BlockState>>> out = new EnumMap<>(Zone.class);
		out.put(Zone.CORE, outputs(r.core()));
		out.put(Zone.BOWL, outputs(r.bowl()));
		out.put(Zone.RIM, outputs(r.rim()));
		out.put(Zone.OUTER, outputs(r.outer()));
		return new Compiled(tags, blocks, out);
	}

	/** Resolve one zone's pool; unknown ids are dropped and warned. */
	private static List<Optional<BlockState>> outputs(List<String> ids) {
		List<Optional<BlockState>> l = new ArrayList<>();
		for (String s : ids) {
			// "keep" is an exact, case-sensitive match.
			if (s.equals("keep")) {
				l.add(Optional.empty());
				continue;
			}
			Block b = block(s);
			// Only the default state is produced; no block properties carry over.
			if (b != null) l.add(Optional.of(b.defaultBlockState()));
		}
		return l;
	}

	private static @Nullable Block block(String s) {
		Identifier id = Identifier.tryParse(s);
		// Checked first, so an unknown id is warned and dropped instead of resolving to the
		// registry's default block.
		if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
			Fwip.LOGGER.warn("Meteor scorch: unknown block {}", s);
			return null;
		}
		return BuiltInRegistries.BLOCK.getValue(id);
	}

	/** Each file is a piece of the ruleset; files concatenate in id order. */
	private static final class Loader extends SimpleJsonResourceReloadListener<Table> {
		Loader() {
			super(Table.CODEC, FileToIdConverter.json("meteor_scorch"));
		}

		@Override
		protected void apply(Map<Identifier, Table> loaded, ResourceManager manager, ProfilerFiller profiler) {
			List<Identifier> ids = new ArrayList<>(loaded.keySet());
			// Sorted in Identifier's natural order, so rule priority does not depend on map
			// iteration order.
			ids.sort(null);
			List<Rule> all = new ArrayList<>();
			for (Identifier id : ids) all.addAll(loaded.get(id).rules());
			MeteorScorch.set(all);
			Fwip.LOGGER.debug("Loaded {} meteor scorch rules from {} files", RULES.size(), ids.size());
		}
	}
}
