package com.milelor.fwip.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Quadrant;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.CuboidModelElement;
import net.minecraft.client.resources.model.cuboid.CuboidRotation;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * A cuboid entity model baked into {@link ModelPart.Cube}s in pixel space and drawn through
 * {@link Model.Simple}s. Elements with light emission are also collected into a separate emissive
 * part, so they can be drawn full-bright apart from the rest.
 */
public final class FwipModel {

    /** One baked element plus the face set and glow flag {@link #inSprite} carries over. */
    private record Baked(ModelPart.Cube cube, EnumSet<Direction> faces, boolean glow) {}

    private final Identifier id;
    private final List<Baked> elements;
    private final Model.Simple all;
    private final Model.@Nullable Simple base, glow;
    private final Vector3f min, max;
    /**
     * Light value that every emissive and overlay submission uses in place of the caller's light.
     */
    public static final int FULL_BRIGHT = 15728880;

    private FwipModel(Identifier id, List<Baked> elements, Vector3f min, Vector3f max) {
        this.id = id;
        // Stored as an immutable copy. inSprite and the vertex walks rely on the element order
        // fixed here.
        this.elements = List.copyOf(elements);
        // The base part only exists when there are glow elements to split it from.
        List<ModelPart.Cube> allCubes = new ArrayList<>(), baseCubes = new ArrayList<>(), glowCubes = new ArrayList<>();
        for (Baked b : elements) {
            allCubes.add(b.cube());
            (b.glow() ? glowCubes : baseCubes).add(b.cube());
        }
        ModelPart glowPart = glowCubes.isEmpty() ? null : part(glowCubes);
        // If every element glows, baseCubes is empty and base stays null. submit then draws only
        // the glow part.
        ModelPart basePart = glowPart == null || baseCubes.isEmpty() ? null : part(baseCubes);
        // Always built, even from no cubes, so drawInto and the plain submit path never see null.
        this.all = new Model.Simple(part(allCubes), RenderTypes::entityCutout);
        this.base = basePart == null ? null : new Model.Simple(basePart, RenderTypes::entityCutout);
        this.glow = glowPart == null ? null : new Model.Simple(glowPart, RenderTypes::entityTranslucentEmissive);
        this.min = min;
        this.max = max;
    }

    /** The same shape with every vertex's UV remapped into {@code sprite}. */
    public FwipModel inSprite(TextureAtlasSprite sprite) {
        List<Baked> mapped = new ArrayList<>(elements.size());
        for (Baked b : elements) {
            ModelPart.Cube src = b.cube();
            // Same bounds and face set give a cube with as many polygons as the source, so index i
            // lines up in the loop below.
            ModelPart.Cube cube = new FacesCube(src.minX, src.minY, src.minZ, src.maxX - src.minX, src.maxY - src.minY,
                    src.maxZ - src.minZ, b.faces());
            for (int i = 0; i < src.polygons.length; i++) {
                ModelPart.Polygon p = src.polygons[i];
                ModelPart.Vertex[] verts = new ModelPart.Vertex[p.vertices().length];
                for (int k = 0; k < verts.length; k++) {
                    ModelPart.Vertex v = p.vertices()[k];
                    // Only UVs change. The remap applies to whatever UVs the source holds, so
                    // calling inSprite on an already remapped model maps them again.
                    verts[k] = v.remap(sprite.getU(v.u()), sprite.getV(v.v()));
                }
                cube.polygons[i] = new ModelPart.Polygon(verts, p.normal());
            }
            mapped.add(new Baked(cube, b.faces(), b.glow()));
        }
        // The bounds vectors are shared with this model, not copied. Both models expose them only
        // as Vector3fc.
        return new FwipModel(id, mapped, min, max);
    }

    public Identifier id() { return id; }

    /** Bounding box in pixel space. */
    public Vector3fc minPx() { return min; }
    public Vector3fc maxPx() { return max; }

    /** Number of baked elements. */
    public int elementCount() { return elements.size(); }

    /** UV extent {@code [minU, minV, maxU, maxV]} over all baked vertices. */
    public float[] uvBounds() {
        // With no elements the result stays {+inf, +inf, -inf, -inf}, so callers must handle an
        // empty model.
        float[] b = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (Baked e : elements) {
            for (ModelPart.Polygon p : e.cube().polygons) {
                for (ModelPart.Vertex v : p.vertices()) {
                    b[0] = Math.min(b[0], v.u());
                    b[1] = Math.min(b[1], v.v());
                    b[2] = Math.max(b[2], v.u());
                    b[3] = Math.max(b[3], v.v());
                }
            }
        }
        return b;
    }

    /** Whether any element asks to glow. */
    public boolean hasGlowElements() { return glow != null; }

    /** Draws the whole model into {@code buffer} through any vertex consumer. */
    public void drawInto(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, int color) {
        all.renderToBuffer(poseStack, buffer, light, overlay, color);
    }

    /** Writes every element's quads under {@code pose}, without going through a model part. */
    public void compileInto(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlayCoords, int color) {
        // Uses pose as given. No ModelPart transform applies here, unlike drawInto.
        for (Baked e : elements) {
            e.cube().compile(pose, buffer, light, overlayCoords, color);
        }
    }

    /** Every baked vertex in drawing order, as {@code x, y, z, u, v}. */
    public float[] bakedVertices() {
        // Counting first sizes the array exactly at five floats per vertex. One six-face element
        // gives 24 vertices and 120 floats.
        int n = 0;
        for (Baked e : elements) {
            for (ModelPart.Polygon p : e.cube().polygons) {
                n += p.vertices().length;
            }
        }
        float[] out = new float[n * 5];
        int i = 0;
        // Element, polygon, vertex order is the order the cubes compile in, which ModelDrawCheck
        // relies on.
        for (Baked e : elements) {
            for (ModelPart.Polygon p : e.cube().polygons) {
                for (ModelPart.Vertex v : p.vertices()) {
                    out[i++] = v.worldX();
                    out[i++] = v.worldY();
                    out[i++] = v.worldZ();
                    out[i++] = v.u();
                    out[i++] = v.v();
                }
            }
        }
        return out;
    }

    /**
     * Submits the model. When glowing with an emissive type, glow elements (or the whole model, if it
     * has no separate glow part) are drawn full-bright; {@code overlay}, if given, is drawn over all of it.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, RenderType solid,
            @Nullable RenderType emissive, boolean glowing, @Nullable RenderType overlay, int light, int overlayCoords,
            int color, int outline) {
        // Split drawing needs a glow part. base is null when every element glows, and then only
        // the glow part is submitted.
        if (glowing && emissive != null && glow != null) {
            if (base != null) {
                collector.submitModel(base, Unit.INSTANCE, poseStack, solid, light, overlayCoords, color, null,
                        outline);
            }
            collector.submitModel(glow, Unit.INSTANCE, poseStack, emissive, FULL_BRIGHT, overlayCoords, color,
                    null, outline);
        } else if (glowing && emissive != null) {
            collector.submitModel(all, Unit.INSTANCE, poseStack, emissive, FULL_BRIGHT, overlayCoords, color, null,
                    outline);
        } else {
            // Not glowing, or no emissive type: everything is drawn in solid with the caller's
            // light.
            collector.submitModel(all, Unit.INSTANCE, poseStack, solid, light, overlayCoords, color, null,
                    outline);
        }
        if (overlay != null) {
            // Drawn over every element at full brightness, with outline 0 rather than the caller's
            // value.
            collector.submitModel(all, Unit.INSTANCE, poseStack, overlay, FULL_BRIGHT, overlayCoords, color, null,
                    0);
        }
    }

    static FwipModel bake(Identifier id, List<CuboidModelElement> elements) {
        List<Baked> baked = new ArrayList<>();
        // Infinite starting values let the first vertex set both bounds.
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (CuboidModelElement e : elements) {
            ModelPart.Cube cube = bakeElement(e, min, max);
            // Faceless elements are skipped before they can touch the bounds.
            if (cube == null) continue;
            // EnumSet.copyOf throws on an empty collection that is not an EnumSet. The null check
            // above guarantees at least one face. Any positive light emission marks the element as
            // glowing.
            baked.add(new Baked(cube, EnumSet.copyOf(e.faces().keySet()), e.lightEmission() > 0));
        }
        // With no faces anywhere the bounds would stay infinite, so they are reset to zero.
        if (baked.isEmpty()) {
            min.set(0.0F);
            max.set(0.0F);
        }
        return new FwipModel(id, baked, min, max);
    }

    private static ModelPart part(List<ModelPart.Cube> cubes) {
        return new ModelPart(List.copyOf(cubes), Map.of());
    }

    /** A cube holding only the given faces, compiled straight from its baked pixel-space vertices. */
    private static final class FacesCube extends ModelPart.Cube {
        /**
         * One scratch vector per thread, so compiles on different threads never share it.
         */
        private static final ThreadLocal<Vector3f> SCRATCH = ThreadLocal.withInitial(Vector3f::new);

        FacesCube(float minX, float minY, float minZ, float width, float height, float depth, Set<Direction> faces) {
            // Callers replace every polygon after construction. The array length set here must
            // equal the face count.
            super(0, 0, minX, minY, minZ, width, height, depth, 0.0F, 0.0F, 0.0F, false, 16.0F, 16.0F, faces);
        }

        @Override
        public void compile(PoseStack.Pose pose, VertexConsumer builder, int lightCoords, int overlayCoords, int color) {
            Matrix4f matrix = pose.pose();
            Vector3f scratch = SCRATCH.get();
            for (ModelPart.Polygon polygon : polygons) {
                Vector3f normal = pose.transformNormal(polygon.normal(), scratch);
                // The normal is copied out now because the same scratch vector receives each
                // vertex position below.
                float nx = normal.x();
                float ny = normal.y();
                float nz = normal.z();
                for (ModelPart.Vertex vertex : polygon.vertices()) {
                    Vector3f pos = matrix.transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), scratch);
                    builder.addVertex(pos.x(), pos.y(), pos.z(), color, vertex.u(), vertex.v(), overlayCoords,
                            lightCoords, nx, ny, nz);
                }
            }
        }
    }

    /** Bakes one element, growing {@code min}/{@code max} by its vertices; {@code null} if it has no faces. */
    private static ModelPart.@Nullable Cube bakeElement(CuboidModelElement e, Vector3f min, Vector3f max) {
        Map<Direction, CuboidFace> faces = e.faces();
        if (faces.isEmpty()) return null;
        Vector3fc from = e.from();
        Vector3fc to = e.to();
        // Polygons are filled in EnumSet order, one per present face, matching the array the
        // constructor sized.
        EnumSet<Direction> dirs = EnumSet.copyOf(faces.keySet());
        ModelPart.Cube cube = new FacesCube(from.x(), from.y(), from.z(), to.x() - from.x(), to.y() - from.y(),
                to.z() - from.z(), dirs);
        CuboidRotation rot = e.rotation();
        int i = 0;
        for (Direction dir : dirs) {
            CuboidFace face = faces.get(dir);
            // A face without UVs takes them from the element's bounds.
            CuboidFace.UVs uvs = face.uvs() != null ? face.uvs() : defaultFaceUv(from, to, dir);
            FaceInfo info = FaceInfo.fromFacing(dir);
            ModelPart.Vertex[] verts = new ModelPart.Vertex[4];
            for (int k = 0; k < 4; k++) {
                // The rotation works in block units, so rotate at 1/16 scale and return to pixels.
                Vector3f p = info.getVertexInfo(k).select(from, to).div(16.0F);
                // Rotate about the rotation origin: shift to it, transform, shift back.
                if (rot != null) {
                    p.sub(rot.origin());
                    rot.transform().transformPosition(p);
                    p.add(rot.origin());
                }
                p.mul(16.0F);
                // Bounds grow by the rotated corners, so a rotated element's box covers where its
                // corners really end up.
                min.min(p);
                max.max(p);
                // The face rotation chooses which UV corner vertex k receives.
                float u = CuboidFace.getU(uvs, face.rotation(), k);
                float v = CuboidFace.getV(uvs, face.rotation(), k);
                verts[k] = new ModelPart.Vertex(p.x, p.y, p.z, u, v);
            }
            // Copied because transformDirection writes into the vector it is given.
            Vector3f normal = new Vector3f(dir.getUnitVec3f());
            if (rot != null) {
                rot.transform().transformDirection(normal);
            }
            // A degenerate rotation can zero the normal, and normalizing a zero vector would give
            // NaN.
            if (normal.lengthSquared() > 0.0F) {
                normal.normalize();
            }
            cube.polygons[i++] = new ModelPart.Polygon(verts, normal);
        }
        return cube;
    }

    /** The UVs a face takes from the element's bounds when the model gives none. */
    private static CuboidFace.UVs defaultFaceUv(Vector3fc from, Vector3fc to, Direction facing) {
        return switch (facing) {
            // Example: from (2, 0, 3) to (6, 4, 9) facing DOWN gives u 2 to 6 and v 16 - 9 = 7 to
            // 16 - 3 = 13.
            case DOWN -> new CuboidFace.UVs(from.x(), 16.0F - to.z(), to.x(), 16.0F - from.z());
            case UP -> new CuboidFace.UVs(from.x(), from.z(), to.x(), to.z());
            // NORTH mirrors x. The same element gives u 16 - 6 = 10 to 16 - 2 = 14 and v 16 - 4 =
            // 12 to 16.
            case NORTH -> new CuboidFace.UVs(16.0F - to.x(), 16.0F - to.y(), 16.0F - from.x(), 16.0F - from.y());
            case SOUTH -> new CuboidFace.UVs(from.x(), 16.0F - to.y(), to.x(), 16.0F - from.y());
            case WEST -> new CuboidFace.UVs(from.z(), 16.0F - to.y(), to.z(), 16.0F - from.y());
            case EAST -> new CuboidFace.UVs(16.0F - to.z(), 16.0F - to.y(), 16.0F - from.z(), 16.0F - from.y());
        };
    }

    /** A placeholder: a one-pixel shaft {@code lengthPx} long along z, every face on the missing texture. */
    static FwipModel missing(Identifier id, float lengthPx) {
        Map<Direction, CuboidFace> faces = new HashMap<>();
        for (Direction d : Direction.values()) {
            // Tint index -1, the full 0 to 16 UV range and no face rotation on every face.
            faces.put(d,
                    new CuboidFace(null, -1, "#missing", new CuboidFace.UVs(0.0F, 0.0F, 16.0F, 16.0F), Quadrant.R0));
        }
        // One pixel square, centred on the 8-pixel axis, from z = 0 to lengthPx. A lengthPx of 0
        // gives a flat cube.
        CuboidModelElement shaft = new CuboidModelElement(new Vector3f(7.5F, 7.5F, 0.0F),
                new Vector3f(8.5F, 8.5F, lengthPx), faces);
        return bake(id, List.of(shaft));
    }
}
