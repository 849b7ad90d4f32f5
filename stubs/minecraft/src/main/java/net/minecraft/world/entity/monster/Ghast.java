// Stand-in for Minecraft's Ghast: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Ghast extends Mob implements Enemy {
    public Ghast(EntityType<? extends Ghast> type, Level level) {
        super(type, level);
        flies(new GhastMoveControl(this), navigation);
    }

    /** A ghast floats straight toward the wanted point, whichever way it faces; it stops within a block of it. */
    static class GhastMoveControl extends MoveControl<Ghast> {
        GhastMoveControl(Ghast ghast) {
            super(ghast);
        }

        @Override
        public void tick() {
            Vec3 to = new Vec3(wantedX - mob.getX(), wantedY - mob.getY(), wantedZ - mob.getZ());
            if (!hasWanted || to.lengthSqr() < 1.0) {
                hasWanted = false;
                to = Vec3.ZERO;
            }
            // The input is that direction in the ghast's own frame (its travel turns it back by its yaw).
            Vec3 input = to.lengthSqr() == 0.0 ? to
                    : to.normalize().scale(speedModifier * mob.getAttributeValue(Attributes.FLYING_SPEED));
            double sin = Math.sin(Math.toRadians(mob.getYRot()));
            double cos = Math.cos(Math.toRadians(mob.getYRot()));
            mob.xxa = (float) (input.x * cos + input.z * sin);
            mob.yya = (float) input.y;
            mob.setZza((float) (input.z * cos - input.x * sin));
        }
    }
}
