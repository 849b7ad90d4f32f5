/*
 * Draws the screen overlay for the local player while the "fwip:fight_cloud" visual flag is
 * nonzero. The render method builds one smooth time value from game time plus the partial tick and
 * passes it to two painters. One moves 22 animated puffs around the screen's border, each pulsed
 * toward the centre. The other draws a centred row of wriggle pips with a label above and a
 * controls hint below. Pips are filled according to the "fwip:fight_wriggle" flag, and the pip
 * count comes from the FightCloudDart config.
 */
package com.milelor.fwip.client.absurd.fightcloud;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.dart.behavior.absurd.fightcloud.FightCloudDart;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Overlay while inside the fight cloud: little puff pictures drifting around the screen edges,
 * pulsing in and out, plus the wriggle meter and the controls hint.
 */
final class FightCloudHud {
    private FightCloudHud() {}

    private static final Identifier PIP_EMPTY = Fwip.id("textures/gui/fight_cloud/wriggle_pip_empty.png");
    private static final Identifier PIP_FULL = Fwip.id("textures/gui/fight_cloud/wriggle_pip_full.png");

    /**
     * Number of puffs spread evenly around the screen border at time zero.
     */
    private static final int EDGE_PUFFS = 22;

    private static final Component WRIGGLE = ComicText.of("fwip.hud.fight_cloud.wriggle");
    private static final Component HINT = Component.translatable("fwip.hud.fight_cloud.hint");

    static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) return;
        if (ClientState.visual(p, "fwip:fight_cloud") == 0) return;

        // Adding the partial tick lets the puffs move between game ticks instead of jumping once
        // per tick.
        float t = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth();
        int h = g.guiHeight();
        edgePuffs(g, t, w, h);
        wriggleMeter(g, p, w, h);
    }

    /** A ring of drifting puffs squeezing the frame. */
    private static void edgePuffs(GuiGraphicsExtractor g, float t, int w, int h) {
        // Distance s runs clockwise along the border: across the top left to right, down the right
        // side, across the bottom right to left, then up the left side. With w = 400 and h = 240
        // the perimeter is 1280, so s = 700 falls on the bottom edge at x = 340, y = 240.
        float perimeter = 2 * (w + h);
        for (int i = 0; i < EDGE_PUFFS; i++) {
            // walk the frame: each puff has its own speed and start, so they swirl unevenly
            float speed = 0.9f + (i % 5) * 0.25f;
            // The modulo wraps s back to the start once a puff completes a lap; speeds range from
            // 0.9 to 1.9 per tick across i % 5.
            float s = ((i * perimeter / EDGE_PUFFS) + t * speed) % perimeter;
            float x, y;
            if (s < w) {
                x = s;
                y = 0;
            } else if (s < w + h) {
                x = w;
                y = s - w;
            } else if (s < 2 * w + h) {
                x = w - (s - w - h);
                y = h;
            } else {
                x = 0;
                y = h - (s - 2 * w - h);
            }
            // pulse inward toward the centre
            float in = (Mth.sin(t * 0.07f + i * 1.3f) * 0.5f + 0.5f) * 18f;
            float cx = w * 0.5f, cy = h * 0.5f;
            float dx = cx - x, dy = cy - y, d = Mth.sqrt(dx * dx + dy * dy);
            if (d > 1f) {
                x += dx / d * in;
                y += dy / d * in;
            }

            // Sizes come in steps of 12 from 56 to 104 pixels, chosen by i * 37 % 5.
            int size = 56 + (i * 37 % 5) * 12;
            // each puff animates through the 4-frame strip at its own pace
            int frame = ((int) (t * (0.15f + (i % 3) * 0.05f) + i)) & 3;
            int drawing = i % 6; // six drawings, cycled by index
            // Copies one 16×16 frame from a 64×16 strip at u = frame * 16, scaled to size and
            // centred on the puff's point.
            g.blit(
                    RenderPipelines.GUI_TEXTURED,
                    FightCloudRenderer.PUFFS[drawing],
                    Mth.floor(x - size * 0.5f),
                    Mth.floor(y - size * 0.5f),
                    frame * 16f,
                    0,
                    size,
                    size,
                    16,
                    16,
                    64,
                    16);
        }
    }

    private static void wriggleMeter(GuiGraphicsExtractor g, LocalPlayer p, int w, int h) {
        FightCloudDart cfg = FightCloudDart.get();
        // Without a config, three pips are shown; otherwise the escape-press count is used,
        // clamped to at least one.
        int pips = cfg == null ? 3 : Math.max(1, cfg.escapePresses.i());
        int filled = ClientState.visual(p, "fwip:fight_wriggle");

        int size = 13, gap = 4;
        // Centres the row. For three pips the width is 3·13 + 2·4 = 47, so x0 = w/2 − 23.
        int total = pips * size + (pips - 1) * gap;
        int x0 = w / 2 - total / 2;
        int y = h - 64;

        for (int i = 0; i < pips; i++) {
            // Pips with index below the wriggle count are full; a count at or above pips fills
            // them all. The 9×9 texture is scaled to 13×13.
            g.blit(
                    RenderPipelines.GUI_TEXTURED,
                    i < filled ? PIP_FULL : PIP_EMPTY,
                    x0 + i * (size + gap),
                    y,
                    0,
                    0,
                    size,
                    size,
                    9,
                    9,
                    9,
                    9);
        }

        Font font = Minecraft.getInstance().font;
        ComicText.draw(g, WRIGGLE, w / 2 - font.width(WRIGGLE) / 2, y - 12, 0xFFFFD23F);
        g.text(font, HINT, w / 2 - font.width(HINT) / 2, y + size + 3, 0xFFE8DCC0, true);
    }
}
