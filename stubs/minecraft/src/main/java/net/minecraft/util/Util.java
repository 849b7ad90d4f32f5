// Stand-in for Minecraft's Util: only what this mod calls.
package net.minecraft.util;

public class Util {
}
