// Stand-in for REI's EntryIngredients: only what this mod calls.
package me.shedaniel.rei.api.common.util;

public class EntryIngredients {
}
