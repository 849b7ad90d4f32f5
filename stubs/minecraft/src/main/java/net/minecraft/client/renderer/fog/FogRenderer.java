// Stand-in for Minecraft's FogRenderer: only what this mod calls.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
}
