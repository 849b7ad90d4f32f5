// Stand-in for Mojang's Quadrant: only what this mod calls.
package com.mojang.math;

public class Quadrant {
}
