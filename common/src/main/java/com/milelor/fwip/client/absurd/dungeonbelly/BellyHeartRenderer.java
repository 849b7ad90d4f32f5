/*
 * Draws the heart block entity as a loaded model that pulses and reddens. extractRenderState
 * copies the block entity's client age, the ticks since its last strike and the host's health into
 * State, and submit turns those values into a squeeze scale and a tint. Each beat follows beat()
 * over a period that shortens as health drops. A recent strike can override the beat with a
 * stronger squeeze that fades over 8 ticks. Nothing is drawn while the model is not available.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyHeartBlockEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The dungeon's beating heart block entity: a squeezing pulse that quickens as the
 * host's health drops, and a red flush when struck.
 */
public final class BellyHeartRenderer implements BlockEntityRenderer<BellyHeartBlockEntity, BellyHeartRenderer.State> {

	static final Identifier MODEL = Fwip.id("belly/heart");
	static final Identifier TEXTURE = Fwip.id("textures/entity/belly/heart.png");
	static final Identifier GLOW = Fwip.id("textures/entity/belly/heart_glow.png");

	public BellyHeartRenderer(BlockEntityRendererProvider.Context context) {}

	public static final class State extends BlockEntityRenderState {
		/**
		 * sinceStruck starts far past the 8-tick strike window and health starts full, so an
		 * unfilled state draws a calm, slow beat.
		 */
		float age, sinceStruck = 1e3F, health = 1F;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(BellyHeartBlockEntity be, State s, float pt, Vec3 camera,
	                               ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
		BlockEntityRenderer.super.extractRenderState(be, s, pt, camera, crumbling);
		s.age = be.clientAge + pt;
		// Both ages are client ticks plus the partial tick, so the pulse and the strike fade move
		// smoothly between ticks.
		s.sinceStruck = be.clientAge - be.clientStruck + pt;
		BellyClientState.HostPose h = BellyClientState.host();
		// host() is null when the pose is over 20 ticks old or the client is outside the belly
		// dimension, and then the heart beats as if at full health.
		s.health = h != null ? Mth.clamp(h.health, 0F, 1F) : 1F;
	}

	/**
	 * The beat curve over one period {@code t} in [0, 1]: a squeeze over the first 12%
	 * and a weaker second knock.
	 */
	static float beat(float t) {
		float a = bump(t, 0F, 0.12F);         // main squeeze
		float b = bump(t, 0.2F, 0.10F) * 0.6F; // second knock
		return Math.max(a, b);
	}

	/**
	 * Gives a half-sine that rises from 0 at at to 1 at at+width/2, falls back to 0 at at+width,
	 * and is 0 outside that span; for example, the main squeeze peaks at t=0.06 and the second
	 * knock peaks at t=0.25 with height 0.6.
	 */
	private static float bump(float t, float at, float width) {
		float d = (t - at) / width;
		return d < 0 || d > 1 ? 0 : Mth.sin(d * Mth.PI);
	}

	@Override
	public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		FwipModel m = FwipModels.get(MODEL);
		if (m == null) return;
		// For example, health 0.5 gives a 24-tick period.
		float period = Mth.lerp(s.health, 14F, 34F); // ticks per beat, shorter at low health
		float squeeze = beat((s.age % period) / period) * 0.07F;
		float struck = s.sinceStruck < 8 ? 1F - s.sinceStruck / 8F : 0F;
		// Taking the max lets a strike, worth up to 0.16, replace the beat, worth up to 0.07,
		// instead of adding to it.
		squeeze = Math.max(squeeze, struck * 0.16F);

		poseStack.pushPose();
		poseStack.translate(0.5F, 0.5F, 0.5F);
		// Scaling about the block centre keeps the heart in place, and the vertical axis squeezes
		// 1.3 times as hard; for example, squeeze 0.16 gives 0.84 wide and 0.792 tall.
		float sx = 1F - squeeze, sy = 1F - squeeze * 1.3F;
		poseStack.scale(sx, sy, sx);
		poseStack.translate(-0.5F, -0.5F, -0.5F);
		// A strike tints the heart red, fading over 8 ticks.
		float flush = struck * ClientPrefs.Motion.flash(0.35F);
		// Green and blue drop while red stays at 255; a flush of 1 brings them to 76.
		int gb = (int) (255F * (1F - 0.7F * flush));
		int color = ARGB.color(255, 255, gb, gb);
		m.submit(poseStack, collector, RenderTypes.entityCutout(TEXTURE), null,
				false, RenderTypes.eyes(GLOW), s.lightCoords, OverlayTexture.NO_OVERLAY, color, 0);
		poseStack.popPose();
	}
}
