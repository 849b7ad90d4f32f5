package com.milelor.fwip.client.movement2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.DartBehaviors;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.movement.AnchorDart;
import com.milelor.fwip.dart.behavior.movement.AnchorEntity;
import com.milelor.fwip.dart.behavior.movement.BalloonDart;
import com.milelor.fwip.dart.behavior.movement.MomentumDart;
import com.milelor.fwip.network.payload.DartFxPayload;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.Holder;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// Movement-add-on's client-only glue that isn't drawn: the tumble, balloon rise, anchor
/// hold, momentum bounce, and camera shake.
public final class Movement2Client {
    private Movement2Client() {}

    // ---- tumble ----------------------------------------------------------
    // Keyframe data is (time, pitch°, roll°), sampled linearly. Pitch runs
    // from 0° to 360° over one cycle, so the loop has no jump.
    //                                    t     pitch    roll
    private static final float[][] TUMBLE = {
        { 0f,     0f,     0f},
        { 3f,    38f,     7f},
        { 6f,   118f,    12f},
        { 9f,   196f,     2f},
        {12f,   262f,    -9f},
        {15f,   322f,    -4f},
        {18f,   360f,     0f},
    };
    private static final float TUMBLE_CYCLE = 18f;
    /// Ticks taken to ease the pitch back upright after landing.
    private static final float SETTLE_TICKS = 6f;

    /// One entity's tumble: when it started, when it landed (-1 while airborne), the pitch it
    /// landed at, and whether it has left the ground.
    private static final class Tumble {
        long start;
        long landed = -1;
        float settleFrom;
        boolean flew;
    }

    private static final Int2ObjectMap<Tumble> TUMBLES = new Int2ObjectOpenHashMap<>();
    private static final Int2LongMap AIRBORNE_SINCE = new Int2LongOpenHashMap();

    // ---- camera shake ----------------------------------------------------
    private static long shakeStart = Long.MIN_VALUE;
    private static float shakeStrength;

    // ---- anchor leave progress -------------------------------------------
    /// Game time each anchor entity was first asked about.
    private static final Int2LongMap LEAVE_SEEN = new Int2LongOpenHashMap();

    private static @Nullable Vec3 lastMotion;

    static void init() {
        FwipClient.onClientTick(Movement2Client::tick);
        FwipClient.addCameraModifier((angles, pt) -> {
            // Advance the tie-point frame once per rendered frame.
            DartTiePoints.newFrame();
            float s = shakeAmount(pt);
            if (s == 0f) return;
            ClientLevel level = Minecraft.getInstance().level;
            // Ticks elapsed since the shake started, plus the partial tick so the motion stays
            // smooth between ticks.
            float t = level == null ? 0f : (level.getGameTime() - shakeStart) + pt;
            // Three sines at different rates, one per axis.
            angles.pitch += s * Mth.sin(t * 2.3f) * 1.6f;
            angles.yaw += s * Mth.sin(t * 3.1f + 1.3f) * 1.0f;
            angles.roll += s * Mth.sin(t * 2.7f + 0.4f) * 0.9f;
        });
        FwipClient.onLogout(() -> {
            TUMBLES.clear();
            AIRBORNE_SINCE.clear();
            LEAVE_SEEN.clear();
            DartTiePoints.clear();
            shakeStart = Long.MIN_VALUE;
            lastMotion = null;
        });
    }

    // ---- FX handlers -----------------------------------------------------

    static void startTumble(ClientLevel level, DartFxPayload fx) {
        Tumble t = TUMBLES.get(fx.entityA());
        // A tumble still in flight is kept as is. Only a missing or already-landed one is replaced
        // with a fresh start.
        if (t == null || t.landed >= 0) {
            t = new Tumble();
            t.start = level.getGameTime();
            TUMBLES.put(fx.entityA(), t);
        }
    }

    static void shake(ClientLevel level, DartFxPayload fx) {
        shakeStart = level.getGameTime();
        // Payload data is in hundredths, so 50 gives a strength of 0.5.
        shakeStrength = fx.data() / 100f;
    }

    // ---- render-side reads -----------------------------------------------

    private static float shakeAmount(float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || shakeStart == Long.MIN_VALUE) return 0f;
        float t = (level.getGameTime() - shakeStart) + pt;
        // The shake lasts 14 ticks and fades quadratically. At t = 7 the decay is 0.5 and the
        // applied factor 0.25.
        if (t < 0f || t > 14f) return 0f;
        float decay = 1f - t / 14f;
        float scale = ClientPrefs.Motion.camera(0.35f);
        return shakeStrength * decay * decay * scale;
    }

    /// Seconds since `e` was first seen by this method.
    static float leaveProgress(AnchorEntity e, float pt) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return 0f;
        // The first call for an id stores the current game time, so progress starts at 0. It is
        // measured in seconds at 20 ticks each: 30 ticks plus 0.5 partial gives 1.525.
        long seen = LEAVE_SEEN.containsKey(e.getId()) ? LEAVE_SEEN.get(e.getId()) : level.getGameTime();
        if (!LEAVE_SEEN.containsKey(e.getId())) LEAVE_SEEN.put(e.getId(), seen);
        return ((level.getGameTime() - seen) + pt) / 20f;
    }

    // ---- tumble ----------------------------------------------------------

    static void tumbleTransform(LivingEntityRenderState state, @Nullable EntityVisual v, PoseStack poseStack) {
        if (v == null || TUMBLES.isEmpty()) return;
        Tumble t = TUMBLES.get(v.id);
        // No rotation is applied until the host has actually left the ground.
        if (t == null || !t.flew) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        float pitch, roll;
        if (t.landed >= 0) {
            float f = Mth.clamp(((now - t.landed) + v.partialTick) / SETTLE_TICKS, 0f, 1f);
            f = f * f * (3f - 2f * f); // smoothstep
            // From past 180° the pitch settles to 360°, otherwise to 0°. This takes the shorter
            // way back upright.
            pitch = Mth.lerp(f, t.settleFrom, t.settleFrom > 180f ? 360f : 0f);
            roll = 0f;
        } else {
            float c = (((now - t.start) + v.partialTick) % TUMBLE_CYCLE);
            pitch = spin(c, 1);
            roll = spin(c, 2);
        }
        // With both angles zero, the pose stack is left untouched.
        if (pitch == 0f && roll == 0f) return;

        // Rotate about the body's centre: half the bounding-box height, divided by the render
        // scale.
        float h = state.boundingBoxHeight * 0.5f / Math.max(0.001f, state.scale);
        // Translate, rotate, translate back: the rotation pivots at height h rather than at the
        // feet.
        poseStack.translate(0f, h, 0f);
        poseStack.rotate(Axis.XP.rotationDegrees(pitch));
        poseStack.rotate(Axis.ZP.rotationDegrees(roll));
        poseStack.translate(0f, -h, 0f);
    }

    // ---- ticks ------------------------------------------------------------

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return;
        long now = level.getGameTime();
        tickTumbles(level, now);
        // Every 40 ticks, leave-progress entries for entities no longer in the level are dropped.
        if (!LEAVE_SEEN.isEmpty() && now % 40 == 0) LEAVE_SEEN.keySet().removeIf(id -> level.getEntity(id) == null);

        LocalPlayer p = mc.player;
        // Clearing lastMotion keeps a later bounce check from comparing against motion from before
        // the player was absent.
        if (p == null) { lastMotion = null; return; }
        balloonLift(level, p);
        anchorHold(level, p);
        momentumBounce(p);
    }

    /// Start a tumble for feather-marked entities that stay airborne for more than 8 ticks, and
    /// track landing and expiry of existing tumbles.
    private static void tickTumbles(ClientLevel level, long now) {
        for (var e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity l) || ClientState.visual(l, "fwip:feather") == 0) continue;
            // Airborne = not on ground, in water, on a climbable or riding.
            boolean air = !l.onGround() && !l.isInWater() && !l.onClimbable() && !l.isPassenger();
            if (!air) {
                AIRBORNE_SINCE.remove(l.getId());
                continue;
            }
            if (!AIRBORNE_SINCE.containsKey(l.getId())) AIRBORNE_SINCE.put(l.getId(), now);
            // A new tumble starts after more than 8 airborne ticks, unless an unlanded one is
            // already running.
            if (now - AIRBORNE_SINCE.get(l.getId()) > 8 && (!TUMBLES.containsKey(l.getId()) || TUMBLES.get(l.getId()).landed >= 0)) {
                Tumble t = new Tumble();
                t.start = now;
                TUMBLES.put(l.getId(), t);
            }
        }
        if (TUMBLES.isEmpty()) return;
        TUMBLES.int2ObjectEntrySet().removeIf(en -> {
            Entity e = level.getEntity(en.getIntKey());
            Tumble t = en.getValue();
            // Tumbles for entities that are gone or dead are removed.
            if (!(e instanceof LivingEntity l) || !l.isAlive()) return true;
            boolean down = l.onGround() || l.isInWater();
            // The spin starts counting from the tick the host leaves the ground.
            if (!down && !t.flew) { t.flew = true; t.start = now; }
            // A tumble that never leaves the ground within 20 ticks is dropped.
            if (t.landed < 0 && !t.flew && now - t.start > 20) return true;
            if (t.landed < 0 && t.flew && down) {
                t.landed = now;
                // The pitch at the moment of landing is where the settle ease starts from.
                t.settleFrom = spin((now - t.start) % TUMBLE_CYCLE, 1);
            }
            // A tumble is removed 7 ticks after landing, one tick past SETTLE_TICKS, when the
            // smoothstep has already reached 1.
            if (t.landed >= 0 && now - t.landed > (SETTLE_TICKS + 1f)) return true;
            return false;
        });
    }

    /// While the balloon is lifting, set the player's motion to the lift velocity and reset fall
    /// distance. Creative flight is left untouched.
    private static void balloonLift(ClientLevel level, LocalPlayer p) {
        BalloonDart.Lift lift = BalloonDart.Lift.decode(
            ClientState.visual(p, "fwip:balloon"), ClientState.visual(p, "fwip:balloon_speed"));
        if (lift == null || !lift.lifting() || p.getAbilities().flying) return;
        p.setDeltaMovement(lift.velocity());
        p.resetFallDistance();
    }

    /// Keeps the local player (or the vehicle they control) within reach of an active anchor:
    /// past the reach, motion is constrained toward the anchor's pivot.
    private static void anchorHold(ClientLevel level, LocalPlayer p) {
        // When the player controls a vehicle, the vehicle is what's held.
        Entity held = p;
        Entity vehicle = p.getVehicle();
        // The vehicle is held only when the player is its controlling passenger. A plain passenger
        // is held themselves.
        if (vehicle != null && vehicle.getControllingPassenger() == p) held = vehicle;
        AnchorDart d = DartBehaviors.get(DartTypes.ANCHOR) instanceof AnchorDart ad ? ad : null;
        if (d == null) return;
        for (var e : level.entitiesForRendering()) {
            if (!(e instanceof AnchorEntity a) || a.phase() != AnchorEntity.HOLDING) continue;
            // Anchors hosted on either the held vehicle or the player itself apply.
            if (a.hostEntityId() != held.getId() && a.hostEntityId() != p.getId()) continue;
            Entity target = a.hostEntityId() == held.getId() ? held : p;
            Vec3 pos = target.position();
            Vec3 pivot = a.pivot(pos);
            Vec3 off = pos.subtract(pivot);
            double dist = off.length();
            double r = a.reach();
            // The first phase-2 anchor found for this player ends the scan, whether or not it
            // constrains. The tiny-distance test keeps the normalisation below from dividing by
            // zero.
            if (dist <= r || dist < 1.0e-6) return;
            // This is the unit vector from the pivot to the target. dist - r is how far past reach
            // the target is.
            Vec3 n = off.scale(1.0 / dist);
            target.setDeltaMovement(AnchorDart.constrain(
                target.getDeltaMovement(), n, dist - r, d.pullStrength(), d.recoil()));
            return;
        }
    }

    /// With the momentum effect active, a fast horizontal impact against a wall reflects the
    /// stopped axes scaled by the bounce factor.
    private static void momentumBounce(LocalPlayer p) {
        MomentumDart m = DartBehaviors.get(DartTypes.MOMENTUM) instanceof MomentumDart md ? md : null;
        Holder<MobEffect> effect = m != null ? m.effectHolder() : null;
        if (m == null || effect == null || !p.hasEffect(effect)) {
            lastMotion = null;
            return;
        }
        Vec3 now = p.getDeltaMovement();
        Vec3 before = lastMotion;
        if (before != null && p.horizontalCollision) {
            // An axis counts as hit if it was fast last tick and has lost most of its speed now.
            boolean xs = Math.abs(before.x) > m.impactSpeed() && Math.abs(now.x) < Math.abs(before.x) * 0.25;
            boolean zs = Math.abs(before.z) > m.impactSpeed() && Math.abs(now.z) < Math.abs(before.z) * 0.25;
            // Only the hit axes count toward the combined speed, which must also exceed
            // impactSpeed.
            double speed = Math.sqrt((xs ? before.x * before.x : 0) + (zs ? before.z * before.z : 0));
            if ((xs || zs) && speed > m.impactSpeed()) {
                now = new Vec3(
                    xs ? -before.x * m.bounce() : now.x,
                    now.y,
                    zs ? -before.z * m.bounce() : now.z);
                p.setDeltaMovement(now);
            }
        }
        // This tick's motion (including any bounce) is next tick's "before".
        lastMotion = now;
    }

    // ---- keyframe sampling -----------------------------------------------

    /// Linear interpolation through the tumble keyframes for the given column.
    private static float spin(float t, int column) {
        for (int i = 1; i < TUMBLE.length; i++) {
            if (t <= TUMBLE[i][0]) {
                float span = TUMBLE[i][0] - TUMBLE[i - 1][0];
                // A zero-length span jumps straight to the later key.
                float f = span <= 0 ? 1f : (t - TUMBLE[i - 1][0]) / span;
                return Mth.lerp(f, TUMBLE[i - 1][column], TUMBLE[i][column]);
            }
        }
        // Times past the last key hold its value. The modulo in the tumble callers keeps t below
        // 18.
        return TUMBLE[TUMBLE.length - 1][column];
    }

    /// Smoothstep-eased interpolation through (time, value...) keyframes.
    private static float key(float[][] keys, float t, int column) {
        if (t <= keys[0][0]) return keys[0][column];
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i][0]) {
                float span = keys[i][0] - keys[i - 1][0];
                float f = span <= 0 ? 1f : (t - keys[i - 1][0]) / span;
                f = f * f * (3f - 2f * f);
                return Mth.lerp(f, keys[i - 1][column], keys[i][column]);
            }
        }
        return keys[keys.length - 1][column];
    }
}
