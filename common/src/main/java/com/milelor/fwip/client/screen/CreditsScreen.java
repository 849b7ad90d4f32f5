/*
 * Builds a credits screen from a JSON resource. On init it sizes a centred panel, reads the file
 * through the resource manager and flattens its sections and entries into pre-wrapped lines, with
 * a matching list of colours. Rendering draws only the lines inside a clipped viewport, shifted by
 * a scroll offset that the mouse wheel changes and the render pass clamps. Closing hands control
 * back to the parent screen.
 */
package com.milelor.fwip.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milelor.fwip.Fwip;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/// Reads the mod's `credits.json` resource and lists its sections and entries in a scrollable panel.
public final class CreditsScreen extends Screen {
    private static final Identifier FILE = Fwip.id("credits.json");
    private static final Identifier PANEL = Fwip.id("config/panel");

    private final @Nullable Screen parent;
    /**
     * Kept parallel with colors: index i of colors is the colour of line i, and every append adds
     * to both.
     */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    private final List<Integer> colors = new ArrayList<>();
    /**
     * Pixel offset into the text; the wheel may push it out of range, and each render clamps it
     * back.
     */
    private double scroll;
    private int px, py, pw, ph;

    public CreditsScreen(@Nullable Screen parent) {
        super(Component.translatable("fwip.credits.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The panel is at most 380 wide with a 6px margin on each side; a width of 300 gives pw
        // 288 and px 6.
        pw = Math.min(width - 12, 380);
        ph = height - 12;
        px = (width - pw) / 2;
        py = 6;
        // init runs again on every resize, so without clearing the lines would be appended twice.
        lines.clear();
        colors.clear();
        // Wrapping to pw - 28 leaves a 14px margin on both sides, matching the x offset used when
        // drawing.
        build(pw - 28);
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(px + pw / 2 - 50, py + ph - 26, 100, 20).build());
    }

    private void build(int w) {
        JsonObject root = read();
        if (root == null) {
            add(Component.translatable("fwip.credits.missing"), 0xFFBFB38F, w);
            return;
        }
        // A root without "sections" yields an empty array, so only the title and Back button show.
        JsonArray sections = root.has("sections") ? root.getAsJsonArray("sections") : new JsonArray();
        for (JsonElement se : sections) {
            JsonObject s = se.getAsJsonObject();
            // A section without a title still adds one empty bold line, because text returns an
            // empty component.
            add(text(s, "title").copy().withStyle(ChatFormatting.BOLD), 0xFFFFE7A1, w);
            if (s.has("text")) {
                add(text(s, "text"), 0xFFE0E0E0, w);
            }
            if (s.has("entries")) {
                for (JsonElement ee : s.getAsJsonArray("entries")) {
                    JsonObject e = ee.getAsJsonObject();
                    MutableComponent head = Component.literal("• ").append(text(e, "name"));
                    if (e.has("by")) {
                        head.append(Component.literal(" — ")).append(text(e, "by"));
                    }
                    add(head, 0xFFF2E8C9, w);
                    if (e.has("what")) {
                        add(Component.literal("   ").append(text(e, "what")), 0xFFBDB6A0, w);
                    }
                    if (e.has("licence")) {
                        add(Component.literal("   ").append(Component.translatable(
                                        "fwip.credits.licence", text(e, "licence"))),
                                0xFFBDB6A0, w);
                    }
                    if (e.has("link")) {
                        add(Component.literal("   " + e.get("link").getAsString())
                                .withStyle(ChatFormatting.UNDERLINE), 0xFF8FB8E8, w);
                    }
                }
            }
            // An empty separator line after each section; its colour is never visible.
            lines.add(FormattedCharSequence.EMPTY);
            colors.add(0);
        }
    }

    private void add(Component c, int color, int w) {
        // A long component can wrap into several lines, and every one of them gets the same
        // colour.
        for (FormattedCharSequence l : font.split(c, w)) {
            lines.add(l);
            colors.add(color);
        }
    }

    /// A string that names a lang key is translated here, otherwise it's shown exactly as written.
    private static Component text(JsonObject o, String key) {
        if (!o.has(key)) {
            return Component.empty();
        }
        String s = o.get(key).getAsString();
        return Language.getInstance().has(s) ? Component.translatable(s) : Component.literal(s);
    }

    private @Nullable JsonObject read() {
        try {
            // Both a missing file and a read or parse failure return null, so build shows the
            // "missing" message in either case.
            Optional<Resource> res = minecraft.getResourceManager().getResource(FILE);
            if (res.isEmpty()) {
                return null;
            }
            try (Reader r = res.get().openAsReader()) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (Exception e) {
            Fwip.LOGGER.warn("Fwip: could not read {}: {}", FILE, e.toString());
            return null;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float a) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, PANEL, px, py, pw, ph);
        g.centeredText(font, title, px + pw / 2, py + 8, 0xFFFFE7A1);

        int top = py + 24;
        int bottom = py + ph - 32;
        // Each line is 10px tall. For example, 50 lines give 500px; with ph 300 the viewport is
        // 244px, so scroll clamps to 0..256.
        int total = lines.size() * 10;
        scroll = Mth.clamp(scroll, 0, Math.max(0, total - (bottom - top)));
        g.enableScissor(px + 10, top, px + pw - 10, bottom);
        int y = top - (int) scroll;
        for (int i = 0; i < lines.size(); i++, y += 10) {
            // Lines wholly above or below the viewport are skipped; the scissor clips lines that
            // are only partly visible.
            if (y + 10 < top || y > bottom) {
                continue;  // off-screen
            }
            g.text(font, lines.get(i), px + 14, y, colors.get(i));
        }
        g.disableScissor();
        // The super call comes last so the Back button draws over the panel.
        super.extractRenderState(g, mx, my, a);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // A wheel step of sy = 1 moves 20px, two lines; a positive sy lowers the offset and moves
        // the view up.
        scroll -= sy * 20;
        return true;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }
}
