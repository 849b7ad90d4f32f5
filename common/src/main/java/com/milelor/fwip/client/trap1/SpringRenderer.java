/*
 * Draws the spring block entity's coil model, turned to the block's FACING and animated by
 * keyframe clips. extractRenderState copies the facing, the interpolated age and the time since
 * launch. submit then picks the launch clip if a launch is recorded, the plant clip while age is
 * within its length, and otherwise the looping idle clip. A single Pose instance is reset and
 * refilled on every submit, then applied to the pose stack before the model is drawn.
 */
package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.trap.SpringBlock;
import com.milelor.fwip.dart.behavior.trap.SpringBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The Spring's block-entity visual: the animated coil, rotated to the block's facing so one model serves all six orientations. */
public final class SpringRenderer implements BlockEntityRenderer<SpringBlockEntity, SpringRenderer.State> {
	public static final class State extends BlockEntityRenderState {
		/**
		 * UP is kept when the block state has no FACING property.
		 */
		Direction facing = Direction.UP;
		float age;
		/**
		 * -1 means no launch has happened; any value of 0 or more selects the launch clip.
		 */
		float launchAge = -1f;
	}

	static final Identifier MODEL = Fwip.id("spring/coil");
	static final Identifier TEXTURE = Fwip.id("textures/entity/spring/coil.png");

	/**
	 * Scratch pose shared by every submit call on this renderer, and reset before each sample.
	 */
	private final KeyframeAnimation.Pose pose = new KeyframeAnimation.Pose();

	public SpringRenderer(BlockEntityRendererProvider.Context ctx) {
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(SpringBlockEntity block, State state, float partial, Vec3 cameraPos,
			ModelFeatureRenderer.@Nullable CrumblingOverlay crumble) {
		BlockEntityRenderer.super.extractRenderState(block, state, partial, cameraPos, crumble);
		state.facing = block.getBlockState().hasProperty(SpringBlock.FACING)
				? block.getBlockState().getValue(SpringBlock.FACING)
				: Direction.UP;
		state.age = block.clientAge + partial;
		// Ticks since launch: clientAge 50, clientLaunch 45 and partial 0.3 give 5.3.
		state.launchAge = block.clientLaunch >= 0 ? block.clientAge - block.clientLaunch + partial : -1f;
	}

	@Override
	public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		FwipModel model = FwipModels.get(MODEL);
		if (model == null) {
			return; // coil model not loaded
		}
		poseStack.pushPose();
		// The rotation happens about the block centre, then the origin drops to the rotated base
		// face, so the clip's transforms pivot from where the coil is planted.
		poseStack.translate(0.5f, 0.5f, 0.5f);
		poseStack.rotate(s.facing.getRotation());
		poseStack.translate(0f, -0.5f, 0f);
		pose.reset();
		if (s.launchAge >= 0f) {
			// A launch overrides both the plant and idle clips for as long as clientLaunch is set.
			Trap1Anim.sample(Trap1Anim.SPRING_LAUNCH, "coil", s.launchAge, pose);
		} else if (s.age < Trap1Anim.length(Trap1Anim.SPRING_PLANT)) {
			Trap1Anim.sample(Trap1Anim.SPRING_PLANT, "coil", s.age, pose);
		} else {
			float period = Trap1Anim.length(Trap1Anim.SPRING_IDLE);
			// Modulo loops the idle clip; a missing clip has length 0 and is held at time 0.
			Trap1Anim.sample(Trap1Anim.SPRING_IDLE, "coil", period > 0f ? s.age % period : 0f, pose);
		}
		Trap1Anim.apply(poseStack, pose);
		// This shifts back by half a block in x and z so the model's 0..1 footprint is centred on
		// the pivot.
		poseStack.translate(-0.5f, 0f, -0.5f);
		model.submit(poseStack, collector, RenderTypes.entityCutout(TEXTURE), null, false, null,
				s.lightCoords, OverlayTexture.NO_OVERLAY, -1, 0);
		poseStack.popPose();
	}
}
