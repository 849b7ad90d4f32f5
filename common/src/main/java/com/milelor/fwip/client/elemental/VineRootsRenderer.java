/*
 * Draws a vine-roots entity by splitting the work across a render-state object. extractRenderState
 * copies the mode, seed and width from the entity. It also turns the entity's age into grow-in and
 * wither fractions, and in ring mode it finds the host's offset and width. submit reads only that
 * state: it folds the two fractions into one vertical scale, returns early when the roots are too
 * flat to see, and otherwise draws the patch model as a grid of tiles or the ring model as one
 * stretched coil.
 */
package com.milelor.fwip.client.elemental;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.dart.behavior.elemental.VineRoots;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Vine roots. Mode 0 coils a ring around the host entity; mode 1 lays a square patch of tiles,
 * about {@link VineRoots#rootWidth()} to a side, at the impact point. Both grow in (8 ticks for
 * the ring, 10 for the patch, ease-out back) and sink back into the soil over 12 ticks once
 * withering.
 */
public final class VineRootsRenderer extends EntityRenderer<VineRoots, VineRootsRenderer.State> {
    private static final Identifier RING = Fwip.id("elemental/roots_ring");
    private static final Identifier PATCH = Fwip.id("elemental/root_patch");
    private static final Identifier TEXTURE = Fwip.id("textures/entity/elemental/roots.png");

    public VineRootsRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no shadow is cast beneath the roots.
        this.shadowRadius = 0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(VineRoots entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.mode = entity.mode();
        state.seed = entity.seed();
        state.width = entity.rootWidth();
        float age = entity.age() + partialTick;
        // The partial tick keeps growth smooth between ticks. For example, in ring mode at age 4
        // with a partial tick of 0.5, grow is 4.5 / 8 = 0.5625. Growth is clamped to 1 from age 8
        // onward.
        state.grow = Mth.clamp(age / (entity.mode() == VineRoots.PATCH ? 10F : 8F), 0F, 1F);
        state.wither = entity.withering()
                ? Mth.clamp(((entity.age() - entity.witherAt()) + partialTick) / 12F, 0F, 1F) : 0F;
        // The offsets start at zero so that, when no host is found below, the ring draws at the
        // roots' own position using rootWidth.
        state.ox = 0F;
        state.oy = 0F;
        state.oz = 0F;
        if (entity.mode() == VineRoots.AROUND) {
            Entity host = entity.level().getEntity(entity.hostEntityId());
            if (host != null) {
                Vec3 p = host.getPosition(partialTick);
                // The offsets are relative to state.x, y and z, which super.extractRenderState
                // filled in, so that call has to come first.
                state.ox = (float) (p.x - state.x);
                state.oy = (float) (p.y - state.y);
                state.oz = (float) (p.z - state.z);
                // the ring matches the host's width
                state.width = host.getBbWidth();
            }
        }
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Mode 1 selects the patch model and any other mode selects the ring. A model that isn't
        // loaded draws nothing.
        FwipModel model = FwipModels.get(s.mode == 1 ? PATCH : RING);
        if (model == null) {
            return;
        }
        // Once grow reaches 1, rise is fixed at exactly 1 instead of being read from the easing
        // curve.
        float rise = s.grow >= 1F ? 1F : Ease.outBack(s.grow, 1.8F);
        // Rise and wither multiply together, so a fully grown root with wither 0 keeps height 1.
        // As wither advances, the factor drops and the roots flatten.
        float height = rise * (1F - Ease.inQuad(s.wither));
        // The 0.01 cutoff skips submitting geometry that would be squashed almost flat.
        if (height <= 0.01F) {
            return; // not grown in yet, or withered back into the soil
        }
        RenderType type = RenderTypes.entityCutout(TEXTURE);

        poseStack.pushPose();
        // While withering, the whole shape also sinks by up to 0.15 blocks.
        poseStack.translate(s.ox, s.oy - s.wither * 0.15F, s.oz);
        if (s.mode == 1) {
            // a square of tiles, each turned by a seed-derived multiple of 90 degrees
            int tiles = Math.max(1, Math.round(s.width));
            // This start value centres the grid on the entity. With 3 tiles, start is -1.5 and the
            // tile centres fall at -1, 0 and 1.
            float start = -tiles * 0.5F;
            for (int tx = 0; tx < tiles; tx++) {
                for (int tz = 0; tz < tiles; tz++) {
                    // floorMod keeps k in the range 0 to 3 even for a negative seed. For example,
                    // seed 5 at tile (1, 2) gives 5 + 7 + 26 = 38, and 38 mod 4 = 2, so that tile
                    // turns 180 degrees.
                    int k = Math.floorMod(s.seed + tx * 7 + tz * 13, 4);
                    poseStack.pushPose();
                    poseStack.translate(start + tx + 0.5F, 0F, start + tz + 0.5F);
                    poseStack.rotateDegrees(Axis.YP, 90F * k);
                    poseStack.scale(1F, height, 1F);
                    // This half-unit shift follows the rotate and scale, so the tile turns about
                    // its own centre.
                    poseStack.translate(-0.5F, 0F, -0.5F);
                    model.submit(poseStack, collector, type, null, false, null, s.lightCoords,
                            OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
                    poseStack.popPose();
                }
            }
        } else {
            // one coil around the host; bigger hosts get a slightly thicker, taller tangle
            float w = s.width + 0.35F;
            // The seed gives each entity a fixed yaw between 0 and 359 degrees.
            poseStack.rotateDegrees(Axis.YP, Math.floorMod(s.seed, 360));
            // Vertical stretch is 0.6 + width × 0.5, clamped to between 0.7 and 1.4. Width 0.6
            // gives 0.9, width 0 is raised to 0.7, and width 2 is capped at 1.4.
            poseStack.scale(w, height * Mth.clamp(0.6F + s.width * 0.5F, 0.7F, 1.4F), w);
            poseStack.translate(-0.5F, 0F, -0.5F);
            model.submit(poseStack, collector, type, null, false, null, s.lightCoords,
                    OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
        }
        poseStack.popPose();
        // super.submit runs after popPose, so it receives the pose stack exactly as it was passed
        // in.
        super.submit(s, poseStack, collector, camera);
    }

    public static final class State extends EntityRenderState {
        int mode;
        int seed;
        float width;
        /**
         * grow is the grow-in progress, from 0 to 1.
         */
        float grow;
        /**
         * wither is the sink-back progress, from 0 to 1. It stays 0 until the entity is withering.
         */
        float wither;
        /** mode 0: the host's offset from the roots' own position. */
        float ox;
        float oy;
        float oz;
    }
}
