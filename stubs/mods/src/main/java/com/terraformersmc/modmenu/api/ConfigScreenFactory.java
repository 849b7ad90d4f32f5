// Stand-in for ModMenu's ConfigScreenFactory: only what this mod calls.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/** Builds a mod's config screen over the screen it returns to. */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(@Nullable Screen parent);
}
