package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.BellyMite;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Renders the belly mite from per-part Fwip models. The entity model is a rig of empty
 * {@code ModelPart}s that only carries pivots and animation; the drawn geometry for the body
 * and legs is looked up from {@link FwipModels} and submitted by the {@link Parts} layer.
 */
public final class BellyMiteRenderer extends LivingEntityRenderer<BellyMite, BellyMiteRenderer.State, BellyMiteRenderer.Model> {
	static final Identifier TEXTURE = Fwip.id("textures/entity/belly_mite.png");

	public BellyMiteRenderer(EntityRendererProvider.Context context) {
		super(context, new Model(), 0.3F);
		this.addLayer(new Parts(this));
	}

	/** Names show when the mite always shows its name, or when it is custom-named and under the crosshair. */
	@Override
	protected boolean shouldShowName(BellyMite mite, double distanceToCameraSq) {
		// Both the base check and this mite-specific test must pass.
		return super.shouldShowName(mite, distanceToCameraSq)
				&& (mite.shouldShowName() || mite.hasCustomName() && mite == this.entityRenderDispatcher.crosshairPickEntity);
	}

	/**
	 * Render state with the emerge progress: 0 when the mite starts emerging, rising to 1
	 * once it is fully out.
	 */
	public static final class State extends LivingEntityRenderState {
		float emerge = 1.0F;
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public Identifier getTextureLocation(State state) {
		return TEXTURE;
	}

	@Override
	public void extractRenderState(BellyMite mite, State state, float partialTicks) {
		super.extractRenderState(mite, state, partialTicks);
		int emergeTicks = mite.emergeTicks();
		// Emerge rises from 0 to 1 over the last 12 ticks of emergeTicks, smoothed by
		// partialTicks. For example, 6 ticks left gives 0.5, and 12 or more gives 0. Zero or less
		// counts as fully out.
		state.emerge = emergeTicks > 0 ? Mth.clamp(1.0F - (emergeTicks - partialTicks) / 12.0F, 0.0F, 1.0F) : 1.0F;
	}

	@Override
	protected void scale(State state, PoseStack poseStack) {
		float emerge = state.emerge;
		// A fully emerged mite keeps its normal scale, so the stack is left untouched.
		if (emerge < 1.0F) {
			float sx = Mth.lerp(emerge, 1.3F, 1.0F); // wider than life as it comes out...
			// At emerge 0 the height is 0.25. At 0.5 it is 0.4375 plus a 0.1 bounce, so 0.5375. At
			// 1 the bounce term is near zero and the height is back to 1.
			float sy = Mth.lerp(emerge * emerge, 0.25F, 1.0F) + Mth.sin(emerge * Mth.PI) * 0.1F; // ...and rises from a squash with a small bounce
			poseStack.scale(sx, sy, sx);
		}
	}

	/** Rig of empty named parts; the geometry for each part comes from {@link FwipModels}. */
	public static final class Model extends EntityModel<LivingEntityRenderState> {
		/** Part pivots in pixel units, in insertion order, body first. */
		private static final Map<String, float[]> PIVOTS = new LinkedHashMap<>();

		static {
			PIVOTS.put("body", new float[] {8.0F, 3.5F, 8.0F});
			for (int i = 0; i < 3; i++) { // six legs, three per side
				// Leg rows sit at z 5.5, 8 and 10.5.
				float z = 5.5F + i * 2.5F;
				PIVOTS.put("leg_l" + (i + 1), new float[] {11.5F, 2.5F, z});
				PIVOTS.put("leg_r" + (i + 1), new float[] {4.5F, 2.5F, z});
			}
		}

		/** Named parts for animation and drawing, filled in the constructor. */
		private final Map<String, ModelPart> parts = new LinkedHashMap<>();

		public Model() {
			super(buildRoot());
			// Keys come from the same PIVOTS map that buildRoot used, so getChild finds every
			// name. Iteration order puts the body first.
			for (String name : PIVOTS.keySet()) {
				this.parts.put(name, this.root().getChild(name));
			}
		}

		/** Builds a flat root of empty parts, each posed at its pivot in model space. */
		private static ModelPart buildRoot() {
			Map<String, ModelPart> children = new LinkedHashMap<>();
			for (Map.Entry<String, float[]> entry : PIVOTS.entrySet()) {
				float[] pivot = entry.getValue();
				ModelPart part = new ModelPart(List.of(), Map.of());
				// Pixel pivots measured from the block corner become part offsets: x is mirrored
				// about 8, y is measured down from 24, and z is centred. For example, the body (8,
				// 3.5, 8) lands at (0, 20.5, 0).
				PartPose rest = PartPose.offset(8.0F - pivot[0], 24.0F - pivot[1], pivot[2] - 8.0F);
				// The initial pose is what resetPose restores each frame. loadPose applies it
				// right away.
				part.setInitialPose(rest);
				part.loadPose(rest);
				children.put(entry.getKey(), part);
			}
			return new ModelPart(List.of(), children);
		}

		/**
		 * Walk cycle: legs swing and lift in alternating phase, scaled by walk speed; the body
		 * bobs over time and dips with the stride.
		 */
		@Override
		public void setupAnim(LivingEntityRenderState state) {
			// Rotations below are added with +=, so the pose must be reset first or they would
			// accumulate across frames.
			this.resetPose();
			float phase = state.walkAnimationPos * 1.6F;
			// Faster walking widens the stride only up to a factor of 1.
			float speed = Math.min(1.0F, state.walkAnimationSpeed * 1.4F);
			for (int i = 0; i < LEGS.length; i++) {
				// This relies on LEGS listing the three left legs first.
				boolean left = i < 3;
				int pair = i % 3;
				// l1, l3 and r2 share one phase; l2, r1 and r3 take the opposite one.
				float offset = (pair == 1) == left ? Mth.PI : 0.0F; // alternating stride; the mirror flips both yaw and roll
				float lift = Mth.cos(phase + offset) * 0.6F * speed;
				// Only the positive half of the sine lifts a leg, so legs never dip past rest.
				float swing = Math.max(0.0F, Mth.sin(phase + offset)) * 0.5F * speed;
				ModelPart leg = this.parts.get(LEGS[i]);
				leg.yRot += lift * (left ? 1 : -1);
				leg.zRot += (left ? -1 : 1) * swing;
			}
			ModelPart body = this.parts.get("body");
			body.y += Mth.sin(state.ageInTicks * 0.35F) * 0.25F - Math.abs(Mth.sin(phase)) * 0.4F * speed;
			body.xRot += Mth.sin(state.ageInTicks * 0.2F) * 0.03F;
		}

		/**
		 * Order matters: setupAnim treats indices 0 to 2 as left legs.
		 */
		static final String[] LEGS = {"leg_l1", "leg_l2", "leg_l3", "leg_r1", "leg_r2", "leg_r3"};

		/** Submits each visible part's Fwip model at the part's animated pose. */
		void submitParts(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outline) {
			for (Map.Entry<String, ModelPart> entry : this.parts.entrySet()) {
				ModelPart part = entry.getValue();
				if (!part.visible) {
					continue;
				}
				// The "leg_l" prefix picks the left legs; any other "leg" key is drawn mirrored.
				boolean leg = entry.getKey().startsWith("leg");
				boolean left = entry.getKey().startsWith("leg_l");
				// All legs share one leg model. A null lookup skips that part.
				FwipModel model = FwipModels.get(Fwip.id(leg ? "belly_mite/leg" : "belly_mite/body"));
				if (model == null) {
					continue;
				}
				// Compose the part's full pose (root chain, then its own animated rotation),
				float[] pivot = PIVOTS.get(entry.getKey());
				poseStack.pushPose();
				// Parts are drawn outside the ModelPart tree, so the root transform has to be
				// applied by hand before the part's own.
				this.root().translateAndRotate(poseStack);
				part.translateAndRotate(poseStack);
				// then flip into the model's space, mirror the right-side legs, and offset by the
				// part's pivot (legs use the model centre).
				poseStack.scale(-1.0F, -1.0F, 1.0F);
				if (leg && !left) {
					poseStack.scale(-1.0F, 1.0F, 1.0F);
				}
				// Dividing by 16 turns pixels into block units. For example, the body pivot x of 8
				// becomes 0.5.
				poseStack.translate(-(leg ? 8.0F : pivot[0]) / 16.0F, -(leg ? 8.0F : pivot[1]) / 16.0F, -(leg ? 8.0F : pivot[2]) / 16.0F);
				model.submit(poseStack, collector, RenderTypes.entityCutout(TEXTURE), null, false, null, light, overlay, -1, outline);
				poseStack.popPose();
			}
		}
	}

	/** Draws every model part as its own feature; see {@link Model#submitParts}. */
	static final class Parts extends RenderLayer<State, Model> {
		Parts(BellyMiteRenderer parent) {
			super(parent);
		}

		@Override
		public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, State state, float yRot, float xRot) {
			this.getParentModel().submitParts(poseStack, collector, light, LivingEntityRenderer.getOverlayCoords(state, 0.0F), state.outlineColor);
		}
	}
}
