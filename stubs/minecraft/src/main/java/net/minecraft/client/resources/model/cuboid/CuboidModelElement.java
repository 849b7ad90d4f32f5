// Stand-in for Minecraft's CuboidModelElement: only what this mod calls.
package net.minecraft.client.resources.model.cuboid;

import java.util.Map;
import net.minecraft.core.Direction;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** A box of a block-style model, in pixels, with its faces and optional rotation. */
public record CuboidModelElement(Vector3fc from, Vector3fc to, Map<Direction, CuboidFace> faces,
        @Nullable CuboidRotation rotation, int lightEmission) {
    public CuboidModelElement(Vector3fc from, Vector3fc to, Map<Direction, CuboidFace> faces) {
        this(from, to, faces, null, 0);
    }
}
