package com.milelor.fwip.client.absurd.possessed;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.dart.behavior.absurd.possessed.BuildingShape;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Util;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** Static mesh for a captured building shape, with its quads grouped by 16³ section. */
final class BuildingMesh {
    /**
     * Quads of one render layer, sorted by section. start holds prefix offsets: section k owns
     * quads[start[k]] up to start[k + 1], so start has one more entry than there are sections. The
     * initial {0, 0} is a single empty range.
     */
    static final class Layer {
        final List<Quad> quads = new ArrayList<>();
        int[] start = {0, 0};
        boolean isEmpty() { return quads.isEmpty(); }
    }

    /**
     * One baked quad placed at cell offset (x, y, z) in shape-local space. The four vertex colours
     * are kept from build time, so emit can multiply a tint in without resolving them again.
     */
    record Quad(int cell, float x, float y, float z, BakedQuad quad,
                        int c0, int c1, int c2, int c3,
                        // Unit face normal + plane distance, in shape-local space
                        float nx, float ny, float nz, float d) {
        int color(int v) {
            // Any index other than 0, 1 or 2 reads c3; emit only asks for 0 to 3.
            return switch (v) { case 0 -> c0; case 1 -> c1; case 2 -> c2; default -> c3; };
        }
        // True when the camera is clearly behind this face plane. Small
        // epsilon keeps silhouette quads from flickering in and out.
        boolean facesAway(Vector3fc cam) {
            // cam must be in shape-local coordinates, the space the plane was built in.
            return nx * cam.x() + ny * cam.y() + nz * cam.z() - d < -0.02f;
        }
    }

    final Layer solid = new Layer(), cutout = new Layer(), translucent = new Layer();
    final boolean ambientOcclusion;
    final BlockPos tintAt;
    // Occupied 16³ sections as BlockPos.asLong of the section coordinates; each layer's start ranges index into them.
    long[] sections = new long[0];
    final BuildingShape shape;

    private BuildingMesh(boolean ao, BlockPos tintAt, BuildingShape shape) {
        this.ambientOcclusion = ao;
        this.tintAt = tintAt;
        this.shape = shape;
    }

    Layer layer(ChunkSectionLayer l) {
        return switch (l) { case SOLID -> solid; case CUTOUT -> cutout; case TRANSLUCENT -> translucent; };
    }

    static final int SYNC_LIMIT = 4096;

    /** Builds the mesh on the background executor, reading the options on the calling thread. */
    static CompletableFuture<BuildingMesh> buildAsync(
            ClientLevel level, BuildingShape shape, BlockPos tintAt) {
        var mc0 = Minecraft.getInstance();
        // Both options are read here because the build runs off this thread. They are baked into
        // the mesh, so changing either needs a rebuild.
        final boolean ao = mc0.options.ambientOcclusion().get(), cutout = mc0.options.cutoutLeaves().get();
        return CompletableFuture.supplyAsync(
                () -> build(level, shape, tintAt, ao, cutout),
                Util.backgroundExecutor());
    }

    /** Synchronous build using the current client options. */
    static BuildingMesh build(ClientLevel level, BuildingShape shape, BlockPos tintAt) {
        var mc = Minecraft.getInstance();
        return build(level, shape, tintAt,
                mc.options.ambientOcclusion().get(), mc.options.cutoutLeaves().get());
    }

    /**
     * Tessellates every model cell of the shape into baked quads, sorted into
     * the solid, cutout and translucent layers and grouped by 16³ section.
     */
    private static BuildingMesh build(ClientLevel level, BuildingShape shape,
                        BlockPos tintAt,
                        boolean ao, boolean cutoutLeaves) {
        var mc = Minecraft.getInstance();
        var mesh = new BuildingMesh(ao, tintAt, shape);
        // Ambient occlusion is fixed when the renderer is built, which is why the mesh records it.
        var renderer = new ModelBlockRenderer(
                ao, true, mc.getBlockColors());

        // Blocks are read from the shape in local coordinates; tints come from the world at tintAt.
        var view = new View(level, shape, tintAt);
        List<Quad> solid = new ArrayList<>(), cutout = new ArrayList<>(), translucent = new ArrayList<>();
        // These scratch vectors are reused for every quad of the build. Quad copies out plain
        // floats, so nothing keeps a reference to them.
        Vector3f va = new Vector3f(), vb = new Vector3f(), normal = new Vector3f();
        for (int i = 0; i < shape.size(); i++) {
            BlockState st = shape.cell(i).state();
            if (st.getRenderShape() != RenderShape.MODEL) continue;
            BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(st);
            // When forceOpaque holds, every quad of this block goes to the solid layer, whatever
            // its material layer.
            boolean tintFlat = ModelBlockRenderer
                    .forceOpaque(cutoutLeaves, st);
            BlockPos p = shape.cell(i).local();
            // Copy of the loop index so the lambda can capture it.
            int cell = i;
            // A block whose model fails to tessellate is skipped.
            try {
                renderer.tesselateBlock((x, y, z, quad, instance) -> {
                    ChunkSectionLayer layer = tintFlat
                            ? ChunkSectionLayer.SOLID
                            : quad.materialInfo().layer();

                    // Face plane from the first three vertices, oriented along
                    // the quad's direction. Degenerate winding leaves a plane
                    // the camera is never behind, so the quad always draws.
                    Vector3fc p0 = quad.position(0), p1 = quad.position(1), p2 = quad.position(2);
                    va.set(p1).sub(p0);
                    vb.set(p2).sub(p0);
                    va.cross(vb, normal);
                    float nx = 0, ny = 0, nz = 0, pd = -Float.MAX_VALUE, nl = normal.length();
                    if (nl > 1e-6f) {
                        normal.div(nl);
                        Vector3fc dir = quad.direction().getUnitVec3f();
                        // Flip so the normal points along the quad's direction, whatever the
                        // vertex winding.
                        if (normal.dot(dir) < 0) normal.negate();
                        nx = normal.x;
                        ny = normal.y;
                        nz = normal.z;
                        // Vertex positions are relative to the block, so the cell offset is added
                        // to put the plane in shape-local space.
                        pd = nx * (p0.x() + x) + ny * (p0.y() + y) + nz * (p0.z() + z);
                    }

                    Quad q = new Quad(cell, x, y, z, quad, instance.getColor(0),
                            instance.getColor(1), instance.getColor(2), instance.getColor(3),
                            nx, ny, nz, pd);
                    (layer == ChunkSectionLayer.SOLID ? solid
                            : layer == ChunkSectionLayer.CUTOUT ? cutout : translucent).add(q);
                }, p.getX(), p.getY(), p.getZ(), view, p, st, model, st.getSeed(p));
            } catch (RuntimeException ignored) {
            }
        }

        // Group quads by 16³ section so each section frustum-culls on its own.
        Long2IntOpenHashMap map = new Long2IntOpenHashMap();
        List<Long> secs = new ArrayList<>();
        // Sections are numbered in order of first appearance, scanning solid, then cutout, then
        // translucent. That number indexes sections and every layer's start ranges.
        for (var list : List.of(solid, cutout, translucent))
            for (Quad q : list) {
                long k = sectionKey(shape.cell(q.cell()).local());
                if (!map.containsKey(k)) { map.put(k, secs.size()); secs.add(k); }
            }
        mesh.sections = secs.stream().mapToLong(Long::longValue).toArray();
        // Every layer gets secs.size() + 1 start entries, even when some of its sections hold no
        // quads.
        fill(mesh.solid, solid, shape, map, secs.size());
        fill(mesh.cutout, cutout, shape, map, secs.size());
        fill(mesh.translucent, translucent, shape, map, secs.size());
        return mesh;
    }

    /**
     * The >> 4 shift floors, so local -1 falls in section -1 rather than 0.
     */
    private static long sectionKey(BlockPos local) {
        return BlockPos.asLong(
                local.getX() >> 4, local.getY() >> 4, local.getZ() >> 4);
    }

    private static void fill(Layer layer, List<Quad> quads, BuildingShape shape,
                        Long2IntOpenHashMap map, int sections) {
        // Counting sort by section index. Tally into count[s + 1], then prefix-sum so count[s] is
        // the first slot of section s. Example with 2 sections and quads in sections 1, 0, 1: the
        // tallies are [0, 1, 2] and the prefix sums [0, 1, 3]. The sort is stable, so quads keep
        // their build order within a section.
        int[] count = new int[sections + 1];
        int[] sec = new int[quads.size()];
        for (int i = 0; i < quads.size(); i++) {
            sec[i] = map.get(sectionKey(shape.cell(quads.get(i).cell()).local()));
            count[sec[i] + 1]++;
        }
        for (int k = 0; k < sections; k++) count[k + 1] += count[k];
        // Copied before at is advanced, since at is used as the write cursor.
        layer.start = count.clone();
        Quad[] out = new Quad[quads.size()];
        int[] at = count.clone();
        for (int i = 0; i < quads.size(); i++) out[at[sec[i]]++] = quads.get(i);
        layer.quads.clear();
        Collections.addAll(layer.quads, out);
    }

    AABB sectionBox(int k) {
        long key = sections[k];
        // Section coordinates scale back to blocks. Section (1, -1, 0) gives the box from (16,
        // -16, 0) to (32, 0, 16) in shape-local space.
        int x = BlockPos.getX(key) << 4, y = BlockPos.getY(key) << 4,
                z = BlockPos.getZ(key) << 4;
        return new AABB(x, y, z, x + 16, y + 16, z + 16);
    }

    /**
     * Emits one layer into {@code buf}. With {@code only >= 0} just that cell
     * is drawn; otherwise sections not in {@code visible}, cells matched by
     * {@code skip} and faces turned away from {@code cam} are left out.
     */
    static void emit(Layer layer, PoseStack.Pose pose, VertexConsumer buf,
            int[] light, int tint, @Nullable IntPredicate skip, int only,
            @Nullable BitSet visible, @Nullable Vector3fc cam) {
        Matrix4f m = pose.pose();
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        List<Quad> quads = layer.quads;
        for (int k = 0, sections = layer.start.length - 1; k < sections; k++) {
            int from = layer.start[k], to = layer.start[k + 1];
            // A cell request ignores visible. visible is indexed by section k, in the same order
            // as sections.
            if (from == to || (only < 0 && visible != null && !visible.get(k))) continue;
            for (int qi = from; qi < to; qi++) {
                Quad q = quads.get(qi);
                if (only >= 0
                        ? q.cell() != only
                        : ((skip != null && skip.test(q.cell()))
                                || (cam != null /*backface cull: camera on inner side*/
                                && q.facesAway(cam)))) continue;
                BakedQuad bq = q.quad();
                // light is indexed by cell, and cells past its end use a fixed fallback value. The
                // block's own emission is applied on top.
                int l = LightCoordsUtil.lightCoordsWithEmission(
                        q.cell() < light.length ? light[q.cell()] : 0xF000F0,
                        bq.materialInfo().lightEmission());
                // Shading uses the quad's face direction, not the plane normal computed at build
                // time.
                pose.transformNormal(bq.direction().getUnitVec3f(), n);
                for (int v = 0; v < 4; v++) {
                    Vector3fc pos = bq.position(v);
                    // The cell offset is added before the pose matrix, so the pose maps from
                    // shape-local space.
                    m.transformPosition(pos.x() + q.x(), pos.y() + q.y(), pos.z() + q.z(), p);
                    long uv = bq.packedUV(v);
                    // A tint of -1 keeps the baked vertex colour unchanged.
                    int c = tint == -1 ? q.color(v) : ARGB.multiply(q.color(v), tint);
                    buf.addVertex(p.x(), p.y(), p.z(), c,
                            UVPair.unpackU(uv), UVPair.unpackV(uv), OverlayTexture.NO_OVERLAY,
                            l, n.x(), n.y(), n.z());
                }
            }
        }
    }

    /**
     * Block view over the shape in its local coordinates: cells outside the
     * shape read as air, there are no block entities and no light, and tints
     * are sampled from the real level.
     */
    private record View(ClientLevel level, BuildingShape shape, BlockPos tintAt)
            implements BlockAndTintGetter {
        public BlockState getBlockState(BlockPos pos) {
            // A negative index from shape.at means no cell there.
            int i = shape.at(pos);
            return i < 0 ? Blocks.AIR.defaultBlockState()
                    : shape.cell(i).state();
        }

        public FluidState getFluidState(
                BlockPos pos) {
            // The fluid comes from the block state, so waterlogged states carry their fluid.
            return getBlockState(pos).getFluidState();
        }

        public @Nullable BlockEntity getBlockEntity(
                BlockPos pos) {
            return null;
        }

        public int getBlockTint(BlockPos pos,
                                ColorResolver resolver) {
            // Sample the tint at the world position matching this local cell.
            return level.getBlockTint(tintAt.offset(pos), resolver);
        }

        public CardinalLighting cardinalLighting() {
            return level.cardinalLighting();
        }

        public LevelLightEngine getLightEngine() {
            // No light is baked into the mesh; emit applies per-cell light from its light array
            // instead.
            return LevelLightEngine.EMPTY;
        }

        public int getHeight() {
            // With getMinY at -1, the view spans local y from -1 through sy.
            return shape.sy() + 2;
        }

        public int getMinY() {
            return -1;
        }

    }

}
