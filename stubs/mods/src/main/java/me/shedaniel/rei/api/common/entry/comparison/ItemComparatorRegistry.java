// Stand-in for REI's ItemComparatorRegistry: only what this mod calls.
package me.shedaniel.rei.api.common.entry.comparison;

public class ItemComparatorRegistry {
}
