package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.mind.KeyframeAnimation;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.dart.behavior.trap.DrumDart;
import com.milelor.fwip.stuck.StuckDart;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The drum model, shared by the drum entity and the stuck drum dart. A beat is animated by
 * the {@code drum_beat} clip.
 */
final class DrumModel {

	private DrumModel() {
	}

	static final Identifier MODEL = Fwip.id("drum/drum");
	static final Identifier TEXTURE = Fwip.id("textures/entity/drum/drum.png");
	/** Local Z offset, in pixels, of the drum on a stuck dart. */
	static final float STUCK_Z = 4.6f;

	/**
	 * Created on first use and then reused by every drum.
	 */
	private static @Nullable RenderType type;
	/**
	 * Shared scratch pose: it is reset before each sample, so submit must not run re-entrantly.
	 */
	private static final KeyframeAnimation.Pose POSE = new KeyframeAnimation.Pose();

	/**
	 * The drum offset by {@code zPx} pixels along local Z. While {@code beatAge} lies within
	 * the {@code drum_beat} clip the beat is played; any other age (or a negative age) leaves
	 * it at rest.
	 */
	static void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay,
			int outline, float zPx, float beatAge) {
		FwipModel model = FwipModels.get(MODEL);
		if (model == null) {
			return;
		}
		if (type == null) {
			type = RenderTypes.entityCutout(TEXTURE);
		}
		poseStack.pushPose();
		// Pixels to blocks.
		poseStack.translate(0, 0, zPx / 16f);
		// The beat is applied only for ages in [0, clip length); −1 or an age past the clip leaves
		// the drum at rest.
		if (beatAge >= 0 && beatAge < Trap1Anim.length("drum_beat")) {
			POSE.reset();
			Trap1Anim.sample("drum_beat", "drum", beatAge, POSE);
			Trap1Anim.apply(poseStack, POSE);
		}
		// Centre the model on X and Y.
		poseStack.translate(-0.5f, -0.5f, 0);
		model.submit(poseStack, collector, type, null, false, null, light, overlay, -1, outline);
		poseStack.popPose();
	}

	/**
	 * Ticks since the last beat: {@code (gameTime - phase) mod beatInterval}, plus the
	 * partial tick. Different phases keep drums out of unison.
	 */
	static float beatAge(long gameTime, long phase, float partialTick) {
		// The interval is at least 1, so floorMod never divides by zero. floorMod stays
		// non-negative even when phase exceeds gameTime. For example, time 100, phase 7 and
		// interval 20 give 13 + partialTick.
		int interval = Math.max(1, DrumDart.get().beatInterval.i());
		return Math.floorMod(gameTime - phase, (long) interval) + partialTick;
	}

	/**
	 * The drum on a stuck drum dart. It beats while the host has the {@code fwip:drum}
	 * visual cue, with the host's id as phase. Skipped for invisible hosts.
	 */
	static void submitStuck(StuckDart dart, PoseStack poseStack, SubmitNodeCollector collector,
			int light, LivingEntityRenderState state) {
		if (state.isInvisible) {
			return;
		}
		EntityVisual v = FwipRenderStateHolder.of(state);
		// −1 keeps the drum at rest when the host has no cue.
		float beat = -1;
		if (v != null && ClientState.visual(v.id, "fwip:drum") != 0) {
			// The host id acts as the phase, so drums on different hosts beat out of step.
			beat = DrumModel.beatAge(ClientState.now(), v.id, v.partialTick);
		}
		submit(poseStack, collector, light, OverlayTexture.NO_OVERLAY, state.outlineColor, STUCK_Z, beat);
	}
}
