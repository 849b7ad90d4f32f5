// Stand-in for Minecraft's CustomHeadLayer: only what this mod calls.
package net.minecraft.client.renderer.entity.layers;

public class CustomHeadLayer {
}
