// Stand-in for Minecraft's OptionsScreen: only what this mod calls.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen {
}
