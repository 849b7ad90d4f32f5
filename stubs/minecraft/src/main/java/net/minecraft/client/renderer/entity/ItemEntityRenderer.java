// Stand-in for Minecraft's ItemEntityRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.item.ItemEntity;

/** A dropped item entity; item drawing is not rebuilt, so only the shared entity state is kept. */
public class ItemEntityRenderer extends EntityRenderer<ItemEntity, EntityRenderState> {
    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
