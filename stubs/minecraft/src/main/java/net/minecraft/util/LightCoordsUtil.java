// Stand-in for Minecraft's LightCoordsUtil: only what this mod calls.
package net.minecraft.util;

public class LightCoordsUtil {
}
