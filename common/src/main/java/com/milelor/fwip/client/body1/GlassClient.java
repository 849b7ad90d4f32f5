package com.milelor.fwip.client.body1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.dart.behavior.body.GlassDart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Glass Dart client rendering: copies the glass visual tags into the entity
 * render state and draws an animated, camera-facing weak-point marker on
 * marked living entities.
 */
public final class GlassClient {

    private GlassClient() {
    }

    /**
     * The animation wraps with modulo FRAMES.length, so adding a texture lengthens the cycle.
     */
    private static final Identifier[] FRAMES = {
            Fwip.id("textures/entity/glass_weak_point_0.png"),
            Fwip.id("textures/entity/glass_weak_point_1.png"),
            Fwip.id("textures/entity/glass_weak_point_2.png"),
            Fwip.id("textures/entity/glass_weak_point_3.png"),
    };

    /** Base marker size in blocks; scaled by the entity's width (capped). */
    private static final float SIZE = 0.21F;

    /**
     * Entity-render extract hook: when the entity carries the glass visual,
     * copies the glass alpha and the packed weak point into the render state.
     */
    public static void extract(Entity entity, EntityRenderState state, float partialTick) {
        // Only living entities whose render state implements GlassRenderState are handled.
        if (!(entity instanceof LivingEntity) || !(state instanceof GlassRenderState g)) {
            return;
        }
        // A zero visual means the entity is unmarked, and this hook leaves the state's glass
        // fields as they are.
        if (ClientState.visual(entity, "fwip:glass") != 0) {
            g.fwip$setGlassAlpha(GlassDart.opacity());
            g.fwip$setGlassWeakPoint(ClientState.visual(entity, "fwip:glass_weak_point"));
        }
    }

    /** Creates the weak-point layer for a living entity renderer. */
    public static <T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
            RenderLayer<S, M> layer(LivingEntityRenderer<T, S, M> renderer) {
        return new WeakPointLayer<>(renderer);
    }

    static final class WeakPointLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
            extends RenderLayer<S, M> {

        private final Vector3f origin = new Vector3f();
        private final Quaternionf camera = new Quaternionf();

        WeakPointLayer(RenderLayerParent<S, M> parent) {
            super(parent);
        }

        @Override
        public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light,
                           S state, float yRot, float xRot) {
            if (!(state instanceof GlassRenderState g)) {
                return;
            }
            GlassDart.WeakPoint wp = GlassDart.WeakPoint.unpack(g.fwip$glassWeakPoint());
            // A null from unpack means there is no weak point. Invisible entities draw no marker.
            if (wp == null || state.isInvisibleToPlayer) {
                return;
            }
            // Weak point offset from the current pose, rotated by the body yaw.
            Vec3 local = wp.local(state.boundingBoxWidth, state.boundingBoxHeight,
                    state.eyeHeight, state.yRot, state.xRot);
            // Standard rotation in the x/z plane. With bodyRot 90, the offset (x, z) becomes (-z,
            // x).
            double yaw = Math.toRadians(state.bodyRot);
            double cos = Math.cos(yaw), sin = Math.sin(yaw);
            float dx = (float) (local.x * cos - local.z * sin);
            float dz = (float) (local.x * sin + local.z * cos);
            float dy = (float) local.y;
            // Model-space origin of the layer, transformed into camera space.
            Matrix4f model = poseStack.last().pose();
            model.transformPosition(0.0F, 1.501F, 0.0F, this.origin);
            // Billboard toward the main camera.
            this.camera.set(Minecraft.getInstance().gameRenderer.mainCamera().rotation());

            // Reduced flashing pins the marker to frame 0. Otherwise the frame advances every 3
            // ticks and cycles through all four in 12 ticks.
            int frame = Body1Access.reduceFlashing() ? 0
                    : (int) (state.ageInTicks / 3.0F) % FRAMES.length;
            RenderType type = RenderTypes.entityTranslucentEmissive(FRAMES[frame]);
            // +-12% breathing pulse, scaled by the flash preference.
            float pulse = 1.0F + 0.12F * Body1Access.flash(0.0F)
                    * (float) Math.sin(state.ageInTicks * 0.45F);
            // Width is measured against 0.6 and clamped to 0.8..1.6. A 0.6 wide entity gets 0.21;
            // a 1.4 wide entity hits the 1.6 cap and gets 0.336.
            float size = SIZE * Math.max(0.8F, Math.min(1.6F, state.boundingBoxWidth / 0.6F)) * pulse;

            // Two planes: one at the weak point (order -1) and one pulled
            // toward the camera (order 1) so it is not hidden by the body.
            float px = origin.x + dx, py = origin.y + dy, pz = origin.z + dz;
            submitAt(poseStack, collector.order(-1), type, px, py, pz, size);
            float dist = (float) Math.sqrt(px * px + py * py + pz * pz);
            // Coordinates are relative to the camera, so scaling by 1 - pull moves the second
            // plane toward it. It moves by at most 0.8 * size or half the distance. With size 0.21
            // and distance 5 that is 0.168 blocks, so pull is 0.0336. Near-zero distances get no
            // pull, which avoids dividing by zero.
            float pull = dist > 0.001F ? Math.min(0.8F * size, dist * 0.5F) / dist : 0.0F;
            submitAt(poseStack, collector.order(1), type, px * (1.0F - pull),
                    py * (1.0F - pull), pz * (1.0F - pull), size);
        }

        private void submitAt(PoseStack poseStack, OrderedSubmitNodeCollector collector,
                              RenderType type, float x, float y, float z, float size) {
            poseStack.pushPose();
            PoseStack.Pose pose = poseStack.last();
            // The pose is reset to identity, so the quad sits at these camera-space coordinates
            // regardless of the entity pose, and the camera rotation turns it to face the viewer.
            pose.pose().identity().translate(x, y, z).rotate(this.camera).scale(size);
            pose.normal().identity();
            collector.submitCustomGeometry(poseStack, type, GlassClient::quad);
            poseStack.popPose();
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer) {
        // The quad spans -1..1, so scale(size) gives a marker 2 * size wide. The v coordinate is
        // flipped so the top of the texture lands at +y.
        vertex(pose, buffer, 1.0F, -1.0F, 1.0F, 1.0F);
        vertex(pose, buffer, 1.0F, 1.0F, 1.0F, 0.0F);
        vertex(pose, buffer, -1.0F, 1.0F, 0.0F, 0.0F);
        vertex(pose, buffer, -1.0F, -1.0F, 0.0F, 1.0F);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float u, float v) {
        // White vertex colour with full-bright light, the same 0xF000F0 that glow particles use.
        buffer.addVertex(pose, x, y, 0.0F).setColor(-1).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                .setNormal(pose, 0.0F, 0.0F, 1.0F);
    }
}
