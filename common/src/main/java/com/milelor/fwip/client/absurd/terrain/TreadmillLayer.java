package com.milelor.fwip.client.absurd.terrain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

/**
 * Render layer that draws a scrolling treadmill belt with side rails under an entity that carries
 * the moonwalk visual. The belt speed comes from the visual's value and briefly lurches after a
 * recorded step.
 */
public final class TreadmillLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends RenderLayer<S, M> {
    public static final Identifier BELT = Fwip.id("textures/entity/absurd_terrain/treadmill_belt.png");

    private static @Nullable RenderType belt;
    private static final Int2LongMap STEPS = new Int2LongOpenHashMap();

    public TreadmillLayer(final RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    public static RenderLayer<?, ?> create(final LivingEntityRenderer<?, ?, ?> renderer) {
        return new TreadmillLayer<>(renderer);
    }

    /**
     * Stores the game time of an entity's latest step; a newer step for the same id overwrites the
     * older one.
     */
    static void stepped(final int entity, final long gameTime) {
        STEPS.put(entity, gameTime);
        // Once more than 256 ids are stored every entry is dropped, which also ends any lurch
        // still fading out.
        if (STEPS.size() > 256) {
            STEPS.clear(); // keep the map bounded
        }
    }

    @Override
    public void submit(
            final PoseStack poseStack,
            final SubmitNodeCollector collector,
            final int light,
            final S state,
            final float yRot,
            final float xRot) {
        final EntityVisual visual = FwipRenderStateHolder.of(state);
        if (visual == null) {
            return;
        }
        final int moonwalk = ClientState.visual(visual.id, "fwip:moonwalk");
        // Nothing is drawn for a value of 0, for any value with bit 1 (value 2) set, or for an
        // invisible entity.
        if (moonwalk == 0 || (moonwalk & 2) != 0 || state.isInvisible) {
            return;
        }
        // Built on first draw and then shared by every instance of the layer.
        if (belt == null) {
            belt = RenderTypes.entityCutout(BELT);
        }

        // Belt speed in percent is packed into bits 8..15 of the visual value.
        final float speedPct = (moonwalk >>> 8 & 0xFF) / 100.0F;
        final float age = visual.ageInTicks;
        final long step = STEPS.getOrDefault(visual.id, Long.MIN_VALUE);
        // With no recorded step, 99 keeps the lurch at zero. A step one tick ago at partial tick
        // 0.5 gives 1.5, so the lurch is (1 - 1.5 / 4) * 0.08 = 0.05.
        final float since = step == Long.MIN_VALUE ? 99.0F : ClientState.now() - step + visual.partialTick;
        // Short forward lurch that fades out over four ticks after a step.
        final float lurch = since < 4.0F ? (1.0F - since / 4.0F) * 0.08F : 0.0F;
        // Belt width follows the body width, length scales with it as well.
        final float scale = Math.max(0.3F, state.boundingBoxWidth / Math.max(0.001F, state.scale));
        // The 0.001 floor guards against a zero render scale and the 0.3 floor keeps small
        // entities from getting a sliver of a belt. A width of 0.6 at scale 1 gives halfWidth 0.45
        // and len 1.36, so the belt spans z from -1.36 to 1.36.
        final float halfWidth = 0.75F * scale;
        final float len = 1.6F * scale + 0.4F;
        final float beltY = 1.475F;
        // A value of 50 in bits 8..15 gives speedPct 0.5, so at age 20 the belt has scrolled 20 *
        // 0.5 * 1.4 = 14 before the lurch.
        final float scroll = age * speedPct * 1.4F + lurch;
        final int overlay = OverlayTexture.NO_OVERLAY;

        collector.submitCustomGeometry(poseStack, belt, (pose, buffer) -> {
            // The belt is laid out in tile-long strips; each strip is split at the scroll offset so
            // the V coordinates wrap from the offset to the tile end and then restart at 0.
            final float tile = 0.5F;
            final float offset = frac(scroll / tile);
            float z = -len;
            // The tolerance stops float drift from adding a near-zero strip at the far end.
            while (z < len - 1.0E-4F) {
                final float z1 = Math.min(len, z + tile);
                // With offset 0.25 the first part is 0.375 long with V from 0.25 to 1.0, and the
                // rest is 0.125 long with V from 0 to 0.25.
                final float split = Math.min(z1, z + (1.0F - offset) * tile);
                quad(buffer, pose, -halfWidth, beltY, z, halfWidth, beltY, split,
                        0.0F, offset, 0.8125F, offset + (split - z) / tile, light, overlay);
                // Skipped when the strip ends at the split, as when offset is 0 or the last strip
                // is cut short by len.
                if (z1 > split + 1.0E-4F) {
                    quad(buffer, pose, -halfWidth, beltY, split, halfWidth, beltY, z1,
                            0.0F, 0.0F, 0.8125F, (z1 - split) / tile, light, overlay);
                }
                z = z1;
            }

            // Rails on both sides, using the right-hand part of the texture.
            final float rail = 0.09F;
            // The rails sit 0.06 below the belt and do not scroll.
            quad(buffer, pose, -halfWidth - rail, beltY - 0.06F, -len, -halfWidth, beltY - 0.06F, len,
                    0.8125F, 0.0F, 1.0F, 1.0F, light, overlay);
            quad(buffer, pose, halfWidth, beltY - 0.06F, -len, halfWidth + rail, beltY - 0.06F, len,
                    0.8125F, 0.0F, 1.0F, 1.0F, light, overlay);
        });
    }

    /**
     * U runs along x and V along z; color -1 is opaque white and the normal faces straight down.
     */
    private static void quad(
            final VertexConsumer buffer,
            final PoseStack.Pose pose,
            final float x0,
            final float y,
            final float z0,
            final float x1,
            final float y1,
            final float z1,
            final float u0,
            final float v0,
            final float u1,
            final float v1,
            final int light,
            final int overlay) {
        buffer.addVertex(pose, x0, y, z0).setColor(-1).setUv(u0, v0).setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, -1.0F, 0.0F);
        buffer.addVertex(pose, x0, y1, z1).setColor(-1).setUv(u0, v1).setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, -1.0F, 0.0F);
        buffer.addVertex(pose, x1, y1, z1).setColor(-1).setUv(u1, v1).setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, -1.0F, 0.0F);
        buffer.addVertex(pose, x1, y, z0).setColor(-1).setUv(u1, v0).setOverlay(overlay).setLight(light).setNormal(pose, 0.0F, -1.0F, 0.0F);
    }

    /**
     * Stays in [0, 1) for negative input too: frac(-0.25) is 0.75.
     */
    static float frac(final float value) {
        return value - Mth.floor(value);
    }
}
