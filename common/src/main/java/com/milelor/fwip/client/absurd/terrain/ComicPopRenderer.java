/*
 * Renders a ComicPop as a camera-facing word that bursts in, drifts up and fades.
 * extractRenderState copies the word, colour, fractional age and a per-entity tilt into State, and
 * submit derives the whole animation from that age alone. From 24 ticks on, nothing is drawn.
 */
package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.client.text.ComicText;
import com.milelor.fwip.dart.behavior.absurd.terrain.ComicPop;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Draws a {@link ComicPop}: the word bursts in with {@link Ease#outBack(float, float) outBack}, then drifts
 * up and fades over 24 ticks.
 */
public final class ComicPopRenderer extends EntityRenderer<ComicPop, ComicPopRenderer.State> {

	public static final class State extends EntityRenderState {
		String word = "";
		int color = 0xFFFFFFFF;
		float age;
		float tilt;
	}

	public ComicPopRenderer(EntityRendererProvider.Context ctx) {
		super(ctx);
		shadowRadius = 0f;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	/**
	 * For a non-negative id the tilt stays within ±12 degrees; id 5 gives (185 % 21 − 10) × 1.2 =
	 * 8.4.
	 */
	@Override
	public void extractRenderState(ComicPop entity, State state, float partialTicks) {
		super.extractRenderState(entity, state, partialTicks);
		state.word = entity.word();
		state.color = entity.color();
		state.age = entity.tickCount + partialTicks;
		// A stable little tilt per entity so overlapping pops don't look identical.
		state.tilt = ((entity.getId() * 37) % 21 - 10) * 1.2f;
	}

	@Override
	public void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
		// Progress runs from 0 at spawn to 1 at 24 ticks; age 6 gives 0.25, the end of the grow
		// phase.
		float t = state.age / 24f;
		if (t >= 1f) return;

		float grow = t < 0.25f ? Ease.outBack(t / 0.25f, 1.70158f) : 1f;
		// The last factor is up to 35% overshoot, shrinking to none by t = 0.25; at t = 0.1 it is
		// 1.21.
		float scale = 0.035f * (0.2f + 0.8f * grow) * (1f + 0.35f * Math.max(0f, 1f - t * 4f));
		// Alpha stays 1 until t = 0.66, then falls linearly, reaching 0.5 at t = 0.83.
		float alpha = t < 0.66f ? 1f : 1f - (t - 0.66f) / 0.34f;

		pose.pushPose();
		// Drift slightly upward.
		pose.translate(0f, t * 0.6f, 0f);
		pose.rotate(camera.orientation);
		pose.rotateDegrees(Axis.ZP, state.tilt);
		pose.scale(scale, -scale, scale);
		int argb = ARGB.color(Mth.floor(Mth.clamp(alpha, 0.05f, 1f) * 255f), state.color & 0xFFFFFF);
		ComicText.submit(pose, collector, ComicText.of(state.word), argb, 0xF000F0); // full-bright
		pose.popPose();
	}

	/** Builds comic text for the given key. */
	static Component text(String key) {
		return ComicText.of(key);
	}
}
