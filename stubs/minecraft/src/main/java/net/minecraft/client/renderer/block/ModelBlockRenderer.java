// Stand-in for Minecraft's ModelBlockRenderer: only what this mod calls.
package net.minecraft.client.renderer.block;

public class ModelBlockRenderer {
}
