package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientFx;
import com.milelor.fwip.client.FwipClient;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.config.ClientPrefs;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.DungeonBellyDart;
import com.milelor.fwip.network.payload.DartFxPayload;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side Dungeon Belly effects: camera sway and rumble, the gulp and flinch
 * poses, the red flash and the transition overlay.
 */
final class BellyEffects {

	private BellyEffects() {}

	// local client-tick stamps of the latest event per entity id
	private static final Int2LongMap GULP = new Int2LongOpenHashMap();
	private static final Int2LongMap FLINCH = new Int2LongOpenHashMap();
	/**
	 * Stamps start far in the past, so no flash or rumble plays before the first event.
	 */
	private static long flashAt = -1_000, rumbleAt = -1_000;
	private static float swayRoll, swayRollO, swayPitch, swayPitchO, swayYaw, swayYawO;

	/** Hooks the server FX ids to the local effect stamps. */
	static void registerFx() {
		// Stamps are keyed by fx.entityA(); a repeated event restarts the effect.
		ClientFx.register(Fwip.id("belly_gulp"), (level, fx) ->
				GULP.put(fx.entityA(), BellyClientState.clientTicks));
		ClientFx.register(Fwip.id("belly_flinch"), (level, fx) ->
				FLINCH.put(fx.entityA(), BellyClientState.clientTicks));
		ClientFx.register(Fwip.id("belly_flash"), (level, fx) ->
				flashAt = BellyClientState.clientTicks);
		ClientFx.register(Fwip.id("belly_rumble"), BellyEffects::rumble);
	}

	private static void rumble(ClientLevel level, DartFxPayload fx) {
		rumbleAt = BellyClientState.clientTicks;
	}

	/** Whether a rumble started within the last 20 ticks. */
	static boolean rumbling() {
		// This window is longer than the 12-tick camera shake.
		return BellyClientState.clientTicks - rumbleAt < 20;
	}

	static void clear() {
		GULP.clear();
		FLINCH.clear();
		rumbleAt = flashAt = -1_000;
		swayRoll = swayRollO = swayPitch = swayPitchO = swayYaw = swayYawO = 0;
	}

	/** Client tick: ease the sway toward the host's current motion. */
	static void tick(Minecraft mc) {
		// Previous values are saved before the update so render frames can lerp between ticks.
		swayRollO = swayRoll;
		swayPitchO = swayPitch;
		swayYawO = swayYaw;
		var h = BellyClientState.host();
		float r, p, y;
		if (h == null) {
			r = p = y = 0;
		} else {
			// Body-local motion: sideways drift becomes roll, vertical and forward
			// motion pitch, body turns a small yaw lead.
			Vec3 v = h.velocity;
			double yawRad = Math.toRadians(h.bodyYaw);
			// The velocity is projected onto the body's axes. With bodyYaw 0 and v = (1,0,0), side
			// = -1 and ahead = 0, so the roll target is clamp(-22) = -5 degrees.
			double side = -(v.x * Math.cos(yawRad) + v.z * Math.sin(yawRad));
			double ahead = -v.x * Math.sin(yawRad) + v.z * Math.cos(yawRad);
			r = (float) Mth.clamp(side * 22.0, -5.0, 5.0);
			p = (float) Mth.clamp(-v.y * 14.0 + ahead * 6.0, -4.0, 4.0);
			y = Mth.clamp(Mth.wrapDegrees(h.bodyYaw - h.bodyYawO) * 0.35f, -3f, 3f);
		}
		// Each tick closes 15% of the gap to the target (20% for yaw). The sway eases back to zero
		// once there is no pose.
		swayRoll += (r - swayRoll) * 0.15F;
		swayPitch += (p - swayPitch) * 0.15F;
		swayYaw += (y - swayYaw) * 0.2F;
		// Keep the stamp maps bounded.
		if (GULP.size() > 64) GULP.clear();
		if (FLINCH.size() > 64) FLINCH.clear();
	}

	/** Adds the sway and rumble to the camera angles. */
	static void camera(FwipClient.CameraAngles angles, float pt) {
		Minecraft mc = Minecraft.getInstance();
		float soft = ClientPrefs.Motion.camera(0.35f);
		float sway = (float) DungeonBellyDart.Client.SWAY.d() * soft;
		// Skipped entirely when the config value times the motion preference is zero.
		if (sway > 0) {
			angles.roll += Mth.lerp(pt, swayRollO, swayRoll) * sway;
			angles.pitch += Mth.lerp(pt, swayPitchO, swayPitch) * sway;
			angles.yaw += Mth.lerp(pt, swayYawO, swayYaw) * sway;
		}
		// Rumble: a brief, decaying shake.
		float since = BellyClientState.clientTicks - rumbleAt + pt;
		if (since < 12 && mc.level != null) {
			// The amplitude falls linearly from 1.6*soft to 0 over 12 ticks; at since = 6 it is
			// 0.8*soft.
			float amp = (1f - since / 12f) * 1.6f * soft;
			float t = (BellyClientState.clientTicks + pt) * 2.7f;
			angles.roll += Mth.sin(t * 1.9f) * amp;
			angles.pitch += Mth.sin(t * 2.3f + 1f) * amp * 0.7f;
			angles.yaw += Mth.sin(t * 1.3f + 2f) * amp * 0.5f;
		}
		BellyTransitClient.easeCamera(angles, pt);
	}

	/** The gulp: a short squash pulse on the head bone. */
	static void gulpPose(EntityModel<?> model, ModelBones bones,
	                     LivingEntityRenderState state, EntityVisual v) {
		if (GULP.isEmpty()) return;
		// Long.MIN_VALUE marks "no stamp", since real stamps are never that small.
		long at = GULP.getOrDefault(v.id, Long.MIN_VALUE);
		if (at == Long.MIN_VALUE) return;
		float since = BellyClientState.clientTicks - at
				+ Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		if (since < 0 || since > 12) return;
		ModelBones.Bone head = bones.head();
		if (head == null) return;
		// Compress over 4 ticks, then a decaying oscillation.
		float s = since < 4 ? since / 4f : Math.max(0, 1f - (since - 4f) / 8f) * Mth.cos((since - 4f) * 0.9f);
		head.part.yScale *= 1f - 0.30f * s;
		head.part.xScale *= 1f + 0.20f * s;
		head.part.zScale *= 1f + 0.20f * s;
	}

	/** The flinch: a decaying backward jolt of the body. */
	static void flinchBody(LivingEntityRenderState state, @Nullable EntityVisual v, PoseStack poseStack) {
		if (v == null || FLINCH.isEmpty()) return;
		long at = FLINCH.getOrDefault(v.id, Long.MIN_VALUE);
		if (at == Long.MIN_VALUE) return;
		float since = BellyClientState.clientTicks - at
				+ Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		if (since < 0 || since > 8) return;
		float k = 1f - since / 8f;
		float jolt = Mth.sin(since * 2.4f) * 7f * k;
		// The pitch uses -|jolt|, so the body only tips backward while the roll swings both ways.
		poseStack.rotate(Axis.XP.rotationDegrees(-Math.abs(jolt)));
		poseStack.rotate(Axis.ZP.rotationDegrees(jolt * 0.4f));
	}

	/** The flash: a fading red screen tint. */
	static void flashHud(GuiGraphicsExtractor g, DeltaTracker delta) {
		float since = BellyClientState.clientTicks - flashAt + delta.getGameTimeDeltaPartialTick(false);
		if (since < 0 || since > 8) return;
		// The alpha peaks at 0.45 times the flash preference and falls to 0 at 8 ticks.
		float a = (1f - since / 8f) * 0.45f * ClientPrefs.Motion.flash(0.4f);
		g.fill(0, 0, g.guiWidth(), g.guiHeight(), ARGB.colorFromFloat(a, 0.85f, 0.05f, 0.10f));
	}

	/** The transition overlay: the captured frame, vertically flipped, fading out over the live view. */
	static void transitHud(GuiGraphicsExtractor g, DeltaTracker delta) {
		float a = BellyTransitClient.overlayAlpha(delta.getGameTimeDeltaPartialTick(false));
		if (a <= 0.003f) return;
		Identifier pic = BellyViews.capturePicture();
		if (pic == null) return;
		int w = BellyViews.captureWidth(), h = BellyViews.captureHeight();
		// A v of h with a region height of -h samples the texture upside down.
		g.blit(RenderPipelines.GUI_TEXTURED, pic, 0, 0,
				0.0F, h, g.guiWidth(), g.guiHeight(), w, -h, w, h, ARGB.white(a));
	}
}
