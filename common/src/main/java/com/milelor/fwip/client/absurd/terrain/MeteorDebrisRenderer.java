/*
 * Draws a falling debris entity as its block model, tumbling and scaled about its centre.
 * extractRenderState fills the moving-block state with the block, a seed, a lighting position and,
 * on a client level, biome and light sources, and builds a rotation from the entity's age about a
 * fixed tilted axis chosen by its id. submit then uses that state to place the block and hands it
 * to the collector.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.dart.behavior.absurd.terrain.MeteorDebris;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.RenderShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders meteor debris as its block model, scaled and tumbling about its centre, through the
 * collector's moving-block submission.
 */
public final class MeteorDebrisRenderer extends EntityRenderer<MeteorDebris, MeteorDebrisRenderer.State> {
	/**
	 * At 14 degrees per tick a full turn takes about 25.7 ticks.
	 */
	private static final float TUMBLE = 14f; // degrees per tick

	public static final class State extends EntityRenderState {
		final MovingBlockRenderState block = new MovingBlockRenderState();
		final Quaternionf rotation = new Quaternionf();
		float scale;
		/**
		 * When false, submit returns before anything is drawn, including the base renderer's
		 * output.
		 */
		boolean model;
	}

	public MeteorDebrisRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.25f;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(MeteorDebris debris, State state, float partialTicks) {
		super.extractRenderState(debris, state, partialTicks);
		state.scale = debris.scale();
		state.model = debris.blockState().getRenderShape() == RenderShape.MODEL;
		// The cell at the top of the bounding box is used for the biome and light lookups below.
		BlockPos topPos = BlockPos.containing(debris.getX(), debris.getBoundingBox().maxY, debris.getZ());
		state.block.blockState = debris.blockState();
		// The seed comes from the id, so id 2 gives (62, 0, 34) and the model variant stays the
		// same every frame.
		state.block.randomSeedPos = new BlockPos(debris.getId() * 31, 0, debris.getId() * 17);
		state.block.blockPos = topPos;
		// Outside a client level, biome and lighting keep whatever the reused state already held.
		if (debris.level() instanceof ClientLevel clientLevel) {
			state.block.biome = clientLevel.getBiome(topPos);
			state.block.cardinalLighting = clientLevel.cardinalLighting();
			state.block.lightEngine = clientLevel.getLightEngine();
		}
		float angle = (debris.tickCount + partialTicks) * TUMBLE * Mth.DEG_TO_RAD;
		// A fixed per-debris tilted axis so the fall reads as slow aerial tumbling.
		float axisYaw = debris.getId() * 0.6180339f % 1f * Mth.TWO_PI;
		// With id 3, axisYaw is 0.854 of a turn, about 5.37 rad; a y of 0.5 against a unit
		// horizontal tilts the axis about 26.6 degrees.
		Vector3f axis = new Vector3f(Mth.sin(axisYaw), 0.5f, Mth.cos(axisYaw)).normalize();
		// identity() resets the reused quaternion so the rotation does not build up across frames.
		state.rotation.identity().rotateAxis(angle, axis);
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState cameraState) {
		if (!state.model) {
			return; // only model-shaped blocks are drawn
		}
		poseStack.pushPose();
		// Rotate and scale about the block centre.
		poseStack.translate(0f, state.scale * 0.5f, 0f);
		poseStack.rotate(state.rotation);
		poseStack.scale(state.scale, state.scale, state.scale);
		// The calls apply to the model in reverse order, so the unit block is centred on the
		// origin before it is scaled and rotated.
		poseStack.translate(-0.5f, -0.5f, -0.5f);
		collector.submitMovingBlock(poseStack, state.block, state.outlineColor);
		poseStack.popPose();
		super.submit(state, poseStack, collector, cameraState);
	}
}
