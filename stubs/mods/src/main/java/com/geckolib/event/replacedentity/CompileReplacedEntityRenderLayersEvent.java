// Stand-in for GeckoLib's CompileReplacedEntityRenderLayersEvent: only what this mod calls.
package com.geckolib.event.replacedentity;

import com.geckolib.event.GeoEventListeners;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;

/** Fired when a GeckoLib renderer builds its layer list; listeners add layers for that renderer. */
public class CompileReplacedEntityRenderLayersEvent extends Event {
    /** Fabric-style listeners. */
    public static final GeoEventListeners<Listener> EVENT = new GeoEventListeners<>();
    /** Forge-style listeners. */
    public static final GeoEventListeners<Consumer<CompileReplacedEntityRenderLayersEvent>> BUS = new GeoEventListeners<>();

    private final GeoRenderer<?, ?, ?> renderer;
    private final List<GeoRenderLayer<?, ?, ?>> layers = new ArrayList<>();

    public CompileReplacedEntityRenderLayersEvent(GeoRenderer<?, ?, ?> renderer) {
        this.renderer = renderer;
    }

    public GeoRenderer<?, ?, ?> getRenderer() {
        return renderer;
    }

    public void addLayer(GeoRenderLayer<?, ?, ?> layer) {
        layers.add(layer);
    }

    public List<GeoRenderLayer<?, ?, ?>> getLayers() {
        return layers;
    }

    @FunctionalInterface
    public interface Listener {
        void handle(CompileReplacedEntityRenderLayersEvent event);
    }
}
