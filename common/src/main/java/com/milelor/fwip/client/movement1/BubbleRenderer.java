/*
 * Draws a bubble model around a target entity's torso, not at the bubble entity's own position.
 * shouldRender culls on a box around the interpolated target torso. extractRenderState stores the
 * offset from the entity's render position to that torso, plus size, age and visibility. submit
 * turns age into a birth pop, breathe and spin, then draws the model. The translucent render type
 * is created on first use and held in a static field, so every renderer instance shares it.
 */
package com.milelor.fwip.client.movement1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.behavior.movement.DartBubble;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

/**
 * Draws the bubble entity: a translucent model sphere centred on the target's torso, with a
 * squash-and-stretch breathe. Position is lerped off the target, relative to the entity's own
 * render position.
 */
public final class BubbleRenderer extends EntityRenderer<DartBubble, BubbleRenderer.State> {

    public static final Identifier MODEL = Fwip.id("movement1/bubble");
    public static final Identifier TEXTURE = Fwip.id("textures/entity/movement1/bubble.png");

    /**
     * Stays null until the first submit creates it; it is shared by all instances because the
     * field is static.
     */
    private static @Nullable RenderType type;

    public static final class State extends EntityRenderState {
        /**
         * dx/dy/dz run from the entity's interpolated render position (state.x/y/z) to the
         * target's torso centre. submit already draws relative to the entity, so translating by
         * them lands on the target.
         */
        float dx, dy, dz, size, age;
        boolean visible;
    }

    public BubbleRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius is zero, so no ground shadow is drawn under the bubble.
        this.shadowRadius = 0.0f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public boolean shouldRender(DartBubble bubble, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        LivingEntity t = bubble.target();
        // With no target there is no torso to centre on, so the bubble is never drawn.
        if (t == null) return false;
        // cull on the sphere's world box, not the entity's own AABB
        double r = bubble.size() * 0.6;
        double cx = Mth.lerp(partialTicks, t.xo, t.getX());
        // Half the bounding-box height lifts the feet position to the torso centre, matching dy
        // below.
        double cy = Mth.lerp(partialTicks, t.yo, t.getY()) + t.getBbHeight() * 0.5;
        double cz = Mth.lerp(partialTicks, t.zo, t.getZ());
        return frustum.isVisible(new AABB(cx - r, cy - r, cz - r, cx + r, cy + r, cz + r));
    }

    @Override
    public void extractRenderState(DartBubble bubble, State state, float partialTicks) {
        super.extractRenderState(bubble, state, partialTicks);
        LivingEntity t = bubble.target();
        // An invisible target hides its bubble as well.
        state.visible = t != null && !t.isInvisible();
        // On a missing target the offsets keep stale values, but visible is already false, so
        // submit draws nothing.
        if (t == null) return;
        // Example: target lerps to x 10.4 while the entity renders at 10.0, giving dx 0.4.
        state.dx = (float) (Mth.lerp(partialTicks, t.xo, t.getX()) - state.x);
        state.dy = (float) (Mth.lerp(partialTicks, t.yo, t.getY()) + t.getBbHeight() * 0.5 - state.y);
        state.dz = (float) (Mth.lerp(partialTicks, t.zo, t.getZ()) - state.z);
        state.size = bubble.size();
        state.age = bubble.age(partialTicks);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.visible) return;
        FwipModel model = FwipModels.get(MODEL);
        // If the model isn't loaded yet, drawing is skipped for this frame.
        if (model == null) return;
        if (type == null) type = RenderTypes.entityTranslucent(TEXTURE);

        // squash-and-stretch birth overshoot, then a gentle out-of-phase breathe on the two axes
        float form = state.age < 6.0f ? Ease.outBack(Ease.clamp01(state.age / 6.0f), 1.6f) : 1.0f;
        // form eases from 0 to 1 over the first 6 ticks with outBack overshoot, then stays 1.
        // breathe peaks at ±0.035 with a period of about 30 ticks. Example at age 7.5: sin(1.575)
        // ≈ 1, so sxz ≈ 1.035 × size and sy ≈ 0.965 × size.
        float breathe = Mth.sin(state.age * 0.21f) * 0.035f;
        float sxz = state.size * form * (1.0f + breathe);
        float sy = state.size * form * (1.0f - breathe);
        poseStack.pushPose();
        // The pivot is moved to the torso first, so the later spin and scale act about the
        // bubble's centre.
        poseStack.translate(state.dx, state.dy, state.dz);
        poseStack.rotateDegrees(Axis.YP, state.age * 0.8f); // slow turn so the squash glides around
        poseStack.scale(sxz, sy, sxz);
        // This runs after the scale, so the half-unit shift is scaled too and puts the unit
        // model's centre on the pivot.
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        // Drawn with a full-white tint, no hurt overlay and the entity's sampled light.
        model.submit(poseStack, collector, type, null, false, null,
                state.lightCoords, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, 0);
        // The pose is popped before the base submit, so that call sees the entity's own pose
        // without the bubble's spin or scale.
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
