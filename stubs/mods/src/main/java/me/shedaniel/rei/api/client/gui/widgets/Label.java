// Stand-in for REI's Label: only what this mod calls.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;

import net.minecraft.network.chat.Component;

/** A text label: its text, shadow, light/dark colours and alignment. */
public final class Label extends Widget {
    private final Component text;
    private boolean shadow = true;
    private int lightColor;
    private int darkColor;
    private boolean centered;

    /**
     * This stub only records the settings and draws nothing; REI's label is drawn and its bounds
     * fit its text.
     */
    Label(Point point, Component text) {
        super("label", new Rectangle(point.x, point.y, 0, 0));
        this.text = text;
    }

    public Label noShadow() {
        shadow = false;
        return this;
    }

    public Label color(int lightModeColor, int darkModeColor) {
        lightColor = lightModeColor;
        darkColor = darkModeColor;
        return this;
    }

    public Label centered() {
        centered = true;
        return this;
    }

    public Component getText() {
        return text;
    }

    public boolean hasShadow() {
        return shadow;
    }

    public int getLightColor() {
        return lightColor;
    }

    public int getDarkColor() {
        return darkColor;
    }

    public boolean isCentered() {
        return centered;
    }
}
