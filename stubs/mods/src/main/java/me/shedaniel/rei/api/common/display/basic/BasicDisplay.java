// Stand-in for REI's BasicDisplay: only what this mod calls.
package me.shedaniel.rei.api.common.display.basic;

public class BasicDisplay {
}
