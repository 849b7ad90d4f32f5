// Stand-in for Forge's LivingChangeTargetEvent: only what this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.bus.CancellableEventBus;

import org.jspecify.annotations.Nullable;

/** A mob is about to change its target; listeners may replace the new target, cancelling keeps the old one. */
public final class LivingChangeTargetEvent {
    public static final CancellableEventBus<LivingChangeTargetEvent> BUS =
            CancellableEventBus.create(LivingChangeTargetEvent.class);

    /** Which target is changing: the mob's own target, or one set by a brain behavior. */
    public enum LivingTargetType {
        MOB_TARGET,
        BEHAVIOR_TARGET
    }

    private final LivingEntity entity;
    private final LivingTargetType targetType;
    private @Nullable LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, @Nullable LivingEntity newTarget, LivingTargetType targetType) {
        this.entity = entity;
        this.newTarget = newTarget;
        this.targetType = targetType;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public LivingTargetType getTargetType() {
        return targetType;
    }

    public @Nullable LivingEntity getNewTarget() {
        return newTarget;
    }

    public void setNewTarget(@Nullable LivingEntity target) {
        this.newTarget = target;
    }
}
