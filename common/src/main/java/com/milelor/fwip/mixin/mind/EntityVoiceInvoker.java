/*
 * Gives other code a typed way to trigger an entity's step sound: casting any Entity to this
 * interface calls that entity's own playStepSound.
 */
package com.milelor.fwip.mixin.mind;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Entity's {@code playStepSound}.
 */
@Mixin(Entity.class)
public interface EntityVoiceInvoker {

    @Invoker("playStepSound")
    void fwip$playStepSound(BlockPos pos, BlockState state);
}
