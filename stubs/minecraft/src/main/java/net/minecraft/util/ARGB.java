// Stand-in for Minecraft's ARGB: only what this mod calls.
package net.minecraft.util;

public class ARGB {
}
