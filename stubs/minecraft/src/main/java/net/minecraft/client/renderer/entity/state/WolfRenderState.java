// Stand-in for Minecraft's WolfRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class WolfRenderState {
}
