// Stand-in for Minecraft's CameraRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** The camera as extracted for one frame. */
public class CameraRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public Vec3 pos = Vec3.ZERO;
    public boolean initialized;
    public Quaternionf orientation = new Quaternionf();
    public float xRot;
    public float yRot;
    public Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());
    public Matrix4f projectionMatrix = new Matrix4f();
}
