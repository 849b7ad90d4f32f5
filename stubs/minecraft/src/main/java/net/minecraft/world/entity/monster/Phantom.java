// Stand-in for Minecraft's Phantom: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;

public class Phantom extends Mob implements Enemy {
    public Phantom(EntityType<? extends Phantom> type, Level level) {
        super(type, level);
        flies(new PhantomMoveControl(this), navigation);
    }

    /**
     * A phantom glides: while it has a wanted point it flies forward at its flying speed, turning toward the point at
     * most 10 degrees a tick and climbing or diving to its height, so it circles the point rather than stopping there.
     */
    static class PhantomMoveControl extends MoveControl<Phantom> {
        PhantomMoveControl(Phantom phantom) {
            super(phantom);
        }

        @Override
        public void tick() {
            if (!hasWanted) {
                mob.setZza(0.0F);
                mob.yya = 0.0F;
                return;
            }
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getY();
            double dz = wantedZ - mob.getZ();
            float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            float turned = mob.getYRot() + Mth.clamp(Mth.wrapDegrees(yaw - mob.getYRot()), -10.0F, 10.0F);
            mob.setYRot(turned);
            mob.setYBodyRot(turned);
            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.FLYING_SPEED));
            mob.setSpeed(speed);
            mob.setZza(speed);
            mob.yya = (float) Mth.clamp(dy, -speed, speed);
        }
    }
}
