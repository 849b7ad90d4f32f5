// Stand-in for Minecraft's TitleScreen: only what this mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen {
}
