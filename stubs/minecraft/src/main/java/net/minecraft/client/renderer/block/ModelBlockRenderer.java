// Stand-in for Minecraft's ModelBlockRenderer: only what this mod calls.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Turns a block's model into its visible quads, each with per-corner colours from the block's tint. */
public class ModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors blockColors;

    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    /** Whether a block's faces go to the solid layer whatever their material: leaves when not drawn cut out. */
    public static boolean forceOpaque(boolean cutoutLeaves, BlockState state) {
        return !cutoutLeaves && state.is(BlockTags.LEAVES);
    }

    /** Receives each quad kept, at the block's offset. */
    @FunctionalInterface
    public interface Output {
        void put(float x, float y, float z, BakedQuad quad, QuadInstance instance);
    }

    /** The per-corner colours of one emitted quad. */
    public static final class QuadInstance {
        private final int[] colors = new int[4];

        public int getColor(int corner) {
            return this.colors[corner];
        }
    }

    /** Emits the model's quads, leaving out faces a neighbour hides when culling. */
    public void tesselateBlock(Output output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
            BlockState state, BlockStateModel model, long seed) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(seed), parts);
        for (BlockStateModelPart part : parts) {
            for (Direction face : Direction.values()) {
                if (this.cull && !Block.shouldRenderFace(state, level.getBlockState(pos.relative(face)), face)) continue;
                for (BakedQuad quad : part.getQuads(face)) this.emit(output, x, y, z, level, pos, state, quad);
            }
            for (BakedQuad quad : part.getQuads(null)) this.emit(output, x, y, z, level, pos, state, quad);
        }
    }

    private void emit(Output output, float x, float y, float z, BlockAndTintGetter level, BlockPos pos,
            BlockState state, BakedQuad quad) {
        QuadInstance instance = new QuadInstance();
        int color = -1;
        int tintIndex = quad.materialInfo().tintIndex();
        BlockTintSource tint = tintIndex >= 0 ? this.blockColors.getTintSource(state, tintIndex) : null;
        if (tint != null) color = 0xFF000000 | tint.colorInWorld(state, level, pos);
        Arrays.fill(instance.colors, color);
        output.put(x, y, z, quad, instance);
    }
}
