// Stand-in for Jade's ITooltip: only what this mod calls.
package snownee.jade.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import snownee.jade.api.ui.IElement;

/** A tooltip: lines, each a list of parts (text components and elements). */
public final class ITooltip {
    private final List<List<Object>> lines = new ArrayList<>();

    public void add(Component text) {
        lines.add(new ArrayList<>(List.of(text)));
    }

    public void add(IElement element) {
        lines.add(new ArrayList<>(List.of(element)));
    }

    /** Appends to the last line, or starts the first one. */
    public void append(IElement element) {
        if (lines.isEmpty()) {
            add(element);
        } else {
            lines.get(lines.size() - 1).add(element);
        }
    }

    public List<List<Object>> getLines() {
        return lines;
    }
}
