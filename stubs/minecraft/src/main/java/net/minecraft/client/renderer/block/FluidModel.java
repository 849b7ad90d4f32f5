// Stand-in for Minecraft's FluidModel: only what this mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.sprite.Material;
import org.jspecify.annotations.Nullable;

/** A fluid's still and flowing textures. */
public record FluidModel(@Nullable Material stillMaterial, @Nullable Material flowingMaterial) {
}
