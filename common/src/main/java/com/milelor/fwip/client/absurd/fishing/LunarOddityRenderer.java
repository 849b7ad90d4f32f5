package com.milelor.fwip.client.absurd.fishing;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.compat.FwipCompat;
import com.milelor.fwip.dart.behavior.absurd.fishing.FishingRealityDart;
import com.milelor.fwip.dart.behavior.absurd.fishing.LunarOddity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * The Lunar Oddity: a translucent bell with tendrils hanging below and a frill
 * near the centre, built from four models (bell, tendril, tendril tip, frill).
 * It bobs and pulses with its age, and renders darker and fainter when dim.
 */
public final class LunarOddityRenderer extends EntityRenderer<LunarOddity, LunarOddityRenderer.State> {
    static final Identifier TEXTURE = Fwip.id("textures/entity/lunar_oddity/lunar_oddity.png");
    private static final Identifier BELL = Fwip.id("lunar_oddity/bell");
    private static final Identifier TENDRIL = Fwip.id("lunar_oddity/tendril");
    private static final Identifier TIP = Fwip.id("lunar_oddity/tendril_tip");
    private static final Identifier FRILL = Fwip.id("lunar_oddity/frill");

    private static final int TENDRILS = 8;
    private static final int FRILLS = 4;
    /** One model pixel, in blocks. */
    private static final float PX = 0.0625F;

    public static final class State extends EntityRenderState {
        float age;
        float yaw;
        float dim;
        float alpha;
        float sink;
        boolean hurt;
    }

    public LunarOddityRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.3F;
        this.shadowStrength = 0.35F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(LunarOddity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        state.age = entity.tickCount + partialTicks;
        state.yaw = Mth.rotLerp(partialTicks, entity.yBodyRotO, entity.yBodyRot);
        // Dim is all-or-nothing here, so the lerps in submit pick one of two colours.
        state.dim = entity.isDim() ? 1.0F : 0.0F;
        // Fade out over the remaining fade ticks; while dying, fade and sink.
        float alpha = 1.0F;
        if (entity.fadeLeft() > 0) {
            // The fade spans 30 ticks: fadeLeft 15 at partial 0 gives alpha 0.5. The clamp stops
            // the partial tick from pushing alpha below 0.
            alpha = Math.max(0.0F, (entity.fadeLeft() - partialTicks) / 30.0F);
        }
        if (entity.deathTime > 0) {
            // Over 20 death ticks, alpha drops to 0 and the body sinks 0.4 blocks. At deathTime
            // 10, alpha is halved and the body has sunk 0.2.
            float t = Math.min(1.0F, (entity.deathTime + partialTicks) / 20.0F);
            alpha *= 1.0F - t;
            state.sink = t * 0.4F;
        } else {
            state.sink = 0.0F;
        }
        state.alpha = alpha;
        state.hurt = entity.hurtTime > 0;

        // Dynamic light, scaled with the body's alpha.
        FishingRealityDart c = FishingRealityDart.get();
        // Defaults to 10 when no dart config is loaded.
        int light = c == null ? 10
                : (entity.isDim() ? c.oddityDimLight.i() : c.oddityLight.i());
        // The light follows the alpha, so 12 at alpha 0.5 gives 6. A dead entity emits none.
        FwipCompat.dynamicLight(entity, entity.isAlive() ? Math.round(light * alpha) : 0);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        FwipModel bell = FwipModels.getOrMissing(BELL, 10F);
        FwipModel tendril = FwipModels.getOrMissing(TENDRIL, 4F);
        FwipModel tip = FwipModels.getOrMissing(TIP, 4F);
        FwipModel frill = FwipModels.getOrMissing(FRILL, 6F);

        RenderType rt = RenderTypes.entityTranslucentEmissive(TEXTURE);
        // Dim darkens the color toward blue and lowers its alpha.
        int v = (int) Mth.lerp(state.dim, 255, 150);
        int blue = (int) Mth.lerp(state.dim, 255, 182);
        // When dim, v is 150, blue is 182 and alpha is scaled by 0.65. Full alpha while dim gives
        // 165.
        int color = ARGB.color(Mth.clamp((int) (state.alpha * (1.0F - state.dim * 0.35F) * 255), 0, 255),
                v, v, blue);
        int overlay = OverlayTexture.pack(OverlayTexture.u(0.0F), OverlayTexture.v(state.hurt));

        // Squash-and-stretch pulse.
        float swim = Mth.sin(state.age * 0.16F);

        // The swim pulse repeats about every 39 ticks (2π/0.16). The bob is ±0.06 blocks over
        // about 79 ticks, and sink lowers the whole body.
        poseStack.pushPose();
        poseStack.translate(0.0F, Mth.sin(state.age * 0.08F) * 0.06F - state.sink, 0.0F);
        poseStack.rotateDegrees(Axis.YP, 180.0F - state.yaw);

        // Bell: squash and stretch about the model centre.
        poseStack.translate(0.0F, 0.5F, 0.0F);
        // The bell is up to 7% taller while 5% narrower, and the reverse.
        poseStack.scale(1.0F - swim * 0.05F, 1.0F + swim * 0.07F, 1.0F - swim * 0.05F);
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        // 15728880 is the full-bright packed light, so the body ignores world lighting.
        bell.submit(poseStack, collector, rt, null, false, null,
                15728880, overlay, color, state.outlineColor);

        // Tendrils around the rim, each swinging a little out of phase with the last.
        for (int i = 0; i < TENDRILS; i++) {
            // Pieces are placed in the bell's model space after its squash, so they stretch with
            // it. Pixel 8 is the centre, giving a ring of radius 4.6 pixels.
            float a = i * (Mth.TWO_PI / TENDRILS) + 0.2F;
            float wave = state.age * 0.12F + i * 0.8F;
            // The swing ranges from 6±11±5 degrees, roughly -10 to 22. The tip lags by 1.1 rad,
            // swinging up to 17 degrees.
            hang(poseStack, collector, tendril, tip, rt, overlay, color, state.outlineColor,
                    8.0F + Mth.cos(a) * 4.6F, 8.0F + Mth.sin(a) * 4.6F, a,
                    Mth.sin(wave) * 11.0F + 6.0F + swim * 5.0F, Mth.sin(wave - 1.1F) * 17.0F);
        }

        // Frill: short pieces near the centre, swaying slowly.
        for (int i = 0; i < FRILLS; i++) {
            // The frill pieces sit on a tighter ring of 1.4 pixels.
            float a = i * (Mth.TWO_PI / FRILLS) + 0.6F;
            float wave = state.age * 0.07F + i * 1.3F;
            hang(poseStack, collector, frill, null, rt, overlay, color, state.outlineColor,
                    8.0F + Mth.cos(a) * 1.4F, 8.0F + Mth.sin(a) * 1.4F, a,
                    Mth.sin(wave) * 8.0F, 0.0F);
        }

        poseStack.popPose();
        // This runs after popPose, so the base rendering is not bobbed, turned or squashed.
        super.submit(state, poseStack, collector, camera);
    }

    /**
     * Hangs one piece at ({@code x}, {@code z}) in model pixels, turned by
     * {@code a} and swung by {@code swing}; an optional lower piece swings by
     * {@code tipSwing} about a joint a quarter block above the model centre.
     */
    private static void hang(PoseStack poseStack, SubmitNodeCollector collector,
                             FwipModel upper, FwipModel lower, RenderType rt,
                             int overlay, int color, int outline,
                             float x, float z, float a, float swing, float tipSwing) {
        poseStack.pushPose();
        poseStack.translate(x * PX, 0.5F, z * PX);
        // Turns the piece to face outward along its angle a.
        poseStack.rotate(Axis.YP, -a + Mth.HALF_PI);
        poseStack.rotateDegrees(Axis.XP, swing);
        // Puts the model's centre on the joint, so the swing pivots there.
        poseStack.translate(-0.5F, -0.5F, -0.5F);
        upper.submit(poseStack, collector, rt, null, false, null,
                15728880, overlay, color, outline);
        if (lower != null) {
            // The tip's joint is at (0.5, 0.25, 0.5) in the upper piece's model space. So the tip
            // inherits the upper swing and stays attached.
            poseStack.translate(0.5F, 0.25F, 0.5F);
            poseStack.rotateDegrees(Axis.XP, tipSwing);
            poseStack.translate(-0.5F, -0.25F, -0.5F);
            lower.submit(poseStack, collector, rt, null, false, null,
                    15728880, overlay, color, outline);
        }
        poseStack.popPose();
    }
}
