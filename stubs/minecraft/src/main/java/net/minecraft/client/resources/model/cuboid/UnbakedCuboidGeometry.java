// Stand-in for Minecraft's UnbakedCuboidGeometry: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

import java.util.List;

/** Geometry made of box elements. */
public record UnbakedCuboidGeometry(List<CuboidModelElement> elements) implements UnbakedGeometry {
}
