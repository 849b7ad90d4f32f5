package com.milelor.fwip.client.elemental;

import com.mojang.blaze3d.platform.NativeImage;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModels;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.ARGB;

import org.jspecify.annotations.Nullable;

/**
 * Elemental overlay sheets cut to a skin's shape: an overlay pixel survives only
 * where the skin itself is opaque, scaled by the skin's alpha. The cut textures
 * are cached per sheet and skin, bounded in number, and dropped on resource
 * reload. Any failure keeps the sheet uncut.
 */
final class OverlayMasks {
	private OverlayMasks() {
	}

	/** bound on cut textures kept between reloads */
	private static final int MAX = 256;

	/** sheet, then skin, to the cut texture */
	private static final Map<Identifier, Map<Identifier, Identifier>> CUT = new HashMap<>();
	/** the overlay sheets, read once */
	private static final Map<Identifier, NativeImage> SHEETS = new HashMap<>();
	private static final List<Identifier> REGISTERED = new ArrayList<>();
	private static boolean hooked;

	/**
	 * The overlay {@code sheet} cut to {@code skin}. The sheet itself when there
	 * is no skin or the cut could not be made.
	 */
	static Identifier on(Identifier sheet, @Nullable Identifier skin) {
		if (skin == null) {
			return sheet;
		}
		if (!hooked) {
			hooked = true;
			// cached textures are dropped on resource reload
			FwipModels.onReload(OverlayMasks::clear);
		}
		Map<Identifier, Identifier> bySkin = CUT.computeIfAbsent(sheet, k -> new HashMap<>());
		Identifier done = bySkin.get(skin);
		if (done != null) {
			return done;
		}
		// When the bound is reached, every cut texture and every cached sheet is dropped at once.
		// Fallbacks that returned the sheet uncut are not in REGISTERED, so they never count
		// toward MAX.
		if (REGISTERED.size() >= MAX) {
			clear();
			// clear() dropped the outer map; fetch a fresh one
			bySkin = CUT.computeIfAbsent(sheet, k -> new HashMap<>());
		}
		Identifier made = make(sheet, skin);
		// A failed cut is cached as the sheet itself, so it is not retried until the next clear.
		bySkin.put(skin, made);
		return made;
	}

	private static Identifier make(Identifier sheet, Identifier skin) {
		try {
			NativeImage art = sheet(sheet);
			if (art == null) {
				return sheet;
			}
			Skin s = skin(skin);
			if (s == null) {
				return sheet;
			}
			try {
				// The output takes the larger width and height, and both images are sampled
				// nearest-neighbour onto it. For example, a 32x32 sheet on a 64x64 skin gives a
				// 64x64 output, where output x reads sheet x/2.
				int w = Math.max(art.getWidth(), s.image().getWidth());
				int h = Math.max(art.getHeight(), s.image().getHeight());
				NativeImage out = new NativeImage(w, h, true);
				int aw = art.getWidth();
				int ah = art.getHeight();
				int sw = s.image().getWidth();
				int sh = s.image().getHeight();
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int px = art.getPixel((x * aw) / w, (y * ah) / h);
						int under = ARGB.alpha(s.image().getPixel((x * sw) / w, (y * sh) / h));
						// Pixels skipped here are never written in out.
						if (under == 0 || ARGB.alpha(px) == 0) {
							continue;
						}
						// The overlay alpha is scaled by the skin alpha. For example, overlay 200
						// over skin 128 gives 200*128/255 = 100.
						out.setPixel(x, y, under == 255 ? px
							: ARGB.color(ARGB.alpha(px) * under / 255, px));
					}
				}
				// The sheet path loses every "textures/" and ".png", and the skin's namespace and
				// full path follow. Each sheet and skin pair therefore gets its own id.
				Identifier id = Fwip.id("dynamic/elemental_overlay/"
					+ sheet.getPath().replace("textures/", "").replace(".png", "")
					+ "/" + skin.getNamespace() + "/" + skin.getPath());
				DynamicTexture tex = new DynamicTexture(() -> "fwip elemental overlay " + id, out);
				Minecraft.getInstance().getTextureManager().register(id, tex);
				REGISTERED.add(id);
				return id;
			} finally {
				// Pixels taken from a registered dynamic texture belong to that texture and are
				// left open.
				if (s.owned()) {
					s.image().close();
				}
			}
		} catch (RuntimeException | IOException ex) {
			// any failure keeps the sheet uncut
			Fwip.LOGGER.debug("[fwip] elemental overlay {} kept whole on {}: {}",
				sheet, skin, ex.toString());
			return sheet;
		}
	}

	private static @Nullable NativeImage sheet(Identifier sheet) throws IOException {
		NativeImage art = SHEETS.get(sheet);
		if (art != null) {
			return art;
		}
		// A missing sheet is not cached, so it is looked up again on each new skin.
		Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(sheet);
		if (res.isEmpty()) {
			return null;
		}
		try (InputStream in = res.get().open()) {
			art = NativeImage.read(in);
		}
		SHEETS.put(sheet, art);
		return art;
	}

	/** {@code image} is ours to close only when {@code owned}, a resource read */
	private record Skin(NativeImage image, boolean owned) {
	}

	/**
	 * The skin's own pixels when it is registered as a dynamic texture; otherwise
	 * the skin read from the resources.
	 */
	private static @Nullable Skin skin(Identifier skin) throws IOException {
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		AbstractTexture loaded = textures.getTexture(skin);
		// The live pixels are used, so a cut made now reflects the skin as it is at this call.
		if (loaded instanceof DynamicTexture dynamic && dynamic.getPixels() != null) {
			return new Skin(dynamic.getPixels(), false);
		}
		Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(skin);
		if (res.isEmpty()) {
			return null;
		}
		try (InputStream in = res.get().open()) {
			return new Skin(NativeImage.read(in), true);
		}
	}

	static void clear() {
		TextureManager textures = Minecraft.getInstance().getTextureManager();
		for (Identifier id : REGISTERED) {
			textures.release(id);
		}
		REGISTERED.clear();
		CUT.clear();
		// Cut images go with their released textures; the sheets are closed here because they were
		// read by this class.
		SHEETS.values().forEach(NativeImage::close);
		SHEETS.clear();
	}
}
