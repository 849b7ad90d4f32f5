/*
 * Draws the dazed and limp effects for a living entity, read from the per-entity visual flags
 * "fwip:fight_dazed" and "fwip:fight_limp". The submit method finds the head bone from the parent
 * model and runs at most two passes: a flat X-eyes quad on the head's front face when limp and a
 * head is found, then a ring of five camera-facing star and bird sprites when dazed. Both passes
 * push and pop the shared pose stack around their own transforms and share one scratch quaternion
 * passed into the bone chain. If the head cube cannot be used, the ring falls back to a point
 * derived from the hitbox height and scale.
 */
package com.milelor.fwip.client.absurd.fightcloud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.mixin.client.ModelPartAccessor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Dazed overlay: stars and birds orbiting the head while dazed, and an X-eyes texture painted
 * over the face while limp.
 *
 * <p>The head bone is looked up from the parent model, with a fallback above the hitbox when no
 * head is found.
 */
public final class DazedLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    static final Identifier STAR = Fwip.id("textures/entity/fight_cloud/daze_star.png");
    static final Identifier BIRD = Fwip.id("textures/entity/fight_cloud/daze_bird.png");
    static final Identifier X_EYES = Fwip.id("textures/entity/fight_cloud/x_eyes.png");

    /**
     * Packed light value given to every orbiting sprite, so the stars and birds ignore the light
     * passed to submit; the X-eyes quad uses the entity's own light instead.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    /**
     * Reusable quaternion handed to ModelBones.applyChain by both passes, so no new quaternion is
     * allocated per call.
     */
    private final Quaternionf scratch = new Quaternionf();

    public DazedLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /**
     * Factory typed loosely so it can be attached to any living-entity renderer; the generic
     * parameters are inferred from the renderer passed in.
     */
    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new DazedLayer<>(renderer);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light,
            S state,
            float yRot,
            float xRot) {

        EntityVisual v = FwipRenderStateHolder.of(state);
        // Entities with no attached visual data, or that render invisible, get neither effect.
        if (v == null || state.isInvisible) return;
        // A flag counts as set when its value is nonzero, so both effects can be on at once.
        boolean dazed = ClientState.visual(v.id, "fwip:fight_dazed") != 0;
        boolean limp = ClientState.visual(v.id, "fwip:fight_limp") != 0;
        if (!dazed && !limp) return;

        ModelBones bones = ModelBones.of(getParentModel(), state.entityType);
        ModelBones.Bone head = bones.head();

        // Saves the current top pose so a failed pass can be unwound back to exactly this depth.
        PoseStack.Pose top = poseStack.last();
        try {
            // X-eyes need a real head cube to sit on, so they are skipped without a head; the ring
            // has its own fallback and runs either way.
            if (limp && head != null) xEyes(poseStack, collector, light, head);
            if (dazed) ring(poseStack, collector, state, head);
        } catch (RuntimeException ex) {
            while (poseStack.last() != top && !poseStack.isEmpty()) poseStack.popPose();
        }
    }

    // ---------------------------------------------------------------------------------------
    // X-eyes: a flat quad painted onto the head's front face.
    // ---------------------------------------------------------------------------------------

    private void xEyes(PoseStack ps, SubmitNodeCollector collector, int light, ModelBones.Bone head) {
        // Only the first cube of the head part is used as the face; a head with no cubes draws no
        // eyes.
        List<ModelPart.Cube> cubes = ((ModelPartAccessor) head.part).fwip$cubes();
        if (cubes.isEmpty()) return;
        ModelPart.Cube c = cubes.get(0);

        ps.pushPose();
        ModelBones.applyChain(ps, head.chain, scratch); // model space of the head part

        // the cube's front face (-z in both model layout and the not-mirrored baked quads),
        // sitting just proud of it, over the eye row
        float w = (c.maxX - c.minX) / 16f;
        float hh = (c.maxY - c.minY) / 16f;
        float cx = (c.minX + c.maxX) / 32f;
        // The 0.004 offset pulls the quad just in front of the face.
        float z = c.minZ / 16f - 0.004f;
        float ew = w * 0.86f;
        float eh = ew * 0.5f;
        float y0 = c.minY / 16f + hh * 0.22f;

        float x0 = cx - ew * 0.5f, x1 = cx + ew * 0.5f, top = y0, bottom = y0 + eh;
        // The vertices are wound corner by corner with UVs covering the whole texture; the normal
        // -z matches the front face.
        collector.submitCustomGeometry(ps, RenderTypes.entityCutout(X_EYES), (pose, b) -> {
            vertex(b, pose, x0, top, z, 0f, 0f, light, 0f, 0f, -1f);
            vertex(b, pose, x1, top, z, 1f, 0f, light, 0f, 0f, -1f);
            vertex(b, pose, x1, bottom, z, 1f, 1f, light, 0f, 0f, -1f);
            vertex(b, pose, x0, bottom, z, 0f, 1f, light, 0f, 0f, -1f);
        });
        ps.popPose();
    }

    // ---------------------------------------------------------------------------------------
    // The orbit ring, centred just above the head.
    // ---------------------------------------------------------------------------------------

    private void ring(PoseStack ps, SubmitNodeCollector collector, S state, ModelBones.@Nullable Bone head) {
        ps.pushPose();
        float headWidth;
        // The ring centres on the first head cube: horizontally at its middle, vertically 0.12
        // beyond its minY face.
        if (head != null && !((ModelPartAccessor) head.part).fwip$cubes().isEmpty()) {
            ModelBones.applyChain(ps, head.chain, scratch);
            ModelPart.Cube c = ((ModelPartAccessor) head.part).fwip$cubes().get(0);
            ps.translate((c.minX + c.maxX) / 32f, c.minY / 16f - 0.12f, (c.minZ + c.maxZ) / 32f);
            headWidth = (c.maxX - c.minX) / 16f;
        } else {
            // fallback: just above the hitbox
            ps.translate(0, 1.501f - state.boundingBoxHeight / Math.max(0.001f, state.scale) - 0.1f, 0);
            headWidth = 0.5f;
        }

        // centre and head width in the pose stack's root space, so the ring ignores model scaling
        Matrix4f m = ps.last().pose();
        Vector3f centre = m.transformPosition(new Vector3f());
        float worldHead =
                m.transformDirection(new Vector3f(headWidth, 0, 0)).length();
        // The head transform is popped before the sprites are drawn, because each sprite rebuilds
        // its own pose from the root-space centre.
        ps.popPose();

        // Radius is 85% of the root-space head width, but never below 0.28; a 0.5-wide head gives
        // 0.425.
        float radius = Math.max(0.28f, worldHead * 0.85f);

        float t = state.ageInTicks;
        Quaternionf cam = Minecraft.getInstance().gameRenderer.mainCamera().rotation();
        for (int i = 0; i < 5; i++) {
            // five sprites orbiting: two birds among three stars, bobbing up and down
            float a = t * 0.16f + i * (Mth.TWO_PI / 5);
            float x = Mth.cos(a) * radius;
            float z = Mth.sin(a) * radius;
            float y = Mth.sin(a * 1.0f + 0.8f) * radius * 0.18f;
            boolean bird = i == 1 || i == 3;

            ps.pushPose();
            // Resetting the pushed pose and normal to identity drops every inherited transform, so
            // the sprite sits at the computed root-space point and then turns by the camera
            // rotation to face the viewer.
            ps.last().pose().identity().translate(centre.x + x, centre.y + y, centre.z + z);
            ps.last().normal().identity();
            ps.rotate(cam);
            // Sprite size scales with head width, with the factor clamped to 0.8–2: a 0.5-wide
            // head gives factor 1, so birds are 0.30 and stars 0.27.
            float size = (bird ? 0.30f : 0.27f) * Mth.clamp(worldHead / 0.5f, 0.8f, 2f);
            // the bird takes big 4-beat flaps; stars just twinkle between two frames
            int frame = bird
                    ? ((int) (t * 0.9f + i) & 3)
                    : ((int) (t * 0.25f + i * 1.7f) & 1);
            int frames = bird ? 4 : 2;
            // face the bird toward its flight direction
            boolean flip = bird && Mth.cos(a) > 0;
            float h = size * 0.5f;
            float u0 = (float) (flip ? frame + 1 : frame) / frames;
            float u1 = (float) (flip ? frame : frame + 1) / frames;
            collector.submitCustomGeometry(ps, RenderTypes.entityCutout(bird ? BIRD : STAR), (pose, b) -> {
                vertex(b, pose, -h, -h, 0, u0, 1f, FULL_BRIGHT, 0, 0, 1);
                vertex(b, pose, h, -h, 0, u1, 1f, FULL_BRIGHT, 0, 0, 1);
                vertex(b, pose, h, h, 0, u1, 0f, FULL_BRIGHT, 0, 0, 1);
                vertex(b, pose, -h, h, 0, u0, 0f, FULL_BRIGHT, 0, 0, 1);
            });
            ps.popPose();
        }
    }

    /**
     * Writes one vertex in opaque white (color -1) with no hurt overlay, the given light, and a
     * normal transformed by the same pose as the position.
     */
    private static void vertex(
            VertexConsumer b,
            PoseStack.Pose pose,
            float x,
            float y,
            float z,
            float u,
            float v,
            int light,
            float nx,
            float ny,
            float nz) {
        b.addVertex(pose, x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
