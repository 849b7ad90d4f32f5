// Stand-in for Minecraft's ArmedEntityRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState {
}
