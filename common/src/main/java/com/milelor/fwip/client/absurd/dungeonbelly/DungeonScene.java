/*
 * Holds one cell's block states and light as flat arrays indexed by (y * sz + z) * sx + x, always
 * replaced together by setBlocks. submit rebuilds a SceneMesh from the source view only after a
 * change, then draws it shifted relative to the eye. source answers air and a fixed dim light
 * outside the copied box, and lightAt maps world positions into that box. close drops the arrays,
 * the mesh and the proxies.
 */
package com.milelor.fwip.client.absurd.dungeonbelly;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client copy of one cell's blocks and light, meshed for rendering, plus its
 * proxy displays.
 */
final class DungeonScene {
    final int cell;
    final SceneProxies proxies = new SceneProxies();

    private BlockPos origin = BlockPos.ZERO;
    private int sx, sy, sz;
    private int version = -1;
    private BlockState @Nullable [] states;
    private byte @Nullable [] light;
    private @Nullable SceneMesh mesh;
    /**
     * Set by setBlocks and cleared only after submit rebuilds the mesh.
     */
    private boolean dirty;

    DungeonScene(int cell) {
        this.cell = cell;
    }

    /**
     * Both arrays need sx * sy * sz entries in the shared index order; the references are stored
     * as given, without a copy.
     */
    void setBlocks(BlockPos origin, int sx, int sy, int sz, BlockState[] states, byte[] light, int version) {
        this.origin = origin;
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
        this.states = states;
        this.light = light;
        this.version = version;
        dirty = true;
    }

    boolean hasBlocks() {
        return states != null;
    }

    BlockPos origin() {
        return origin;
    }

    private final SceneMesh.Source source = new SceneMesh.Source() {
        @Override public BlockState state(int x, int y, int z) {
            BlockState[] s = states;
            if (s == null || x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return SceneMesh.air();
            // Example: with sx 4 and sz 3, the cell (1, 2, 1) is at index (2 * 3 + 1) * 4 + 1 =
            // 29.
            return s[(y * sz + z) * sx + x];
        }

        @Override public int light(int x, int y, int z) {
            byte[] l = DungeonScene.this.light;
            if (l == null || x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) {
                // Outside the copied area: a fixed dim light.
                return LightCoordsUtil.pack(7, 0);
            }
            // The high nibble holds block light; the mask undoes sign extension, so a byte 0xA3
            // yields 10. Sky light is always packed as 0.
            int b = (l[(y * sz + z) * sx + x] >> 4) & 15;
            return LightCoordsUtil.pack(b, 0);
        }
    };

    /** Rebuilds the mesh when the blocks changed, then queues it for the frame. */
    void submit(PoseStack poseStack, SubmitNodeCollector collector, Vec3 eye) {
        if (states == null) return;
        if (dirty || mesh == null) {
            // The mesh is built in box-local coordinates starting at 0; the translate below places
            // it in the world.
            mesh = SceneMesh.build(source, 0, 0, 0, sx, sy, sz);
            dirty = false;
        }
        poseStack.pushPose();
        // The origin minus the eye gives a camera-relative offset, so the pose stack is expected
        // to be centred on the eye.
        poseStack.translate(origin.getX() - eye.x, origin.getY() - eye.y, origin.getZ() - eye.z);
        mesh.submit(poseStack, collector);
        poseStack.popPose();
    }

    /** Packed light at a world position. */
    int lightAt(Vec3 pos) {
        BlockPos p = BlockPos.containing(pos);
        // Example: with the origin at (100, 64, 200), a position of (101.5, 65.2, 200.9) reads
        // local cell (1, 1, 0).
        return source.light(p.getX() - origin.getX(), p.getY() - origin.getY(), p.getZ() - origin.getZ());
    }

    void close() {
        mesh = null;
        states = null;
        light = null;
        proxies.clear();
    }
}
