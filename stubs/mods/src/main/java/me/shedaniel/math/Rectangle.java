// Stand-in for REI's Rectangle: only what this mod calls.
package me.shedaniel.math;

public class Rectangle {
}
