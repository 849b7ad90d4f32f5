/*
 * Draws the seedpod thorn projectile. Its partial-tick yaw and pitch are copied into State, and
 * the thorn model is rotated by them before drawing. If the model is not loaded, only the base
 * renderer's submit runs.
 */
package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.trap.SeedpodThorn;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Renders the seedpod's thorn projectile, oriented along its flight rotation. */
public final class ThornRenderer extends EntityRenderer<SeedpodThorn, ThornRenderer.State> {
	public static final class State extends EntityRenderState {
		float yRot;
		float xRot;
	}

	static final Identifier MODEL = Fwip.id("seedpod/thorn");
	static final Identifier TEXTURE = Fwip.id("textures/entity/seedpod/thorn.png");

	public ThornRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		// The projectile casts no shadow.
		this.shadowRadius = 0f;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(SeedpodThorn thorn, State state, float partial) {
		super.extractRenderState(thorn, state, partial);
		state.yRot = thorn.getYRot(partial);
		state.xRot = thorn.getXRot(partial);
	}

	@Override
	public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		FwipModel model = FwipModels.get(MODEL);
		if (model != null) {
			pose.pushPose();
			// Yaw turns first and pitch second, so pitch tilts the model about its already-yawed X
			// axis.
			pose.rotateDegrees(Axis.YP, s.yRot + 180f);
			pose.rotateDegrees(Axis.XP, s.xRot);
			// The model is centred on x and y only; z is left alone, so the model extends along
			// the flight axis from the entity's position.
			pose.translate(-0.5f, -0.5f, 0f);
			model.submit(pose, collector, RenderTypes.entityCutout(TEXTURE), null, false, null,
					s.lightCoords, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
			pose.popPose();
		}
		// This runs whether or not the model was found.
		super.submit(s, pose, collector, camera);
	}
}
