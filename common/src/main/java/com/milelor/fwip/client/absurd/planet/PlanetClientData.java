/*
 * Caches what the client needs to draw one personal planet, and is attached lazily to the planet
 * through of. refresh is the update entry point. It rebuilds the chunked shell meshes from the
 * planet grid, and then rebuilds block entities and the rim list when the planet's blocksVersion
 * moves. The shell rebuild is full when the grid object or the static generation changes, and
 * otherwise covers only the chunks around drained edits. Per-state quads and per-block tints are
 * memoised and dropped together when generation is bumped. The surface cubemap and extent box are
 * rebuilt on lookup when their version stamps go stale.
 */
package com.milelor.fwip.client.absurd.planet;

import com.milelor.fwip.dart.behavior.absurd.planet.PersonalPlanet;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetBlock;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetGrid;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetLayout;
import com.milelor.fwip.dart.behavior.absurd.planet.PlanetRotations;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Client-side render cache for a personal planet: per-state quads, per-block tints, chunked shell meshes, fluids,
 * block entities and the surface outline.
 */
final class PlanetClientData {
    /**
     * Shared by every instance: bumping it makes each instance clear its quad and tint caches on
     * its next checkGeneration, and forces a full chunk rebuild on its next refresh.
     */
    static int generation;
    /**
     * Keyed by state identity; each value has one slot per rotation, filled lazily by quads.
     */
    private final Map<BlockState, PlanetMesh.CellQuads[]> cellQuads = new IdentityHashMap<>();
    private final Map<BlockState, PlanetMesh.BlockQuads> flyQuadCache = new IdentityHashMap<>();
    private final Int2ObjectMap<int[]> tints = new Int2ObjectOpenHashMap<>();
    /**
     * Starts at -1 so the first checkGeneration call always records the current generation.
     */
    private int quadsGeneration = -1;

    /**
     * Reuses the instance already stored in planet.clientData; any other value there, including
     * null, is replaced by a new instance.
     */
    static PlanetClientData of(PersonalPlanet planet) {
        if (planet.clientData instanceof PlanetClientData d) return d;
        PlanetClientData d = new PlanetClientData();
        planet.clientData = d;
        return d;
    }

    /**
     * The three caches are cleared together, so a quad set and a tint array from different
     * generations are never mixed.
     */
    private void checkGeneration() {
        if (quadsGeneration != generation) {
            cellQuads.clear();
            flyQuadCache.clear();
            tints.clear();
            quadsGeneration = generation;
        }
    }

    PlanetMesh.CellQuads quads(PersonalPlanet planet, BlockState state, int rot) {
        checkGeneration();
        // The array size is PlanetRotations.COUNT, so rot must lie in 0..COUNT-1 or the lookup
        // throws.
        PlanetMesh.CellQuads[] perRot = cellQuads.computeIfAbsent(state, k -> new PlanetMesh.CellQuads[PlanetRotations.COUNT]);
        PlanetMesh.CellQuads q = perRot[rot];
        // Built once per state and rotation at the grid's current cell size; a later change of
        // cell size is only picked up after generation is bumped.
        if (q == null) perRot[rot] = q = PlanetMesh.cell(state, rot, (float) planet.grid().cell);
        return q;
    }

    PlanetMesh.BlockQuads flyQuads(BlockState state) {
        checkGeneration();
        PlanetMesh.BlockQuads q = flyQuadCache.get(state);
        if (q == null) flyQuadCache.put(state, q = PlanetMesh.block(state));
        return q;
    }

    int[] tintsOf(PersonalPlanet planet, PlanetBlock b) {
        checkGeneration();
        int[] t = tints.get(b.index);
        // The cache is keyed by block index, so the state seen when the tints were built is kept
        // in tintStates and compared by identity; a different block reusing the same index with
        // another state gets fresh tints.
        if (t == null || tintStates.get(b.index) != b.state) {
            t = PlanetMesh.tints(planet, b);
            tints.put(b.index, t);
            tintStates.put(b.index, b.state);
        }
        return t;
    }

    /**
     * Parallel to tints under the same keys, but not cleared by checkGeneration; a stale state
     * here only causes a recompute, never a wrong reuse.
     */
    private final Int2ObjectMap<BlockState> tintStates = new Int2ObjectOpenHashMap<>();

    /**
     * Shell meshes split into chunks of CHUNK cells per axis; only chunks marked dirty are rebuilt.
     */
    static final int CHUNK = 8;

    /**
     * Seven quad lists per pass: slots 0 to 5 follow Direction ordinals and hold faces that can be
     * culled, and slot 6 holds quads not tied to a face. The bounds are inclusive cell
     * coordinates.
     */
    static final class Chunk {
        final PlanetMesh.Quads[] cutout = new PlanetMesh.Quads[7];
        final PlanetMesh.Quads[] translucent = new PlanetMesh.Quads[7];
        final int x0, y0, z0, x1, y1, z1;
        boolean dirty = true;
        boolean empty = true;

        Chunk(int x0, int y0, int z0, int x1, int y1, int z1) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            for (int i = 0; i < 7; i++) {
                cutout[i] = new PlanetMesh.Quads();
                translucent[i] = new PlanetMesh.Quads();
            }
        }

        /**
         * Uses Direction ordinal order (down, up, north, south, west, east) with the point in cell
         * coordinates. A down face of any cell here sits at or below y1 - 0.5, so a point above
         * that plane cannot see any down face, and the other cases mirror this per axis.
         */
        boolean mayFace(int dir, float cx, float cy, float cz) {
            return switch (dir) {
                case 0 -> cy < y1 - 0.5f; case 1 -> cy > y0 + 0.5f;
                case 2 -> cz < z1 - 0.5f; case 3 -> cz > z0 + 0.5f;
                case 4 -> cx < x1 - 0.5f; default -> cx > x0 + 0.5f;
            };
        }
    }

    /**
     * Indexed by chunk key; slots for chunks that never held an occupied or edited cell stay null.
     */
    Chunk[] chunks = new Chunk[0];
    /**
     * Dense list of the non-null chunks in creation order; only the first chunkCount entries are
     * valid.
     */
    Chunk[] chunkList = new Chunk[0];
    int chunkCount;
    private int chunksPerAxis;
    final PlanetMesh.ShellGeometry cutoutGeo = new PlanetMesh.ShellGeometry(this, false);
    final PlanetMesh.ShellGeometry translucentGeo = new PlanetMesh.ShellGeometry(this, true);

    private @Nullable PlanetGrid builtFor;
    private int builtGeneration = -1;
    /** Cell size and half-extent copied from the grid at the last full rebuild. */
    float cellSize = 0.0125f;
    int half = 1;

    /** Scratch buffer for the grid's pending changes. */
    private final IntArrayList changes = new IntArrayList();

    void refresh(PersonalPlanet planet) {
        PlanetGrid grid = planet.grid();
        // A different grid object or a bumped generation invalidates every chunk, because all
        // chunks were cut against the old grid's dimensions.
        boolean full = grid != builtFor || builtGeneration != generation;
        if (full) {
            builtFor = grid;
            builtGeneration = generation;
            checkGeneration();
            grid.trackChanges(true); // record edits from now on for incremental rebuilds
            cellSize = (float) grid.cell;
            half = grid.n;
            int dim = grid.dim;
            // Ceiling division: with dim 20 this gives (20 + 7) / 8 = 3 chunks per axis, so 27
            // slots.
            chunksPerAxis = (dim + CHUNK - 1) / CHUNK;
            // The old chunks are dropped; new ones are created only by markCell below.
            chunks = new Chunk[chunksPerAxis * chunksPerAxis * chunksPerAxis];
            chunkList = new Chunk[chunks.length];
            chunkCount = 0;
            // Only occupied cells create chunks, so empty regions never allocate quad lists.
            for (int idx = 0; idx < dim * dim * dim; idx++) {
                if (grid.ownerId(idx) != 0) markCell(grid, grid.xOf(idx), grid.yOf(idx), grid.zOf(idx));
            }
        } else {
            // An edit re-meshes only the chunks touching the cell AND its neighbours (faces live in the neighbour).
            grid.drainChanges(changes);
            for (int i = 0; i < changes.size(); i += 2) {
                int idx = changes.getInt(i);
                int x = grid.xOf(idx), y = grid.yOf(idx), z = grid.zOf(idx);
                markCell(grid, x, y, z);
                // Each of the six neighbours is marked as well; markCell ignores those that fall
                // outside the grid.
                for (Direction d : Direction.values())
                    markCell(grid, x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
            }
        }
        // Only chunks that exist can be dirty, so walking chunkList visits every chunk that needs
        // work.
        for (int k = 0; k < chunkCount; k++) {
            Chunk ch = chunkList[k];
            if (ch.dirty) {
                // Cleared before building, so a chunk marked again later is rebuilt on the next
                // refresh.
                ch.dirty = false;
                buildChunk(planet, grid, ch);
            }
        }
        // Compared with its own stamp, independent of the chunk rebuild, so block entities follow
        // blocksVersion even when no cell changed.
        if (planet.blocksVersion != beVersion) {
            beVersion = planet.blocksVersion;
            rebuildBlockEntities(planet);
        }
        if (planet.blocksVersion != rimVersion) {
            rimVersion = planet.blocksVersion;
            List<BlockPos> r = new ArrayList<>();
            // When two blocks share an origin, the later one in planet.blocks wins.
            byOrigin.clear();
            for (PlanetBlock b : planet.blocks)
                if (b.origin != null) byOrigin.put(b.origin.asLong(), b);
            for (PlanetBlock b : planet.blocks)
                if (b.origin != null && !byOrigin.containsKey(b.origin.above().asLong())) r.add(b.origin);
            rim = r;
        }
    }

    private void markCell(PlanetGrid grid, int x, int y, int z) {
        // Also guards neighbour coordinates one step past the edge.
        if (!grid.inRange(x, y, z)) return;
        int n = grid.n;
        // Coordinates run from -n, so adding n shifts them to a zero base before dividing. With n
        // = 10 and x = 7: (7 + 10) / 8 = 2.
        int ix = (x + n) / CHUNK, iy = (y + n) / CHUNK, iz = (z + n) / CHUNK;
        // Row-major key with x slowest and z fastest, matching the size of chunks.
        int key = (ix * chunksPerAxis + iy) * chunksPerAxis + iz;
        Chunk ch = chunks[key];
        if (ch == null) {
            // For ix = 2 and n = 10: x0 = 16 - 10 = 6, and x1 = min(10, 13) = 10, so the last
            // chunk along an axis may be shorter than CHUNK.
            int x0 = ix * CHUNK - n, y0 = iy * CHUNK - n, z0 = iz * CHUNK - n;
            chunks[key] = ch = new Chunk(x0, y0, z0, Math.min(n, x0 + CHUNK - 1), Math.min(n, y0 + CHUNK - 1),
                    Math.min(n, z0 + CHUNK - 1));
            chunkList[chunkCount++] = ch;
        }
        ch.dirty = true;
    }

    private void buildChunk(PersonalPlanet planet, PlanetGrid grid, Chunk ch) {
        // Every slot is cleared first, so a chunk whose cells were all removed ends up empty, not
        // with old quads.
        for (int i = 0; i < 7; i++) {
            ch.cutout[i].clear();
            ch.translucent[i].clear();
        }
        float c = (float) grid.cell;
        for (int x = ch.x0; x <= ch.x1; x++) {
            for (int y = ch.y0; y <= ch.y1; y++) {
                for (int z = ch.z0; z <= ch.z1; z++) {
                    int idx = grid.index(x, y, z);
                    PlanetBlock blk = grid.at(idx);
                    if (blk == null) continue;
                    float ox = x * c, oy = y * c, oz = z * c;
                    // Fluid cells take the separate fluid path, built from the fluid sprite
                    // instead of the block model.
                    if (!blk.state.getFluidState().isEmpty() && (blk.isFluid() || (Object) blk.state.getBlock() instanceof LiquidBlock)) {
                        fluidFaces(planet, grid, ch, blk, x, y, z, ox, oy, oz, c);
                        continue;
                    }
                    PlanetMesh.CellQuads q = quads(planet, blk.state, blk.rot);
                    if (q.empty) continue;
                    int[] t = tintsOf(planet, blk);
                    for (int d = 0; d < 6; d++) {
                        PlanetMesh.Quads qc = q.cutout[d], qt = q.translucent[d];
                        if (qc.count == 0 && qt.count == 0) continue;
                        Direction dir = DIRS[d];
                        // Looked up by coordinates, because the neighbour may lie outside this
                        // chunk.
                        PlanetBlock nb = grid.at(x + dir.getStepX(), y + dir.getStepY(), z + dir.getStepZ());
                        // A face is hidden behind a solid-render neighbour or behind another cell
                        // of the same block; fluid neighbours never hide it.
                        if (nb != null && !nb.isFluid()
                                && (nb.state.isSolidRender() || nb.state.getBlock() == blk.state.getBlock()))
                            continue;
                        for (int i = 0; i < qc.count; i++) ch.cutout[d].add(qc, i, ox, oy, oz, t);
                        for (int i = 0; i < qt.count; i++) ch.translucent[d].add(qt, i, ox, oy, oz, t);
                    }
                    // Slot 6 quads are copied without any neighbour test.
                    PlanetMesh.Quads fc = q.cutout[6], ft = q.translucent[6];
                    for (int i = 0; i < fc.count; i++) ch.cutout[6].add(fc, i, ox, oy, oz, t);
                    for (int i = 0; i < ft.count; i++) ch.translucent[6].add(ft, i, ox, oy, oz, t);
                }
            }
        }
        // Lets renderers skip chunks with no quads in any slot of either pass.
        boolean empty = true;
        for (int i = 0; i < 7; i++)
            if (ch.cutout[i].count > 0 || ch.translucent[i].count > 0) { empty = false; break; }
        ch.empty = empty;
    }

    /**
     * Cached once, because Direction.values() returns a new array on each call.
     */
    private static final Direction[] DIRS = Direction.values();
    /** Scratch for fluid quad building (avoids allocation). */
    private static final PlanetMesh.Quads ONE = new PlanetMesh.Quads();

    /**
     * Fluid cell: still sprite, top inset, per-face culling against same-fluid/solid neighbours. Routed to the
     * cutout or translucent pass by fluid type.
     */
    private void fluidFaces(PersonalPlanet planet, PlanetGrid grid, Chunk ch, PlanetBlock b, int x, int y, int z,
                            float ox, float oy, float oz, float c) {
        // Any fluid not tagged as lava is drawn with the water model and water colour.
        FluidState f = b.state.getFluidState();
        boolean lava = f.is(FluidTags.LAVA);
        Minecraft mc = Minecraft.getInstance();
        FluidModel model = mc.getModelManager().getFluidStateModelSet()
                .get(lava ? Fluids.LAVA.defaultFluidState() : Fluids.WATER.defaultFluidState());
        TextureAtlasSprite still = model.stillMaterial().sprite();
        int color;
        if (lava) {
            // Opaque white leaves the lava sprite untinted.
            color = 0xFFFFFFFF;
        } else {
            BlockPos at = b.origin != null ? b.origin : planet.blockPosition();
            // Alpha 0xBF over the biome water colour at the block's origin, or at the planet when
            // the block has none. Without a loaded level a fixed colour is used.
            color = 0xBF000000 | (mc.level == null ? 0x3F76E4 : BiomeColors.getAverageWaterColor(mc.level, at) & 0xFFFFFF);
        }
        // Gives the cell's outward direction, which is the face lowered to the fluid surface
        // height.
        Direction out = PlanetLayout.outward(x, y, z);
        // The outward face sits 6/16 of a cell from the centre instead of 8/16, leaving a visible
        // inset below the neighbouring block tops.
        float top = 6 / 16f; // fluid surface height above the cell centre, in cells
        for (Direction d : DIRS) {
            PlanetBlock nb = grid.at(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ());
            if (nb != null) {
                FluidState nf = nb.state.getFluidState();
                boolean sameFluid = !nf.isEmpty() && nf.is(lava ? FluidTags.LAVA : FluidTags.WATER);
                // With no neighbour the face is always drawn, so fluid at the shell edge is open
                // on that side.
                if (sameFluid || nb.state.isSolidRender()) continue; // faces between similar fluid / touching solid hidden
            }
            ONE.clear();
            // Positions are written already offset by the cell origin, so the adds below pass a
            // zero offset. Lava gets emission 15 and water 0.
            fluidQuad(ONE, d, out, top, ox, oy, oz, c, still, color, lava ? 15 : 0);
            // Lava goes to the cutout pass, water to the translucent pass.
            var front = lava ? ch.cutout[d.ordinal()] : ch.translucent[d.ordinal()];
            // The back quad faces the opposite way, so it is filed under the opposite direction's
            // slot and is culled with that direction.
            var back = lava ? ch.cutout[d.getOpposite().ordinal()] : ch.translucent[d.getOpposite().ordinal()];
            front.add(ONE, 0, 0f, 0f, 0f, PlanetMesh.NO_TINTS);  // side 0, outward normal
            back.add(ONE, 1, 0f, 0f, 0f, PlanetMesh.NO_TINTS);   // side 1 = reversed winding + flipped normal (back-face)
        }
    }

    private static void fluidQuad(PlanetMesh.Quads q, Direction d, Direction up, float top, float ox, float oy,
                                  float oz, float c, TextureAtlasSprite s, int color, int emit) {
        // A unit cell centred on the origin; the outward side is then pulled in to the fluid top.
        float[] lo = {-0.5f, -0.5f, -0.5f}, hi = {0.5f, 0.5f, 0.5f};
        int ua = up.getAxis().ordinal();
        // For up = UP the top of the box becomes 0.375; for up = DOWN its bottom becomes -0.375.
        // The other four faces keep ±0.5, so the side faces are shortened too.
        if (up.getAxisDirection() == Direction.AxisDirection.POSITIVE) hi[ua] = top; else lo[ua] = -top;
        int a = d.getAxis().ordinal();
        // The face lies on the box's high or low plane along its own axis.
        float plane = d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? hi[a] : lo[a];
        // The two remaining axes in cyclic order; for a Y face (a = 1) they are Z then X.
        int b1 = (a + 1) % 3, b2 = (a + 2) % 3;
        float[][] corners = new float[4][3];
        // Each corner maps to one sprite corner, so the whole still sprite covers the face at any
        // height.
        float[][] uv = {{s.getU0(), s.getV0()}, {s.getU0(), s.getV1()}, {s.getU1(), s.getV1()}, {s.getU1(), s.getV0()}};
        float[][] ab = {{lo[b1], lo[b2]}, {lo[b1], hi[b2]}, {hi[b1], hi[b2]}, {hi[b1], lo[b2]}};
        for (int v = 0; v < 4; v++) {
            corners[v][a] = plane;
            corners[v][b1] = ab[v][0];
            corners[v][b2] = ab[v][1];
        }
        // Negative faces start reversed, so both directions start with a winding that matches
        // their side.
        boolean flip = d.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
        for (int side = 0; side < 2; side++) { // front + reversed back
            q.ensure(q.count + 1);
            int i = q.count++;
            // The back quad uses the opposite winding of the front.
            boolean rev = flip ^ (side == 1);
            for (int v = 0; v < 4; v++) {
                int k = rev ? 3 - v : v;
                q.pos[i * 12 + v * 3] = ox + corners[k][0] * c;
                q.pos[i * 12 + v * 3 + 1] = oy + corners[k][1] * c;
                q.pos[i * 12 + v * 3 + 2] = oz + corners[k][2] * c;
                q.uv[i * 8 + v * 2] = uv[k][0];
                q.uv[i * 8 + v * 2 + 1] = uv[k][1];
            }
            // The front quad's normal points along d and the back quad's normal against it.
            float sgn = side == 0 ? 1f : -1f;
            q.nrm[i * 3] = d.getStepX() * sgn;
            q.nrm[i * 3 + 1] = d.getStepY() * sgn;
            q.nrm[i * 3 + 2] = d.getStepZ() * sgn;
            // Reverse the winding if its face normal disagrees with the intended normal.
            PlanetMesh.faceNormal(q, i);
            float fx = q.face[i * 3], fy = q.face[i * 3 + 1], fz = q.face[i * 3 + 2];
            // A negative dot product means the computed face normal points against the intended
            // one, so the vertices are reversed and the face normal recomputed.
            if (fx * q.nrm[i * 3] + fy * q.nrm[i * 3 + 1] + fz * q.nrm[i * 3 + 2] < 0) {
                reverse(q, i);
                PlanetMesh.faceNormal(q, i);
            }
            q.color[i] = color;
            q.emit[i] = emit;
            // -1 marks the quad as untinted.
            q.tint[i] = -1;
        }
    }

    /**
     * Swaps vertices 0 with 3 and 1 with 2, both positions and UVs, which flips the winding.
     * Normals are not touched, so callers recompute the face normal afterwards.
     */
    private static void reverse(PlanetMesh.Quads q, int i) {
        for (int v = 0; v < 2; v++) {
            int a = v, b = 3 - v;
            for (int k = 0; k < 3; k++) {
                float t = q.pos[i * 12 + a * 3 + k];
                q.pos[i * 12 + a * 3 + k] = q.pos[i * 12 + b * 3 + k];
                q.pos[i * 12 + b * 3 + k] = t;
            }
            for (int k = 0; k < 2; k++) {
                float t = q.uv[i * 8 + a * 2 + k];
                q.uv[i * 8 + a * 2 + k] = q.uv[i * 8 + b * 2 + k];
                q.uv[i * 8 + b * 2 + k] = t;
            }
        }
    }

    /**
     * Surface radius per direction from the planet centre, stored as a cubemap of RES x RES cells per face.
     */
    static final int RES = 24;
    /**
     * Index is (face * RES + iu) * RES + iv; faces 0 to 5 are +X, -X, +Y, -Y, +Z, -Z.
     */
    final float[] surface = new float[6 * RES * RES];
    /**
     * Compared with grid.version(), so any grid edit triggers a full cubemap rebuild on the next
     * lookup.
     */
    private int surfaceVersion = -1;

    /** Surface radius along (dx,dy,dz) from the planet centre, looked up in the cubemap. */
    float surfaceAlong(PersonalPlanet planet, float dx, float dy, float dz) {
        if (surfaceVersion != planet.grid().version()) {
            surfaceVersion = planet.grid().version();
            rebuildSurface(planet);
        }
        float ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        int face;
        float u, v;
        // The largest component picks the face, and the other two, divided by it, fall in -1..1.
        // For (1, 0.5, -0.5): face 0, u = 0.5, v = -0.5.
        if (ax >= ay && ax >= az) { face = dx > 0 ? 0 : 1; float m = ax; u = dy / m; v = dz / m; }
        else if (ay >= az) { face = dy > 0 ? 2 : 3; float m = ay; u = dx / m; v = dz / m; }
        else { face = dz > 0 ? 4 : 5; float m = az; u = dx / m; v = dy / m; }
        // Continuing the example: iu = (int)(0.75 * 24) = 18, iv = (int)(0.25 * 24) = 6, giving
        // index 438. A zero vector gives NaN, which the int cast turns into 0, so it reads face 1
        // cell 0.
        int iu = Math.min(RES - 1, Math.max(0, (int) (((u * 0.5f + 0.5f) * RES))));
        int iv = Math.min(RES - 1, Math.max(0, (int) (((v * 0.5f + 0.5f) * RES))));
        return surface[(face * RES + iu) * RES + iv];
    }

    private void rebuildSurface(PersonalPlanet planet) {
        PlanetGrid g = planet.grid();
        // One cell beyond the half-extent, so the ray starts outside every occupied cell.
        double far = (g.n + 1) * g.cell;
        for (int face = 0; face < 6; face++) {
            for (int iu = 0; iu < RES; iu++) {
                for (int iv = 0; iv < RES; iv++) {
                    // Samples at cell centres, from -1 + 1/24 to 1 - 1/24.
                    float u = ((iu + 0.5f) / RES) * 2f - 1f;
                    float v = ((iv + 0.5f) / RES) * 2f - 1f;
                    float dx, dy, dz;
                    switch (face) {
                        case 0 -> { dx = 1; dy = u; dz = v; } case 1 -> { dx = -1; dy = u; dz = v; }
                        case 2 -> { dx = u; dy = 1; dz = v; } case 3 -> { dx = u; dy = -1; dz = v; }
                        case 4 -> { dx = u; dy = v; dz = 1; } default -> { dx = u; dy = v; dz = -1; }
                    }
                    double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    double ux = dx / l, uy = dy / l, uz = dz / l;
                    // Casts from the far point inwards toward the planet centre, so the first hit
                    // is the outermost occupied cell along that direction.
                    PlanetGrid.Hit h = g.clip(ux * far, uy * far, uz * far, 0, 0, 0, true);
                    float r = h != null ? (float) Math.sqrt(h.x() * h.x() + h.y() * h.y() + h.z() * h.z())
                            : (float) planet.radius();
                    // Probes 0.6 cell past the hit to test the cell just outside the surface.
                    int cell = g.cellAt(ux * (r + g.cell * 0.6), uy * (r + g.cell * 0.6), uz * (r + g.cell * 0.6));
                    // 0.875 cell is half a cell plus the 6/16 top inset used for fluid meshes.
                    if (cell >= 0 && g.isFluid(cell)) r += (float) (g.cell * 0.875); // fluid above: raise to its top
                    surface[(face * RES + iu) * RES + iv] = r;
                }
            }
        }
    }

    /** Block entities keyed by block index, for block entity rendering. */
    final Int2ObjectMap<BlockEntity> blockEntities = new Int2ObjectOpenHashMap<>();

    /** Render states for {@link #blockEntities}, under the same keys. */
    final Int2ObjectMap<BlockEntityRenderState> beStates = new Int2ObjectOpenHashMap<>();
    private int beVersion = -1;

    /**
     * Both maps are emptied first, so with no level loaded no block entities remain.
     */
    private void rebuildBlockEntities(PersonalPlanet planet) {
        Minecraft mc = Minecraft.getInstance();
        blockEntities.clear();
        beStates.clear();
        if (mc.level == null) return;
        for (PlanetBlock b : planet.blocks) {
            // Skips removed blocks and states that have no block entity or whose block cannot
            // create one.
            if (b.gone || !b.state.hasBlockEntity() || !(b.state.getBlock() instanceof EntityBlock eb)) continue;
            BlockPos pos = b.origin != null ? b.origin : planet.blockPosition();
            BlockEntity be;
            try {
                // Saved block entity data takes precedence over a fresh default entity.
                be = b.blockEntity != null
                        ? BlockEntity.loadStatic(pos, b.state, b.blockEntity, mc.level.registryAccess())
                        : eb.newBlockEntity(pos, b.state);
            } catch (RuntimeException e) { continue; }
            if (be == null) continue;
            be.setLevel(mc.level);
            BlockEntityRenderer<BlockEntity, BlockEntityRenderState> r =
                    mc.getBlockEntityRenderDispatcher().getRenderer(be);
            // Only entities with a renderer are kept, so both maps always hold the same keys.
            if (r == null) continue;
            blockEntities.put(b.index, be);
            beStates.put(b.index, r.createRenderState());
        }
    }

    /** Bounding box of the planet, grown by every block origin unless it is in phase 1 with no streaks. */
    AABB extent(PersonalPlanet planet) {
        int phase = planet.phase();
        // The planet's box, grown by at least half a block.
        AABB own = planet.getBoundingBox().inflate(Math.max(0.5, planet.boxHalf()));
        if (phase == PersonalPlanet.PLANET && streaks.isEmpty()) return own;
        // The cache is reused for the same blocksVersion and phase, but is joined with the current
        // own box because the planet box can change without either stamp moving.
        if (extent != null && extentVersion == planet.blocksVersion && extentPhase == phase) return extent.minmax(own);
        AABB box = own;
        for (PlanetBlock b : planet.blocks)
            if (b.origin != null) box = box.minmax(new AABB(b.origin).inflate(1.0));
        extent = box;
        extentVersion = planet.blocksVersion;
        extentPhase = phase;
        return box;
    }

    /**
     * Totals both passes over all seven slots of every chunk.
     */
    int quadCount() {
        int n = 0;
        for (int k = 0; k < chunkCount; k++) {
            Chunk ch = chunkList[k];
            for (int i = 0; i < 7; i++) n += ch.cutout[i].count + ch.translucent[i].count;
        }
        return n;
    }

    /**
     * Flying blocks: 13 transform floats per flyer in {@link #flyT}, plus its quads and tints.
     */
    float camX, camY, camZ;
    int flyCount;
    /**
     * Starts at room for 256 flyers; the three flyer arrays stay in step in size.
     */
    float[] flyT = new float[256 * 13];
    PlanetMesh.BlockQuads[] flyQuads = new PlanetMesh.BlockQuads[256];
    int[][] flyTints = new int[256][];
    float flyCamX, flyCamY, flyCamZ;
    final PlanetMesh.FlyerGeometry flyCutout = new PlanetMesh.FlyerGeometry(this, false);
    final PlanetMesh.FlyerGeometry flyTranslucent = new PlanetMesh.FlyerGeometry(this, true);

    /**
     * Grows to at least double the old capacity: with 256 slots and n = 300, the new capacity is
     * 512 and flyT holds 512 * 13 floats.
     */
    void ensureFlyers(int n) {
        if (flyQuads.length >= n) return;
        int cap = Math.max(n, flyQuads.length * 2);
        flyT = Arrays.copyOf(flyT, cap * 13);
        flyQuads = Arrays.copyOf(flyQuads, cap);
        flyTints = Arrays.copyOf(flyTints, cap);
    }

    /** Crack overlay quads and their geometry. */
    final PlanetMesh.Quads[] cracks = {
            new PlanetMesh.Quads(), new PlanetMesh.Quads(), new PlanetMesh.Quads(), new PlanetMesh.Quads()};
    /**
     * Each Geometry wraps the crack quad list at the same index.
     */
    final PlanetMesh.Geometry[] crackGeo = {
            new PlanetMesh.Geometry(cracks[0]), new PlanetMesh.Geometry(cracks[1]),
            new PlanetMesh.Geometry(cracks[2]), new PlanetMesh.Geometry(cracks[3])};

    /** Atmosphere shell quads and geometry. */
    final PlanetMesh.Quads atmosphere = new PlanetMesh.Quads();
    final PlanetMesh.Geometry atmosphereGeo = new PlanetMesh.Geometry(atmosphere);

    /** Lightning bolt quads and geometry. */
    final PlanetMesh.Quads bolts = new PlanetMesh.Quads();
    final PlanetMesh.Geometry boltGeo = new PlanetMesh.Geometry(bolts);

    /** Pose rotation. */
    final Quaternionf rot = new Quaternionf();

    /** Origins of blocks with no block directly above them. */
    List<BlockPos> rim = List.of();
    /** Blocks keyed by their origin position. */
    final Long2ObjectOpenHashMap<PlanetBlock> byOrigin = new Long2ObjectOpenHashMap<>();
    private int rimVersion = -1;

    /** Cached box around the planet and every block origin. */
    @Nullable AABB extent;

    /** {@code planet.blocksVersion} the {@link #extent} was built against (−1 = never). */
    private int extentVersion = -1;

    /** Phase the {@link #extent} was built for (−1 = never). */
    private int extentPhase = -1;

    /** Whether the hum sound has been started. */
    boolean humStarted;

    /** Whether the suction sound has been started. */
    boolean suctionStarted;

    /** Whether the rain sound has been started. */
    boolean rainStarted;

    /** Rain intensity; {@link #rainO} is the previous value for partialTick lerping. */
    float rain;

    /** Previous-tick {@link #rain}. */
    float rainO;

    /** Thunder intensity. */
    float thunder;

    /** Whether it is snowing. */
    boolean snowing;

    /** A lightning bolt: direction, start time and seed. */
    record Bolt(float dx, float dy, float dz, long start, int seed) {}

    final List<Bolt> lightning = new ArrayList<>();

    /** A block's flight from one point to another, starting at {@code start} and lasting {@code ticks}. */
    record Streak(PlanetBlock block, double fx, double fy, double fz, double tx, double ty, double tz, long start, int ticks) {}

    /**
     * While it holds any streak, extent grows to cover every block origin even in the PLANET
     * phase.
     */
    final List<Streak> streaks = new ArrayList<>();
}
