package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.trap.TripwireCord;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the {@link TripwireCord tripwire cord} as thin <em>subdivided</em> ribbons.
 *
 * <ul>
 * <li>Loose: a short swaying strand hanging down from the anchor.</li>
 * <li>Strung: a straight strip between the two anchors that bows briefly after a twang.</li>
 * <li>A bare dart on an anchor is drawn with the model's sink depth applied.</li>
 * </ul>
 */
public final class CordRenderer extends EntityRenderer<TripwireCord, CordRenderer.State> {

	static final Identifier TEXTURE = Fwip.id("textures/entity/tripwire/cord.png");

	// Vertical texture band the ribbon samples, and the ribbon's half-width.
	private static final float V0 = 0.4375f;
	private static final float V1 = 0.5625f;
	private static final float HALF = 0.03125f;
	/**
	 * Caps the point arrays; the strung cord uses at most MAX_POINTS - 1 segments.
	 */
	private static final int MAX_POINTS = 64;

	private static final float TWANG_DAMP = 4.0f;
	private static final float TWANG_AMP = 0.12f;

	public static final class State extends EntityRenderState {
		/**
		 * bx, by and bz are only refreshed while strung, so they are read only when strung is set.
		 */
		boolean strung, bareA, bareB;
		/** The ribbon, subdivided — straight between the anchors, bowed while twanging. */
		final float[] xs = new float[MAX_POINTS], ys = new float[MAX_POINTS], zs = new float[MAX_POINTS];
		int points;
		// bare darts
		float yawA, pitchA, yawB, pitchB;
		float bx, by, bz;
	}

	public CordRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0f;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(TripwireCord c, State s, float partialTicks) {
		super.extractRenderState(c, s, partialTicks);
		s.strung = c.strung();
		s.bareA = c.bareA();
		s.bareB = c.bareB();
		s.yawA = c.yawA();
		s.pitchA = c.pitchA();
		s.yawB = c.yawB();
		s.pitchB = c.pitchB();

		float time = c.level().getGameTime() + partialTicks;
		if (s.strung) {
			Vec3 b = c.offsetB();
			s.bx = (float) b.x;
			s.by = (float) b.y;
			s.bz = (float) b.z;
			double len = b.length();
			// Two segments per block of span, kept between 2 and 63, so n + 1 points always fit.
			// For example, a span of 5.3 gives ceil(10.6) = 11 segments and 12 points.
			int n = Mth.clamp((int) Math.ceil(len * 2), 2, MAX_POINTS - 1);
			float since = c.level().getGameTime() - c.clientTwang + partialTicks;
			// A damped wobble that bows the middle of the cord for a short while after a twang.
			float amp = since >= 0 && since < 16f
					? TWANG_AMP * (float) Math.exp(-since / TWANG_DAMP) * Mth.sin(since * 2.4f)
					: 0f;
			// A zero-length span falls back to +X instead of dividing by zero.
			Vec3 dir = len > 1.0E-4 ? b.scale(1.0 / len) : new Vec3(1, 0, 0);
			// When the cord is nearly vertical, crossing it with world up gives almost nothing, so
			// side falls back to +X.
			Vec3 side = Math.abs(dir.y) > 0.95 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize();
			Vec3 up = side.cross(dir).normalize();
			for (int i = 0; i <= n; i++) {
				float u = (float) i / n;
				// sin(u·π) is 0 at both ends, so the anchors stay put and the bow peaks mid-span.
				float bow = amp * Mth.sin(u * Mth.PI);
				// The bow pushes along a diagonal between up and side, 0.7 of each.
				s.xs[i] = (float) (b.x * u + (up.x * 0.7 + side.x * 0.7) * bow);
				s.ys[i] = (float) (b.y * u + (up.y * 0.7 + side.y * 0.7) * bow);
				s.zs[i] = (float) (b.z * u + (up.z * 0.7 + side.z * 0.7) * bow);
			}
			s.points = n + 1;
		} else {
			// Loose end: a short strand hanging down from the anchor, with a small sway and droop.
			int n = 6;
			// Adding the entity id offsets the phase so nearby loose cords do not sway in step.
			float sway = Mth.sin(time * 0.08f + c.getId()) * 0.06f;
			for (int i = 0; i <= n; i++) {
				float u = (float) i / n;
				s.xs[i] = sway * u * u;
				// The strand ends 0.32 blocks below the anchor (−0.36 + 0.04 at u = 1).
				s.ys[i] = -0.36f * u + 0.04f * u * u;
				s.zs[i] = Mth.cos(time * 0.06f + c.getId()) * 0.03f * u * u;
			}
			s.points = n + 1;
		}
	}

	@Override
	public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		int light = s.lightCoords;
		collector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(TEXTURE), (pose, buffer) -> {
			for (int i = 0; i + 1 < s.points; i++) {
				float x0 = s.xs[i], y0 = s.ys[i], z0 = s.zs[i];
				float x1 = s.xs[i + 1], y1 = s.ys[i + 1], z1 = s.zs[i + 1];
				float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
				float seg = Mth.sqrt(dx * dx + dy * dy + dz * dz);
				// Skips segments too short to normalise.
				if (seg < 1.0E-5f) continue;
				// u0 alternates 0 and 0.5 by segment, and u1 advances by the segment length but is
				// capped at 1.
				float u0 = (i % 2) * 0.5f, u1 = Math.min(1f, u0 + seg);
				// Two crossed ribbons, one widened horizontally and one vertically, so the
				// cord reads as a cable from every angle.
				float hx = -dz / seg, hz = dx / seg;
				float hl = Mth.sqrt(hx * hx + hz * hz);
				// A vertical segment has no horizontal perpendicular, so +X is used instead.
				if (hl < 1.0E-4f) {
					hx = 1;
					hz = 0;
					hl = 1;
				}
				hx = hx / hl * HALF;
				hz = hz / hl * HALF;
				ribbon(buffer, pose, x0, y0, z0, x1, y1, z1, hx, 0, hz, u0, u1, light); // flat
				ribbon(buffer, pose, x0, y0, z0, x1, y1, z1, 0, HALF, 0, u0, u1, light); // upright
			}
		});
		if (s.bareA) {
			bareDart(poseStack, collector, s, 0, 0, 0, s.yawA, s.pitchA);
		}
		// The B end exists only on a strung cord, and bx, by and bz are stale otherwise.
		if (s.strung && s.bareB) {
			bareDart(poseStack, collector, s, s.bx, s.by, s.bz, s.yawB, s.pitchB);
		}
		super.submit(s, poseStack, collector, camera);
	}

	/** One quad of the ribbon, offset by ({@code wx,wy,wz}), over the texture's 0.4375–0.5625 band. */
	private static void ribbon(VertexConsumer buffer, PoseStack.Pose pose, float x0, float y0, float z0,
			float x1, float y1, float z1, float wx, float wy, float wz, float u0, float u1, int light) {
		vertex(buffer, pose, x0 - wx, y0 - wy, z0 - wz, u0, V0, light);
		vertex(buffer, pose, x0 + wx, y0 + wy, z0 + wz, u0, V1, light);
		vertex(buffer, pose, x1 + wx, y1 + wy, z1 + wz, u1, V1, light);
		vertex(buffer, pose, x1 - wx, y1 - wy, z1 - wz, u1, V0, light);
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z, float u, float v, int light) {
		buffer.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(light).setNormal(pose, 0, 1, 0);
	}

	/** Render a bare tripwire dart sunk into an anchor by the model's sink fraction. */
	private static void bareDart(PoseStack poseStack, SubmitNodeCollector collector, State s,
			float x, float y, float z, float yaw, float pitch) {
		DartModels.Visual dart = DartModels.get(DartTypes.TRIPWIRE, false);
		poseStack.pushPose();
		poseStack.translate(x, y, z);
		poseStack.rotateDegrees(Axis.YP, yaw + 180);
		poseStack.rotateDegrees(Axis.XP, pitch);
		// Pulls the dart back along its axis so the sunk part is hidden in the anchor.
		poseStack.translate(0, 0, -dart.length() * DartModels.sinkFraction());
		dart.submit(poseStack, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor, false);
		poseStack.popPose();
	}

	@Override
	protected AABB getBoundingBoxForCulling(TripwireCord c, float partialTicks) {
		// The whole span of the cord, so the far end is not culled.
		return c.cordBounds();
	}
}
