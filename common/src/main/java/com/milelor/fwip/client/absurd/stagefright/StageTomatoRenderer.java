/*
 * Draws the client-side view of a thrown stage tomato. extractRenderState copies per-frame values
 * from the entity, such as a spin angle, the packed splat code and a fade factor, and reports each
 * new throw to its stage's client view once. submit draws the spinning model while the splat code
 * is negative; otherwise it draws a fading translucent splat on the struck face. Floor splats are
 * handed to a per-tomato TerrainDecal so they follow the ground. The throw set and the two decal
 * caches are static, keyed by entity id, shared by all instances and cleared wholesale once they
 * pass a size cap.
 */
package com.milelor.fwip.client.absurd.stagefright;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageEntity;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageTomato;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

/** Renders a spinning tomato in flight and, once splatted, a fading splat on the face it hit. */
public final class StageTomatoRenderer extends EntityRenderer<StageTomato, StageTomatoRenderer.State> {
    public static final class State extends EntityRenderState {
        StageTomato tomato;
        float spin;
        /**
         * -1 while in flight; submit picks the in-flight branch on any negative value.
         */
        int splat = -1;
        /**
         * Stays at 1 until the tomato splats, then falls linearly to 0.
         */
        float fade;
    }

    static final Identifier MODEL = Fwip.id("stage/tomato");
    static final Identifier TEXTURE = Fwip.id("textures/entity/stagefright/tomato.png");
    static final Identifier[] SPLATS = {
            Fwip.id("textures/entity/stagefright/splat_ground_0.png"),
            Fwip.id("textures/entity/stagefright/splat_ground_1.png"),
            Fwip.id("textures/entity/stagefright/splat_ground_2.png")};
    /**
     * Reused for each rotation in submit instead of allocating a new quaternion every frame.
     */
    private final Quaternionf scratch = new Quaternionf();

    public StageTomatoRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.12f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(StageTomato t, State s, float pt) {
        super.extractRenderState(t, s, pt);
        s.tomato = t;
        // Spins 23 degrees per tick, plus a per-id offset of 0 to 240 degrees in steps of 40 so
        // tomatoes thrown together don't turn in step. For example, id 10 gives an offset of 3 ×
        // 40 = 120.
        s.spin = (t.tickCount + pt) * 23f + (t.getId() % 7) * 40f;
        s.splat = t.splat();
        // For example, with splatFade 20, splatAge 5 and pt 0.5, fade is 1 − 5.5/20 = 0.725.
        // Math.max keeps the divisor at least 1.
        s.fade = t.splatted() ? 1f - Mth.clamp((t.splatAge() + pt) / Math.max(1, t.splatFade()), 0f, 1f) : 1f;
        // A freshly thrown tomato reports the throw to its stage once per entity id.
        if (t.tickCount <= 2 && !t.splatted() && THROWN.add(t.getId())) {
            if (t.level().getEntity(t.stageId()) instanceof StageEntity stage)
                StageClient.view(stage).threw(t.seat());
            // Once more than 256 ids are held, the whole set is emptied, and any still-fresh
            // tomato can then report again.
            if (THROWN.size() > 256) THROWN.clear();
        }
    }

    private static final IntOpenHashSet THROWN = new IntOpenHashSet();

    @Override
    public void submit(State s, PoseStack ps, SubmitNodeCollector c, CameraRenderState camera) {
        if (s.splat < 0) {
            ps.pushPose();
            ps.translate(0f, 0.15f, 0f);
            // Turns about a point 0.15 above the entity origin; the x and z rates of 0.7 and 0.4
            // of the y rate make the tumble uneven.
            ps.rotate(scratch.rotationXYZ(s.spin * 0.7f * Mth.DEG_TO_RAD, s.spin * Mth.DEG_TO_RAD, s.spin * 0.4f * Mth.DEG_TO_RAD));
            // Shifts half a block on every axis so the rotation pivots at the middle of the
            // one-block model space, not at its corner.
            ps.translate(-0.5f, -0.5f, -0.5f);
            FwipModels.getOrMissing(MODEL, 4.0f).submit(ps, c, RenderTypes.entityCutout(TEXTURE), null, false, null, s.lightCoords, OverlayTexture.NO_OVERLAY, -1, s.outlineColor);
            ps.popPose();
            // Only the in-flight branch calls super.submit; the splat branches return without it.
            super.submit(s, ps, c, camera);
            return;
        }
        // A fully faded splat draws nothing.
        if (s.fade <= 0f) return;
        // Splat bits: face in the low 4, texture variant above, rotation in degrees from bit 8.
        Direction face = Direction.from3DDataValue(s.splat & 15);
        // floorMod keeps the index in range for any value in the variant bits.
        int variant = Math.floorMod((s.splat >> 4) & 15, SPLATS.length);
        // For example, (90 << 8) | (1 << 4) | 1 decodes to face UP (data value 1), texture variant
        // 1 and a turn of 90 degrees.
        float turn = ((s.splat >> 8) % 360) * Mth.DEG_TO_RAD;
        // The splat's alpha fades with its age.
        int color = ARGB.color((int) (235f * s.fade), 255, 255, 255);
        Identifier tex = SPLATS[variant];
        if (face == Direction.UP) {
            // Floor splats are drawn as a terrain decal over the ground beneath, cached per tomato.
            StageTomato t = s.tomato;
            // Entries are created on first use and kept per tomato id; cover is called again every
            // frame with the current game time.
            TerrainDecal d = DECALS.computeIfAbsent(t.getId(), k -> new TerrainDecal());
            TerrainDecal.Mapping m = MAPS.computeIfAbsent(t.getId(), k -> new TerrainDecal.Mapping());
            double size = 0.95;
            d.cover(t.level(), s.x - size / 2, s.z - size / 2, s.x + size / 2, s.z + size / 2, s.y, t.level().getGameTime());
            d.submit(ps, c, RenderTypes.entityTranslucent(tex), m.centred(s.x, s.z, turn, size, size), s.x, s.y, s.z, color, s.lightCoords);
            // Passing 128 decals clears both caches together, and computeIfAbsent rebuilds the
            // entries on the next frame.
            if (DECALS.size() > 128) { DECALS.clear(); MAPS.clear(); }
            return;
        }
        ps.pushPose();
        // Turns local +Y onto the hit face's direction, so the quad, laid in the local XZ plane,
        // lies flat on that face. The 0.012 height in the vertices lifts it slightly off the
        // surface.
        ps.rotate(face.getRotation());
        ps.rotate(scratch.rotationY(turn));
        // The 0.47 half-width makes a 0.94-block square.
        float h = 0.47f;
        c.submitCustomGeometry(ps, RenderTypes.entityTranslucent(tex), (pose, buffer) -> {
            vertex(buffer, pose, -h, 0.012f, -h, 0f, 0f, color, s.lightCoords);
            vertex(buffer, pose, -h, 0.012f, h, 0f, 1f, color, s.lightCoords);
            vertex(buffer, pose, h, 0.012f, h, 1f, 1f, color, s.lightCoords);
            vertex(buffer, pose, h, 0.012f, -h, 1f, 0f, color, s.lightCoords);
        });
        ps.popPose();
    }

    private static final Int2ObjectOpenHashMap<TerrainDecal> DECALS = new Int2ObjectOpenHashMap<>();
    private static final Int2ObjectOpenHashMap<TerrainDecal.Mapping> MAPS = new Int2ObjectOpenHashMap<>();

    private static void vertex(VertexConsumer b, PoseStack.Pose pose, float x, float y, float z, float u, float v, int color, int light) {
        // The normal is local +Y transformed by the pose, matching the quad's facing after the
        // face rotation.
        b.addVertex(pose, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0f, 1.0f, 0.0f);
    }

}
