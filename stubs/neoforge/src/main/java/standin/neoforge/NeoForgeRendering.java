// Stand-in launcher for NeoForge: its part in the client's entity rendering (renderers, model layers, render layers, render-state modifiers).
package standin.neoforge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

/**
 * At client setup the mods register their entity and block entity renderers (they join the game's), their model layers
 * and their render-state modifiers; when the game builds its renderers the mods add their render layers, and each render
 * state a renderer fills is handed to the modifiers registered for that renderer's class.
 */
public final class NeoForgeRendering {
    private static List<IEventBus> modBuses = List.of();
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new LinkedHashMap<>();
    private static final List<RegisterRenderStateModifiersEvent.EntityModifier> MODIFIERS = new ArrayList<>();

    private NeoForgeRendering() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void register(List<IEventBus> buses) {
        modBuses = buses;
        EntityRenderersEvent.RegisterRenderers renderers = post(new EntityRenderersEvent.RegisterRenderers());
        renderers.getEntityRenderers().forEach((type, provider) ->
                EntityRenderers.register((EntityType) type, (EntityRendererProvider) provider));
        renderers.getBlockEntityRenderers().forEach((type, provider) ->
                BlockEntityRenderers.register((BlockEntityType) type, (BlockEntityRendererProvider) provider));
        LAYERS.putAll(post(new EntityRenderersEvent.RegisterLayerDefinitions()).getLayers());
        MODIFIERS.addAll(post(new RegisterRenderStateModifiersEvent()).getEntityModifiers());
    }

    private static <E extends Event> E post(E event) {
        for (IEventBus bus : modBuses) bus.post(event);
        return event;
    }

    /** The mods' model layers, added to the game's own as they are built. */
    public static void addLayerDefinitions(Map<ModelLayerLocation, LayerDefinition> roots) {
        LAYERS.forEach((location, definition) -> roots.put(location, definition.get()));
    }

    /** The game's renderers are built: the mods add their render layers. */
    public static void addLayers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers) {
        post(new EntityRenderersEvent.AddLayers(renderers, Map.of(), Map.of()));
    }

    /** A renderer filled a render state: the modifiers registered for its class run on it. */
    @SuppressWarnings("unchecked")
    public static void modify(EntityRenderer<?, ?> renderer, Entity entity, EntityRenderState state) {
        for (RegisterRenderStateModifiersEvent.EntityModifier modifier : MODIFIERS) {
            if (modifier.rendererClass().isInstance(renderer)) {
                ((BiConsumer<Entity, EntityRenderState>) modifier.modifier()).accept(entity, state);
            }
        }
    }
}
