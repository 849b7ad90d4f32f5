// Stand-in for Minecraft's HoglinAi: only what this mod calls.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public final class HoglinAi {
    private HoglinAi() {
    }

    /** Makes the hoglin remember the target as its attack target. */
    protected static void setAttackTarget(Hoglin body, LivingEntity target) {
        body.getBrain().eraseMemory(MemoryModuleType.AVOID_TARGET);
        body.getBrain().setMemoryWithExpiry(MemoryModuleType.ATTACK_TARGET, target, 200L);
        body.setTarget(target);
    }
}
