package com.milelor.fwip.client.absurd.planet;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetProfile;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetRotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3fc;

// Bakes block models into flat quad arrays and emits them for the planet
// geometry renderers.
final class PlanetMesh {
    /** Slot index for quads without a cullface. */
    static final int FREE = 6;

    private PlanetMesh() {}

    /** A growable list of quads stored as flat parallel arrays. */
    static final class Quads {
        float[] pos = new float[0];    // vertex xyz, centered on the block, rotated and scaled
        float[] uv = new float[0];
        float[] nrm = new float[0];    // rotated quad direction
        float[] face = new float[0];   // face normal (cross of the diagonals), for back-face culling
        int[] color = new int[0];      // resolved tint color, or -1 when untinted
        int[] emit = new int[0];       // light emission
        int[] tint = new int[0];       // model tint index (-1 = untinted or already resolved)
        int count;

        void ensure(int n) {
            // Capacity is tracked through color.length. The other arrays hold 12, 8, 3 and 3
            // entries per quad. Growth at least doubles with a floor of 16, so the first add makes
            // room for 16 quads, which is 192 position floats.
            if (color.length >= n) return;
            int cap = Math.max(n, Math.max(16, color.length * 2));
            pos = Arrays.copyOf(pos, cap * 12);
            uv = Arrays.copyOf(uv, cap * 8);
            nrm = Arrays.copyOf(nrm, cap * 3);
            face = Arrays.copyOf(face, cap * 3);
            color = Arrays.copyOf(color, cap);
            emit = Arrays.copyOf(emit, cap);
            tint = Arrays.copyOf(tint, cap);
        }

        void clear() { count = 0; }

        /** Appends `src` quad i shifted by (ox,oy,oz), resolving its tint
         *  index against `tints` into the stored color. */
        void add(Quads src, int i, float ox, float oy, float oz, int[] tints) {
            ensure(count + 1);
            int j = count++;
            int s12 = i * 12, d12 = j * 12;
            for (int v = 0; v < 12; v += 3) {
                pos[d12 + v]     = src.pos[s12 + v]     + ox;
                pos[d12 + v + 1] = src.pos[s12 + v + 1] + oy;
                pos[d12 + v + 2] = src.pos[s12 + v + 2] + oz;
            }
            System.arraycopy(src.uv, i * 8, uv, j * 8, 8);
            System.arraycopy(src.nrm, i * 3, nrm, j * 3, 3);
            System.arraycopy(src.face, i * 3, face, j * 3, 3);
            int t = src.tint[i];
            // Only an in-range tint index with a resolved color replaces the baked color, and the
            // result is forced opaque.
            color[j] = t >= 0 && t < tints.length && tints[t] != -1
                    ? 0xff000000 | tints[t] : src.color[i];
            emit[j] = src.emit[i];
            // Marking the copy resolved keeps a later pass from applying the tint a second time.
            tint[j] = -1;
        }
    }

    /** One block state's quads for a cell, split into cutout and translucent
     *  and bucketed by rotated cullface (slot FREE for quads without one). */
    static final class CellQuads {
        /**
         * Slots 0 to 5 are Direction ordinals and slot 6 is FREE.
         */
        final Quads[] cutout = new Quads[7];
        final Quads[] translucent = new Quads[7];
        boolean hasFree; // any free-face quads at all
        boolean empty = true;

        CellQuads() {
            for (int i = 0; i < 7; i++) {
                cutout[i] = new Quads();
                translucent[i] = new Quads();
            }
        }
    }

    /** One block state's quads, unrotated and unscaled, split into solid and
     *  translucent. */
    static final class BlockQuads {
        final Quads solid = new Quads();
        final Quads translucent = new Quads();
        /** per quad: the cullface ordinal, or -1 for a free face. */
        int[] solidCull = new int[0], translucentCull = new int[0];
        boolean empty = true;
    }

    private interface QuadSink { void accept(BakedQuad q, Direction face, int emission); }

    /** Walks every quad of the state's model parts, cullface by cullface and
     *  then the free quads, with the emission each quad should light with. */
    private static void collect(BlockState state, QuadSink sink) {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
        // Reseeding from the state's seed at the origin makes every call pick the same model
        // variants for a state, so bakes are repeatable.
        RANDOM.setSeed(state.getSeed(BlockPos.ZERO));
        // RANDOM and PARTS are shared static scratch. collect must not run on two threads at once
        // or be called from inside a sink, or the part list is cleared under the loop.
        PARTS.clear();
        model.collectParts(RANDOM, PARTS);
        // emission is the brighter of the block's and the quad's own
        int blockLight = state.getLightEmission();
        Direction[] dirs = Direction.values();
        for (BlockStateModelPart part : PARTS) {
            // Index 6 maps to a null face, so the free quads come after all six cullface lists.
            for (int d = 0; d <= 6; d++) {
                Direction face = d < 6 ? dirs[d] : null;
                for (BakedQuad q : part.getQuads(face)) {
                    sink.accept(q, face, Math.max(blockLight, q.materialInfo().lightEmission()));
                }
            }
        }
        PARTS.clear();
    }

    // shared scratch for collect(), reseeded per state
    private static final RandomSource RANDOM = RandomSource.create(42L);
    private static final List<BlockStateModelPart> PARTS = new ArrayList<>();

    /**
     * Bakes a state for a grid cell, rotated by rot and scaled by size. Liquids and non-model
     * shapes return an empty CellQuads.
     */
    static CellQuads cell(BlockState state, int rot, float size) {
        CellQuads out = new CellQuads();
        // liquid blocks and non-model render shapes bake nothing
        if ((!state.getFluidState().isEmpty() && state.getBlock() instanceof LiquidBlock)
                || state.getRenderShape() != RenderShape.MODEL) {
            return out;
        }
        collect(state, (q, face, emission) -> {
            Quads[] layer = q.materialInfo().layer().translucent() ? out.translucent : out.cutout;
            // The cullface is rotated with the geometry, so the slot names the face's direction in
            // the planet frame, which the chunk face test then checks.
            int slot = face == null ? FREE : PlanetRotations.rotate(rot, face).ordinal();
            add(layer[slot], q, rot, size, emission);
            if (slot == FREE) out.hasFree = true;
        });
        for (int i = 0; i < 7; i++) {
            if (out.cutout[i].count > 0 || out.translucent[i].count > 0) {
                out.empty = false;
            }
        }
        return out;
    }

    /**
     * Bakes at rot 0 and size 1. Flyers apply their own transform at draw time.
     */
    static BlockQuads block(BlockState state) {
        BlockQuads out = new BlockQuads();
        if (state.getBlock() instanceof LiquidBlock
                || state.getRenderShape() != RenderShape.MODEL) {
            return out; // liquids and non-model shapes bake nothing
        }
        List<Integer> sc = new ArrayList<>(), tc = new ArrayList<>();
        collect(state, (q, face, emission) -> {
            boolean tr = q.materialInfo().layer().translucent();
            add(tr ? out.translucent : out.solid, q, 0, 1f, emission);
            (tr ? tc : sc).add(face == null ? -1 : face.ordinal());
        });
        out.solidCull = sc.stream().mapToInt(Integer::intValue).toArray();
        out.translucentCull = tc.stream().mapToInt(Integer::intValue).toArray();
        out.empty = out.solid.count == 0 && out.translucent.count == 0;
        return out;
    }

    static final int[] NO_TINTS = new int[0];

    /** Tint colors per tint index for a block, resolved at its origin (or the
     *  planet's position) when a level is loaded; -1 where a source is missing. */
    static int[] tints(PersonalPlanet planet, PlanetBlock b) {
        Minecraft mc = Minecraft.getInstance();
        List<BlockTintSource> sources = mc.getBlockColors().getTintSources(b.state);
        // A block with no tint sources shares the empty NO_TINTS array, which resolves no index.
        if (sources.isEmpty()) return NO_TINTS;
        BlockPos at = b.origin != null ? b.origin : planet.blockPosition();
        int[] out = new int[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            BlockTintSource t = sources.get(i);
            // Without a loaded level, the color comes from the state alone.
            out[i] = t == null ? -1 : mc.level != null
                    ? t.colorInWorld(b.state, mc.level, at) : t.color(b.state);
        }
        return out;
    }

    private static void add(Quads t, BakedQuad q, int rot, float size, int emission) {
        t.ensure(t.count + 1);
        int i = t.count++;
        for (int v = 0; v < 4; v++) {
            Vector3fc p = q.position(v);
            // Vertices are shifted by half a block so rotation turns about the block center before
            // scaling. With rot 0 and size 0.5, a corner at (1,1,1) becomes (0.25,0.25,0.25).
            double x = p.x() - 0.5, y = p.y() - 0.5, z = p.z() - 0.5;
            t.pos[i * 12 + v * 3]     = (float) PlanetRotations.rx(rot, x, y, z) * size;
            t.pos[i * 12 + v * 3 + 1] = (float) PlanetRotations.ry(rot, x, y, z) * size;
            t.pos[i * 12 + v * 3 + 2] = (float) PlanetRotations.rz(rot, x, y, z) * size;
            long packed = q.packedUV(v);
            t.uv[i * 8 + v * 2] = UVPair.unpackU(packed);
            t.uv[i * 8 + v * 2 + 1] = UVPair.unpackV(packed);
        }
        Direction n = PlanetRotations.rotate(rot, q.direction());
        t.nrm[i * 3] = n.getStepX();
        t.nrm[i * 3 + 1] = n.getStepY();
        t.nrm[i * 3 + 2] = n.getStepZ();
        faceNormal(t, i);
        t.tint[i] = q.materialInfo().tintIndex();
        t.color[i] = -1; // untinted white until resolved against tints
        t.emit[i] = emission;
    }

    /** The quad's unit face normal from the cross product of its diagonals;
     *  falls back to the rotated quad direction when degenerate. */
    static void faceNormal(Quads t, int i) {
        int o = i * 12;
        // The diagonals run from vertex 0 to 2 and from 1 to 3, so the sign of the normal follows
        // the quad's vertex winding.
        float ax = t.pos[o + 6] - t.pos[o], ay = t.pos[o + 7] - t.pos[o + 1], az = t.pos[o + 8] - t.pos[o + 2];
        float bx = t.pos[o + 9] - t.pos[o + 3], by = t.pos[o + 10] - t.pos[o + 4], bz = t.pos[o + 11] - t.pos[o + 5];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float l = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A collapsed quad, such as one baked at zero size, has no cross product to normalize.
        if (l < 1e-20f) {
            t.face[i * 3] = t.nrm[i * 3]; t.face[i * 3 + 1] = t.nrm[i * 3 + 1]; t.face[i * 3 + 2] = t.nrm[i * 3 + 2];
            return;
        }
        t.face[i * 3] = nx / l; t.face[i * 3 + 1] = ny / l; t.face[i * 3 + 2] = nz / l;
    }

    /** Emits quad i through the pose matrices.
     *
     *  `alpha` 255 keeps the baked color exactly; below 255 the baked alpha
     *  channel is replaced. */
    static void emit(Quads q, int i, Matrix4f m, Matrix3f nm,
                     VertexConsumer buffer, int light, int alpha) {
        // transform the baked normal by the normal matrix
        float lnx = q.nrm[i * 3], lny = q.nrm[i * 3 + 1], lnz = q.nrm[i * 3 + 2];
        // These follow JOML's column-major fields and compute nm times the normal.
        float nx = nm.m00() * lnx + nm.m10() * lny + nm.m20() * lnz;
        float ny = nm.m01() * lnx + nm.m11() * lny + nm.m21() * lnz;
        float nz = nm.m02() * lnx + nm.m12() * lny + nm.m22() * lnz;
        int e = q.emit[i];
        // Emission is packed as block light with zero sky light and merged with the given light,
        // so an emissive quad is never darker than its emission.
        int l = e > 0 ? LightCoordsUtil.max(light, LightCoordsUtil.pack(e, 0)) : light;
        // A color of -1 is opaque white, so untinted quads only take on the chosen alpha. Any
        // alpha of 255 or more keeps the baked value.
        int c = alpha >= 255 ? q.color[i] : (q.color[i] & 0x00FFFFFF) | (alpha << 24);
        int o = i * 12, u = i * 8;
        for (int v = 0; v < 4; v++) {
            float x = q.pos[o], y = q.pos[o + 1], z = q.pos[o + 2];
            buffer.addVertex(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                    m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                    m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                    c, q.uv[u], q.uv[u + 1], OverlayTexture.NO_OVERLAY, l, nx, ny, nz);
            o += 3;
            u += 2;
        }
    }

    /** Emits one quad list with a fixed light and alpha. */
    static final class Geometry implements SubmitNodeCollector.CustomGeometryRenderer {
        Quads quads;
        int light;
        // replaces the baked alpha when below 255
        int alpha = 255;

        /**
         * The list is held by reference, so quads added or cleared later show up on the next
         * render.
         */
        Geometry(Quads quads) {
            this.quads = quads;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer buffer) {
            Quads q = quads;
            Matrix4f m = pose.pose();
            Matrix3f nm = pose.normal();
            for (int i = 0; i < q.count; i++) {
                emit(q, i, m, nm, buffer, light, alpha);
            }
        }
    }

    /**
     * Emits every chunk's cutout or translucent quads. Cullface lists the camera cannot see are
     * skipped, and so are free quads facing away from it.
     */
    final static class ShellGeometry implements SubmitNodeCollector.CustomGeometryRenderer {
        final PlanetClientData data;
        final boolean translucent;
        int light;

        ShellGeometry(PlanetClientData data, boolean translucent) {
            this.data = data;
            this.translucent = translucent;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer buffer) {
            long t0 = PlanetProfile.start();
            Matrix4f m = pose.pose();
            Matrix3f nm = pose.normal();
            PlanetClientData d = data;
            // chunk face tests take the camera in cell units, the free-quad test as is
            float inv = 1f / d.cellSize;
            float cx = d.camX * inv, cy = d.camY * inv, cz = d.camZ * inv;
            float wx = d.camX, wy = d.camY, wz = d.camZ;
            for (int k = 0; k < d.chunkCount; k++) {
                PlanetClientData.Chunk ch = d.chunkList[k];
                if (ch == null || ch.empty) continue;
                Quads[] lists = translucent ? ch.translucent : ch.cutout;
                for (int dir = 0; dir < 6; dir++) {
                    Quads q = lists[dir];
                    // mayFace gets the slot direction, which matches the rotated cullface used
                    // when baking.
                    if (q.count == 0 || !ch.mayFace(dir, cx, cy, cz)) continue;
                    for (int i = 0; i < q.count; i++) emit(q, i, m, nm, buffer, light, 255);
                }
                // Slot 6 is FREE. These quads have no cullface, so the per-direction face test
                // cannot skip them.
                Quads free = lists[FREE];
                // back-face cull each free quad against the camera
                for (int i = 0; i < free.count; i++) {
                    int o = i * 12, f = i * 3;
                    // Vertex 0 serves as a point on the quad's plane. The small negative bound
                    // keeps edge-on quads drawn.
                    boolean facingAway = (wx - free.pos[o]) * free.face[f]
                            + (wy - free.pos[o + 1]) * free.face[f + 1]
                            + (wz - free.pos[o + 2]) * free.face[f + 2] < -1e-7f;
                    if (!facingAway) emit(free, i, m, nm, buffer, light, 255);
                }
            }
            PlanetProfile.add(PlanetProfile.Kind.CLIENT_DRAW, t0);
        }
    }

    /** Emits every flying block's quads under its own transform (a 3x3 matrix,
     *  a translation and a size), skipping cullface quads whose face plane the
     *  camera is behind. */
    static final class FlyerGeometry implements SubmitNodeCollector.CustomGeometryRenderer {
        final PlanetClientData data;
        final boolean translucent;
        int light;

        FlyerGeometry(PlanetClientData data, boolean translucent) {
            this.data = data;
            this.translucent = translucent;
        }

        @Override
        public void render(PoseStack.Pose pose, VertexConsumer buffer) {
            long t0 = PlanetProfile.start();
            Matrix4f pm = pose.pose();
            Matrix3f pn = pose.normal();
            PlanetClientData d = data;
            float camX = d.flyCamX, camY = d.flyCamY, camZ = d.flyCamZ;
            float[] t = d.flyT;
            for (int f = 0; f < d.flyCount; f++) {
                BlockQuads bq = d.flyQuads[f];
                Quads q = translucent ? bq.translucent : bq.solid;
                if (q.count == 0) continue;
                int[] cull = translucent ? bq.translucentCull : bq.solidCull;
                int[] tints = d.flyTints[f];
                // Each flyer takes 13 floats in flyT: the 3x3 r row by row, then tx, ty, tz, then
                // size.
                int o = f * 13;
                float r00 = t[o], r01 = t[o + 1], r02 = t[o + 2];
                float r10 = t[o + 3], r11 = t[o + 4], r12 = t[o + 5];
                float r20 = t[o + 6], r21 = t[o + 7], r22 = t[o + 8];
                float tx = t[o + 9], ty = t[o + 10], tz = t[o + 11];
                float size = t[o + 12];
                // camera into the block's local frame; a zero size maps it to the origin
                float inv = size > 1e-9f ? 1f / size : 0f;
                float lx = camX - tx, ly = camY - ty, lz = camZ - tz;
                // r holds a rotation scaled by size, so applying its transpose to (cam - t) and
                // dividing by size twice gives the camera in the block's unit frame. Example: r =
                // 2·I, t = 0 and camera (3,0,0) give bx = 6/4 = 1.5.
                float bx = (r00 * lx + r10 * ly + r20 * lz) * inv * inv;
                float by = (r01 * lx + r11 * ly + r21 * lz) * inv * inv;
                float bz = (r02 * lx + r12 * ly + r22 * lz) * inv * inv;
                for (int i = 0; i < q.count; i++) {
                    int c = cull[i];
                    if (c >= 0) {
                        // skip when the camera is behind the cullface plane
                        Direction dd = DIRS[c];
                        // Block quads are centered on the origin at unit size, so every cullface
                        // plane lies half a block out along its direction.
                        float facePos = 0.5f;
                        float along = dd.getStepX() * bx + dd.getStepY() * by + dd.getStepZ() * bz;
                        // The 1e-4 margin keeps a face drawn when the camera sits on its plane. A
                        // camera at bx = 1.5 keeps east cullface quads, and one at bx = 0.2 drops
                        // them.
                        if (along < facePos - 1e-4f) continue;
                    }
                    emitTransformed(q, i, pm, pn, r00, r01, r02, r10, r11, r12,
                            r20, r21, r22, tx, ty, tz, buffer, light, tints);
                }
            }
            PlanetProfile.add(PlanetProfile.Kind.CLIENT_DRAW, t0);
        }

        /**
         * Cached once, so the cull test does not clone Direction.values() for every quad.
         */
        private static final Direction[] DIRS = Direction.values();

        // vertices go through r·pos + t, then the pose matrices
        private static void emitTransformed(Quads q, int i, Matrix4f m, Matrix3f nm,
                                            float r00, float r01, float r02,
                                            float r10, float r11, float r12,
                                            float r20, float r21, float r22,
                                            float tx, float ty, float tz,
                                            VertexConsumer buffer, int light, int[] tints) {
            float lnx = q.nrm[i * 3], lny = q.nrm[i * 3 + 1], lnz = q.nrm[i * 3 + 2];
            // The normal goes through the same r as the vertices, so any scale in r has to be
            // divided back out before the pose normal matrix.
            float fx = r00 * lnx + r01 * lny + r02 * lnz, fy = r10 * lnx + r11 * lny + r12 * lnz, fz = r20 * lnx + r21 * lny + r22 * lnz;
            // renormalize after r, which may carry scale
            float fl = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
            // A zero-length result is left as is rather than divided by zero.
            if (fl > 1e-12f) { fx /= fl; fy /= fl; fz /= fl; }
            float nx = nm.m00() * fx + nm.m10() * fy + nm.m20() * fz;
            float ny = nm.m01() * fx + nm.m11() * fy + nm.m21() * fz;
            float nz = nm.m02() * fx + nm.m12() * fy + nm.m22() * fz;
            int e = q.emit[i];
            int l = e > 0 ? LightCoordsUtil.max(light, LightCoordsUtil.pack(e, 0)) : light;
            // resolve the tint index against this block's tints, else keep the baked color
            int tIdx = q.tint[i];
            // Flyer quads keep their tint index, so tints are resolved here for each flyer on
            // every draw.
            int c = tIdx >= 0 && tIdx < tints.length && tints[tIdx] != -1 ? (0xFF000000 | tints[tIdx]) : q.color[i];
            int o = i * 12, u = i * 8;
            for (int v = 0; v < 4; v++) {
                float x0 = q.pos[o], y0 = q.pos[o + 1], z0 = q.pos[o + 2];
                float x = r00 * x0 + r01 * y0 + r02 * z0 + tx;
                float y = r10 * x0 + r11 * y0 + r12 * z0 + ty;
                float z = r20 * x0 + r21 * y0 + r22 * z0 + tz;
                buffer.addVertex(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                        m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                        m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                        c, q.uv[u], q.uv[u + 1], OverlayTexture.NO_OVERLAY, l, nx, ny, nz);
                o += 3;
                u += 2;
            }
        }
    }
}
