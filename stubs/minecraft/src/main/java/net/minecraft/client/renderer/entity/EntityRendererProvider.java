// Stand-in for Minecraft's EntityRendererProvider: only what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.entity.layers.EquipmentLayerRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

/** Makes the renderer for one entity type from the shared renderer context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are built from: the dispatcher, the baked model layers, item models and skins. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemModelResolver itemModelResolver;
        private final EntityModelSet modelSet;
        private final EquipmentLayerRenderer equipmentRenderer;
        private final PlayerSkinRenderCache playerSkinRenderCache;

        /**
         * Minecraft's context also carries the font, resource manager, block and map renderers and
         * more; this stub keeps only these five.
         */
        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemModelResolver itemModelResolver,
                EntityModelSet modelSet, EquipmentLayerRenderer equipmentRenderer,
                PlayerSkinRenderCache playerSkinRenderCache) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemModelResolver = itemModelResolver;
            this.modelSet = modelSet;
            this.equipmentRenderer = equipmentRenderer;
            this.playerSkinRenderCache = playerSkinRenderCache;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return this.entityRenderDispatcher;
        }

        public ItemModelResolver getItemModelResolver() {
            return this.itemModelResolver;
        }

        public EntityModelSet getModelSet() {
            return this.modelSet;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return this.modelSet.bakeLayer(layer);
        }

        public EquipmentLayerRenderer getEquipmentRenderer() {
            return this.equipmentRenderer;
        }

        public PlayerSkinRenderCache getPlayerSkinRenderCache() {
            return this.playerSkinRenderCache;
        }
    }
}
