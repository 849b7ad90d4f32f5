// Stand-in for Minecraft's FogData: only what this mod calls.
package net.minecraft.client.renderer.fog;

public class FogData {
}
