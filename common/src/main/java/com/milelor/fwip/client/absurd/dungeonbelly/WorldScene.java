/*
 * Holds a client copy of 16×16×16 block and light sections, keyed by packed section position, plus
 * the proxies of the entities in that area. Adding or dropping a section marks its six face
 * neighbours dirty, because their meshes read across the shared faces. `rebuild` meshes dirty or
 * unmeshed sections within a per-call budget, nearest the eye first, reading blocks and light
 * through one `Source` that spans all sections. `submit` draws each mesh offset from the eye and
 * skips sections outside the optional view box. A change to `skyDarken` makes the next `rebuild`
 * mark every section dirty.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A client-side copy of an area's blocks and baked light, meshed in 16-cubes and
 * rendered relative to the eye, together with the entity proxies living in it.
 */
final class WorldScene {

    private static final class Section {
        /** Block/light arrays, x fastest. */
        final BlockState[] states;
        final byte[] light;
        @Nullable SceneMesh mesh;
        /**
         * Starts true, so a section is meshed after it arrives.
         */
        boolean dirty = true;

        Section(BlockState[] states, byte[] light) {
            this.states = states;
            this.light = light;
        }
    }

    final int cell;
    final SceneProxies proxies = new SceneProxies();
    /** Mirrored ambient-light darkening; changes re-bake sky light by rebuilding every section. */
    int skyDarken;

    /**
     * The -1 start means the first `rebuild` marks every section dirty unless `skyDarken` is -1.
     */
    private int meshedSkyDarken = -1;

    private final Long2ObjectMap<Section> sections = new Long2ObjectOpenHashMap<>();

    WorldScene(int cell) {
        this.cell = cell;
    }

    /**
     * A replaced section loses its old mesh and is meshed again from scratch.
     */
    void putSection(long key, BlockState[] states, byte[] light) {
        sections.put(key, new Section(states, light));
        // Seams: neighbors' geometry depends on this section's faces.
        int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
        for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
            Section n = sections.get(SectionPos.asLong(sx + d[0], sy + d[1], sz + d[2]));
            if (n != null) n.dirty = true;
        }
    }

    /**
     * Removing a section discards its mesh along with it.
     */
    void dropSection(long key) {
        sections.remove(key);
        // Seams: neighbors' faces culled against this section must be re-meshed.
        int sx = SectionPos.x(key), sy = SectionPos.y(key), sz = SectionPos.z(key);
        for (int[] d : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
            Section n = sections.get(SectionPos.asLong(sx + d[0], sy + d[1], sz + d[2]));
            if (n != null) n.dirty = true;
        }
    }

    boolean isEmpty() { return sections.isEmpty(); }

    private final SceneMesh.Source source = new SceneMesh.Source() {
        @Override
        public BlockState state(int x, int y, int z) {
            // `>> 4` floors for negative coordinates and `& 15` gives the local coordinate 0–15.
            // For example, (17, 3, -1) lands in section (1, 0, -1) at index (3×16 + 15)×16 + 1 =
            // 1009.
            Section s = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            // Any block outside the stored sections reads as air.
            return s == null ? SceneMesh.air()
                    : s.states[((y & 15) * 16 + (z & 15)) * 16 + (x & 15)];
        }

        @Override
        public int light(int x, int y, int z) {
            Section s = sections.get(SectionPos.asLong(x >> 4, y >> 4, z >> 4));
            // Positions outside any section get full sky light less the darkening, and no block
            // light.
            if (s == null) return LightCoordsUtil.pack(Math.max(0, 15 - skyDarken), 0);
            // The byte is sign-extended, but both nibble masks still yield 0–15.
            int packed = s.light[((y & 15) * 16 + (z & 15)) * 16 + (x & 15)];
            int block = (packed >> 4) & 15;
            int sky = packed & 15;
            // Live darkening of sky light; one formula for meshing and lightAt.
            sky = Math.max(0, sky - skyDarken);
            // Block and sky light are merged into one level in the block slot. For example, block
            // 7, sky 15 and darken 11 give sky 4, so the result is 7.
            return LightCoordsUtil.pack(Math.max(block, sky), 0);
        }
    };

    /** The light a proxy entity standing at {@code pos} should be drawn with. */
    int lightAt(Vec3 pos) {
        // Floors the position to the block that contains it.
        BlockPos p = BlockPos.containing(pos);
        return source.light(p.getX(), p.getY(), p.getZ());
    }

    /** Rebuild up to {@code budget} dirty sections, nearest the eye first. */
    void rebuild(Vec3 eye, int budget) {
        if (meshedSkyDarken != skyDarken) {
            // Everything's sky light just changed: re-bake all sections (budgeted across ticks).
            meshedSkyDarken = skyDarken;
            for (var s : sections.values()) s.dirty = true;
        }
        // A budget of zero or less meshes nothing. Each pass rescans every section, so the cost is
        // budget × sections.
        while (budget-- > 0) {
            long best = Long.MIN_VALUE;
            double bestD = Double.MAX_VALUE;
            for (var e : sections.long2ObjectEntrySet()) {
                // A section is a candidate if it is dirty or has never been meshed.
                if (!e.getValue().dirty && e.getValue().mesh != null) continue;
                long k = e.getLongKey();
                // Distances are measured from the section centre, the corner plus 8.
                double dx = SectionPos.sectionToBlockCoord(SectionPos.x(k)) + 8 - eye.x;
                double dy = SectionPos.sectionToBlockCoord(SectionPos.y(k)) + 8 - eye.y;
                double dz = SectionPos.sectionToBlockCoord(SectionPos.z(k)) + 8 - eye.z;
                double d = dx * dx + dy * dy + dz * dz;
                if (d < bestD) { bestD = d; best = k; }
            }
            // When no candidates remain, the method returns early and the rest of the budget is
            // unused.
            if (best == Long.MIN_VALUE) return;
            Section s = sections.get(best);
            int x0 = SectionPos.sectionToBlockCoord(SectionPos.x(best));
            int y0 = SectionPos.sectionToBlockCoord(SectionPos.y(best));
            int z0 = SectionPos.sectionToBlockCoord(SectionPos.z(best));
            s.mesh = SceneMesh.build(source, x0, y0, z0, x0 + 16, y0 + 16, z0 + 16);
            s.dirty = false;
        }
    }

    void submit(PoseStack poseStack, SubmitNodeCollector collector,
                Vec3 eye, @Nullable AABB view) {
        for (var e : sections.long2ObjectEntrySet()) {
            SceneMesh m = e.getValue().mesh;
            if (m == null || m.isEmpty()) continue;
            long k = e.getLongKey();
            int x0 = SectionPos.sectionToBlockCoord(SectionPos.x(k));
            int y0 = SectionPos.sectionToBlockCoord(SectionPos.y(k));
            int z0 = SectionPos.sectionToBlockCoord(SectionPos.z(k));
            // With a null view, every meshed section is drawn.
            if (view != null && !view.intersects(x0, y0, z0, x0 + 16, y0 + 16, z0 + 16)) continue;
            poseStack.pushPose();
            // Translating by corner minus eye keeps the geometry relative to the camera.
            poseStack.translate(x0 - eye.x, y0 - eye.y, z0 - eye.z);
            m.submit(poseStack, collector);
            poseStack.popPose();
        }
    }

    /**
     * Removing the sections drops their meshes as well, and the proxies are cleared too.
     */
    void close() {
        sections.clear();
        proxies.clear();
    }
}
