// Stand-in for Minecraft's InterpolationHandler: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;

/** Moves an entity toward a received position over some steps. */
public interface InterpolationHandler {
    PositionAndRotation target();

    boolean interpolateTo(PositionPath position, float yRot, float xRot, boolean hasRotation);

    void interpolate();

    void applyPredictedMovement(Vec3 delta);

    boolean hasActiveInterpolation();

    void cancel();
}
