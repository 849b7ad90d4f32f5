package com.milelor.fwip.client.text;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ClientPrefs;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/**
 * Comic-book text: the {@code fwip:comic} typeface with a dark outline.
 *
 * <p>
 * Use {@link #draw} instead of {@link GuiGraphicsExtractor#text} for outlined GUI text, and
 * {@link #submit} for in-world (3D) text.
 */
public final class ComicText {

	private ComicText() {
	}

	/** The comic typeface, {@code fwip:comic}. */
	public static final FontDescription FONT = new FontDescription.Resource(Fwip.id("comic"));

	/** Dark outline colour. */
	public static final int OUTLINE = 0xFF1B1B24;

	/** The words drawn in comic-book lettering, each with a translation key under {@code fwip.comic}. */
	public enum Word {
		POW,
		BAM,
		WHAM,
		BONK,
		THWACK,
		OOF,
		BOO,
		BRAVO;

		/** The translation key for this word. */
		public String key() {
			// Locale.ROOT keeps the key the same on every system locale, so BONK always gives
			// "fwip.comic.bonk".
			return "fwip.comic." + name().toLowerCase(Locale.ROOT);
		}
	}

	/** Wrap {@code langKey} in the comic typeface. */
	public static MutableComponent of(String langKey) {
		return Component.translatable(langKey).withStyle(s -> s.withFont(FONT));
	}

	/** Shorthand for {@link #of(String)} using a {@link Word}. */
	public static MutableComponent of(Word word) {
		return of(word.key());
	}

	/** Submit {@code text} centred in world with a dark outline, unless comic words are turned off. */
	public static void submit(PoseStack poseStack, SubmitNodeCollector collector, Component text, int color, int light) {
		// Only this in-world path checks the comic-words setting; draw always renders.
		if (!ClientPrefs.Look.COMIC_WORDS.on()) {
			return;
		}
		Font font = Minecraft.getInstance().font;
		FormattedCharSequence seq = text.getVisualOrderText();
		// Half the width and half the line height, negated, put the text's middle on the pose
		// origin.
		float x = -font.width(seq) / 2f;
		collector.submitText(poseStack, x, -font.lineHeight / 2f, seq,
				false, Font.DisplayMode.NORMAL, light, color, 0, OUTLINE);
	}

	/** An outline: the word in {@link #OUTLINE} offset in each direction, then the colour on top. */
	public static void draw(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
		Font font = Minecraft.getInstance().font;
		// Eight copies on the 3×3 ring around (x, y), skipping the centre, build a one-pixel
		// outline.
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				if (dx != 0 || dy != 0) {
					g.text(font, text, x + dx, y + dy, OUTLINE, false);
				}
			}
		}
		// Drawn last so the coloured text sits over every outline copy.
		g.text(font, text, x, y, color, false);
	}
}
