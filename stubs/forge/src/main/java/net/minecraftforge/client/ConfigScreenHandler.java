// Stand-in for Forge's ConfigScreenHandler: only what this mod calls.
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Mods' config screens, opened from the mods list. */
public final class ConfigScreenHandler {
    private ConfigScreenHandler() {}

    /** The extension point a mod registers: builds its config screen from the client and the screen to return to. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
