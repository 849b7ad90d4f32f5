package com.milelor.fwip.client.absurd.motion;

import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveDart;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectiveGrabs;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectivePayloads;
import com.milelor.fwip.dart.behavior.absurd.motion.PerspectivePlacement;
import com.milelor.fwip.item.BlowgunItem;
import com.milelor.fwip.platform.FwipNetwork;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Client side of the Perspective Dart: grabbing a mob with the blowgun, scroll-driven scaling, keeping the held mob in view, and the HUD. */
final class PerspectiveClient {
    private PerspectiveClient() {}

    /** Viewfinder texture drawn at screen center while holding. */
    static final Identifier VIEWFINDER = Fwip.id("textures/gui/absurd_motion/perspective_viewfinder.png");

    /** The currently held perspective mob (between confirmed grab and release), else {@code null}. */
    private static PerspectivePayloads.@Nullable State held;

    /** The mob a grab request is in flight for ({@code -1} when none). */
    private static int pendingId = -1;
    private static long pendingAt;

    /** Tick counter pacing the keep-alive grab message. */
    private static int beat;

    /** Game time the current hold began, for timing the scroll hint. */
    private static long heldSince;

    /** Most recent placement; scroll steps start from it. */
    private static PerspectivePlacement.@Nullable Placed last;

    /** Scale factor shown by the HUD. */
    private static double shownScale = 1;

    /** Shown scale relative to the other reference scale from the server. */
    private static double shownMult = 1;

    /** Whether scrolling has taken over the log ratio. */
    private static boolean manual;

    /** Target log ratio, and the eased shown value with its previous-tick value. */
    private static double target;
    private static double shown;
    private static double shownO;

    /** Last pushed log ratio, so unchanged values are not sent again. */
    private static double sent = Double.NaN;

    /** Scroll streak state for the accelerating step. */
    private static int streak;
    private static int streakDir;
    private static long lastNotchMs;

    /** Notches that arrived before a placement existed, applied once one does. */
    private static int pendingNotches;

    static void init() {
        // The state payload is handled on the client thread. A negative mob id ends the hold; any
        // other id starts a fresh one with easing, streak and push state cleared.
        PerspectivePayloads.clientHandler = s -> Minecraft.getInstance().execute(() -> {
            if (s.mobId() < 0) {
                reset();
            } else {
                // The mob from a previous hold gets its physics back before the new state is
                // adopted.
                restoreCopy();
                held = s;
                Minecraft mc = Minecraft.getInstance();
                heldSince = mc.level != null ? mc.level.getGameTime() : 0L;
                last = null;
                manual = false;
                shownO = shown = target = 0;
                sent = Double.NaN;
                streak = 0;
                shownScale = s.hold().s0();
                // The floor of 1e-300 prevents division by zero; a zero or negative reference
                // gives a huge multiplier instead of infinity or NaN.
                shownMult = s.hold().s0() / Math.max(1e-300, s.other());
                LocalPlayer p = mc.player;
                if (p != null && p.isUsingItem() && p.getUseItem().getItem() instanceof BlowgunItem) p.stopUsingItem();
            }
            // Either answer ends the in-flight request.
            pendingId = -1;
        });
        PerspectiveGrabs.clientClick = (player, stack, hand) -> {
            if (!(player instanceof LocalPlayer lp)) return null;
            // Settled hold or a grab already in flight: swallow the right-click.
            if (held != null || pendingId >= 0) return InteractionResult.CONSUME;
            Mob m = pick(lp);
            if (m == null) return null;
            pendingId = m.getId();
            pendingAt = player.level().getGameTime();
            pendingNotches = 0;
            // Grab kinds used here: 0 requests a mob, 1 is the keep-alive, 2 releases.
            FwipNetwork.INSTANCE.sendToServer(new PerspectivePayloads.Grab(0, m.getId()));
            return InteractionResult.CONSUME;
        };
        FwipClient.onClientTick(PerspectiveClient::tick);
        FwipClient.addRenderStateExtractor(PerspectiveClient::extract);
        FwipClient.onMouseScroll(PerspectiveClient::scroll);
        FwipClient.onLogout(PerspectiveClient::reset);
    }

    /** Drops all client hold state. */
    private static void reset() {
        held = null;
        pendingId = -1;
        pendingNotches = 0;
        last = null;
        manual = false;
        restoreCopy();
    }

    /** Re-enables physics on the mob last mounted client-side. */
    private static void restoreCopy() {
        Minecraft mc = Minecraft.getInstance();
        // Physics is restored only if the entity is still loaded; the id is cleared either way.
        if (copyId >= 0 && mc.level != null && mc.level.getEntity(copyId) instanceof Entity e) e.noPhysics = false;
        copyId = -1;
    }

    /** Id of the mob whose client copy has physics disabled, or {@code -1}. */
    private static int copyId = -1;

    /** True while a captive is held. */
    static boolean holding() { return held != null; }

    /** Picks the nearest grabbable mob along the look ray within range, skipping ones hidden behind blocks. */
    private static @Nullable Mob pick(LocalPlayer p) {
        ClientLevel level = (ClientLevel) p.level();
        PerspectiveDart dart = PerspectiveDart.get();
        double range = dart.grabRange.d();
        double margin = dart.aimTolerance.d();
        Vec3 eye = p.getEyePosition();
        Vec3 end = eye.add(p.getViewVector(1).scale(range));
        Mob best = null;
        double bestD = Double.MAX_VALUE;
        // The search box is wider than the range so mobs whose aim-inflated box reaches the ray's
        // end are still found.
        for (Entity e : level.getEntities(p, p.getBoundingBox().inflate(range + 2), candidate -> candidate instanceof Mob m && m.isAlive())) {
            int owner = ClientState.visual(e, "fwip:perspective_owner");
            // Owner values 0 and -2 are always skipped; a positive owner must be this player;
            // other negatives pass.
            if (owner == 0 || owner == -2) continue;
            if (owner > 0 && owner != p.getId()) continue;
            AABB box = e.getBoundingBox().inflate(margin);
            double d;
            var at = box.clip(eye, end);
            if (at.isPresent()) d = eye.distanceTo(at.get());
            else if (box.contains(eye)) d = 0;
            else continue;
            if (at.isPresent()) {
                BlockHitResult hit = level.clip(new ClipContext(eye, at.get(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // A block only hides the mob when hit more than 0.05 blocks before the mob's box,
                // so mobs against a wall stay pickable.
                if (hit.getType() != HitResult.Type.MISS && eye.distanceTo(hit.getLocation()) < d - 0.05) continue;
            }
            // Strict comparison keeps the first of equally near mobs.
            if (d < bestD) { bestD = d; best = (Mob) e; }
        }
        return best;
    }

    /** Turns a scroll event into whole notches while holding or grabbing; queues them until a placement exists. */
    private static boolean scroll(Minecraft mc, double scrollX, double scrollY) {
        if (held == null && pendingId < 0) return false;
        // Gated by the dart's scroll-wheel setting.
        if (!PerspectiveDart.get().scrollWheel.on()) return false;
        if (mc.player == null) return false;
        // Vertical wins; horizontal-only scrolling still works.
        double w = scrollY != 0 ? scrollY : -scrollX;
        // Zero or non-finite scrolling is swallowed without producing notches.
        if (w == 0 || !Double.isFinite(w)) return true;
        // Whole notches only: at least one and at most 64 per event.
        long n = Math.min(64, Math.max(1, Math.round(Math.abs(w))));
        int dir = (int) Math.signum(w) * (int) n;
        // Optional client-side inversion.
        if (PerspectiveDart.Client.INVERT_SCROLL.on()) dir = -dir;
        if (held != null && last != null) notches(dir);
        else pendingNotches += dir;
        return true;
    }

    /** Moves the target log ratio by the given notches, with steps growing over a same-direction streak. */
    private static void notches(int n) {
        PerspectivePayloads.State h = held;
        PerspectivePlacement.Placed at = last;
        if (h == null || at == null || n == 0) return;
        PerspectiveDart dart = PerspectiveDart.get();
        // The first notch seeds target and shown from the current placement so easing starts where
        // the mob already is.
        if (!manual) {
            manual = true;
            shownO = shown = target = at.logRatio();
        }
        long now = Util.getMillis();
        double base = Math.log(dart.scrollStep.d());
        double accel = dart.scrollAcceleration.d();
        double most = Math.log(dart.scrollMaxStep.d());
        // The streak setting is in ticks, at 50 ms per tick.
        long streakMs = dart.scrollStreak.i() * 50L;
        int dir = Integer.signum(n);
        for (int i = 0; i < Math.abs(n); i++) {
            // All notches of one event share the same timestamp, so an event of three notches
            // extends the streak by three; a direction change or a gap longer than the streak
            // window restarts it at 1.
            streak = dir == streakDir && now - lastNotchMs <= streakMs ? streak + 1 : 1;
            streakDir = dir;
            lastNotchMs = now;
            // Step grows with the streak, capped per notch.
            double step = Math.min(most, base * Math.pow(accel, Math.min(400, streak - 1)));
            // Growing from a blocked placement starts at the real ratio; shrinking starts from the lower of target and real.
            double from = dir > 0 ? (at.blocked() ? at.logRatio() : target) : Math.min(target, at.logRatio());
            // The target always stays inside the hold's log bounds, whatever the streak.
            target = Mth.clamp(from + dir * step, h.hold().logMin(), h.hold().logMax());
        }
    }

    /** Eases the shown log ratio toward the target, limited per tick to just under the largest push the server accepts. */
    private static void glide() {
        shownO = shown;
        int ease = PerspectiveDart.get().scrollEase.i();
        // An ease of 0 or less jumps straight to the target; ease 4 closes about 22% of the
        // remaining gap per tick.
        double step = (target - shown) * (ease <= 0 ? 1.0 : 1.0 - Math.exp(-1.0 / ease));
        // The 2% margin keeps each eased step strictly under the server's per-message limit.
        double most = PerspectiveDart.get().maxPushPerMessage() * 0.98;
        shown += Mth.clamp(step, -most, most);
        // Snapping ends the exponential tail so the value settles and pushes stop.
        if (Math.abs(target - shown) < 1e-7) shown = target;
    }

    /** The displayed log ratio, interpolated within the tick. */
    private static double shownAt(float partialTick) { return Mth.lerp(partialTick, shownO, shown); }

    /** Sends the shown log ratio as a push when it actually moved. */
    private static void sendPush() {
        PerspectivePayloads.State h = held;
        if (!manual || h == null) return;
        // The tolerance is relative for large values and 1e-9 absolute below 1. NaN in sent forces
        // the first push after a new hold.
        if (!Double.isNaN(sent) && Math.abs(shown - sent) <= 1e-9 * Math.max(1.0, Math.abs(shown))) return;
        sent = shown;
        FwipNetwork.INSTANCE.sendToServer(new PerspectivePayloads.Push(h.mobId(), shown));
    }

    private static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null || mc.level == null) {
            reset();
            return;
        }
        // A grab the server did not answer within 20 ticks: forget it and its queued notches.
        if (pendingId >= 0 && mc.level.getGameTime() - pendingAt > 20) {
            pendingId = -1;
            pendingNotches = 0;
        }
        if (held == null && pendingId < 0) return;

        boolean down = mc.options.keyUse.isDown() && mc.gui.screen() == null
                && (p.getMainHandItem().getItem() instanceof BlowgunItem || p.getOffhandItem().getItem() instanceof BlowgunItem);
        // Use key released, a screen open or no blowgun in hand: push the last value and release.
        if (!down) {
            // The final value is pushed before the release so the last scroll is not lost.
            if (held != null) sendPush();
            FwipNetwork.INSTANCE.sendToServer(new PerspectivePayloads.Grab(2, 0));
            reset();
            return;
        }
        PerspectivePayloads.State h = held;
        if (h == null) return;
        // Keep-alive every fourth tick.
        if (++beat % 4 == 0) FwipNetwork.INSTANCE.sendToServer(new PerspectivePayloads.Grab(1, h.mobId()));
        if (manual) glide();
        sendPush();

        // With the mob not loaded client-side, the HUD still follows the eased value once
        // scrolling has taken over.
        if (!(mc.level.getEntity(h.mobId()) instanceof LivingEntity mob) || mob.isRemoved()) {
            if (manual) readout(h, shown);
            return;
        }
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f);
        // Until scrolling takes over, NaN is passed instead of a wanted ratio.
        PerspectivePlacement.Placed t = place(mob, p, eye, look, manual ? shown : Double.NaN);
        // Queued notches are applied only after place has set last, so they start from a real
        // placement.
        if (pendingNotches != 0 && last != null) {
            int n = pendingNotches;
            pendingNotches = 0;
            notches(n);
        }
        if (t != null) keepInView(mc, mob, eye, look, h, t);
    }

    /** Plans the mob's placement for the given aim and wanted log ratio, caching it and updating the HUD values. */
    private static PerspectivePlacement.@Nullable Placed place(LivingEntity mob, LocalPlayer p, Vec3 eye, Vec3 look, double wantLog) {
        PerspectivePayloads.State h = held;
        if (h == null) return null;
        PerspectivePlacement.Placed t = PerspectivePlacement.placeTrue(mob.level(), mob, p, eye, look, h.hold(), wantLog);
        if (t != null) {
            last = t;
            readout(h, t.logRatio());
        }
        return t;
    }

    /** Updates the HUD values for a log ratio. */
    private static void readout(PerspectivePayloads.State h, double logRatio) {
        shownScale = h.hold().scale(logRatio);
        shownMult = shownScale / Math.max(1e-300, h.other());
    }

    /** Far draw bound: the configured limit, capped to three quarters of the render distance and at least four blocks. */
    private static double drawFar(Minecraft mc) {
        // Example: render distance 12 chunks gives 144 blocks, so a limit of 200 draws at 144; the
        // result is never below 4.
        return Math.max(4, Math.min(PerspectiveDart.Client.DRAW_FAR.d(), mc.options.getEffectiveRenderDistance() * 16.0 * 0.75));
    }

    /** Moves the held mob client-side to its drawn position without physics and resizes its bounding box to match. */
    private static void keepInView(Minecraft mc, LivingEntity mob, Vec3 eye, Vec3 look, PerspectivePayloads.State h, PerspectivePlacement.Placed t) {
        PerspectivePlacement.Result r = PerspectivePlacement.drawn(eye, look, h.hold(), t, PerspectiveDart.Client.DRAW_NEAR.d(), drawFar(mc));
        Vec3 feet = r.feet();
        mob.setPos(feet.x, feet.y, feet.z);
        // Old positions match the new one so render interpolation does not sweep from the previous
        // spot.
        mob.xOld = mob.xo = feet.x;
        mob.yOld = mob.yo = feet.y;
        mob.zOld = mob.zo = feet.z;
        mob.noPhysics = true;
        mob.walkAnimation.stop();
        mob.yBodyRot = mob.yBodyRotO = mob.getYRot();
        // Recorded so restoreCopy can turn physics back on after release or a new hold.
        copyId = mob.getId();
        double hw = r.width() * 0.5;
        // The box is centered on the feet horizontally and rises the drawn height from them.
        mob.setBoundingBox(new AABB(feet.x - hw, feet.y, feet.z - hw, feet.x + hw, feet.y + r.height(), feet.z + hw));
    }

    /** Each frame, places the held mob's render state at its drawn position from the camera and scales it to the drawn scale. */
    private static void extract(Entity entity, EntityRenderState state, float partialTick) {
        PerspectivePayloads.State h = held;
        if (h == null || entity.getId() != h.mobId()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (p == null || !(entity instanceof LivingEntity living)) return;
        // The camera position is used per frame, so the drawn mob tracks the view between ticks.
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        Vec3 look = p.getViewVector(partialTick);
        // This also refreshes last and the HUD every frame.
        PerspectivePlacement.Placed t = place(living, p, eye, look, manual ? shownAt(partialTick) : Double.NaN);
        if (t == null) return;
        PerspectivePlacement.Result r = PerspectivePlacement.drawn(eye, look, h.hold(), t, PerspectiveDart.Client.DRAW_NEAR.d(), drawFar(mc));
        Vec3 feet = r.feet();
        state.x = feet.x;
        state.y = feet.y;
        state.z = feet.z;
        double attr = living.getAttributeValue(Attributes.SCALE);
        // Scale relative to the mob's own scale attribute so other render-side scaling is kept.
        if (state instanceof LivingEntityRenderState ls && attr > 0) ls.scale = (float) (ls.scale * (r.scale() / attr));
    }

    /** Viewfinder at screen center with the scale readout, plus a scroll hint for a while after grabbing. */
    static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        if (held == null) return;
        Minecraft mc = Minecraft.getInstance();
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        int s = 48;
        g.blit(RenderPipelines.GUI_TEXTURED, VIEWFINDER, cx - s / 2, cy - s / 2, 0, 0, s, s, s, s);
        Component text = Component.translatable("fwip.hud.perspective.scale", PerspectiveDart.formatScale(shownMult));
        int w = mc.font.width(text);
        g.text(mc.font, text, cx - w / 2, cy + s / 2 + 3, -1, true);
        // Scroll hint: shown for a configurable time after grabbing, until the first notch.
        int hint = PerspectiveDart.Client.HINT_TIME.i();
        if (!manual && hint > 0 && mc.level != null && mc.level.getGameTime() - heldSince < hint) {
            Component line = Component.translatable("fwip.hud.perspective.scroll_hint");
            g.text(mc.font, line, cx - mc.font.width(line) / 2, cy + s / 2 + 14, 0xFFB8C4CC, true);
        }
    }

    /** The scale factor last computed for the HUD. */
    static double shownScale() { return shownScale; }

    static double shownMultiplier() { return shownMult; }

    /** Whether scrolling has taken over the ratio, which also hides the scroll hint. */
    static boolean pushed() { return manual; }
}
