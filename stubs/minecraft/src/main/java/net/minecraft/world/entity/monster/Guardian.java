// Stand-in for Minecraft's Guardian: only what this mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;

public class Guardian extends Monster {
    private int activeAttackTarget;

    public Guardian(EntityType<? extends Guardian> type, Level level) {
        super(type, level);
    }

    /**
     * Only the beam attack goal is registered here, unlike Minecraft, whose guardian also wanders
     * and looks around.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(4, new GuardianAttackGoal(this));
    }

    public boolean hasActiveAttackTarget() {
        return activeAttackTarget != 0;
    }

    void setActiveAttackTarget(int entityId) {
        this.activeAttackTarget = entityId;
    }

    /** Locks the beam on the target, then hurts it when the beam has charged. */
    static class GuardianAttackGoal extends Goal {
        private final Guardian guardian;
        private int attackTime;

        GuardianAttackGoal(Guardian guardian) {
            this.guardian = guardian;
        }

        @Override
        public boolean canUse() {
            LivingEntity target = guardian.getTarget();
            return target != null && target.isAlive();
        }

        @Override
        public void start() {
            attackTime = -10;
            guardian.getNavigation().stop();
        }

        @Override
        public void stop() {
            guardian.setActiveAttackTarget(0);
            guardian.setTarget(null);
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            return true;
        }

        @Override
        public void tick() {
            LivingEntity target = guardian.getTarget();
            if (target == null) {
                return;
            }
            guardian.getLookControl().setLookAt(target, 90.0F, 90.0F);
            attackTime++;
            if (attackTime == 0) {
                guardian.setActiveAttackTarget(target.getId());
            } else if (attackTime >= 80 && guardian.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                target.hurtServer(sl, guardian.damageSources().magic(), 1.0F);
                guardian.doHurtTarget(sl, target);
                guardian.setTarget(null);
            }
        }
    }
}
