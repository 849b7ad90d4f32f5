// Stand-in for ModMenu's ModMenuApi: only what this mod calls.
package com.terraformersmc.modmenu.api;

/** A mod's entry point for the mod list. */
public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
