// Stand-in for Minecraft's Weighted: only what this mod calls.
package net.minecraft.util.random;

public class Weighted<T> {
}
