// Stand-in for Minecraft's IllagerRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class IllagerRenderState extends ArmedEntityRenderState {
    public boolean isRiding;
}
