// Stand-in for Sodium's ModelQuadFacing: only what this mod calls.
package net.caffeinemc.mods.sodium.client.model.quad.properties;

/** Which way a quad faces: one of the six directions, or none in particular. */
public enum ModelQuadFacing {
    UP,
    DOWN,
    NORTH,
    SOUTH,
    EAST,
    WEST,
    UNASSIGNED;

    public static final int COUNT = values().length;
}
