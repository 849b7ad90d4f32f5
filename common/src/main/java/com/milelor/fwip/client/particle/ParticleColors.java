package com.milelor.fwip.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.registry.TintParticle;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.ARGB;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jspecify.annotations.Nullable;

/**
 * Client-side particle-colour palette, loaded from a resource-pack file.
 *
 * <p>{@link #FILE} maps particle keys to RGB colours. Every pack's copy is read in resource-stack order,
 * so a higher pack overrides the keys of a lower one. A malformed entry is skipped with a warning and
 * keeps the caller's fallback colour.
 *
 * <p>Coloured effects route through the {@link TintParticle} type, which looks up its colour via
 * {@link #color}. Non-dust tint particles only spawn while {@code Look.EFFECT_SWIRLS} is on.
 */
public final class ParticleColors {

	private ParticleColors() {
	}

	/** The single file a pack overrides to recolour. */
	public static final Identifier FILE = Fwip.id("particle_colors.json");

	/** Live overrides (key → 0xRRGGBB); absent key → the fallback passed to {@link #color}. Volatile-swapped on reload. */
	private static volatile Map<Identifier, Integer> colors = Map.of();

	public static void init() {
		// Without this listener, colors stays empty and every lookup returns its fallback.
		FwipClientHooks.INSTANCE.registerClientReloadListener(Fwip.id("particle_colors"), new Listener());
		// The tint provider re-emits vanilla particles in the looked-up colour.
		FwipClientHooks.INSTANCE.registerParticleProvider(TintParticle.TYPE, sprites -> new TintProvider());
	}

	/** Final colour for {@code key}: its pack override (alpha kept from {@code fallback}), else {@code fallback}. */
	public static int color(final Identifier key, final int fallback) {
		final Integer rgb = colors.get(key);
		// RGB comes from the override and alpha from the fallback. For example, fallback
		// 0x80FFFFFF with override 0x00FF00 gives 0x8000FF00.
		return rgb == null ? fallback : ARGB.color(ARGB.alpha(fallback), rgb);
	}

	/** The currently loaded overrides. */
	public static Map<Identifier, Integer> loaded() {
		return colors;
	}

	// --- reload listener ---

	private static final class Listener extends SimplePreparableReloadListener<Map<Identifier, Integer>> {
		@Override
		protected Map<Identifier, Integer> prepare(final ResourceManager manager, final ProfilerFiller profiler) {
			final Map<Identifier, Integer> out = new HashMap<>();
			// Read every pack's copy in stack order, so keys from higher packs overwrite those from lower ones.
			final List<Resource> stack = manager.getResourceStack(FILE);
			for (final Resource r : stack) {
				try (final Reader reader = r.openAsReader()) {
					// A root that isn't a JSON object throws here and is handled by the catch
					// below.
					read(JsonParser.parseReader(reader).getAsJsonObject(), out, r.sourcePackId() + "/" + FILE);
				} catch (final Exception e) {
					// One bad file must never break a reload; keep what's loaded so far.
					Fwip.LOGGER.error("Fwip: could not read {} from {}: {}", FILE, r.sourcePackId(), e.toString());
				}
			}
			// An immutable copy, so the published map can't change while readers use it.
			return Map.copyOf(out);
		}

		@Override
		protected void apply(final Map<Identifier, Integer> prepared, final ResourceManager manager, final ProfilerFiller profiler) {
			// prepare() runs on a background thread and apply() on the game thread. The single
			// volatile write publishes the whole map at once.
			colors = prepared;
		}

		@Override
		public String getName() {
			return "Fwip particle colours";
		}
	}

	/** Reads {@code {"colors": {"<key>": "<#RRGGBB|int>"}}} into {@code out} (later entries win); a bad entry warns and is skipped. */
	static void read(final JsonObject json, final Map<Identifier, Integer> out, final String source) {
		// A missing or non-object "colors" adds nothing. Entries from lower packs still stand.
		final JsonObject map = json.has("colors") && json.get("colors").isJsonObject() ? json.getAsJsonObject("colors") : null;
		if (map == null) {
			Fwip.LOGGER.warn("Fwip: {} has no \"colors\" object", source);
			return;
		}
		for (final Map.Entry<String, JsonElement> e : map.entrySet()) {
			// tryParse returns null for an invalid key. A key without a namespace resolves to
			// "minecraft:".
			final Identifier key = Identifier.tryParse(e.getKey());
			final Integer rgb = parse(e.getValue());
			if (key == null || rgb == null)
				Fwip.LOGGER.warn("Fwip: {}: bad particle colour entry {} = {}", source, e.getKey(), e.getValue());
			else
				out.put(key, rgb);
		}
	}

	/**
	 * Parses a colour to a 24-bit {@code 0xRRGGBB}. Accepts a six-digit hex string {@code #RRGGBB} (leading
	 * {@code #} optional) or a numeric JSON integer, masked to 24 bits. Returns {@code null} (caller skips)
	 * on anything unparseable, never throws out of a reload.
	 */
	static @Nullable Integer parse(final JsonElement value) {
		try {
			// A numeric JSON int → use it directly as the 24-bit RGB.
			if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
				return value.getAsInt() & 0xFFFFFF;
			// A hex string — leading '#' optional.
			String s = value.getAsString().trim().toLowerCase(Locale.ROOT);
			if (s.startsWith("#"))
				s = s.substring(1);
			// This rejects three-digit shorthand and eight-digit ARGB. Six hex digits always fit
			// in an int.
			if (s.length() != 6)
				return null;
			return Integer.parseInt(s, 16);
		} catch (final RuntimeException e) {
			return null;
		}
	}

	// --- the tint provider ---

	/**
	 * Re-emits a {@link TintParticle} as a vanilla particle in its looked-up colour: a
	 * {@link DustParticleOptions} for dust, otherwise an {@code ENTITY_EFFECT} {@link ColorParticleOption}.
	 * Non-dust particles spawn only when {@code Look.EFFECT_SWIRLS} is on. Always returns {@code null},
	 * since the emitted vanilla particle is the one that renders.
	 */
	private static final class TintProvider implements ParticleProvider<TintParticle> {
		@Override
		public @Nullable Particle createParticle(final TintParticle opts, final ClientLevel level,
				final double x, final double y, final double z, final double xSpeed, final double ySpeed, final double zSpeed,
				final RandomSource random) {
			// Swirl toggle off → spawn nothing, except dust, which ignores this toggle.
			if (!opts.dust() && !ClientPrefs.Look.EFFECT_SWIRLS.on())
				return null;
			final int argb = color(opts.key(), opts.fallback());
			final ParticleOptions out = opts.dust()
					? new DustParticleOptions(ARGB.opaque(argb), Math.max(0.01f, Math.min(4f, opts.scale())))
					: ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, argb);
			// The vanilla particle is spawned directly through the engine at the same position and
			// speed.
			Minecraft.getInstance().particleEngine.createParticle(out, x, y, z, xSpeed, ySpeed, zSpeed);
			return null; // the spawned vanilla particle is its own thing — nothing local to manage
		}
	}
}
