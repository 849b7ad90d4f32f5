package com.milelor.fwip.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.entity.DartEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

/**
 * Draws every flying or landed dart with its type's model ({@link DartModels}): the tip at the
 * entity's position, the shaft trailing back along its flight, barbed and glowing as the entity
 * says, and quivering for a moment after it lands.
 */
public class DartEntityRenderer extends EntityRenderer<DartEntity, DartRenderState> {

    public DartEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public DartRenderState createRenderState() {
        return new DartRenderState();
    }

    @Override
    public void extractRenderState(DartEntity dart, DartRenderState state, float partialTick) {
        super.extractRenderState(dart, state, partialTick);
        state.xRot = dart.getXRot(partialTick);
        state.yRot = dart.getYRot(partialTick);
        // Counts down from the landing shake; zero or less is still.
        state.shake = dart.shakeTime - partialTick;
        state.dartType = dart.dartType();
        state.barbed = dart.isBarbed();
        state.glowingTip = dart.glowingTip();
        state.inGround = dart.isInGroundPublic();
        // A fixed roll per dart, so a cluster of landed darts does not look cloned. floorMod keeps
        // it in 0..359 for any id.
        state.roll = Math.floorMod(dart.getId() * 47, 360);
    }

    @Override
    public void submit(DartRenderState s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        DartModels.Visual visual = DartModels.get(s.dartType, s.barbed);
        poseStack.pushPose();
        // The model points down -Z with its tip at the origin. The dart's yaw is the projectile's
        // atan2(x, z), so turning by yaw + 180 and then pitching by xRot lays -Z along the flight.
        poseStack.rotateDegrees(Axis.YP, s.yRot + 180.0F);
        poseStack.rotateDegrees(Axis.XP, s.xRot);
        // The landing quiver swings about the tip and dies down with the shake.
        if (s.shake > 0.0F) {
            poseStack.rotateDegrees(Axis.XP, -Mth.sin(s.shake * 3.0F) * s.shake);
        }
        poseStack.rotateDegrees(Axis.ZP, s.roll);
        visual.submit(poseStack, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor, s.glowingTip);
        poseStack.popPose();
        super.submit(s, poseStack, collector, camera);
    }
}
