package com.milelor.fwip.client.movement1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.behavior.movement.BubbleDart;
import com.milelor.fwip.dart.behavior.movement.DartBubble;
import com.milelor.fwip.dart.behavior.movement.Movement1;
import com.milelor.fwip.dart.behavior.movement.RewindDart;
import com.milelor.fwip.dart.behavior.movement.ShadowPin;
import com.milelor.fwip.dart.behavior.movement.TetherRope;
import com.milelor.fwip.network.payload.DartFxPayload;
import com.milelor.fwip.pull.PullPhase;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Movement 1 client coordinator: render-state extraction, local-player tick assists (bubble ride,
 * leashes, rewind path), and the body transforms (heavy squash, pin bow, bubble wobble). Behavior
 * classes reach it through the hooks set in {@link #init()}. */
public final class Movement1Client {
    private Movement1Client() {}

    // entity id -> dart (bubble rides), and smoothed target values for the body reactions
    private static final Int2ObjectMap<DartBubble> BUBBLED = new Int2ObjectOpenHashMap<>();
    /**
     * The layout is {eased value, game time of the last update}. BOW uses the same layout.
     */
    private static final Int2ObjectMap<double[]> HEAVY = new Int2ObjectOpenHashMap<>(); // {value, lastTick}
    private static final Int2ObjectMap<double[]> BOW = new Int2ObjectOpenHashMap<>();

    /**
     * Installs the client hooks the behavior classes call, plus the per-frame extractor, the tick
     * and the logout reset.
     */
    static void init() {
        DartBubble.clientTick = Movement1Client::bubbleTick;
        ShadowPin.clientTick = Movement1Client::pinTick;
        TetherRope.clientTick = Movement1Client::ropeTick;
        // The entity counts as rewinding only while its rewind visual state is exactly 2.
        RewindDart.clientRewinding = e -> ClientState.visual(e, "fwip:rewind") == 2;

        FwipClient.addRenderStateExtractor(Movement1Client::extract);
        FwipClient.onClientTick(Movement1Client::tick);
        FwipClient.onLogout(Movement1Client::clear);
    }

    /**
     * Entity ids only mean something within one session, so all per-entity state and any playback
     * are dropped on logout.
     */
    static void clear() {
        BUBBLED.clear();
        HEAVY.clear();
        BOW.clear();
        playing = false;
        pathCount = 0;
        hitPos = null;
        RewindEchoRenderer.clear();
    }

    private static void bubbleTick(DartBubble b) {
        // Recorded for every bubble, not just the local player's, because extract reads this map
        // to drive the wobble on any entity.
        BUBBLED.put(b.targetId(), b);
        Minecraft mc = Minecraft.getInstance();
        var p = mc.player;
        BubbleDart bd = BubbleDart.get();
        if (p == null || bd == null || p.getId() != b.targetId()) return;
        // carry the bubbled local player toward the bubble's feet height, cancelling fall damage
        double want = BubbleDart.feetY(b.anchorY(), b.riseTo(), b.riseTicks(), b.age(1.0f), bd.hoverBob(), bd.hoverBobTicks());
        // Clamped to ±0.6 blocks per tick. Horizontal motion is zeroed, so the carried player
        // cannot drift sideways.
        p.setDeltaMovement(0, Mth.clamp(want - p.getY(), -0.6, 0.6), 0); // a vertical carry, never a fling
        p.resetFallDistance();
    }

    private static void pinTick(ShadowPin pin) {
        var p = Minecraft.getInstance().player;
        if (p != null && p.getId() == pin.targetId()) {
            Movement1.leash(p, pin.position(), pin.radius(), true);
        }
    }

    private static void ropeTick(TetherRope rope) {
        var p = Minecraft.getInstance().player;
        if (p == null) return;
        double len = rope.length();
        if (rope.isBlockTie()) {
            // block-tie: the free end is pulled to its anchor
            if (rope.endBId() == p.getId()) Movement1.leash(p, rope.anchor(), len, false);
            return;
        }
        LivingEntity a = rope.endA(), b = rope.endB();
        if (a == null || b == null || (a != p && b != p)) return;
        var other = a == p ? b : a;
        double mine = TetherRope.size(p), theirs = TetherRope.size(other);
        // Both clients take this branch for equal sizes, each leashing to the midpoint with half
        // the length. The heavier end gets no correction at all.
        if (Math.abs(mine - theirs) < 1.0e-6) { //equal scale -> both lean toward the midpoint
            Movement1.leash(p, p.position().add(other.position()).scale(0.5), len * 0.5, false);
        } else if (mine < theirs) {
            Movement1.leash(p, other.position(), len, false); //I'm lighter -> I get pulled
        }
    }

    // ---------- rewind path replay (own client) ----------
    private static double[] px = new double[0], py = new double[0], pz = new double[0];
    private static int pathCount, playTick, playLength;
    private static boolean playing;
    private static @Nullable Vec3 hitPos;

    static void path(ClientLevel level, DartFxPayload fx) {
        var p = Minecraft.getInstance().player;
        if (p == null || fx.entityA() != p.getId()) return;
        // The count is at least 1. The arrays only ever grow, and every payload rewrites
        // pathCount.
        int count = Math.max(1, fx.data());
        if (px.length < count) {
            px = new double[count];
            py = new double[count];
            pz = new double[count];
        }
        pathCount = count;
        // each payload carries two consecutive path points, at index i and i + 1
        int i = fx.entityB();
        if (i >= 0 && i < count) {
            px[i] = fx.pos().x;
            py[i] = fx.pos().y;
            pz[i] = fx.pos().z;
        }
        if (i + 1 >= 0 && i + 1 < count) {
            px[i + 1] = fx.vec().x;
            py[i + 1] = fx.vec().y;
            pz[i + 1] = fx.vec().z;
        }
    }

    static void go(ClientLevel level, DartFxPayload fx) {
        var p = Minecraft.getInstance().player;
        if (p == null || fx.entityA() != p.getId()) return;
        // This can only shorten the recorded path, so path payloads must arrive before this one.
        // playLength is at least 1, which keeps the division in playRewind safe.
        pathCount = Math.min(pathCount, Math.max(1, fx.entityB()));
        playLength = Math.max(1, fx.data());
        playTick = 0;
        hitPos = fx.pos();
        // If no path points have arrived since the last clear, pathCount is 0 and playback never
        // starts.
        playing = pathCount > 0;
    }

    /** Moves the local player back along the recorded path over playLength ticks, ending at the
     * hit position. */
    private static void playRewind(LocalPlayer p) {
        if (!playing) return;
        playTick++;
        // This is path points per tick. Example: pathCount 21 and playLength 10 give back 2. Tick
        // 1 sits on index 18 and tick 9 on index 2, then tick 10 snaps to the hit position. Index
        // 0 is never visited.
        double back = (double) (pathCount - 1) / playLength;
        int idx = (int) Math.round(pathCount - 1 - playTick * back);
        if (playTick < playLength && idx > 0) {
            idx = Mth.clamp(idx, 0, pathCount - 1);
            p.setPos(px[idx], py[idx], pz[idx]);
        } else { //end of path: snap to the hit position, then playback ends
            var h = hitPos;
            if (h != null) p.setPos(h.x, h.y, h.z);
            playing = false;
        }
        // Velocity and fall distance are cleared on every playback tick, including the final snap.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    // ---------- entity animation driver ----------
    private static void extract(Entity entity, net.minecraft.client.renderer.entity.state.EntityRenderState state, float pt) {
        // Only living entities whose render state implements the accessor are animated.
        if (!(state instanceof Movement1RenderData d) || !(entity instanceof LivingEntity)) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        int id = entity.getId();
        // This is game time in fractional ticks, matching the lastTick stored by ease.
        double now = level.getGameTime() + (double) pt;
        // heavy: ~0.4s ease (8 ticks)
        d.fwip$setHeavy(ease(HEAVY, id, ClientState.visual(entity, "fwip:heavy") > 0 ? 1f : 0f, now, 8f));
        // pin bow: eased toward a per-phase target
        int ph = ClientState.visual(entity, "fwip:pin_pull");
        // Phase 0 means no pin pull, so the bow eases back to 0.
        float bowTarget = ph == 0 ? 0f : switch (PullPhase.byOrdinal(ph)) {
            case REACH, GRIP, TUG_FAIL -> 1f;
            case JERK -> 0.35f;
            default -> 0f;
        };
        d.fwip$setPinBow(ease(BOW, id, bowTarget, now, 5f));
        // bubble wobble: the age drives the body sway, -1 when not bubbled
        DartBubble b = BUBBLED.get(id);
        d.fwip$setBubbleAge(b == null || b.isRemoved() ? -1f : b.age(pt));
    }

    /**
     * Moves the stored value linearly toward target, so a full 0→1 swing takes `ticks` ticks.
     * Example: ticks 8 and dt 2 give a step of 0.25. No entry is created while the target is 0.
     */
    private static float ease(Int2ObjectMap<double[]> map, int id, float target, double now, float ticks) {
        double[] s = map.get(id);
        if (s == null) {
            if (target <= 0f) return 0f;
            map.put(id, s = new double[]{0f, now});
        }
        // Elapsed time is clamped to 0..5 ticks. A long gap moves the value at most 5/ticks, and
        // time running backward never moves it.
        float dt = (float) Math.max(0f, Math.min(5f, now - s[1]));
        s[1] = now;
        float step = dt / ticks;
        s[0] = s[0] < target ? Math.min(target, s[0] + step) : Math.max(target, s[0] - step);
        return (float) s[0];
    }

    // ---------- the renderer modifier (heavy / pin / bubble wobble) ----------
    static void bodyTransform(LivingEntityRenderState state, PoseStack poseStack) {
        if (!(state instanceof Movement1RenderData d)) return;
        float heavy = d.fwip$heavy();
        if (heavy > 0.001f) {
            // squash low and wide, with a slow wobble
            float k = Ease.inOutCubic(heavy) * (1f + Mth.sin(state.ageInTicks * 0.15f) * 0.12f);
            // At k = 1 the body widens by 4.5% and shortens by 8.5%. The sine wobble varies k by
            // ±12%.
            poseStack.scale(1f + 0.045f * k, 1f - 0.085f * k, 1f + 0.045f * k);
        }
        float bow = d.fwip$pinBow();
        if (bow > 0.001f) {
            // pitch the body forward as the pin pulls
            poseStack.rotateDegrees(Axis.XP, -40f * Ease.inOutCubic(bow));
        }
        float age = d.fwip$bubbleAge();
        if (age >= 0) {
            // This is the pivot at half the body height. The max keeps a zero scale from dividing
            // by zero.
            float mid = state.boundingBoxHeight * 0.5f / Math.max(0.001f, state.scale); // state space is pre-scale
            // Example: age 6 gives settle 0.5, half the full wobble.
            float settle = Math.min(1f, age / 12f); // wiggles ramp in over 12 ticks
            poseStack.translate(0, mid, 0);
            poseStack.rotateDegrees(Axis.ZP, Mth.sin(age * 0.09f) * 5f * settle);
            poseStack.rotateDegrees(Axis.XP, Mth.cos(age * 0.07f) * 4f * settle);
            poseStack.translate(0, -mid, 0);
        }
    }

    private static void tick(Minecraft mc) {
        RewindEchoRenderer.tick(mc);
        ShadowPinRenderer.tick(mc);
        ClientLevel level = mc.level;
        if (level == null) return;
        // Drops bubbles that were removed or that belong to a previous level.
        if (!BUBBLED.isEmpty()) BUBBLED.values().removeIf(b -> b.isRemoved() || b.level() != level);
        // Every 40 ticks, entries whose value has reached 0 or whose entity is gone are removed.
        if (level.getGameTime() % 40L == 0) { // sweep stale ease entries
            HEAVY.int2ObjectEntrySet().removeIf(e -> e.getValue()[0] <= 0f || level.getEntity(e.getIntKey()) == null);
            BOW.int2ObjectEntrySet().removeIf(e -> e.getValue()[0] <= 0f || level.getEntity(e.getIntKey()) == null);
        }
        LocalPlayer p = mc.player;
        // With no local player, any pending rewind playback is cancelled.
        if (p != null) playRewind(p);
        else playing = false;
    }
}
