// Stand-in for REI's CategoryIdentifier: only what this mod calls.
package me.shedaniel.rei.api.common.category;

public class CategoryIdentifier<T> {
}
