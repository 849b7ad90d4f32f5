// Stand-in for Minecraft's BlockEntityRendererProvider: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider<T, U> {
    public static class Context {
    }
}
