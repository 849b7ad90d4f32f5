// Stand-in for Forge's ForgeLayeredDraw: only what this mod calls.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * The HUD as named stacks of layers, each in draw order (later ones draw over earlier ones). The vanilla layers
 * are there from the start as anchors (no layer of their own: vanilla draws them); mods insert theirs next to them.
 */
public final class ForgeLayeredDraw {
    public static final Identifier HOTBAR_AND_DECOS = Identifier.withDefaultNamespace("hotbar_and_decos");
    public static final Identifier ITEM_HOTBAR = Identifier.withDefaultNamespace("item_hotbar");
    public static final Identifier PRE_SLEEP_STACK = Identifier.withDefaultNamespace("pre_sleep_stack");
    public static final Identifier CAMERA_OVERLAY = Identifier.withDefaultNamespace("camera_overlay");

    /** One layer of a stack; {@code layer} is null for a vanilla anchor. */
    public record Entry(Identifier id, @Nullable BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
    }

    private final Map<Identifier, List<Entry>> stacks = new LinkedHashMap<>();

    public ForgeLayeredDraw() {
        stacks.put(HOTBAR_AND_DECOS, new ArrayList<>(List.of(new Entry(ITEM_HOTBAR, null))));
        stacks.put(PRE_SLEEP_STACK, new ArrayList<>(List.of(new Entry(CAMERA_OVERLAY, null))));
    }

    /** Adds {@code id} to {@code stack}, drawn right after (over) {@code above}. */
    public ForgeLayeredDraw addAbove(Identifier stack, Identifier id, Identifier above,
                                     BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        List<Entry> entries = stack(stack, id);
        entries.add(indexOf(entries, stack, above) + 1, new Entry(id, layer));
        return this;
    }

    /** Adds {@code id} to {@code stack}, drawn right before (under) {@code below}. */
    public ForgeLayeredDraw addBelow(Identifier stack, Identifier id, Identifier below,
                                     BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        List<Entry> entries = stack(stack, id);
        entries.add(indexOf(entries, stack, below), new Entry(id, layer));
        return this;
    }

    public List<Entry> getStack(Identifier stack) {
        List<Entry> entries = stacks.get(stack);
        return entries == null ? List.of() : List.copyOf(entries);
    }

    private List<Entry> stack(Identifier stack, Identifier newId) {
        List<Entry> entries = stacks.get(stack);
        if (entries == null) {
            throw new IllegalArgumentException("No HUD layer stack " + stack);
        }
        for (List<Entry> each : stacks.values()) {
            for (Entry entry : each) {
                if (entry.id().equals(newId)) {
                    throw new IllegalArgumentException("HUD layer " + newId + " is already registered");
                }
            }
        }
        return entries;
    }

    private static int indexOf(List<Entry> entries, Identifier stack, Identifier id) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).id().equals(id)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No HUD layer " + id + " in stack " + stack);
    }
}
