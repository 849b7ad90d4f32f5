// Stand-in for Minecraft's BlockStateModelSet: only what this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The baked model of each block state; a state with no baked model gets the empty missing model. */
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();
    private final BlockStateModel missing = new BlockStateModel() {
        private final Material particle = new Material(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS,
                new SpriteContents(MissingTextureAtlasSprite.getLocation(), 16, 16, new NativeImage(16, 16, false)),
                16, 16, 0, 0));

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> output) {
        }

        @Override
        public Material particleMaterial() {
            return this.particle;
        }
    };

    /**
     * Nothing fills the map, so each state gets the missing model, which has no parts; Minecraft
     * returns baked models, and its missing model is a textured cube.
     */
    public BlockStateModel get(BlockState state) {
        return this.models.getOrDefault(state, this.missing);
    }
}
