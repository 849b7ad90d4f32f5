// Stand-in for Minecraft's ServerStatsCounter: only what this mod calls.
package net.minecraft.stats;

/** A server player's statistic values. */
public class ServerStatsCounter extends StatsCounter {
}
