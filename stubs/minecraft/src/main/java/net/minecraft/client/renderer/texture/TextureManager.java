// Stand-in for Minecraft's TextureManager: only what this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
