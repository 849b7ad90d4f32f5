package com.milelor.fwip.client.elemental;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.config.ClientPrefs;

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
 * One layer attached to every living renderer, drawing the elemental darts' feedback
 * over whatever entity is marked:
 * <ul>
 *   <li>{@code fwip:frost} (1..4, higher values use the last stage) — a frost overlay;</li>
 *   <li>{@code fwip:glow} — the entity's silhouette in a softly pulsing glow (an emissive
 *       retrace of its own skin);</li>
 *   <li>{@code fwip:revealed} on an invisible entity — a faint twinkling shimmer so the
 *       hidden thing is visible.</li>
 * </ul>
 * This re-draws the entity's own model with an alternate texture, so it tracks the real pose.
 */
public final class ElementalOverlayLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    /** Frost stages, escalating with the frost level. */
    public static final Identifier[] FROST = {
            tex("frost_overlay_1"), tex("frost_overlay_2"), tex("frost_overlay_3"), tex("frost_overlay_4"),
    };

    /**
     * Emissive overlay, cut to the entity's silhouette the same way the frost sheets are.
     */
    public static final Identifier GLOW = tex("glow_overlay");

    /** Reveal shimmer drawn over invisible entities. */
    public static final Identifier SHIMMER = tex("reveal_shimmer");

    private static Identifier tex(String name) {
        return Fwip.id("textures/entity/elemental/" + name + ".png");
    }

    private final LivingEntityRenderer<?, S, M> renderer;

    public ElementalOverlayLayer(LivingEntityRenderer<?, S, M> renderer) {
        // The raw cast lets one layer class attach to a renderer of any entity type.
        super((RenderLayerParent) renderer);
        this.renderer = renderer;
    }

    /** Factory for {@code FwipClientHooks#addLayerToEveryLivingRenderer}. */
    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new ElementalOverlayLayer<>(renderer);
    }

    /** Cuts an overlay sheet to the renderer's real silhouette so it hugs any entity. */
    private Identifier cut(Identifier sheet, S state) {
        Identifier skin;
        try {
            // Some renderers can throw here. A throw is treated as a null skin, and
            // OverlayMasks.on receives that null.
            skin = renderer.getTextureLocation(state);
        } catch (RuntimeException ex) {
            skin = null;
        }
        return OverlayMasks.on(sheet, skin);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state,
                       float yRot, float xRot) {
        EntityVisual v = FwipRenderStateHolder.of(state);
        // Entities without attached visual state draw no overlay at all.
        if (v == null) {
            return;
        }
        int id = v.id;
        // Any non-zero value counts as revealed.
        boolean revealed = ClientState.visual(id, "fwip:revealed") != 0;
        // A plainly invisible entity also skips the frost and glow passes, not just the shimmer.
        if (state.isInvisible && !revealed) {
            return; // a plainly invisible entity draws nothing
        }
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);
        M model = getParentModel();

        int frost = ClientState.visual(id, "fwip:frost");
        if (frost > 0) {
            // Stage is clamped to the last sheet: frost 1 picks index 0, 4 picks index 3, and 7
            // also picks index 3. A frost of zero or less was already skipped.
            Identifier t = cut(FROST[Math.min(FROST.length, frost) - 1], state);
            // Orders 2, 3 and 4 stack frost under glow under shimmer. Colour -1 is opaque white,
            // so the sheet is drawn untinted.
            collector.order(2).submitModel(model, state, poseStack, RenderTypes.entityTranslucent(t),
                    packedLight, overlay, -1, null, state.outlineColor);
        }

        if (ClientState.visual(id, "fwip:glow") != 0) {
            // Emissive retrace: a soft steady brightness that breathes slightly.
            float pulse = Mth.lerp(ClientPrefs.Motion.flash(0f), 1f, 0.82f + 0.18f * Mth.sin(v.ageInTicks * 0.12f));
            int c = Mth.floor(255f * pulse);
            collector.order(3).submitModel(model, state, poseStack, RenderTypes.eyes(cut(GLOW, state)),
                    packedLight, overlay, ARGB.color(255, c, c, c), null, 0);
        }

        if (revealed && state.isInvisible) {
            // Twinkle out of phase per entity (id seeds the beat).
            float twinkle = Mth.lerp(ClientPrefs.Motion.flash(0f), 0.8f,
                    0.55f + 0.45f * Mth.sin(v.ageInTicks * 0.35f + id));
            // The twinkle wave spans 0.1 to 1.0 and is floored at 0.2, so c never drops below 51.
            // With a flash weight of 0 it holds at 0.8, which gives c = 204.
            int c = Mth.floor(255f * Math.max(0.2f, twinkle));
            collector.order(4).submitModel(model, state, poseStack, RenderTypes.eyes(cut(SHIMMER, state)),
                    packedLight, overlay, ARGB.color(255, c, c, c), null, 0);
        }
    }
}
