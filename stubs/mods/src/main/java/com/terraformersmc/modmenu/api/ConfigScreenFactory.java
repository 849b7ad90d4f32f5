// Stand-in for ModMenu's ConfigScreenFactory: only what this mod calls.
package com.terraformersmc.modmenu.api;

public class ConfigScreenFactory<T> {
}
