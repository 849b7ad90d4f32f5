// Stand-in for NeoForge's IConfigScreenFactory: only what this mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** Builds a mod's config screen, opened from the mods list ({@code modListScreen} is where it returns to). */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
