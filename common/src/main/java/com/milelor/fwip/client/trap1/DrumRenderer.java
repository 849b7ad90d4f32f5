package com.milelor.fwip.client.trap1;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.client.model.DartModels;
import com.milelor.fwip.dart.DartTypes;
import com.milelor.fwip.dart.behavior.trap.DrumEntity;
import com.milelor.fwip.entity.DartEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Renders {@link DrumEntity}: the dart (when standalone) and the drum behind its head,
 * beating while the drum is playing.
 *
 * <p>Beat timing uses the entity's beat phase against the game time, so drums thrown at
 * different times do not beat in unison.
 */
public final class DrumRenderer extends EntityRenderer<DrumEntity, DrumRenderer.State> {

	/** The drum sits this many pixels behind the dart's head. */
	private static final float BEHIND_PX = 2f;

	public static final class State extends EntityRenderState {
		float yaw, pitch, centreY;
		boolean standalone, barbed, playing;
		/** Age into the beat animation in ticks; negative while at rest. */
		float beatAge;
		/** The linked dart's shake time minus the partial tick; 0 without a dart. */
		float shake;
	}

	public DrumRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0f;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(DrumEntity e, State s, float partialTicks) {
		super.extractRenderState(e, s, partialTicks);
		s.yaw = e.dartYaw();
		s.pitch = e.dartPitch();
		s.centreY = e.getBbHeight() * 0.5f;
		s.standalone = e.standalone();
		s.barbed = e.barbed();
		s.playing = e.playing();
		// −1 marks rest for DrumModel when the drum is not playing.
		s.beatAge = s.playing ? DrumModel.beatAge(e.level().getGameTime(), e.beatPhase(), partialTicks) : -1;
		// A negative id means there is no linked dart, and a missing entity falls through to shake
		// 0.
		Entity dart = e.dartEntityId() >= 0 ? e.level().getEntity(e.dartEntityId()) : null;
		s.shake = dart instanceof DartEntity d ? d.shakeTime - partialTicks : 0f;
	}

	@Override
	public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		DartModels.Visual dart = DartModels.get(DartTypes.DRUM, s.barbed);
		// Distance from the centre back to the tip, allowing for the sink depth.
		float tipDist = 0.125f + dart.length() * DartModels.sinkFraction();

		poseStack.pushPose();
		// Rotations pivot about the entity's mid-height, not its feet.
		poseStack.translate(0, s.centreY, 0);
		poseStack.rotateDegrees(Axis.YP, s.yaw + 180);
		poseStack.rotateDegrees(Axis.XP, s.pitch);
		poseStack.translate(0, 0, -tipDist);
		if (s.shake > 0) {
			// Wobble while the dart is shaking.
			poseStack.rotateDegrees(Axis.XP, -Mth.sin(s.shake * 3f) * s.shake);
		}
		// The dart is drawn only when standalone; the drum is drawn either way.
		if (s.standalone) {
			dart.submit(poseStack, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor, false);
		}
		float lengthPx = dart.lengthPx() * DartModels.sinkFraction();
		// Sunk dart length in pixels, plus BEHIND_PX, less 1.5 pixels.
		DrumModel.submit(poseStack, collector, s.lightCoords, OverlayTexture.NO_OVERLAY, s.outlineColor,
				lengthPx + BEHIND_PX - 1.5f, s.beatAge);
		poseStack.popPose();
		super.submit(s, poseStack, collector, camera);
	}

	@Override
	protected AABB getBoundingBoxForCulling(DrumEntity e, float partialTicks) {
		// Grown by 0.8 so the dart and drum reaching past the hitbox are not culled early.
		return e.getBoundingBox().inflate(0.8);
	}
}
