// Stand-in for Minecraft's BlockEntityRenderDispatcher: only what this mod calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** The renderer of each block entity type, built from the registered providers on first use. */
public class BlockEntityRenderDispatcher {
    private @Nullable Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers;

    /** The renderers, built from the registered providers on first use. */
    private Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers() {
        if (this.renderers == null) {
            this.renderers = BlockEntityRenderers.createBlockEntityRenderers(new BlockEntityRendererProvider.Context(this));
        }
        return this.renderers;
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> @Nullable BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E, S>) this.renderers().get(blockEntity.getType());
    }

    /**
     * The block entity's render state, or null when its type has no renderer or, with checkDistance, when it is
     * beyond the renderer's view distance from the main camera.
     */
    public <E extends BlockEntity, S extends BlockEntityRenderState> @Nullable S tryExtractRenderState(E blockEntity,
            float partialTick, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress, boolean checkDistance) {
        BlockEntityRenderer<E, S> renderer = this.getRenderer(blockEntity);
        if (renderer == null) return null;
        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
        if (checkDistance && !renderer.shouldRenderOffScreen()
                && Vec3.atCenterOf(blockEntity.getBlockPos()).distanceToSqr(cameraPos)
                        > (double) renderer.getViewDistance() * renderer.getViewDistance()) {
            return null;
        }
        S state = renderer.createRenderState();
        renderer.extractRenderState(blockEntity, state, partialTick, cameraPos, breakProgress);
        return state;
    }

    @SuppressWarnings("unchecked")
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera) {
        BlockEntityRenderer<?, S> renderer = (BlockEntityRenderer<?, S>) this.renderers().get(state.blockEntityType);
        if (renderer != null) renderer.submit(state, poseStack, collector, camera);
    }
}
