// Stand-in for Minecraft's RangedAttackGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RangedAttackGoal extends Goal {
    @Override
    public boolean canUse() {
        return false;
    }
}
