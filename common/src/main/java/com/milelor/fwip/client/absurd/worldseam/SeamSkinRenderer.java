/*
 * Draws a seam-skin block entity by rebuilding its original block's baked model as custom geometry
 * with the cut region removed. extractRenderState looks up a mesh in a static weak cache and
 * rebuilds it when the entity's version or original state no longer matches; it also samples one
 * packed light for each neighbour and one for the block itself. build gathers the model's quads,
 * skips faces hidden by neighbours, and split turns each quad into an 8x8 grid, keeping only cells
 * whose centre lies outside the cut. submit sends a cutout pass and, when any kept cell is
 * translucent, a translucent pass, and emit picks the matching cells for each pass.
 */
package com.milelor.fwip.client.absurd.worldseam;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamGeometry;
import com.milelor.fwip.dart.behavior.absurd.worldseam.SeamSkinBlockEntity;
import com.milelor.fwip.dart.behavior.absurd.worldseam.WorldSeamDart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Draws a seam skin as the original block's model: each baked quad is split
 * into an 8x8 grid of sub-faces sampled bilinearly from the original quad,
 * and the sub-faces whose centre lies inside the seam's cut are left out.
 *
 * Submitted as custom geometry, with one light value per light slot.
 */
public final class SeamSkinRenderer implements BlockEntityRenderer<SeamSkinBlockEntity, SeamSkinRenderer.State> {
  /**
   * Each source quad yields up to SPLIT*SPLIT = 64 sub-faces, each with its own four vertices.
   */
  private static final int SPLIT = 8;
  /**
   * One shared random source, reseeded from the block position before each parts lookup, so a
   * given position picks the same model parts on every rebuild.
   */
  private static final RandomSource RANDOM = RandomSource.create(42);

  /** The meshed skin: positions are block-local; the per-quad arrays index
      quad-major. Immutable once built — rebuilt whenever the skin's version
      or original state changes. */
  private static final class Mesh {
    final int version;
    final BlockState original;
    final float[] pos; // quads*4 verts x 3
    final float[] uv; // quads*4 verts x 2 (absolute atlas u, v)
    final int[] color; // quads: ARGB (-1 when not tinted)
    final byte[] slot; // quads: light slot (Direction ordinal, 6 = null)
    final byte[] normal; // quads x 3: the quad's direction
    final boolean[] translucent;
    final int quads;

    /**
     * Copies the builder's arrays trimmed to their used length, so the mesh holds exactly quads
     * entries per per-quad array.
     */
    Mesh(int version, BlockState original, SeamSkinRenderer.Builder b) {
      this.version = version;
      this.original = original;
      this.pos = b.pos.toArray();
      this.uv = b.uv.toArray();
      this.color = b.color.toArray();
      this.slot = b.slot.toArray();
      this.normal = b.normal.toArray();
      // Translucency is kept as one boolean per sub-face so emit can split the two passes without
      // re-reading layers.
      this.translucent = new boolean[b.quads];
      for (int i = 0; i < b.quads; i++) {
        this.translucent[i] = b.trans.data[i] != 0;
      }
      this.quads = b.quads;
    }
  }

  /** Cache per BlockEntity; each entry carries the skin's version and
      original state, so it is rebuilt when either changes. */
  private static final Map<SeamSkinBlockEntity, Mesh> CACHE = new WeakHashMap<>();

  public static final class State extends BlockEntityRenderState {
    /** Null = nothing to draw. */
    @Nullable Mesh mesh;
    /** Packed light per light slot (Direction ordinal: the neighbour on that
        side; 6: the skin block itself). */
    final int[] light = new int[7];
  }

  /**
   * The context is not used; this renderer loads its models through the game instance in build.
   */
  public SeamSkinRenderer(BlockEntityRendererProvider.Context context) {}

  @Override
  public State createRenderState() {
    return new State();
  }

  @Override
  public void extractRenderState(SeamSkinBlockEntity be, State s, float pt,
                                 Vec3 camera,
                                 ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
    BlockEntityRenderer.super.extractRenderState(be, s, pt, camera, crumbling);
    // Reset first so a reused state draws nothing when the level is not a client level or the
    // original block is air.
    s.mesh = null;
    if (be.getLevel() instanceof ClientLevel level
        && !be.original().isAir()) {
      Mesh m = CACHE.get(be);
      // The original state is compared by reference, and a missing entry also triggers a build.
      if (m == null || m.version != be.version || m.original != be.original()) {
        m = build(level, be);
        CACHE.put(be, m);
      }
      s.mesh = m;
      // One light sample per light slot.
      BlockPos p = be.getBlockPos();
      // Light per face slot comes from the neighbour on that side, which is the block the face
      // points into; index 6 takes the skin's own position.
      for (Direction d : Direction.values()) {
        s.light[d.ordinal()] = light(level, p.relative(d));
      }
      s.light[6] = light(level, p);
    }
  }

  /**
   * Packs block light first and sky light second from the level's brightness at that position.
   */
  private static int light(Level level, BlockPos p) {
    return LightCoordsUtil.pack(level.getBrightness(LightLayer.BLOCK, p),
        level.getBrightness(LightLayer.SKY, p));
  }

  @Override
  public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector,
                     CameraRenderState camera) {
    Mesh m = s.mesh;
    if (m == null || m.quads == 0) {
      return;
    }
    // Copy the reused light array; the geometry is emitted after submit returns.
    int[] light = s.light.clone();
    // The cutout pass emits only sub-faces not marked translucent.
    collector.submitCustomGeometry(poseStack, RenderTypes.entityCutoutCull(TextureAtlas.LOCATION_BLOCKS),
        (pose, buf) -> emit(pose, buf, m, light, false));
    boolean anyTrans = false;
    for (boolean t : m.translucent) {
      anyTrans |= t;
    }
    // The second pass is submitted only when at least one kept sub-face is translucent; otherwise
    // it would emit nothing.
    if (anyTrans) {
      collector.submitCustomGeometry(poseStack,
          RenderTypes.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS),
          (pose, buf) -> emit(pose, buf, m, light, true));
    }
  }

  private static void emit(PoseStack.Pose pose, VertexConsumer buf, Mesh m,
                           int[] light, boolean translucent) {
    for (int q = 0; q < m.quads; q++) {
      // The same mesh feeds both passes, so each call skips sub-faces of the other kind.
      if (m.translucent[q] != translucent) {
        continue;
      }
      float nx = m.normal[q * 3];
      float ny = m.normal[q * 3 + 1];
      float nz = m.normal[q * 3 + 2];
      int c = m.color[q];
      // The slot picks the light sampled in extractRenderState, e.g. a face culled against its
      // north neighbour reads that neighbour's light, and slot 6 reads the skin's own.
      int l = light[m.slot[q]];
      for (int i = 0; i < 4; i++) {
        // Vertex i of sub-face q starts at float (q*4+i)*3 in pos and (q*4+i)*2 in uv, e.g. q=2,
        // i=1 gives 27 and 18.
        int pi = (q * 4 + i) * 3;
        int ui = (q * 4 + i) * 2;
        buf.addVertex(pose, m.pos[pi], m.pos[pi + 1], m.pos[pi + 2])
            .setColor(c)
            .setUv(m.uv[ui], m.uv[ui + 1])
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(l)
            .setNormal(pose, nx, ny, nz);
      }
    }
  }

  private static Mesh build(ClientLevel level, SeamSkinBlockEntity be) {
    Builder b = new Builder();
    BlockState st = be.original();
    // Only model-shaped blocks have baked quads to split; others get an empty mesh.
    if (st.getRenderShape() != RenderShape.MODEL) {
      // Non-model blocks still get a cache entry with zero quads, so extraction does not rebuild
      // every frame and submit returns at once.
      return new Mesh(be.version, st, b);
    }
    BlockPos pos = be.getBlockPos();
    SeamGeometry g = be.geometry();
    double width = be.width();
    double depth = be.depth();
    double front = be.front();

    BlockStateModel model = Minecraft.getInstance().getModelManager()
        .getBlockStateModelSet().get(st);
    List<BlockStateModelPart> parts = new ArrayList<>();
    // Seed mixes the three coordinates, so the choice of parts does not depend on earlier builds.
    RANDOM.setSeed(pos.getX() * 3129871L ^ pos.getZ() * 116129781L ^ pos.getY());
    model.collectParts(RANDOM, parts);
    BlockColors colors = Minecraft.getInstance().getBlockColors();

    for (BlockStateModelPart part : parts) {
      for (Direction d : Direction.values()) {
        List<BakedQuad> quads = part.getQuads(d);
        if (quads.isEmpty()) {
          continue;
        }
        // Cull against the neighbour; a neighbouring skin counts as its original.
        BlockPos np = pos.relative(d);
        BlockState n = level.getBlockState(np);
        // A neighbouring skin is culled against as the block it stands for when originalAt finds
        // one, so faces between two skins hide as their originals would.
        if (n.is(WorldSeamDart.SKIN.get())) {
          BlockState o = SeamSkinBlockEntity.originalAt(level, np);
          if (o != null) {
            n = o;
          }
        }
        // Faces the neighbour hides are dropped before splitting, so they never reach the mesh.
        if (!Block.shouldRenderFace(st, n, d)) {
          continue;
        }
        for (BakedQuad q : quads) {
          // A culled face's slot is its direction's ordinal, which matches the index used for
          // neighbour light.
          split(b, q, st, pos, level, colors, g, width, depth, front, (byte) d.ordinal());
        }
      }
      // Quads without a cull face use the skin block's own light slot.
      for (BakedQuad q : part.getQuads(null)) {
        split(b, q, st, pos, level, colors, g, width, depth, front, (byte) 6);
      }
    }
    return new Mesh(be.version, st, b);
  }

  private static void split(Builder b, BakedQuad q, BlockState st, BlockPos pos,
                            BlockAndTintGetter level, BlockColors colors,
                            SeamGeometry g, double width, double depth, double front,
                            byte slot) {
    BakedQuad.MaterialInfo m = q.materialInfo();
    int color = -1;
    // Untinted quads keep -1, opaque white, so setColor leaves the texture unchanged.
    if (m.tintIndex() >= 0) {
      BlockTintSource t = colors.getTintSource(st, m.tintIndex());
      if (t != null) {
        // The tint colour gets full alpha OR-ed in, so it is drawn opaque.
        color = 0xFF000000 | t.colorInWorld(st, level, pos);
      }
    }
    boolean translucent = m.layer() == ChunkSectionLayer.TRANSLUCENT;
    Direction d = q.direction();
    float[] px = new float[4], py = new float[4], pz = new float[4];
    float[] pu = new float[4], pv = new float[4];
    for (int i = 0; i < 4; i++) {
      Vector3fc p = q.position(i);
      px[i] = p.x();
      py[i] = p.y();
      pz[i] = p.z();
      long uv = q.packedUV(i);
      pu[i] = UVPair.unpackU(uv);
      pv[i] = UVPair.unpackV(uv);
    }
    // a and c are fractions across the quad's two corner axes; e.g. a = 3 spans 0.375 to 0.5, with
    // centre 0.4375.
    for (int a = 0; a < SPLIT; a++) {
      float a0 = a / (float) SPLIT;
      float a1 = (a + 1) / (float) SPLIT;
      for (int c = 0; c < SPLIT; c++) {
        float c0 = c / (float) SPLIT;
        float c1 = (c + 1) / (float) SPLIT;
        float am = (a0 + a1) * 0.5f;
        float cm = (c0 + c1) * 0.5f;
        float mx = bl(px, am, cm), my = bl(py, am, cm), mz = bl(pz, am, cm);
        // Keep only the sub-faces whose centre lies outside the cut.
        Vec3 w = new Vec3(pos.getX() + mx, pos.getY() + my, pos.getZ() + mz);
        if (!g.inCut(w, width, depth, front)) {
          // Corners go (0,0), (1,0), (1,1), (0,1), matching vertices 0 to 3 in bl, so each
          // sub-face keeps the source quad's winding and face culling still holds.
          float[][] corners = {{a0, c0}, {a1, c0}, {a1, c1}, {a0, c1}};
          for (float[] k : corners) {
            b.pos.add(bl(px, k[0], k[1]));
            b.pos.add(bl(py, k[0], k[1]));
            b.pos.add(bl(pz, k[0], k[1]));
            b.uv.add(bl(pu, k[0], k[1])); // absolute atlas u
            b.uv.add(bl(pv, k[0], k[1])); // absolute atlas v
          }
          b.color.add(color);
          b.slot.add(slot);
          // The normal is the face direction's unit step, one of -1, 0 or 1 per axis.
          b.normal.add((byte) d.getStepX());
          b.normal.add((byte) d.getStepY());
          b.normal.add((byte) d.getStepZ());
          b.trans.add((byte) (translucent ? 1 : 0));
          b.quads++;
        }
      }
    }
  }

  /**
   * Bilinear blend of the four corner values: (0,0) returns v[0], (1,0) v[1], (1,1) v[2], (0,1)
   * v[3], and (0.5,0.5) returns their average.
   */
  private static float bl(float[] v, float a, float c) {
    return (1 - a) * (1 - c) * v[0] + a * (1 - c) * v[1] + a * c * v[2] + (1 - a) * c * v[3];
  }

  @Override
  public boolean shouldRenderOffScreen() {
    return false;
  }

  @Override
  public int getViewDistance() {
    // Skins beyond 96 blocks from the camera are not rendered.
    return 96;
  }

  /** Forget every cached mesh. */
  static void clear() {
    // The next extraction for each skin then builds a fresh mesh.
    CACHE.clear();
  }

  /**
   * Parallel growable arrays; each kept sub-face adds 12 pos floats, 8 uv floats, one colour, one
   * slot, three normal bytes and one translucency byte, and bumps quads.
   */
  private static final class Builder {
    final Floats pos = new Floats();
    final Floats uv = new Floats();
    final Ints color = new Ints();
    final Bytes slot = new Bytes();
    final Bytes normal = new Bytes();
    final Bytes trans = new Bytes();
    int quads;
  }

  private static final class Floats {
    float[] data = new float[256];
    int size;

    void add(float v) {
      // When full, capacity doubles before the write, so add never overflows; toArray returns only
      // the used length. The Ints and Bytes helpers below follow the same scheme.
      if (size == data.length) {
        data = Arrays.copyOf(data, size * 2);
      }
      data[size++] = v;
    }

    float[] toArray() {
      return Arrays.copyOf(data, size);
    }
  }

  private static final class Ints {
    int[] data = new int[64];
    int size;

    void add(int v) {
      if (size == data.length) {
        data = Arrays.copyOf(data, size * 2);
      }
      data[size++] = v;
    }

    int[] toArray() {
      return Arrays.copyOf(data, size);
    }
  }

  private static final class Bytes {
    byte[] data = new byte[192];
    int size;

    void add(byte v) {
      if (size == data.length) {
        data = Arrays.copyOf(data, size * 2);
      }
      data[size++] = v;
    }

    byte[] toArray() {
      return Arrays.copyOf(data, size);
    }
  }
}
