package com.milelor.fwip.client.absurd.stagefright;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.Fwip;
import com.milelor.fwip.client.ClientState;
import com.milelor.fwip.client.model.FwipModel;
import com.milelor.fwip.client.model.FwipModels;
import com.milelor.fwip.client.render.EntityVisual;
import com.milelor.fwip.client.render.FwipRenderStateHolder;
import com.milelor.fwip.client.render.ModelBones;
import com.milelor.fwip.client.stuck.BoneProviders;
import com.milelor.fwip.dart.behavior.absurd.stagefright.StageUpgrades;
import com.milelor.fwip.stuck.BodyPart;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Stage Fright's cosmetics on living entities: sunglasses, chestplate, a
 * cloth cape, flaming feet, and fading splat marks bound to the part they hit.
 *
 * <p>Anchors come from the model's bones ({@link StageAttach}) where they
 * exist, with fallbacks placed off the render state's bounding box.
 * <ul>
 *   <li>{@code fwip:stage/sunglasses} on the head's front</li>
 *   <li>{@code fwip:stage/chestplate} on the body's front</li>
 *   <li>the cape on the body's back, bent by the cloth simulation</li>
 *   <li>flames on every foot anchor</li>
 *   <li>a fading splat bound to the nearest visible cube</li>
 * </ul>
 *
 * <p>Geckolib models have no vanilla bones to ask, so
 * {@link #collectGeckoAttachments} hands them the same cosmetics as bone
 * attachments instead.
 */
public final class StageCosmeticsLayer<S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends RenderLayer<S, M> {

    static final Identifier SUNGLASSES = Fwip.id("stage/sunglasses");
    static final Identifier CHESTPLATE = Fwip.id("stage/chestplate");
    static final Identifier SUNGLASSES_TEX = Fwip.id("textures/entity/stagefright/sunglasses.png");
    static final Identifier CHESTPLATE_TEX = Fwip.id("textures/entity/stagefright/chestplate.png");
    static final Identifier CAPE_TEX = Fwip.id("textures/entity/stagefright/cape.png");
    static final Identifier[] FLAMES = {
            Fwip.id("textures/entity/stagefright/flame_0.png"),
            Fwip.id("textures/entity/stagefright/flame_1.png"),
            Fwip.id("textures/entity/stagefright/flame_2.png"),
            Fwip.id("textures/entity/stagefright/flame_3.png")};
    static final Identifier[] SPLATS = {
            Fwip.id("textures/entity/stagefright/splat_mob_0.png"),
            Fwip.id("textures/entity/stagefright/splat_mob_1.png"),
            Fwip.id("textures/entity/stagefright/splat_mob_2.png")};

    private final LivingEntityRenderer<?, S, M> renderer;

    /** Scratch reused every frame to turn an anchor into pose rotations. */
    private final Quaternionf scratch = new Quaternionf();

    /** Entity types (or model classes) whose failure was already logged once. */
    private static final Set<Object> FAILED = ConcurrentHashMap.newKeySet();

    public StageCosmeticsLayer(LivingEntityRenderer<?, S, M> renderer) {
        super(renderer);
        this.renderer = renderer;
    }

    public static RenderLayer<?, ?> create(LivingEntityRenderer<?, ?, ?> renderer) {
        return new StageCosmeticsLayer<>(renderer);
    }

    @Override
    public void submit(PoseStack ps, SubmitNodeCollector c, int light, S state, float yRot, float xRot) {
        EntityVisual v = FwipRenderStateHolder.of(state);
        if (v == null) {
            return;
        }
        // Nothing is drawn when no upgrade bit is set and no splats exist.
        int mask = ClientState.visual(v.id, "fwip:stage_upgrades");
        List<StageCosmetics.Splat> splats = StageCosmetics.splats(v.id);
        if (mask == 0 && splats.isEmpty()) {
            return;
        }
        // Captured before any push so the catch block knows where to unwind to.
        PoseStack.Pose top = ps.last();
        try {
            ModelBones bones = ModelBones.of(getParentModel(), state.entityType);
            Fit f = fit(v.id, bones, state);
            if ((mask & StageUpgrades.Upgrade.SUNGLASSES.bit) != 0) {
                accessory(ps, c, f.glasses, FwipModels.getOrMissing(SUNGLASSES, 8), SUNGLASSES_TEX, light, 8f);
            }
            if ((mask & StageUpgrades.Upgrade.ARMOR.bit) != 0) {
                accessory(ps, c, f.chest, FwipModels.getOrMissing(CHESTPLATE, 8), CHESTPLATE_TEX, light, 8f);
            }
            if ((mask & StageUpgrades.Upgrade.CAPE.bit) != 0) {
                cape(ps, c, f.cape, v, state, light);
            }
            if ((mask & StageUpgrades.Upgrade.FLAMING_FEET.bit) != 0) {
                for (int i = 0; i < f.feet.size(); i++) {
                    // Offsetting age by three times the entity id puts flames on different
                    // entities out of step.
                    flame(ps, c, f.feet.get(i), state.ageInTicks + v.id * 3);
                }
            }
            if (!splats.isEmpty()) {
                long now = ClientState.now();
                for (int i = 0; i < splats.size(); i++) {
                    splat(ps, c, splats.get(i), bones, state, f.toModel, light, now, v.partialTick);
                }
            }
        } catch (RuntimeException ex) {
            // Pops only back to the pose captured before the try, so poses pushed before a throw
            // never leak to later layers. The emptiness check stops the loop if that pose is
            // already gone.
            while (ps.last() != top && !ps.isEmpty()) {
                ps.popPose();
            }
            Object type = state.entityType != null ? state.entityType : getParentModel().getClass();
            // add is true only the first time a key is seen, so each type is logged once. The
            // model class stands in when the state has no entity type.
            if (FAILED.add(type)) {
                Fwip.LOGGER.debug("Fwip: could not draw Stage Fright cosmetics on {}: {}", type, ex.toString());
            }
        }
    }

    /**
     * Where the cosmetics sit on this body: model-frame anchors, the cape
     * anchor and the render-to-model map.
     *
     * <p>Rebuilt when the bones, bounding box, eye height, scale or model
     * generation change.
     */
    private static final class Fit {

        ModelBones bones;
        float width;
        float height;
        float eye;
        float scale;
        int generation;
        StageAttach.Anchor glasses;
        StageAttach.Anchor chest;
        StageAttach.Anchor cape;
        List<StageAttach.Anchor> feet;
        Matrix4f toModel;
        /** Last frame this fit was accepted; stale fits are collected. */
        long seenAt;
    }

    /** Keyed by entity id and shared across layer instances. */
    private static final Int2ObjectOpenHashMap<Fit> FITS = new Int2ObjectOpenHashMap<>();

    /**
     * Returns this entity's cached fit, or rebuilds it. Bone anchors are preferred, and the
     * bounding-box fallbacks sit 0.02 outside the box's front or back face. With w = 0.6 and
     * height 1.8, the chest fallback lands at y 1.296, z 0.32.
     */
    private Fit fit(int id, ModelBones bones, S state) {
        Fit f = FITS.get(id);
        int gen = FwipModels.generation();
        long now = ClientState.now();
        // Bones are compared by identity and the floats by exact equality. Any change at all, or a
        // new model generation, rebuilds the fit.
        if (f != null && f.bones == bones && f.width == state.boundingBoxWidth
                && f.height == state.boundingBoxHeight && f.eye == state.eyeHeight
                && f.scale == state.scale && f.generation == gen) {
            f.seenAt = now;
            return f;
        }
        // Once more than 512 entries exist, every fit is dropped and rebuilt the next time it is
        // seen.
        if (FITS.size() > 512) {
            // A hard bound on the cache: every entry is rebuilt on demand.
            FITS.clear();
        }
        f = new Fit();
        f.bones = bones;
        f.width = state.boundingBoxWidth;
        f.height = state.boundingBoxHeight;
        f.eye = state.eyeHeight;
        f.scale = state.scale;
        f.generation = gen;
        f.seenAt = now;
        f.toModel = StageAttach.toModel(renderer, state);
        float w = state.boundingBoxWidth;
        f.glasses = StageAttach.headFront(bones);
        if (f.glasses == null) {
            f.glasses = StageAttach.root(f.toModel, new Vector3f(0f, state.eyeHeight, w * 0.5f + 0.02f),
                    new Vector3f(0f, 0f, 1f), w * 0.8f);
        }
        f.chest = StageAttach.bodyFront(bones);
        if (f.chest == null) {
            f.chest = StageAttach.root(f.toModel, new Vector3f(0f, state.boundingBoxHeight * 0.72f, w * 0.5f + 0.02f),
                    new Vector3f(0f, 0f, 1f), w * 0.8f);
        }
        f.cape = StageAttach.bodyBack(bones);
        if (f.cape == null) {
            f.cape = StageAttach.root(f.toModel, new Vector3f(0f, state.boundingBoxHeight * 0.85f, -w * 0.5f - 0.02f),
                    new Vector3f(0f, 0f, -1f), w * 0.85f);
        }
        List<StageAttach.Anchor> feet = StageAttach.feet(bones);
        if (feet.isEmpty()) {
            // No foot bones: a ring of four around the collision footprint.
            List<StageAttach.Anchor> ring = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) {
                // Angles of 45, 135, 225 and 315 degrees, at a radius of 0.35 of the width. With w
                // = 0.6 each point sits at (±0.148, 0, ±0.148).
                double a = Math.PI * i / 2.0 + Math.PI / 4.0;
                ring.add(StageAttach.root(f.toModel,
                        new Vector3f((float) Math.cos(a) * w * 0.35f, 0f, (float) Math.sin(a) * w * 0.35f),
                        new Vector3f(0f, -1f, 0f), w * 0.45f));
            }
            feet = ring;
        }
        // An unmodifiable copy, so the cached fit does not share the list it was built from.
        f.feet = List.copyOf(feet);
        FITS.put(id, f);
        return f;
    }

    /**
     * Drops fits unseen for more than 200 units of {@link ClientState#now()},
     * or last seen after {@code now}.
     */
    static void forgetStale(long now) {
        if (!FITS.isEmpty()) {
            // A seenAt later than now can only come from a clock that went backwards, so such fits
            // are dropped as well.
            FITS.values().removeIf(f -> now - f.seenAt > 200L || now < f.seenAt);
        }
    }

    private void accessory(PoseStack ps, SubmitNodeCollector c, StageAttach.Anchor a, FwipModel model,
            Identifier tex, int light, float designWidth) {
        ps.pushPose();
        a.apply(ps, scratch);
        // Author-units to the entity: relative width says whether this body
        // wants the accessory bigger or smaller.
        float k = Mth.clamp(a.width / designWidth, 0.3f, 4.0f);
        ps.scale(k, k, k);
        // The model sits 0..1; the pose origin is the anchor point.
        ps.translate(-0.5f, -0.5f, -0.5f);
        model.submit(ps, c, RenderTypes.entityCutout(tex), null, false, null, light,
                OverlayTexture.NO_OVERLAY, -1, 0);
        ps.popPose();
    }

    /** Hangs the simulated cloth from its anchor. */
    private void cape(PoseStack ps, SubmitNodeCollector c, StageAttach.Anchor a, EntityVisual v, S state, int light) {
        StageCosmetics.Cloth cloth = StageCosmetics.cloth(v.id, ClientState.now());
        ps.pushPose();
        a.apply(ps, scratch);
        // Width and length follow the anchor's width, with minimums, in
        // sixteenths of a block.
        drawCape(ps, c, cloth, v.partialTick,
                Math.max(4f, a.width * 0.9f) / 16f, Math.max(8f, a.width * 1.6f) / 16f, light);
        ps.popPose();
    }

    /**
     * Five segments bent by the cloth's interpolated joint angles, each a thin
     * two-sided quad. Shared by this layer and the gecko attachments.
     */
    static void drawCape(PoseStack ps, SubmitNodeCollector c, StageCosmetics.Cloth cloth,
            float pt, float width, float length, int light) {
        float[] ang = new float[5];
        for (int i = 0; i < ang.length; i++) {
            // Each joint is interpolated once here, before geometry is submitted.
            ang[i] = Mth.lerp(pt, cloth.prev[i], cloth.angle[i]);
        }
        float hw = width / 2f;
        float seg = length / 5f;
        // The back face uses the left half of the texture, the front face
        // the right half.
        c.submitCustomGeometry(ps, RenderTypes.entityCutout(CAPE_TEX), (pose, buffer) -> {
            float y = 0f;
            float z = -0.01f;
            for (int i = 0; i < ang.length; i++) {
                // Angle 0 hangs the segment straight down. A positive angle swings its lower end
                // toward -Z by sin(angle) times the segment length.
                float cum = ang[i];
                float ny = y - Mth.cos(cum) * seg;
                float nz = z - Mth.sin(cum) * seg;
                // V runs from 0 to 1 over the five segments, so segment 2 uses 0.4 to 0.6.
                float v0 = (float) i / ang.length;
                float v1 = (float) (i + 1) / ang.length;
                // The back face has normal -Z and u from 0 to 0.5. It sits 0.004 behind the centre
                // line and the front face 0.004 ahead, so the two sides do not z-fight.
                capeVertex(buffer, pose, -hw, y, z - 0.004f, 0f, v0, light, 0f, 0f, -1f);
                capeVertex(buffer, pose, hw, y, z - 0.004f, 0.5f, v0, light, 0f, 0f, -1f);
                capeVertex(buffer, pose, hw, ny, nz - 0.004f, 0.5f, v1, light, 0f, 0f, -1f);
                capeVertex(buffer, pose, -hw, ny, nz - 0.004f, 0f, v1, light, 0f, 0f, -1f);
                // The front face reverses the winding and takes u from 0.5 to 1.
                capeVertex(buffer, pose, -hw, ny, nz + 0.004f, 0.5f, v1, light, 0f, 0f, 1f);
                capeVertex(buffer, pose, hw, ny, nz + 0.004f, 1f, v1, light, 0f, 0f, 1f);
                capeVertex(buffer, pose, hw, y, z + 0.004f, 1f, v0, light, 0f, 0f, 1f);
                capeVertex(buffer, pose, -hw, y, z + 0.004f, 0.5f, v0, light, 0f, 0f, 1f);
                y = ny;
                z = nz;
            }
        });
    }

    private static void capeVertex(VertexConsumer b, PoseStack.Pose pose, float x, float y, float z, float u, float v,
            int light, float nx, float ny, float nz) {
        b.addVertex(pose, x, y, z).setColor(-1).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    private void flame(PoseStack ps, SubmitNodeCollector c, StageAttach.Anchor a, float age) {
        ps.pushPose();
        a.apply(ps, scratch);
        // Width is 2.2 times the anchor width, clamped to 4..20 sixteenths. An anchor width of 4
        // gives 0.55 of a block.
        drawFlame(ps, c, Mth.clamp(a.width * 2.2f, 4f, 20f) / 16f, age);
        ps.popPose();
    }

    /**
     * Two crossed cards, each drawn from both sides, rising along the
     * anchor's +Z. The frame advances every two units of age.
     */
    static void drawFlame(PoseStack ps, SubmitNodeCollector c, float w, float age) {
        // floorMod keeps the index in 0..3. Age 7 gives frame 3, and age 9 wraps to frame 0.
        int frame = Math.floorMod((int) (age / 2f), FLAMES.length);
        float h = w * 1.3f;
        c.submitCustomGeometry(ps, RenderTypes.eyes(FLAMES[frame]), (pose, buffer) -> {
            for (int k = 0; k < 2; k++) {
                // Card 0 spans X and card 1 spans Y. The side loop mirrors x and y, which reverses
                // the winding so each card shows from both sides.
                float hx = k == 0 ? w / 2f : 0f;
                float hy = k == 0 ? 0f : w / 2f;
                for (int side = 0; side < 2; side++) {
                    float s = side == 0 ? 1f : -1f;
                    flameVertex(buffer, pose, -hx * s, -hy * s, -0.02f, 0f, 1f);
                    flameVertex(buffer, pose, hx * s, hy * s, -0.02f, 1f, 1f);
                    flameVertex(buffer, pose, hx * s, hy * s, h - 0.02f, 1f, 0f);
                    flameVertex(buffer, pose, -hx * s, -hy * s, h - 0.02f, 0f, 0f);
                }
            }
        });
    }

    private static void flameVertex(VertexConsumer b, PoseStack.Pose pose, float x, float y, float z, float u, float v) {
        // Alpha is 0xE6 of 0xFF, and 15728880 is packed full block and sky light, so flames ignore
        // the world light.
        b.addVertex(pose, x, y, z).setColor(0xE6FFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880)
                .setNormal(pose, 0f, 1f, 0f);
    }

    /**
     * One hit mark: a quad on the anchor the splat is bound to, fading out
     * over the splat's fade time and skipped once it is nearly gone.
     */
    private void splat(PoseStack ps, SubmitNodeCollector c, StageCosmetics.Splat s, ModelBones bones, S state,
            Matrix4f toModel, int light, long now, float pt) {
        // Age is counted in ClientState.now() units plus the partial tick. With fade 100 and age
        // 75, alpha is 0.25.
        float age = now - s.at + pt;
        float alpha = 1f - Mth.clamp(age / s.fade, 0f, 1f);
        // Splats that have already faded return here before any binding is done.
        if (alpha <= 0.01f) {
            return;
        }
        // A null anchor is bound again on the next draw, and its half-size is recomputed along
        // with it.
        if (s.anchor == null) {
            // Bound lazily on first draw; the size follows the body's width.
            s.anchor = bindSplat(s, bones, toModel, state);
            // Size is 0.42 times width/0.6, with that ratio clamped to 0.5..2. A width of 0.6
            // gives 0.42, and a width of 1.8 is capped at 0.84. The half-size is then multiplied
            // by toModel's X scale to put it in model units.
            float size = 0.42f * Math.max(0.5f, Math.min(2f, state.boundingBoxWidth / 0.6f));
            s.half = size * 0.5f * toModel.transformDirection(new Vector3f(1f, 0f, 0f)).length();
        }
        StageAttach.Anchor a = s.anchor;
        if (a == null) {
            return;
        }
        float half = s.half;
        ps.pushPose();
        a.apply(ps, scratch);
        // Opacity peaks at 240 of 255, so a fresh splat is never fully opaque.
        int color = ARGB.color((int) (240 * alpha), 255, 255, 255);
        // floorMod keeps a negative or oversized variant inside the texture array.
        c.submitCustomGeometry(ps, RenderTypes.entityTranslucent(SPLATS[Math.floorMod(s.variant, SPLATS.length)]),
                (pose, buffer) -> {
                    splatVertex(buffer, pose, -half, -half, 0f, 1f, color, light);
                    splatVertex(buffer, pose, half, -half, 1f, 1f, color, light);
                    splatVertex(buffer, pose, half, half, 1f, 0f, color, light);
                    splatVertex(buffer, pose, -half, half, 0f, 0f, color, light);
                });
        ps.popPose();
    }

    private static void splatVertex(VertexConsumer b, PoseStack.Pose pose, float x, float y, float u, float v,
            int color, int light) {
        // Offset 0.012 along -Z, which bindSplat points out of the face, so the quad sits just
        // above the cube surface.
        b.addVertex(pose, x, y, -0.012f).setColor(color).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0f, 0f, -1f);
    }

    /**
     * Bind a splat drop point to the visible bone whose biggest cube it sits
     * closest to, lying on that cube's nearest face. Box proximity rather than
     * pivot distance decides the bone. Without any such bone the splat is
     * anchored at the model root, facing against the hit direction.
     * {@code toModel} maps the render frame into model space.
     */
    private StageAttach.@Nullable Anchor bindSplat(StageCosmetics.Splat s, ModelBones bones, Matrix4f toModel, S state) {
        Vector3f p = toModel.transformPosition(new Vector3f(s.local));
        ModelBones.Bone best = null;
        float bestD = Float.MAX_VALUE;
        Vector3f bestLocal = null;
        for (ModelBones.Bone b : bones.withCubes) {
            if (!b.visible()) {
                continue;
            }
            ModelPart.Cube cube = StageAttach.biggest(b.part);
            if (cube == null) {
                continue;
            }
            // Model space to this bone's cube space (in pixels), using the rest pose.
            Matrix4f inv = new Matrix4f(StageAttach.rest(b)).invertAffine();
            Vector3f l = inv.transformPosition(new Vector3f(p)).mul(16f);
            // Per-axis gap from the point to the cube, zero when inside on that axis. d is the
            // squared box distance, so a point inside a cube scores 0. On ties the bone listed
            // first is kept, because the comparison is strict.
            float dx = Math.max(Math.max(cube.minX - l.x, 0f), l.x - cube.maxX);
            float dy = Math.max(Math.max(cube.minY - l.y, 0f), l.y - cube.maxY);
            float dz = Math.max(Math.max(cube.minZ - l.z, 0f), l.z - cube.maxZ);
            float d = dx * dx + dy * dy + dz * dz;
            if (d < bestD) {
                bestD = d;
                best = b;
                bestLocal = l;
            }
        }
        if (best != null && bestLocal != null) {
            ModelPart.Cube cube = StageAttach.biggest(best.part);
            Vector3f l = bestLocal;
            // Nearest face: its axis is the plate normal, its plane the origin.
            float[] dist = {Math.abs(l.x - cube.minX), Math.abs(l.x - cube.maxX),
                    Math.abs(l.y - cube.minY), Math.abs(l.y - cube.maxY),
                    Math.abs(l.z - cube.minZ), Math.abs(l.z - cube.maxZ)};
            int f = 0;
            for (int i = 1; i < 6; i++) {
                if (dist[i] < dist[f]) {
                    f = i;
                }
            }
            Vector3f n = switch (f) {
                case 0 -> new Vector3f(-1f, 0f, 0f);
                case 1 -> new Vector3f(1f, 0f, 0f);
                case 2 -> new Vector3f(0f, -1f, 0f);
                case 3 -> new Vector3f(0f, 1f, 0f);
                case 4 -> new Vector3f(0f, 0f, -1f);
                default -> new Vector3f(0f, 0f, 1f);
            };
            // Clamps the point onto the box, then snaps the chosen axis onto that face's plane.
            Vector3f on = new Vector3f(Mth.clamp(l.x, cube.minX, cube.maxX),
                    Mth.clamp(l.y, cube.minY, cube.maxY), Mth.clamp(l.z, cube.minZ, cube.maxZ));
            switch (f) {
                case 0 -> on.x = cube.minX;
                case 1 -> on.x = cube.maxX;
                case 2 -> on.y = cube.minY;
                case 3 -> on.y = cube.maxY;
                case 4 -> on.z = cube.minZ;
                default -> on.z = cube.maxZ;
            }
            // Splat frame: its -Z points out along the face normal. The up
            // hint is -Y on side faces and +Z on top and bottom faces, where
            // -Y would be collinear with the normal.
            Vector3f u = Math.abs(n.y) > 0.5f ? new Vector3f(0f, 0f, 1f) : new Vector3f(0f, -1f, 0f);
            Vector3f r = new Vector3f(n).cross(u).normalize(); // splat +X
            // Columns are r, u and -n, with the translation divided by 16 to go from pixels back
            // to block units.
            Matrix4f frame = new Matrix4f(r.x, r.y, r.z, 0f,
                    u.x, u.y, u.z, 0f,
                    -n.x, -n.y, -n.z, 0f,
                    on.x / 16f, on.y / 16f, on.z / 16f, 1f);
            // The anchor carries the chosen bone, so the splat follows that bone as it moves.
            return new StageAttach.Anchor(best, frame, 8f, 8f);
        }
        // No visible bone with cubes: anchor at the model root, facing against the hit.
        Vector3f n = new Vector3f(s.dir).negate();
        // A hit direction of near-zero length falls back to +Z before it is normalized.
        if (n.lengthSquared() < 1e-4f) {
            n.set(0f, 0f, 1f);
        }
        return StageAttach.root(toModel, s.local, n.normalize(), 0.4f);
    }

    /**
     * The gecko counterpart of {@link #submit}: Stage Fright's cosmetics as
     * gecko bone attachments, for models that keep their own bone rig.
     * Sunglasses go at the eyes, the chestplate on the torso front, the cape
     * on the upper back and one flame per leg bone found, each riding the
     * model's bone for that body part or the bone nearest to the point.
     */
    static void collectGeckoAttachments(Entity entity, BoneProviders.EntityBones bones, float pt,
            Consumer<BoneProviders.Attachment> out) {
        if (!(entity instanceof LivingEntity e)) {
            return;
        }
        int mask = ClientState.visual(e.getId(), "fwip:stage_upgrades");
        if (mask == 0) {
            return;
        }
        // Gecko attachments size themselves from the live entity's bounding box rather than a
        // render state.
        float w = e.getBbWidth();
        float h = e.getBbHeight();
        if ((mask & StageUpgrades.Upgrade.SUNGLASSES.bit) != 0) {
            geo(out, bones, BodyPart.HEAD, new Vec3(0, e.getEyeHeight(), w * 0.5 + 0.02), new Vec3(0, 0, 1),
                    SUNGLASSES, SUNGLASSES_TEX, w * 0.8f);
        }
        if ((mask & StageUpgrades.Upgrade.ARMOR.bit) != 0) {
            geo(out, bones, BodyPart.BODY, new Vec3(0, h * 0.7, w * 0.5 + 0.02), new Vec3(0, 0, 1),
                    CHESTPLATE, CHESTPLATE_TEX, w * 0.8f);
        }
        if ((mask & StageUpgrades.Upgrade.CAPE.bit) != 0) {
            // Hung at the upper back, facing backwards.
            String bone = bones.boneFor(BodyPart.BODY);
            Vec3 at = new Vec3(0, h * 0.85, -w * 0.5 - 0.02);
            if (bone == null) {
                bone = bones.nearestBone(at);
            }
            Matrix4f m = bone == null ? null : bones.attachTransform(bone, at, new Vec3(0, 0, -1));
            if (m != null) {
                // bone is reassigned above, so it is copied into a final local before the
                // anonymous class captures it.
                String b = bone;
                // The same cloth the vanilla layer draws, sized to this body.
                StageCosmetics.Cloth cloth = StageCosmetics.cloth(e.getId(), ClientState.now());
                out.accept(new BoneProviders.Attachment() {
                    @Override
                    public String bone() {
                        return b;
                    }

                    @Override
                    public void submit(PoseStack ps, SubmitNodeCollector c, int light, int overlay) {
                        ps.pushPose();
                        ps.mulPose(m);
                        // The cape is 0.85 of the width wide and at least half a block long. With
                        // w 0.6 and h 1.8 that is 0.51 by 0.99.
                        drawCape(ps, c, cloth, pt, w * 0.85f, Math.max(0.5f, h * 0.55f), light);
                        ps.popPose();
                    }
                });
            }
        }
        if ((mask & StageUpgrades.Upgrade.FLAMING_FEET.bit) != 0) {
            float age = e.tickCount + pt;
            // Only the two leg parts are asked, so at most two flames are emitted.
            for (BodyPart leg : new BodyPart[]{BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG}) {
                String bone = bones.boneFor(leg);
                if (bone != null) {
                    Vec3 p = bones.bonePosition(bone);
                    // The foot sits on the ground under the leg bone, and at the origin when the
                    // bone's position is unknown.
                    Vec3 foot = new Vec3(p == null ? 0 : p.x, 0, p == null ? 0 : p.z);
                    Matrix4f m = bones.attachTransform(bone, foot, new Vec3(0, -1, 0));
                    if (m != null) {
                        String b = bone;
                        out.accept(new BoneProviders.Attachment() {
                            @Override
                            public String bone() {
                                return b;
                            }

                            @Override
                            public void submit(PoseStack ps, SubmitNodeCollector c, int light, int overlay) {
                                ps.pushPose();
                                ps.mulPose(m);
                                // Flame width in blocks is 0.4 of the body width, never below 0.2.
                                drawFlame(ps, c, Math.max(0.2f, w * 0.4f), age);
                                ps.popPose();
                            }
                        });
                    }
                }
            }
        }
    }

    private static void geo(Consumer<BoneProviders.Attachment> out, BoneProviders.EntityBones bones,
            BodyPart part, Vec3 point, Vec3 dir, Identifier model, Identifier tex, float widthBlocks) {
        String bone = bones.boneFor(part);
        if (bone == null) {
            bone = bones.nearestBone(point);
        }
        if (bone == null) {
            return;
        }
        Matrix4f m = bones.attachTransform(bone, point, dir);
        if (m == null) {
            return;
        }
        // Copied into a final local so the anonymous attachment can capture it.
        String b = bone;
        out.accept(new BoneProviders.Attachment() {
            @Override
            public String bone() {
                return b;
            }

            @Override
            public void submit(PoseStack ps, SubmitNodeCollector c, int light, int overlay) {
                ps.pushPose();
                ps.mulPose(m);
                // The 0..1 accessory spans half a block in authoring, so a
                // body-relative scale over 0.5 lands the model at body size.
                float k = widthBlocks / 0.5f;
                ps.scale(k, k, k);
                ps.translate(-0.5f, -0.5f, -0.5f);
                FwipModels.getOrMissing(model, 8).submit(ps, c, RenderTypes.entityCutout(tex), null,
                        false, null, light, overlay, -1, 0);
                ps.popPose();
            }
        });
    }
}
