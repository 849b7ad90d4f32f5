// Stand-in for Minecraft's Enderman: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;

public class Enderman extends Monster implements NeutralMob {
    public Enderman(EntityType<? extends Enderman> type, Level level) {
        super(type, level);
    }

    private final NeutralMob.Anger anger = new NeutralMob.Anger();

    @Override
    public NeutralMob.Anger anger() {
        return anger;
    }

    @Override
    public void tick() {
        super.tick();
        anger.tick();
    }

    /** A projectile never lands: the enderman teleports away instead (up to 64 tries) and takes no damage. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source)) {
            return false;
        }
        if (!source.is(DamageTypeTags.IS_PROJECTILE)) {
            return super.hurtServer(level, source, amount);
        }
        for (int i = 0; i < 64; i++) {
            if (teleport()) {
                return true;
            }
        }
        return false;
    }

    /** Teleports to a random spot up to 32 blocks away on each axis. */
    protected boolean teleport() {
        if (level().isClientSide() || !isAlive()) {
            return false;
        }
        double x = getX() + (random.nextDouble() - 0.5) * 64.0;
        double y = getY() + (random.nextInt(64) - 32);
        double z = getZ() + (random.nextDouble() - 0.5) * 64.0;
        return teleport(x, y, z);
    }

    /** Moves to the spot, dropped onto the ground below it, if the box fits there; false otherwise. */
    public boolean teleport(double x, double y, double z) {
        return randomTeleport(x, y, z, true);
    }
}
