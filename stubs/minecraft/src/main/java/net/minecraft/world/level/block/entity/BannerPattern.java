// Stand-in for Minecraft's BannerPattern: only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.Identifier;

/** A pattern a banner layer is drawn with. */
public record BannerPattern(Identifier assetId, String translationKey) {
}
