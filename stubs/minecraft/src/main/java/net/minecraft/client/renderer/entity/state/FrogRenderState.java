// Stand-in for Minecraft's FrogRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class FrogRenderState {
}
