// Stand-in for ModMenu's ModMenuApi: only what this mod calls.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
}
