// Stand-in for Minecraft's FogRenderer: only what this mod calls.
package net.minecraft.client.renderer.fog;

/** Fog set-up; the fog block is a colour followed by six floats, padded to std140's 16-byte rows. */
public class FogRenderer {
    public static final int FOG_UBO_SIZE = 48;
}
