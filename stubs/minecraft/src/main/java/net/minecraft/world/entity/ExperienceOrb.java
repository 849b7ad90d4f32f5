// Stand-in for Minecraft's ExperienceOrb: only what this mod calls.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    private int value;
    private int age;

    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        this(EntityTypes.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** Drops the amount as orbs of at most 2477 points each. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        while (amount > 0) {
            // Only caps orbs at 2477 and never merges them, unlike Minecraft, which splits by
            // fixed tiers (30 gives 17, 7, 3, 3) and merges nearby orbs.
            int v = Math.min(amount, 2477);
            amount -= v;
            (level).addFreshEntity(new ExperienceOrb(level, pos.x, pos.y, pos.z, v));
        }
    }

    @Override
    public void playerTouch(Player player) {
        if (!level().isClientSide() && value > 0) {
            if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                sp.giveExperiencePoints(value);
            }
            value = 0;
            discard();
        }
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(onGround() ? 0.5 : 0.98));
        if (++age >= 6000) {
            discard();
        }
    }
}
