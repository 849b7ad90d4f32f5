/*
 * Lets other code ask a mob for its ambient sound event through a cast; the result can be null
 * when the mob has none.
 */
package com.milelor.fwip.mixin.mind;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Mob;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for Mob's {@code getAmbientSound}.
 */
@Mixin(Mob.class)
public interface MobVoiceInvoker {

    @Invoker("getAmbientSound")
    @Nullable SoundEvent fwip$ambientSound();
}
