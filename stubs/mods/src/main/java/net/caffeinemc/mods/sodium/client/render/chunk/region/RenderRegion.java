// Stand-in for Sodium's RenderRegion: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

/** A region of sections: its render list, its cached draw batches per pass, and its buffers. */
public class RenderRegion {
    private static final int BATCH_CAPACITY = 256;

    private final ChunkRenderList renderList;
    private final Map<TerrainRenderPass, MultiDrawBatch> cachedBatches = new HashMap<>();
    private DeviceResources resources;

    public RenderRegion() {
        this.renderList = new ChunkRenderList(this);
    }

    public ChunkRenderList getRenderList() {
        return renderList;
    }

    public MultiDrawBatch getCachedBatch(TerrainRenderPass pass) {
        return cachedBatches.computeIfAbsent(pass, p -> MultiDrawBatch.newBatch(BATCH_CAPACITY));
    }

    public void clearAllCachedBatches() {
        for (MultiDrawBatch batch : cachedBatches.values()) batch.clear();
    }

    public void clearCachedBatchFor(TerrainRenderPass pass) {
        MultiDrawBatch batch = cachedBatches.get(pass);
        if (batch != null) batch.clear();
    }

    /** The geometry buffer moved: every cached batch points at old data. */
    public void onGeometryBufferChange() {
        clearAllCachedBatches();
    }

    public void onGeometrySegmentChange() {
        clearAllCachedBatches();
    }

    public void onIndexBufferChange() {
        clearAllCachedBatches();
    }

    public void onIndexSegmentChange() {
        clearAllCachedBatches();
    }

    /** Makes the region's buffers when it has none. */
    public void update() {
        if (resources == null) {
            this.resources = new DeviceResources();
        }
    }

    public void delete() {
        for (MultiDrawBatch batch : cachedBatches.values()) batch.delete();
        cachedBatches.clear();
        this.resources = null;
    }

    /** The buffers a region's geometry and indices live in. */
    public static final class DeviceResources {
    }
}
