// Stand-in for Minecraft's NeutralMob: only what this mod calls.
package net.minecraft.world.entity;

/** A mob that turns on whoever angers it, for a while; its anger lives in the {@link Anger} it supplies. */
public interface NeutralMob {
    /** The mob's anger; the one member a neutral mob supplies. */
    Anger anger();

    default void setPersistentAngerTarget(EntityReference<LivingEntity> target) {
        anger().target = target;
    }

    default EntityReference<LivingEntity> getPersistentAngerTarget() {
        return anger().target;
    }

    default void startPersistentAngerTimer() {
        anger().remainingTime = 400 + ((Entity) this).getRandom().nextInt(380);
    }

    default void stopBeingAngry() {
        anger().target = null;
        anger().remainingTime = 0;
    }

    default boolean isAngry() {
        return anger().remainingTime > 0;
    }

    /** Whom a neutral mob is angry at, and for how many more ticks. */
    final class Anger {
        private EntityReference<LivingEntity> target;
        private int remainingTime;

        /** Counts the anger down; the target is forgotten when it runs out. */
        public void tick() {
            if (remainingTime > 0 && --remainingTime == 0) {
                target = null;
            }
        }
    }
}
