// Stand-in for Minecraft's FogData: only what this mod calls.
package net.minecraft.client.renderer.fog;

/** The fog distances for one frame. */
public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float skyEnd;
    public float cloudEnd;
}
