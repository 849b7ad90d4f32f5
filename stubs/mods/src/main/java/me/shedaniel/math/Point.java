// Stand-in for REI's Point: only what this mod calls.
package me.shedaniel.math;

public class Point {
}
