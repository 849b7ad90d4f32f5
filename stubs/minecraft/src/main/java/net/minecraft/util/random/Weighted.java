// Stand-in for Minecraft's Weighted: only what this mod calls.
package net.minecraft.util.random;

/** A value with a weight, for weighted picks. */
public record Weighted<T>(T value, int weight) {
}
