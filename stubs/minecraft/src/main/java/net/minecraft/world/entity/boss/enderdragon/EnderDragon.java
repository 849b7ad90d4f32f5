// Stand-in for Minecraft's EnderDragon: only what this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    private final EnderDragonPart head = new EnderDragonPart(this, "head", 1.0F, 1.0F);
    private final EnderDragonPart neck = new EnderDragonPart(this, "neck", 3.0F, 3.0F);

    private final EnderDragonPart[] subEntities = {
        head,
        neck,
        new EnderDragonPart(this, "body", 5.0F, 3.0F),
        new EnderDragonPart(this, "tail", 2.0F, 2.0F),
        new EnderDragonPart(this, "tail", 2.0F, 2.0F),
        new EnderDragonPart(this, "tail", 2.0F, 2.0F),
        new EnderDragonPart(this, "wing", 4.0F, 2.0F),
        new EnderDragonPart(this, "wing", 4.0F, 2.0F)
    };

    /**
     * Where each part's feet sit in the body's frame (x to the side, y up, z along the body, the head on -z),
     * in the order of subEntities: head, neck and body ahead to behind, three tails behind, a wing on each side.
     */
    private static final double[][] PART_OFFSETS = {
        {0.0, 1.0, -6.5}, {0.0, 0.0, -4.5}, {0.0, 0.0, -0.5},
        {0.0, 2.0, 3.0}, {0.0, 2.0, 5.0}, {0.0, 2.0, 7.0},
        {4.5, 2.0, -2.0}, {-4.5, 2.0, -2.0}
    };

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }

    /** Its main box is not hit: what hits the dragon hits one of its parts. */
    @Override
    public boolean isPickable() {
        return false;
    }

    /** The dragon flies by its phases, which this stand-in has none of: it stays where it is put, its parts around it. */
    @Override
    public void aiStep() {
        yBodyRot = getYRot();
        double yaw = Math.toRadians(yBodyRot);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        for (int i = 0; i < subEntities.length; i++) {
            double[] o = PART_OFFSETS[i];
            EnderDragonPart part = subEntities[i];
            part.setOldPosAndRot();
            part.setPos(getX() + o[0] * cos - o[2] * sin, getY() + o[1], getZ() + o[0] * sin + o[2] * cos);
        }
    }

    /** A hit on a part, while the dragon lives: the head and neck take it in full, the other parts a quarter of it plus up to one. */
    public boolean hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float damage) {
        if (isDeadOrDying()) {
            return false;
        }
        if (part != head && part != neck) {
            damage = damage / 4.0F + Math.min(damage, 1.0F);
        }
        if (damage < 0.01F) {
            return false;
        }
        // The hit counts even when the dragon's hurt cooldown takes the damage.
        hurtServer(level, source, damage);
        return true;
    }
}
