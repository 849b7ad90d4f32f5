// Stand-in for Minecraft's AbstractWidget: only what this mod calls.
package net.minecraft.client.gui.components;

public class AbstractWidget {
}
