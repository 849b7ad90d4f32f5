// Stand-in for NeoForge's RegisterGuiLayersEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

import org.jspecify.annotations.Nullable;

/**
 * The HUD layers in draw order (later ones draw over earlier ones), posted on the mod bus. It starts with the
 * vanilla layers as anchors (no layer of their own: vanilla draws them); mods insert theirs relative to them.
 */
public class RegisterGuiLayersEvent extends Event {
    /** One HUD layer; {@code layer} is null for a vanilla anchor. */
    public record Entry(Identifier id, @Nullable BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
    }

    private final List<Entry> layers = new ArrayList<>();

    public RegisterGuiLayersEvent(List<Identifier> vanillaLayers) {
        for (Identifier id : vanillaLayers) {
            layers.add(new Entry(id, null));
        }
    }

    /** Draws right after (over) the layer {@code other}. */
    public void registerAbove(Identifier other, Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        checkNew(id);
        layers.add(indexOf(other) + 1, new Entry(id, layer));
    }

    /** Draws first, under every other layer. */
    public void registerBelowAll(Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        checkNew(id);
        layers.add(0, new Entry(id, layer));
    }

    public List<Entry> getLayers() {
        return List.copyOf(layers);
    }

    private int indexOf(Identifier id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No HUD layer " + id);
    }

    private void checkNew(Identifier id) {
        for (Entry entry : layers) {
            if (entry.id().equals(id)) {
                throw new IllegalArgumentException("HUD layer " + id + " is already registered");
            }
        }
    }
}
