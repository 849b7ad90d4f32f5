// Stand-in for Minecraft's BlockUtil: only what this mod calls.
package net.minecraft.util;

public class BlockUtil {
}
