// Stand-in for Minecraft's ParticleGroupRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class ParticleGroupRenderState {
    public void clear() {
    }
}
