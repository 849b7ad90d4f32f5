// Stand-in for Sodium's ModelQuadFacing: only what this mod calls.
package net.caffeinemc.mods.sodium.client.model.quad.properties;

public class ModelQuadFacing {
}
