// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderState: only what this mod calls.
package net.minecraft.client.renderer.state.level;

public class FirstPersonHandsAndItemsRenderState {
}
