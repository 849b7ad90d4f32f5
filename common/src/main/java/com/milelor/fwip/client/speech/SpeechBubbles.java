/*
 * Shows speech sent from the server as bubbles above the speaking entity. receive always queues
 * the line for the narrator and adds it to chat when that option is on. It then splits the text
 * into pages and stores one Bubble per speaker id in ACTIVE, replacing any earlier bubble. tick
 * moves each bubble through typing letters with a blip sound, holding the page, turning to the
 * next page, and a timed fade. It drops any bubble whose speaker is gone or dead. submit reads the
 * same map while a living entity renders and draws the box, the tail and the typed part of each
 * line. init wires these up and clears the map on logout.
 */
package com.milelor.fwip.client.speech;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.network.FwipPayloads;
import com.milelor.fwip.network.payload.SpeechPayload;
import com.milelor.fwip.registry.FwipSounds;
import com.milelor.fwip.speech.Speech;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Speech bubbles above a speaker's head. Received text goes to the narrator, optionally to chat,
 * and, when bubbles are on, is split into pages that type out letter by letter with a blip sound,
 * hold, and then fade.
 */
public final class SpeechBubbles {
    private SpeechBubbles() {}

    public static final Identifier TEXTURE = Fwip.id("textures/entity/speech_bubble.png");
    /**
     * The translucent type lets the fade alpha in the vertex colour take effect.
     */
    private static final RenderType TYPE = RenderTypes.entityTranslucent(TEXTURE);

    /** 32x16 atlas: a 16x16 box with a 5px border, the tail at u=17. */
    private static final float TW = 32, TH = 16, BORDER = 5, BOX = 16;
    /**
     * The tail is an 11x7 region of the atlas starting at u = 17, v = 0.
     */
    private static final float TAIL_U = 17, TAIL_W = 11, TAIL_H = 7;

    /**
     * The fade lasts 10 ticks. submit divides the remaining fade, less the partial tick, by this
     * value to get alpha.
     */
    private static final int FADE_TICKS = 10;
    private static final int PAD = 4;

    private static final int LINE_H = 10;
    private static final int TEXT_COLOR = 0xFF2B2B33;

    /**
     * typed counts the revealed characters of the current page, spaces included, and letters
     * counts only the non-space ones, for blip pacing. holdTicks counts ticks after the page
     * finishes typing, fade counts down to removal, and pageWidth caches the widest line in
     * pixels.
     */
    private static final class Bubble {
        final int speaker;
        final List<List<String>> pages;
        int page;
        int typed;
        int letters;
        int holdTicks;
        int fade;
        int pageWidth;

        Bubble(int speaker, List<List<String>> pages) {
            this.speaker = speaker;
            this.pages = pages;
        }

        List<String> lines() {
            return pages.get(page);
        }

        /**
         * Lines are counted back to back with no separator, the same way charAt and submit index
         * into them.
         */
        int pageChars() {
            int n = 0;
            for (String s : lines()) {
                n += s.length();
            }
            return n;
        }
    }

    /**
     * Keyed by the speaker's entity id, with at most one bubble per speaker.
     */
    private static final Int2ObjectOpenHashMap<Bubble> ACTIVE = new Int2ObjectOpenHashMap<>();

    public static void init() {
        FwipPayloads.setClientHandler(SpeechPayload.TYPE, SpeechBubbles::receive);
        FwipClient.onClientTick(mc -> tick());
        FwipClient.onLogout(ACTIVE::clear);
    }

    /** True while a bubble is shown for this entity. */
    public static boolean active(int entityId) {
        // The emptiness check is a quick exit before the hash lookup, used for the common case of
        // no speech at all.
        return !ACTIVE.isEmpty() && ACTIVE.containsKey(entityId);
    }

    private static void receive(SpeechPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // speaker is null when the entity is not loaded on this client. The line still reaches the
        // narrator and chat, with "?" as the name, but no bubble is made.
        Entity speaker = mc.level.getEntity(p.speaker());
        Component text = p.text();

        // Narrator always; chat only when enabled.
        Component said = Component.translatable("fwip.speech.chat",
                speaker != null ? speaker.getDisplayName() : Component.literal("?"), text);
        mc.getNarrator().saySystemChatQueued(said);
        if (ClientValues.Speech.IN_CHAT.on()) {
            mc.gui.hud.getChat().addClientSystemMessage(said);
        }

        if (!ClientValues.Speech.BUBBLES.on() || speaker == null) {
            return;
        }
        List<List<String>> pages = layout(text.getString(),
                ClientValues.Speech.LINE_CHARS.i(), ClientValues.Speech.MAX_LINES.i());
        // When layout yields no pages, nothing is stored, so no bubble appears.
        if (pages.isEmpty()) {
            return;
        }
        Bubble b = new Bubble(p.speaker(), pages);
        // The width is measured once per page and cached, so submit does not measure the text
        // every frame. tick measures again when the page turns.
        b.pageWidth = width(mc.font, b.lines());
        // One bubble per speaker — a new line supersedes the old one.
        ACTIVE.put(p.speaker(), b);
    }

    static List<List<String>> layout(String text, int chars, int maxLines) {
        return Speech.layout(text, chars, maxLines);
    }

    private static int width(Font font, List<String> lines) {
        int w = 0;
        for (String s : lines) {
            w = Math.max(w, font.width(s));
        }
        return w;
    }

    private static void tick() {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // While the game is paused, typing, holding and fading all stop, because this tick does
        // nothing.
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        ObjectIterator<Bubble> it = ACTIVE.values().iterator();
        while (it.hasNext()) {
            Bubble b = it.next();
            Entity speaker = mc.level.getEntity(b.speaker);
            // Removing through the iterator keeps the loop valid while the map changes.
            if (speaker == null || !speaker.isAlive()) {
                it.remove();
                continue;
            }
            // A fading bubble only counts down and is removed when the count reaches 0, which
            // gives FADE_TICKS ticks of fade.
            if (b.fade > 0) {
                if (--b.fade == 0) {
                    it.remove();
                }
                continue;
            }
            int total = b.pageChars();
            if (b.typed < total) {
                int before = b.letters;
                int step = ClientValues.Speech.LETTERS_PER_TICK.i();
                // Up to LETTERS_PER_TICK characters are revealed per tick. Spaces use up part of
                // that step but do not raise letters.
                for (int i = 0; i < step && b.typed < total; i++) {
                    if (charAt(b.lines(), b.typed) != ' ') {
                        b.letters++;
                    }
                    b.typed++;
                }
                int every = ClientValues.Speech.BLIP_EVERY.i();
                // A blip plays when letters crosses a multiple of every. For example, with every =
                // 3, going from 2 to 5 letters gives 5 / 3 = 1 > 2 / 3 = 0, so it blips. A tick
                // plays at most one blip however many letters it types.
                if (b.letters / every > before / every) {
                    blip(mc, speaker);
                }
                continue;
            }
            // After typing ends, holdTicks counts up to PAGE_TICKS. Then either the next page
            // starts with all counters reset, or the last page begins its fade.
            if (++b.holdTicks >= ClientValues.Speech.PAGE_TICKS.i()) {
                if (b.page + 1 < b.pages.size()) {
                    b.page++;
                    b.typed = 0;
                    b.letters = 0;
                    b.holdTicks = 0;
                    b.pageWidth = width(mc.font, b.lines());
                } else {
                    b.fade = FADE_TICKS;
                }
            }
        }
    }

    /**
     * Turns a flat index into a character across the lines. With lines "ab" and "cd", index 3
     * becomes index 1 in "cd", which is 'd'. An index past the end returns ' ', which is not
     * counted as a letter.
     */
    private static char charAt(List<String> lines, int index) {
        for (String s : lines) {
            if (index < s.length()) {
                return s.charAt(index);
            }
            index -= s.length();
        }
        return ' ';
    }

    private static void blip(Minecraft mc, Entity speaker) {
        float vol = ClientValues.Audio.SPEECH_BLIP_VOLUME.f();
        if (vol <= 0) {
            return;
        }
        // Plays at the speaker's eye height at 0.35 times the configured volume, with the pitch
        // picked at random between 0.9 and 1.15.
        mc.level.playLocalSound(speaker.getX(), speaker.getEyeY(), speaker.getZ(),
                FwipSounds.SPEECH_BLIP.get(), SoundSource.NEUTRAL, 0.35F * vol,
                0.9F + mc.level.getRandom().nextFloat() * 0.25F, false);
    }

    public static void submit(LivingEntityRenderState state, PoseStack poseStack,
                              SubmitNodeCollector collector, CameraRenderState camera) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Only render states that carry an EntityVisual can be matched to a bubble through their
        // id.
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) {
            return;
        }
        Bubble b = ACTIVE.get(v.id);
        if (b == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Subtracting the partial tick smooths the fade between ticks. For example, fade 5 and
        // partialTick 0.5 give 4.5 / 10 = 0.45.
        float alpha = b.fade > 0
                ? Mth.clamp((b.fade - v.partialTick) / FADE_TICKS, 0, 1) : 1;

        List<String> lines = b.lines();
        // The box is always at least 12 + 8 = 20 units wide, even for a very short line.
        int textW = Math.max(12, b.pageWidth);
        // No gap follows the last line, so two lines give a text height of 19.
        int textH = lines.size() * LINE_H - 1;
        float w = textW + PAD * 2;
        float h = textH + PAD * 2;
        float scale = 0.025F * ClientValues.Speech.BUBBLE_SCALE.f();

        poseStack.pushPose();
        // Above a nameplate when one is showing, right over the head otherwise.
        poseStack.translate(0, state.boundingBoxHeight + (state.nameTag != null ? 0.85F : 0.6F), 0);
        poseStack.rotate(camera.orientation);
        // Same base scale as vanilla name tags, Y flipped for text.
        poseStack.scale(scale, -scale, scale);

        // Y points up after the flip, so the box sits above the anchor. The tail runs from top + h
        // - 1 = -TAIL_H down to 0, which puts its tip at the anchor and overlaps the box's bottom
        // edge by one unit.
        float left = -w / 2, top = -TAIL_H - h + 1;
        // alpha goes in the top byte over white, so the texture keeps its own colours while it
        // fades.
        int color = (int) (alpha * 255) << 24 | 0xffffff;

        collector.submitCustomGeometry(poseStack, TYPE, (pose, buffer) -> {
            nineSlice(pose, buffer, left, top, w, h, color);
            // Tail from the atlas, centered below the box.
            quad(pose, buffer, -TAIL_W / 2, top + h - 1, TAIL_W, TAIL_H, TAIL_U, 0, TAIL_W, TAIL_H, color);
        });

        // Text: only the typed part of each line is shown.
        int typed = b.typed;
        int textColor = (int) (alpha * 255) << 24 | 0x2b2b33;
        float y = top + PAD;
        // typed is spent across the lines in order. With "hello" and "world" and typed = 7, the
        // bubble shows "hello" then "wo", and lines after the count runs out are skipped.
        for (String line : lines) {
            if (typed <= 0) {
                break;
            }
            String shown = typed >= line.length() ? line : line.substring(0, typed);
            typed -= line.length();
            float x = -font.width(line) / 2f; // centered on the full line so it doesn't shift while typing
            collector.submitText(poseStack, x, y, FormattedCharSequence.forward(shown, Style.EMPTY),
                    false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, textColor, 0, 0);
            y += LINE_H;
        }

        poseStack.popPose();
    }

    // region geometry

    private static void nineSlice(PoseStack.Pose pose, VertexConsumer buf,
                                  float x, float y, float w, float h, int color) {
        float border = BORDER;
        // Nine-slice: the 5-unit borders keep a fixed size while the middle stretches to fit. UVs
        // are divided by the 32x16 atlas size to get texture coordinates from 0 to 1.
        float[] xs = {x, x + border, x + w - border, x + w};
        float[] ys = {y, y + border, y + h - border, y + h};
        float[] us = {0, border, BOX - border, BOX};
        float[] vs = {0, border, BOX - border, BOX};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                quadUv(pose, buf, xs[i], ys[j], xs[i + 1], ys[j + 1],
                        us[i] / TW, vs[j] / TH, us[i + 1] / TW, vs[j + 1] / TH, color);
            }
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buf,
                             float x, float y, float w, float h,
                             float u, float v, float uw, float vh, int color) {
        quadUv(pose, buf, x, y, x + w, y + h, u / TW, v / TH, (u + uw) / TW, (v + vh) / TH, color);
    }

    private static void quadUv(PoseStack.Pose pose, VertexConsumer buf,
                               float x0, float y0, float x1, float y1,
                               float u0, float v0, float u1, float v1, int color) {
        // The four corners are emitted in order around the quad so that they form a single face.
        vertex(pose, buf, x0, y0, u0, v0, color);
        vertex(pose, buf, x0, y1, u0, v1, color);
        vertex(pose, buf, x1, y1, u1, v1, color);
        vertex(pose, buf, x1, y0, u1, v0, color);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf,
                               float x, float y, float u, float v, int color) {
        buf.addVertex(pose, x, y, 0).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(pose, 0, 0, -1);
    }

    // endregion

    // region read-back

    /** The text of the page currently shown for this entity, or null when it has no bubble. */
    public static @Nullable String currentText(int entityId) {
        Bubble b = ACTIVE.get(entityId);
        // Returns the whole current page, not only the typed part, with its lines joined by
        // spaces.
        return b == null ? null : String.join(" ", b.lines());
    }

    // endregion
}
