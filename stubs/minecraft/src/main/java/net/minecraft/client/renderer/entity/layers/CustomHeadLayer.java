// Stand-in for Minecraft's CustomHeadLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/** A block or skull worn on the head. */
public class CustomHeadLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    private final EntityModelSet modelSet;
    private final PlayerSkinRenderCache playerSkinRenderCache;

    public CustomHeadLayer(RenderLayerParent<S, M> renderer, EntityModelSet modelSet,
            PlayerSkinRenderCache playerSkinRenderCache) {
        super(renderer);
        this.modelSet = modelSet;
        this.playerSkinRenderCache = playerSkinRenderCache;
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state, float yRot,
            float xRot) {
        // Head item drawing is not rebuilt.
    }
}
