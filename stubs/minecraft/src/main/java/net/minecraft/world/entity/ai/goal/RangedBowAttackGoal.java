// Stand-in for Minecraft's RangedBowAttackGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RangedBowAttackGoal extends Goal {
    @Override
    public boolean canUse() {
        return false;
    }
}
