/*
 * Draws a barnacle cluster on an entity that carries a stuck barnacle dart, choosing one of five
 * growth models from the dart's stage. Models are looked up by id each call, and the cutout render
 * type for the shared texture is built once on first use.
 */
package com.milelor.fwip.client.body2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.stuck.StuckDart;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** Barnacle growth models and their texture. */
public final class BarnacleStages {
    public static final Identifier TEXTURE =
            Fwip.id("textures/entity/barnacle/barnacle_cluster.png");

    /**
     * The stage counts from 1, so stage n selects index n - 1.
     */
    private static final Identifier[] STAGES = {
            Fwip.id("barnacle/stage_1"), Fwip.id("barnacle/stage_2"),
            Fwip.id("barnacle/stage_3"), Fwip.id("barnacle/stage_4"),
            Fwip.id("barnacle/stage_5")
    };

    /**
     * Cached on the first submit and reused for every later one.
     */
    private static @Nullable RenderType type;

    private BarnacleStages() {}

    /** The cluster on the victim, its model picked by the stuck dart's stage. */
    public static void submit(StuckDart d, PoseStack poseStack, SubmitNodeCollector collector,
                              int light, LivingEntityRenderState state) {
        int stage = d.stage();
        // A stage of zero or less, or an invisible entity, draws nothing.
        if (stage <= 0 || state.isInvisible) return;
        // Stages above five are capped at the last model: stage 3 gives index 2, and stage 8 gives
        // min(5, 8) - 1 = 4.
        FwipModel model = FwipModels.get(STAGES[Math.min(STAGES.length, stage) - 1]);
        // A model that isn't loaded skips drawing rather than failing.
        if (model == null) return;
        // The push/pop pair keeps the half-block offset from leaking into the caller's pose stack.
        poseStack.pushPose();
        poseStack.translate(-0.5f, -0.5f, 0);
        if (type == null) type = RenderTypes.entityCutout(TEXTURE);
        model.submit(poseStack, collector, type, null, false,
                null, light, OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
        poseStack.popPose();
    }
}
