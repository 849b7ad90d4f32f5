// Stand-in for REI's EntryIngredient: only what this mod calls.
package me.shedaniel.rei.api.common.entry;

public class EntryIngredient {
}
