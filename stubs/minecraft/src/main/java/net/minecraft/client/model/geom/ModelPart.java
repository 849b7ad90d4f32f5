// Stand-in for Minecraft's ModelPart: only what this mod calls.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import net.minecraft.core.Direction;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** A node of a model: its pose, its cubes and its named children. */
public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose getInitialPose() {
        return this.initialPose;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        this.loadPose(this.initialPose);
    }

    public void loadPose(PartPose pose) {
        this.x = pose.x();
        this.y = pose.y();
        this.z = pose.z();
        this.xRot = pose.xRot();
        this.yRot = pose.yRot();
        this.zRot = pose.zRot();
        this.xScale = pose.xScale();
        this.yScale = pose.yScale();
        this.zScale = pose.zScale();
    }

    public ModelPart getChild(String name) {
        ModelPart child = this.children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean isEmpty() {
        return this.cubes.isEmpty();
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(this.x / 16.0F, this.y / 16.0F, this.z / 16.0F);
        if (this.xRot != 0.0F || this.yRot != 0.0F || this.zRot != 0.0F) {
            poseStack.rotate(new Quaternionf().rotationZYX(this.zRot, this.yRot, this.xRot));
        }
        if (this.xScale != 1.0F || this.yScale != 1.0F || this.zScale != 1.0F) {
            poseStack.scale(this.xScale, this.yScale, this.zScale);
        }
    }

    /** Walks every cube of this part and its children with the pose it is drawn in and its part path. */
    public void visit(PoseStack poseStack, Visitor visitor) {
        this.visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        if (this.cubes.isEmpty() && this.children.isEmpty()) return;
        poseStack.pushPose();
        this.translateAndRotate(poseStack);
        for (int i = 0; i < this.cubes.size(); i++) visitor.visit(poseStack.last(), path, i, this.cubes.get(i));
        String prefix = path.isEmpty() ? "" : path + "/";
        this.children.forEach((name, child) -> child.visit(poseStack, visitor, prefix + name));
        poseStack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** Draws this part and its children into the consumer, each cube's quads in the pose's space. */
    public void render(PoseStack poseStack, VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
        if (!this.visible || (this.cubes.isEmpty() && this.children.isEmpty())) return;
        poseStack.pushPose();
        this.translateAndRotate(poseStack);
        if (!this.skipDraw) {
            for (Cube cube : this.cubes) cube.compile(poseStack.last(), buffer, lightCoords, overlayCoords, color);
        }
        for (ModelPart child : this.children.values()) child.render(poseStack, buffer, lightCoords, overlayCoords, color);
        poseStack.popPose();
    }

    public static class Cube {
        public final Polygon[] polygons;
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        /**
         * Every face takes the same texture rectangle, width by height from (texU, texV);
         * Minecraft's Cube instead unwraps the box so each face gets its own region, with the
         * depth setting part of the layout.
         */
        public Cube(int texU, int texV, float minX, float minY, float minZ, float width, float height, float depth,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                Set<Direction> faces) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = minX + width;
            this.maxY = minY + height;
            this.maxZ = minZ + depth;
            float x0 = minX - growX;
            float y0 = minY - growY;
            float z0 = minZ - growZ;
            float x1 = this.maxX + growX;
            float y1 = this.maxY + growY;
            float z1 = this.maxZ + growZ;
            // Mirroring here only swaps the x bounds; Minecraft's Cube also reverses each face's
            // corner order and flips the normal's x.
            if (mirror) {
                float t = x1;
                x1 = x0;
                x0 = t;
            }
            this.polygons = new Polygon[faces.size()];
            int i = 0;
            for (Direction d : Direction.values()) {
                if (!faces.contains(d)) continue;
                Vector3f n = d.getUnitVec3f();
                Vertex[] v = new Vertex[4];
                for (int k = 0; k < 4; k++) {
                    // Corners go round the face: (0,0) (1,0) (1,1) (0,1) in its two in-plane axes.
                    boolean a = k == 1 || k == 2;
                    boolean b = k >= 2;
                    float px = n.x() != 0 ? (n.x() > 0 ? x1 : x0) : (a ? x1 : x0);
                    float py = n.y() != 0 ? (n.y() > 0 ? y1 : y0) : (n.x() != 0 ? (a ? y1 : y0) : (b ? y1 : y0));
                    float pz = n.z() != 0 ? (n.z() > 0 ? z1 : z0) : (n.x() != 0 ? (b ? z1 : z0) : (b ? z1 : z0));
                    v[k] = new Vertex(px, py, pz, (texU + (a ? width : 0.0F)) / texWidth,
                            (texV + (b ? height : 0.0F)) / texHeight);
                }
                this.polygons[i++] = new Polygon(v, n);
            }
        }

        public void compile(PoseStack.Pose pose, VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
            Matrix4f matrix = pose.pose();
            Vector3f scratch = new Vector3f();
            for (Polygon polygon : this.polygons) {
                Vector3f n = pose.transformNormal(polygon.normal(), new Vector3f());
                for (Vertex vertex : polygon.vertices()) {
                    matrix.transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), scratch);
                    buffer.addVertex(scratch.x(), scratch.y(), scratch.z(), color, vertex.u(), vertex.v(), overlayCoords,
                            lightCoords, n.x(), n.y(), n.z());
                }
            }
        }
    }

    public record Polygon(Vertex[] vertices, Vector3fc normal) {
    }

    /** A corner in model pixels with its texture coordinates. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public float worldX() {
            return this.x / 16.0F;
        }

        public float worldY() {
            return this.y / 16.0F;
        }

        public float worldZ() {
            return this.z / 16.0F;
        }

        public Vertex remap(float u, float v) {
            return new Vertex(this.x, this.y, this.z, u, v);
        }
    }
}
