package com.milelor.fwip.client.absurd.items;

import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.behavior.absurd.items.PocketCritterItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Client animations for pocket critters: hops between inventory slots and eat flashes on the food
 *  slot, drawn both in open inventory screens and on the hotbar HUD. {@code data} packs two slot
 *  indexes, one per byte (low byte first). */
public final class CritterHopClient {
    private CritterHopClient() {}

    private record Hop(int from, int to, long start) {}
    private record Eat(int slot, int food, long start) {}

    private static final List<Hop> HOPS = new ArrayList<>();
    private static final List<Eat> EATS = new ArrayList<>();
    /** Hop duration in game ticks. */
    static final int HOP_TICKS = 7;
    static final int EAT_TICKS = 8;

    static void hopped(long now, int data) {
        // Low byte is the source slot, high byte the target slot, so 0x0203 is a hop from 3 to 2.
        Hop h = new Hop(data & 0xFF, (data >> 8) & 0xFF, now);
        // Drops finished hops and any running hop into either slot of the new one. At most one
        // in-flight hop targets a slot, so the slot's critter is hidden and drawn only once.
        HOPS.removeIf(o -> now - o.start() >= HOP_TICKS || o.to() == h.to() || o.to() == h.from());
        // Capped at 16. Beyond that, new hops are dropped rather than replacing old ones.
        if (HOPS.size() < 16) HOPS.add(h);
    }

    static void ate(long now, int data) {
        Eat e = new Eat(data & 0xFF, (data >> 8) & 0xFF, now);
        // One flash per food slot; a new eat restarts it.
        EATS.removeIf(o -> now - o.start() >= EAT_TICKS || o.food() == e.food());
        if (EATS.size() < 16) EATS.add(e);
    }

    static void clear() {
        HOPS.clear();
        EATS.clear();
    }

    private static float elapsed(long start, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level, time reads 0, so hops started at a real tick count as not yet begun.
        return level == null ? -start : (level.getGameTime() - start) + pt;
    }

    private static float progress(@Nullable Hop h, float pt) {
        if (h == null) return -1;
        float t = elapsed(h.start(), pt) / (float) HOP_TICKS;
        // -1 means not running, either before the start tick or after the end.
        return t >= 0 && t < 1 ? t : -1;
    }

    /** True while any hop is in flight. */
    static boolean hopping() {
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Hop h : HOPS) if (progress(h, pt) >= 0) return true;
        return false;
    }

    /** Should the critter in this slot be hidden this frame (a hop into it is still in flight)? */
    public static boolean hides(int index, ItemStack stack) {
        if (!PocketCritterItem.isCritter(stack)) return false;
        if (HOPS.isEmpty()) return false; // fast path
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Hop h : HOPS) {
            // In-place hops hide the slot's own item too, as the bouncing copy replaces it.
            if (h.to() == index && progress(h, pt) >= 0) return true;
        }
        return false;
    }

    private static @Nullable Slot slotOf(List<Slot> slots, int index) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return null;
        for (Slot s : slots) {
            // Matches by container slot index within the player's inventory, not by menu slot
            // index. Inactive slots are ignored.
            if (s.container == p.getInventory() && s.getContainerSlot() == index && s.isActive()) return s;
        }
        return null;
    }

    /** Paint every in-flight hop/eat into the open inventory screen, in screen space. */
    public static void drawScreen(GuiGraphicsExtractor g, List<Slot> slots) {
        if (HOPS.isEmpty() && EATS.isEmpty()) return;
        float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        for (Hop h : HOPS) drawScreenHop(g, slots, h, pt);
        for (Eat e : EATS) drawScreenEat(g, slots, e, pt);
    }

    private static void drawScreenHop(GuiGraphicsExtractor g, List<Slot> slots, @Nullable Hop h, float pt) {
        float t = progress(h, pt);
        if (t < 0) return;
        Slot to = slotOf(slots, h.to());
        if (to == null) return; // target slot not on this screen
        Slot from = slotOf(slots, h.from());
        ItemStack stack = to.getItem();
        if (!PocketCritterItem.isCritter(stack)) return;
        // When the source slot isn't on this screen, the hop starts at the target slot.
        float fx = from != null ? from.x : to.x, fy = from != null ? from.y : to.y;
        drawHop(g, stack, fx, fy, to.x, to.y, t, h.from() == h.to());
    }

    private static void drawScreenEat(GuiGraphicsExtractor g, List<Slot> slots, Eat eat, float pt) {
        float t = elapsed(eat.start(), pt) / (float) EAT_TICKS;
        if (t < 0 || t >= 1) return;
        Slot food = slotOf(slots, eat.food());
        if (food == null) return;
        flash(g, food.x, food.y, t);
    }

    /** A fading white overlay over a 16x16 slot. */
    private static void flash(GuiGraphicsExtractor g, float x, float y, float t) {
        // Alpha falls from 150 to 0. For example, t = 0.5 gives 75.
        int a = (int) (150 * (1 - t));
        if (a <= 0) return;
        g.fill((int) x, (int) y, (int) x + 16, (int) y + 16, ARGB.color(a, 255, 255, 255));
    }

    /** One hop: the item arcs from cell to cell with squash and stretch. Same-slot hops jump in
     *  place with a lower arc. */
    static void drawHop(GuiGraphicsExtractor g, ItemStack stack, float fx, float fy, float tx, float ty, float t, boolean inPlace) {
        float e = Ease.inOutCubic(t);
        float x = Mth.lerp(e, fx, tx);
        // The arc peaks at t = 0.5, 10 px high, or 4 px for an in-place hop.
        float y = Mth.lerp(e, fy, ty) - Mth.sin(t * Mth.PI) * (inPlace ? 4 : 10);
        float sx, sy;
        if (t < 0.18f) { // anticipation: crouch wide and low
            float q = t / 0.18f;
            sx = 1 + 0.25f * q;
            sy = 1 - 0.30f * q;
        } else if (t > 0.85f) { // landing: bounce-squash, settle
            float q = (t - 0.85f) / 0.15f;
            float s = Mth.sin(q * Mth.PI);
            sx = 1 + 0.20f * s;
            sy = 1 - 0.22f * s;
        } else { // air: stretch
            float q = Mth.sin((t - 0.18f) / 0.67f * Mth.PI);
            sx = 1 - 0.10f * q;
            sy = 1 + 0.15f * q;
        }
        g.pose().pushMatrix();
        // Translate, scale and translate back, so scaling pivots at the bottom centre of the 16x16
        // item.
        g.pose().translate(x + 8, y + 16);
        g.pose().scale(sx, sy);
        g.pose().translate(-8, -16); // squash anchored at the bottom edge
        g.item(stack, 0, 0);
        g.pose().popMatrix();
    }

    /** Draws hops and eat flashes on the hotbar when no screen is open. Hops between the hotbar and
     *  the rest of the inventory rise out of, or drop into, the hotbar slot. */
    static void drawHud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.gui.hud.isHidden() || mc.gui.screen() != null || (HOPS.isEmpty() && EATS.isEmpty())) return;
        float pt = delta.getGameTimeDeltaPartialTick(false);
        Inventory inv = mc.player.getInventory();
        for (Hop h : HOPS) drawHudHop(g, inv, h, pt);
        for (Eat eat : EATS) {
            float t = elapsed(eat.start(), pt) / (float) EAT_TICKS;
            // Only food slots 0..8 are on the hotbar.
            if (t < 0 || t >= 1 || eat.food() >= 9) continue;
            int cx = g.guiWidth() / 2;
            // Hotbar slot x is cx - 88 + 20*slot, so slot 0 is at cx - 88 and slot 8 at cx + 72.
            flash(g, cx - 90 + eat.food() * 20 + 2, g.guiHeight() - 19, t);
        }
    }

    private static void drawHudHop(GuiGraphicsExtractor g, Inventory inv, @Nullable Hop h, float pt) {
        float t = progress(h, pt);
        if (t < 0) return;
        boolean fromBar = h.from() < 9, toBar = h.to() < 9;
        if (!fromBar && !toBar) return; // neither end is on the hotbar
        // Reads the target slot, where the critter already is.
        ItemStack stack = inv.getItem(h.to());
        if (!PocketCritterItem.isCritter(stack)) return;
        int cx = g.guiWidth() / 2, y = g.guiHeight() - 19;
        // The end off the hotbar borrows the hotbar end's x, so the motion is purely vertical.
        float fx = fromBar ? cx - 90 + h.from() * 20 + 2 : cx - 90 + h.to() * 20 + 2;
        float tx = toBar ? cx - 90 + h.to() * 20 + 2 : cx - 90 + h.from() * 20 + 2;
        if (fromBar && toBar) {
            drawHop(g, stack, fx, y, tx, y, t, h.from() == h.to());
        } else if (fromBar) { // leaving the hotbar: first half of a hop straight up
            // The first 60% of the hop time plays hop progress 0..0.5. For example, t = 0.3 gives
            // 0.25.
            if (t < 0.6f) drawHop(g, stack, fx, y, fx, y - 14, t / 0.6f * 0.5f, false);
        } else { // arriving on the hotbar: second half of a hop down into the slot
            // The last 60% plays hop progress 0.5..1. For example, t = 0.7 gives 0.75.
            if (t > 0.4f) drawHop(g, stack, tx, y - 14, tx, y, 0.5f + (t - 0.4f) / 0.6f * 0.5f, false);
        }
    }
}
