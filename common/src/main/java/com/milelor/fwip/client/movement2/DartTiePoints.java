package com.milelor.fwip.client.movement2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.dart.DartType;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.stuck.StuckDart;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/// Records where movement darts were last rendered on the entity they're stuck in.
///
/// - **Balloon** — keyed per entity **and per dart**, so two balloons in one target each use
///   their own wound.
/// - **Anchor** — keyed per host entity.
///
/// Each entry carries the frame it was captured on, so a point that is no longer rendered
/// stops being used and falls back to a computed position.
public final class DartTiePoints {
    private DartTiePoints() {}

    private record Tie(double x, double y, double z, int frame) {}

    private static final Long2ObjectMap<Tie> BALLOON = new Long2ObjectOpenHashMap<>();
    private static final Int2ObjectMap<Tie> ANCHOR = new Int2ObjectOpenHashMap<>();

    private static int frame;

    /// Advance the clock; call once a frame. Every 256 frames, stale entries are dropped.
    static void newFrame() {
        frame++;
        // Pruning runs only when the counter's low 8 bits are zero, so on every 256th frame. It
        // drops entries not refreshed for over 200 frames. The int subtraction stays correct even
        // when the counter overflows.
        if ((frame & 0xFF) != 0) return;
        BALLOON.values().removeIf(t -> frame - t.frame > 200);
        ANCHOR.values().removeIf(t -> frame - t.frame > 200);
    }

    static void clear() {
        BALLOON.clear();
        ANCHOR.clear();
    }

    private static long key(int hostId, int serial) {
        // The host id fills the high 32 bits and the serial the low 32. The mask stops a negative
        // serial from sign-extending over the host bits: host 5 with serial -1 gives
        // 0x00000005FFFFFFFF.
        return (long) hostId << 32 | (serial & 0xFFFFFFFFL);
    }

    /**
     * The tie point sits this far, 0.36, along the current pose's local z axis.
     */
    private static final float TIE = 0.18F * 2;

    /// A balloon dart stuck in an entity is being rendered: record its tie point in world space,
    /// keyed by host and dart serial.
    static void captureBalloon(StuckDart dart, PoseStack poseStack, LivingEntityRenderState state) {
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) return;
        BALLOON.put(key(v.id, dart.serial()), at(poseStack, v));
    }

    /// An anchor dart stuck in an entity is being rendered: record its tie point in world space,
    /// keyed by host.
    static void captureAnchor(StuckDart dart, PoseStack poseStack, LivingEntityRenderState state) {
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) return;
        ANCHOR.put(v.id, at(poseStack, v));
    }

    /// The point a little along the dart's axis from the current pose, converted to world space.
    private static Tie at(PoseStack poseStack, EntityVisual v) {
        Vector3f p = poseStack.last().pose().transformPosition(0f, 0f, TIE, new Vector3f());
        Vec3 w = v.passToWorld(p);
        if (w == null) {
            // No world mapping for this pass: treat the point as relative to the camera.
            var cam = Minecraft.getInstance().gameRenderer.mainCamera().position();
            w = new Vec3(cam.x + p.x, cam.y + p.y, cam.z + p.z);
        }
        return new Tie(w.x, w.y, w.z, frame);
    }

    // ---- reads -----------------------------------------------------------

    /// Where a balloon dart is tied on `host` — the entry for the nearest balloon dart if it was
    /// captured this frame, otherwise its wound position, or `attachLocal` if there is none.
    static Vec3 balloon(LivingEntity host, Vec3 attachLocal, float partialTick) {
        StuckDart own = nearest(host, DartTypes.BALLOON, attachLocal);
        if (own == null) return toWorld(host, attachLocal, partialTick);
        Tie t = BALLOON.get(key(host.getId(), own.serial()));
        // A balloon entry counts only if it was captured on the current frame. The anchor read
        // below also accepts one from the frame before.
        if (t == null || frame - t.frame > 0) return toWorld(host, own.woundLocal(host.getScale()), partialTick);
        return new Vec3(t.x, t.y, t.z);
    }

    /// The stuck dart of `type` whose local position is closest to `local`.
    private static @Nullable StuckDart nearest(LivingEntity host, DartType type, Vec3 local) {
        List<StuckDart> stuck = ClientState.stuck(host);
        StuckDart best = null;
        double bestD = Double.MAX_VALUE;
        // Scanning from the end with a strict comparison means the later dart in the list wins a
        // distance tie.
        for (int i = stuck.size() - 1; i >= 0; i--) {
            StuckDart d = stuck.get(i);
            if (!d.dartType().equals(type.id())) continue;
            double dist = d.localPos().distanceToSqr(local);
            if (dist < bestD) {
                bestD = dist;
                best = d;
            }
        }
        return best;
    }

    /// Where the anchor line attaches on `host`. For an unhooked living host: the captured point
    /// if it is at most one frame old, else the last anchor dart's wound, else mid-body. Otherwise
    /// a point on the entity's vertical axis.
    static Vec3 anchor(Entity host, boolean hooked, float partialTick) {
        if (!hooked && host instanceof LivingEntity l) {
            Tie t = ANCHOR.get(l.getId());
            if (t == null || frame - t.frame > 1) {
                Vec3 local = new Vec3(0, l.getBbHeight() * 0.55, 0);
                List<StuckDart> stuck = ClientState.stuck(l);
                // The backward scan stops at the first match, so the anchor dart listed last wins.
                for (int i = stuck.size() - 1; i >= 0; i--) {
                    StuckDart d = stuck.get(i);
                    if (d.dartType().equals(DartTypes.ANCHOR.id())) {
                        local = d.woundLocal(l.getScale());
                        break;
                    }
                }
                return toWorld(l, local, partialTick);
            }
            return new Vec3(t.x, t.y, t.z);
        }
        Vec3 at = host.getPosition(partialTick);
        // Half height for living entities, three quarters for anything else.
        return at.add(0, host.getBbHeight() * (host instanceof LivingEntity ? 0.5 : 0.75), 0);
    }

    /// The entity's position offset by `local`, rotated by the interpolated body yaw
    /// (`yBodyRot`, not the head's look).
    private static Vec3 toWorld(LivingEntity e, Vec3 local, float partialTick) {
        // rotLerp interpolates the shortest way round, so a body yaw crossing ±180° does not swing
        // through a full turn.
        double yaw = Math.toRadians(Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot));
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        Vec3 at = e.getPosition(partialTick);
        // Local x/z are rotated by yaw about the vertical axis, and y is added unrotated. At yaw
        // 90°, local (1, 0, 0) becomes offset (0, 0, 1).
        return new Vec3(at.x + local.x * cos - local.z * sin, at.y + local.y, at.z + local.x * sin + local.z * cos);
    }

}
