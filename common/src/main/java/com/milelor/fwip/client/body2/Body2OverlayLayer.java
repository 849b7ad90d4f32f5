/*
 * Draws the body2 overlay textures over a living entity's model, using the flags its render state
 * carries through Body2RenderData. Invisible entities, and states without that data, get nothing.
 * A husk gets only the shell and returns early. Otherwise the new skin is drawn when flagged. A
 * positive brittle stage adds a spread overlay whose alpha follows the spread fraction, plus a
 * crack texture from stage 2 on. Every overlay reuses the parent model, light and hurt-overlay
 * coordinates, so it follows the model's pose.
 */
package com.milelor.fwip.client.body2;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Overlay textures drawn over a living entity's model: the brittle spread and
 * cracks, the new skin, and the husk shell.
 */
public final class Body2OverlayLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    /**
     * Maps a short name to textures/entity/body2/<name>.png through Fwip.id.
     */
    private static Identifier tex(String name) {
        return Fwip.id("textures/entity/body2/" + name + ".png");
    }

    public static final Identifier BRITTLE_SPREAD = tex("brittle_spread");
    public static final Identifier[] BRITTLE_CRACKS = {
            tex("brittle_crack_1"), tex("brittle_crack_2"), tex("brittle_crack_3") };
    public static final Identifier NEW_SKIN = tex("new_skin");
    public static final Identifier HUSK = tex("husk");

    public Body2OverlayLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /**
     * Raw construction lets one factory attach the layer to a renderer of any state and model
     * types, at the cost of unchecked casts.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new Body2OverlayLayer(renderer);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int packedLight, S state,
                       float yRot, float xRot) {
        if (state.isInvisible || !(state instanceof Body2RenderData data)) return;
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        M model = getParentModel();

        // a husk draws only the shell overlay and nothing else
        if (data.fwip$husk()) {
            // The order values rank the overlays: the husk and new skin use 2, the spread 3 and
            // the cracks 4.
            collector.order(2).submitModel(model, state, pose, RenderTypes.entityTranslucent(HUSK),
                    packedLight, overlay, 0xFFFFFFFF, null, state.outlineColor);
            return;
        }

        if (data.fwip$newSkin()) {
            collector.order(2).submitModel(model, state, pose, RenderTypes.entityTranslucent(NEW_SKIN),
                    packedLight, overlay, 0xFFFFFFFF, null, state.outlineColor);
        }

        int stage = data.fwip$brittle();
        if (stage > 0) {
            // The spread is clamped to 0..1 and scaled to an alpha byte. For example, 0.5 gives
            // floor(127.5) = 127, while 0 gives alpha 0, which skips the spread overlay.
            float spread = Mth.clamp(data.fwip$brittleSpread(), 0.0F, 1.0F);
            int alpha = Mth.floor(spread * 255.0F);
            if (alpha > 0) {
                collector.order(3).submitModel(model, state, pose, RenderTypes.entityTranslucent(BRITTLE_SPREAD),
                        packedLight, overlay, ARGB.color(alpha, 255, 255, 255), null, state.outlineColor);
            }
            if (stage >= 2) {
                // Stage 2 picks crack 1 and stage 3 picks crack 2. Stage 4 or higher stays on
                // crack 3, because the index is capped by the array length.
                Identifier crack = BRITTLE_CRACKS[Math.min(BRITTLE_CRACKS.length, stage - 1) - 1];
                collector.order(4).submitModel(model, state, pose, RenderTypes.entityCutout(crack),
                        packedLight, overlay, 0xFFFFFFFF, null, state.outlineColor);
            }
        }
    }
}
