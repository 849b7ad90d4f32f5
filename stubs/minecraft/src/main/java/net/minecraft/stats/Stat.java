// Stand-in for Minecraft's Stat: only what this mod calls.
package net.minecraft.stats;

/** One counted statistic: a stat type and the value it counts for. */
public record Stat<T>(StatType<T> type, T value) {
}
