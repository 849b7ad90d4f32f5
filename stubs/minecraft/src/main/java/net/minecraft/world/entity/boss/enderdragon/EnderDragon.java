// Stand-in for Minecraft's EnderDragon: only what this mod calls.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    private final EnderDragonPart[] subEntities = {
        new EnderDragonPart(this, "head", 1.0F, 1.0F),
        new EnderDragonPart(this, "neck", 3.0F, 3.0F),
        new EnderDragonPart(this, "body", 5.0F, 3.0F),
        new EnderDragonPart(this, "tail", 2.0F, 2.0F),
        new EnderDragonPart(this, "tail", 2.0F, 2.0F),
        new EnderDragonPart(this, "tail", 2.0F, 2.0F),
        new EnderDragonPart(this, "wing", 4.0F, 2.0F),
        new EnderDragonPart(this, "wing", 4.0F, 2.0F)
    };

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }
}
