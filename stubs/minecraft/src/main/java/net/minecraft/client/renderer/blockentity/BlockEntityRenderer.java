// Stand-in for Minecraft's BlockEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T, U> {
}
