// Stand-in for NeoForge's RegisterRenderStateModifiersEvent: only what this mod calls.
package net.neoforged.neoforge.client.renderstate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/**
 * Code that runs after a renderer fills an entity's render state, for every renderer of (a subclass of) the given
 * class. Posted on the mod bus.
 */
public class RegisterRenderStateModifiersEvent extends Event {
    /** One modifier and the renderer class it applies to. */
    public record EntityModifier(Class<?> rendererClass, BiConsumer<?, ?> modifier) {
    }

    private final List<EntityModifier> entityModifiers = new ArrayList<>();

    public <E extends Entity, S extends EntityRenderState> void registerEntityModifier(
            Class<? extends EntityRenderer<? extends E, ? extends S>> rendererClass, BiConsumer<E, S> modifier) {
        entityModifiers.add(new EntityModifier(rendererClass, modifier));
    }

    public List<EntityModifier> getEntityModifiers() {
        return List.copyOf(entityModifiers);
    }
}
