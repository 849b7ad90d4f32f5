// Stand-in for REI's EntryStack: only what this mod calls.
package me.shedaniel.rei.api.common.entry;

public class EntryStack<T> {
}
