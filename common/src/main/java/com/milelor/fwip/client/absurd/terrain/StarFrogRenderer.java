/*
 * Renders the star frog with the vanilla frog model and one fixed texture, at double size and at
 * full block light. Extraction copies the entity's water flag and its jump, croak and swim-idle
 * animation states into the frog render state, so the model can play them.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.terrain.StarFrog;

import net.minecraft.client.model.animal.frog.FrogModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.state.FrogRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

public final class StarFrogRenderer extends MobRenderer<StarFrog, FrogRenderState, FrogModel> {
    public static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_terrain/star_frog.png");

    public StarFrogRenderer(EntityRendererProvider.Context context) {
        // The 0.6F argument is the shadow radius given to MobRenderer.
        super(context, new FrogModel(context.bakeLayer(ModelLayers.FROG)), 0.6F);
    }

    @Override
    public Identifier getTextureLocation(FrogRenderState state) {
        return TEXTURE;
    }

    @Override
    public FrogRenderState createRenderState() {
        return new FrogRenderState();
    }

    @Override
    public void extractRenderState(StarFrog entity, FrogRenderState state, float partialTickTime) {
        super.extractRenderState(entity, state, partialTickTime);
        state.isSwimming = entity.isInWater();
        state.jumpAnimationState.copyFrom(entity.jumpAnimationState);
        state.croakAnimationState.copyFrom(entity.croakAnimationState);
        state.swimIdleAnimationState.copyFrom(entity.swimIdleAnimationState);
        state.texture = TEXTURE;
    }

    @Override
    protected void scale(FrogRenderState state, PoseStack poseStack) {
        // The uniform factor doubles the model along every axis.
        poseStack.scale(2F, 2F, 2F);
    }

    @Override
    protected int getBlockLightLevel(StarFrog entity, BlockPos pos) {
        // Returning 15 ignores the real block light at pos, so the frog stays bright in the dark.
        return 15; // self-luminous
    }
}
