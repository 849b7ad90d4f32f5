/*
 * Draws a MoonwalkSlideBlockEntity's carried block state using its real model, shifted by an
 * offset the entity computes from game time and partial tick. extractRenderState copies the offset
 * and the model inputs into a State each frame. submit then translates the pose by that offset and
 * submits a moving block. When the level is not a client level or the carried state is air, draw
 * stays false and nothing is drawn.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.dart.behavior.absurd.terrain.MoonwalkSlideBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The slide's rendering: the moved block's real model via a {@link MovingBlockRenderState},
 * drawn at the block entity's current offset.
 */
public final class MoonwalkSlideRenderer
        implements BlockEntityRenderer<MoonwalkSlideBlockEntity, MoonwalkSlideRenderer.State> {

    /**
     * A per-frame snapshot. draw gates submit, and ox, oy and oz hold the offset from the block
     * entity's position.
     */
    public static final class State extends BlockEntityRenderState {
        final MovingBlockRenderState block = new MovingBlockRenderState();
        boolean draw;
        float ox;
        float oy;
        float oz;
    }

    public MoonwalkSlideRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MoonwalkSlideBlockEntity be, State state, float partialTicks,
                                   Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // The base fields are filled first; the slide-specific fields are set after.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPosition, breakProgress);
        // Cleared first so either early return below leaves nothing drawn.
        state.draw = false;
        if (!(be.getLevel() instanceof ClientLevel level) || be.moved().isAir()) return;
        Vec3 off = be.offset(level.getGameTime(), partialTicks);
        state.ox = (float) off.x;
        state.oy = (float) off.y;
        state.oz = (float) off.z;
        // The random seed position and block position are both the block entity's own position,
        // not the offset spot.
        state.block.randomSeedPos = be.getBlockPos();
        state.block.blockPos = be.getBlockPos();
        state.block.blockState = be.moved();
        state.block.biome = level.getBiome(be.getBlockPos());
        state.block.cardinalLighting = level.cardinalLighting();
        state.block.lightEngine = level.getLightEngine();
        state.draw = true;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        if (!state.draw) return;
        // The translation is pushed and popped so it does not leak into later renders sharing this
        // pose stack.
        poseStack.pushPose();
        poseStack.translate(state.ox, state.oy, state.oz);
        collector.submitMovingBlock(poseStack, state.block, 0);
        poseStack.popPose();
    }

    // The drawn block is offset from its block entity's position, so keep it rendering off-screen.
    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }
}
