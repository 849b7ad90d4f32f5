// Stand-in for REI's BasicFilteringRule: only what this mod calls.
package me.shedaniel.rei.api.client.entry.filtering.base;

public class BasicFilteringRule<T> {
    public static class MarkDirty {
    }
}
