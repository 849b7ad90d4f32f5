// Stand-in for Sodium's OcclusionCuller: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;

import org.jspecify.annotations.Nullable;

/** Finds the sections visible from a viewport; keeps the last search's inputs. */
public class OcclusionCuller {
    private @Nullable Viewport lastViewport;
    private boolean lastUseOcclusionCulling;

    public void findVisible(Viewport viewport, boolean useOcclusionCulling) {
        this.lastViewport = viewport;
        this.lastUseOcclusionCulling = useOcclusionCulling;
    }
}
