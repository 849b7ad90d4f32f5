// Stand-in for Sodium's FogParameters: only what this mod calls.
package net.caffeinemc.mods.sodium.client.util;

public class FogParameters {
}
