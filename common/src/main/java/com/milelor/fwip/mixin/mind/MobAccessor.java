/*
 * Hands out a mob's target GoalSelector through a cast, so other code can read or change the goals
 * that pick the mob's targets.
 */
package com.milelor.fwip.mixin.mind;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes Mob's {@code targetSelector} GoalSelector.
 */
@Mixin(Mob.class)
public interface MobAccessor {

    @Accessor("targetSelector")
    GoalSelector fwip$targetSelector();
}
