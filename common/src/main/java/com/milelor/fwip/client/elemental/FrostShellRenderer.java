/*
 * Draws a frost shell entity as an ice model stretched to the shell's width and height, with a
 * crack texture pass added as integrity drops. extractRenderState copies size, integrity and an
 * interpolated age from the entity into State each frame, and submit reads only that State. The
 * scale eases in over the first 5 ticks and then stays at 1.
 */
package com.milelor.fwip.client.elemental;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.behavior.elemental.FrostShell;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Renders the frost shell as a translucent ice model scaled to the shell's
 * size, with a crack overlay below 2/3 and 1/3 integrity. The shell grows in
 * over its first 5 ticks with an overshoot.
 */
public final class FrostShellRenderer
        extends EntityRenderer<FrostShell, FrostShellRenderer.State> {

    private static final Identifier MODEL =
            Fwip.id("elemental/ice_shell");
    private static final Identifier ICE =
            Fwip.id("textures/entity/elemental/ice_shell.png");
    private static final Identifier[] CRACKS = {
            Fwip.id("textures/entity/elemental/ice_shell_crack_1.png"),
            Fwip.id("textures/entity/elemental/ice_shell_crack_2.png")};

    /**
     * Per-frame snapshot filled by extractRenderState; age includes the partial tick so the
     * grow-in stays smooth between ticks.
     */
    public static final class State extends EntityRenderState {
        float width;
        float height;
        float integrity;
        float age;
    }

    public FrostShellRenderer(EntityRendererProvider.Context context) {
        super(context);
        // No shadow is drawn under the shell.
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FrostShell shell, State state,
                                   float partialTicks) {
        super.extractRenderState(shell, state, partialTicks);
        state.width = shell.shellWidth();
        state.height = shell.shellHeight();
        state.integrity = shell.integrity();
        state.age = shell.age() + partialTicks;
    }

    @Override
    public void submit(State state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        FwipModel model = FwipModels.get(MODEL);
        if (model == null) {
            return;
        }
        // t = age / 5, clamped at 0 from below. For example, age 2.5 feeds 0.5 into outBack, and
        // from age 5 on the shell is drawn at full size.
        float grow = state.age >= 5.0F ? 1.0F
                : Ease.outBack(Math.max(0.0F, state.age / 5.0F), 1.6F);
        poseStack.pushPose();
        // Width scales both x and z, so the footprint is square. The shift below then centres the
        // unit model's x and z on the entity and leaves y untouched.
        poseStack.scale(state.width * grow, state.height * grow,
                state.width * grow);
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        model.submit(poseStack, collector,
                RenderTypes.entityTranslucent(ICE), null, false, null,
                state.lightCoords, OverlayTexture.NO_OVERLAY, -1,
                state.outlineColor);
        // For example, integrity 0.5 picks CRACKS[0], 0.2 picks CRACKS[1] and 0.7 draws no
        // overlay.
        int crack = state.integrity < 0.34F ? 2
                : state.integrity < 0.67F ? 1 : 0;
        if (crack > 0) {
            // The overlay reuses the same model and scaled pose, drawn with outline colour 0.
            model.submit(poseStack, collector,
                    RenderTypes.entityTranslucent(CRACKS[crack - 1]), null,
                    false, null, state.lightCoords, OverlayTexture.NO_OVERLAY,
                    -1, 0);
        }
        poseStack.popPose();
        // Called after popPose, so the base renderer works in the unscaled entity pose.
        super.submit(state, poseStack, collector, camera);
    }
}
