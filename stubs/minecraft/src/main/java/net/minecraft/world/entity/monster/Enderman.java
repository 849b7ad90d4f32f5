// Stand-in for Minecraft's Enderman: only what this mod calls.
package net.minecraft.world.entity.monster;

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

    /** Moves to the spot if the box fits there without blocks; false otherwise. */
    public boolean teleport(double x, double y, double z) {
        if (!canRandomlyTeleportTo(x, y, z)) {
            return false;
        }
        teleportTo(x, y, z);
        return true;
    }
}
