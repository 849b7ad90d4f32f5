// Stand-in for Minecraft's SectionOcclusionGraph: only what this mod calls.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import org.jspecify.annotations.Nullable;

/** Which sections the camera can see through; the search is not rebuilt, its bookkeeping is kept. */
public class SectionOcclusionGraph {
    private @Nullable Future<?> fullUpdateTask;
    private final AtomicBoolean needsFrustumUpdate = new AtomicBoolean(false);
    private final LongOpenHashSet loadedChunks = new LongOpenHashSet();
    private double prevCamX;
    private double prevCamY;
    private double prevCamZ;
    private @Nullable ViewArea viewArea;
}
