// Stand-in for Sodium's AsyncCameraTimingControl: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.occlusion;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The camera position seen last, and whether culling runs in step with the frame. */
public class AsyncCameraTimingControl {
    private @Nullable Vec3 previousPosition;
    private boolean isSyncRendering;
}
