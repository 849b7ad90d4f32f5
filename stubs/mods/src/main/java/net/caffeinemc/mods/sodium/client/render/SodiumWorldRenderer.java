// Stand-in for Sodium's SodiumWorldRenderer: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.UniformBufferManager;
import net.caffeinemc.mods.sodium.client.util.FogParameters;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/** The terrain renderer: its section manager, the last camera it set up for, and its cull matrix. */
public class SodiumWorldRenderer {
    private final RenderSectionManager renderSectionManager = new RenderSectionManager();
    private final UniformBufferManager uniformBufferManager = new UniformBufferManager();
    private @Nullable Vector3d lastCameraPos;
    private double lastCameraPitch;
    private double lastCameraYaw;
    private FogParameters lastFogParameters = FogParameters.NONE;
    private Matrix4f cullMatrix = new Matrix4f();
}
