// Stand-in for Minecraft's Material: only what this mod calls.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A texture as found in its atlas. */
public record Material(TextureAtlasSprite sprite) {
}
