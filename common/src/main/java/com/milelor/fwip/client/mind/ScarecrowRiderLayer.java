package com.milelor.fwip.client.mind;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * Draws a small scarecrow model riding on top of any living entity that carries the
 * {@code fwip:scarecrow_rider} visual, unfolding over its first ticks as a rider.
 */
public final class ScarecrowRiderLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
                                                                                                       extends RenderLayer<S, M> {

    /** Root scale of the mini model. */
    private static final float SCALE = 0.4F;

    private final ScarecrowModel mini;
    /**
     * This one animation state is shared by every entity this layer draws, and each submit
     * overwrites all of its fields.
     */
    private final ScarecrowModel.Anim anim = new ScarecrowModel.Anim();

    public ScarecrowRiderLayer (RenderLayerParent<S, M> parent) {
        super(parent);
        this.mini = new ScarecrowModel();
    }

    /** Layer factory for any living renderer. */
    public static RenderLayer<?, ?> create (LivingEntityRenderer<?, ?, ?> renderer) {

        return new ScarecrowRiderLayer<>(renderer);
    }

    @Override
    public void submit (PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot,
                        float xRot) {

        EntityVisual v = FwipRenderStateHolder.of(state);
        int id = v != null ? v.id : -1;

        // A state without a render holder, or with a negative id, gets no rider.
        if (id < 0) return;

        // Zero or a negative value means the visual is off for this entity.
        int rider = ClientState.visual(id, "fwip:scarecrow_rider");

        if (rider <= 0) return;

        float since = MindClient.riderAge(id, state.ageInTicks);

        // Unfolding runs over the first 10 ticks as a rider and then holds: 4 ticks gives 4, and
        // 30 ticks still gives 10.
        anim.unfold = Math.min(10F, since);
        anim.hit = 100F; // fixed posture, well past the hit animation
        anim.age = state.ageInTicks;
        anim.rider = true;
        mini.setupAnim(state, anim);

        // The box is divided back by the entity's scale. The 0.001 floor keeps a zero scale from
        // dividing by zero.
        float w = state.boundingBoxWidth / Math.max(0.001F, state.scale);
        float h = state.boundingBoxHeight / Math.max(0.001F, state.scale);
        // The entity's top in model-local pixels (the model origin is y = 24).
        boolean upright = h > w * 1.25F; // tall frames versus low, wide ones
        // For example, a box 1.8 high gives a top of 24 - 28.8 = -4.8 px.
        float topPx = 24F - h * 16F;

        poseStack.pushPose();

        if (upright) {
            // Raised by 22% of the height and set forward along z.
            poseStack.translate(0F, (topPx + h * 16F * 0.22F) / 16F, w * 0.55F);
        } else {
            poseStack.translate(0F, topPx / 16F, w * 0.2F); // planted on a low back
        }

        // Shrink the mini model and lift its feet onto the entity's top.
        poseStack.scale(SCALE, SCALE, SCALE);
        poseStack.translate(0F, -1.5F, 0F);

        mini.submitParts(poseStack,
                         collector,
                         RenderTypes.entityCutout(ScarecrowModel.texture()),
                         light,
                         OverlayTexture.NO_OVERLAY,
                         -1,
                         state.outlineColor);
        // Pairs with the push above, so the parent's pose reaches later layers unchanged.
        poseStack.popPose();
    }
}
