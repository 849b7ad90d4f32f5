// Stand-in for Minecraft's PlayerRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
}
