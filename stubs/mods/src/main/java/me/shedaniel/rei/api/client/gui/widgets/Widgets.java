// Stand-in for REI's Widgets: only what this mod calls.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;

import net.minecraft.network.chat.Component;

public final class Widgets {
    private Widgets() {
    }

    /**
     * Returns a plain widget that records only its kind and bounds and draws nothing, unlike REI's
     * panel.
     */
    public static Widget createRecipeBase(Rectangle bounds) {
        return new Widget("recipe_base", bounds);
    }

    public static Slot createSlot(Point point) {
        return new Slot(point);
    }

    public static Label createLabel(Point point, Component text) {
        return new Label(point, text);
    }

    public static Widget createArrow(Point point) {
        return new Widget("arrow", new Rectangle(point.x, point.y, 24, 17));
    }

    public static Widget createResultSlotBackground(Point point) {
        return new Widget("result_slot_background", new Rectangle(point.x - 5, point.y - 5, 26, 26));
    }
}
