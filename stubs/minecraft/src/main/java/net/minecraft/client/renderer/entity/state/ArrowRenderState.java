// Stand-in for Minecraft's ArrowRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class ArrowRenderState extends EntityRenderState {
    public float xRot;
    public float yRot;
    public float shake;
}
