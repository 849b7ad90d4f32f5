// Stand-in for REI's EntryStacks: only what this mod calls.
package me.shedaniel.rei.api.common.util;

public class EntryStacks {
}
