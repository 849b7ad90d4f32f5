// Stand-in for Forge's EntityRenderersEvent: only what this mod calls.
package net.minecraftforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.bus.EventBus;

import org.jspecify.annotations.Nullable;

/** Entity renderer setup. */
public final class EntityRenderersEvent {
    private EntityRenderersEvent() {}

    /** Renderer providers by entity type and block entity type. */
    public static final class RegisterRenderers {
        public static final EventBus<RegisterRenderers> BUS = EventBus.create(RegisterRenderers.class);

        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers =
                new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                                                              EntityRendererProvider<T> provider) {
            // The provider is only kept in this map for whoever fires the event to read back, and
            // a second provider for the same type replaces the first. In Forge the event hands
            // each provider straight to vanilla's EntityRenderers, and these getters do not exist
            // there.
            entityRenderers.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                        BlockEntityRendererProvider<T, ?> provider) {
            blockEntityRenderers.put(type, provider);
        }

        public Map<EntityType<?>, EntityRendererProvider<?>> getEntityRenderers() {
            return Collections.unmodifiableMap(entityRenderers);
        }

        public Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> getBlockEntityRenderers() {
            return Collections.unmodifiableMap(blockEntityRenderers);
        }
    }

    /** Model layer definitions by layer location. */
    public static final class RegisterLayerDefinitions {
        public static final EventBus<RegisterLayerDefinitions> BUS = EventBus.create(RegisterLayerDefinitions.class);

        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            // The definition is kept here for the caller to read. Forge instead passes each
            // definition on to its client hooks as it is registered.
            layers.put(location, definition);
        }

        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() {
            return Collections.unmodifiableMap(layers);
        }
    }

    /** The built renderers, for adding render layers: by entity type, and the player and mannequin ones by model. */
    public static final class AddLayers {
        public static final EventBus<AddLayers> BUS = EventBus.create(AddLayers.class);

        private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
        private final Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers;
        private final Map<PlayerModelType, EntityRenderer<?, ?>> mannequinRenderers;

        public AddLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers,
                         Map<PlayerModelType, EntityRenderer<?, ?>> playerRenderers,
                         Map<PlayerModelType, EntityRenderer<?, ?>> mannequinRenderers) {
            this.renderers = renderers;
            this.playerRenderers = playerRenderers;
            this.mannequinRenderers = mannequinRenderers;
        }

        public @Nullable EntityRenderer<?, ?> getEntityRenderer(EntityType<?> type) {
            return renderers.get(type);
        }

        public Set<PlayerModelType> getModelTypes() {
            return Collections.unmodifiableSet(playerRenderers.keySet());
        }

        public @Nullable EntityRenderer<?, ?> getPlayerRenderer(PlayerModelType model) {
            return playerRenderers.get(model);
        }

        public @Nullable EntityRenderer<?, ?> getMannequinRenderer(PlayerModelType model) {
            return mannequinRenderers.get(model);
        }
    }
}
