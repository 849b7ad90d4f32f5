// Stand-in for Minecraft's SpriteLoader: only what this mod calls.
package net.minecraft.client.renderer.texture;

public class SpriteLoader {
    public static class Preparations {
    }
}
