/*
 * Groups render section manager state as public mutable fields: render lists, section tree,
 * pending cull task, task lists, frame and camera tracking, fog, cull matrix and per-type cull
 * results, plus a dimension key and a weak link to a partner manager. The constructor leaves
 * everything at defaults except render distance and empty render lists. resetRsmSideToCold returns
 * the list, graph, camera-tracking, cull-result and timing fields to cold values but leaves the
 * last-camera, fog, cull matrix, dimension and partner fields as they were.
 */
package com.milelor.fwip.portal.ip.compat.sodium_compatibility;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.async.CullTask;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.DeferredTaskList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.CullType;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.SectionTree;
import net.caffeinemc.mods.sodium.client.util.FogParameters;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SodiumRenderingContext {
    public SortedRenderLists renderLists;
    @Nullable
    public SectionTree renderTree;
    @Nullable
    public CullTask pendingTask;
    @Nullable
    public DeferredTaskList taskLists;
    public int frame;
    public boolean needsRenderListUpdate;
    public boolean cameraChanged;
    public int cameraStableSince;
    @Nullable
    public Vector3dc cameraPosition;
    public boolean needsGraphUpdate;
    public int renderDistance;

    @Nullable
    public Vector3d lastCameraPos;
    public double lastCameraPitch;
    public double lastCameraYaw;

    /**
     * Starts at FogParameters.NONE, so it is non-null before any fog is recorded.
     */
    public FogParameters lastFogParameters = FogParameters.NONE;

    @Nullable
    public Matrix4f cullMatrix;

    /**
     * Final map, so the reset empties it in place instead of replacing it.
     */
    public final Map<CullType, SectionTree> cullResultsContent = new EnumMap<>(CullType.class);

    @Nullable
    public Vec3 timingPreviousPosition;
    public boolean timingIsSyncRendering;

    @Nullable
    public ResourceKey<Level> dimension;

    @Nullable
    public WeakReference<RenderSectionManager> swapPartnerRsm = null;

    public SodiumRenderingContext(int renderDistance) {
        this.renderDistance = renderDistance;

        // Render lists start as an empty list, not null, and the reset restores that.
        this.renderLists = SortedRenderLists.empty();
    }

    public void resetRsmSideToCold(final int renderDistance) {
        // Render lists / graph: empty
        this.renderLists = SortedRenderLists.empty();
        this.renderTree = null;
        this.pendingTask = null;
        this.taskLists = null;
        this.frame = 0;
        this.needsRenderListUpdate = false;
        this.cameraChanged = false;
        this.cameraStableSince = 0;
        this.cameraPosition = null;
        this.needsGraphUpdate = false;

        // The only field the reset takes from an argument rather than a fixed default.
        this.renderDistance = renderDistance;

        this.cullResultsContent.clear();

        this.timingPreviousPosition = null;
        this.timingIsSyncRendering = false;
    }
}
