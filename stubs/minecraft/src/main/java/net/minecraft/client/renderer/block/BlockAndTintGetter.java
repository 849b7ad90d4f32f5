// Stand-in for Minecraft's BlockAndTintGetter: only what this mod calls.
package net.minecraft.client.renderer.block;

public interface BlockAndTintGetter {
}
