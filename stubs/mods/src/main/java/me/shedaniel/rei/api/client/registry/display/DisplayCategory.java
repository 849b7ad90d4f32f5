// Stand-in for REI's DisplayCategory: only what this mod calls.
package me.shedaniel.rei.api.client.registry.display;

public interface DisplayCategory<T> {
}
