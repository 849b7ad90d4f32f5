// Stand-in for Sodium's FogParameters: only what this mod calls.
package net.caffeinemc.mods.sodium.client.util;

/** The fog terrain is drawn with; NONE is no fog. */
public final class FogParameters {
    public static final FogParameters NONE = new FogParameters();
}
