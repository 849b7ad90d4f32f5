// Stand-in for Fabric API's LevelRenderEvents: only what this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Callbacks around stages of level rendering. */
public final class LevelRenderEvents {
    public static final Event<BeforeTranslucentTerrain> BEFORE_TRANSLUCENT_TERRAIN = EventFactory.createArrayBacked(
            BeforeTranslucentTerrain.class, listeners -> context -> {
                for (BeforeTranslucentTerrain listener : listeners) {
                    listener.beforeTranslucentTerrain(context);
                }
            });
    public static final Event<AfterTranslucentTerrain> AFTER_TRANSLUCENT_TERRAIN = EventFactory.createArrayBacked(
            AfterTranslucentTerrain.class, listeners -> context -> {
                for (AfterTranslucentTerrain listener : listeners) {
                    listener.afterTranslucentTerrain(context);
                }
            });

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface BeforeTranslucentTerrain {
        void beforeTranslucentTerrain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface AfterTranslucentTerrain {
        void afterTranslucentTerrain(LevelRenderContext context);
    }
}
