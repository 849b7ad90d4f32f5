/*
 * Draws the arena entity as two translucent geometry passes: a slowly spinning textured ring just
 * above the ground, and a cylindrical curtain wall with scrolling texture. extractRenderState
 * copies the entity's radius and age into State and combines a 20-tick ease-in with a 30-tick
 * fade-out into one rise factor. submit reads only that State, and scales alpha and wall height by
 * rise. Both passes build their quads through quad or wall, which share vertex, so every vertex is
 * fully lit with the same normal.
 */
package com.milelor.fwip.client.absurd.souls;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.souls.SecondPhaseArena;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * The second-phase arena: a glowing ring on the ground plus faint two-sided
 * cylinder walls. Both scale their alpha (and the walls their height) by
 * {@code rise}.
 */
public final class SecondPhaseArenaRenderer
        extends EntityRenderer<SecondPhaseArena, SecondPhaseArenaRenderer.State> {

    private static final Identifier RING =
            Fwip.id("textures/entity/absurd_souls/arena_ring.png");
    private static final Identifier CURTAIN =
            Fwip.id("textures/entity/absurd_souls/arena_curtain.png");

    /**
     * Each pass builds this many quads around the circle, 5 degrees apiece.
     */
    private static final int SEGMENTS = 72;

    /**
     * Until extraction runs, the defaults give a 12-block arena at full rise.
     */
    public static final class State extends EntityRenderState {
        float radius = 12f;
        float rise = 1f;
        float age;
    }

    public SecondPhaseArenaRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f;
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(SecondPhaseArena arena, State state, float partial) {
        super.extractRenderState(arena, state, partial);
        state.radius = arena.radius();
        state.age = arena.tickCount + partial;
        // Smoothstep of age over 20 ticks, e.g. age 5 gives 0.25, then 0.0625 * 2.5 = 0.156; age
        // 10 gives exactly 0.5.
        float in = Mth.clamp(state.age / 20f, 0f, 1f);
        in = in * in * (3f - 2f * in);
        // Smoothly rise over the first 20 ticks; once the arena starts fading,
        // shrink back to nothing over 30 ticks.
        int fade = arena.fade();
        // A negative fade means the arena is not fading, so out stays 1; fade 15 with partial 0
        // gives out 0.5, and from 30 on out is 0.
        float out = fade < 0 ? 1f : 1f - Mth.clamp((fade + partial) / 30f, 0f, 1f);
        state.rise = in * out;
    }

    @Override
    public void submit(State state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // Below this rise nothing visible would be drawn, so both passes are skipped.
        if (state.rise <= 0.01f) return;
        float r = state.radius;
        float rise = state.rise;
        float age = state.age;
        // Ring alpha peaks at 220 at full rise, e.g. rise 0.5 gives 110; the walls use a lower
        // peak of 150.
        int ringColor = ARGB.color(Mth.floor(220 * rise), 255, 255, 255);

        // ── The ring on the ground (alpha scales with the rise) ────────────────
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(RING), (pose, buf) -> {
            // The ring is a 0.9-block band centred on the radius; spin turns it a full circle
            // about every 1571 ticks.
            float inner = r - 0.45f;
            float outer = r + 0.45f;
            float spin = age * 0.004f;
            for (int i = 0; i < SEGMENTS; i++) {
                float a0 = spin + i * Mth.TWO_PI / SEGMENTS;
                float a1 = spin + (i + 1) * Mth.TWO_PI / SEGMENTS;
                // Segments alternate halves of the texture: even ones take u 0 to 0.5, odd ones
                // 0.5 to 1.
                float u0 = (i % 2) * 0.5f;
                float u1 = u0 + 0.5f;
                // Inner edges get v 1 and outer edges v 0, and 0.03 keeps the ring just above the
                // 0.02 base of the walls.
                quad(buf, pose,
                        Mth.cos(a0) * inner, Mth.sin(a0) * inner,
                        Mth.cos(a0) * outer, Mth.sin(a0) * outer,
                        Mth.cos(a1) * outer, Mth.sin(a1) * outer,
                        Mth.cos(a1) * inner, Mth.sin(a1) * inner,
                        0.03f, u0, u1, ringColor);
            }
        });

        // ── Faint cylinder walls ───────────────────────────────────────────────
        float h = 2.6f * rise;
        int curtain = ARGB.color(Mth.floor(150 * rise), 255, 255, 255);
        collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucentCull(CURTAIN), (pose, buf) -> {
            // The scroll wraps into the range 0 to 1 and shifts every segment's u by the same
            // amount.
            float scroll = (age * 0.010f) % 1f;
            for (int i = 0; i < SEGMENTS; i++) {
                float a0 = i * Mth.TWO_PI / SEGMENTS;
                float a1 = (i + 1) * Mth.TWO_PI / SEGMENTS;
                float x0 = Mth.cos(a0) * r, z0 = Mth.sin(a0) * r;
                float x1 = Mth.cos(a1) * r, z1 = Mth.sin(a1) * r;
                // Four consecutive segments together span one full width of the texture before the
                // offset.
                float u0 = scroll + (i % 4) * 0.25f;
                float u1 = u0 + 0.25f;
                // Two-sided so you see the wall from inside the arena as well.
                wall(buf, pose, x0, z0, x1, z1, h, u0, u1, curtain);
                // The same quad with its vertices and u reversed faces the other way, so with a
                // culling render type each side shows exactly one face.
                wall(buf, pose, x1, z1, x0, z0, h, u1, u0, curtain);
            }
        });
    }

    private static void quad(
            VertexConsumer b, PoseStack.Pose pose,
            float x0, float z0, float x1, float z1,
            float x2, float z2, float x3, float z3,
            float y, float u0, float u1, int color) {
        // Vertices go in order around the quad: first and last at v 1, the middle two at v 0.
        vertex(b, pose, x0, y, z0, u0, 1, color);
        vertex(b, pose, x1, y, z1, u0, 0, color);
        vertex(b, pose, x2, y, z2, u1, 0, color);
        vertex(b, pose, x3, y, z3, u1, 1, color);
    }

    /** One wall quad from just above the floor to {@code h}, with an upward normal. */
    private static void wall(
            VertexConsumer b, PoseStack.Pose pose,
            float x0, float z0, float x1, float z1, float h,
            float u0, float u1, int color) {
        vertex(b, pose, x0, 0.02f, z0, u0, 1, color);
        vertex(b, pose, x1, 0.02f, z1, u1, 1, color);
        vertex(b, pose, x1, h, z1, u1, 0, color);
        vertex(b, pose, x0, h, z0, u0, 0, color);
    }

    private static void vertex(VertexConsumer b, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int color) {
        b.addVertex(pose, x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                // full brightness
                .setLight(15728880)
                .setNormal(pose, 0f, 1f, 0f);
    }
}
