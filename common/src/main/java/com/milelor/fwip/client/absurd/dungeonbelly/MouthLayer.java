/*
 * Draws an animated mouth on the head of entities that carry a positive "fwip:belly" client
 * visual. The mouth is placed on the head bone's cube bounds, or derived from eye height and
 * hitbox width when no head bone is found. It builds an orthonormal frame there and reports that
 * pose to BellyViews. It then submits two custom geometries in that frame: an oval filled with a
 * BellyViews picture or the throat texture, and a lip band around it. The opening size follows
 * gulpOpen, and the shared COS/SIN tables drive both the oval and the lip.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.dart.behavior.absurd.dungeonbelly.DungeonBellyDart;
import com.milelor.fwip.mixin.client.ModelPartAccessor;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class MouthLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {
    static final Identifier LIP = Fwip.id("textures/entity/belly/lip.png");
    static final Identifier THROAT = Fwip.id("textures/entity/belly/throat.png");
    /**
     * Number of slices around the oval and the lip ring; raising it adds four vertices per slice
     * to each mesh.
     */
    private static final int SEGMENTS = 40;

    /**
     * Holds SEGMENTS + 1 entries, so index i + 1 is valid for the last slice; the entry at angle
     * 2π repeats the entry at 0 and closes the ring.
     */
    private static final float[] COS = new float[SEGMENTS + 1];
    private static final float[] SIN = new float[SEGMENTS + 1];

    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            double angle = Math.PI * 2 * i / SEGMENTS;
            COS[i] = (float) Math.cos(angle);
            SIN[i] = (float) Math.sin(angle);
        }
    }

    /**
     * Reused by applyChain on every draw, so each layer instance keeps one scratch quaternion
     * instead of allocating one per frame.
     */
    private final Quaternionf scratch = new Quaternionf();

    public MouthLayer(RenderLayerParent<S, M> parent) {
        super(parent);
    }

    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new MouthLayer<>(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, float yRot, float xRot) {
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) {
            return;
        }
        // The visual stores cell + 1, so 0 or below means no mouth; for example, a raw value of 3
        // selects cell 2.
        int cellRaw = ClientState.visual(v.id, "fwip:belly");
        if (cellRaw <= 0) {
            return;
        }
        int cell = cellRaw - 1;
        // If draw throws after its pushPose, the catch pops back down to this pose, stopping early
        // if the stack empties, so later layers see an unchanged stack.
        PoseStack.Pose top = poseStack.last();
        try {
            draw(poseStack, collector, light, state, v, cell);
        } catch (RuntimeException ex) {
            // A failed mouth is skipped; restore the pose stack.
            while (poseStack.last() != top && !poseStack.isEmpty()) poseStack.popPose();
        }
    }

    private void draw(PoseStack poseStack, SubmitNodeCollector collector, int light, S state, EntityVisual v, int cell) {
        ModelBones bones = ModelBones.of(getParentModel(), state.entityType);
        ModelBones.Bone head = bones.head();

        // Pushed so the head chain transforms stay local; popped once c, fwd and up are taken from
        // the matrix.
        poseStack.pushPose();
        float cx = 0.0F;
        float cy;
        float cz;
        if (head != null) {
            ModelBones.applyChain(poseStack, head.chain, scratch);
            // Bounds are in model pixels as {minX, minY, minZ, maxX, maxY, maxZ}; dividing by 16
            // converts them to blocks.
            float[] b = cubeBounds(head.part);
            cx = (b[0] + b[3]) / 2.0F;
            // cy sits 20% of the head height below its centre (model Y points down), and cz is 0.4
            // pixels in front of the front face. With the fallback box {-4,-8,-4,4,0,4}, this
            // gives cx 0, cy -2.4 and cz -4.4.
            cy = (b[1] + b[4]) / 2.0F + (b[4] - b[1]) * 0.20F;
            cz = b[2] - 0.4F;
        } else {
            // The eye height is divided by scale, with a floor of 0.05 to avoid dividing by zero,
            // then turned into pixels below the 24-pixel base; eyeHeight 1.62 at scale 1 gives cy
            // = 24 - 25.92 = -1.92.
            cy = 24.0F - state.eyeHeight / Math.max(0.05F, state.scale) * 16.0F;
            cz = -(state.boundingBoxWidth / Math.max(0.05F, state.scale)) * 8.0F - 0.4F;
        }
        Matrix4f m = poseStack.last().pose();
        Vector3f c = m.transformPosition(new Vector3f(cx / 16.0F, cy / 16.0F, cz / 16.0F));
        Vector3f fwd = m.transformDirection(new Vector3f(0.0F, 0.0F, -1.0F)).normalize();
        // Model -Y is screen up. right is up × fwd, then up is rebuilt as fwd × right, so the
        // three axes stay orthonormal even when the pose scales or skews.
        Vector3f up = m.transformDirection(new Vector3f(0.0F, -1.0F, 0.0F)).normalize();
        Vector3f right = new Vector3f(up).cross(fwd).normalize();
        up = new Vector3f(fwd).cross(right).normalize();
        poseStack.popPose();

        Vec3 cam = Minecraft.getInstance().gameRenderer.gameRenderState().levelRenderState.cameraRenderState.pos;
        Vec3 world = cam.add(c.x, c.y, c.z);
        // The pose is sent relative to the entity's render position.
        BellyViews.reportMouth(v.id, new BellyViews.MouthPose(
                world.subtract(state.x, state.y, state.z), new Vec3(right), new Vec3(up), new Vec3(fwd),
                state.bodyRot, BellyViews.frame()));

        DungeonBellyDart b = DungeonBellyDart.get();
        float hw = (float) b.mouthWidth() / 2.0F;
        float hh = (float) b.mouthHeight() / 2.0F;

        // A fresh stack whose matrix is set directly to the (right, up, fwd, c) frame, so geometry
        // in local XY lands on the mouth facing forward.
        PoseStack ps = new PoseStack();
        Matrix4f frame = ps.last().pose();
        frame.set(right.x, right.y, right.z, 0, up.x, up.y, up.z, 0, fwd.x, fwd.y, fwd.z, 0, c.x, c.y, c.z, 1);
        ps.last().normal().set(right.x, right.y, right.z, up.x, up.y, up.z, fwd.x, fwd.y, fwd.z);
        float open = gulpOpen(v.id, state.ageInTicks);
        // When closed, the width keeps 60% and the height follows open; at open 0.15 this gives
        // 0.66·hw by 0.15·hh.
        float ohw = hw * (0.6F + 0.4F * open);
        float ohh = hh * open;

        Identifier pic = BellyViews.picture(BellyViews.Kind.MOUTH, cell);
        // A picture uses the text render type with a fixed light value; otherwise the throat
        // texture is lit by the entity's light.
        RenderType viewType = pic != null ? RenderTypes.text(pic) : RenderTypes.entityCutout(THROAT);
        int viewLight = pic != null ? 15728880 : light;
        collector.submitCustomGeometry(ps, viewType,
                (pose, buf) -> oval(pose, buf, ohw, ohh, viewLight));
        collector.submitCustomGeometry(ps, RenderTypes.entityCutoutCull(LIP),
                (pose, buf) -> lip(pose, buf, ohw, ohh, light, state.ageInTicks));
    }

    /**
     * Fan from the centre, emitted as quads whose fourth vertex repeats the third.
     */
    private static void oval(PoseStack.Pose pose, VertexConsumer buf, float hw, float hh, int light) {
        // UVs use the full mouth size, not the shrunk one, so narrowing crops the texture instead
        // of squeezing it.
        float fullW = (float) DungeonBellyDart.get().mouthWidth() / 2.0F;
        float fullH = (float) DungeonBellyDart.get().mouthHeight() / 2.0F;
        for (int i = 0; i < SEGMENTS; i++) {
            float x0 = COS[i] * hw, y0 = SIN[i] * hh;
            float x1 = COS[i + 1] * hw, y1 = SIN[i + 1] * hh;
            vertex(pose, buf, 0, 0, fullW, fullH, light);
            vertex(pose, buf, x0, y0, fullW, fullH, light);
            vertex(pose, buf, x1, y1, fullW, fullH, light);
            vertex(pose, buf, x1, y1, fullW, fullH, light);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buf, float x, float y, float fullW, float fullH, int light) {
        // This maps x from -fullW to fullW onto u from 0 to 1, for example x = fullW/2 gives u =
        // 0.75; v works the same way.
        float u = 0.5F + x / (2.0F * fullW);
        float vv = 0.5F + y / (2.0F * fullH);
        buf.addVertex(pose, x, y, 0.0F).setColor(-1).setUv(u, vv)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    private static void lip(PoseStack.Pose pose, VertexConsumer buf, float hw, float hh, int light, float age) {
        // Pulses the band by ±3% over a period of about 52 ticks.
        float breathe = 1.0F + Mth.sin(age * 0.12F) * 0.03F;
        float band = 0.16F * breathe;
        for (int i = 0; i < SEGMENTS; i++) {
            // The lip texture repeats four times around the ring. The inner edge sits at z 0.03
            // and the outer edge at 0.009, so the band slopes slightly.
            float u0 = (i / (float) SEGMENTS) * 4.0F, u1 = ((i + 1) / (float) SEGMENTS) * 4.0F;
            float ix0 = COS[i] * hw, iy0 = SIN[i] * hh;
            float ix1 = COS[i + 1] * hw, iy1 = SIN[i + 1] * hh;
            float ox0 = COS[i] * (hw + band), oy0 = SIN[i] * (hh + band);
            float ox1 = COS[i + 1] * (hw + band), oy1 = SIN[i + 1] * (hh + band);
            float z = 0.03F;
            buf.addVertex(pose, ix0, iy0, z).setColor(-1).setUv(u0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
            buf.addVertex(pose, ox0, oy0, z * 0.3F).setColor(-1).setUv(u0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
            buf.addVertex(pose, ox1, oy1, z * 0.3F).setColor(-1).setUv(u1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
            buf.addVertex(pose, ix1, iy1, z).setColor(-1).setUv(u1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
        }
    }

    /**
     * 1 = fully open. Without a gulp visual the maw stays fully open; an active one
     * narrows the mouth over 4 ticks and then blooms it back open.
     */
    static float gulpOpen(int entityId, float age) {
        // A non-zero value is the game time of the gulp, kept in 31 bits, which is why the current
        // time is masked the same way.
        int at = ClientState.visual(entityId, "fwip:belly_gulp");
        if (at == 0) return 1.0F;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 1.0F;
        float since = (mc.level.getGameTime() & 0x7fffffffL) - at + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        if (since < 0.0F || since > 12.0F) return 1.0F;

        // since 0→4 moves the opening linearly from 1 to 0.15.
        if (since < 4) {
            float t = since / 4.0F;
            return 1.0F - 0.85F * t;
        }
        // Over the next 8 ticks the opening rises back to 1 with a small overshoot; since 8 gives
        // t 0.5, bloom 1.06, ramp 0.7, and a result of about 0.78.
        float t = (since - 4) / 8.0F;
        float bloom = 1.0F + (float) Math.sin(t * Math.PI) * 0.12F * (1.0F - t);
        return 0.15F + 0.85F * bloom * Math.min(1.0F, t * 1.4F);
    }

    /**
     * Reads the part's cubes through the accessor mixin. An empty part would leave the MAX_VALUE
     * seeds, so it returns a fixed 8×8×8 box instead.
     */
    static float[] cubeBounds(ModelPart part) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        List<ModelPart.Cube> cubes = ((ModelPartAccessor) (Object) part).fwip$cubes();
        for (ModelPart.Cube c : cubes) {
            b[0] = Math.min(b[0], c.minX); b[1] = Math.min(b[1], c.minY); b[2] = Math.min(b[2], c.minZ);
            b[3] = Math.max(b[3], c.maxX); b[4] = Math.max(b[4], c.maxY); b[5] = Math.max(b[5], c.maxZ);
        }
        if (cubes.isEmpty()) return new float[]{-4, -8, -4, 4, 0, 4};
        return b;
    }
}
