// Stand-in for Fabric API's Screens: only what this mod calls.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/** The widgets mods added to each screen, kept per screen for as long as the screen lives. */
public final class Screens {
    private static final Map<Screen, List<AbstractWidget>> WIDGETS = new WeakHashMap<>();

    private Screens() {}

    /** The widgets mods added to {@code screen}; mods add theirs to this list. */
    public static synchronized List<AbstractWidget> getWidgets(Screen screen) {
        return WIDGETS.computeIfAbsent(screen, s -> new ArrayList<>());
    }
}
