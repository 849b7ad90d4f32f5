// Stand-in for Minecraft's Screen: only what this mod calls.
package net.minecraft.client.gui.screens;

public class Screen {
}
