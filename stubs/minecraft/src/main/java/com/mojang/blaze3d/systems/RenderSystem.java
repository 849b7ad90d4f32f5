// Stand-in for Mojang's RenderSystem: only what this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/** The render thread's global state: the device, the current projection, model-view stack and fog. */
public final class RenderSystem {
    /** An OpenGL-style device: clip-space depth runs -1..1. */
    private static final GpuDevice DEVICE = new GpuDevice(new DeviceInfo(false));
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static @Nullable GpuBufferSlice projectionMatrix;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static @Nullable GpuBufferSlice savedProjectionMatrix;
    private static ProjectionType savedProjectionType = ProjectionType.PERSPECTIVE;
    private static @Nullable GpuBufferSlice shaderFog;

    private RenderSystem() {
    }

    /** The client thread is the render thread. */
    public static boolean isOnRenderThread() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.isSameThread();
    }

    /**
     * Always returns the one device built above, unlike the game, which throws an
     * IllegalStateException when called before its device is initialised.
     */
    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {
        projectionMatrix = matrix;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        projectionType = savedProjectionType;
    }

    public static @Nullable GpuBufferSlice getShaderFog() {
        return shaderFog;
    }

    public static void setShaderFog(GpuBufferSlice fog) {
        shaderFog = fog;
    }

    /** Binds the current projection and fog to the pass. */
    public static void bindDefaultUniforms(RenderPass pass) {
        // Only projection and fog are bound, each skipped while still null (for example before any
        // setProjectionMatrix); the game's version also binds its globals and lighting uniforms.
        if (projectionMatrix != null) pass.setUniform("Projection", projectionMatrix);
        if (shaderFog != null) pass.setUniform("Fog", shaderFog);
    }
}
