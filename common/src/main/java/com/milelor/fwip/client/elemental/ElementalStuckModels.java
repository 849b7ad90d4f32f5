/*
 * Draws the extra models a mob shows for stuck elemental darts: a spore growth chosen by the
 * dart's stage, an ember coal at stage 1 and a blinking, fullbright tracking glint. Each draw
 * method takes one StuckDart and the mob's render state. It skips invisible mobs and returns
 * without drawing when the FwipModels lookup gives null. Spore and ember scale about a wound point
 * through grow. The glint's timing comes from blinkOn, which compares the client clock with the
 * tick the dart stuck.
 */
package com.milelor.fwip.client.elemental;

import com.mojang.blaze3d.vertex.PoseStack;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.stuck.StuckDart;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Models drawn on a mob for stuck elemental darts: spore growths, the ember
 * coal and the blinking tracking glint. Models are looked up through
 * {@link FwipModels#get} on every call.
 */
public final class ElementalStuckModels {

    private ElementalStuckModels() {
    }

    /**
     * Indexed by stage - 1, so stage 1 uses SPORE[0]; spore() rejects stages outside 1 to 3 before
     * indexing.
     */
    private static final Identifier[] SPORE = {
            Fwip.id("elemental/spore_stage_1"),
            Fwip.id("elemental/spore_stage_2"),
            Fwip.id("elemental/spore_stage_3")};
    private static final Identifier SPORE_TEX =
            Fwip.id("textures/entity/elemental/spore_mushroom.png");

    private static final Identifier EMBER = Fwip.id("elemental/ember_coal");
    private static final Identifier EMBER_TEX =
            Fwip.id("textures/entity/elemental/ember_coal.png");

    private static final Identifier GLINT = Fwip.id("elemental/tracking_glint");
    private static final Identifier GLINT_TEX =
            Fwip.id("textures/entity/elemental/tracking_glint.png");

    /**
     * Packed light with block and sky light both at 240 in their 16-bit halves, the brightest
     * value, so the glint ignores the mob's lighting.
     */
    private static final int FULL = 0x00F000F0;

    /** Spore growth for stages 1 to 3, scaled up around the wound. */
    static void spore(StuckDart d, PoseStack poseStack,
                      SubmitNodeCollector collector, int packedLight,
                      LivingEntityRenderState state) {
        int stage = d.stage();
        if (stage < 1 || stage > 3 || state.isInvisible) {
            return;
        }
        FwipModel model = FwipModels.get(SPORE[stage - 1]);
        if (model == null) {
            return;
        }
        poseStack.pushPose();
        // Order matters. grow scales about the wound point, then the shift moves the model's (0.5,
        // 0.5) x/y point onto the dart's origin, measured in the already scaled space.
        grow(poseStack, 1.6F);
        poseStack.translate(-0.5F, -0.5F, 0.0F);
        model.submit(poseStack, collector, RenderTypes.entityCutout(SPORE_TEX),
                null, false, null,
                packedLight, OverlayTexture.NO_OVERLAY, -1,
                state.outlineColor);
        poseStack.popPose();
    }

    /** Ember coal at stage 1, with an emissive pass. */
    static void ember(StuckDart d, PoseStack poseStack,
                      SubmitNodeCollector collector, int packedLight,
                      LivingEntityRenderState state) {
        if (d.stage() != 1 || state.isInvisible) {
            return;
        }
        FwipModel model = FwipModels.get(EMBER);
        if (model == null) {
            return;
        }
        poseStack.pushPose();
        grow(poseStack, 2.2F);
        poseStack.translate(-0.5F, -0.5F, 0.0F);
        // A second render type, translucent emissive, is passed alongside the cutout one for the
        // glowing pass.
        model.submit(poseStack, collector, RenderTypes.entityCutout(EMBER_TEX),
                RenderTypes.entityTranslucentEmissive(EMBER_TEX), true, null,
                packedLight, OverlayTexture.NO_OVERLAY, -1, state.outlineColor);
        poseStack.popPose();
    }

    /** Fullbright tracking glint, drawn only while the blink is on. */
    static void trackingGlint(StuckDart d, PoseStack poseStack,
                              SubmitNodeCollector collector, int packedLight,
                              LivingEntityRenderState state) {
        if (state.isInvisible || !blinkOn(d)) {
            return;
        }
        FwipModel model = FwipModels.get(GLINT);
        if (model == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(-0.5F, -0.5F, 0.0F);
        // Unlike the other two models, the glint is not scaled. It uses the eyes render type, FULL
        // light and outline colour 0.
        model.submit(poseStack, collector, RenderTypes.eyes(GLINT_TEX),
                null, false, null, FULL,
                OverlayTexture.NO_OVERLAY, -1, 0);
        poseStack.popPose();
    }

    /** Scales around the wound point, 0.275 blocks along local +Z. */
    private static void grow(PoseStack poseStack, float scale) {
        // Translating, scaling and translating back keeps the point z = 0.275 fixed. With scale
        // 1.6, a vertex at z = 0 ends at 0.275 - 0.275 * 1.6 = -0.165.
        float wound = 0.275F;
        poseStack.translate(0.0F, 0.0F, wound);
        poseStack.scale(scale, scale, scale);
        poseStack.translate(0.0F, 0.0F, -wound);
    }

    /** Whether the tracking glint is lit: on for the first fifth (at least 2 ticks) of each blink period. */
    static boolean blinkOn(StuckDart d) {
        int every = ElementalClient.trackingBlinkEvery();
        // floorMod keeps the phase in 0 to every-1 even if age is negative.
        long age = ClientState.now() - d.stuckAt();
        // For example, every = 20 gives a lit window of 4 ticks (ages 0-3, 20-23, and so on);
        // every = 5 gives max(2, 1) = 2 ticks.
        return Math.floorMod(age, every) < Math.max(2, every / 5);
    }
}
