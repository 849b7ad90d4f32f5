// Stand-in for Minecraft's UnbakedCuboidGeometry: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

public class UnbakedCuboidGeometry {
}
