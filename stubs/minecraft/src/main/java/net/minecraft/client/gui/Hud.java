// Stand-in for Minecraft's Hud: only what this mod calls.
package net.minecraft.client.gui;

public class Hud {
}
