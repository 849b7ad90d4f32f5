/*
 * Draws, during an entity's render pass, three overlays read from the cached DashPose: translucent
 * white speed streaks and two camera-facing comic words. submit reads the visual holder and pose,
 * skips when every intensity is zero, and calls streaks and word with the box size converted to
 * unscaled units. word breaks out of the entity's transform to billboard its text toward the
 * camera and pops its own push. A RuntimeException unwinds the pose stack back to the entry level.
 */
package com.milelor.fwip.client.absurd.motion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.render.Ease;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.text.ComicText;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The wrong-door run's body overlay: white speed streaks trailing behind the
 * body, the comic "huh" word over the doubletake, and the "spotted" word
 * burst, all driven by the entity's cached {@link DashPose}.
 */
public final class DoorDashLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {
    /**
     * Texture for the streak quads, bound through the translucent entity render type.
     */
    static final Identifier STREAK = Fwip.id("textures/entity/absurd_motion/wrong_door_streak.png");
    /**
     * Packed light with block and sky both at 240, the maximum, so the words ignore world
     * lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /**
     * Built on first use by wordHuh/wordBang and reused afterward.
     */
    private static Component huh;
    private static Component bang;

    public DoorDashLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    /**
     * The renderer serves as the layer parent.
     */
    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new DoorDashLayer<>(renderer);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int light,
            S state,
            float yRot,
            float xRot
    ) {
        // Entities without a visual holder, or rendered invisible, get no overlay.
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null || state.isInvisible) {
            return;
        }
        DashPose p = DashPose.cached(v.id);
        if (p == null || (p.huh <= 0f && p.bang <= 0f && p.streaks <= 0f)) {
            return;
        }

        // The floor of 0.001 avoids dividing by zero. Dividing by the scale gives sizes in
        // unscaled units.
        float scale = Math.max(0.001f, state.scale);
        float w = state.boundingBoxWidth / scale;
        float h = state.boundingBoxHeight / scale;
        // The pose entry on entry; the catch pops back down to it.
        PoseStack.Pose top = poseStack.last();
        try {
            // Streaks at or below 0.01 would be almost fully transparent, so they are skipped.
            if (p.streaks > 0.01f) {
                streaks(poseStack, collector, light, p, w, h);
            }
            if (p.huh > 0f) {
                // The huh word sits side*0.18 to one side, sways ±10 degrees with age, and reaches
                // full opacity once huh is 1/3.
                word(poseStack, collector, h, wordHuh(), 0xE8F4FF, p.side * 0.18f, popHuh(p),
                        Mth.sin(p.age * 0.35f) * 10f, Ease.clamp01(p.huh * 3f));
            }
            if (p.bang > 0f) {
                float s = p.bang;
                // A punchy pop with one damped overshoot, then a held beat and
                // a quick fade, so the word lands instead of lingering.
                float size = Ease.outBack(Ease.clamp01(s / 0.18f), 2.6f)
                        * (1f + 0.08f * Mth.sin(p.age * 1.7f) * (1f - Ease.clamp01(s / 0.3f)));
                float alpha = 1f - Ease.span(s, 0.75f, 1f);
                // Drawn 1.25 times larger, centred and untilted.
                word(poseStack, collector, h, wordBang(), 0xFFD84A, 0f, 1.25f * size, 0f, alpha);
            }
        } catch (RuntimeException ex) {
            // Never strand the pose stack over a visual.
            while (poseStack.last() != top && !poseStack.isEmpty()) {
                poseStack.popPose();
            }
        }
    }

    /** The playful overshoot pop when the doubletake bubble appears. */
    private static float popHuh(DashPose p) {
        // The outBack input saturates at huh = 0.625, so the pop settles before huh reaches 1.
        return Ease.outBack(Ease.clamp01(p.huh * 1.6f), 2.2f);
    }

    private static Component wordHuh() {
        if (huh == null) {
            huh = ComicText.of("fwip.comic.wrong_door_huh");
        }
        return huh;
    }

    private static Component wordBang() {
        if (bang == null) {
            bang = ComicText.of("fwip.comic.wrong_door_spotted");
        }
        return bang;
    }

    /**
     * One transient comic word over the head, always facing the camera,
     * offset sideways by {@code x} and optionally tilted.
     */
    private static void word(PoseStack ps, SubmitNodeCollector collector, float h, Component text,
                             int rgb, float x, float size, float tilt, float alpha) {
        // Words too small or too faint to see are skipped before touching the pose stack.
        if (size <= 0.01f || alpha <= 0.02f) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ps.pushPose();
        // In the living renderer's flipped model space, y = 1.501 is the feet and 1.501 - h the
        // top of the box, so the extra -0.42 lifts the word above the head.
        ps.translate(x, 1.501f - h - 0.42f, 0f);
        Matrix4f m = ps.last().pose();
        // The anchor point after the entity transform, taken in the pose's output space.
        Vector3f centre = m.transformPosition(new Vector3f());
        // The pose is rebuilt as a pure translation to that point, dropping the entity's yaw, flip
        // and scale. It then takes the camera rotation, so the text always faces the viewer.
        ps.last().pose().identity().translate(centre.x, centre.y, centre.z);
        ps.last().normal().identity();
        ps.last().pose().rotate(mc.gameRenderer.mainCamera().rotation());
        if (tilt != 0f) {
            ps.rotateDegrees(Axis.ZP, tilt);
        }
        float s = 0.05f * size;
        // The negative y turns the glyphs upright again; each size unit is 0.05 blocks.
        ps.scale(s, -s, s);
        // Alpha goes in the top byte, e.g. alpha 0.5 gives 128 and colour 0x80E8F4FF for huh.
        int a = Mth.clamp(Math.round(255f * alpha), 0, 255);
        ComicText.submit(ps, collector, text, (a << 24) | rgb, FULL_BRIGHT);
        ps.popPose();
    }

    /**
     * Speed lines trailing behind the body, each drawn as a double-sided
     * vertical quad and a double-sided horizontal quad so it reads from any
     * angle, with length and alpha flickering over the pose's age.
     */
    private static void streaks(PoseStack ps, SubmitNodeCollector collector, int light, DashPose p,
                                float w, float h) {
        // Clamped to 0..1; it scales both the streak length and the alpha.
        float strength = Ease.clamp01(p.streaks);
        // Start just behind the body.
        float back = w * 0.5f + 0.08f;
        collector.submitCustomGeometry(ps, RenderTypes.entityTranslucent(STREAK), (pose, b) -> {
            for (int i = 0; i < LINES.length; i++) {
                float[] l = LINES[i];
                // flicker stays within 0.5..1, and the per-line phase in l[3] keeps the bands out
                // of step.
                float flicker = 0.75f + 0.25f * Mth.sin(p.age * 1.3f + l[3]);
                // E.g. the first band at strength 1 and flicker 1 is 1.0 long; at strength 0.5 and
                // flicker 0.5 it is 0.35.
                float len = l[2] * flicker * (0.4f + 0.6f * strength);
                // The start wobbles ±0.05 along z, and the line runs len further in +z.
                float z0 = back + 0.05f * Mth.sin(p.age * 0.9f + l[3]);
                float z1 = z0 + len;
                // yFrac measures up from the feet in flipped space, and xFrac is a share of the
                // width off centre.
                float y = 1.501f - h * l[0];
                float x = w * l[1];
                // Half-thickness, giving 0.07-wide bands.
                float t = 0.035f;
                // At most 220; e.g. strength 1 with flicker 0.5 gives round(220*0.85) = 187.
                int alpha = Mth.clamp(Math.round(220f * strength * (0.7f + 0.3f * flicker)), 0, 255);
                int c = (alpha << 24) | 0xFFFFFF;
                // A vertical and a horizontal quad, each with both faces,
                // long axis running along z.
                MotionDraw.vertex(b, pose, x, y - t, z0, 0f, 0f, c, light, 1f, 0f, 0f);
                MotionDraw.vertex(b, pose, x, y - t, z1, 1f, 0f, c, light, 1f, 0f, 0f);
                MotionDraw.vertex(b, pose, x, y + t, z1, 1f, 1f, c, light, 1f, 0f, 0f);
                MotionDraw.vertex(b, pose, x, y + t, z0, 0f, 1f, c, light, 1f, 0f, 0f);

                MotionDraw.vertex(b, pose, x, y + t, z0, 0f, 1f, c, light, -1f, 0f, 0f);
                MotionDraw.vertex(b, pose, x, y + t, z1, 1f, 1f, c, light, -1f, 0f, 0f);
                MotionDraw.vertex(b, pose, x, y - t, z1, 1f, 0f, c, light, -1f, 0f, 0f);
                MotionDraw.vertex(b, pose, x, y - t, z0, 0f, 0f, c, light, -1f, 0f, 0f);

                // Horizontal quad with normal -y, then its reverse with +y, both at the band's
                // height.
                MotionDraw.vertex(b, pose, x - t, y, z0, 0f, 0f, c, light, 0f, -1f, 0f);
                MotionDraw.vertex(b, pose, x + t, y, z0, 0f, 1f, c, light, 0f, -1f, 0f);
                MotionDraw.vertex(b, pose, x + t, y, z1, 1f, 1f, c, light, 0f, -1f, 0f);
                MotionDraw.vertex(b, pose, x - t, y, z1, 1f, 0f, c, light, 0f, -1f, 0f);

                MotionDraw.vertex(b, pose, x - t, y, z1, 1f, 0f, c, light, 0f, 1f, 0f);
                MotionDraw.vertex(b, pose, x + t, y, z1, 1f, 1f, c, light, 0f, 1f, 0f);
                MotionDraw.vertex(b, pose, x + t, y, z0, 0f, 1f, c, light, 0f, 1f, 0f);
                MotionDraw.vertex(b, pose, x - t, y, z0, 0f, 0f, c, light, 0f, 1f, 0f);
            }
        });
    }

    // { yFrac, xFrac, lenScale, flickerPhase } per streak band.
    private static final float[][] LINES = {
            {0.30f, 0.22f, 1.00f, 0.0f},
            {0.56f, -0.24f, 1.25f, 2.1f},
            {0.80f, 0.06f, 0.85f, 4.0f},
            {0.45f, -0.02f, 0.70f, 5.3f},
    };
}
