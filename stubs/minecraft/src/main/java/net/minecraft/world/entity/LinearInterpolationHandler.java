// Stand-in for Minecraft's LinearInterpolationHandler: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.phys.Vec3;

/** Steps the entity a fixed fraction of the way to the last received position each tick. */
public class LinearInterpolationHandler implements InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private Vec3 target;
    private int stepsLeft;

    private LinearInterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public static InterpolationHandler create(Entity entity, int steps) {
        return new LinearInterpolationHandler(entity, steps);
    }

    @Override
    public PositionAndRotation target() {
        return null;
    }

    public void interpolateTo(Vec3 pos) {
        this.target = pos;
        this.stepsLeft = steps;
    }

    @Override
    public boolean interpolateTo(PositionPath position, float yRot, float xRot, boolean hasRotation) {
        return false;
    }

    @Override
    public void interpolate() {
        if (stepsLeft <= 0 || target == null) {
            return;
        }
        double t = 1.0 / stepsLeft;
        Vec3 p = entity.position();
        entity.setPos(p.x + (target.x - p.x) * t, p.y + (target.y - p.y) * t, p.z + (target.z - p.z) * t);
        stepsLeft--;
    }

    @Override
    public void applyPredictedMovement(Vec3 delta) {
        if (target != null) {
            target = target.add(delta);
        }
    }

    @Override
    public boolean hasActiveInterpolation() {
        return stepsLeft > 0;
    }

    @Override
    public void cancel() {
        stepsLeft = 0;
    }
}
