// Stand-in for Minecraft's WindowRenderState: only what this mod calls.
package net.minecraft.client.renderer.state;

/** The window as extracted for one frame. */
public class WindowRenderState {
    public float appropriateLineWidth = 1.0F;
}
