// Stand-in for Minecraft's PathNavigation: only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Holds the target it was sent to; steering is left to the mob's move control (no real pathfinding). */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private BlockPos targetPos;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.targetPos = BlockPos.containing(x, y, z);
        this.speedModifier = speedModifier;
        mob.getMoveControl().setWantedPosition(x, y, z, speedModifier);
        // Always reports success, even where Minecraft's navigation would find no path and return
        // false.
        return true;
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speedModifier) {
        // The accuracy argument is dropped.
        return moveTo(x, y, z, speedModifier);
    }

    public boolean moveTo(Entity entity, double speedModifier) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speedModifier);
    }

    public BlockPos getTargetPos() {
        return targetPos;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public boolean isDone() {
        return targetPos == null;
    }

    public boolean isInProgress() {
        return targetPos != null;
    }

    public void stop() {
        targetPos = null;
    }

    public void tick() {
        if (targetPos != null && mob.distanceToSqr(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5) < 1.0) {
            targetPos = null;
        }
    }
}
