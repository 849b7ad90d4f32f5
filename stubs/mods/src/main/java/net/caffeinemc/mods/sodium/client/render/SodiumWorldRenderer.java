// Stand-in for Sodium's SodiumWorldRenderer: only what this mod calls.
package net.caffeinemc.mods.sodium.client.render;

public class SodiumWorldRenderer {
}
