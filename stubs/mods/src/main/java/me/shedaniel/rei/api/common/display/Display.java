// Stand-in for REI's Display: only what this mod calls.
package me.shedaniel.rei.api.common.display;

public class Display {
}
