// Stand-in for Minecraft's StatsCounter: only what this mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A player's statistic values. */
public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void increment(Stat<?> stat, int amount) {
        setValue(stat, getValue(stat) + amount);
    }

    public void setValue(Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }
}
