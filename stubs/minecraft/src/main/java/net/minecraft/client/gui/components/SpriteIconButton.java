// Stand-in for Minecraft's SpriteIconButton: only what this mod calls.
package net.minecraft.client.gui.components;

public class SpriteIconButton {
}
