/*
 * Keeps the id of one ghost that is asking the local player for a favour and draws a panel for it.
 * tick refreshes the shared ghostId every 10 game ticks, hud reads it each frame and re-checks the
 * entity, and clear resets it to -1.
 */
package com.milelor.fwip.client.absurd.meta;

import com.milelor.fwip.dart.behavior.absurd.meta.UnfinishedGhostEntity;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;

/** Favour tracker HUD. Every 10 ticks it looks for a nearby ghost in phase 1
 *  that is asking the local player, and draws a top-right panel with the asked
 *  favour, the countdown (red at 10s or less) and the progress of multi-step
 *  favours. */
final class FavourHud {
	private FavourHud() {
	}

	/** The currently asking ghost we track, or -1. */
	private static int ghostId = -1;

	/**
	 * Resetting when there is no level or player keeps a stale id from drawing after leaving a
	 * world.
	 */
	static void tick(Minecraft mc) {
		if (mc.level == null || mc.player == null) {
			ghostId = -1;
			return;
		}
		if (mc.level.getGameTime() % 10 != 0) {
			return;
		}
		List<UnfinishedGhostEntity> near = mc.level.getEntitiesOfClass(UnfinishedGhostEntity.class,
				mc.player.getBoundingBox().inflate(96.0), g -> g.askedId() == mc.player.getId() && g.phase() == UnfinishedGhostEntity.ASKING);
		// If several ghosts match, only the first in the returned list is tracked.
		ghostId = near.isEmpty() ? -1 : near.get(0).getId();
	}

	static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
		Minecraft mc = Minecraft.getInstance();
		if (ghostId < 0 || mc.level == null || mc.player == null) {
			return;
		}
		// Re-checked each frame because the ghost may be gone or out of the asking phase between
		// the 10-tick scans.
		if (!(mc.level.getEntity(ghostId) instanceof UnfinishedGhostEntity ghost) || ghost.phase() != UnfinishedGhostEntity.ASKING) {
			return;
		}
		Font font = mc.font;
		Component title = Component.translatable("fwip.unfinished_business.tracker");
		Component what = Component.translatable("fwip.unfinished_business.favour." + ghost.favour().path());
		// Rounds ticks up to whole seconds: 21 ticks gives 40/20 = 2 and 20 gives 1; max clamps
		// results below zero, such as -40 giving -1, to 0.
		int secs = Math.max(0, (ghost.timeLeft() + 19) / 20);
		Component time = Component.translatable("fwip.unfinished_business.tracker.time", secs);
		Component progress = ghost.goal() > 1
				? Component.translatable("fwip.unfinished_business.tracker.progress", ghost.progress(), ghost.goal())
				: null;
		// Favour text and progress share a row with an 8px gap; 12 adds 6px padding on each side.
		int w = Math.max(font.width(title), font.width(what) + (progress != null ? font.width(progress) + 8 : 0));
		w = Math.max(w, font.width(time)) + 12;
		int h = 12 + font.lineHeight * 2 + 6;
		int x = g.guiWidth() - w - 6;
		int y = 58;
		g.fill(x, y, x + w, y + h, ARGB.color(170, 10, 12, 20));
		// 1px pale border.
		int edge = ARGB.color(220, 185, 210, 240);
		g.fill(x, y, x + w, y + 1, edge);
		g.fill(x, y + h - 1, x + w, y + h, edge);
		g.fill(x, y, x + 1, y + h, edge);
		g.fill(x + w - 1, y, x + w, y + h, edge);
		g.text(font, title, x + 6, y + 4, ARGB.color(255, 200, 220, 250), false);
		g.text(font, what, x + 6, y + 6 + font.lineHeight, 0xFFFFFFFF, false);
		if (progress != null) {
			int pw = font.width(progress);
			// Right-aligned inside the 6px padding, on the favour row.
			g.text(font, progress, x + w - 6 - pw, y + 6 + font.lineHeight, 0xFFFFE27A, false);
		}
		int timeColor = secs <= 10 ? 0xFFFF6A6A : 0xFFB8C4D8;
		g.text(font, time, x + 6, y + 8 + font.lineHeight * 2, timeColor, false);
	}

	static void clear() {
		ghostId = -1;
	}
}
