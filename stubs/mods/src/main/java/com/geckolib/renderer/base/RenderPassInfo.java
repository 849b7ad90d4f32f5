// Stand-in for GeckoLib's RenderPassInfo: only what this mod calls.
package com.geckolib.renderer.base;

import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.dataticket.DataTicket;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/** One render pass: its state, the model drawn, the pose stack, light and overlay, and the matrix before it. */
public final class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;
    private final BakedGeoModel model;
    private final PoseStack poseStack;
    private final Matrix4f preRenderMatrix;
    private final int packedLight;
    private final int packedOverlay;

    public RenderPassInfo(R renderState, BakedGeoModel model, PoseStack poseStack, Matrix4fc preRenderMatrix,
            int packedLight, int packedOverlay) {
        this.renderState = renderState;
        this.model = model;
        this.poseStack = poseStack;
        this.preRenderMatrix = new Matrix4f(preRenderMatrix);
        this.packedLight = packedLight;
        this.packedOverlay = packedOverlay;
    }

    public R renderState() {
        return renderState;
    }

    public <D> @Nullable D getGeckolibData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public BakedGeoModel model() {
        return model;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public Matrix4fc getPreRenderMatrixState() {
        return preRenderMatrix;
    }

    public int packedLight() {
        return packedLight;
    }

    public int packedOverlay() {
        return packedOverlay;
    }
}
