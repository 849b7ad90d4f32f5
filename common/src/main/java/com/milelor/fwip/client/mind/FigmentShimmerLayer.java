package com.milelor.fwip.client.mind;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Draws an energy-swirl shimmer over the model of a {@link FigmentRenderer figment copy}. Only render
 * states registered in {@link FigmentRenderer#SHIMMERING} get it.
 */
public final class FigmentShimmerLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    private static final Identifier SHIMMER = Fwip.id("textures/entity/figment_shimmer.png");

    public FigmentShimmerLayer(final RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /** Creates the layer for the given renderer. */
    public static RenderLayer<?, ?> create(final LivingEntityRenderer<?, ?, ?> r) {
        // Can wrap any living renderer; only registered figment copy states are drawn on.
        return new FigmentShimmerLayer<>(r);
    }

    @Override
    public void submit(final PoseStack poseStack, final SubmitNodeCollector collector, final int light,
            final S state, final float yRot, final float xRot) {
        // Only figment copies shimmer.
        if (FigmentRenderer.SHIMMERING.isEmpty() || !FigmentRenderer.SHIMMERING.contains(state)) return;
        // The scroll offsets wrap into [0, 1). The U offset repeats every 125 ticks and the V
        // offset about every 77.
        final float t = state.ageInTicks;
        // Drawn over the body (order 1), with a fixed grey tint.
        collector.order(1).submitModel(this.getParentModel(), state, poseStack,
                RenderTypes.energySwirl(SHIMMER, t * 0.008F % 1.0F, t * 0.013F % 1.0F),
                light, OverlayTexture.NO_OVERLAY, 0xFF808080, null, state.outlineColor);
    }
}
