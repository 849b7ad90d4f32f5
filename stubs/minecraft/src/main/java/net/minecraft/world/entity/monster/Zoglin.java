// Stand-in for Minecraft's Zoglin: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Zoglin extends Monster {
    public Zoglin(EntityType<? extends Zoglin> type, Level level) {
        super(type, level);
    }

    /**
     * Never expires, unlike Minecraft's 200-tick attack memory.
     */
    public void setAttackTarget(net.minecraft.world.entity.LivingEntity target) {
        getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET, target);
        setTarget(target);
    }
}
