// Stand-in for Minecraft's LevelRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
}
