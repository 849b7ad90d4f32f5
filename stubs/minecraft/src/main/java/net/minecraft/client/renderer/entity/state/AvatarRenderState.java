// Stand-in for Minecraft's AvatarRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
}
