// Stand-in for Minecraft's OwnerHurtByTargetGoal: only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;

public class OwnerHurtByTargetGoal extends TargetGoal {
    private final TamableAnimal tameAnimal;

    public OwnerHurtByTargetGoal(TamableAnimal tameAnimal) {
        super(tameAnimal);
        this.tameAnimal = tameAnimal;
    }

    @Override
    public boolean canUse() {
        LivingEntity owner = tameAnimal.getOwner();
        // Skips Minecraft's check that the owner was hurt again since the goal last started.
        return tameAnimal.isTame() && !tameAnimal.isOrderedToSit() && owner != null && owner.getLastHurtByMob() != null;
    }

    @Override
    public void start() {
        mob.setTarget(tameAnimal.getOwner().getLastHurtByMob());
    }
}
