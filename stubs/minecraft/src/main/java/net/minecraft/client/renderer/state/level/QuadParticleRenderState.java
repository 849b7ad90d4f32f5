// Stand-in for Minecraft's QuadParticleRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
