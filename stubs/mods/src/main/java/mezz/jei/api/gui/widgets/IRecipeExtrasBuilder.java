// Stand-in for JEI's IRecipeExtrasBuilder: only what this mod calls.
package mezz.jei.api.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Collects the extra widgets (signs, arrows, text) drawn on one recipe. */
public final class IRecipeExtrasBuilder {
    /**
     * Each call here only adds a widget to this list and nothing is drawn, unlike JEI, where these
     * calls place widgets on the recipe's screen.
     */
    private final List<Widget> widgets = new ArrayList<>();

    public Widget addRecipePlusSignWidget() {
        return add(new Widget("plus", List.of(), 0, 0));
    }

    public Widget addRecipeArrowWidget() {
        return add(new Widget("arrow", List.of(), 0, 0));
    }

    public Widget addText(List<Component> lines, int width, int height) {
        return add(new Widget("text", lines, width, height));
    }

    private Widget add(Widget widget) {
        widgets.add(widget);
        return widget;
    }

    public List<Widget> getWidgets() {
        return widgets;
    }

    /** One extra widget: its kind, text, size, position and colour. */
    public static final class Widget {
        private final String kind;
        private final List<Component> lines;
        private final int width;
        private final int height;
        private int x;
        private int y;
        private int color;

        Widget(String kind, List<Component> lines, int width, int height) {
            this.kind = kind;
            this.lines = List.copyOf(lines);
            this.width = width;
            this.height = height;
        }

        public Widget setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Widget setColor(int color) {
            this.color = color;
            return this;
        }

        public String getKind() {
            return kind;
        }

        public List<Component> getLines() {
            return lines;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getColor() {
            return color;
        }
    }
}
