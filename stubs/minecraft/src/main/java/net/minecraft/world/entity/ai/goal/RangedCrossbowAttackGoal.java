// Stand-in for Minecraft's RangedCrossbowAttackGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RangedCrossbowAttackGoal extends Goal {
    @Override
    public boolean canUse() {
        return false;
    }
}
