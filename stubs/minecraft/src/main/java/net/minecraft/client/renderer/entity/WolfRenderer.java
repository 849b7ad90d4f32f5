// Stand-in for Minecraft's WolfRenderer: only what this mod calls.
package net.minecraft.client.renderer.entity;

public class WolfRenderer {
}
