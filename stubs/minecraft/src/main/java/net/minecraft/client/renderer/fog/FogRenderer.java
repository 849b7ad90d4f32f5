// Stand-in for Minecraft's FogRenderer: only what this mod calls.
package net.minecraft.client.renderer.fog;

/** Fog set-up; the fog block is a colour (a std140 vec4) followed by six floats. */
public class FogRenderer {
    public static final int FOG_UBO_SIZE = 40;
}
