// Stand-in for Minecraft's ContextualBar: only what this mod calls.
package net.minecraft.client.gui.contextualbar;

public class ContextualBar {
}
