/*
 * Draws the miniature tornado as eight stacked open rings of twelve flat segments each, with every
 * band spun, leaned and texture-scrolled on its own schedule. extractRenderState copies the
 * interpolated age, the entity's strength and the funnel height from the WeatherOrganDart
 * tornadoLift setting into State, and submit builds the geometry from those values alone. Strength
 * scales both the radius and the alpha of every band, and near-zero strength draws nothing.
 */
package com.milelor.fwip.client.absurd.meta;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.dart.behavior.absurd.meta.MiniTornadoEntity;
import com.milelor.fwip.dart.behavior.absurd.meta.WeatherOrganDart;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/** The miniature tornado: a stack of spinning, swaying funnel bands. */
public final class MiniTornadoRenderer
        extends EntityRenderer<MiniTornadoEntity, MiniTornadoRenderer.State> {

    static final Identifier TEXTURE = Fwip.id("textures/entity/absurd_meta/tornado.png");

    private static final int BANDS = 8;
    private static final int SEGMENTS = 12;

    public MiniTornadoRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.8f;
    }

    public static final class State extends EntityRenderState {
        float age;
        float strength;
        /**
         * Used only until extractRenderState overwrites it with the configured lift.
         */
        float height = 6f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MiniTornadoEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.age = entity.tickCount + partialTick;
        state.strength = entity.strength();
        state.height = (float) WeatherOrganDart.get().tornadoLift.d();
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // This return also skips super.submit, so nothing from the base renderer is submitted for
        // a spent tornado.
        if (s.strength <= 0.02f) {
            return;
        }
        float strength = s.strength;
        int light = 15728880;

        // With the default height of 6 each band is 0.75 tall.
        float bandHeight = s.height / BANDS;
        for (int band = 0; band < BANDS; band++) {
            float y0 = band * bandHeight;
            // Each band is 15% taller than its slot, so it overlaps the next one: with height 6,
            // band 0 spans 0 to 0.8625 and band 1 starts at 0.75.
            float y1 = y0 + bandHeight * 1.15f;
            float f0 = y0 / s.height;
            // The top band would reach past the funnel (5.25 + 0.8625 = 6.1125, fraction 1.019),
            // so its fraction is capped at 1.
            float f1 = Math.min(1f, y1 / s.height);
            // Widens with height, flaring a touch.
            float r0 = (0.25f + 1.25f * f0 * f0 + 0.20f * f0) * strength;
            // At full strength the radius runs from 0.25 at the base to 1.7 at the top.
            float r1 = (0.25f + 1.25f * f1 * f1 + 0.20f * f1) * strength;
            // The sway scales with f0, so the bottom band never leans and the top band (f0 =
            // 0.875) swings up to about 0.32 blocks.
            float lean = Mth.sin(s.age * 0.15f + band * 0.7f) * 0.12f * f0 * 3f;
            // Higher bands turn faster: 22 degrees per tick at the bottom, 50 at the top.
            float spin = s.age * (22f + band * 4f);
            float scroll = s.age * 0.04f * (1f + band * 0.15f);
            // Lower bands are more opaque: at strength 1 the base gets 255 and the top band about
            // 221.
            int alpha = Mth.floor(255f * strength * (0.85f + 0.15f * (1f - f0)));
            int color = ARGB.color(alpha, 255, 255, 255);

            // Effectively final copies, so the geometry lambda can capture them.
            final float fy0 = y0, fy1 = y1, fr0 = r0, fr1 = r1;
            // Each band takes its own eighth of the texture's V range.
            final float fv0 = band / (float) BANDS, fv1 = (band + 1) / (float) BANDS;

            poseStack.pushPose();
            poseStack.translate(lean, 0f, lean * 0.6f);
            poseStack.rotate(Axis.YP.rotationDegrees(spin));
            collector.submitCustomGeometry(poseStack, RenderTypes.entityTranslucent(TEXTURE), (pose, buffer) -> {
                for (int seg = 0; seg < SEGMENTS; seg++) {
                    float a0 = seg * Mth.TWO_PI / SEGMENTS;
                    float a1 = (seg + 1) * Mth.TWO_PI / SEGMENTS;
                    // U runs from 0 to 2 around the ring, so the texture wraps twice per turn,
                    // then slides by scroll.
                    float uu0 = seg / (float) SEGMENTS * 2f + scroll;
                    float uu1 = (seg + 1) / (float) SEGMENTS * 2f + scroll;
                    float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
                    float[] outer = {
                        c0 * fr0, fy0, s0 * fr0, c1 * fr0, fy0, s1 * fr0,
                        c1 * fr1, fy1, s1 * fr1, c0 * fr1, fy1, s0 * fr1
                    };
                    // The normal is the mean of the two edge directions, which points out through
                    // the middle of the segment but is a little shorter than unit length.
                    float nx = (c0 + c1) * 0.5f, nz = (s0 + s1) * 0.5f;
                    MetaDraw.quad(buffer, pose, outer, uu0, fv0, uu1, fv1, color, light, nx, 0f, nz);
                    // Inner face so the wall reads from the open side too.
                    float[] inner = {
                        c0 * fr1, fy1, s0 * fr1, c1 * fr1, fy1, s1 * fr1,
                        c1 * fr0, fy0, s1 * fr0, c0 * fr0, fy0, s0 * fr0
                    };
                    // Corners, V range and normal are all reversed relative to the outer face, so
                    // the inner quad faces into the funnel.
                    MetaDraw.quad(buffer, pose, inner, uu0, fv1, uu1, fv0, color, light, -nx, 0f, -nz);
                }
            });
            // Popping here keeps each band's lean and spin out of the next band's transform.
            poseStack.popPose();
        }
        super.submit(s, poseStack, collector, camera);
    }
}
