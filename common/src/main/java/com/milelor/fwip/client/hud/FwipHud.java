package com.milelor.fwip.client.hud;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.FwipKeys;
import com.milelor.fwip.config.ClientValues;
import com.milelor.fwip.config.CoreValues;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.item.DartAmmo;
import com.milelor.fwip.item.DartItem;
import com.milelor.fwip.mixin.client.HudAccessor;
import com.milelor.fwip.platform.FwipClientHooks;
import com.milelor.fwip.stuck.StuckDart;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.jspecify.annotations.Nullable;

/**
 * The HUD layers, all registered through {@link FwipClientHooks} in {@link #init}:
 * <ul>
 *   <li><b>Sleepy vignette</b> — a vignette while sleepy is on you, fading out after.</li>
 *   <li><b>Selected dart</b> — the selected ammo drawn in an offhand-style slot beside the hotbar.</li>
 *   <li><b>Long-breath bubbles</b> — three air bubbles that fill while a blowgun is in use,
 *       popping as each fills and bobbing once all are full.</li>
 *   <li><b>Pull progress</b> — a small bar under the crosshair that fills while pulling out a stuck dart.</li>
 * </ul>
 * The state lives here and is gathered by a per-client tick; the render layers only read it.
 */
public final class FwipHud {

    private FwipHud() {}

    // ==================== shared ==========================================================

    /** The hotbar's offhand slot frames, one for each side. */
    private static final Identifier OFFHAND_LEFT = Identifier.withDefaultNamespace("hud/hotbar_offhand_left");
    private static final Identifier OFFHAND_RIGHT = Identifier.withDefaultNamespace("hud/hotbar_offhand_right");
    /** The breath bubbles: full, bursting, and empty. */
    private static final Identifier AIR = Identifier.withDefaultNamespace("hud/air");
    private static final Identifier AIR_BURSTING = Identifier.withDefaultNamespace("hud/air_bursting");
    private static final Identifier AIR_EMPTY = Identifier.withDefaultNamespace("hud/air_empty");
    /** The vanilla full-screen vignette texture the sleepy layer draws. */
    private static final Identifier VIGNETTE = Identifier.withDefaultNamespace("textures/misc/vignette.png");
    /** The pull-progress bar sprites, with a barbed fill variant. */
    private static final Identifier PULL_BACKGROUND = Fwip.id("hud/pull_background");
    private static final Identifier PULL_PROGRESS = Fwip.id("hud/pull_progress");
    private static final Identifier PULL_PROGRESS_BARBED = Fwip.id("hud/pull_progress_barbed");

    // ==================== selected-dart overlay message ===================================

    /**
     * The selected-dart readout: when the selected ammo dart changes, show its name as an overlay
     * message above the hotbar and hold it for {@link CoreValues.Pouch#NAME_TICKS} ticks.
     */
    private static @Nullable String lastDartKey = null;
    private static @Nullable Component lastName = null;
    private static int nameTicksLeft = 0;

    // ==================== long-breath bubbles =============================================

    private static final int BUBBLES = 3;
    /** Per-bubble light-up ticks. 0 = quiet; a short burst every time a bubble fills. */
    private static final int[] popTicks = new int[BUBBLES];
    /** Last tick's filled count, to detect the exact tick a bubble appears. */
    private static int filledBefore = 0;

    // ==================== sleepy vignette =================================================

    /** The sleepy vignette's current and last strength, lerped across the frame. */
    private static float vignette = 0.0F;
    private static float vignetteO = 0.0F;
    /** The sleepy effect, resolved from the id {@link DartTypes#SLEEPY} derives. */
    private static @Nullable Holder<MobEffect> sleepyEffect = null;

    /** Register the HUD layers, the per-client tick, and reset state on logout. */
    public static void init() {
        FwipClientHooks hooks = FwipClientHooks.INSTANCE;
        hooks.registerHudLayer(Fwip.id("sleepy_vignette"), FwipHud::sleepyVignette);
        hooks.registerHudLayer(Fwip.id("selected_dart"), FwipHud::selectedDart);
        hooks.registerHudLayer(Fwip.id("long_breath"), FwipHud::longBreath);
        // The pull-progress bar, just under the crosshair.
        hooks.registerHudLayer(Fwip.id("pull_progress"), FwipHud::pullProgress);
        FwipClient.onClientTick(FwipHud::tick);
        FwipClient.onLogout(() -> {
            // Clearing the key makes the first dart in the next world latch silently instead of
            // showing its name.
            lastDartKey = null;
            lastName = null;
            nameTicksLeft = 0;
            vignetteO = 0.0F;
            vignette = 0.0F;
        });
    }

    /** Whether the HUD is hidden (no player, F1, no mode, or spectator). */
    private static boolean hidden(Minecraft mc) {
        // The game mode is checked for null before it is read. The layers rely on this check to
        // dereference mc.player and mc.gameMode.
        return mc.player == null
                || mc.gui.hud.isHidden()
                || mc.gameMode == null
                || mc.gameMode.getPlayerMode() == GameType.SPECTATOR;
    }

    private static boolean holdsBlowgun(Player p) {
        return p.getMainHandItem().getItem() instanceof BlowgunItem
                || p.getOffhandItem().getItem() instanceof BlowgunItem;
    }

    // ==================== shared client tick ==============================================

    /** The per-client tick: gather everything the HUD layers need, build no pixels here. */
    private static void tick(Minecraft mc) {
        Player p = mc.player;
        if (p == null) {
            return;
        }
        tickName(mc, p);
        tickBreath(p);
        tickVignette(p);
    }

    // ==================== tick: selected-dart name ========================================

    /** Show the selected dart's name as an overlay message when it changes, then hold it briefly. */
    private static void tickName(Minecraft mc, Player p) {
        String key = null; // identifies the selected ammo, so an item, barbed, source or slot change surfaces too.
        Component name = null;
        if (holdsBlowgun(p)) {
            DartAmmo.Ammo ammo = DartAmmo.find(p);
            if (ammo != null) {
                ItemStack s = ammo.stack();
                // Source and slot are part of the key, so the same item moved to another slot or
                // source counts as a change. The "#b" suffix tells barbed darts apart from plain
                // ones.
                key = s.getItem() + (DartItem.isBarbed(s) ? "#b" : "") + "#" + ammo.source() + "#" + ammo.slot();
                name = s.getHoverName();
            }
        }
        // On the first tick we latch onto the ammo already in hand without surfacing it; after that,
        // a change shows the new dart's name.
        if (key != null && !key.equals(lastDartKey) && lastDartKey != null && ClientValues.Hud.SHOW_NAME.on()) {
            // Post the name as an overlay message (held above the hotbar).
            mc.gui.hud.setOverlayMessage(name, false);
            nameTicksLeft = CoreValues.Pouch.NAME_TICKS.i();
            lastName = name;
        }
        // While a blowgun is held but no ammo is found, the old key is kept, so finding the same
        // dart again shows no name. Putting the blowgun away clears the key, so drawing it again
        // latches without a message.
        if (key != null || !holdsBlowgun(p)) {
            lastDartKey = key;
        }

        if (nameTicksLeft > 0) {
            // Cap our own name message to the remaining window; other overlay messages are left alone.
            HudAccessor hud = (HudAccessor) mc.gui.hud;
            Component shown = hud.fwip$overlayMessage();
            // This only matches when the overlay still shows our name text. It only ever shortens
            // the display time, so a newer or shorter message is left as it is.
            if (shown != null && lastName != null && shown.getString().equals(lastName.getString())
                    && hud.fwip$overlayTime() > nameTicksLeft) {
                hud.fwip$setOverlayTime(nameTicksLeft);
            }
            // This counts down every tick, even after another message has replaced ours.
            nameTicksLeft--;
        }
    }

    // ==================== layer: selected-dart slot =======================================

    /**
     * Draws the selected ammo in an offhand-style slot beside the hotbar, item and count only. The
     * name is shown as an overlay message instead ({@link #tickName}).
     */
    private static void selectedDart(GuiGraphicsExtractor g, net.minecraft.client.DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (hidden(mc) || !ClientValues.Hud.SHOW_SLOT.on()) {
            return;
        }
        Player p = mc.player;
        if (!holdsBlowgun(p)) {
            return;
        }
        DartAmmo.Ammo ammo = DartAmmo.find(p);
        if (ammo == null) {
            return;
        }
        ItemStack stack = ammo.stack();

        // The slot goes left of the hotbar unless vanilla's offhand slot is already shown there,
        // in which case it goes right.
        HumanoidArm offhandArm = p.getMainArm().getOpposite();
        boolean offhandShownLeft = !p.getOffhandItem().isEmpty() && offhandArm == HumanoidArm.LEFT;
        boolean right = offhandShownLeft;
        if (ammo.source() == DartAmmo.Source.OFFHAND) {
            // For offhand ammo, the side depends only on which arm is the offhand, not on whether
            // vanilla's slot is showing.
            right = offhandArm == HumanoidArm.LEFT;
        }
        int cx = g.guiWidth() / 2 + ClientValues.Hud.SLOT_X.i();
        int bottom = g.guiHeight() + ClientValues.Hud.SLOT_Y.i();
        // Icon row inside the frame, shared by both sides.
        int itemY = bottom - 16 - 3;

        if (right) {
            // 91 is half the hotbar width. The 29x24 frame sits just past the right edge, and the
            // item is 10px inside it.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, OFFHAND_RIGHT, cx + 91, bottom - 23, 29, 24);
            drawItem(g, mc, p, stack, cx + 91 + 10, itemY, ammo);
        } else {
            // The frame ends at the hotbar's left edge, and the item is 3px inside the frame's
            // left side.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, OFFHAND_LEFT, cx - 91 - 29, bottom - 23, 29, 24);
            drawItem(g, mc, p, stack, cx - 91 - 26, itemY, ammo);
        }
    }

    /**
     * Draw the selected ammo's item at the given position, with its decorations unless the ammo
     * comes from creative.
     */
    private static void drawItem(GuiGraphicsExtractor g, Minecraft mc, Player p, ItemStack stack, int x, int y,
                                 DartAmmo.Ammo ammo) {
        g.item(p, stack, x, y, 7); // fixed seed
        if (ammo.source() != DartAmmo.Source.CREATIVE) {
            g.itemDecorations(mc.font, stack, x, y);
        }
    }

    // ==================== layer: long-breath bubbles ======================================

    /**
     * Three bubbles above the air row that fill while a blowgun is in use out of water, popping as
     * each fills and bobbing once all are full.
     */
    private static void longBreath(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (hidden(mc) || !ClientValues.Hud.SHOW_BREATH.on()) {
            return;
        }
        Player p = mc.player;
        // Both checks are needed: the use item can still be a blowgun after use has stopped.
        if (!(p.getUseItem().getItem() instanceof BlowgunItem) || !p.isUsingItem()
                || p.isEyeInFluid(FluidTags.WATER)) {
            return;
        }
        float pt = delta.getGameTimeDeltaPartialTick(false);
        int filled = filledBubbles(p, pt);

        // Anchored to the hotbar's right edge, one row above the vanilla air bubbles.
        int xRight = g.guiWidth() / 2 + 91 + ClientValues.Hud.BREATH_X.i();
        int y = g.guiHeight() - 39 - 10 + ClientValues.Hud.BREATH_Y.i(); // 10px above the air row
        // A game mode that cannot hurt the player hides the air row, so the bubbles drop to just
        // above the hotbar.
        if (!mc.gameMode.canHurtPlayer()) {
            y = g.guiHeight() - 32 + ClientValues.Hud.BREATH_Y.i(); // air hidden, so sit on the bar
        } else if (p.getAirSupply() < p.getMaxAirSupply()) {
            y -= 10; // the air bubbles are showing, so clear them
        }
        boolean full = filled >= BUBBLES;
        for (int i = 0; i < BUBBLES; i++) {
            // Bubbles run right to left, 8px apart.
            int bx = xRight - i * 8 - 9;
            // Only the steady full state bobs, a gentle sine each bubble offset by phase.
            int by = y + (full ? Math.round(Mth.sin((p.tickCount + pt) * 0.35F + i * 0.9F) * 0.6F) : 0);
            Identifier sprite = i < filled ? (popTicks[i] > 0 ? AIR_BURSTING : AIR) : AIR_EMPTY;
            g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, bx, by, 9, 9);
        }
    }

    /**
     * How many bubbles are full: the blowgun's use time over the hold time, scaled to
     * {@link #BUBBLES}; 0 when not using a blowgun or underwater.
     */
    private static int filledBubbles(Player p, float partialTick) {
        var item = p.getUseItem().getItem();
        if (!(item instanceof BlowgunItem) || p.isEyeInFluid(FluidTags.WATER)) {
            return 0;
        }
        int hold = Math.max(1, CoreValues.LongBreath.HOLD_TICKS.i());
        // Hold is at least one tick, so a zero setting cannot divide by zero. Progress is capped
        // at 1, so the count never passes BUBBLES. For example, with a hold of 40, 20 ticks used
        // and a partial tick of 0.5, progress is 0.5125, or 1.54 bubbles, so one is full.
        float progress = Math.min(1.0F, (p.getTicksUsingItem() + partialTick) / (float) hold);
        // The small epsilon keeps an exact third from flooring one short under float error: with a
        // hold of 30 ticks and 10 ticks used, progress times three should be 1 but can land at
        // 0.99999; the epsilon makes it count as one bubble.
        return Math.min(BUBBLES, (int) Math.floor(progress * BUBBLES + 0.0001F));
    }

    /** Per-tick: count down each bubble's pop timer and start it on bubbles that just filled. */
    private static void tickBreath(Player p) {
        for (int i = 0; i < BUBBLES; i++) {
            if (popTicks[i] > 0) {
                popTicks[i]--;
            }
        }
        // This counts whole ticks only, so a pop starts on the tick the bubble fills, whatever the
        // frame timing.
        int filled = filledBubbles(p, 0.0F);
        // A bubble pops on the exact tick it appears (when the count rises onto it).
        if (filled > filledBefore) {
            // This starts at the old count, so every bubble crossed in one tick pops, even when a
            // short hold fills two or three at once.
            for (int i = filledBefore; i < filled; i++) {
                popTicks[i] = 2; // show the bursting sprite for a couple of ticks
            }
        }
        // The count drops to zero when use stops or the player goes underwater, so the next draw
        // pops each bubble again.
        filledBefore = filled;
    }

    // ==================== sleepy vignette =================================================

    /**
     * The sleepy vignette: the vanilla vignette texture drawn over the whole screen, its strength
     * lerped across the frame and scaled by the accessibility setting.
     */
    private static void sleepyVignette(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        float a = Mth.lerp(delta.getGameTimeDeltaPartialTick(false), vignetteO, vignette);
        float strength = a * ClientValues.Accessibility.VIGNETTE_STRENGTH.f() * 0.9F;
        // Below this threshold the draw is skipped, so a faded-out vignette costs nothing.
        if (strength <= 0.003F) {
            return;
        }
        // Strength is carried in the colour channels, with alpha fixed at 1.
        int color = ARGB.colorFromFloat(1.0F, strength, strength, strength);
        g.blit(RenderPipelines.VIGNETTE, VIGNETTE, 0, 0, 0.0F, 0.0F,
                g.guiWidth(), g.guiHeight(), g.guiWidth(), g.guiHeight(), color);
    }

    /**
     * Smooth {@link #vignette} toward a sleepy-derived target: one while sleepy has at least 20 ticks
     * left (or is infinite), falling to zero as it expires. Fades in slower than it fades out.
     */
    private static void tickVignette(Player p) {
        // The old value is saved before stepping, so the render layer can lerp between the two.
        vignetteO = vignette;
        float target = 0.0F;
        Holder<MobEffect> sleepy = sleepyEffect();
        if (sleepy != null && ClientValues.Visuals.SLEEPY_VIGNETTE.on()) {
            MobEffectInstance inst = p.getEffect(sleepy);
            if (inst != null) {
                // Below 20 ticks the target falls off linearly; for example, 10 ticks left gives
                // 0.5.
                target = inst.isInfiniteDuration()
                        ? 1.0F
                        : Math.min(1.0F, inst.getDuration() / 20.0F);
            }
        }
        // Fading in moves 0.04 per tick, so it takes 25 ticks to go from 0 to 1. Fading out moves
        // 0.08 per tick, which takes about 13 ticks.
        float speed = target > vignette ? 0.04F : 0.08F;
        vignette += Mth.clamp(target - vignette, -speed, speed);
    }

    /** The sleepy effect, looked up lazily until the registry has it. */
    private static @Nullable Holder<MobEffect> sleepyEffect() {
        if (sleepyEffect == null) {
            // While the effect is missing, the lookup runs again each tick. Once found, it stays
            // cached for the life of the client, including after logout.
            sleepyEffect = BuiltInRegistries.MOB_EFFECT.get(com.milelor.fwip.Fwip.id(DartTypes.SLEEPY.path()))
                    .map(h -> (Holder<MobEffect>) h)
                    .orElse(null);
        }
        return sleepyEffect;
    }

    // ==================== layer: pull progress ============================================

    /**
     * A small horizontal bar under the crosshair that fills left→right while a stuck dart is being
     * pulled ({@code FwipKeys.pullTicks()}), over the newest stuck dart's pull duration.
     */
    private static void pullProgress(GuiGraphicsExtractor g, net.minecraft.client.DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (hidden(mc) || !ClientValues.Hud.SHOW_PULL.on()) {
            return;
        }
        int ticks = FwipKeys.pullTicks();
        if (ticks <= 0) {
            return;
        }
        List<StuckDart> stuck = ClientState.stuck(mc.player);
        if (stuck.isEmpty()) {
            return;
        }
        // The newest stuck dart sets the pull time, with its own setting for barbed darts.
        StuckDart newest = stuck.get(stuck.size() - 1);
        int need = newest.barbed() ? CoreValues.Pulling.PLAYER_PULL_TICKS_BARBED.i() : CoreValues.Pulling.PLAYER_PULL_TICKS.i();
        // A need of zero is treated as one tick, so there is no division by zero. The partial tick
        // lets the bar fill smoothly between ticks.
        float progress = Mth.clamp((ticks + delta.getGameTimeDeltaPartialTick(false)) / Math.max(1, need), 0.0F, 1.0F);
        int w = 24;
        int h = 6;
        int x = g.guiWidth() / 2 - w / 2 + ClientValues.Hud.PULL_X.i();
        int y = g.guiHeight() / 2 + 10 + ClientValues.Hud.PULL_Y.i();
        g.blitSprite(RenderPipelines.GUI_TEXTURED, PULL_BACKGROUND, x, y, w, h);
        // For example, with need 20 and 10 ticks pulled, progress is 0.5 and the fill is 12 of 24
        // pixels.
        int fill = Math.round(progress * w);
        if (fill > 0) {
            // The sprite is cropped to its left fill pixels rather than stretched, so the barbs
            // keep their shape as the bar grows.
            g.blitSprite(RenderPipelines.GUI_TEXTURED, newest.barbed() ? PULL_PROGRESS_BARBED : PULL_PROGRESS,
                    w, h, 0, 0, x, y, fill, h);
        }
    }
}
