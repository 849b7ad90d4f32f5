// Stand-in for Minecraft's MissingTextureAtlasSprite: only what this mod calls.
package net.minecraft.client.renderer.texture;

public class MissingTextureAtlasSprite {
}
