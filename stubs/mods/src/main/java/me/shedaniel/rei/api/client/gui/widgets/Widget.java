// Stand-in for REI's Widget: only what this mod calls.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Rectangle;

/** One widget of a display page: its kind and bounds. */
public class Widget {
    private final String kind;
    private final Rectangle bounds;

    public Widget(String kind, Rectangle bounds) {
        this.kind = kind;
        this.bounds = bounds;
    }

    public String getKind() {
        return kind;
    }

    public Rectangle getBounds() {
        return bounds;
    }
}
