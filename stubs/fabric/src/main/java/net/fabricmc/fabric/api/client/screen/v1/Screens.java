// Stand-in for Fabric API's Screens: only what this mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.List;

import net.fabricmc.fabric.mixin.screen.ScreenAccessor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** Views of a screen's own parts for mods. */
public final class Screens {
    private Screens() {}

    /**
     * The screen's widgets, as a list backed by the screen: a widget added to it joins the screen (drawn, and given
     * the clicks), one removed leaves it.
     */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return new AbstractList<>() {
            private List<AbstractWidget> widgets() {
                return screen.children().stream().filter(AbstractWidget.class::isInstance)
                        .map(AbstractWidget.class::cast).toList();
            }

            @Override
            public AbstractWidget get(int index) {
                return widgets().get(index);
            }

            @Override
            public int size() {
                return widgets().size();
            }

            @Override
            public void add(int index, AbstractWidget widget) {
                ((ScreenAccessor) screen).fabric$addRenderableWidget(widget);
            }

            @Override
            public AbstractWidget remove(int index) {
                AbstractWidget widget = get(index);
                ((ScreenAccessor) screen).fabric$removeWidget(widget);
                return widget;
            }
        };
    }
}
