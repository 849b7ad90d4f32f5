// Stand-in for Minecraft's Direction: only what this mod calls.
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
    public static class AxisDirection {
    }
    public static class Plane {
    }
}
