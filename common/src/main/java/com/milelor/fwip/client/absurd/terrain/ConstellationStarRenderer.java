package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.terrain.ConstellationStar;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Renders constellation stars: a camera-facing halo and spinning flare per star, a textured
 * line to the previous star, and a meteor core with a tapered trail while the star falls.
 * All geometry is submitted as custom quads with full-bright, white-tintable textures.
 */
public final class ConstellationStarRenderer
        extends EntityRenderer<ConstellationStar, ConstellationStarRenderer.State> {

	public static final Identifier STAR =
			Fwip.id("textures/entity/absurd_terrain/star_flare.png");
	public static final Identifier HALO =
			Fwip.id("textures/entity/absurd_terrain/star_halo.png");
	public static final Identifier LINE =
			Fwip.id("textures/entity/absurd_terrain/star_line.png");
	public static final Identifier METEOR =
			Fwip.id("textures/entity/absurd_terrain/meteor_core.png");
	public static final Identifier GLOW =
			Fwip.id("textures/entity/absurd_terrain/meteor_glow.png");
	public static final Identifier TRAIL =
			Fwip.id("textures/entity/absurd_terrain/meteor_trail.png");

	/**
	 * Built lazily by types() on first submit. starType doubles as the "already built" flag, so
	 * all six fields must be assigned together.
	 */
	private static @Nullable RenderType starType;
	private static @Nullable RenderType haloType;
	private static @Nullable RenderType lineType;
	private static @Nullable RenderType meteorType;
	private static @Nullable RenderType glowType;
	private static @Nullable RenderType trailType;

	/**
	 * Scratch vectors shared by submitTrail and submitLine. Their contents are only meaningful
	 * within one call, so keep no references to them.
	 */
	private static final Vector3f DIR = new Vector3f();
	private static final Vector3f TO_CAM = new Vector3f();
	private static final Vector3f SIDE = new Vector3f();

	/** Max visual trail length. */
	static final float TRAIL_MAX = 22f;

	public ConstellationStarRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0f;
	}

	public static final class State extends EntityRenderState {
		float size;
		/** Per-star animation clock for pulse, shimmer and spin. */
		float time;
		float flash;
		float rise;
		float pop;
		float dim;
		/** Body offset from the entity origin (held entity, or mid-flight). */
		float ox;
		float oy;
		float oz;
		/** {@link ConstellationStar} phase number. */
		int phase;
		/** 0..1 ignition ramp while igniting, full while falling as a meteor. */
		float burn;
		/** Meteor fall speed; the trail length scales with it. */
		float speed;
		/** True while no entity is held. */
		boolean empty;
		/** Fall direction; the trail points opposite to it. */
		final Vector3f fall = new Vector3f();

		boolean hasLine;
		float lx;
		float ly;
		float lz;
		/** The visible window along the line, 0..1. */
		float t0;
		float t1;
		float lineAlpha;
		boolean tip;
		/** Position of the travel head along the line, 0..1. */
		float tipT;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	protected AABB getBoundingBoxForCulling(ConstellationStar s, float partialTicks) {
		// Inflated past the hitbox so the camera-facing quads, which are several times the star's
		// size, are not culled at the edge.
		AABB box = s.getBoundingBox().inflate(s.size() * 1.5f);
		// The comet trail reaches up to TRAIL_MAX blocks behind the star.
		if (s.phase() == ConstellationStar.FALLING || s.phase() == ConstellationStar.IGNITING) {
			// The box extends opposite the fall direction, matching the trail. Phase 5 is covered
			// as well as 6.
			Vector3fc d = s.fallDir();
			box = box.expandTowards(-d.x() * TRAIL_MAX, -d.y() * TRAIL_MAX, -d.z() * TRAIL_MAX)
					.inflate(2);
		}
		// In flight, cover the departure point and the arc above it.
		if (s.phase() == ConstellationStar.RISING) {
			Vector3fc f = s.flightFrom();
			box = box.expandTowards(f.x(), f.y(), f.z()).expandTowards(0, 10, 0)
					.inflate(s.size() + 2.0);
		}
		ConstellationStar prev = s.prev();
		// Including the previous star keeps the connecting line drawn while only that end is on
		// screen.
		return prev == null ? box : box.minmax(prev.getBoundingBox());
	}

	@Override
	protected int getBlockLightLevel(ConstellationStar entity, BlockPos pos) {
		return 15;
	}

	@Override
	public void extractRenderState(ConstellationStar s, State state, float partialTicks) {
		super.extractRenderState(s, state, partialTicks);
		state.size = s.size();
		state.dim = s.swordDim(partialTicks);
		state.phase = s.phase();
		// A negative held id means nothing is held.
		state.empty = s.heldId() < 0;
		long now = s.level().getGameTime();
		// Offset by entity id so neighbouring stars don't pulse in sync.
		state.time = s.tickCount + partialTicks + s.getId() * 7.3f;

		// Flash envelope over 30 ticks, scaled by the flash preference.
		int stamp = s.flashStamp();
		// A zero stamp means no flash. Its 1000-tick age is far past the 30-tick window, so the
		// envelope is 0. For example, age 15 gives 0.5 times the flash factor.
		float f = stamp == 0 ? 1000f : ConstellationStar.age(stamp, now, partialTicks);
		state.flash = (f < 30f ? 1f - f / 30f : 0f) * flashFactor();

		float ageA = ConstellationStar.age(s.stampValue(), now, partialTicks);
		// Rise ramps over the first 20 ticks of flight, so age 10 gives 0.5. Every other phase is
		// fully risen.
		state.rise = state.phase == 0 ? Mth.clamp(ageA / 20f, 0f, 1f) : 1f;
		// The pop scales in over 6 ticks.
		state.pop = state.phase == 1 || state.phase == 7 ? Mth.clamp(ageA / 6f, 0f, 1f) : 1f;

		// In flight the body rides the held entity's centre, or follows the flight path
		// when nothing live is held.
		state.ox = 0;
		state.oy = 0;
		state.oz = 0;
		// Reset above on every frame because the State is reused. Only phase 0 sets an offset.
		if (state.phase == 0) {
			Entity host =
					s.heldId() >= 0 ? s.level().getEntity(s.heldId()) : null;
			Vec3 base = s.getPosition(partialTicks);
			Vec3 target;
			if (host != null && !host.isRemoved()) {
				target = host.getPosition(partialTicks).add(0, host.getBbHeight() * 0.5, 0);
			} else {
				// Flight progress is age over flyTicks, eased. The result is added to the
				// interpolated position.
				target = base.add(ConstellationStar.flight(s.flightFrom(),
						ConstellationStar.flightEase(ageA / s.flyTicks(), s.straightUp())));
			}
			state.ox = (float) (target.x - base.x);
			state.oy = (float) (target.y - base.y);
			state.oz = (float) (target.z - base.z);
		}

		// Math.max(1, ...) keeps an igniteTicks of 0 from dividing by zero. For example, 40 ignite
		// ticks at age 10 give a burn of 0.25.
		state.burn = state.phase == 5 ? Mth.clamp(ageA / Math.max(1, s.igniteTicks()), 0f, 1f)
				: state.phase == 6 ? 1f : 0f;
		state.speed = (float) s.speed();
		Vector3fc fd = s.fallDir();
		state.fall.set(fd.x(), fd.y(), fd.z());

		line(s, state, now, partialTicks);
	}

	/** Fills the line to the previous star: its vector, visible window, head and alpha. */
	private static void line(ConstellationStar s, State state, long now, float partialTicks) {
		// Both flags are cleared first, so every early return leaves neither a line nor a head.
		state.hasLine = false;
		state.tip = false;
		ConstellationStar prev = s.prev();
		if (prev == null) {
			return;
		}
		int phase = s.phase();
		int prevPhase = prev.phase();

		float t0 = 0f;
		float t1 = 1f;
		// The line is drawn only while both stars are in place.
		if (!s.inPlace() || !prev.inPlace()) {
			return;
		}
		if (phase == 7) {
			// For example, raw 0.5 eases to 0.75, so t0 is 0.25 and the head sits a quarter of the
			// way from this star.
			float raw = Mth.clamp(ConstellationStar.age(s.stampValue(), now, partialTicks) / s.formTicks(), 0f, 1f);
			float eased = 1f - (1f - raw) * (1f - raw); // quadratic ease-out
			t0 = 1f - eased; // the line grows from the previous star towards this one
			state.tip = eased < 1f;
			state.tipT = t0;
		}
		float alpha = 1f;
		// Either star igniting fades the line out over 8 ticks, and the lower alpha wins. Age 4
		// gives 0.5.
		if (phase == 5) {
			alpha = Math.min(alpha,
					1f - ConstellationStar.age(s.stampValue(), now, partialTicks) / 8f);
		}
		if (prevPhase == 5) {
			alpha = Math.min(alpha,
					1f - ConstellationStar.age(prev.stampValue(), now, partialTicks) / 8f);
		}
		if (alpha <= 0f) {
			return;
		}
		// While fading, the line flickers between 60% and 100% of its alpha.
		if (alpha < 1f) {
			alpha *= 0.6f + 0.4f * Mth.sin(state.time * 2.3f);
		}

		Vec3 a = s.getPosition(partialTicks);
		Vec3 b = prev.getPosition(partialTicks);
		state.lx = (float) (b.x - a.x);
		state.ly = (float) (b.y - a.y);
		state.lz = (float) (b.z - a.z);
		state.t0 = t0;
		state.t1 = t1;
		// Full dim removes 70% of the alpha.
		state.lineAlpha = Mth.clamp(alpha * (1f - 0.7f * state.dim), 0f, 1f);
		// An empty or near-empty window, as at the start of forming, draws nothing.
		state.hasLine = t1 > t0 + 1e-3f;
	}

	private static void types() {
		if (starType != null) {
			return;
		}
		starType = RenderTypes.entityTranslucentEmissive(STAR);
		haloType = RenderTypes.entityTranslucentEmissive(HALO);
		lineType = RenderTypes.entityTranslucentEmissive(LINE);
		meteorType = RenderTypes.entityTranslucentEmissive(METEOR);
		glowType = RenderTypes.entityTranslucentEmissive(GLOW);
		trailType = RenderTypes.entityTranslucentEmissive(TRAIL);
	}

	@Override
	public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		types();
		// The line is drawn from the entity origin, so the body offset applied below never moves
		// it.
		if (state.hasLine) {
			submitLine(state, poseStack, collector, camera);
		}
		switch (state.phase) {
			case 3, 4 -> {
				// No star body in these phases.
			}
			// The meteor ignores the body offset.
			case 6 -> submitMeteor(state, poseStack, collector, camera);
			default -> {
				poseStack.pushPose();
				poseStack.translate(state.ox, state.oy, state.oz);
				submitStar(state, poseStack, collector, camera);
				poseStack.popPose();
			}
		}
		super.submit(state, poseStack, collector, camera);
	}

	/** The shared star body: halo + flare + core, camera-facing, spinning, breathing. */
	private static void submitStar(State state, PoseStack poseStack, SubmitNodeCollector collector,
			CameraRenderState camera) {
		// While igniting the flare swells and throbs faster.
		float burn = state.burn;
		// Amplitude and rate grow with burn. At burn 1 the throb is ±0.15 at four times the base
		// rate.
		float throb = burn > 0f ? 0.15f * burn * Mth.sin(state.time * (1f + 3f * burn)) : 0f;
		float breathe = 1f + 0.12f * Mth.sin(state.time * 0.31f)
				+ 0.06f * Mth.sin(state.time * 1.13f) + throb;
		// Scale-in with a slight overshoot that settles at 1.
		float pop = state.pop < 1f
				? Mth.sin(state.pop * Mth.HALF_PI) * (1f + 0.35f * Mth.sin(state.pop * Mth.PI))
				: 1f;
		// At rise 0 the star is drawn at 30% size.
		float s = state.size * breathe * (0.3f + 0.7f * state.rise) * pop
				* (1f + state.flash * 0.6f) * (1f + 0.25f * burn);
		// Brightening of the halo during the pop, skipped when flashes are reduced.
		float birthPop = state.pop < 1f && !calm() ? (1f - state.pop) * Math.min(1f, flashFactor()) : 0f;
		poseStack.pushPose();
		if (burn > 0f) {
			float shake = 0.06f * burn * state.size;
			poseStack.translate(Mth.sin(state.time * 7.1f) * shake,
					Mth.sin(state.time * 6.3f + 1f) * shake,
					Mth.sin(state.time * 5.7f + 2f) * shake);
		}
		poseStack.rotate(camera.orientation);
		float dim = 1f - 0.7f * state.dim;
		// The halo fades to nothing at full burn, where the glow quad takes its place.
		int haloAlpha = Mth.floor((0.65f + 0.35f * Math.max(state.flash, birthPop))
				* 255f * state.rise * (1f - burn) * dim);
		if (haloAlpha > 0) {
			submitQuad(poseStack, collector, haloType, s * 1.9f,
				ARGB.color(haloAlpha, 255, 255, 255), 0f);
		}
		if (burn > 0f) {
			submitQuad(poseStack, collector, glowType, s * (1.6f + 0.8f * burn),
				ARGB.color(Mth.floor(255f * burn), 255, 255, 255), 0f);
		}
		// The flare spins, faster while burning.
		poseStack.rotateDegrees(Axis.ZP, state.time * (0.8f + 6f * burn));
		// At least burn's share of brightness survives dimming. At burn 1 the flare keeps 15%
		// alpha.
		int flareAlpha = Mth.floor(255f * state.rise * (1f - burn * 0.85f)
				* Math.max(dim, burn));
		if (flareAlpha > 0) {
			submitQuad(poseStack, collector, starType, s * 1.4f,
				ARGB.color(flareAlpha, 255, 255, 255), state.size * 0.3f);
		}
		if (burn > 0f) {
			submitQuad(poseStack, collector, meteorType, s * 0.9f,
				ARGB.color(Mth.floor(255f * burn), 255, 255, 255), state.size * 0.32f);
		}
		poseStack.popPose();
	}

	/** Free-fall: the trail, a glow and a spinning meteor core. */
	private static void submitMeteor(State state, PoseStack poseStack, SubmitNodeCollector collector,
			CameraRenderState camera) {
		float flick = 1f + 0.08f * Mth.sin(state.time * 2.7f) + 0.05f * Mth.sin(state.time * 5.3f);
		float core = state.size * 0.95f;

		// The trail is drawn before the camera rotation because it is oriented in world space.
		submitTrail(state, poseStack, collector, camera, core);

		poseStack.pushPose();
		poseStack.rotate(camera.orientation);
		submitQuad(poseStack, collector, glowType, core * 2.6f * flick, ARGB.color(255, 255, 255, 255), 0f);
		poseStack.rotateDegrees(Axis.ZP, state.time * 9f);
		submitQuad(poseStack, collector, meteorType, core * 1.2f * flick,
			ARGB.color(255, 255, 255, 255), state.size * 0.3f);
		poseStack.popPose();
	}

	/** The comet trail: a tapered ribbon reaching back against the fall by a speed-scaled
	 * length, billboarded around its axis towards the camera. */
	private static void submitTrail(State state, PoseStack poseStack, SubmitNodeCollector collector,
			CameraRenderState camera, float core) {
		// The length is 3 + 5.5 × speed, capped at TRAIL_MAX. Speed 2 gives 14 blocks, and speed
		// 3.5 is capped to 22.
		float len = Math.min(TRAIL_MAX, 3f + state.speed * 5.5f);
		Vector3f back = DIR.set(-state.fall.x, -state.fall.y, -state.fall.z);
		// A zero fall direction has no trail to draw.
		if (back.lengthSquared() < 1e-6f) {
			return;
		}
		back.normalize();
		Vec3 cam = camera.pos;
		Vector3f toCam = TO_CAM.set((float) (cam.x - state.x),
				(float) (cam.y - state.y), (float) (cam.z - state.z));
		// The side vector is perpendicular to both the trail and the view, so the ribbon faces the
		// camera. It degenerates when the camera looks along the trail.
		Vector3f side = back.cross(toCam, SIDE);
		if (side.lengthSquared() < 1e-6f) {
			return;
		}
		side.normalize();

		float bx = back.x * len;
		float by = back.y * len;
		float bz = back.z * len;
		// Half-widths taper from 0.75 × core at the star to 0.3 × core at the tail.
		float w0 = core * 0.75f;
		float w1 = core * 0.3f;
		float hx = side.x * w0;
		float hy = side.y * w0;
		float hz = side.z * w0;
		float tx = side.x * w1;
		float ty = side.y * w1;
		float tz = side.z * w1;
		int color = ARGB.color(240, 255, 255, 255);

		// The vertices form one quad, with v running from 0 at the core to 1 at the tail.
		collector.submitCustomGeometry(poseStack, trailType, (pose, buffer) -> {
			vertex(buffer, pose, -hx, -hy, -hz, 0f, 0f, color); // core, left
			vertex(buffer, pose, hx, hy, hz, 1f, 0f, color); // core, right
			vertex(buffer, pose, bx + tx, by + ty, bz + tz, 1f, 1f, color); // tail, right
			vertex(buffer, pose, bx - tx, by - ty, bz - tz, 0f, 1f, color); // tail, left
		});
	}

	/** A quad of the given size centred in the current pose, at depth z. */
	private static void submitQuad(PoseStack poseStack, SubmitNodeCollector collector, RenderType type, float size,
			int color, float z) {
		// The vertices run counter-clockwise seen from +z, with v = 1 at the bottom so the texture
		// stays upright.
		float h = size * 0.5f;
		collector.submitCustomGeometry(poseStack, type, (pose, buffer) -> {
			vertex(buffer, pose, -h, -h, z, 0f, 1f, color);
			vertex(buffer, pose, h, -h, z, 1f, 1f, color);
			vertex(buffer, pose, h, h, z, 1f, 0f, color);
			vertex(buffer, pose, -h, h, z, 0f, 0f, color);
		});
	}

	private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z, float u,
			float v, int color) {
		// Packed full-bright light and a fixed +z normal, so world lighting never shades these
		// quads.
		buffer.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
				.setLight(15728880).setNormal(pose, 0f, 0f, 1f);
	}

	/** The line to the previous star, billboarded around its axis towards the camera, with a
	 * texture that scrolls along it and is clipped to the visible window. */
	private static void submitLine(State state, PoseStack poseStack, SubmitNodeCollector collector,
			CameraRenderState camera) {
		float len = Mth.sqrt(state.lx * state.lx + state.ly * state.ly + state.lz * state.lz);
		// Lines shorter than 0.1 blocks are skipped, which also keeps the divisions by len below
		// away from zero.
		if (len < 0.1f) {
			return;
		}
		Vector3f dir = DIR.set(state.lx / len, state.ly / len, state.lz / len);
		Vec3 cam = camera.pos;
		Vector3f toCam = TO_CAM.set((float) (cam.x - state.x),
				(float) (cam.y - state.y), (float) (cam.z - state.z));
		Vector3f side = dir.cross(toCam, SIDE);
		// The side vector degenerates when the camera lies on the line's axis.
		if (side.lengthSquared() < 1e-6f) {
			return;
		}
		// Widen with camera distance so far lines stay readable.
		float width = (0.3f + 0.15f * state.flash) * Math.max(1f, toCam.length() / 30f);
		// Halved because the vertices sit at ±side. At 60 blocks the width has doubled.
		side.normalize().mul(width * 0.5f);
		float sx = side.x;
		float sy = side.y;
		float sz = side.z;
		int alpha = Mth.floor((0.75f + 0.25f * state.flash) * 255f * state.lineAlpha);
		if (alpha <= 0) {
			return;
		}
		int color = ARGB.color(alpha, 255, 250, 215);
		float tilesPerBlock = 1.5f;
		// Texture scroll offset within one tile.
		float phase = TreadmillLayer.frac(state.time * 0.04f);
		float lx = state.lx;
		float ly = state.ly;
		float lz = state.lz;
		// The visible window is converted from fractions to blocks along the line.
		float from = state.t0 * len;
		float to = state.t1 * len;
		collector.submitCustomGeometry(poseStack, lineType, (pose, buffer) -> {
			// Each tile splits where the scrolled texture wraps from v=1 back to v=0.
			for (float d = 0f; d < len - 1e-4f; d += tilesPerBlock) {
				float d1 = Math.min(len, d + tilesPerBlock);
				float split = Math.min(d1, d + (1f - phase) * tilesPerBlock);
				segClipped(buffer, pose, lx, ly, lz, len, sx, sy, sz,
						d, split, phase, phase + (split - d) / tilesPerBlock, from, to, color);
				// The second piece exists only when the tile continues past the wrap.
				if (d1 > split + 1e-4f) {
					segClipped(buffer, pose, lx, ly, lz, len, sx, sy, sz,
							split, d1, 0f, (d1 - split) / tilesPerBlock, from, to, color);
				}
			}
		});
		if (state.tip) {
			// The travel head at the growing end of the line.
			poseStack.pushPose();
			poseStack.translate(state.lx * state.tipT, state.ly * state.tipT, state.lz * state.tipT);
			poseStack.rotate(camera.orientation);
			poseStack.rotateDegrees(Axis.ZP, state.time * 12f);
			// The head is never smaller than 1.2 blocks.
			float tip = Math.max(1.2f, width * 4f);
			submitQuad(poseStack, collector, starType, tip, ARGB.color(255, 255, 255, 255), 0f);
			poseStack.popPose();
		}
	}

	/** One line segment clipped to the [from,to] visible window, with its v range
	 * interpolated to match the clipped part. */
	private static void segClipped(VertexConsumer buffer, PoseStack.Pose pose, float lx, float ly, float lz,
			float len, float sx, float sy, float sz, float d0, float d1, float v0, float v1, float from,
			float to, int color) {
		float start = Math.max(d0, from);
		float end = Math.min(d1, to);
		// A segment that is empty after clipping emits no quad.
		if (end <= start + 1e-4f) {
			return;
		}
		float span = d1 - d0;
		// v is interpolated linearly over the clipped part, so clipping never stretches the
		// texture.
		float va = v0 + (v1 - v0) * (start - d0) / span;
		float vc = v0 + (v1 - v0) * (end - d0) / span;
		float t0 = start / len;
		float t1 = end / len;
		float x0 = lx * t0;
		float y0 = ly * t0;
		float z0 = lz * t0;
		float x1 = lx * t1;
		float y1 = ly * t1;
		float z1 = lz * t1;
		vertex(buffer, pose, x0 - sx, y0 - sy, z0 - sz, 0f, va, color);
		vertex(buffer, pose, x1 - sx, y1 - sy, z1 - sz, 0f, vc, color);
		vertex(buffer, pose, x1 + sx, y1 + sy, z1 + sz, 1f, vc, color);
		vertex(buffer, pose, x0 + sx, y0 + sy, z0 + sz, 1f, va, color);
	}

	static boolean calm() {
		return ClientPrefs.Motion.flashReduced();
	}

	static float flashFactor() {
		return ClientPrefs.Motion.flash(0.35f);
	}
}
