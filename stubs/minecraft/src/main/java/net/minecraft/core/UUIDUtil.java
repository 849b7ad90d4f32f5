// Stand-in for Minecraft's UUIDUtil: only what this mod calls.
package net.minecraft.core;

public class UUIDUtil {
}
