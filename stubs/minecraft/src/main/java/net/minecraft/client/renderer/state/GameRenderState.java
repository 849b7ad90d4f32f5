// Stand-in for Minecraft's GameRenderState: only what this mod calls.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.level.LevelRenderState;

/** Everything extracted for one frame. */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
    public final WindowRenderState windowRenderState = new WindowRenderState();
}
