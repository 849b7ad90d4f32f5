package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.meta.HealthBarDart;
import com.milelor.fwip.dart.behavior.absurd.meta.HealthBarEntity;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the health bar entity as a hand-built box: a hull, a red fill strip
 * on both long sides that shrinks with the bar's fill, and small chunks that
 * fly off whenever the bar's chip count rises. While held (stage 0) the bar is
 * drawn at the holder's hold point and sways with its walk; in stage 2 or in
 * the air it tumbles.
 */
public final class HealthBarRenderer extends EntityRenderer<HealthBarEntity, HealthBarRenderer.State> {
    static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_meta/health_bar.png");
    /**
     * Texture size in pixels; every UV divides a pixel coordinate by these, so they must match the
     * PNG.
     */
    private static final float TW = 32, TH = 24;
    /**
     * Bar spans z from -HL to HL (2 blocks long), y from 0 to H, and x from -HD to HD.
     */
    private static final float HL = 1.0f, H = 5f / 16f, HD = 2f / 16f;

    /** One chunk: spawn z, spawn game time, velocity per tick and spin rate in degrees per tick. */
    private record Chip(float z, long start, float vx, float vy, float vz, float spin) {}

    /** Live chunks per bar entity id. */
    private static final Int2ObjectOpenHashMap<List<Chip>> CHIPS = new Int2ObjectOpenHashMap<>();
    /** Last-seen chip count per bar entity id; a rise spawns new chunks. */
    private static final Int2IntOpenHashMap SEEN_CHIPS = new Int2IntOpenHashMap();

    public static final class State extends EntityRenderState {
        /**
         * Filled fresh by extractRenderState each frame; submit reads only these fields.
         */
        float fill = 1f, yaw, tumble, lift, offX, offY, offZ; int id; float age; double clock;
        List<Chip> chips = List.of();
    }

    public HealthBarRenderer(EntityRendererProvider.Context c) {
        super(c);
        this.shadowRadius = 0.3f;
    }

    @Override public State createRenderState() { return new State(); }

    /** Always rendered: while held, the bar is drawn offset from its own position. */
    @Override protected boolean affectedByCulling(HealthBarEntity e) { return false; }

    @Override
    public void extractRenderState(HealthBarEntity bar, State s, float pt) {
        super.extractRenderState(bar, s, pt);
        s.id = bar.getId();
        s.age = bar.tickCount + pt;
        s.clock = bar.level().getGameTime() + (double) pt;   // game time, used as the chunks' clock
        s.fill = bar.fill();
        s.offX = s.offY = s.offZ = 0;
        s.yaw = Mth.rotLerp(pt, bar.yRotO, bar.getYRot());
        s.tumble = 0;
        s.lift = 0;
        // 1. Pose: held at the holder's hold point (stage 0), tumbling otherwise.
        int stage = bar.stage();
        Entity holder = bar.level().getEntity(bar.mobId());
        if (stage == 0 && holder instanceof LivingEntity le
            && bar.tickCount > 1) {
            float bodyRot = Mth.rotLerp(pt, le.yBodyRotO, le.yBodyRot);
            Vec3 tip = HealthBarDart.holdPoint(le.getPosition(pt),
                bodyRot, le.getBbWidth(), le.getBbHeight());
            Vec3 bar0 = bar.getPosition(pt);
            // Squared distance, so the snap applies within 3 blocks.
            if (tip.distanceToSqr(bar0) < 9) {         // only snap to the hold point when close to it
                s.offX = (float) (tip.x - bar0.x);
                s.offY = (float) (tip.y - bar0.y);
                s.offZ = (float) (tip.z - bar0.z);
                // Turns the bar a quarter turn from the holder's body facing.
                s.yaw = bodyRot + 90f;
                // walk sway: bob and roll driven by the holder's walk animation
                float idleSpin = le.walkAnimation.position(pt) * 0.6662f;
                float kite = Math.min(1f, le.walkAnimation.speed(pt));
                // The bob runs 0 to 0.06 blocks and the roll ±4 degrees, both scaled by walk speed
                // capped at 1, so a standing holder gives neither.
                s.lift = Math.abs(Mth.sin(idleSpin)) * 0.06f * kite;
                s.tumble = Mth.sin(idleSpin) * 4f * kite;
            }
        } else if (stage == 2) {
            // 30 degrees per tick is a full turn every 12 ticks; in the air, 18 per tick is one
            // every 20.
            s.tumble = s.age * 30f;
        } else if (!bar.onGround()) {
            s.tumble = s.age * 18f;
        }

        // 2. Rising chip count: spawn one chunk per new chip at the fill boundary (at most 12 live).
        int chips = bar.chips();
        // A default of -1 means the first sighting of a bar only records its count, so chips it
        // already had never burst.
        int seen = SEEN_CHIPS.getOrDefault(s.id, -1);
        if (seen >= 0 && chips > seen) {
            List<Chip> cloud = CHIPS.computeIfAbsent(s.id, k -> new ArrayList<>());
            long now = bar.level().getGameTime();
            RandomSource rng = bar.level().getRandom();
            // Maps fill 0..1 onto z -1..1; fill 0.25 gives end = -1 + 2 × 0.35 = -0.3.
            float end = -1f + 2f * Mth.clamp(s.fill + 0.10f, 0f, 1f);   // just past the current fill end
            // The 12 cap counts live chunks; chips beyond it are never spawned, because the count
            // is still recorded below.
            for (int i = seen; i < chips && cloud.size() < 12; i++) {
                cloud.add(new Chip(end, now, (rng.nextFloat() - 0.5f) * 0.12f,
                    0.12f + rng.nextFloat() * 0.08f, (rng.nextFloat() - 0.2f) * 0.10f,
                    (rng.nextFloat() - 0.5f) * 60f));
            }
        }
        // Recorded on every frame, even when the count falls, so the next rise is measured from
        // here.
        SEEN_CHIPS.put(s.id, chips);

        // 3. Drop chunks older than 24 ticks and snapshot the rest for submit.
        List<Chip> cloud = CHIPS.get(s.id);
        if (cloud != null) {
            long now = bar.level().getGameTime();
            // The 24-tick age limit matches the clamp on t in submit.
            cloud.removeIf(c -> now - c.start() > 24);
            // Copied because the static list keeps changing on later extracts.
            s.chips = cloud.isEmpty() ? List.of() : List.copyOf(cloud);
        } else {
            s.chips = List.of();
        }
    }

    @Override
    public void submit(State s, PoseStack ps, SubmitNodeCollector c, CameraRenderState cam) {
        ps.pushPose();
        ps.translate(s.offX, s.offY + s.lift, s.offZ);
        ps.rotate(Axis.YP.rotationDegrees(-s.yaw));
        // Pivots about y = H/2 rather than the bar's base.
        if (s.tumble != 0f) {                             // tumble about the bar's vertical middle
            ps.translate(0f, H / 2f, 0f);
            ps.rotate(Axis.ZP.rotationDegrees(s.tumble));
            ps.translate(0f, -H / 2f, 0f);
        }
        int light = s.lightCoords;
        float fill = Mth.clamp(s.fill, 0f, 1f);
        c.submitCustomGeometry(ps, RenderTypes.entityCutout(TEXTURE), (pose, b) -> {
            // hull sides
            float u0 = 0f, v0 = 0f, u1 = 1f, v1 = 5f / TH;
            MetaDraw.faceXPos(b, pose, +HD, 0,  H, -HL, HL, u0, v0, u1, v1, -1, light);
            MetaDraw.faceXNeg(b, pose, -HD, 0,  H, -HL, HL, u0, v0, u1, v1, -1, light);
            // fill strip, proportional to fill, slightly outside the hull to avoid z-fighting
            if (fill > 0.001f) {
                // Each side fills from the opposite end: fill 0.25 gives length 0.5, so +x covers
                // z 0.5..1 and -x covers z -1..-0.5.
                float length = 2f * fill;
                // 0.127 sits 0.002 outside the hull face at HD = 0.125; the u width 32·fill/TW
                // equals fill.
                MetaDraw.faceXPos(b, pose, 0.127f, 0,  H, 1f - length, HL, 0f, v1, 32f * fill / TW, 10f / TH, -1, light);
                MetaDraw.faceXNeg(b, pose, -0.127f, 0,  H, -HL, -1f + length, 0f, v1, 32f * fill / TW, 10f / TH, -1, light);
            }
            // top and bottom
            float a0 = 0f, a1 = 10f / TH, a2 = 1f, a3 = 14f / TH;
            MetaDraw.faceYPos(b, pose, H, -2f / 16f, 2f / 16f, -HL, HL, a0, a1, a2, a3, -1, light);
            MetaDraw.faceYNeg(b, pose, 0,  -2f / 16f, 2f / 16f, -HL, HL, a0, a1, a2, a3, -1, light);
            // end caps
            float c0 = 0f, c1 = 14f / TH, c2 = 4f / TW, c3 = 19f / TH;
            MetaDraw.faceZPos(b, pose, +HL, -2f / 16f, 2f / 16f, 0, H, c0, c1, c2, c3, -1, light);
            MetaDraw.faceZNeg(b, pose, -HL, -2f / 16f, 2f / 16f, 0, H, c0, c1, c2, c3, -1, light);
        });

        // 4. Chunks: launched with their velocity plus gravity, spinning about X.
        if (!s.chips.isEmpty()) {
            for (Chip chip : s.chips) {
                // Clamped to the same 24 ticks after which extract drops the chunk.
                float t = (float) Mth.clamp(s.clock - chip.start(), 0.0, 24.0);
                float x = chip.vx() * t;
                // The arc peaks at t = vy / 0.04; for example, vy 0.16 peaks at t = 4, 0.32 above
                // the bar's middle.
                float y = H / 2f + chip.vy() * t - 0.02f * t * t;
                float z = chip.z() + chip.vz() * t;
                ps.pushPose();
                ps.translate(x, y, z);
                ps.rotate(Axis.XP.rotationDegrees(chip.spin() * t));
                float a = 0.07f;  // half the chunk's edge length
                c.submitCustomGeometry(ps, RenderTypes.entityCutout(TEXTURE), (pose, b) -> {
                    // same texture region on every face
                    float bb0 = 20f / TW, bb1 = 6f / TH, bb2 = 23f / TW, bb3 = 9f / TH;
                    MetaDraw.faceXPos(b, pose, a, -a, a, -a, a, bb0, bb1, bb2, bb3, -1, light);
                    MetaDraw.faceXNeg(b, pose, -a, -a, a, -a, a, bb0, bb1, bb2, bb3, -1, light);
                    MetaDraw.faceYPos(b, pose, a, -a, a, -a, a, bb0, bb1, bb2, bb3, -1, light);
                    MetaDraw.faceYNeg(b, pose, -a, -a, a, -a, a, bb0, bb1, bb2, bb3, -1, light);
                    MetaDraw.faceZPos(b, pose, a, -a, a, -a, a, bb0, bb1, bb2, bb3, -1, light);
                    MetaDraw.faceZNeg(b, pose, -a, -a, a, -a, a, bb0, bb1, bb2, bb3, -1, light);
                });
                ps.popPose();
            }
        }
        ps.popPose();
        // Called after the pop so the base renderer works in the entity's own pose, free of the
        // hold offset and tumble.
        super.submit(s, ps, c, cam);
    }

    // ── client tick hooks ──────────────────────────────────────────────

    /** Every 100 ticks, drops the state of bars that no longer exist. */
    static void tick(long now) {
        // Does its sweep only on game ticks divisible by 100.
        if (now % 100 != 0) return;
        ClientLevel lvl = Minecraft.getInstance().level;
        if (lvl == null) return;
        // Ids stay until the entity is gone from the client level, whether it died or unloaded.
        SEEN_CHIPS.keySet().removeIf(id -> lvl.getEntity(id) == null);
        CHIPS.keySet().removeIf(id -> lvl.getEntity(id) == null);
    }

    /**
     * Both maps are keyed by entity id, which a new world reuses, so both are emptied together.
     */
    static void clear() { CHIPS.clear(); SEEN_CHIPS.clear(); }
}
