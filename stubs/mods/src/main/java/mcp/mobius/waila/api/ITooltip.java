// Stand-in for WTHIT's ITooltip: only what this mod calls.
package mcp.mobius.waila.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A tooltip: its lines, each a text component or a tooltip component. */
public final class ITooltip {
    private final List<Object> lines = new ArrayList<>();

    public void addLine(Component line) {
        lines.add(line);
    }

    public void addLine(ITooltipComponent line) {
        lines.add(line);
    }

    public List<Object> getLines() {
        return lines;
    }
}
