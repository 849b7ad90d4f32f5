// Stand-in for NeoForge's EntityRenderersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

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
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/** Entity renderer setup, posted on the mod bus. */
public abstract class EntityRenderersEvent extends Event {
    /** Renderer providers by entity type and block entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers = new LinkedHashMap<>();
        private final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> blockEntityRenderers =
                new LinkedHashMap<>();

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> type,
                                                              EntityRendererProvider<T> provider) {
            // This stub keeps the provider in its own map for getEntityRenderers to hand back,
            // where NeoForge's event passes it on to Minecraft's entity renderer registry.
            entityRenderers.put(type, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> type,
                                                                        BlockEntityRendererProvider<T, ?> provider) {
            // Kept in this stub's map for getBlockEntityRenderers, where NeoForge passes it on to
            // Minecraft's block entity renderer registry.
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
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        private final Map<ModelLayerLocation, Supplier<LayerDefinition>> layers = new LinkedHashMap<>();

        public void registerLayerDefinition(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
            layers.put(location, definition);
        }

        public Map<ModelLayerLocation, Supplier<LayerDefinition>> getLayers() {
            return Collections.unmodifiableMap(layers);
        }
    }

    /** The built renderers, for adding render layers: by entity type, and the player and mannequin ones by skin model. */
    public static class AddLayers extends EntityRenderersEvent {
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

        public Set<EntityType<?>> getEntityTypes() {
            return Collections.unmodifiableSet(renderers.keySet());
        }

        public @Nullable EntityRenderer<?, ?> getRenderer(EntityType<?> type) {
            return renderers.get(type);
        }

        public Set<PlayerModelType> getSkins() {
            return Collections.unmodifiableSet(playerRenderers.keySet());
        }

        public @Nullable EntityRenderer<?, ?> getPlayerRenderer(PlayerModelType skin) {
            return playerRenderers.get(skin);
        }

        public @Nullable EntityRenderer<?, ?> getMannequinRenderer(PlayerModelType skin) {
            return mannequinRenderers.get(skin);
        }
    }
}
