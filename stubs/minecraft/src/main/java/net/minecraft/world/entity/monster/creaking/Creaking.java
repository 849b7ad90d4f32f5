// Stand-in for Minecraft's Creaking: only what this mod calls.
package net.minecraft.world.entity.monster.creaking;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Creaking extends Monster {
    public Creaking(EntityType<? extends Creaking> type, Level level) {
        super(type, level);
    }

    /** Starts hunting the player that woke it. */
    public void activate(net.minecraft.world.entity.player.Player player) {
        getBrain().setMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET, player);
        setTarget(player);
    }
}
