// Stand-in for Sodium's Viewport: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render.viewport;

/** The view terrain is culled against. */
public class Viewport {
}
