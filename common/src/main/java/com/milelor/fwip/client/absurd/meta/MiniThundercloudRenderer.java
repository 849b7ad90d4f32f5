package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.meta.MiniThundercloudEntity;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Renders the mini thundercloud: the {@code absurd_meta/thundercloud} model rolls slowly and
 * breathes, an emissive lightning layer flashes inside it now and then, and while the cloud is
 * fading it shrinks and turns translucent over a second.
 */
public final class MiniThundercloudRenderer extends EntityRenderer<MiniThundercloudEntity, MiniThundercloudRenderer.State> {
    static final Identifier MODEL = Fwip.id("absurd_meta/thundercloud");
    static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_meta/thundercloud.png");
    static final Identifier FLASH = Fwip.id("textures/entity/absurd_meta/thundercloud_flash.png");

    /** The client game time each cloud began fading — drives the fade across frames. */
    private static final Int2LongOpenHashMap FADE_SINCE = new Int2LongOpenHashMap();

    /** Drops all fade timers. */
    static void clear() {
        FADE_SINCE.clear();
    }

    /** Periodically reaps the timers of clouds that are gone. */
    static void tick(long tick) {
        // Runs every 100 ticks and only while some timer exists.
        if (tick % 100L != 0L || FADE_SINCE.isEmpty()) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            // Ids the client level no longer holds are dropped.
            FADE_SINCE.keySet().removeIf(id -> level.getEntity(id) == null);
        }
    }

    public static final class State extends EntityRenderState {
        float age;
        float yaw;
        boolean fading;
        float fade;       // 0 until fading, 1 once fully thinned out
        boolean flash;
    }

    public MiniThundercloudRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.6F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MiniThundercloudEntity cloud, State state, float partialTicks) {
        super.extractRenderState(cloud, state, partialTicks);

        // Includes the partial tick so the roll and swell move smoothly between ticks.
        state.age = cloud.tickCount + partialTicks;
        state.yaw = cloud.getYRot();
        state.fading = cloud.fading();

        int id = cloud.getId();
        long now = cloud.level().getGameTime();
        if (!state.fading) {
            // Not fading: reset the timer so a later fade starts from zero.
            FADE_SINCE.remove(id);
            state.fade = 0.0F;
        } else {
            if (!FADE_SINCE.containsKey(id)) {
                FADE_SINCE.put(id, now);
            }
            // 20 ticks make the one-second fade. Ten ticks after fading began, fade is 0.5.
            state.fade = Mth.clamp((now - FADE_SINCE.get(id) + partialTicks) / 20.0F, 0.0F, 1.0F);
        }

        // Flashes on three of every 23 ticks, offset by the entity id so neighbouring clouds don't
        // flash in unison. Never while fading.
        int k = (cloud.getId() * 31 + cloud.tickCount) % 23;
        state.flash = !state.fading && (k == 0 || k == 1 || k == 11);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        // Shrinks and turns transparent as it fades; skipped once nearly invisible.
        float scale = 1.0F - 0.7F * state.fade;
        // At full fade, scale is 0.3 and alpha is floor(25.5) = 25.
        int alpha = Mth.floor(255.0F * (1.0F - state.fade * 0.9F));
        if (alpha <= 4) {
            return;
        }

        poseStack.pushPose();
        poseStack.translate(0.0F, 0.1F, 0.0F);
        poseStack.rotate(Axis.YP.rotationDegrees(180.0F - state.yaw));
        // A slow roll and a breathing swell.
        poseStack.rotate(Axis.ZP.rotationDegrees(Mth.sin(state.age * 0.13F) * 4.0F));
        float swell = 1.0F + Mth.sin(state.age * 0.21F) * 0.04F;
        // Height uses 2 - swell, so the cloud gets shorter as it widens. At swell 1.04 the height
        // factor is 0.96.
        poseStack.scale(scale * swell, scale * (2.0F - swell), scale * swell);
        // Applied after rotation and scale, so the model turns around the point half a block in on
        // x and z.
        poseStack.translate(-0.5F, -0.2F, -0.5F);

        FwipModel model = FwipModels.getOrMissing(MODEL, 12.0F);
        model.submit(poseStack, nodeCollector,
                state.fade > 0.01F ? RenderTypes.entityTranslucent(TEXTURE) : RenderTypes.entityCutout(TEXTURE),
                null, false, null, state.lightCoords, OverlayTexture.NO_OVERLAY,
                ARGB.color(alpha, 255, 255, 255), state.outlineColor);
        if (state.flash) {
            // The flash layer is emissive at full brightness.
            model.submit(poseStack, nodeCollector, RenderTypes.eyes(FLASH),
                    null, false, null, 0xF000F0, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, 0);
        }
        poseStack.popPose();

        // Runs after popPose, so the base renderer sees the untransformed stack.
        super.submit(state, poseStack, nodeCollector, camera);
    }
}
