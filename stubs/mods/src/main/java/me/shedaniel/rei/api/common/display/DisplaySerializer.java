// Stand-in for REI's DisplaySerializer: only what this mod calls.
package me.shedaniel.rei.api.common.display;

public class DisplaySerializer<T> {
}
