// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: only what this mod calls.
package net.minecraft.client.renderer;

public class FirstPersonHandsAndItemsRenderer {
}
