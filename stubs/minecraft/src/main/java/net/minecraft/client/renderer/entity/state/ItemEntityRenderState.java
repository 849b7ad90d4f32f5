// Stand-in for Minecraft's ItemEntityRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class ItemEntityRenderState {
}
