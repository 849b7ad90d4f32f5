/*
 * Draws a star arrow by scaling up the vanilla arrow mesh and submitting it with a translucent
 * emissive texture. extractRenderState turns the entity's stuck stamp into an age in ticks. That
 * age drives both the vanilla shake value and the fade alpha worked out in submit. A zero stamp
 * marks an arrow still in flight, which is drawn fully opaque.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarArrow;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.object.projectile.ArrowModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.ArrowRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * A star arrow.
 *
 * <p>Rendered as the vanilla arrow mesh, scaled up and drawn with an
 * emissive translucent star texture at full brightness. It fades out some
 * time after sticking.
 */
public final class StarArrowRenderer extends EntityRenderer<StarArrow, StarArrowRenderer.State> {

    public static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_terrain/star_arrow.png");

    public static final class State extends ArrowRenderState {
        /// Ticks since the arrow stuck, or {@code -1} in flight.
        /// Stuck arrows shake over the first {@link #SHIVER} ticks.
        float stuckAge = -1F;
    }

    private static final float SCALE = 5.0F;
    private static final float SHIVER = 7F;

    /**
     * Baked once in the constructor and reused by every submit call.
     */
    private final ArrowModel model;

    public StarArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.model = new ArrowModel(context.bakeLayer(ModelLayers.ARROW));
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StarArrow arrow, State state, float partialTickTime) {
        super.extractRenderState(arrow, state, partialTickTime);
        // Fixed orientation, independent of the flight direction.
        state.xRot = 90F;
        state.yRot = 0F;
        // A zero stamp means not stuck. Otherwise ConstellationStar.age turns the stamp, game time
        // and partial tick into a fractional age.
        int stuck = arrow.stuckStamp();
        state.stuckAge = stuck == 0 ? -1F
            : ConstellationStar.age(stuck, arrow.level().getGameTime(), partialTickTime);
        // The shake starts at SHIVER and falls linearly to zero. At age 2.5 it is 4.5, and from
        // age 7 on it is 0.
        state.shake = state.stuckAge >= 0F && state.stuckAge < SHIVER
            ? SHIVER - state.stuckAge : 0F;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        // Fades out between 20 and 40 ticks after sticking.
        float alpha = state.stuckAge < 0F ? 1F
            : Mth.clamp(1F - (state.stuckAge - (SHIVER + 13F)) / 20F, 0F, 1F);
        // SHIVER + 13 puts the fade start at 20 ticks. At age 30, alpha is 1 - 10/20 = 0.5, which
        // becomes an ARGB alpha of 127. From age 40 on, the method returns before any push or
        // super.submit.
        if (alpha <= 0F) return;
        // Push and pop keep the lift, scale and rotations local, so super.submit afterwards runs
        // with the caller's unchanged pose.
        poseStack.pushPose();
        // The lift is applied before scaling, so it stays 2.2 blocks and is not multiplied by
        // SCALE.
        poseStack.translate(0F, 2.2F, 0F);
        poseStack.scale(SCALE, SCALE, SCALE);
        // With yRot fixed at 0 and xRot at 90, every arrow gets the same turn: -90 degrees about
        // Y, then 90 degrees about Z.
        poseStack.rotateDegrees(Axis.YP, state.yRot - 90F);
        poseStack.rotateDegrees(Axis.ZP, state.xRot);
        nodeCollector.submitModel(
            (Model) model, state, poseStack,
            RenderTypes.entityTranslucentEmissive(TEXTURE),
            15728880, OverlayTexture.NO_OVERLAY, // full bright
            ARGB.color(Mth.floor(alpha * 255F), 255, 255, 255),
            null, state.outlineColor);
        poseStack.popPose();
        super.submit(state, poseStack, nodeCollector, camera);
    }
}
