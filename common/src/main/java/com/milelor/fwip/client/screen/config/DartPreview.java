/*
 * Draws a preview of one dart type in the config screen and reports the height that preview needs,
 * so a caller can lay it out with height before drawing it with render. render sizes three equal
 * framed boxes from the width and fills the first with the item. It draws the item as an entity
 * once the item's components are bound, and as a squashed flat texture before that. The other two
 * boxes hold a normal and a barbed dart entity. Below the boxes come the effect icon, the name,
 * the kind and the wrapped text lines. The render states and the stack cache are static, shared by
 * every call and overwritten on each draw.
 */
package com.milelor.fwip.client.screen.config;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.render.DartRenderState;
import com.milelor.fwip.dart.DartBehavior;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.registry.FwipEntities;
import com.milelor.fwip.registry.FwipItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.core.Holder;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Draws a dart preview: three boxes (item, normal dart, barbed dart), then the dart's name, kind,
 * effect icon and description lines.
 */
final class DartPreview {
    private DartPreview() {}

    /** Total height of the preview at the given width: boxes and header plus the text lines. */
    static int height(Font font, DartType type, int w) {
        // 86 is the 60px box row, the 4px gap and the 22px header, matching how render advances
        // ty; each wrapped line adds 10 and the bottom padding adds 6. For example, three text
        // lines give 86 + 30 + 6 = 122.
        return 86 + textLines(font, type, w).size() * 10 + 6;
    }

    /** Draws the full picture starting at (x, y) with width w. */
    static void render(
            GuiGraphicsExtractor g, Font font, DartType type, int x, int y, int w, float time, boolean spin
    ) {
        // Each box gets a third of the width left after 16px for gaps and margin, capped at 96.
        // For example, w = 200 gives 184 / 3 = 61, while w = 400 gives 128, which the cap lowers
        // to 96.
        int stage = Math.min(96, (w - 16) / 3);
        int tipH = 60;
        // With spin off, time is pinned to 0, so the item and both darts hold a fixed pose.
        float t = spin ? time : 0;
        // Centers the row of boxes, which is stage * 3 + 8 wide because of the two 4px gaps. For w
        // = 200 and stage 61 the row is 191 wide, so bx = x + 4.
        int bx = x + (w - stage * 3 - 8) / 2;
        frame(g, bx, y, stage, tipH);
        if (itemsReady(type)) {
            ItemStack stack = stackFor(type);
            // ITEM is one render state reused for every draw, so each field the entity draw reads
            // is reset here. Otherwise values left from another dart type would carry over.
            ITEM.entityType = EntityTypes.ITEM;
            Minecraft mc = Minecraft.getInstance();
            mc.getItemModelResolver().updateForTopItem(ITEM.item, stack, ItemDisplayContext.GROUND, mc.level, null, type.index());
            ITEM.count = 1;
            ITEM.seed = type.index();
            ITEM.bobOffset = 0;
            ITEM.ageInTicks = t;
            ITEM.shadowPieces.clear();
            // Draws the item at scale 64 inside the first box, inset 2px on each side, with FLIP
            // as its rotation and an offset of (0, 0.15, 0).
            g.entity(ITEM, 64, new Vector3f(0, 0.15f, 0), FLIP, null, bx + 2, y + 2,
                    bx + stage - 2, y + tipH - 2);
        } else {
            // Fake a turning item by squashing the flat texture, mirrored on the back side.
            float turn = (float) Math.cos(t * 0.1f);
            // half is the drawn half-width, 16 times |cos|, kept at least 1 so the quad never
            // reaches zero width. At t = 0 it is 16, which makes the quad 32px wide.
            int half = Math.max(1, Math.round(16 * Math.abs(turn)));
            int hx = bx + stage / 2;
            int hy = y + (tipH - 10) / 2;
            // When the cosine is negative, u0 and u1 are swapped, which mirrors the texture for
            // the back half of the turn.
            float u0 = turn >= 0 ? 0 : 1;
            float u1 = turn >= 0 ? 1 : 0;
            g.blit(itemTexture(type), hx - half, hy - 16, hx + half, hy + 16, u0, u1, 0, 1);
        }
        g.centeredText(font, Component.translatable("fwip.config.preview.item"),
                bx + stage / 2, y + tipH - 10, 0xFFE8D9A8);
        // The second box holds the plain dart and the third the barbed one. The barbed dart gets
        // 40 extra time units, and since yRot is t * 3, the two darts stay 120 degrees apart.
        dart(g, NORMAL, type, false, bx + stage + 4, y, stage, tipH, t);
        g.centeredText(font, Component.translatable("fwip.config.preview.stuck"),
                bx + stage + 4 + stage / 2, y + tipH - 10, 0xFFE8D9A8);
        dart(g, BARBED, type, true, bx + (stage + 4) * 2, y, stage, tipH, t + 40);
        g.centeredText(font, Component.translatable("fwip.config.preview.barbed"),
                bx + (stage + 4) * 2 + stage / 2, y + tipH - 10, 0xFFE8D9A8);

        // The header starts 4px below the boxes. When the dart has an effect, its 18px icon sits
        // at the left and the name and kind move right by 22.
        int ty = y + tipH + 4;
        Holder<MobEffect> effect = effect(type);
        int tx = x + 4;
        if (effect != null) {
            g.blitSprite(RenderPipelines.GUI_TEXTURED, Hud.getMobEffectSprite(effect), tx, ty, 18, 18);
            tx += 22;
        }
        g.text(font, Component.translatable(type.translationKey()).withStyle(ChatFormatting.BOLD), tx, ty + 1, 0xFFFFE7A1);
        g.text(font, Component.translatable("fwip.kind." + type.kind().name().toLowerCase(Locale.ROOT)),
                tx, ty + 11, 0xFFB9B39A);
        // The header takes two 10px rows plus 2px. The description lines follow in 10px steps,
        // matching the per-line term in height.
        ty += 22;
        for (FormattedCharSequence line : textLines(font, type, w)) {
            g.text(font, line, x + 4, ty, 0xFFE0E0E0);
            ty += 10;
        }
    }

    private static final ItemEntityRenderState ITEM = new ItemEntityRenderState();
    private static final DartRenderState NORMAL = new DartRenderState();
    private static final DartRenderState BARBED = new DartRenderState();
    /**
     * A half turn about Z, passed to every entity draw here as its rotation.
     */
    private static final Quaternionf FLIP = new Quaternionf().rotateZ((float) Math.PI);
    private static final Vector3f ZERO = new Vector3f();

    private static void dart(
            GuiGraphicsExtractor g, DartRenderState s, DartType type, boolean barbed,
            int x, int y, int w, int h, float t
    ) {
        frame(g, x, y, w, h);
        s.entityType = FwipEntities.DART.get();
        s.dartType = type;
        s.barbed = barbed;
        s.glowingTip = false;
        s.inGround = false;
        s.shake = 0;
        s.roll = 0;
        // yRot grows 3 degrees per time unit and wraps at 360, while the pitch stays fixed at 20
        // degrees.
        s.yRot = t * 3 % 360;
        s.xRot = 20;
        s.shadowPieces.clear();
        // The bottom inset is 12 instead of 2, which leaves room for the caption drawn at tipH -
        // 10.
        g.entity(s, 58, ZERO, FLIP, null, x + 2, y + 2, x + w - 2, y + h - 12);
    }

    /**
     * Holds one stack per dart type, created on first request and never cleared, so the preview
     * and the icons reuse the same ItemStack.
     */
    private static final Map<DartType, ItemStack> STACKS = new HashMap<>();

    static ItemStack stackFor(DartType type) {
        return STACKS.computeIfAbsent(type, t -> new ItemStack(item(t)));
    }

    /** The dart's own item, or the plain dart's item when it has none. */
    private static Item item(DartType t) {
        return FwipItems.hasItem(t) ? FwipItems.dart(t) : FwipItems.dart(DartTypes.PLAIN);
    }

    /** True once the item's components are bound, so an item stack can be rendered. */
    static boolean itemsReady(DartType t) {
        // Within this class, render and icon check this first and draw the flat texture while it
        // is false, so they only reach stackFor once it holds.
        return item(t).builtInRegistryHolder().areComponentsBound();
    }

    /** The dart's flat item texture. */
    static Identifier itemTexture(DartType t) {
        // The path comes straight from the type's path. For example, a path of "x" maps to
        // textures/item/dart/x.png in the mod's namespace.
        return Fwip.id("textures/item/dart/" + t.path() + ".png");
    }

    /** Draws a dart as a 16x16 icon: the item stack when it is ready, its flat texture otherwise. */
    static void icon(GuiGraphicsExtractor g, DartType t, int x, int y) {
        if (itemsReady(t)) {
            g.item(stackFor(t), x, y);
        } else {
            // Blits the whole 16x16 texture at its natural size at (x, y).
            g.blit(RenderPipelines.GUI_TEXTURED, itemTexture(t), x, y, 0, 0, 16, 16, 16, 16);
        }
    }

    private static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, ConfigSprites.PREVIEW_FRAME, x, y, w, h);
    }

    private static @Nullable Holder<MobEffect> effect(DartType type) {
        // A type with no registered behavior has no effect, so render draws no icon and starts the
        // name at the left edge.
        DartBehavior b = DartBehaviors.get(type);
        return b == null ? null : b.effectHolder();
    }

    private static List<FormattedCharSequence> textLines(Font font, DartType type, int w) {
        ArrayList<FormattedCharSequence> out = new ArrayList<>();
        String base = "fwip.dart." + type.path();
        // Description first, then the labelled detail lines; only keys that exist are shown.
        String desc = "item.fwip." + type.path() + ".desc";
        // The description is wrapped in italics at w - 8, the same width height passes here, so
        // the measured and drawn line counts match.
        if (Language.getInstance().has(desc)) {
            out.addAll(font.split(Component.translatable(desc).withStyle(ChatFormatting.ITALIC), w - 8));
        }
        // Each detail line is a gold label from fwip.config.preview.<part>, a space, then the
        // white text of fwip.dart.<path>.<part>. Missing keys are skipped, so a dart with none of
        // them shows only its description, or no text at all.
        for (String part : new String[]{"on_mob", "on_block", "pull", "players"}) {
            String key = base + "." + part;
            if (!Language.getInstance().has(key)) {
                continue;
            }
            Component line = Component.translatable("fwip.config.preview." + part)
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(" "))
                    .append(Component.translatable(key).withStyle(ChatFormatting.WHITE));
            out.addAll(font.split(line, w - 8));
        }
        return out;
    }
}
