/*
 * Renders the amber cocoon block entity in two steps. extractRenderState copies the captured mob
 * data and shell size from the block entity into a State, and submit passes them to drawCocoon.
 * drawCocoon first submits the captured mob, built through FrozenMobs and scaled down to fit the
 * shell, then submits the shell model for that size with a translucent texture. The mob is skipped
 * when there is no data or it cannot be built, and the shell is skipped when its model is not
 * found.
 */
package com.milelor.fwip.client.trap2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.trap.AmberCocoonBlockEntity;
import com.milelor.fwip.dart.behavior.trap.AmberMob;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws an amber cocoon: the frozen mob it holds, scaled to fit, inside a translucent amber shell
 * sized to the capture.
 */
public final class AmberCocoonRenderer implements BlockEntityRenderer<AmberCocoonBlockEntity, AmberCocoonRenderer.State> {

    /**
     * Both arrays are indexed by the Size ordinal, so their order must follow the Size enum's
     * declaration order, with one entry for every constant.
     */
    private static final Identifier[] SHELLS = {Fwip.id("amber/shell_small"), Fwip.id("amber/shell_tall"), Fwip.id("amber/shell_big")};
    private static final Identifier[] TEXTURES = {Fwip.id("textures/entity/amber/shell_small.png"),
            Fwip.id("textures/entity/amber/shell_tall.png"), Fwip.id("textures/entity/amber/shell_big.png")};

    public AmberCocoonRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static final class State extends BlockEntityRenderState {

        @Nullable
        AmberMob data;
        /**
         * Defaults to SMALL so the size is never null, even before the first extract.
         */
        AmberMob.Size size = AmberMob.Size.SMALL;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(AmberCocoonBlockEntity be, State state, float partialTicks, Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // The super call fills the shared fields, including lightCoords, which submit passes on as
        // the light.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPosition, breakProgress);
        state.data = be.data();
        state.size = be.size();
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        drawCocoon(state.data, state.size, poseStack, collector, state.lightCoords);
    }

    /**
     * Draws a capture: the frozen mob scaled to fit inside the shell, then the shell itself.
     * Any pose changes for the mob are pushed and popped inside this method.
     */
    static void drawCocoon(@Nullable AmberMob data, AmberMob.Size size, PoseStack poseStack,
            SubmitNodeCollector collector, int light) {
        float w = size.width;
        float h = size.height;

        // Shrink the mob (never enlarge it) so it fits inside the shell with a margin on every side.
        if (data != null) {
            // Returns null when there is no client level or the mob cannot be built; either way
            // only the shell is drawn.
            FrozenMobs.Frozen frozen = FrozenMobs.get(data.mob(), data.pose());
            if (frozen != null) {
                float innerW = w - 0.25F;
                float innerH = h - 0.2F;
                // Worked example for a 1.0 by 1.0 shell and a mob 0.9 wide and 1.8 tall: min(1,
                // min(0.75 / 1.44, 0.8 / 1.8)) gives about 0.44. The 0.05 floor keeps a zero-sized
                // mob from dividing by zero.
                float scale = Math.min(1.0F, Math.min(innerW / Math.max(0.05F, frozen.width() * 1.6F),
                        innerH / Math.max(0.05F, frozen.height())));
                poseStack.pushPose();
                // Moves to the centre of a w by w footprint, just above the floor, before scaling
                // so the centre itself is not scaled.
                poseStack.translate(w / 2.0F, 0.02F, w / 2.0F);
                poseStack.scale(scale, scale, scale);
                FrozenMobs.submit(frozen, poseStack, collector, light);
                poseStack.popPose();
            }
        }

        FwipModel shell = FwipModels.get(SHELLS[size.ordinal()]);
        if (shell != null) {
            shell.submit(poseStack, collector, RenderTypes.entityTranslucentCull(TEXTURES[size.ordinal()]), null,
                    false, null, light, OverlayTexture.NO_OVERLAY, -1, 0);
        }
    }

    @Override
    public boolean shouldRenderOffScreen() {
        // Returning true keeps the cocoon drawn even when the block's own position is outside the
        // camera's view.
        return true;
    }
}
