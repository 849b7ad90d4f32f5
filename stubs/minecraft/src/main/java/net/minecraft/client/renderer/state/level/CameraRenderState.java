// Stand-in for Minecraft's CameraRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
