/*
 * Mixin accessor interface that reaches private fields of Sodium's SodiumWorldRenderer without
 * reflection. The camera position, pitch, yaw, fog parameters and cull matrix each have a getter
 * and a setter, so a caller can read the values, install its own and write the originals back. The
 * section manager and the uniform-buffer manager can only be read. Because remap is false, the
 * field names are matched exactly as written.
 */
package com.milelor.fwip.mixin.portal.ipcompat.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors for the "last camera" tracking, cull matrix and uniform-buffer manager of Sodium's
 * {@link SodiumWorldRenderer}, so they can be swapped around a portal pass.
 */
@Mixin(value = SodiumWorldRenderer.class, remap = false)
public interface IESodiumWorldRenderer {
    /**
     * Read-only: no setter is declared, so callers can use the section manager but cannot replace
     * it.
     */
    @Accessor("renderSectionManager")
    RenderSectionManager fwip$getRenderSectionManager();

    /**
     * Returns the stored Vector3d reference, so changing it in place alters Sodium's state. The
     * setter swaps in a different reference instead.
     */
    @Accessor("lastCameraPos")
    Vector3d fwip$getLastCameraPos();

    @Accessor("lastCameraPos")
    void fwip$setLastCameraPos(Vector3d v);

    @Accessor("lastCameraPitch")
    double fwip$getLastCameraPitch();

    @Accessor("lastCameraPitch")
    void fwip$setLastCameraPitch(double v);

    @Accessor("lastCameraYaw")
    double fwip$getLastCameraYaw();

    @Accessor("lastCameraYaw")
    void fwip$setLastCameraYaw(double v);

    @Accessor("lastFogParameters")
    FogParameters fwip$getLastFogParameters();

    @Accessor("lastFogParameters")
    void fwip$setLastFogParameters(FogParameters v);

    @Accessor("cullMatrix")
    Matrix4f fwip$getCullMatrix();

    @Accessor("cullMatrix")
    void fwip$setCullMatrix(Matrix4f v);

    @Accessor("uniformBufferManager")
    UniformBufferManager fwip$getUniformBufferManager();
}
