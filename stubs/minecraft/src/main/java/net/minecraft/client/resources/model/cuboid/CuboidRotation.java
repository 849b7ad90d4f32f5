// Stand-in for Minecraft's CuboidRotation: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/** An element's rotation: the point it turns about (block units) and the transform applied there. */
public record CuboidRotation(Vector3fc origin, Matrix4fc transform) {
}
