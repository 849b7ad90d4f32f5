// Stand-in for REI's Slot: only what this mod calls.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.common.entry.EntryStack;

/** An 18-pixel entry slot: its entries, whether it is an input or an output, and its background. */
public final class Slot extends Widget {
    public enum Role { NONE, INPUT, OUTPUT }

    private final List<EntryStack<?>> entries = new ArrayList<>();
    private Role role = Role.NONE;
    private boolean background = true;

    Slot(Point point) {
        super("slot", new Rectangle(point.x - 1, point.y - 1, 18, 18));
    }

    public Slot entries(List<? extends EntryStack<?>> added) {
        entries.addAll(added);
        return this;
    }

    public Slot markInput() {
        role = Role.INPUT;
        return this;
    }

    public Slot markOutput() {
        role = Role.OUTPUT;
        return this;
    }

    public Slot disableBackground() {
        background = false;
        return this;
    }

    public List<EntryStack<?>> getEntries() {
        return entries;
    }

    public Role getRole() {
        return role;
    }

    public boolean isBackgroundEnabled() {
        return background;
    }
}
