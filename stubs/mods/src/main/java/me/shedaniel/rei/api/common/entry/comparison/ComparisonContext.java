// Stand-in for REI's ComparisonContext: only what this mod calls.
package me.shedaniel.rei.api.common.entry.comparison;

/** How strictly two entries are compared. */
public enum ComparisonContext {
    EXACT,
    FUZZY
}
