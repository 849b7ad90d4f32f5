package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.text.ComicText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The train fancies, drawn on top of a living host: a locomotive stack, cowcatcher and
 * lamp, a coupler reaching to the entity ahead, and a comic crash word above the host.
 *
 * Everything is sized from the host's bounding box, so nothing here changes the host's
 * hitbox.
 */
public final class TrainLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
		extends RenderLayer<S, M> {

	static final Identifier TEX = Fwip.id("textures/entity/absurd_motion/train_kit.png");

	private static final float[] STACK_SIDE = MotionDraw.px(0, 0, 4, 6, 16, 16);
	private static final float[] RIM_SIDE = MotionDraw.px(4, 0, 10, 2, 16, 16);
	private static final float[] RIM_TOP = MotionDraw.px(4, 2, 10, 8, 16, 16);
	private static final float[] COWCATCHER = MotionDraw.px(0, 8, 8, 12, 16, 16);
	private static final float[] BAR = MotionDraw.px(8, 8, 16, 10, 16, 16);
	private static final float[] HOOK = MotionDraw.px(8, 10, 11, 13, 16, 16);
	private static final float[] LAMP = MotionDraw.px(12, 10, 15, 13, 16, 16);
	private static final float[] LAMP_GLASS = MotionDraw.px(13, 11, 14, 12, 16, 16);
	private static final int FULL_BRIGHT = 0xF000F0;

	/** How long the crash word stays up, in ticks. */
	private static final int CRASH_TICKS = 24;

	private static Component crash;

	private final Quaternionf scratch = new Quaternionf();

	public TrainLayer(RenderLayerParent<S, M> parent) {
		super(parent);
	}

	public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> parent) {
		return new TrainLayer<>(parent);
	}

	@Override
	public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state,
			float yRot, float xRot) {
		EntityVisual v = FwipRenderStateHolder.of(state);
		if (v == null || state.isInvisible) return;
		int loco = ClientState.visual(v.id, "fwip:train_loco");
		int ahead = ClientState.visual(v.id, "fwip:train_ahead");
		int crashed = ClientState.visual(v.id, "fwip:train_crash");
		if (loco == 0 && ahead == 0 && crashed == 0) return;

		// This guards the divisions below against a zero scale.
		float scale = Math.max(0.001f, state.scale);
		// The pose is already scaled, so box sizes go back to model units: a width of 1.2 at scale
		// 2 gives 0.6.
		float w = state.boundingBoxWidth / scale;
		float h = state.boundingBoxHeight / scale;

		PoseStack.Pose top = poseStack.last();
		// If anything throws, only this layer's draw is dropped. Any poses pushed before the throw
		// are popped back to the level this method was entered at.
		try {
			if (loco != 0) locomotive(poseStack, collector, lightCoords, w, h);
			// A stored value of 0 means nothing ahead, so the entity id is kept one higher.
			if (ahead != 0) coupler(poseStack, collector, lightCoords, state, w, ahead - 1, scale);
			if (crashed != 0) crash(poseStack, collector, state, h, crashed);
		} catch (RuntimeException ex) {
			while (poseStack.last() != top && !poseStack.isEmpty()) poseStack.popPose();
		}
	}

	private void locomotive(PoseStack ps, SubmitNodeCollector collector, int light, float w, float h) {
		// In model space Y points down and the feet sit at 1.501, so ground - h is the top of the
		// box.
		float ground = 1.501f;
		float topY = ground - h;
		// The detail size follows the host's width: w 0.6 gives k 0.67, and a thin host at w 0.3
		// is held at 0.6.
		float k = Mth.clamp(w / 0.9f, 0.6f, 1.6f);
		// The stack sits on the host's centre line, a little towards the front.
		float zc = -w * 0.18f;
		float sw = 0.11f * k;
		float rim = 0.16f * k;
		float stackH = 0.34f * k;
		float rimH = 0.07f * k;

		float front = -w * 0.5f;
		float lampY = ground - h * 0.62f;
		float lamp = 0.07f * k;

		collector.submitCustomGeometry(ps, RenderTypes.entityCutout(TEX), (pose, b) -> {
			int white = 0xFFFFFFFF;
			// Forward is -Z.
			MotionDraw.box(b, pose, -sw, topY - stackH, zc - sw, sw, topY + 0.02f, zc + sw,
					RIM_TOP, STACK_SIDE, RIM_TOP, white, light);
			MotionDraw.box(b, pose, -rim, topY - stackH - rimH, zc - rim, rim, topY - stackH, zc + rim,
					RIM_TOP, RIM_SIDE, RIM_TOP, white, light);

			// Two strips of wedge instead of a box, so the ramp actually reaches the rails.
			float hw = w * 0.42f;
			float tip = front - 0.26f * k;
			float cy = ground - 0.3f * k;
			wedge(b, pose, -hw, front, 0, tip, ground, cy, light);
			wedge(b, pose, 0, tip, hw, front, ground, cy, light);

			// The lamp, on the front.
			MotionDraw.box(b, pose, -lamp, lampY - lamp, front - lamp * 1.6f, lamp, lampY + lamp, front + 0.01f,
					LAMP, LAMP, LAMP, white, light);
		});

		// The lamp glass, drawn full bright just in front of the lamp.
		collector.submitCustomGeometry(ps, RenderTypes.entityCutout(TEX), (pose, b) -> {
			// The glass sits 0.002 in front of the lamp's front face so the two surfaces do not
			// fight.
			float z = front - lamp * 1.6f - 0.002f;
			MotionDraw.vertex(b, pose, -lamp * 0.7f, lampY + lamp * 0.7f, z, LAMP_GLASS[0], LAMP_GLASS[3],
					0xFFFFFFFF, FULL_BRIGHT, 0, 0, -1);
			MotionDraw.vertex(b, pose, lamp * 0.7f, lampY + lamp * 0.7f, z, LAMP_GLASS[2], LAMP_GLASS[3],
					0xFFFFFFFF, FULL_BRIGHT, 0, 0, -1);
			MotionDraw.vertex(b, pose, lamp * 0.7f, lampY - lamp * 0.7f, z, LAMP_GLASS[2], LAMP_GLASS[1],
					0xFFFFFFFF, FULL_BRIGHT, 0, 0, -1);
			MotionDraw.vertex(b, pose, -lamp * 0.7f, lampY - lamp * 0.7f, z, LAMP_GLASS[0], LAMP_GLASS[1],
					0xFFFFFFFF, FULL_BRIGHT, 0, 0, -1);
		});
	}

	/** One sloped wedge face, drawn both ways round so it shows from either side. */
	private static void wedge(VertexConsumer b, PoseStack.Pose pose, float x0, float z0, float x1, float z1,
			float ground, float topY, int light) {
		// The top edge leans back from the bottom edge.
		float lean = 0.12f;
		int white = 0xFFFFFFFF;
		float[] uv = COWCATCHER;
		MotionDraw.vertex(b, pose, x0, ground, z0, uv[0], uv[3], white, light, 0, -0.4f, -1);
		MotionDraw.vertex(b, pose, x1, ground, z1, uv[2], uv[3], white, light, 0, -0.4f, -1);
		// Adding to Z moves the edge backwards, since forward is -Z.
		MotionDraw.vertex(b, pose, x1, topY, z1 + lean, uv[2], uv[1], white, light, 0, -0.4f, -1);
		MotionDraw.vertex(b, pose, x0, topY, z0 + lean, uv[0], uv[1], white, light, 0, -0.4f, -1);

		// The back face reverses the vertex order and the normal, so the wedge is not culled from
		// behind.
		MotionDraw.vertex(b, pose, x1, ground, z1, uv[0], uv[3], white, light, 0, 0.4f, 1);
		MotionDraw.vertex(b, pose, x0, ground, z0, uv[2], uv[3], white, light, 0, 0.4f, 1);
		MotionDraw.vertex(b, pose, x0, topY, z0 + lean, uv[2], uv[1], white, light, 0, 0.4f, 1);
		MotionDraw.vertex(b, pose, x1, topY, z1 + lean, uv[0], uv[1], white, light, 0, 0.4f, 1);
	}

	private void coupler(PoseStack ps, SubmitNodeCollector collector, int light, S state, float w, int aheadId,
			float scale) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		Entity lead = mc.level.getEntity(aheadId);
		if (lead == null) return;

		// How far the far train is, in this one's own (scaled) units, so a BABY coupler
		// reaches for a baby's bumper.
		float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 far = lead.getPosition(pt);
		// This is the horizontal distance between centres less both half widths, so it is bumper
		// to bumper. Centres 2.0 apart with widths 0.6 each give 1.4, and at scale 0.5 that
		// becomes 2.8, clamped to 3.0.
		double gap = Math.sqrt((far.x - state.x) * (far.x - state.x) + (far.z - state.z) * (far.z - state.z))
				- (lead.getBbWidth() + state.boundingBoxWidth) * 0.5;
		float len = (float) Mth.clamp(gap / scale, 0.05, 3.0);

		float front = -w * 0.5f;
		float y = 1.501f - 0.28f / scale;
		final float t = 0.035f;

		collector.submitCustomGeometry(ps, RenderTypes.entityCutout(TEX), (pose, b) -> {
			MotionDraw.box(b, pose, -t, y - t, front - len, t, y + t, front + 0.02f, BAR, BAR, BAR, 0xFFFFFFFF, light);
			// The hooks at the far end - the bits that actually couple.
			MotionDraw.box(b, pose, -t * 1.8f, y - t * 1.8f, front - len - 0.05f, t * 1.8f, y + t * 1.8f,
					front - len + 0.02f, HOOK, HOOK, HOOK, 0xFFFFFFFF, light);
		});
	}

	private void crash(PoseStack ps, SubmitNodeCollector collector, S state, float h, int stamp) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		// Ticks since the crash, measured from the game time it was stamped with.
		float t = (int) (mc.level.getGameTime() & 0x3fffffff) + 1 - stamp + pt;
		if (t < 0 || t > CRASH_TICKS) return;

		// The component is built once, on first use, and shared by every layer instance.
		if (crash == null) crash = ComicText.of("fwip.comic.crash");
		// Above the host, facing the camera.
		ps.pushPose();
		ps.translate(0, 1.501f - h - 0.7f, 0);
		Matrix4f m = ps.last().pose();
		Vector3f centre = m.transformPosition(new Vector3f());
		// Only the translation is kept. The host's rotation is dropped so the camera rotation
		// alone makes the word face the viewer.
		ps.last().pose().identity().translate(centre.x, centre.y, centre.z);
		ps.last().normal().identity();
		ps.last().pose().rotate(mc.gameRenderer.mainCamera().rotation());
		// The word pops in over the first 5 ticks. The size is kept at 0 or above in case the ease
		// dips below zero.
		float pop = t < 5 ? MotionDraw.easeOutBack(t / 5f) : 1f;
		float s = 0.045f * Math.max(0, pop);
		// Y is negated so the text reads upright in the Y-down space.
		ps.scale(s, -s, s);
		// The word fades over the last 6 ticks: at t 21 alpha is 127.
		int alpha = t < 18 ? 255 : Mth.floor(255 * Math.max(0, (CRASH_TICKS - t) / 6f));
		ComicText.submit(ps, collector, crash, (alpha << 24) | 0xffd84a, 0xF000F0);
		ps.popPose();
	}
}
