/*
 * Draws the belly roller block entity by copying its axis and spin angle into a render state, then
 * posing a Fwip model with them. The block state's AXIS property supplies the axis, falling back
 * to X. The angle comes from a static function of block position and game time, so the renderer
 * keeps no per-roller state. Submit draws nothing until the model is registered in FwipModels.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyRollerBlock;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyRollerBlockEntity;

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

/**
 * Draws the belly roller block entity as a Fwip model, spun about the block's axis by the
 * roller's current angle.
 */
public final class BellyRollerRenderer implements BlockEntityRenderer<BellyRollerBlockEntity, BellyRollerRenderer.State> {
	/**
	 * Looked up on every submit, so a model registered later is picked up without rebuilding the
	 * renderer.
	 */
	static final Identifier MODEL = Fwip.id("belly/roller");

	static final Identifier TEXTURE = Fwip.id("textures/entity/belly/roller.png");

	/**
	 * The context is unused; the renderer holds no resources of its own.
	 */
	public BellyRollerRenderer(BlockEntityRendererProvider.Context context) {
	}

	/** Render state with the axis and current turn angle encoded for the matrix stack. */
	public static final class State extends BlockEntityRenderState {
		float angle;

		/**
		 * Defaults to X, the same fallback extraction uses when the block state lacks the AXIS
		 * property.
		 */
		Direction.Axis axis = Direction.Axis.X;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(BellyRollerBlockEntity roller, State state, float partialTicks, Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
		BlockEntityRenderer.super.extractRenderState(roller, state, partialTicks, cameraPos, crumblingOverlay);
		state.axis = roller.getBlockState().hasProperty(BellyRollerBlock.AXIS) ? roller.getBlockState().getValue(BellyRollerBlock.AXIS) : Direction.Axis.X;
		// Adding the partial tick to game time lets the angle advance between ticks; without a
		// level the roller stays at angle 0.
		state.angle = roller.getLevel() == null ? 0.0F
				: BellyRollerBlockEntity.angle(roller.getBlockPos(), roller.getLevel().getGameTime() + (double) partialTicks);
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraRenderState) {
		FwipModel model = FwipModels.get(MODEL);
		if (model == null) {
			return;
		}
		poseStack.pushPose();
		// Moving to the block centre and back around the rotations makes the spin pivot at the
		// centre rather than the block corner.
		poseStack.translate(0.5F, 0.5F, 0.5F);
		// The model's axle runs along X; for any other axis, turn it a quarter around Y and
		// spin it about Z instead.
		if (state.axis == Direction.Axis.X) {
			poseStack.rotate(Axis.XP.rotationDegrees(state.angle));
		} else {
			// Pose rotations act on the model in reverse order, so the quarter turn about Y
			// happens first, then the spin about Z.
			poseStack.rotate(Axis.ZP.rotationDegrees(-state.angle));
			poseStack.rotate(Axis.YP.rotationDegrees(90.0F));
		}
		poseStack.translate(-0.5F, -0.5F, -0.5F);
		// Light comes from the extracted state, with no damage overlay.
		model.submit(poseStack, submitNodeCollector, RenderTypes.entityCutout(TEXTURE), null, false, null, state.lightCoords, OverlayTexture.NO_OVERLAY, -1, 0);
		poseStack.popPose();
	}
}
