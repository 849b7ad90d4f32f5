// Stand-in for Minecraft's ViewArea: only what this mod calls.
package net.minecraft.client.renderer;

public class ViewArea {
}
