// Stand-in for Minecraft's SpriteLoader: only what this mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;

public class SpriteLoader {
    /** One atlas stitch: its size and where each sprite landed. */
    public record Preparations(int width, int height, TextureAtlasSprite missing, Map<net.minecraft.resources.Identifier, TextureAtlasSprite> regions) {
    }
}
