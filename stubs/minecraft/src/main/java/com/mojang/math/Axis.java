// Stand-in for Mojang's Axis: only what this mod calls.
package com.mojang.math;

public class Axis {
}
