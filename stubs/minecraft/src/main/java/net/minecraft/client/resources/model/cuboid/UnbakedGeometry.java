// Stand-in for Minecraft's UnbakedGeometry: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

/** The geometry a model file declares, before baking. */
public interface UnbakedGeometry {
}
