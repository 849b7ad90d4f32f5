// Stand-in for Fabric API's HudElementRegistry: only what this mod calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The HUD elements in draw order (later ones draw over earlier ones). Vanilla elements are present as anchors
 * with no element of their own; mods insert theirs relative to them.
 */
public final class HudElementRegistry {
    /** One HUD element; {@code element} is null for a vanilla anchor, which vanilla draws itself. */
    public record Entry(Identifier id, @Nullable BiConsumer<GuiGraphicsExtractor, DeltaTracker> element) {
    }

    private static final List<Entry> ELEMENTS = new ArrayList<>(List.of(new Entry(VanillaHudElements.HOTBAR, null)));

    private HudElementRegistry() {}

    /** Draws first, under every other element. */
    public static synchronized void addFirst(Identifier id, BiConsumer<GuiGraphicsExtractor, DeltaTracker> element) {
        checkNew(id);
        ELEMENTS.add(0, new Entry(id, element));
    }

    /** Draws right after (over) the element {@code afterThis}. */
    public static synchronized void attachElementAfter(Identifier afterThis, Identifier id,
                                                       BiConsumer<GuiGraphicsExtractor, DeltaTracker> element) {
        checkNew(id);
        ELEMENTS.add(indexOf(afterThis) + 1, new Entry(id, element));
    }

    public static synchronized List<Entry> elements() {
        return List.copyOf(ELEMENTS);
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) {
            if (ELEMENTS.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No HUD element " + id);
    }

    private static void checkNew(Identifier id) {
        for (Entry entry : ELEMENTS) {
            if (entry.id().equals(id)) {
                throw new IllegalArgumentException("HUD element " + id + " is already registered");
            }
        }
    }
}
