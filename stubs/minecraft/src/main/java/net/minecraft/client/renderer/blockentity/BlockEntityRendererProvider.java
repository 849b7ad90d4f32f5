// Stand-in for Minecraft's BlockEntityRendererProvider: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the renderer for one block entity type. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, ? extends S> create(Context context);

    /** What block entity renderers are built from. */
    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;

        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
        }

        public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
            return this.blockEntityRenderDispatcher;
        }
    }
}
