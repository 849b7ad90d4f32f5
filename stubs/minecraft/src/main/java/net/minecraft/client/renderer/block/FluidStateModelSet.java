// Stand-in for Minecraft's FluidStateModelSet: only what this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** The model of each fluid; a fluid with none gets the missing model (the missing texture, still and flowing). */
public class FluidStateModelSet {
    private final Map<Fluid, FluidModel> models = new HashMap<>();
    private final Material missingMaterial = new Material(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS,
            new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16, new NativeImage(16, 16, false)),
            16, 16, 0, 0));
    private final FluidModel missing = new FluidModel(this.missingMaterial, this.missingMaterial);

    public void put(Fluid fluid, FluidModel model) {
        this.models.put(fluid, model);
    }

    public FluidModel get(FluidState state) {
        return this.models.getOrDefault(state.getType(), this.missing);
    }
}
