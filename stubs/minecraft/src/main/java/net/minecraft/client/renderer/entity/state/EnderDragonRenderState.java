// Stand-in for Minecraft's EnderDragonRenderState: only what this mod calls.
package net.minecraft.client.renderer.entity.state;

public class EnderDragonRenderState extends LivingEntityRenderState {
}
