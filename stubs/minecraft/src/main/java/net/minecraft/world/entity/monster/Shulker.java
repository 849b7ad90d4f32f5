// Stand-in for Minecraft's Shulker: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Shulker extends PathfinderMob implements Enemy {
    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    private net.minecraft.core.Direction attachFace = net.minecraft.core.Direction.DOWN;

    /** It clings to its block: nothing sets it moving (a hit's knockback, a push). */
    @Override
    public void setDeltaMovement(net.minecraft.world.phys.Vec3 motion) {
    }

    /** The block it clings to gone, it clings to another one beside it, or else teleports away. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && !isPassenger() && level().getBlockState(blockPosition().relative(attachFace)).isAir()) {
            net.minecraft.core.Direction face = findAttachableSurface(blockPosition());
            if (face != null) {
                attachFace = face;
            } else {
                teleportSomewhere();
            }
        }
    }

    /** Hurt below half its health, it teleports away one time in four. */
    @Override
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source,
                              float amount) {
        if (!super.hurtServer(level, source, amount)) {
            return false;
        }
        if (getHealth() < getMaxHealth() * 0.5F && random.nextInt(4) == 0) {
            teleportSomewhere();
        }
        return true;
    }

    /** Moves to a random free spot nearby that has a solid block to attach to; false if none was found. */
    protected boolean teleportSomewhere() {
        net.minecraft.core.BlockPos from = blockPosition();
        for (int i = 0; i < 5; i++) {
            net.minecraft.core.BlockPos to = from.offset(random.nextInt(17) - 8, random.nextInt(17) - 8, random.nextInt(17) - 8);
            if (to.getY() > level().getMinY() && level().getBlockState(to).isAir()) {
                net.minecraft.core.Direction face = findAttachableSurface(to);
                if (face != null) {
                    attachFace = face;
                    teleportTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5);
                    return true;
                }
            }
        }
        return false;
    }

    protected net.minecraft.core.Direction findAttachableSurface(net.minecraft.core.BlockPos pos) {
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            if (!level().getBlockState(pos.relative(d)).isAir()) {
                return d;
            }
        }
        return null;
    }
}
