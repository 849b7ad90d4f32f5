// Stand-in for Minecraft's BlockStateModel: only what this mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

/** A block state's model: picks its parts (variants may depend on the random) and names its particle texture. */
public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> output);

    Material particleMaterial();
}
