// Stand-in for Minecraft's Lightmap: only what this mod calls.
package net.minecraft.client.renderer;

public class Lightmap {
}
