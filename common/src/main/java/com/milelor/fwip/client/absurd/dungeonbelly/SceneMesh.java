/*
 * Turns a block volume into two flat vertex lists, one for cutout quads and one for translucent
 * quads, which can be redrawn any number of times. build scans y, then z, then x. For each model
 * block it collects parts using a position-seeded random, keeps faces that Block.shouldRenderFace
 * allows against the Source neighbour, and lights each face from the neighbouring cell. add
 * appends each quad's data to the Builder for its layer. The constructor trims both builders into
 * fixed arrays, and submit replays them through emit against the block atlas. Positions are
 * relative to the volume origin ox, oy, oz.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3fc;

/**
 * A captured cuboid of world blocks, re-emitted as custom geometry. The blocks are
 * already textured and lit when captured.
 *
 * Only block models are captured. Fluids, block entities and anything not in
 * {@code RenderShape.MODEL} are skipped.
 */
final class SceneMesh {
    /**
     * Shared and reseeded for every block, so the chosen parts depend only on the block position.
     */
    private static final RandomSource RANDOM = RandomSource.create(42L);

    /**
     * Per-vertex data: pos has 12 floats per quad (4 × xyz) and uv has 8. Color and light hold one
     * entry per quad, and normal holds 3 bytes per quad.
     */
    private final float[] cutPos;
    private final float[] transPos;
    private final float[] cutUv;
    private final float[] transUv;
    private final int[] cutColor;
    private final int[] cutLight;
    private final int[] transColor;
    private final int[] transLight;
    private final byte[] cutNormal;
    private final byte[] transNormal;
    final int cutQuads;
    final int transQuads;
    /**
     * The volume's minimum corner in world coordinates; stored positions are offsets from it.
     */
    final int ox;
    final int oy;
    final int oz;

    private SceneMesh(int ox, int oy, int oz, Builder cut, Builder trans) {
        this.ox = ox; this.oy = oy; this.oz = oz;
        cutPos = cut.pos.toArray();
        cutUv = cut.uv.toArray();
        cutColor = cut.color.toArray();
        cutLight = cut.light.toArray();
        cutNormal = cut.normal.toArray();
        cutQuads = cut.quads;
        transPos = trans.pos.toArray();
        transUv = trans.uv.toArray();
        transColor = trans.color.toArray();
        transLight = trans.light.toArray();
        transNormal = trans.normal.toArray();
        transQuads = trans.quads;
    }

    boolean isEmpty() {
        return cutQuads == 0 && transQuads == 0;
    }

    /** Capture the [x0,x1) x [y0,y1) x [z0,z1) volume. {@code src} supplies blocks and light. */
    static SceneMesh build(Source src, int x0, int y0, int z0, int x1, int y1, int z1) {
        Builder cut = new Builder();
        Builder trans = new Builder();
        BlockStateModelSet models = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        BlockColors colors = Minecraft.getInstance().getBlockColors();
        List<BlockStateModelPart> parts = new ArrayList<>();

        for (int y = y0; y < y1; y++) {
            for (int z = z0; z < z1; z++) {
                for (int x = x0; x < x1; x++) {
                    BlockState s = src.state(x, y, z);
                    // Air and non-MODEL shapes produce no geometry.
                    if (s.isAir() || s.getRenderShape() != RenderShape.MODEL) continue;

                    BlockStateModel model = models.get(s);
                    parts.clear();
                    // Mixes x, z and y into the seed so random model variants are the same on
                    // every capture of the same block.
                    RANDOM.setSeed(x * 3129871L ^ z * 116129781L ^ y);
                    model.collectParts(RANDOM, parts);

                    for (BlockStateModelPart part : parts) {
                        // Skip faces the neighbour hides.
                        for (Direction d : Direction.values()) {
                            List<BakedQuad> quads = part.getQuads(d);
                            if (quads.isEmpty()) continue;
                            // The neighbour can lie one step outside the volume, so Source must
                            // answer for those cells too.
                            BlockState n = src.state(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
                            if (!Block.shouldRenderFace(s, n, d)) continue;
                            // Sample light at the face, not the block.
                            int light = src.light(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
                            // Offsets are block-local; a block at x0 + 2 gets bx 2.
                            for (BakedQuad q : quads) add(q, s, x - x0, y - y0, z - z0, light, colors, cut, trans);
                        }
                        // Quads with no cull face are always kept and are lit at the block itself.
                        List<BakedQuad> free = part.getQuads(null);
                        if (!free.isEmpty()) {
                            int light = src.light(x, y, z);
                            for (BakedQuad q : free) add(q, s, x - x0, y - y0, z - z0, light, colors, cut, trans);
                        }
                    }
                }
            }
        }
        return new SceneMesh(x0, y0, z0, cut, trans);
    }

    private static void add(BakedQuad q, BlockState s, int bx, int by, int bz, int light,
                            BlockColors colors, Builder cut, Builder trans) {
        BakedQuad.MaterialInfo m = q.materialInfo();
        // Only the TRANSLUCENT layer goes to trans; every other layer is drawn as cutout.
        Builder b = m.layer() == ChunkSectionLayer.TRANSLUCENT ? trans : cut;
        int color = 0xffffffff;
        // The tint colour gets full alpha. A missing tint source, or an index below 0, leaves the
        // quad white.
        if (m.tintIndex() >= 0) {
            BlockTintSource t = colors.getTintSource(s, m.tintIndex());
            if (t != null) {
                // Tint is baked at capture time.
                color = 0xff000000 | t.color(s);
            }
        }
        if (m.lightEmission() > 0) {
            // Emissive blocks get at least their own emission as block light.
            int bl = Math.max(LightCoordsUtil.block(light), m.lightEmission());
            // For example, face block light 3 with emission 10 becomes block light 10, and sky
            // light is kept.
            light = LightCoordsUtil.pack(bl, LightCoordsUtil.sky(light));
        }
        // Four vertices per quad; quad positions are in block units and are added to the block
        // offset.
        for (int i = 0; i < 4; i++) {
            Vector3fc p = q.position(i);
            b.pos.add(bx + p.x());
            b.pos.add(by + p.y());
            b.pos.add(bz + p.z());
            long uv = q.packedUV(i);
            b.uv.add(UVPair.unpackU(uv));
            b.uv.add(UVPair.unpackV(uv));
        }
        b.color.add(color);
        b.light.add(light);
        // The normal comes from the face direction as -1/0/1 steps, not from the vertex positions.
        Direction d = q.direction();
        b.normal.add((byte) d.getStepX());
        b.normal.add((byte) d.getStepY());
        b.normal.add((byte) d.getStepZ());
        b.quads++;
    }

    /**
     * Both layers sample the block atlas with back-face culling.
     */
    static final RenderType CUT = RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS);
    static final RenderType TRANS = RenderTypes.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS);

    /**
     * Empty layers are not submitted; the lambdas read the frozen arrays each time they run.
     */
    void submit(PoseStack poseStack, SubmitNodeCollector collector) {
        if (cutQuads > 0) {
            collector.submitCustomGeometry(poseStack, CUT,
                    (pose, buf) -> emit(pose, buf, cutPos, cutUv, cutColor, cutLight, cutNormal, cutQuads));
        }
        if (transQuads > 0) {
            collector.submitCustomGeometry(poseStack, TRANS,
                    (pose, buf) -> emit(pose, buf, transPos, transUv, transColor, transLight, transNormal, transQuads));
        }
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer buf, float[] pos, float[] uv,
                             int[] color, int[] light, byte[] normal, int quads) {
        for (int q = 0; q < quads; q++) {
            float nx = normal[q * 3], ny = normal[q * 3 + 1], nz = normal[q * 3 + 2];
            int c = color[q], l = light[q];
            for (int i = 0; i < 4; i++) {
                // Index example: quad 2, vertex 1 reads pos from 27 and uv from 18.
                int pi = (q * 4 + i) * 3;
                int ui = (q * 4 + i) * 2;
                buf.addVertex(pose, pos[pi], pos[pi + 1], pos[pi + 2])
                        .setColor(c).setUv(uv[ui], uv[ui + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(l)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }

    /**
     * Supplies block states and packed light for any coordinate build asks about, including cells
     * just outside the volume.
     */
    interface Source {
        BlockState state(int x, int y, int z);
        int light(int x, int y, int z);
    }

    /** Per-layer quad data, kept in primitive growable arrays. */
    private static final class Builder {
        final Floats pos = new Floats();
        final Floats uv = new Floats();
        final Ints color = new Ints();
        final Ints light = new Ints();
        final Bytes normal = new Bytes();
        int quads;
    }

    /**
     * Growable float list that doubles when full; the 257th add grows it from 256 to 512 slots.
     */
    private static final class Floats {
        float[] data = new float[256];
        int n;

        void add(float v) {
            if (n == data.length) data = Arrays.copyOf(data, n * 2);
            data[n++] = v;
        }

        /**
         * Returns a copy trimmed to the n values written.
         */
        float[] toArray() {
            return Arrays.copyOf(data, n);
        }
    }

    private static final class Ints {
        int[] data = new int[64];
        int n;

        void add(int v) {
            if (n == data.length) data = Arrays.copyOf(data, n * 2);
            data[n++] = v;
        }

        int[] toArray() {
            return Arrays.copyOf(data, n);
        }
    }

    private static final class Bytes {
        /**
         * Starts at 192 bytes, which is 64 quads of three normal components.
         */
        byte[] data = new byte[192];
        int n;

        void add(byte v) {
            if (n == data.length) data = Arrays.copyOf(data, n * 2);
            data[n++] = v;
        }

        byte[] toArray() {
            return Arrays.copyOf(data, n);
        }
    }

    /**
     * build treats this state as empty space.
     */
    static BlockState air() {
        return Blocks.AIR.defaultBlockState();
    }
}
