// Stand-in for Minecraft's FlyingMoveControl: only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FlyingMoveControl extends MoveControl<Mob> {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    /** Turns the mob toward the wanted point and steers it there through the air, without gravity; stops when it is there. */
    @Override
    public void tick() {
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getY();
        double dz = wantedZ - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (!hasWanted || dist < 0.5) {
            hasWanted = false;
            mob.setZza(0.0F);
            mob.yya = 0.0F;
            return;
        }
        mob.setNoGravity(true);
        float speed = (float) (speedModifier * mob.getAttributeValue(mob.onGround() ? Attributes.MOVEMENT_SPEED : Attributes.FLYING_SPEED));
        if (dx * dx + dz * dz > 1.0E-4) {
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            mob.setYRot(yaw);
            mob.setYBodyRot(yaw);
        }
        mob.setSpeed(speed);
        // Forward and up (or down) in the point's direction, together at the flying speed.
        mob.setZza((float) (speed * Math.sqrt(dx * dx + dz * dz) / dist));
        mob.yya = (float) (speed * dy / dist);
    }
}
