// Stand-in for REI's DisplaySerializer: only what this mod calls.
package me.shedaniel.rei.api.common.display;

/** Writes and reads displays of one kind; this mod's displays have none. */
public interface DisplaySerializer<T extends Display> {
}
