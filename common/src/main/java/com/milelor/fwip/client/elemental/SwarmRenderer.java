package com.milelor.fwip.client.elemental;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.compat.CompatValues;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.dart.behavior.elemental.FireflySwarm;
import com.milelor.fwip.dart.behavior.elemental.HiveSwarm;
import com.milelor.fwip.dart.behavior.elemental.SwarmEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Shared scaffolding for the two swarm renderers: per-frame values are gathered
 * into the render state, then drawn as camera-facing sprites.
 */
public abstract class SwarmRenderer<T extends SwarmEntity> extends EntityRenderer<T, SwarmRenderer.State> {
	public static final class State extends EntityRenderState {
		/** how many to draw */
		int count;
		/** the swarm's mode */
		int mode;
		/** per-instance salt for everything that must differ between two swarms */
		int seed;
		/** the entity id */
		int id;
		/** {@code tickCount + partial}: the drift clock */
		float age;
		/** interpolated host position relative to the swarm, or zero without a host */
		float cx;
		float cy;
		float cz;
		/** the host's width, sizing a tethered swarm's orbit */
		float hostWidth = 0.6F;
		/** leave progress, 0..1 */
		float leave;
		/** the chosen stinger, or -1 */
		int stingBee = -1;
		/** 0..1 through the sting, or negative for no sting on screen */
		float sting = -1.0F;
		/** the target's body centre, relative to the swarm */
		final Vector3f stingAt = new Vector3f();
	}

	protected SwarmRenderer(EntityRendererProvider.Context context) {
		super(context);
		// Swarms cast no shadow.
		shadowRadius = 0.0F;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	/** Always drawn: a tethered swarm follows its host far outside its own bounding box. */
	@Override
	public boolean shouldRender(T entity, Frustum culler, double camX, double camY, double camZ, float partialTicks) {
		return true;
	}

	@Override
	public void extractRenderState(T swarm, State state, float pt) {
		super.extractRenderState(swarm, state, pt);
		state.count = swarm.count();
		state.mode = swarm.mode();
		state.id = swarm.getId();
		// The seed is distinct per entity id, and int overflow just wraps.
		state.seed = swarm.getId() * 7919;
		state.age = swarm.tickCount + pt;
		state.cx = 0.0F;
		state.cy = 0.0F;
		state.cz = 0.0F;
		// Mode 0 is tethered. Without a live host the centre stays at the swarm itself, offset
		// zero.
		if (swarm.mode() == SwarmEntity.FOLLOW) {
			Entity host = swarm.level().getEntity(swarm.hostEntityId());
			if (host != null) {
				Vec3 anchor = host.getPosition(pt).add(0.0, host.getBbHeight() * 0.75, 0.0);
				state.cx = (float) (anchor.x - state.x);
				state.cy = (float) (anchor.y - state.y);
				state.cz = (float) (anchor.z - state.z);
				state.hostWidth = host.getBbWidth();
			}
		}
		// Leave progress applies only in mode 3, and it is 0 in every other mode.
		state.leave = swarm.mode() == SwarmEntity.LEAVING ? Mth.clamp(ElementalClient.leaveProgress(swarm, pt), 0.0F, 1.0F) : 0.0F;
		extraState(swarm, state, pt);
	}

	/** Hook for subclasses to fill in their own per-frame values. */
	protected void extraState(T swarm, State state, float pt) {
	}

	/** One camera-facing quad showing one of four frames of the sheet, mirrored when {@code flip}. */
	static void sprite(PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera,
			RenderType type, float x, float y, float z, float size, int frame, boolean flip, int color, int light) {
		poseStack.pushPose();
		poseStack.translate(x, y, z);
		poseStack.rotate(camera.orientation);
		float h = size * 0.5F;
		// Four frames sit side by side across the sheet, so frame 2 spans u 0.5 to 0.75.
		float u0 = frame / 4.0F;
		float u1 = (frame + 1) / 4.0F;
		// Swapping u0 and u1 mirrors the quad horizontally.
		if (flip) {
			float t = u0;
			u0 = u1;
			u1 = t;
		}
		final float fu0 = u0;
		final float fu1 = u1;
		collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
			vertex(buffer, pose, -h, -h, fu1, 1.0F, color, light);
			vertex(buffer, pose, h, -h, fu0, 1.0F, color, light);
			vertex(buffer, pose, h, h, fu0, 0.0F, color, light);
			vertex(buffer, pose, -h, h, fu1, 0.0F, color, light);
		});
		poseStack.popPose();
	}

	/** One entity vertex, with the normal every quad here faces. */
	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y,
			float u, float v, int color, int light) {
		buffer.addVertex(pose, x, y, 0.0F)
			.setColor(color)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(light)
			.setNormal(pose, 0.0F, 0.0F, 1.0F);
	}

	/** Hash noise in [0, 1). */
	static float rnd(int seed, int i, int salt) {
		// The arithmetic overflows by design. The low 24 bits divided by 2^24 give a value from 0
		// up to just under 1.
		int h = seed * 31 + i * 1000003 + salt * 7777777;
		h ^= h >>> 13;
		h *= 1540483477;
		h ^= h >>> 15;
		return (h & 0x00FFFFFF) / (float) 0x1000000;
	}

	public static final class Fireflies extends SwarmRenderer<FireflySwarm> {
		private static final Identifier BODY = Fwip.id("textures/entity/elemental/firefly.png");
		private static final Identifier GLOW = Fwip.id("textures/entity/elemental/firefly_glow.png");
		/**
		 * The glow is drawn at this fixed light value rather than the world light in lightCoords.
		 */
		private static final int FULL = 15728880;

		public Fireflies(EntityRendererProvider.Context context) {
			super(context);
		}

		@Override
		protected void extraState(FireflySwarm swarm, SwarmRenderer.State state, float pt) {
			// dynamic light while present, off while leaving
			if (swarm.mode() != SwarmEntity.LEAVING) {
				FwipCompat.dynamicLight(swarm, CompatValues.FIREFLY_DART_LIGHT.i());
			} else {
				FwipCompat.dynamicLight(swarm, 0);
			}
		}

		@Override
		public void submit(SwarmRenderer.State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
			RenderType body = RenderTypes.entityCutout(BODY);
			RenderType glow = RenderTypes.eyes(GLOW);
			// tethered swarms orbit the host, others a fixed radius; leaving spreads them out
			float radius = (s.mode == 0
				? 0.55F + s.hostWidth * 0.5F
				: 1.0F) * (1.0F + s.leave * 3.0F);
			// the whole flock fades together while leaving
			int alpha = Mth.floor(255.0F * (1.0F - s.leave));
			// Past about 98% leave progress nothing is drawn.
			if (alpha <= 4) {
				return;
			}
			// reduced flashing: keep every glow on
			boolean steady = ElementalClient.reduceFlashing();
			for (int i = 0; i < s.count; i++) {
				// per-firefly orbit speeds and phases
				float w1 = 0.035F + rnd(s.seed, i, 1) * 0.05F;
				float w2 = 0.05F + rnd(s.seed, i, 2) * 0.06F;
				float w3 = 0.03F + rnd(s.seed, i, 3) * 0.05F;
				float p1 = rnd(s.seed, i, 4) * Mth.TWO_PI;
				float p2 = rnd(s.seed, i, 5) * Mth.TWO_PI;
				float p3 = rnd(s.seed, i, 6) * Mth.TWO_PI;
				float t = s.age;
				float x = s.cx + Mth.sin(t * w1 + p1) * radius;
				float y = s.cy + Mth.cos(t * w2 + p2) * 0.45F + 0.1F;
				float z = s.cz + Mth.sin(t * w3 + p3) * radius;
				// Frames 0 to 3 cycle, and i*3 offsets each firefly's flap.
				int wing = (int) (t * 1.2F + i * 3) % 4;
				// mirror the sprite by the sign of its x velocity
				boolean left = Mth.cos(t * w1 + p1) < 0.0F;
				sprite(poseStack, collector, camera, body, x, y, z, 0.2F, wing, left,
					ARGB.color(alpha, 255, 255, 255), s.lightCoords);
				// blink on a per-firefly period, fading in and out
				float period = 28.0F + rnd(s.seed, i, 7) * 26.0F;
				// The light stays on for 55% to 80% of a 28 to 54 tick period.
				float on = period * (0.55F + rnd(s.seed, i, 8) * 0.25F);
				float ph = (t + rnd(s.seed, i, 9) * period) % period;
				boolean lit = steady || ph < on;
				if (lit) {
					// The glow ramps over 3 ticks at both ends of the on-window. For example, with
					// on = 26, ph 1 gives 1/3 and ph 13 gives full.
					float fade = steady ? 1.0F : Math.min(1.0F, Math.min(ph, on - ph) / 3.0F);
					int c = Mth.floor(255.0F * fade * (1.0F - s.leave));
					sprite(poseStack, collector, camera, glow, x, y, z, 0.2F, wing, left,
						ARGB.color(255, c, c, c), FULL);
				}
			}
			super.submit(s, poseStack, collector, camera);
		}
	}

	public static final class Bees extends SwarmRenderer<HiveSwarm> {
		private static final Identifier BODY = Fwip.id("textures/entity/elemental/dart_bee.png");

		public Bees(EntityRendererProvider.Context context) {
			super(context);
		}

		@Override
		protected void extraState(HiveSwarm swarm, SwarmRenderer.State state, float pt) {
			ElementalClient.Sting sting = ElementalClient.stingOf(swarm.getId());
			state.stingBee = -1;
			state.sting = -1.0F;
			if (sting != null) {
				// sting progress over 8 ticks
				float p = (swarm.level().getGameTime() - sting.start() + pt) / 8.0F;
				Entity target = swarm.level().getEntity(sting.target());
				if (p >= 0.0F && p <= 1.0F && target != null) {
					state.stingBee = sting.bee();
					state.sting = p;
					Vec3 c = target.getPosition(pt).add(0.0, target.getBbHeight() * 0.55, 0.0);
					state.stingAt.set((float) (c.x - state.x), (float) (c.y - state.y), (float) (c.z - state.z));
				}
			}
		}

		@Override
		public void submit(SwarmRenderer.State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
			RenderType type = RenderTypes.entityCutout(BODY);
			// orbit radius: around the host when tethered, tight in mode 2, wide otherwise
			float base = s.mode == 0
				? 0.45F + s.hostWidth * 0.5F
				: s.mode == 2 ? 0.5F : 1.1F;
			// the whole swarm fades together while leaving
			int alpha = Mth.floor(255.0F * (1.0F - s.leave));
			if (alpha <= 4) {
				return;
			}
			// camera right, to mirror bees by their on-screen direction of travel
			Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.orientation);
			for (int i = 0; i < s.count; i++) {
				float r = base * (0.85F + rnd(s.seed, i, 1) * 0.4F) * (1.0F + s.leave * 3.0F);
				// about half the bees orbit the other way
				float speed = (0.12F + rnd(s.seed, i, 2) * 0.1F) * (rnd(s.seed, i, 3) < 0.5F ? 1 : -1);
				float a = s.age * speed + rnd(s.seed, i, 4) * Mth.TWO_PI;
				// each bee's own height band with a slow bob
				float hy = (rnd(s.seed, i, 5) - 0.5F) * 0.6F + Mth.sin(s.age * 0.2F + i) * 0.12F;
				float x = s.cx + Mth.cos(a) * r;
				float y = s.cy + hy + s.leave * 0.8F; // leaving bees rise
				float z = s.cz + Mth.sin(a) * r;
				// This is the orbit tangent, the derivative of (cos a, sin a) times speed. Its dot
				// with camera right decides the mirror.
				float tx = -Mth.sin(a) * speed;
				float tz = Mth.cos(a) * speed;
				boolean flip = tx * right.x + tz * right.z < 0.0F;
				if (i == s.stingBee && s.sting >= 0.0F) {
					// back off, lunge at the target, then return to the orbit
					float k = s.sting;
					// From 0 to 0.25 the bee backs off to -0.15, past its orbit point and away
					// from the target. From 0.25 to 0.5 it lunges to 1, at the target. From 0.5 to
					// 1 it eases back to 0, overshooting on the way.
					float in = k < 0.25F
						? -0.15F * Ease.outQuadF(k / 0.25F)
						: k < 0.5F
							? Mth.lerp(Ease.inQuadF((k - 0.25F) / 0.25F), -0.15F, 1.0F)
							: Mth.lerp(Ease.outBackF((k - 0.5F) / 0.5F), 1.0F, 0.0F);
					x = Mth.lerp(in, x, s.stingAt.x);
					y = Mth.lerp(in, y, s.stingAt.y);
					z = Mth.lerp(in, z, s.stingAt.z);
				}
				// the sting frame holds from 0.25 to 0.6; otherwise the wing cycle
				int frame = i == s.stingBee && s.sting >= 0.25F && s.sting < 0.6F
					? 3
					: (int) (s.age * 2.0F + i) % 3;
				sprite(poseStack, collector, camera, type, x, y, z, 0.3F, frame, flip,
					ARGB.color(alpha, 255, 255, 255), s.lightCoords);
			}
			super.submit(s, poseStack, collector, camera);
		}
	}

	/** Clamped wrappers around the shared easing curves. */
	static final class Ease {
		static float outQuadF(float t) {
			return com.milelor.fwip.client.render.Ease.outQuad(Mth.clamp(t, 0.0F, 1.0F));
		}

		static float inQuadF(float t) {
			return com.milelor.fwip.client.render.Ease.inQuad(Mth.clamp(t, 0.0F, 1.0F));
		}

		static float outBackF(float t) {
			// The input is clamped to 0..1; the overshoot comes from the 1.4 passed as the curve's
			// second argument.
			return com.milelor.fwip.client.render.Ease.outBack(Mth.clamp(t, 0.0F, 1.0F), 1.4F);
		}
	}
}
